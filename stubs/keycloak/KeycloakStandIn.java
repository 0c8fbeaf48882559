/*
 * Stand-in for Keycloak (the registry realm's token endpoint and the Admin REST API calls that
 * KeycloakAdminClient makes) and for the communities API, for runs and tests on this machine.
 * It keeps one realm, its client, users, groups and community ids in memory, loaded from a JSON
 * file (see sample-data.json), and listens on loopback only. It is not Keycloak.
 *
 * Run: KeycloakStandIn <data file> <port>
 */
package keycloak;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class KeycloakStandIn {

    private static final int TOKEN_LIFETIME = 300;

    private static class Group {
        final String id = UUID.randomUUID().toString();
        final String name;
        final Group parent;
        final List<Group> children = new ArrayList<>();
        final Set<String> members = new LinkedHashSet<>();

        Group(String name, Group parent) {
            this.name = name;
            this.parent = parent;
        }

        String path() {
            return (parent == null ? "" : parent.path()) + "/" + name;
        }
    }

    private final String realm;
    private final String clientId;
    private final String clientSecret;
    private final Map<String, JsonObject> users = new LinkedHashMap<>();
    private final Map<String, Group> groups = new HashMap<>();
    private final List<Group> topGroups = new ArrayList<>();
    private final JsonArray communities = new JsonArray();
    private final Map<String, Instant> tokens = new HashMap<>();
    private int tokensIssued;
    private HttpServer server;

    private KeycloakStandIn(JsonObject data) {
        realm = data.get("realm").getAsString();
        clientId = data.getAsJsonObject("client").get("id").getAsString();
        clientSecret = data.getAsJsonObject("client").get("secret").getAsString();
        Map<String, String> idsByUsername = new HashMap<>();
        for (JsonElement element : data.getAsJsonArray("users")) {
            JsonObject user = element.getAsJsonObject().deepCopy();
            user.addProperty("id", UUID.randomUUID().toString());
            users.put(user.get("id").getAsString(), user);
            idsByUsername.put(user.get("username").getAsString(), user.get("id").getAsString());
        }
        for (JsonElement element : data.getAsJsonArray("groups")) {
            load(element.getAsJsonObject(), null, idsByUsername);
        }
        for (JsonElement id : data.getAsJsonArray("communities")) {
            JsonObject community = new JsonObject();
            community.add("id", id);
            communities.add(community);
        }
    }

    private void load(JsonObject data, Group parent, Map<String, String> idsByUsername) {
        Group group = add(data.get("name").getAsString(), parent);
        if (data.has("members")) {
            data.getAsJsonArray("members").forEach(name -> group.members.add(idsByUsername.get(name.getAsString())));
        }
        if (data.has("subGroups")) {
            data.getAsJsonArray("subGroups").forEach(child -> load(child.getAsJsonObject(), group, idsByUsername));
        }
    }

    private Group add(String name, Group parent) {
        Group group = new Group(name, parent);
        groups.put(group.id, group);
        (parent == null ? topGroups : parent.children).add(group);
        return group;
    }

    /** Starts a stand-in on loopback with the data of {@code file}; port 0 takes a free one. */
    public static KeycloakStandIn start(String file, int port) throws IOException {
        KeycloakStandIn standIn;
        try (Reader reader = Files.newBufferedReader(Path.of(file))) {
            standIn = new KeycloakStandIn(new Gson().fromJson(reader, JsonObject.class));
        }
        standIn.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        standIn.server.createContext("/", standIn::handle);
        standIn.server.start();
        return standIn;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public int tokensIssued() {
        return tokensIssued;
    }

    public static void main(String[] args) throws IOException {
        KeycloakStandIn standIn = start(args[0], Integer.parseInt(args[1]));
        System.out.println("Stand-in for Keycloak and the communities API at http://localhost:" + standIn.port());
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath().substring(1);
            String[] parts = path.split("/");
            if (method.equals("GET") && path.equals("openaire/community/communities")) {
                send(exchange, 200, communities);
            } else if (method.equals("POST") && path.equals("realms/" + realm + "/protocol/openid-connect/token")) {
                token(exchange);
            } else if (path.startsWith("admin/realms/" + realm + "/")) {
                String auth = exchange.getRequestHeaders().getFirst("Authorization");
                // Tokens here are random strings checked only against their stored expiry, with no
                // roles; Keycloak issues signed JWTs and answers 403 when the client lacks admin
                // rights for the call.
                Instant expiry = auth == null || !auth.startsWith("Bearer ") ? null : tokens.get(auth.substring(7));
                if (expiry == null || Instant.now().isAfter(expiry)) {
                    send(exchange, 401, null);
                } else {
                    admin(exchange, method, List.of(parts).subList(3, parts.length));
                }
            } else {
                send(exchange, 404, null);
            }
        } finally {
            exchange.close();
        }
    }

    private void token(HttpExchange exchange) throws IOException {
        // Only form fields are read; Keycloak also accepts the client id and secret in a Basic
        // Authorization header.
        Map<String, String> form = decode(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        if (!"client_credentials".equals(form.get("grant_type")) || !clientId.equals(form.get("client_id"))
                || !clientSecret.equals(form.get("client_secret"))) {
            // Rejections here come with no body; Keycloak's token endpoint answers with a JSON
            // error body.
            send(exchange, 401, null);
            return;
        }
        String token = UUID.randomUUID().toString();
        tokens.put(token, Instant.now().plusSeconds(TOKEN_LIFETIME));
        tokensIssued++;
        // Keycloak's token response carries further fields, such as scope, besides these three.
        JsonObject body = new JsonObject();
        body.addProperty("access_token", token);
        body.addProperty("expires_in", TOKEN_LIFETIME);
        body.addProperty("token_type", "Bearer");
        send(exchange, 200, body);
    }

    /** Admin API; {@code path} is what follows {@code /admin/realms/{realm}}. */
    private void admin(HttpExchange exchange, String method, List<String> path) throws IOException {
        int size = path.size();
        if (size >= 1 && size <= 3 && path.get(0).equals("groups")) {
            Group group = size > 1 ? groups.get(path.get(1)) : null;
            String part = size == 3 ? path.get(2) : "";
            if (size > 1 && group == null) {
                send(exchange, 404, null);
            } else if (method.equals("GET") && size == 1) {
                String search = decode(exchange.getRequestURI().getRawQuery()).get("search");
                // Only top-level group names are searched, and the first and max paging parameters
                // are ignored; Keycloak's search also matches subgroup names and honours paging.
                send(exchange, 200, list(topGroups.stream()
                        .filter(g -> search == null || g.name.toLowerCase().contains(search.toLowerCase())).toList()));
            } else if (method.equals("GET") && size == 2) {
                send(exchange, 200, json(group));
            } else if (method.equals("GET") && part.equals("children")) {
                send(exchange, 200, list(group.children));
            } else if (method.equals("GET") && part.equals("members")) {
                JsonArray members = new JsonArray();
                // Every member is returned at once; Keycloak pages this list through the first and
                // max parameters.
                group.members.forEach(id -> members.add(users.get(id)));
                send(exchange, 200, members);
            } else if (method.equals("POST") && (size == 1 || part.equals("children"))) {
                create(exchange, group);
            } else if (method.equals("DELETE") && size == 2) {
                remove(group);
                send(exchange, 204, null);
            } else {
                send(exchange, 405, null);
            }
        } else if (size == 4 && path.get(0).equals("users") && path.get(2).equals("groups")
                && (method.equals("PUT") || method.equals("DELETE"))) {
            Group group = groups.get(path.get(3));
            if (group == null || !users.containsKey(path.get(1))) {
                send(exchange, 404, null);
                return;
            }
            if (method.equals("PUT")) {
                group.members.add(path.get(1));
            } else {
                group.members.remove(path.get(1));
            }
            send(exchange, 204, null);
        } else {
            send(exchange, 404, null);
        }
    }

    private void create(HttpExchange exchange, Group parent) throws IOException {
        JsonObject body;
        try (Reader reader = new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)) {
            body = new Gson().fromJson(reader, JsonObject.class);
        }
        String name = body.get("name").getAsString();
        if ((parent == null ? topGroups : parent.children).stream().anyMatch(g -> g.name.equals(name))) {
            send(exchange, 409, null);
            return;
        }
        Group group = add(name, parent);
        String host = exchange.getRequestHeaders().getFirst("Host");
        exchange.getResponseHeaders().add("Location", "http://" + host + "/admin/realms/" + realm + "/groups/" + group.id);
        send(exchange, 201, null);
    }

    private void remove(Group group) {
        new ArrayList<>(group.children).forEach(this::remove);
        groups.remove(group.id);
        (group.parent == null ? topGroups : group.parent.children).remove(group);
    }

    /** The pairs of a URL-encoded form or query; none for {@code null}. */
    private static Map<String, String> decode(String encoded) {
        Map<String, String> pairs = new HashMap<>();
        if (encoded != null) {
            for (String pair : encoded.split("&")) {
                String[] kv = pair.split("=", 2);
                pairs.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return pairs;
    }

    /**
     * Keycloak's group representation carries more fields than these three, such as attributes.
     */
    private static JsonObject json(Group group) {
        JsonObject json = new JsonObject();
        json.addProperty("id", group.id);
        json.addProperty("name", group.name);
        json.addProperty("path", group.path());
        return json;
    }

    private static JsonArray list(List<Group> groups) {
        JsonArray array = new JsonArray();
        groups.forEach(group -> array.add(json(group)));
        return array;
    }

    private static void send(HttpExchange exchange, int status, JsonElement body) throws IOException {
        if (body == null) {
            exchange.sendResponseHeaders(status, -1);
            return;
        }
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
    }
}
