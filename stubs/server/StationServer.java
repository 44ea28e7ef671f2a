/*
 * Stand-in for the radio stations' servers, which can't be had here: the live streams (with their
 * ICY track titles), the Centova track API and its album art, the track lookup, the admin site
 * (link_web4), the web pages of the drawer and the Web TV's live HLS. Plain JDK, on 127.0.0.1:8765,
 * the address that the app's resources name. It plays a small track list of its own, on a
 * schedule: a track changes every TRACK_MS of stream. Run it alone with
 *   java -cp target/classes server.StationServer
 */
package server;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

public final class StationServer {
    public static final int PORT = 8765;
    public static final String BASE = "http://127.0.0.1:" + PORT;
    /** Artist, song and the colour of its album art; no colour: the track has no art. */
    public static final String[][] TRACKS = {
            {"Banda Aurora", "Luz do Norte", "#E53935"},
            {"Trio Serrano", "Estrada de Terra", ""},
            {"Clara Marinho", "Mar Aberto", "#1E88E5"},
            {"Os Vagalumes", "Noite Clara", "#43A047"},
    };
    public static final long TRACK_MS = 5000;
    /** One MPEG-1 Layer III frame: 128 kbit/s, 44.1 kHz, mono, 1152 samples of silence. */
    private static final byte[] FRAME = new byte[417];
    private static final double FRAME_MS = 1152 * 1000.0 / 44100;
    private static final int METAINT = 8192;
    private static final String[] PROGRAMS = {"Madrugada Sertaneja", "Bom Dia RVS", "Tarde Brasileira", "Noite de Serenatas"};
    private static ServerSocket server;

    static {
        FRAME[0] = (byte) 0xFF;
        FRAME[1] = (byte) 0xFB;
        FRAME[2] = (byte) 0x90;
        FRAME[3] = (byte) 0xC0;
    }

    private StationServer() {
    }

    public static synchronized void start() throws IOException {
        if (server != null) {
            return;
        }
        try {
            server = new ServerSocket(PORT, 50, InetAddress.getLoopbackAddress());
        } catch (BindException served) {
            // Already served from this process, by a copy of this class in another class loader.
            return;
        }
        daemon(() -> {
            while (true) {
                try {
                    Socket socket = server.accept();
                    daemon(() -> serve(socket));
                } catch (IOException e) {
                    return;
                }
            }
        });
    }

    private static void daemon(Runnable task) {
        Thread thread = new Thread(task, "StationServer");
        thread.setDaemon(true);
        thread.start();
    }

