/*
 * Stand-in for the radio station's server, which can't be had here. It plays the playlist that it
 * is given, one track every N seconds, and answers the app from that state on 127.0.0.1:
 *   /NowPlaying   {"current_track": {"title": ..., "artwork_url_large": ...}}
 *   /History      {"tracks": [{"title": ..., "artwork_url": ...}, ...]}, newest first
 *   /art/N.png    track N's artwork, a PNG of one solid colour of its own
 *   /logo.png     the station logo, a PNG of one solid colour
 *   /stream.wav   the stream, a short generated tone
 * Run: java stubs/StationServer.java PORT PLAYLIST [SECONDS_PER_TRACK]
 * PLAYLIST is a text file of "Artist - Title" lines.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import javax.imageio.ImageIO;

public class StationServer {

    static List<String> playlist = new ArrayList<>();
    static long startMillis = System.currentTimeMillis();
    static long secondsPerTrack = 30;
    static String base;

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        for (String line : Files.readAllLines(Paths.get(args[1]), StandardCharsets.UTF_8))
            if (!line.trim().isEmpty())
                playlist.add(line.trim());
        if (args.length > 2)
            secondsPerTrack = Long.parseLong(args[2]);
        base = "http://127.0.0.1:" + port + "/";

        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/NowPlaying", exchange -> {
            int now = currentTrack();
            send(exchange, "application/json", ("{\"current_track\": {\"title\": " + quote(title(now))
                    + ", \"artwork_url_large\": " + quote(artworkUrl(now)) + "}}").getBytes(StandardCharsets.UTF_8));
        });
        server.createContext("/History", exchange -> {
            StringBuilder json = new StringBuilder("{\"tracks\": [");
            for (int i = currentTrack(); i >= 0; i--) {
                json.append("{\"title\": ").append(quote(title(i)))
                        .append(", \"artwork_url\": ").append(quote(artworkUrl(i))).append('}');
                if (i > 0)
                    json.append(", ");
            }
            send(exchange, "application/json", json.append("]}").toString().getBytes(StandardCharsets.UTF_8));
        });
        server.createContext("/art/", exchange -> {
            String name = exchange.getRequestURI().getPath().substring("/art/".length()).replace(".png", "");
            send(exchange, "image/png", png(Color.getHSBColor(Integer.parseInt(name) * 0.27f, 0.7f, 0.9f)));
        });
        server.createContext("/logo.png", exchange -> send(exchange, "image/png", png(new Color(20, 40, 120))));
        server.createContext("/stream.wav", exchange -> send(exchange, "audio/wav", tone()));
        server.start();
        System.out.println("Station stand-in on " + base + ", " + playlist.size() + " tracks, "
                + secondsPerTrack + " s each");
    }

    /** How many tracks have started since the server did, less one: the track now playing. */
    static int currentTrack() {
        return (int) ((System.currentTimeMillis() - startMillis) / 1000 / secondsPerTrack);
    }

    static String title(int track) {
        return playlist.get(track % playlist.size());
    }

    static String artworkUrl(int track) {
        return base + "art/" + track + ".png";
    }

    static String quote(String text) {
        return '"' + text.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
    }

    static byte[] png(Color color) throws IOException {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 64; x++)
            for (int y = 0; y < 64; y++)
                image.setRGB(x, y, color.getRGB());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /** Five seconds of a 440 Hz tone: 8 kHz, 16-bit mono PCM in a WAV file. */
    static byte[] tone() {
        int rate = 8000, samples = rate * 5;
        ByteBuffer wav = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes()).putInt(36 + samples * 2).put("WAVEfmt ".getBytes())
                .putInt(16).putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate * 2)
                .putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(samples * 2);
        for (int i = 0; i < samples; i++)
            wav.putShort((short) (Math.sin(2 * Math.PI * 440 * i / rate) * 8000));
        return wav.array();
    }

    static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
