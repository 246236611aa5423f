/*
 * Stand-in for the online speech service that the app signs in to and calls (token, text2audio,
 * server_api), which can't be reached here. A small HTTP server on loopback, written from the
 * app's own calls: it issues tokens, "synthesizes" an mp3-shaped body from the request (ID3v2 tag,
 * the UTF-8 text with its voice parameters standing for the audio, ID3v1 tag), and "recognizes" a
 * recording by reading its bytes as UTF-8 text, since it cannot hear speech.
 *
 * Start it by itself: java stubs/speechservice/SpeechServiceStub.java [port]
 */
package speechservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class SpeechServiceStub {
    final Set<String> issuedTokens = ConcurrentHashMap.newKeySet();
    HttpServer server;

    /** Starts on loopback; port 0 takes a free one. */
    public static SpeechServiceStub start(int port) throws IOException {
        SpeechServiceStub stub = new SpeechServiceStub();
        stub.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        stub.server.createContext("/oauth/2.0/token", stub::token);
        stub.server.createContext("/text2audio", stub::synthesize);
        stub.server.createContext("/server_api", stub::recognize);
        stub.server.start();
        return stub;
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> params = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    static void reply(HttpExchange exchange, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    static void json(HttpExchange exchange, String json) throws IOException {
        reply(exchange, "application/json", json.getBytes(StandardCharsets.UTF_8));
    }

    static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r") + "\"";
    }

    static boolean present(Map<String, String> params, String... keys) {
        for (String key : keys) {
            if (params.get(key) == null || params.get(key).isEmpty()) return false;
        }
        return true;
    }

    void token(HttpExchange exchange) throws IOException {
        Map<String, String> params = query(exchange);
        if (!"GET".equals(exchange.getRequestMethod()) || !"client_credentials".equals(params.get("grant_type"))
                || !present(params, "client_id", "client_secret")) {
            json(exchange, "{\"error\":\"invalid_client\",\"error_description\":\"unknown client id\"}");
            return;
        }
        // Any non-empty client id and secret get a token here, where the real service accepts only
        // registered credentials, and a token stays accepted until the stub stops, whatever
        // expires_in says.
        String token = UUID.randomUUID().toString();
        issuedTokens.add(token);
        json(exchange, "{\"access_token\":" + quote(token) + ",\"expires_in\":2592000}");
    }

    void synthesize(HttpExchange exchange) throws IOException {
        Map<String, String> params = query(exchange);
        if (!issuedTokens.contains(params.get("tok"))) {
            json(exchange, "{\"err_no\":502,\"err_msg\":\"access token invalid or no longer valid\"}");
            return;
        }
        if (!present(params, "tex", "cuid", "ctp", "lan", "spd", "pit", "vol", "per")) {
            json(exchange, "{\"err_no\":501,\"err_msg\":\"param err\"}");
            return;
        }
        ByteArrayOutputStream mp3 = new ByteArrayOutputStream();
        // ID3v2.3 header: its size (16 bytes of padding) as a synchsafe integer.
        mp3.write(new byte[] {'I', 'D', '3', 3, 0, 0, 0, 0, 0, 16});
        mp3.write(new byte[16]);
        String audio = "<per=" + params.get("per") + " spd=" + params.get("spd") + " pit=" + params.get("pit")
                + " vol=" + params.get("vol") + " lan=" + params.get("lan") + ">" + params.get("tex");
        mp3.write(audio.getBytes(StandardCharsets.UTF_8));
        byte[] id3v1 = Arrays.copyOf(new byte[] {'T', 'A', 'G'}, 128);
        mp3.write(id3v1);
        reply(exchange, "audio/mp3", mp3.toByteArray());
    }

    void recognize(HttpExchange exchange) throws IOException {
        Map<String, String> params = query(exchange);
        byte[] recording = exchange.getRequestBody().readAllBytes();
        String contentType = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        String format = contentType.replaceFirst("^audio/", "").replaceFirst(";.*", "");
        String rate = contentType.replaceFirst(".*;rate=", "");
        if (!"POST".equals(exchange.getRequestMethod()) || !issuedTokens.contains(params.get("token"))) {
            json(exchange, "{\"err_no\":3302,\"err_msg\":\"authentication failed.\"}");
        } else if (recording.length == 0) {
            json(exchange, "{\"err_no\":3301,\"err_msg\":\"speech quality error.\"}");
        } else if (!rate.equals("8000") && !rate.equals("16000")) {
            json(exchange, "{\"err_no\":3311,\"err_msg\":\"param rate invalid.\"}");
        } else if (!Arrays.asList("pcm", "wav", "amr").contains(format)) {
            json(exchange, "{\"err_no\":3312,\"err_msg\":\"param format invalid.\"}");
        } else {
            String text = new String(recording, StandardCharsets.UTF_8);
            json(exchange, "{\"err_no\":0,\"err_msg\":\"success.\",\"sn\":" + quote(UUID.randomUUID().toString())
                    + ",\"result\":[" + quote(text) + "]}");
        }
    }

    public static void main(String[] args) throws IOException {
        SpeechServiceStub stub = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("speech service stand-in at " + stub.baseUrl());
    }
}
