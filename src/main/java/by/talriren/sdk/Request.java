/*
 * Builds HTTP calls to a JSON API and delivers each parsed response, or a failure, to a
 * per-request callback at most once. A request collects query parameters and a JSON body through
 * the put methods. send then either parks it in a shared static queue or, once flushQueue has run,
 * hands it straight to sendNow. sendNow adds the app id and an auth key taken from static state or
 * global storage, builds the URI from the shared host and port, and dispatches by HTTP method
 * through one shared AsyncHttpClient. A timer started in send races the response handler, and the
 * complete flag lets only the first of them reach the callback.
 */
package by.talriren.sdk;

import android.content.Context;
import android.os.Handler;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.tealeaf.logger;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Vector;
import java.util.concurrent.TimeoutException;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URIUtils;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A single request to the weeby server.
 */
public class Request {

    /**
     * Callback for requests, receiving the JSONObject result.
     */
    public static abstract class RequestHandler extends Callback<JSONObject> {
    }

    /**
     * One client serves every request, so a header added to it applies to all later calls, not
     * just the current one.
     */
    private static AsyncHttpClient client = new AsyncHttpClient();
    /**
     * Process-wide settings that sendNow reads for every request; authKey can also be filled
     * lazily from global storage the first time it is needed.
     */
    private static String appId;
    private static String authKey;
    private static Context context;
    private static String host = "api.talriren.by";
    private static int port = 80;

    /**
     * Holds requests waiting for flushQueue; flushQueue and the timeout task lock on it, and
     * Vector synchronizes single calls such as add.
     */
    private static Vector<Request> queue = new Vector<Request>();
    /**
     * Starts true, so nothing reaches the network until flushQueue has been called at least once.
     */
    private static boolean isQueueEnabled = true;

    private String method;
    private String path;
    private ArrayList<NameValuePair> urlParams;
    private JSONObject jsonBody;
    private RequestHandler callback;
    /**
     * Set by the first fireSuccess or fireFailure; any later outcome, such as a timeout after a
     * response, is dropped.
     */
    private boolean complete;

    /**
     * Milliseconds before send fails the request with a TimeoutException; zero or less starts no
     * timer.
     */
    private long timeout = 45000;

    /**
     * Cleared by the response handler so that a finished request's timeout task never runs.
     */
    private Handler timeoutHandler;

    /**
     * Builds a POST to the versioned function path, e.g. "login" becomes "/v1/login".
     */
    public Request(String functionName) {
        this.method = "POST";
        this.path = "/v1/" + functionName;
        this.urlParams = new ArrayList<NameValuePair>();
        this.jsonBody = new JSONObject();
    }

    /**
     * The path is used as given; the method must be GET, POST, PUT or DELETE (any case), or
     * sendNow fails the request.
     */
    public Request(String httpMethod, String path) {
        this.method = httpMethod;
        this.path = path;
        this.urlParams = new ArrayList<NameValuePair>();
        this.jsonBody = new JSONObject();
    }

    /**
     * Reads argumentMap as alternating keys and values, e.g. {"a", 1, "b", true} gives the body
     * {"a":1,"b":true}; a key that is not a String throws ClassCastException.
     */
    public static void rpc(String method, Object[] argumentMap, RequestHandler callback) {
        Request request = new Request(method);
        if (argumentMap.length % 2 == 1) {
            throw new RuntimeException("Argument map should be even numbered");
        }
        for (int i = 0; i < argumentMap.length; i += 2) {
            String key = (String)argumentMap[i];
            Object value = argumentMap[i + 1];
            request.putBodyParam(key, value);
        }
        request.send(callback);
    }

    /** Sets the android context. This should be set to the main application context. */
    public static void setContext(Context context) {
        Request.context = context;
    }

    /** Sets the application's auth key. Applications can embed their authkey here. */
    public static void setAuthKey(String authKey) {
        Request.authKey = authKey;
    }

    /** Sets the application id. Applications can embed their appid here. */
    public static void setAppId(String appId) {
        Request.appId = appId;
    }

    /** Overrides the default server and port where requests are sent.
     */
    public static void setServerHost(String host, int port) {
        Request.host = host;
        Request.port = port;
    }

    /**
     * Add a URL query parameter.
     * @return this instance
     */
    public Request putUrlParam(String key, String value) {
        // Appends without checking for duplicates, so one key can appear several times in the
        // query.
        urlParams.add(new BasicNameValuePair(key, value));
        return this;
    }

