/*
 * Stand-in of the radio's servers for runs and tests on this machine; not the real service.
 * Serves /api/api.php?route=<route> from <route>.json in its data folder ("{base}" in a file
 * becomes this server's address), station and ad audio as generated WAV tones under /audio/,
 * and records and prints each heartbeat query on /appstats/hb.php; anything else gets 404.
 * Run: java stubs/RadioStub.java <port> [data folder, default stubs]
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

public final class RadioStub {
    public static final List<String> beats = new CopyOnWriteArrayList<>();

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), Path.of(args.length > 1 ? args[1] : "stubs"));
    }

    public static HttpServer start(int port, Path dir) throws IOException {
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        String base = "http://127.0.0.1:" + port;
        s.createContext("/", x -> {
            String path = x.getRequestURI().getPath(), q = x.getRequestURI().getRawQuery();
            try (x) {
                if (path.equals("/api/api.php") && q != null && q.startsWith("route=")
                        && Files.isRegularFile(dir.resolve(q.substring(6) + ".json"))) {
                    String body = Files.readString(dir.resolve(q.substring(6) + ".json"));
                    send(x, "application/json", body.replace("{base}", base).getBytes(StandardCharsets.UTF_8));
                } else if (path.equals("/appstats/hb.php")) {
                    beats.add(q);
                    System.out.println("heartbeat " + q);
                    send(x, "text/plain", "ok".getBytes(StandardCharsets.UTF_8));
                } else if (path.equals("/audio/station.wav")) {
                    tone(x, 440, 3600);
                } else if (path.equals("/audio/ad.wav")) {
                    tone(x, 880, 3);
                } else {
                    x.sendResponseHeaders(404, -1);
                }
            } catch (IOException ignored) {
                // The player closed the stream.
            }
        });
        s.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r);
            t.setDaemon(true);
            return t;
        }));
        s.start();
        System.out.println("radio stand-in on " + base + " serving " + dir);
        return s;
    }

    private static void send(HttpExchange x, String type, byte[] b) throws IOException {
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(200, b.length);
        x.getResponseBody().write(b);
    }

    /** A sine tone as 16-bit mono PCM at 8 kHz, written as it goes. */
    private static void tone(HttpExchange x, int hz, int seconds) throws IOException {
        int rate = 8000, data = rate * 2 * seconds;
        ByteBuffer h = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        h.put("RIFF".getBytes()).putInt(36 + data).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate * 2)
                .putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(data);
        x.getResponseHeaders().set("Content-Type", "audio/wav");
        x.sendResponseHeaders(200, 44 + data);
        OutputStream out = x.getResponseBody();
        out.write(h.array());
        ByteBuffer b = ByteBuffer.allocate(rate * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (int sec = 0; sec < seconds; sec++) {
            b.clear();
            for (int i = 0; i < rate; i++) b.putShort((short) (8000 * Math.sin(2 * Math.PI * hz * i / rate)));
            out.write(b.array());
        }
    }
}
