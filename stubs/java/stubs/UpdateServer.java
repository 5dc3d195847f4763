/*
 * Stand-in for the update server that DownloadManager asks at CHECKURL: a local HTTP server that,
 * for one APK file and its version, answers the check with the JSON VersionInfo reads (size and
 * SHA-1 of the file as it was given) and serves the file, as it is at that moment, at the url.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;

import org.json.JSONObject;

public class UpdateServer {
    private final HttpServer server;
    private final String ver;
    private final int size;
    private final StringBuilder hash = new StringBuilder();

    public UpdateServer(File apk, String ver) throws Exception {
        this.ver = ver;
        byte[] bytes = Files.readAllBytes(apk.toPath());
        size = bytes.length;
        for (byte b : MessageDigest.getInstance("SHA-1").digest(bytes)) {
            hash.append(String.format("%02x", b));
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/check/", this::check);
        server.createContext("/xiri.apk", exchange -> send(exchange, Files.readAllBytes(apk.toPath())));
        server.start();
    }

    public String checkUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/check/";
    }

    public String apkUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/xiri.apk";
    }

    public void stop() {
        server.stop(0);
    }

    // ?f=<channel>&uuid=<uuid>&ver=<installed version>: a new version when it differs from ours
    private void check(HttpExchange exchange) throws IOException {
        String installed = "";
        for (String param : exchange.getRequestURI().getRawQuery().split("&")) {
            if (param.startsWith("ver=")) {
                installed = URLDecoder.decode(param.substring(4), StandardCharsets.UTF_8);
            }
        }
        String json = String.format("{\"status\":%b,\"url\":%s,\"hash\":\"%s\",\"size\":%d,\"ver\":%s,\"tip\":%s}",
                !ver.equals(installed), JSONObject.quote(apkUrl()), hash, size, JSONObject.quote(ver),
                JSONObject.quote("讯飞电视助手" + ver));
        send(exchange, json.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Connection", "close");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