    /**
     * Check if a URL query parameter has been previously added.
     * @return true if the key is a url param
     */
    public boolean hasUrlParam(String key) {
        // Linear scan that stops at the first pair with a matching name.
        for (NameValuePair pair : urlParams) {
            if (pair.getName().equals(key)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Add a property to the JSON body.
     * @return this instance
     */
    public Request putBodyParam(String key, String value) {
        try {
            // putOpt skips the put when key or value is null, so a null value leaves any earlier
            // value under that key in place.
            jsonBody.putOpt(key, value);
        } catch (JSONException e) {
            // The checked JSONException is rethrown unchecked so callers can chain put calls
            // without try blocks.
            throw new IllegalArgumentException(e);
        }
        return this;
    }

    /**
     * Add a property to the JSON body.
     * @return this instance
     */
    public Request putBodyParam(String key, long value) {
        try {
            jsonBody.putOpt(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return this;
    }

    /**
     * Add a property to the JSON body.
     * @return this instance
     */
    public Request putBodyParam(String key, boolean value) {
        try {
            jsonBody.putOpt(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return this;
    }

    /**
     * Add a property to the JSON body.
     * @return this instance
     */
    public Request putBodyParam(String key, JSONArray value) {
        try {
            jsonBody.putOpt(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return this;
    }

    /**
     * Add a property to the JSON body.
     * @return this instance
     */
    public Request putBodyParam(String key, JSONObject value) {
        try {
            jsonBody.putOpt(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return this;
    }

    /**
     * Add a property to the JSON body.
     * @return this instance
     */
    public Request putBodyParam(String key, Object value) {
        // Lets rpc pass values of any type; org.json decides how each one serializes or rejects
        // it.
        try {
            jsonBody.putOpt(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return this;
    }

    /**
     * Replace the entire body with a new json object.
     * @return this instance
     */
    public Request putBody(JSONObject json) {
        // Discards every earlier putBodyParam value; the given object itself is kept, so later
        // changes to it end up in the sent body.
        this.jsonBody = json;
        return this;
    }

    /**
     * Sets the callback without sending; send(RequestHandler) replaces it.
     */
    public Request setRequestHandler(RequestHandler cb) {
        this.callback = cb;
        return this;
    }

    public Request send(RequestHandler cb) {
        this.callback = cb;
        send(this);
        return this;
    }

    public boolean isComplete() {
        return complete;
    }

    private void fireSuccess(JSONObject json) {
        // Guards against a second outcome, so the callback runs at most once per request.
        if (!complete) {
            complete = true;
            if (callback != null) {
                callback.onSuccess(json);
            }
        }
    }

    private void fireFailure(Throwable t) {
        if (!complete) {
            complete = true;
            if (callback != null) {
                callback.onFailure(t);
            }
        }
    }

    /** Sets the timeout in milliseconds.
     */
    public void setTimeout(long timeout) {
        this.timeout = timeout;
    }

    /**
     * Queues the request for execution, or sends it at once if the queue is disabled,
     * and starts its timeout.
     */
    public static void send(final Request request) {
        // While queuing is on, the request waits for flushQueue; otherwise it goes out at once.
        if (isQueueEnabled) {
            queue.add(request);
        } else {
            sendNow(request);
        }
        if (request.timeout > 0) {
            // new Handler() binds to the calling thread's Looper, so send must run on a thread
            // that has one, and the timeout task runs there.
            request.timeoutHandler = new Handler();
            request.timeoutHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Locking queue keeps this removal from interleaving with flushQueue's copy
                    // and clear; fireFailure does nothing if a response already completed the
                    // request.
                    synchronized (queue) {
                        queue.remove(request);
                        request.fireFailure(new TimeoutException());
                    }
                }
            }, request.timeout);
        }
    }

    /**
     * Executes the request immediately. The request may be executed asynchronously. This bypasses other queued requests.
     */
    public static void sendNow(final Request request) {
        String authKey = null;
        // A "key" query parameter already on the request always wins; otherwise the cached static
        // key is used when set.
        if (Request.authKey != null && !request.hasUrlParam("key")) {
            authKey = Request.authKey;
        } else if (!request.hasUrlParam("key")) {
            // fall back to the auth key kept in global storage
            String data = null;
            // The storage keys are tried in order, and the first non-null value stops the search.
            try {
                data = GlobalStorage.readKeySync(context, "__WEEBY_GLOBAL_STORAGE____WEEBY__DATA__");
            } catch (Exception e) {
                logger.log(e);
            }
            if (data == null) {
                try {
                    data = GlobalStorage.readKeySync(context, "WEEBY.DATA");
                } catch (Exception e) {
                    logger.log(e);
                }
            }
            if (data == null) {
                try {
                    data = GlobalStorage.readKeySync(context, "apidata");
                } catch (Exception e) {
                    logger.log(e);
                }
            }
            try {
                // The stored value must be a JSON object with an authKey string; when found it is
                // cached with setAuthKey so later requests skip storage, and otherwise the error
                // is logged and the request goes without a key.
                authKey = new JSONObject(data).getString("authKey");
                setAuthKey(authKey);
            } catch (Exception e) {
                logger.log("could not read json object for authkey in Reqeust.java", e);
            }
        }
        if (authKey != null) {
            request.putUrlParam("key", authKey);
        }
        // An explicit "app" parameter is kept; the static appId only fills it in when absent.
        if (appId != null && !request.hasUrlParam("app")) {
            request.putUrlParam("app", appId);
        }
        // This sets the header on the shared client, so it goes out with every request.
        client.addHeader("connection", "close");

        final URI uri;
        try {
            uri = URIUtils.createURI("http", host, port, request.path, URLEncodedUtils.format(request.urlParams, "UTF-8"), null);
        } catch (URISyntaxException e1) {
            // Returns before any network call, so the request ends with this failure.
            request.fireFailure(e1);
            return;
        }
        logger.log("WeebyHttp     -> {} {}", request.method, uri.getPath());

        AsyncHttpResponseHandler responseHandler = new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(String content) {
                // Cancels the pending timeout so it cannot fire after a real response.
                if (request.timeoutHandler != null) {
                    request.timeoutHandler.removeCallbacksAndMessages(null);
                }
                logger.log("WeebyHttp 200 <- {} {}", request.method, uri.getPath());
                logger.log("content: {}", content);
                JSONObject json;
                try {
                    // A null body or the literal text null yields an empty object; anything else
                    // must parse as a JSON object, so an array or plain text fails the request.
                    if (!"null".equals(content) && content != null) {
                        json = new JSONObject(content);
                    } else {
                        json = new JSONObject();
                    }
                } catch (JSONException e) {
                    request.fireFailure(e);
                    return;
                }
                request.fireSuccess(json);
            }

            @Override
            public void onFailure(Throwable e, String content) {
                logger.log("WeebyHttp ERROR: {} {}", request.method, uri.getPath());
                logger.log("exception: {}", e);
                logger.log("content: {}", content);
                // As on success, the timer is cancelled before the failure is reported.
                if (request.timeoutHandler != null) {
                    request.timeoutHandler.removeCallbacksAndMessages(null);
                }
                request.fireFailure(e);
            }
        };
        // GET and DELETE send only the query string; POST and PUT also carry the JSON body as
        // application/json.
        if (request.method.equalsIgnoreCase("GET")) {
            client.get(uri.toString(), responseHandler);
        } else if (request.method.equalsIgnoreCase("POST")) {
            try {
                StringEntity entity = new StringEntity(request.jsonBody.toString(), "application/json", "UTF-8");
                client.post(null, uri.toString(), entity, "application/json", responseHandler);
            } catch (UnsupportedEncodingException e) {
                request.fireFailure(e);
            }
        } else if (request.method.equalsIgnoreCase("PUT")) {
            try {
                StringEntity entity = new StringEntity(request.jsonBody.toString(), "application/json", "UTF-8");
                client.put(null, uri.toString(), entity, "application/json", responseHandler);
            } catch (UnsupportedEncodingException e) {
                request.fireFailure(e);
            }
        } else if (request.method.equalsIgnoreCase("DELETE")) {
            client.delete(uri.toString(), responseHandler);
        } else {
            // An unknown method fails at once without contacting the server.
            request.fireFailure(new IllegalArgumentException("HTTP method " + request.method + " is not supported."));
        }
    }

    /**
     * Each request gets its own queue entry and its own timer.
     */
    public static void send(Request ... requests) {
        for (Request request : requests) {
            send(request);
        }
    }


    /**
     * Later send calls queue again until the next flushQueue.
     */
    public static void enableQueue() {
        isQueueEnabled = true;
    }

    /**
     * Turns queuing off and drains the queue under its lock, then sends the copies outside the
     * lock in the order queued, so a timeout task needing the lock never waits on network setup.
     */
    public static void flushQueue() {
        Vector<Request> qCopy = null;
        synchronized (queue) {
            isQueueEnabled = false;
            qCopy = new Vector<Request>(queue);
            queue.clear();
        }
        for (Request r : qCopy) {
            sendNow(r);
        }
    }
}
