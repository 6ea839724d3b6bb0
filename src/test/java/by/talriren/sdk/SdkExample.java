/*
 * Runs the SDK end to end and prints what happens instead of asserting: an rpc to a local API
 * server, whose reply arrives on the main looper, then a chat session that connects, sends a
 * message to oneself and disconnects, printing each event taken from EventQueue.
 */
package by.talriren.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import by.talriren.server.ApiServer;

import com.tealeaf.EventQueue;
import com.tealeaf.event.Event;

import java.lang.reflect.Field;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Example of the SDK, run by the README: an rpc to the API server stand-in,
 * then a chat message to oneself through the chat server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class SdkExample {

    @Test
    public void run() throws Exception {
        Request.setServerHost("localhost", ApiServer.start());
        Request.setAuthKey("example-key");
        // A one-element array, because the anonymous handler can only capture effectively final
        // locals.
        final boolean[] done = new boolean[1];
        Request.rpc("getScores", new Object[] {"level", 1, "friends", true}, new Request.RequestHandler() {
            @Override
            public void onSuccess(JSONObject reply) {
                System.out.println("rpc reply: " + reply);
                done[0] = true;
            }

            @Override
            public void onFailure(Throwable error) {
                System.out.println("rpc failed: " + error);
                done[0] = true;
            }
        });
        Request.flushQueue();
        // No time limit: loops, running the main looper where the handler runs, until either
        // callback fires.
        while (!done[0]) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }

        WeebyChat chat = new WeebyChat();
        chat.HOST = "localhost";
        chat.init();
        chat.connect("alice", "alice-key");
        print(EventQueue.popEvent(10000));
        chat.online();
        chat.sendMessage(UUID.randomUUID().toString(), "alice", "Hello from the example");
        // Two events follow the send: its success result, then the message itself, since it went
        // to alice.
        print(EventQueue.popEvent(10000));
        print(EventQueue.popEvent(10000));
        chat.disconnect();
        print(EventQueue.popEvent(10000));
    }

    private static void print(Event event) throws IllegalAccessException {
        if (event == null) {
            System.out.println("chat event: none");
            return;
        }
        StringBuilder text = new StringBuilder("chat event: " + event.getClass().getSimpleName());
        // Only fields declared on the event's own class are printed; inherited ones are left out.
        for (Field field : event.getClass().getDeclaredFields()) {
            text.append(' ').append(field.getName()).append('=').append(field.get(event));
        }
        System.out.println(text);
    }
}
