/*
 * Stand-in for the app's server, which can't be had here: plain Java on the JDK's HTTP server.
 * It takes form-encoded POSTs as Utils.getQuery writes them and answers JSON, keeping the
 * registrations and hangouts in memory. It pushes nothing (GCM is a stand-in too), and prints
 * one line for each request it handled.
 *
 * By hand: java stubs/server/ca/elnoren/locations/server/LocationsServer.java 8080
 */
package ca.elnoren.locations.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class LocationsServer {
    private static final String OK = "{\"status\":\"ok\"}";

    /** One member of a hangout, known by its own key. */
    static class Member {
        final String regid;
        String lat;
        String lng;
        String order;
        String activity;

        Member(String regid) {
            this.regid = regid;
        }
    }

    private final HttpServer http;
    private final PrintStream log;
    private final Set<String> registered = new HashSet<>();
    /** Hangout id to its members by key. */
    private final Map<String, Map<String, Member>> hangouts = new HashMap<>();
    private int lastHangoutId;

    public LocationsServer(int port, PrintStream log) throws IOException {
        this.log = log;
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
    }

    /** Starts serving and gives the port, a free one when 0 was asked for. */
    public int start() {
        http.start();
        return http.getAddress().getPort();
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(1);
        String body = read(exchange.getRequestBody());
        Map<String, List<String>> fields = parse(body);
        String answer = "POST".equals(exchange.getRequestMethod()) ? answer(path, fields) : "405";
        int status = answer.startsWith("{") ? 200 : Integer.parseInt(answer);
        byte[] bytes = (status == 200 ? answer : "{\"error\":" + status + "}").getBytes(StandardCharsets.UTF_8);
        log.println(path + " " + fields + " -> " + status);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The JSON answer, or the status code of the failure. */
    private String answer(String path, Map<String, List<String>> fields) {
        String id = first(fields, "id");
        Map<String, Member> members = hangouts.get(id);
        switch (path) {
            case "register": {
                String regid = first(fields, "regid");
                if (regid == null) {
                    return "400";
                }
                registered.remove(first(fields, "old_regid"));
                registered.add(regid);
                return OK;
            }
            case "startHangout": {
                List<String> guests = fields.get("guest");
                if (guests == null) {
                    return "400";
                }
                id = Integer.toString(++lastHangoutId);
                members = new HashMap<>();
                hangouts.put(id, members);
                return "{\"id\":\"" + id + "\",\"key\":\"" + join(members, fields) + "\"}";
            }
            case "joinHangout":
                if (members == null) {
                    return "404";
                }
                return "{\"key\":\"" + join(members, fields) + "\"}";
            case "updateLocation": {
                Member member = members == null ? null : members.get(first(fields, "key"));
                if (member == null) {
                    return "403";
                }
                member.lat = first(fields, "lat");
                member.lng = first(fields, "long");
                member.order = first(fields, "order");
                member.activity = first(fields, "activity");
                return OK;
            }
            case "leaveHangout":
                if (members == null || members.remove(first(fields, "key")) == null) {
                    return "403";
                }
                return OK;
            default:
                return "404";
        }
    }

    /** Adds the member that fields' regid names, and gives its new key. */
    private static String join(Map<String, Member> members, Map<String, List<String>> fields) {
        String key = UUID.randomUUID().toString();
        members.put(key, new Member(first(fields, "regid")));
        return key;
    }

    private static String first(Map<String, List<String>> fields, String name) {
        List<String> values = fields.get(name);
        return values == null ? null : values.get(0);
    }

    private static Map<String, List<String>> parse(String body) {
        Map<String, List<String>> fields = new LinkedHashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                String name = URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8);
                String value = URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
                fields.computeIfAbsent(name, n -> new ArrayList<>()).add(value);
            }
        }
        return fields;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toString(StandardCharsets.UTF_8);
    }

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        new LocationsServer(port, System.out).start();
        System.out.println("Serving on http://127.0.0.1:" + port);
    }
}
