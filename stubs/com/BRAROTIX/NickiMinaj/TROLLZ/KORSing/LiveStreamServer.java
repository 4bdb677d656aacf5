/*
 * Stand-in for the live stream's server (a SHOUTcast-style radio server), which cannot be had
 * here. It runs on the development machine or in tests, not in the app, at http://localhost:8000:
 * /stream sends an MP3 file over and over at its own bitrate, and /7.html answers the server's
 * status page from the server's own state.
 */
package com.BRAROTIX.NickiMinaj.TROLLZ.KORSing;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class LiveStreamServer {

    /** Bitrates in kbps by the frame header's bitrate index, for MPEG-1 and MPEG-2/2.5 layer III. */
    private static final int[] MPEG1_BITRATES = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 0};
    private static final int[] MPEG2_BITRATES = {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160, 0};

    /** The file's audio frames, without its tag. */
    private final byte[] frames;
    private final String title;
    private final int bitrate;
    private final int maxListeners;
    private final AtomicInteger listeners = new AtomicInteger();
    private final AtomicInteger peakListeners = new AtomicInteger();
    private final Set<String> clients = ConcurrentHashMap.newKeySet();
    private HttpServer server;
    private ExecutorService executor;

    /**
     * @param mp3          The file to stream; its ID3v1 title is the title now playing.
     * @param maxListeners How many listeners the server takes at once.
     */
    public LiveStreamServer(File mp3, int maxListeners) throws IOException {
        byte[] file = Files.readAllBytes(mp3.toPath());
        TrackInfo tag = TrackInfo.fromTag(file);
        frames = tag != null ? Arrays.copyOf(file, file.length - 128) : file;
        title = tag != null ? TrackInfo.text(file, file.length - 125, 30) : "";
        bitrate = bitrate(frames);
        this.maxListeners = maxListeners;
    }

    /** Streams the first asset track, to at most 32 listeners at once. */
    public LiveStreamServer() throws IOException {
        this(new File("src/main/assets/Audio460304/track1.mp3"), 32);
    }

    /** Runs the server: args are the MP3 to stream and the capacity, both optional. */
    public static void main(String[] args) throws IOException {
        (args.length == 0 ? new LiveStreamServer()
                : new LiveStreamServer(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 32)).start();
    }

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", 8000), 0);
        server.createContext("/stream", this::stream);
        server.createContext("/7.html", this::status);
        // Each listener holds a thread for as long as it listens.
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.start();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    private void stream(HttpExchange exchange) {
        int current = listeners.incrementAndGet();
        try {
            // An offline or full server turns the listener away.
            if (bitrate == 0 || current > maxListeners) {
                exchange.sendResponseHeaders(503, -1);
                return;
            }
            clients.add(exchange.getRemoteAddress().getAddress().getHostAddress());
            peakListeners.accumulateAndGet(current, Math::max);
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.getResponseHeaders().set("icy-name", title);
            exchange.getResponseHeaders().set("icy-br", String.valueOf(bitrate));
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            // One copy of the file per its playing time (bytes * 8 / kbps = ms), until the listener
            // hangs up or the server stops.
            while (true) {
                out.write(frames);
                out.flush();
                Thread.sleep(frames.length * 8L / bitrate);
            }
        } catch (IOException | InterruptedException e) {
            // The listener left.
        } finally {
            listeners.decrementAndGet();
            exchange.close();
        }
    }

    /** The status page, in the form LiveInfoTask reads. */
    private void status(HttpExchange exchange) throws IOException {
        byte[] page = ("<html><head><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>"
                + listeners.get() + "," + (bitrate > 0 ? 1 : 0) + "," + peakListeners.get() + "," + maxListeners + ","
                + clients.size() + "," + bitrate + "," + title + "</body></html>").getBytes(StandardCharsets.ISO_8859_1);
        exchange.getResponseHeaders().set("Content-Type", "text/html");
        exchange.sendResponseHeaders(200, page.length);
        exchange.getResponseBody().write(page);
        exchange.close();
    }

    /** The bitrate of the first layer III frame in kbps, 0 when there is none. */
    private static int bitrate(byte[] data) {
        for (int i = 0; i + 2 < data.length; i++) {
            // Frame sync (11 bits set) and layer III (bits 01).
            if ((data[i] & 0xff) == 0xff && (data[i + 1] & 0xe6) == 0xe2) {
                boolean mpeg1 = (data[i + 1] & 0x18) == 0x18;
                return (mpeg1 ? MPEG1_BITRATES : MPEG2_BITRATES)[(data[i + 2] & 0xff) >> 4];
            }
        }
        return 0;
    }
}