    /** Answers one HTTP request, then closes the connection. */
    private static void serve(Socket socket) {
        try (Socket connection = socket) {
            BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.ISO_8859_1));
            URI uri = URI.create(in.readLine().split(" ")[1]);
            Map<String, String> headers = new HashMap<>();
            for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
                headers.put(line.substring(0, line.indexOf(':')).trim().toLowerCase(), line.substring(line.indexOf(':') + 1).trim());
            }
            OutputStream out = new BufferedOutputStream(connection.getOutputStream(), METAINT);
            String path = uri.getPath();
            if (path.startsWith("/radio/")) {
                stream(path, headers, out);
            } else if (path.startsWith("/centova/")) {
                centova(path, out);
            } else if (path.startsWith("/art/")) {
                art(path, out);
            } else if (path.startsWith("/2.0/")) {
                trackLookup(String.valueOf(uri.getRawQuery()), out);
            } else if (path.equals("/admin/info")) {
                admin(out);
            } else if (path.startsWith("/site/")) {
                site(path, out);
            } else if (path.startsWith("/tv/")) {
                tv(path, out);
            } else {
                send(out, 404, "text/plain", new byte[0]);
            }
            out.flush();
        } catch (IOException | RuntimeException closed) {
            // The client closed the connection or sent no request.
        }
    }

    /** The track on air at a time (ms since the epoch). */
    public static int trackAt(long time) {
        return (int) ((time / TRACK_MS) % TRACKS.length);
    }

    public static String title(int track) {
        return TRACKS[track][0] + " - " + TRACKS[track][1];
    }

    /** A live MP3 stream; station 1 carries the title of its track in every ICY block, the others an empty one. */
    private static void stream(String path, Map<String, String> headers, OutputStream out) throws IOException {
        boolean titled = path.equals("/radio/1");
        boolean icy = "1".equals(headers.get("icy-metadata"));
        out.write(("HTTP/1.0 200 OK\r\nContent-Type: audio/mpeg\r\n" + (icy ? "icy-metaint: " + METAINT + "\r\n" : "") + "\r\n")
                .getBytes(StandardCharsets.ISO_8859_1));
        long start = System.currentTimeMillis();
        long sent = 0;
        for (long frame = 0; ; frame++) {
            for (byte b : FRAME) {
                out.write(b);
                if (icy && ++sent % METAINT == 0) {
                    out.write(icyBlock(titled ? title(trackAt(start + (long) (frame * FRAME_MS))) : ""));
                }
            }
        }
    }

    private static byte[] icyBlock(String title) {
        byte[] text = ("StreamTitle='" + title + "';").getBytes(StandardCharsets.UTF_8);
        byte[] block = new byte[1 + (text.length + 15) / 16 * 16];
        block[0] = (byte) ((block.length - 1) / 16);
        System.arraycopy(text, 0, block, 1, text.length);
        return block;
    }

    /** Centova-style JSON of station 1's current track. */
    private static void centova(String path, OutputStream out) throws IOException {
        if (!path.equals("/centova/1")) {
            send(out, 404, "text/plain", "Estação desconhecida".getBytes(StandardCharsets.UTF_8));
            return;
        }
        int track = trackAt(System.currentTimeMillis());
        String image = TRACKS[track][2].isEmpty() ? "" : BASE + "/art/" + track + ".png";
        String json = "{\"type\":\"result\",\"data\":[{\"track\":{\"artist\":\"" + TRACKS[track][0]
                + "\",\"title\":\"" + TRACKS[track][1] + "\",\"imageurl\":\"" + image + "\"}}]}";
        send(out, 200, "application/json", json.getBytes(StandardCharsets.UTF_8));
    }

    /** The album art of a track, /art/N.png or /art/WxH/N.png: a plain image of the track's colour. */
    private static void art(String path, OutputStream out) throws IOException {
        String[] parts = path.substring(5).split("[/.x]");
        int size = parts.length == 4 ? Integer.parseInt(parts[0]) : 300;
        String name = parts[parts.length - 2];
        String colour = name.equals("logo") ? "#1A237E" : TRACKS[Integer.parseInt(name) % TRACKS.length][2];
        if (colour.isEmpty()) {
            send(out, 404, "text/plain", new byte[0]);
            return;
        }
        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(Color.decode(colour));
        graphics.fillRect(0, 0, size, size);
        graphics.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        send(out, 200, "image/png", png.toByteArray());
    }

    /** The track lookup: track.getInfo for artist and track, with the album's images. */
    private static void trackLookup(String rawQuery, OutputStream out) throws IOException {
        Map<String, String> query = new HashMap<>();
        for (String pair : rawQuery.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        String json = "{\"error\":6,\"message\":\"Track not found\"}";
        for (int track = 0; track < TRACKS.length; track++) {
            if (TRACKS[track][0].equalsIgnoreCase(query.get("artist")) && TRACKS[track][1].equalsIgnoreCase(query.get("track"))) {
                boolean art = !TRACKS[track][2].isEmpty();
                StringBuilder images = new StringBuilder();
                for (String size : new String[]{"64x64", "174x174", "300x300"}) {
                    images.append(images.length() > 0 ? "," : "").append("{\"#text\":\"")
                            .append(art ? BASE + "/art/" + size + "/" + track + ".png" : "")
                            .append("\",\"size\":\"").append(size).append("\"}");
                }
                json = "{\"track\":{\"name\":\"" + TRACKS[track][1] + "\",\"artist\":{\"name\":\"" + TRACKS[track][0]
                        + "\"},\"album\":{\"title\":\"" + TRACKS[track][1] + "\",\"image\":[" + images + "]}}}";
            }
        }
        send(out, 200, "application/json", json.getBytes(StandardCharsets.UTF_8));
    }

    /** The admin site's text of the hour: lines joined by "<br>", in ISO-8859-1. */
    private static void admin(OutputStream out) throws IOException {
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        String text = "Rádio RVS Clássicos<br>Programa: " + PROGRAMS[hour / 6] + "<br>Das " + hour + "h às " + (hour + 1) % 24 + "h";
        send(out, 200, "text/html; charset=ISO-8859-1", text.getBytes(StandardCharsets.ISO_8859_1));
    }

    private static void site(String path, OutputStream out) throws IOException {
        String page = path.substring(6);
        String html = "<html><head><title>" + page + "</title></head><body><h1>" + page + "</h1></body></html>";
        send(out, 200, "text/html; charset=UTF-8", html.getBytes(StandardCharsets.UTF_8));
    }

    /** Web TV: a live HLS playlist of four 4 s segments, each 153 MP3 frames. */
    private static void tv(String path, OutputStream out) throws IOException {
        if (path.equals("/tv/playlist.m3u8")) {
            long sequence = System.currentTimeMillis() / 4000;
            StringBuilder playlist = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:4\n#EXT-X-MEDIA-SEQUENCE:")
                    .append(sequence).append('\n');
            for (long segment = sequence; segment < sequence + 4; segment++) {
                playlist.append("#EXTINF:4.0,\nsegment/").append(segment).append(".mp3\n");
            }
            send(out, 200, "application/vnd.apple.mpegurl", playlist.toString().getBytes(StandardCharsets.UTF_8));
        } else {
            ByteArrayOutputStream segment = new ByteArrayOutputStream();
            for (int frame = 0; frame < 153; frame++) {
                segment.write(FRAME);
            }
            send(out, 200, "audio/mpeg", segment.toByteArray());
        }
    }

    private static void send(OutputStream out, int status, String type, byte[] body) throws IOException {
        out.write(("HTTP/1.0 " + status + (status == 200 ? " OK" : " Not Found") + "\r\nContent-Type: " + type
                + "\r\nContent-Length: " + body.length + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        out.write(body);
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        start();
        System.out.println("Station stand-in server on " + BASE);
        Thread.sleep(Long.MAX_VALUE);
    }
}
