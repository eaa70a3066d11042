// Stand-in written for this project: replaces the Android-DDP library (im.delight.android.ddp),
// which no registry serves.
package im.delight.android.ddp;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.exceptions.WebsocketNotConnectedException;
import org.java_websocket.handshake.ServerHandshake;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import im.delight.android.ddp.db.Database;

/**
 * A DDP client over one WebSocket. Everything the socket reports is posted to the main looper,
 * so callbacks, listeners and the database are only touched on the main thread.
 */
public class Meteor {

    /** Key of the login token in the app's default SharedPreferences. */
    private static final String PREF_LOGIN_TOKEN = "im.delight.android.ddp.login_token";

    private static volatile boolean loggingEnabled;

    private final Context context;
    private final String serverUri;
    private final Database database;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ObjectMapper mapper = new ObjectMapper();
    private final List<MeteorCallback> callbacks = new CopyOnWriteArrayList<>();
    private final Map<String, ResultListener> listeners = new HashMap<>();
    private final Map<String, String> methodNames = new HashMap<>();
    private final List<String> queue = new ArrayList<>();
    private WebSocketClient socket;
    private boolean connected;
    private String userId;
    private int lastId;

    public Meteor(Context context, String serverUri, Database database) {
        Context app = context.getApplicationContext();
        this.context = app != null ? app : context;
        this.serverUri = serverUri;
        this.database = database;
    }

    public static void setLoggingEnabled(boolean enabled) {
        loggingEnabled = enabled;
    }

