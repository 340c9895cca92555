// Stand-in for one DVR (video recorder): its HTTP API (login, live picture, relays, POS, playback, and
// the Vigil Connect alias lookup) and its live H.264 stream, as README.md "Stand-in DVR" describes.
package com.evvavio.stubs.dvr;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

final class StandInDvr {
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern(Frames.TIME);
    private static final String[] POS_KEYS = {"camera", "server_time", "register_num", "terminal_num", "cashier",
            "receipt_num", "quantity", "item", "value_num", "value_char"};
    private static final String[] RIGHTS = {"live", "playback", "relay", "ptz", "pos", "alarm", "audiotalk",
            "audiolive", "audioplayback", "audioexport"};
    private static final int LIVE_FPS = 5;

    private static final class Cam {
        int number;
        String name;
        int rgb;
        Set<String> features;
        final List<int[]> daily = new ArrayList<>();    // recording periods, seconds of the day [start, end)
    }

    private static final class Session {
        Cam cam;
        final List<long[]> segments = new ArrayList<>(); // {first second (epoch), frame count}, one frame a second
        int total;

        long time(int frame) {
            for (long[] s : segments) {
                if (frame <= s[1]) return s[0] + frame - 1;
                frame -= s[1];
            }
            return -1;
        }

        int frameAt(long second) {
            int n = 0;
            for (long[] s : segments) {
                if (second < s[0] + s[1]) return n + (int) Math.max(1, second - s[0] + 1);
                n += s[1];
            }
            return total;
        }
    }

    final String serial, alias;
    /** Reached through a relay: the Vigil Connect lookup gives "[T]127.0.0.1:<live port>". */
    final boolean traversal;
    private final DvrStandIn standIn;
    private final String site, version;
    private final Map<String, String> passwords = new HashMap<>();
    private final Map<String, Set<String>> rights = new HashMap<>();
    private final Map<Integer, Cam> cameras = new LinkedHashMap<>();
    private final List<String> relays;
    private final boolean[] relayOn;
    private final List<String[]> pos = new ArrayList<>();
    private final Map<Integer, Session> sessions = new ConcurrentHashMap<>();
    private final AtomicInteger nextSession = new AtomicInteger(1);
    /** The voice bytes /audiotalk took in so far. */
    final AtomicLong talkBytes = new AtomicLong();
    private final HttpServer http;
    private final ServerSocket live;
    private final Set<Socket> liveClients = Collections.newSetFromMap(new ConcurrentHashMap<>());

    StandInDvr(DvrStandIn standIn, String id, Properties p, boolean anyFreePort) throws IOException {
        this.standIn = standIn;
        serial = p.getProperty(id + ".serial", id);
        alias = p.getProperty(id + ".alias", serial);
        site = p.getProperty(id + ".site", "");
        version = p.getProperty(id + ".version", "");
        traversal = Boolean.parseBoolean(p.getProperty(id + ".traversal"));
        for (String user : list(p.getProperty(id + ".users"))) {
            passwords.put(user, p.getProperty(id + ".user." + user + ".password", ""));
            rights.put(user, new TreeSet<>(list(p.getProperty(id + ".user." + user + ".rights"))));
        }
        for (String n : list(p.getProperty(id + ".cameras"))) {
            Cam c = new Cam();
            String key = id + ".camera." + n;
            c.number = Integer.parseInt(n);
            c.name = p.getProperty(key + ".name", "Camera " + n);
            c.rgb = Integer.parseInt(p.getProperty(key + ".color", "808080"), 16);
            c.features = new TreeSet<>(list(p.getProperty(key + ".features")));
            for (String period : list(p.getProperty(key + ".recording"))) {
                String[] se = period.split("-");
                c.daily.add(new int[]{secondOfDay(se[0]), secondOfDay(se[1])});
            }
            cameras.put(c.number, c);
        }
        relays = list(p.getProperty(id + ".relays"));
        relayOn = new boolean[relays.size()];
        for (int k = 1; p.getProperty(id + ".pos." + k) != null; k++) {
            pos.add(p.getProperty(id + ".pos." + k).split("\\s*\\|\\s*"));
        }
        int port = anyFreePort ? 0 : Integer.parseInt(p.getProperty(id + ".port"));
        InetAddress loopback = InetAddress.getLoopbackAddress();
        live = new ServerSocket(anyFreePort ? 0 : port - 8, 50, loopback);
        http = HttpServer.create(new InetSocketAddress(loopback, port), 50);
        http.createContext("/", this::handle);
        http.setExecutor(Executors.newCachedThreadPool(StandInDvr::daemon));
        http.start();
        daemon(this::acceptLive).start();
    }

