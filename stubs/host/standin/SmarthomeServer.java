/*
 * Stand-in of the smart-home server: the Meteor server that commands the home's controller.
 * The real one can't be had, so this one speaks DDP on this machine (127.0.0.1 only), with
 * the documents of stubs/seed.json.
 */
package standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.IntNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class SmarthomeServer extends WebSocketServer {

    private static final File SEED = new File("stubs/seed.json");
    /** Publications of a whole collection of the same name; "dev_status" publishes the user. */
    private static final List<String> COLLECTIONS =
            Arrays.asList("lamps", "wallplugs", "sensors", "doors", "climates", "devices", "firmwares");
    /** Collections switched by the methods NAME [num, state] and NAME.update_caption [num, caption]. */
    private static final List<String> SWITCHES = Arrays.asList("lamps", "wallplugs", "doors", "sensors");
    private static final List<String> OTHER_METHODS = Arrays.asList(
            "climate_incTemp", "climate_decTemp", "settings.set_update_url", "user.name", "changePassword");
    /** Methods that set a field of the device: method, field (%d: button n, the first param), value type. */
    private static final String[][] DEVICE_METHODS = {
        {"security", "security", "int"},
        {"device.update_caption", "caption", "text"},
        {"settings.restart", "restart", "int"},
        {"settings.set_regular_switches", "regular_switches", "int"},
        {"settings.set_phone_number", "phone_number", "text"},
        {"settings.set_indoor_sensor", "indoor_temp_sensor", "text"},
        {"settings.set_outdoor_sensor", "outdoor_temp_sensor", "text"},
        {"settings.prog_button", "prog_button%d", "int"},
        {"settings.prog_button_lights", "prog_button%d_lights", "list"},
        {"settings.prog_button_wallplugs", "prog_button%d_wallplugs", "list"},
    };

    /** One connection: who is logged in there, its subscriptions, and the documents its client has. */
    private class Session {
        final String id = randomHex(8);
        String userId;
        String token;
        final Map<String, String> subs = new LinkedHashMap<>(); // sub id -> publication
        final Map<String, Map<String, ObjectNode>> client = new LinkedHashMap<>(); // collection -> id -> fields
    }

    private static class DdpError extends RuntimeException {
        final int code;

        DdpError(int code, String reason) {
            super(reason);
            this.code = code;
        }
    }

    private final ObjectMapper mapper = new ObjectMapper();
    private final SecureRandom random = new SecureRandom();
    private final CountDownLatch started = new CountDownLatch(1);
    private volatile Exception startError;
    private ObjectNode collections; // collection -> [documents]
    private final Map<String, String> passwords = new HashMap<>(); // user id -> sha-256 hex
    private final Map<String, String> tokens = new HashMap<>(); // login token -> user id

    private SmarthomeServer(int port) {
        super(new InetSocketAddress("127.0.0.1", port));
        setReuseAddr(true);
        reset();
    }

    /** Starts a server on a free port and waits until it listens. */
    public static SmarthomeServer startOnFreePort() {
        SmarthomeServer server = new SmarthomeServer(0);
        server.start();
        try {
            if (!server.started.await(10, TimeUnit.SECONDS) || server.startError != null) {
                throw new IllegalStateException("The stand-in server did not start", server.startError);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        }
        return server;
    }

    public String url() {
        return "ws://127.0.0.1:" + getPort() + "/websocket";
    }

    /** Reloads the seed and forgets the login tokens; connections stay and are sent the differences. */
    public synchronized void reset() {
        try {
            collections = (ObjectNode) mapper.readTree(SEED);
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot read " + SEED.getAbsolutePath(), e);
        }
        passwords.clear();
        for (JsonNode user : collections.path("users")) {
            passwords.put(user.path("_id").asText(), sha256(((ObjectNode) user).remove("password").asText()));
        }
        tokens.clear();
        syncAll();
    }

    /** Sets a field of a document, as the controller would, and tells the sessions that see it. */
    public synchronized void update(String collection, String id, String field, Object value) {
        ObjectNode doc = find(collection, "_id", TextNode.valueOf(id));
        if (doc == null) {
            throw new IllegalArgumentException("No document " + id + " in " + collection);
        }
        doc.set(field, mapper.valueToTree(value));
        syncAll();
    }

    /** Closes every client connection: the app must reconnect. */
    public synchronized void dropConnections() {
        for (WebSocket conn : getConnections()) {
            conn.close();
        }
    }

    @Override
    public void onStart() {
        started.countDown();
    }

    @Override
    public void onError(WebSocket conn, Exception e) {
        if (conn == null) {
            startError = e;
            started.countDown();
        }
        System.err.println("Smart-home stand-in: " + e);
    }

    @Override
    public synchronized void onOpen(WebSocket conn, ClientHandshake handshake) {
        conn.setAttachment(new Session());
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        // the session goes with its connection; its login token stays valid for a resume
    }

    @Override
    public synchronized void onMessage(WebSocket conn, String text) {
        // Every message is served even when no connect came first, whereas a Meteor server answers
        // any message before connect with the error "Must connect first".
        Session session = conn.getAttachment();
        JsonNode msg;
        try {
            msg = mapper.readTree(text);
        } catch (IOException e) {
            msg = mapper.createObjectNode();
        }
        String id = msg.path("id").asText(null);
        switch (msg.path("msg").asText()) {
            // The version and support fields of connect are ignored, and the answer is always
            // connected; a Meteor server instead answers failed, naming the version it wants, when
            // it supports none of those offered.
            case "connect":
                send(conn, obj("msg", "connected", "session", session.id));
                break;
            case "ping":
                send(conn, id == null ? obj("msg", "pong") : obj("msg", "pong", "id", id));
                break;
            case "pong":
                break;
            case "sub":
                String name = msg.path("name").asText();
                if (!COLLECTIONS.contains(name) && !name.equals("dev_status")) {
                    send(conn, obj("msg", "nosub", "id", id).set("error", error(404, "Subscription '" + name + "' not found")));
                    break;
                }
                session.subs.put(id, name);
                sync(conn);
                send(conn, obj("msg", "ready").set("subs", mapper.createArrayNode().add(id)));
                break;
            case "method":
                ObjectNode reply = obj("msg", "result", "id", id);
                try {
                    // A method without a result gets "result": null here, since Jackson sets a
                    // null value as a JSON null; a Meteor server leaves the result field out.
                    reply.set("result", call(session, msg.path("method").asText(), msg.path("params")));
                } catch (DdpError e) {
                    reply.set("error", error(e.code, e.getMessage()));
                } catch (RuntimeException e) {
                    e.printStackTrace();
                    reply.set("error", error(500, "Internal server error"));
                }
                syncAll();
                send(conn, reply);
                send(conn, obj("msg", "updated").set("methods", mapper.createArrayNode().add(id)));
                break;
            // An unsub message ends here with a Bad request error, whereas a Meteor server stops
            // that subscription, removes its documents from the client and answers nosub.
            default:
                send(conn, obj("msg", "error", "reason", "Bad request", "offendingMessage", text));
        }
    }

    /** Runs a method; its changes go out afterwards. Returns its result (null for none). */
    private JsonNode call(Session session, String method, JsonNode params) {
        if (method.equals("login")) {
            return login(session, param(params, 0, "object"));
        }
        if (method.equals("logout")) {
            tokens.remove(session.token);
            session.userId = null;
            session.token = null;
            return null;
        }
        String[] row = null;
        for (String[] r : DEVICE_METHODS) {
            row = r[0].equals(method) ? r : row;
        }
        String collection = method.replace(".update_caption", "");
        if (row == null && !SWITCHES.contains(collection) && !OTHER_METHODS.contains(method)) {
            throw new DdpError(404, "Method '" + method + "' not found");
        }
        if (session.userId == null) {
            throw new DdpError(403, "Not authorized");
        }
        ObjectNode device = (ObjectNode) collections.path("devices").path(0);
        if (row != null) {
            boolean perButton = row[1].contains("%d");
            int n = perButton ? param(params, 0, "int").asInt() : 0;
            if (perButton && n != 1 && n != 2) {
                throw new DdpError(400, "Match failed");
            }
            device.set(String.format(row[1], n), param(params, perButton ? 1 : 0, row[2]));
        } else if (SWITCHES.contains(collection)) {
            JsonNode num = param(params, 0, "int");
            ObjectNode doc = find(collection, "num", num);
            if (doc == null) {
                throw new DdpError(404, "No " + collection + " number " + num);
            }
            boolean caption = !collection.equals(method);
            doc.set(caption ? "caption" : "state", param(params, 1, caption ? "text" : "int"));
        } else if (method.startsWith("climate_")) {
            ObjectNode climate = find("climates", "type", IntNode.valueOf(0));
            climate.put("set_temp", climate.path("set_temp").asInt() + (method.equals("climate_incTemp") ? 1 : -1));
        } else if (method.equals("settings.set_update_url")) {
            device.set("update_to", collections.path("firmwares").path(0).path("build_time"));
        } else if (method.equals("user.name")) {
            JsonNode name = param(params, 0, "text");
            if (name.asText().trim().isEmpty()) {
                throw new DdpError(400, "Username can't be empty");
            }
            find("users", "_id", TextNode.valueOf(session.userId)).set("username", name);
        } else { // changePassword [old, new]: plain texts (the app's way) or {digest, algorithm}
            if (!digestOf(param(params, 0, "password")).equals(passwords.get(session.userId))) {
                throw new DdpError(403, "Incorrect password");
            }
            passwords.put(session.userId, digestOf(param(params, 1, "password")));
            tokens.values().removeIf(session.userId::equals); // as in Meteor, other tokens stop working
            tokens.put(session.token, session.userId);
            return mapper.createObjectNode().put("passwordChanged", true);
        }
        return null;
    }

    private JsonNode login(Session session, JsonNode request) {
        ObjectNode user;
        String token = randomHex(21);
        if (request.path("resume").isTextual()) {
            token = request.path("resume").asText();
            user = tokens.containsKey(token) ? find("users", "_id", TextNode.valueOf(tokens.get(token))) : null;
        } else if (request.path("smarthomeToken").isTextual()) {
            user = find("users", "smarthomeToken", request.path("smarthomeToken"));
        } else if (request.has("user") && request.has("password")) {
            user = find("users", "username", request.path("user").path("username"));
            if (user == null) {
                throw new DdpError(403, "User not found");
            }
            if (!digestOf(request.path("password")).equals(passwords.get(user.path("_id").asText()))) {
                throw new DdpError(403, "Incorrect password");
            }
        } else {
            throw new DdpError(400, "Unrecognized options for login request");
        }
        if (user == null) {
            throw new DdpError(403, "You've been logged out by the server. Please log in again.");
        }
        session.userId = user.path("_id").asText();
        session.token = token;
        tokens.put(token, session.userId);
        ObjectNode result = mapper.createObjectNode().put("id", session.userId).put("token", token);
        result.putObject("tokenExpires").put("$date", System.currentTimeMillis() + 90L * 24 * 3600 * 1000);
        return result;
    }

    /** params[i] if it is of the type (int, text, list, object or password), else a 400 "Match failed". */
    private static JsonNode param(JsonNode params, int i, String type) {
        JsonNode v = params.path(i);
        boolean ok = type.equals("int") ? v.isInt()
                : type.equals("text") ? v.isTextual()
                : type.equals("list") ? v.isArray()
                : type.equals("object") ? v.isObject()
                : v.isTextual() || v.path("digest").isTextual();
        if (!ok) {
            throw new DdpError(400, "Match failed");
        }
        return v;
    }

    /** The sha-256 hex digest of a password given as plain text or as {digest, algorithm: "sha-256"}. */
    private static String digestOf(JsonNode password) {
        return password.isTextual() ? sha256(password.asText()) : password.path("digest").asText().toLowerCase();
    }

    private ObjectNode find(String collection, String field, JsonNode value) {
        for (JsonNode doc : collections.path(collection)) {
            if (!value.isMissingNode() && value.equals(doc.path(field))) {
                return (ObjectNode) doc;
            }
        }
        return null;
    }

    /** What the session's subscriptions publish now (nothing before a login): collection -> id -> fields. */
    private Map<String, Map<String, ObjectNode>> visible(Session session) {
        Map<String, Map<String, ObjectNode>> out = new LinkedHashMap<>();
        for (String name : session.userId == null ? Collections.<String>emptyList() : session.subs.values()) {
            String collection = name.equals("dev_status") ? "users" : name;
            for (JsonNode doc : collections.path(collection)) {
                String id = doc.path("_id").asText();
                ObjectNode fields = ((ObjectNode) doc).deepCopy();
                fields.remove("_id");
                if (collection.equals("users")) {
                    if (!id.equals(session.userId)) {
                        continue;
                    }
                    fields.retain("username", "status");
                }
                out.computeIfAbsent(collection, k -> new LinkedHashMap<>()).put(id, fields);
            }
        }
        return out;
    }

    private void syncAll() {
        for (WebSocket conn : getConnections()) {
            if (conn.getAttachment() != null) {
                sync(conn);
            }
        }
    }

    /** Sends what was added, changed and removed between what the client has and what it should see. */
    private void sync(WebSocket conn) {
        Session session = conn.getAttachment();
        Map<String, Map<String, ObjectNode>> now = visible(session);
        for (Map.Entry<String, Map<String, ObjectNode>> had : session.client.entrySet()) {
            for (String id : new ArrayList<>(had.getValue().keySet())) {
                if (!now.containsKey(had.getKey()) || !now.get(had.getKey()).containsKey(id)) {
                    had.getValue().remove(id);
                    send(conn, obj("msg", "removed", "collection", had.getKey(), "id", id));
                }
            }
        }
        for (Map.Entry<String, Map<String, ObjectNode>> docs : now.entrySet()) {
            Map<String, ObjectNode> has = session.client.computeIfAbsent(docs.getKey(), k -> new LinkedHashMap<>());
            for (Map.Entry<String, ObjectNode> doc : docs.getValue().entrySet()) {
                ObjectNode old = has.put(doc.getKey(), doc.getValue());
                if (old == null) {
                    send(conn, obj("msg", "added", "collection", docs.getKey(), "id", doc.getKey()).set("fields", doc.getValue()));
                    continue;
                }
                ObjectNode frame = obj("msg", "changed", "collection", docs.getKey(), "id", doc.getKey());
                ObjectNode fields = frame.putObject("fields");
                for (Map.Entry<String, JsonNode> field : doc.getValue().properties()) {
                    if (!field.getValue().equals(old.get(field.getKey()))) {
                        fields.set(field.getKey(), field.getValue());
                    }
                }
                for (Map.Entry<String, JsonNode> field : old.properties()) {
                    if (!doc.getValue().has(field.getKey())) {
                        frame.withArrayProperty("cleared").add(field.getKey());
                    }
                }
                if (fields.size() > 0 || frame.has("cleared")) {
                    send(conn, frame);
                }
            }
        }
    }

    private void send(WebSocket conn, JsonNode frame) {
        if (conn.isOpen()) {
            conn.send(frame.toString());
        }
    }

    /** A JSON object of texts from key, value, key, value... */
    private ObjectNode obj(String... keysAndValues) {
        ObjectNode node = mapper.createObjectNode();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            node.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return node;
    }

    private ObjectNode error(int code, String reason) {
        ObjectNode error = mapper.createObjectNode().put("error", code).put("reason", reason);
        return error.put("message", reason + " [" + code + "]").put("errorType", "Meteor.Error");
    }

    private String randomHex(int bytes) {
        return String.format("%0" + 2 * bytes + "x", new BigInteger(8 * bytes, random));
    }

    private static String sha256(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%064x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
