/*
 * Tests the chat client against a chat server on localhost, driving one shared WeebyChat and
 * reading its results as events from EventQueue in arrival order. Each test connects, acts, then
 * disconnects and takes the disconnect event, while drain() empties the queue beforehand so
 * leftovers are not read as the current test's events. Covers connecting with a right or wrong
 * key, messages to oneself while online or offline, and a message held for a user who is not
 * connected.
 */
package by.talriren.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import by.talriren.sdk.WeebyChat.WeebyChatConnectEvent;
import by.talriren.sdk.WeebyChat.WeebyChatMessageEvent;
import by.talriren.sdk.WeebyChat.WeebyChatMessageSuccessEvent;

import com.tealeaf.EventQueue;
import com.tealeaf.event.Event;

import java.util.TimeZone;
import java.util.UUID;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Needs the chat server stand-in: stubs/chat-server/start. */
public class ChatTest {
    /**
     * One client serves every test, so each test leaves it disconnected for the next.
     */
    private static final WeebyChat chat = new WeebyChat();

    @BeforeClass
    public static void init() {
        chat.HOST = "localhost";
        chat.init();
    }

    @Before
    public void drain() throws InterruptedException {
        // popEvent(0) does not wait, so the loop ends as soon as the queue is empty.
        while (EventQueue.popEvent(0) != null) {
        }
    }

    /** Takes the next event, which must be of the given type. */
    private static <T extends Event> T next(Class<T> type) throws InterruptedException {
        // Waits up to 10 s; a timeout yields null, which cast passes through, and an event of
        // another type throws ClassCastException, failing the test either way.
        return type.cast(EventQueue.popEvent(10000));
    }

    private static void connect(String user, String key, boolean expected) throws InterruptedException {
        chat.connect(user, key);
        assertEquals(expected, next(WeebyChatConnectEvent.class).isConnected);
    }

    @Test
    public void connectsAndDisconnects() throws InterruptedException {
        connect("alice", "alice-key", true);
        chat.disconnect();
        assertEquals(false, next(WeebyChatConnectEvent.class).isConnected);
    }

    @Test
    public void receivesWhileOnlineAndHoldsWhileOffline() throws InterruptedException {
        connect("alice", "alice-key", true);
        chat.online();
        String uuid = UUID.randomUUID().toString();
        // Addressed to alice herself, so the same client gets the send result first and then the
        // message.
        chat.sendMessage(uuid, "alice", "hop!");
        WeebyChatMessageSuccessEvent success = next(WeebyChatMessageSuccessEvent.class);
        assertEquals(uuid, success.uuid);
        assertTrue(success.success);
        WeebyChatMessageEvent message = next(WeebyChatMessageEvent.class);
        assertEquals(uuid, message.uuid);
        assertEquals("alice", message.from);
        assertEquals("hop!", message.message);
        // A message delivered live carries timestamp 0, while the held one below must carry a
        // positive stamp.
        assertEquals(0, message.timestamp);

        chat.offline();
        chat.sendMessage("held", "alice", "while offline");
        // While offline the send still succeeds; delivery waits until online() is called again.
        assertTrue(next(WeebyChatMessageSuccessEvent.class).success);
        chat.online();
        message = next(WeebyChatMessageEvent.class);
        assertEquals("held", message.uuid);
        assertTrue(message.timestamp > 0);
        chat.disconnect();
        next(WeebyChatConnectEvent.class);
    }

    @Test
    public void messageToOfflineUserArrivesOnConnect() throws InterruptedException {
        connect("alice", "alice-key", true);
        String uuid = UUID.randomUUID().toString();
        chat.sendMessage(uuid, "bob", "later");
        assertTrue(next(WeebyChatMessageSuccessEvent.class).success);
        chat.disconnect();
        // Takes alice's disconnect event so that connect() for bob reads bob's own connect event.
        next(WeebyChatConnectEvent.class);
        connect("bob", "bob-key", true);
        TimeZone zone = TimeZone.getDefault();
        // Set before online(), since the held message is delivered and stamped from then on.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+03:00"));
        chat.online();
        WeebyChatMessageEvent message;
        // Messages held for bob by earlier runs may come first, so events are skipped until this
        // run's uuid arrives.
        do {
            message = next(WeebyChatMessageEvent.class);
        } while (!uuid.equals(message.uuid));
        TimeZone.setDefault(zone);
        assertEquals("later", message.message);
        // the delay stamp is in UTC, whatever the local time zone
        assertTrue(Math.abs(System.currentTimeMillis() - message.timestamp) < 60000);
        chat.disconnect();
        next(WeebyChatConnectEvent.class);
    }

    @Test
    public void refusesWrongKeyAndSendingWhileDisconnected() throws InterruptedException {
        connect("alice", "wrong-key", false);
        // Sending without a connection throws nothing; it gives a failure event carrying the same
        // uuid.
        chat.sendMessage("u1", "bob", "lost");
        WeebyChatMessageSuccessEvent success = next(WeebyChatMessageSuccessEvent.class);
        assertEquals("u1", success.uuid);
        assertEquals(false, success.success);
    }
}