    static List<String> list(String s) {
        List<String> out = new ArrayList<>();
        if (s != null) for (String v : s.split(",")) if (!v.trim().isEmpty()) out.add(v.trim());
        return out;
    }

    private static int secondOfDay(String hhmm) {
        String[] hm = hhmm.trim().split(":");
        return Integer.parseInt(hm[0]) * 3600 + Integer.parseInt(hm[1]) * 60;
    }

    private static Thread daemon(Runnable r) {
        Thread t = new Thread(r, "stand-in DVR");
        t.setDaemon(true);
        return t;
    }

    int httpPort() {
        return http.getAddress().getPort();
    }

    int livePort() {
        return live.getLocalPort();
    }

    void close() {
        http.stop(0);
        try {
            live.close();
            for (Socket s : liveClients) s.close();
        } catch (IOException ignored) {
        }
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange ex) throws IOException {
        try {
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            String path = ex.getRequestURI().getPath();
            if (path.equals("/lookup")) {
                standIn.lookup(ex);
                return;
            }
            String user = user(ex);
            if (user == null) {
                ex.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"DVR\"");
                send(ex, 401, "result:failed,error:Invalid user name or password");
                return;
            }
            String cmd = q.getOrDefault("cmd", "");
            // every path but /server needs the user right of the same name
            String right = path.substring(1);
            if (Arrays.asList(RIGHTS).contains(right) && !rights.get(user).contains(right)) {
                send(ex, 200, "result:failed,error:Permission denied");
            } else if (path.equals("/server") && cmd.equals("login")) {
                login(ex, user);
            } else if (path.equals("/live") && cmd.equals("getImage")) {
                Cam c = cameras.get(intOf(q.get("camera"), 0));
                if (c == null) send(ex, 404, "result:failed,error:No such camera");
                else send(ex, "image/jpeg", Frames.jpeg(Frames.draw(c.number, c.rgb, System.currentTimeMillis(), true),
                        intOf(q.get("quality"), 70)));
            } else if (path.equals("/relay")) {
                relay(ex, cmd, q);
            } else if (path.equals("/pos") && (cmd.equals("search") || cmd.equals("live"))) {
                pos(ex, cmd, q);
            } else if (path.equals("/playback")) {
                playback(ex, cmd, q);
            } else if (path.equals("/audiotalk") && cmd.equals("talk") && cameras.containsKey(intOf(q.get("camera"), 0))) {
                // the app's voice (8 kHz 16-bit PCM) for the camera's speaker: taken in, counted and dropped
                long n = 0;
                byte[] b = new byte[4096];
                for (int k; (k = ex.getRequestBody().read(b)) > 0; n += k) talkBytes.addAndGet(k);
                send(ex, 200, "bytes:" + n + ",result:ok");
            } else {
                send(ex, 404, "result:failed,error:Unknown command");
            }
        } catch (IOException e) {
            // the client went away (playback streams end this way)
        } catch (RuntimeException e) {
            send(ex, 400, "result:failed,error:" + enc(String.valueOf(e.getMessage())));
        } finally {
            ex.close();
        }
    }

    private void login(HttpExchange ex, String user) throws IOException {
        boolean hasPos = false;
        StringBuilder cams = new StringBuilder();
        for (Cam c : cameras.values()) {
            hasPos |= c.features.contains("pos");
            cams.append(rec("camera", String.valueOf(c.number), "name", c.name, "ptz", flag(c.features, "ptz"),
                    "pos", flag(c.features, "pos"), "audiotalk", flag(c.features, "audiotalk"))).append("\r\n");
        }
        List<String> kv = new ArrayList<>(Arrays.asList("serial", serial, "sitename", site, "version", version,
                "servertype", "1", "liveport", String.valueOf(livePort()), "relays", String.valueOf(relays.size()),
                "haspos", hasPos ? "1" : "0"));
        for (String r : RIGHTS) Collections.addAll(kv, r, flag(rights.get(user), r));
        send(ex, 200, rec(kv.toArray(new String[0])) + "\r\n" + cams + "result:ok");
    }

    private void relay(HttpExchange ex, String cmd, Map<String, String> q) throws IOException {
        if (cmd.equals("list")) {
            StringBuilder b = new StringBuilder();
            for (int i = 0; i < relays.size(); i++) {
                b.append(rec("relay", String.valueOf(i + 1), "name", relays.get(i), "state", relayOn[i] ? "1" : "0")).append("\r\n");
            }
            send(ex, 200, b + "result:ok");
            return;
        }
        int i = intOf(q.get("relay"), 0) - 1;
        if (!cmd.equals("set") || i < 0 || i >= relays.size()) {
            send(ex, 200, "result:failed,error:No such relay");
            return;
        }
        relayOn[i] = "1".equals(q.get("state"));
        send(ex, 200, rec("relay", String.valueOf(i + 1), "state", relayOn[i] ? "1" : "0") + ",result:ok");
    }

    private void pos(HttpExchange ex, String cmd, Map<String, String> q) throws IOException {
        int camera = intOf(q.get("camera"), -1);
        boolean live = cmd.equals("live");
        String now = LocalDateTime.now().format(TIME);
        String from = live ? "" : q.getOrDefault("from", ""), to = live ? now : q.getOrDefault("to", "9999");
        int last = intOf(q.get("last"), 0);
        String text = q.getOrDefault("text", "").toLowerCase();
        StringBuilder b = new StringBuilder();
        for (int k = 0; k < pos.size(); k++) {
            String[] row = pos.get(k);
            if ((camera != -1 && camera != intOf(row[0], 0)) || row[1].compareTo(from) < 0 || row[1].compareTo(to) > 0
                    || k + 1 <= last || !String.join("|", row).toLowerCase().contains(text)) continue;
            List<String> kv = new ArrayList<>(Arrays.asList("idx", String.valueOf(k + 1)));
            for (int i = 0; i < POS_KEYS.length; i++) Collections.addAll(kv, POS_KEYS[i], i < row.length ? row[i] : "");
            b.append(rec(kv.toArray(new String[0]))).append("\r\n");
        }
        send(ex, 200, b + "result:ok");
    }

    // ---------------------------------------------------------------- playback

    private void playback(HttpExchange ex, String cmd, Map<String, String> q) throws IOException {
        if (cmd.equals("startsession")) {
            Cam c = cameras.get(intOf(q.get("camera"), 0));
            if (c == null) {
                send(ex, 200, "result:failed,error:No such camera");
                return;
            }
            Session s = session(c, epoch(q.get("from")), epoch(q.get("to")));
            if (s.total == 0) {
                send(ex, 200, "result:failed,error:No recording in this period");
                return;
            }
            int id = nextSession.getAndIncrement();
            sessions.put(id, s);
            send(ex, 200, "session:" + id + ",totalframes:" + s.total + ",result:ok");
            return;
        }
        Session s = sessions.get(intOf(q.get("session"), 0));
        if (s == null) {
            send(ex, 200, "result:failed,error:Can not find session");
            return;
        }
        int frame = Math.max(1, Math.min(s.total, intOf(q.get("frame"), 1)));
        if (q.containsKey("time")) frame = s.frameAt(epoch(q.get("time")));
        boolean raw = "1".equals(q.get("raw"));
        int quality = intOf(q.get("quality"), 70);
        switch (cmd) {
            case "findframe":
                send(ex, 200, "frame:" + frame + ",result:ok");
                break;
            case "getImage":
            case "getFrame": {
                ByteArrayOutputStream b = new ByteArrayOutputStream();
                if ("1".equals(q.get("andTime"))) b.write(Frames.timeBlock(s.time(frame) * 1000, frame));
                b.write(picture(s, frame, raw, quality));
                send(ex, raw ? "application/octet-stream" : "image/jpeg", b.toByteArray());
                break;
            }
            case "getImages": {
                // frame, frame+step, ... up to the first or the last frame, each part with its time block
                int step = intOf(q.get("step"), 1);
                ex.getResponseHeaders().add("Content-Type", "multipart/x-mixed-replace; boundary=ImageSeparator");
                ex.sendResponseHeaders(200, 0);
                OutputStream out = ex.getResponseBody();
                for (int f = frame; ; f = Math.max(1, Math.min(s.total, f + step))) {
                    byte[] body = picture(s, f, raw, quality);
                    out.write(("--ImageSeparator\r\nContent-Type: " + (raw ? "video/h264" : "image/jpeg")
                            + "\r\nContent-Length: " + body.length + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                    out.write(Frames.timeBlock(s.time(f) * 1000, f));
                    out.write(body);
                    out.write("\r\n".getBytes(StandardCharsets.US_ASCII));
                    out.flush();
                    if (step == 0 || f == (step > 0 ? s.total : 1)) break;
                }
                break;
            }
            default:
                send(ex, 404, "result:failed,error:Unknown command");
        }
    }

    private Session session(Cam c, long from, long to) {
        Session s = new Session();
        s.cam = c;
        ZoneId zone = ZoneId.systemDefault();
        for (LocalDate d = LocalDate.ofEpochDay(Math.floorDiv(from, 86400) - 1);
             d.atStartOfDay(zone).toEpochSecond() <= to; d = d.plusDays(1)) {
            long day = d.atStartOfDay(zone).toEpochSecond();
            for (int[] period : c.daily) {
                long first = Math.max(from, day + period[0]), last = Math.min(to, day + period[1] - 1);
                if (first <= last) {
                    s.segments.add(new long[]{first, last - first + 1});
                    s.total += (int) (last - first + 1);
                }
            }
        }
        return s;
    }

    private static byte[] picture(Session s, int frame, boolean raw, int quality) throws IOException {
        long millis = s.time(frame) * 1000;
        int[] px = Frames.draw(s.cam.number, s.cam.rgb, millis, false);
        if (!raw) return Frames.jpeg(px, quality);
        byte[] h = Frames.h264(px);
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(Frames.frameHeader(h.length, millis));
        b.write(h);
        return b.toByteArray();
    }

    // ---------------------------------------------------------------- live stream

    private void acceptLive() {
        while (!live.isClosed()) {
            try {
                Socket s = live.accept();
                liveClients.add(s);
                daemon(() -> stream(s)).start();
            } catch (IOException e) {
                return;
            }
        }
    }

    /** One request line "LIVE camera:N,stream:main|sub|rapid,user:U,password:P", then SYNC groups until the client closes. */
    private void stream(Socket s) {
        try (Socket socket = s) {
            InputStream in = socket.getInputStream();
            OutputStream out = socket.getOutputStream();
            ByteArrayOutputStream line = new ByteArrayOutputStream();
            for (int b; (b = in.read()) != -1 && b != '\n' && line.size() < 1024; ) line.write(b);
            String text = line.toString("US-ASCII").trim();
            Map<String, String> req = text.startsWith("LIVE ") ? fields(text.substring(5)) : new HashMap<>();
            String user = check(req.get("user"), req.get("password"));
            Cam c = cameras.get(intOf(req.get("camera"), 0));
            if (user == null || !rights.get(user).contains("live") || c == null) {
                out.write("NOST".getBytes(StandardCharsets.US_ASCII));
                return;
            }
            while (!socket.isClosed()) {
                long now = System.currentTimeMillis();
                byte[] h = Frames.h264(Frames.draw(c.number, c.rgb, now, true));
                ByteArrayOutputStream unit = new ByteArrayOutputStream();
                unit.write("SYNC".getBytes(StandardCharsets.US_ASCII));
                unit.write(Frames.groupHeader(40 + h.length, now));
                unit.write(Frames.frameHeader(h.length, now));
                unit.write(h);
                out.write(unit.toByteArray());
                out.flush();
                Thread.sleep(Math.max(0, 1000 / LIVE_FPS - (System.currentTimeMillis() - now)));
            }
        } catch (IOException | InterruptedException e) {
            // client closed the stream
        } finally {
            liveClients.remove(s);
        }
    }

    // ---------------------------------------------------------------- helpers

    private String user(HttpExchange ex) {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.startsWith("Basic ")) return null;
        String up = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8);
        int k = up.indexOf(':');
        return k < 0 ? null : check(up.substring(0, k), up.substring(k + 1));
    }

    private String check(String user, String password) {
        return user != null && password != null && password.equals(passwords.get(user)) ? user : null;
    }

    private static String flag(Set<String> set, String key) {
        return set.contains(key) ? "1" : "0";
    }

    private static long epoch(String time) {
        return LocalDateTime.parse(time.trim(), TIME).atZone(ZoneId.systemDefault()).toEpochSecond();
    }

    private static int intOf(String s, int def) {
        try {
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) {
            return def;
        }
    }

    private static String enc(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String dec(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** "k1:v1,k2:v2" with URL-encoded values. */
    static String rec(String... kv) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < kv.length; i += 2) b.append(i == 0 ? "" : ",").append(kv[i]).append(':').append(enc(kv[i + 1]));
        return b.toString();
    }

    private static Map<String, String> fields(String record) {
        Map<String, String> m = new HashMap<>();
        for (String f : record.split(",")) {
            int k = f.indexOf(':');
            if (k > 0) m.put(f.substring(0, k).trim(), dec(f.substring(k + 1)));
        }
        return m;
    }

    static Map<String, String> query(String raw) {
        Map<String, String> m = new HashMap<>();
        if (raw != null) for (String f : raw.split("&")) {
            int k = f.indexOf('=');
            if (k > 0) m.put(f.substring(0, k), dec(f.substring(k + 1)));
        }
        return m;
    }

    static void send(HttpExchange ex, int code, String body) throws IOException {
        ex.getResponseHeaders().add("Content-Type", "text/plain; charset=utf-8");
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(code, b.length);
        ex.getResponseBody().write(b);
    }

    private static void send(HttpExchange ex, String type, byte[] b) throws IOException {
        ex.getResponseHeaders().add("Content-Type", type);
        ex.sendResponseHeaders(200, b.length);
        ex.getResponseBody().write(b);
    }
}
