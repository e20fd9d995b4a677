package com.mivorio.dev844351.app978841;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * STUB, not part of the app: a small stand-in for the Shoutcast-style stream server whose status
 * page the live-stream track-info task (MetadataLoadTask) reads. It listens on 127.0.0.1 (port from
 * the system property "streamserver.port", default 8000) and serves /7.html, the status line
 * "currentListeners,streamStatus,peakListeners,maxListeners,uniqueListeners,bitrate,songTitle" from
 * the values it is given, on a path ending in .m3u a playlist of its remote file and its stream, and
 * on every other path the audio bytes it is given (the stream, or a remote file). Used by runs, the README's start example and tests.
 */
public final class StreamServer {

    private final HttpServer server;
    private final byte[] audio;
    private volatile int statusCode;
    private volatile String statusBody;

    public static int port() {
        return Integer.getInteger("streamserver.port", 8000);
    }

    /** port 0 takes any free port. */
    public StreamServer(int port, byte[] audio) throws IOException {
        this.audio = audio;
        setStatus(0, 1, 0, 32, 0, 128, "");
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::answer);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public void setStatus(int currentListeners, int streamStatus, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String songTitle) {
        setStatusPage(200, "<html><body>" + currentListeners + "," + streamStatus + "," + peakListeners + ","
                + maxListeners + "," + uniqueListeners + "," + bitrate + "," + songTitle + "</body></html>");
    }

    /** What /7.html answers, e.g. an error page. */
    public void setStatusPage(int httpCode, String body) {
        statusBody = body;
        statusCode = httpCode;
    }

    private void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        boolean status = "/7.html".equals(path);
        boolean list = path.endsWith(".m3u");
        String base = "http://127.0.0.1:" + getPort() + "/";
        byte[] body = status ? statusBody.getBytes(StandardCharsets.UTF_8)
                : list ? ("#EXTM3U\n#EXTINF:1,Remote tone\n" + base + "remote.mp3\n#EXTINF:-1,Live stream\n" + base + "\n")
                        .getBytes(StandardCharsets.UTF_8) : audio;
        exchange.getResponseHeaders().set("Content-Type", status ? "text/html; charset=utf-8"
                : list ? "audio/x-mpegurl" : "audio/mpeg");
        exchange.sendResponseHeaders(status ? statusCode : 200, body.length > 0 ? body.length : -1);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        } catch (IOException e) {
            // the client stopped reading (a tag reader needs only the start of the file)
        }
    }

    /** StreamServer [audio.mp3]: serves until killed. */
    public static void main(String[] args) throws IOException {
        byte[] audio = args.length > 0 ? Files.readAllBytes(Paths.get(args[0])) : new byte[0];
        StreamServer server = new StreamServer(port(), audio);
        System.out.println("Stream server on http://127.0.0.1:" + server.getPort() + "/ (status: /7.html)");
    }
}