    public void addCallback(MeteorCallback callback) {
        if (!callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }

    public void removeCallback(MeteorCallback callback) {
        callbacks.remove(callback);
    }

    public Database getDatabase() {
        return database;
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean isLoggedIn() {
        return userId != null;
    }

    public String getUserId() {
        return userId;
    }

    /** Opens a new socket; a previous one is closed and whatever it still reports is ignored. */
    public void connect() {
        WebSocketClient old = socket;
        connected = false;
        socket = new DdpSocket(URI.create(serverUri));
        if (old != null) {
            old.close();
        }
        socket.connect();
    }

    /** Used by MeteorSingleton: drops every callback first, then closes the socket. */
    void closeSilently() {
        callbacks.clear();
        WebSocketClient old = socket;
        socket = null;
        connected = false;
        if (old != null) {
            old.close();
        }
    }

    public String subscribe(String name) {
        String id = nextId();
        send(map("msg", "sub", "id", id, "name", name, "params", new Object[0]));
        return id;
    }

    public void call(String method) {
        call(method, null, null);
    }

    public void call(String method, Object[] params) {
        call(method, params, null);
    }

    public void call(String method, Object[] params, ResultListener listener) {
        String id = nextId();
        methodNames.put(id, method);
        if (listener != null) {
            listeners.put(id, listener);
        }
        send(map("msg", "method", "method", method, "params", params != null ? params : new Object[0], "id", id));
    }

    public void loginWithUsername(String username, String password, ResultListener listener) {
        Object digest = map("digest", sha256Hex(password), "algorithm", "sha-256");
        call("login", new Object[] {map("user", map("username", username), "password", digest)}, listener);
    }

    public void logout(ResultListener listener) {
        call("logout", new Object[0], listener);
    }

    // ---- sending

    private String nextId() {
        return String.valueOf(++lastId);
    }

    /** Builds a JSON object from key, value, key, value... */
    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    /** Sends now when connected, else keeps the frame until "connected" arrives. */
    private void send(Map<String, Object> frame) {
        String text = toJson(frame);
        if (connected) {
            sendNow(text);
        } else {
            queue.add(text);
        }
    }

    private void sendNow(String text) {
        if (loggingEnabled) {
            System.out.println("DDP >> " + text);
        }
        try {
            socket.send(text);
        } catch (WebsocketNotConnectedException e) {
            queue.add(text);
        }
    }

    private String toJson(Object value) {
        try {
            return mapper.writeValueAsString(value);
        } catch (Exception e) {
            throw new IllegalArgumentException("Cannot write as JSON: " + value, e);
        }
    }

    private static String sha256Hex(String text) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : hash) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- receiving, always on the main thread

    private void handleOpen() {
        sendNow(toJson(map("msg", "connect", "version", "1", "support", new String[] {"1"})));
    }

    private void handleClose() {
        connected = false;
        tell(c -> c.onDisconnect());
    }

    private void handleError(Exception e) {
        tell(c -> c.onException(e));
    }

    @SuppressWarnings("unchecked")
    private void handleMessage(String text) {
        if (loggingEnabled) {
            System.out.println("DDP << " + text);
        }
        Map<String, Object> msg;
        try {
            msg = mapper.readValue(text, Map.class);
        } catch (Exception e) {
            handleError(e);
            return;
        }
        String type = String.valueOf(msg.get("msg"));
        String collection = (String) msg.get("collection");
        String id = msg.get("id") != null ? String.valueOf(msg.get("id")) : null;
        Map<String, Object> fields = (Map<String, Object>) msg.get("fields");
        switch (type) {
            case "connected":
                handleConnected();
                break;
            case "ping":
                sendNow(toJson(id != null ? map("msg", "pong", "id", id) : map("msg", "pong")));
                break;
            case "added":
                Map<String, Object> values = fields != null ? fields : new LinkedHashMap<String, Object>();
                database.getCollection(collection).addDocument(id, values);
                String added = toJson(values);
                tell(c -> c.onDataAdded(collection, id, added));
                break;
            case "changed":
                List<String> cleared = (List<String>) msg.get("cleared");
                database.getCollection(collection).updateDocument(id, fields, cleared);
                String updated = fields != null ? toJson(fields) : null;
                String removed = cleared != null ? toJson(cleared) : null;
                tell(c -> c.onDataChanged(collection, id, updated, removed));
                break;
            case "removed":
                database.getCollection(collection).removeDocument(id);
                tell(c -> c.onDataRemoved(collection, id));
                break;
            case "result":
                handleResult(id, msg);
                break;
            default:
                break; // "ready", "updated", "nosub" and others need nothing here
        }
    }

    private void handleConnected() {
        connected = true;
        List<String> waiting = new ArrayList<>(queue);
        queue.clear();
        for (String text : waiting) {
            sendNow(text);
        }
        String token = prefs().getString(PREF_LOGIN_TOKEN, null);
        if (token == null) {
            tell(c -> c.onConnect(false));
            return;
        }
        call("login", new Object[] {map("resume", token)}, new ResultListener() {
            @Override
            public void onSuccess(String result) {
                tell(c -> c.onConnect(true));
            }

            @Override
            public void onError(String error, String reason, String details) {
                forgetLogin();
                tell(c -> c.onConnect(false));
            }
        });
    }

    @SuppressWarnings("unchecked")
    private void handleResult(String id, Map<String, Object> msg) {
        String method = methodNames.remove(id);
        ResultListener listener = listeners.remove(id);
        if (msg.get("error") != null) {
            Object error = msg.get("error");
            String code = String.valueOf(error);
            String reason = null;
            String details = null;
            if (error instanceof Map) {
                Map<String, Object> map = (Map<String, Object>) error;
                code = String.valueOf(map.get("error"));
                reason = map.get("reason") != null ? String.valueOf(map.get("reason")) : null;
                Object d = map.get("details");
                details = d == null ? null : d instanceof String ? (String) d : toJson(d);
            }
            if (listener != null) {
                listener.onError(code, reason, details);
            }
            return;
        }
        Object result = msg.get("result");
        if ("login".equals(method) && result instanceof Map) {
            Map<String, Object> login = (Map<String, Object>) result;
            Object token = login.get("token");
            if (token != null) {
                prefs().edit().putString(PREF_LOGIN_TOKEN, String.valueOf(token)).apply();
            }
            userId = login.get("id") != null ? String.valueOf(login.get("id")) : null;
        } else if ("logout".equals(method)) {
            forgetLogin();
        }
        if (listener != null) {
            listener.onSuccess(msg.containsKey("result") ? toJson(result) : null);
        }
    }

    /** Calls every callback; a copy-on-write list, so callbacks may add or remove themselves meanwhile. */
    private void tell(Consumer<MeteorCallback> event) {
        for (MeteorCallback callback : callbacks) {
            event.accept(callback);
        }
    }

    private void forgetLogin() {
        userId = null;
        prefs().edit().remove(PREF_LOGIN_TOKEN).apply();
    }

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /** The socket thread only posts; each event is dropped once this socket is no longer current. */
    private class DdpSocket extends WebSocketClient {

        DdpSocket(URI uri) {
            super(uri);
        }

        private void post(final Runnable work) {
            handler.post(() -> {
                if (socket == this) {
                    work.run();
                }
            });
        }

        @Override
        public void onOpen(ServerHandshake handshake) {
            post(() -> handleOpen());
        }

        @Override
        public void onMessage(final String message) {
            post(() -> handleMessage(message));
        }

        @Override
        public void onClose(int code, String reason, boolean remote) {
            post(() -> handleClose());
        }

        @Override
        public void onError(final Exception e) {
            post(() -> handleError(e));
        }
    }
}
