/*
 * Bridges a native XMPP chat client to the app's event queue. The static block loads the native
 * libraries, and the instance methods forward to native functions, turning bare user ids into
 * addresses on HOST. The on* methods turn connection changes, incoming messages and send results
 * into named events pushed onto EventQueue. init hands this instance to the native layer.
 */
package by.talriren.sdk;

import com.tealeaf.EventQueue;
import com.tealeaf.event.Event;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class WeebyChat {
    /**
     * LOG prints only while this is true.
     */
    private static boolean debug = false;
    /**
     * Domain appended to bare user ids in connect and sendMessage.
     */
    String HOST = "chat.talriren.by";

    static {
        // Runs once, when the class is first used, before any native method can be called; a
        // library that cannot load throws UnsatisfiedLinkError.
        System.loadLibrary("ssl");
        System.loadLibrary("expat");
        System.loadLibrary("strophe");
        System.loadLibrary("weeby");
    }

    /**
     * The int results of these natives are ignored by the wrapper methods below.
     */
    private static native int    xmppInit(WeebyChat weebyChat);
    private static native int    xmppOnline();
    private static native int    xmppOffline();
    private static native int    xmppConnect(String jid, String authKey);
    private static native boolean xmppIsConnected();
    private static native int    xmppSendMessage(String uuid, String to, String message);
    private static native int    xmppStop();
 
    public static void LOG(String message) {
        if (debug) {
            System.out.println("WeebyChat: "+message);
        }
    }

    /**
     * Keeps the text before the first @, e.g. "u42@host/res" gives "u42"; an id with no @ comes
     * back whole.
     */
    private String getCleanUserId(String userId) {
        String split[] = userId.split("@");
        return split[0];
    }

    public void init() {
        xmppInit(this);
    }

    public void online() {
        xmppOnline();
    }

    public void offline() {
        xmppOffline();
    }

    public void connect(String userId, String authKey) {
        // A bare id such as u42 becomes u42@ followed by HOST.
        xmppConnect(userId + "@" + HOST, authKey);
    }

    public void disconnect() {
        xmppStop();
    }

    public void onConnect() {
        EventQueue.pushEvent(new WeebyChatConnectEvent(true));
    }

    public void onDisconnect() {
        EventQueue.pushEvent(new WeebyChatConnectEvent(false));
    }

    public void sendMessage(String uuid, String to, String message) {
        xmppSendMessage(uuid, to + "@" + HOST, message);
    }

    public void onMessage(String from, String message, String stamp, String uuid) {
        from = getCleanUserId(from);
        if (from != null) {
            // Stays 0 when stamp is missing or cannot be parsed.
            long timestamp = 0;
            if (stamp != null) {
                try {
                    // Reads seconds-precision UTC from the start of stamp; parse ignores trailing
                    // text such as fractions or a zone suffix, and any failure is swallowed.
                    SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                    df.setTimeZone(TimeZone.getTimeZone("UTC"));
                    Date date = df.parse(stamp);
                    if (date != null) {
                        timestamp = date.getTime();
                    }
                } catch (Exception e) {
                }
            }
            // The timestamp is in milliseconds since the epoch, or 0 if unknown.
            EventQueue.pushEvent(new WeebyChatMessageEvent(uuid, from, message, timestamp));
        }
    }

    /**
     * Reports the outcome for the uuid given to sendMessage.
     */
    public void onMessageSent(String uuid, boolean success) {
        EventQueue.pushEvent(new WeebyChatMessageSuccessEvent(uuid, success));
    }

    public static class WeebyChatConnectEvent extends Event {
        protected boolean isConnected;

        public WeebyChatConnectEvent(boolean isConnected) {
            // The string passed to super is the event name that listeners on the queue match.
            super("WeebyChatConnect");
            this.isConnected = isConnected;
        }
    }

    public static class WeebyChatMessageEvent extends Event {
        protected long timestamp;
        protected String from;
        protected String message;
        protected String uuid;

        public WeebyChatMessageEvent(String uuid, String from, String message, long timestamp) {
            super("WeebyChatMessage");
            this.uuid = uuid;
            this.timestamp = timestamp;
            this.from = from;
            this.message = message;
        }
    }

    public static class WeebyChatMessageSuccessEvent extends Event {
        protected String uuid;
        protected boolean success;

        public WeebyChatMessageSuccessEvent(String uuid, boolean success) {
            super("WeebyChatMessageSuccess");
            this.uuid = uuid;
            this.success = success;
        }
    }

    public static class WeebyChatMessageSentEvent extends Event {
        protected String uuid;
        protected String to;
        protected String message;

        public WeebyChatMessageSentEvent(String uuid, String to, String message) {
            super("WeebyChatMessageSent");
            this.uuid = uuid;
            this.message = message;
            this.to = to;
        }
    }
}
