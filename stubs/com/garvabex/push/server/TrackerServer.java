package com.garvabex.push.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the push tracker server, which can't be reached from here: an HTTP server on
 * 127.0.0.1 that takes each tracker request, keeps and prints its parameters, and answers
 * {"deviceId": "..."} with one id per device (_di), the same for every request of that device.
 */
public class TrackerServer implements HttpHandler {

    /**
     * One request as the tracker got it.
     */
    public static class Request {
        public final String method;
        public final String authorization;
        public final Map<String, String> params;

        Request(String method, String authorization, Map<String, String> params) {
            this.method = method;
            this.authorization = authorization;
            this.params = params;
        }
    }

    private final HttpServer server;
    private final List<Request> requests = new CopyOnWriteArrayList<Request>();
    private final Map<String, String> deviceIds = new HashMap<String, String>();

    public TrackerServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this);
        server.start();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/event";
    }

    public List<Request> getRequests() {
        return requests;
    }

    public void stop() {
        server.stop(0);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Map<String, String> params = parseQuery(exchange.getRequestURI().getRawQuery());
        Request request = new Request(exchange.getRequestMethod(),
                exchange.getRequestHeaders().getFirst("Authorization"), params);
        requests.add(request);
        System.out.println("tracker got " + request.method + " _et=" + params.get("_et") + " _en=" + params.get("_en")
                + " " + params);

        String deviceId;
        synchronized (deviceIds) {
            deviceId = deviceIds.get(params.get("_di"));
            if (deviceId == null) {
                deviceId = UUID.randomUUID().toString();
                deviceIds.put(params.get("_di"), deviceId);
            }
        }
        byte[] body = ("{\"deviceId\": \"" + deviceId + "\"}").getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    /**
     * The decoded parameters of a URL's query string.
     */
    public static Map<String, String> parseQuery(String query) throws UnsupportedEncodingException {
        Map<String, String> params = new HashMap<String, String>();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                            URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        return params;
    }
}
