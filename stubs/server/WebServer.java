/*
 * Runs an HTTP server on the loopback interface. It logs each request URI in arrival order and
 * answers by the host the request names. The resizer host always gets 401. On its UpdatePresets
 * path, the presets host gets a file's XML only when the file's first date attribute exceeds the
 * query's date, and 404 otherwise. Other hosts get a freshly drawn image for png or jpeg paths, a
 * short page for html, and 404 for anything else.
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Stand-in for the web hosts the program opens, reached as an HTTP proxy
 * (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT), so each request names its host:
 * images.camservice.example (the image resizer, sold with an access code: every regcode is
 * refused), www.webcam-presets.example (the update server, serving stubs/update-presets.xml)
 * and any other host, a webcam that draws a fresh frame for each .png/.jpg GET.
 * Start: java stubs/server/WebServer.java PORT
 */
public class WebServer {

    static final String RESIZER = "images.camservice.example";
    static final String PRESETS = "www.webcam-presets.example";

    /** The absolute URIs asked, in order. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

    private final HttpServer server;

    public WebServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        requests.add(uri.toString());
        String host = uri.getHost() != null ? uri.getHost() : exchange.getRequestHeaders().getFirst("Host");
        String path = uri.getPath();
        try {
            if (RESIZER.equals(host)) {
                answer(exchange, 401, "text/plain", "Access code not valid".getBytes("UTF-8"));
            } else if (PRESETS.equals(host) && path.equals("/servlet/UpdatePresets")) {
                updatePresets(exchange, uri.getQuery());
            } else if (path.matches("(?i).*\\.(png|jpe?g)")) {
                String format = path.toLowerCase().endsWith(".png") ? "png" : "jpg";
                answer(exchange, 200, "image/" + (format.equals("png") ? "png" : "jpeg"), frame(host, path, format));
            } else if (path.matches("(?i).*\\.html?")) {
                answer(exchange, 200, "text/html", ("<html><body>Webcam " + host + "</body></html>").getBytes("UTF-8"));
            } else {
                answer(exchange, 404, "text/plain", "Not found".getBytes("UTF-8"));
            }
        } finally {
            exchange.close();
        }
    }

    private void updatePresets(HttpExchange exchange, String query) throws IOException {
        byte[] presets = Files.readAllBytes(Paths.get("stubs", "update-presets.xml"));
        Matcher date = Pattern.compile("date=\"(\\d+)\"").matcher(new String(presets, "UTF-8"));
        Matcher asked = Pattern.compile("(?:^|&)date=(\\d+)").matcher(query == null ? "" : query);
        date.find();
        long since = asked.find() ? Long.parseLong(asked.group(1)) : 0;
        if (Long.parseLong(date.group(1)) > since) {
            answer(exchange, 200, "text/xml", presets);
        } else {
            answer(exchange, 404, "text/plain", "No newer presets".getBytes("UTF-8"));
        }
    }

    /** Draws the webcam's current frame: its host, path and the time now. */
    static byte[] frame(String host, String path, String format) throws IOException {
        BufferedImage image = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        long now = System.currentTimeMillis();
        g.setColor(new Color(Color.HSBtoRGB((now % 60000) / 60000f, 0.5f, 0.6f)));
        g.fillRect(0, 0, 320, 240);
        g.setColor(Color.WHITE);
        g.drawString(host, 10, 30);
        g.drawString(path, 10, 60);
        g.drawString(new Date(now).toString(), 10, 90);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, format, out);
        return out.toByteArray();
    }

    private static void answer(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        WebServer server = new WebServer(Integer.parseInt(args[0]));
        System.out.println("stand-in web server on 127.0.0.1:" + server.port());
    }
}
