/*
 * Stand-in for the Wi-Fi camera device the app drives. The device itself is not rebuilt here: this
 * program only answers the app's camera protocol (see CameraApi) over HTTP, with real state. It
 * keeps every setting and changes it on request, keeps an SD card folder whose files it lists,
 * serves (with Range requests), thumbnails, deletes and formats, and adds a small .mp4-named file
 * on each recording and a small JPEG on each capture. Free space, free record time and free photos
 * are computed from that folder and the card capacity.
 *
 * Run (JDK 17, no dependencies):
 *   java stubs/camera/CameraStandIn.java [--port 80] [--address IP] [--chipset novatek|ambarella] [--model NAME]
 *        [--sd DIR] [--ssid NAME] [--capacity MB] [--card inserted|removed|locked|unformatted]
 * It prints "camera stand-in card: DIR", then "camera stand-in listening on port N" once it
 * answers. Without --sd the card is a new temporary folder, deleted on exit; an empty or missing
 * --sd folder gets the sample files too.
 *
 * Protocol: GET /api/<command>?session=<token>&<name>=<value>... answers text/plain "key=value"
 * lines, the first one "error=<code>" (0 ok, -1 refused, -2 invalid value, -3 busy, -4 card not
 * usable, -5 no session, -9 no space, -12 file not found). connect opens a session, auth confirms
 * it; every other command needs a confirmed session. Commands: connect, auth, disconnect, info,
 * status, settings, get?key, set?key[&value], record/start, record/stop, record/time,
 * capture/start, capture/stop, stream, files?path, delete?path, format. Files: /files<path> (Range
 * supported), /thumb<path> (JPEG, X-Dimensions and X-Duration headers), /live/stream.mp4, and the
 * Wi-Fi credential request /?custom=1&cmd=3029.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class CameraStandIn {

    /** Free space below this counts as a full card: no recording or capture. */
    static final long MIN_FREE = 8L * 1024 * 1024;
    static final String ROOT = "/DCIM/";
    static final String NEW_FILES = "/DCIM/100MEDIA/";

    public static void main(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        int port = 80;
        String address = null;
        String chipset = "novatek";
        String model = null;
        String sd = null;
        String ssid = "CAMERA_1234";
        long capacityMb = 4096;
        String card = "inserted";
        for (int i = 0; i < args.length; i++) {
            String value = i + 1 < args.length ? args[i + 1] : null;
            switch (args[i]) {
                case "--port": port = Integer.parseInt(value); i++; break;
                case "--address": address = value; i++; break;
                case "--chipset": chipset = value.toLowerCase(); i++; break;
                case "--model": model = value; i++; break;
                case "--sd": sd = value; i++; break;
                case "--ssid": ssid = value; i++; break;
                case "--capacity": capacityMb = Long.parseLong(value); i++; break;
                case "--card": card = value; i++; break;
                default:
                    System.err.println("unknown option " + args[i]);
                    System.exit(2);
            }
        }
        if (!chipset.equals("novatek") && !chipset.equals("ambarella")) {
            System.err.println("--chipset must be novatek or ambarella");
            System.exit(2);
        }
        if (model == null) model = chipset.equals("novatek") ? "NT96660" : "A7L";

        File sdDir;
        final boolean temporary = sd == null;
        if (temporary) {
            sdDir = Files.createTempDirectory("camera-sd").toFile();
        } else {
            sdDir = new File(sd).getAbsoluteFile();
            sdDir.mkdirs();
        }
        final File cardDir = sdDir;
        if (temporary) {
            Runtime.getRuntime().addShutdownHook(new Thread(() -> deleteTree(cardDir)));
        }

        Camera camera = new Camera(chipset, model, ssid, sdDir, capacityMb * 1024 * 1024, card);
        String[] names = sdDir.list();
        if (names == null || names.length == 0) camera.makeSampleFiles();

        HttpServer server = HttpServer.create(address == null
                ? new InetSocketAddress(port) : new InetSocketAddress(address, port), 64);
        server.createContext("/", camera::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("camera stand-in card: " + sdDir);
        System.out.println("camera stand-in listening on port " + server.getAddress().getPort());
        System.out.flush();
    }

    static void deleteTree(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) deleteTree(child);
        }
        file.delete();
    }

    /** A setting the camera keeps: its value, its default and its options (";"-joined). */
    static class Setting {
        final String defaultValue;
        final String options;
        String value;

        Setting(String defaultValue, String options) {
            this.defaultValue = defaultValue;
            this.options = options;
            this.value = defaultValue;
        }
    }

    /** An answer: "key=value" lines, the first one "error=<code>". */
    static class Answer {
        final StringBuilder text = new StringBuilder();

        Answer(int error) {
            put("error", String.valueOf(error));
        }

        Answer put(String key, String value) {
            text.append(key).append('=').append(value == null ? "" : value).append('\n');
            return this;
        }
    }

    static class Camera {
        final String chipset;
        final String model;
        final String firmware;
        final String defaultSsid;
        final String defaultPassword = "12345678";
        final File sdDir;
        final long capacity;
        /** inserted, removed, locked or unformatted; "full" is computed from the free space. */
        String cardState;

        final Map<String, Setting> settings = new LinkedHashMap<>();
        String mode = "video";
        String state = "idle";
        String wifiSsid;
        String wifiPassword;
        String wifiStation = "";
        long clockOffset = 0;
        int fileCounter = 1;
        /** Battery charge in percent; recording uses one percent a minute. */
        double charge = 100;

        long recordStart;
        String lastCaptured;
        ScheduledFuture<?> timelapseTask;
        final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread thread = new Thread(r, "photo-timelapse");
            thread.setDaemon(true);
            return thread;
        });

        /** Session token to whether it is confirmed by auth. */
        final Map<String, Boolean> sessions = new ConcurrentHashMap<>();
        final SecureRandom random = new SecureRandom();

        Camera(String chipset, String model, String ssid, File sdDir, long capacity, String cardState) {
            this.chipset = chipset;
            this.model = model;
            this.firmware = model + (chipset.equals("novatek") ? "_NT_V1.0.3" : "_AMBA_V2.1.0");
            this.defaultSsid = ssid;
            this.sdDir = sdDir;
            this.capacity = capacity;
            this.cardState = cardState;
            this.wifiSsid = ssid;
            this.wifiPassword = defaultPassword;

            define("pip_style", "1t1f", "1t1f;1t1b2s;1t1s2b;2t2f;2t1b2s;2t1s2b");
            define("video_resolution", "1920x1080 30P",
                    "2880x2160 24P;2560x1440 30P;1920x1080 60P;1920x1080 30P;1280x720 120P;1280x720 60P;1280x720 30P;848x480 30P;640x480 240P");
            define("video_quality", "fine", "super fine;fine;normal");
            define("video_timelapse", "off", "off;1 sec;2 sec;5 sec;10 sec;30 sec;60 sec");
            define("video_slowmotion", "off", "off;1280x720 120P;640x480 240P");
            define("video_cyclic", "3 min", "off;1 min;3 min;5 min;10 min");
            define("video_audio", "on", "on;off");
            define("video_hdr", "off", "off;on");
            define("video_motion_det", "off", "off;on");
            define("live_resolution", "640x360", "640x360;1280x720");
            define("auto_record", "on", "off;on");
            define("video_stamp", "on", "off;on");
            define("video_date_print", "date/time", "off;date;time;date/time");
            define("video_lock", "off", "off;on");
            define("sensor_sensitivity", "medium", "low;medium;high");
            define("photo_resolution", "12M 4032x3024",
                    "20M 5120x3840;16M 4608x3456;12M 4032x3024;8M 3264x2448;5M 2592x1944;3M 2048x1536;VGA 640x480");
            define("photo_selftimer", "off", "off;2sec;5sec;10sec");
            define("continue_shot", "off", "off;3;5;10");
            define("photo_quality", "fine", "super fine;fine;normal");
            define("photo_timelapse", "off", "off;1 sec;2 sec;5 sec;10 sec;30 sec");
            define("photo_stamp", "off", "off;date;time;date/time");
            define("capture_mode", "normal", "normal;continue;burst1;burst2");
            define("color", "standard", "standard;monochrome;sepia");
            define("video_ev", "+0", "-20;-16;-13;-10;-6;-3;+0;+3;+6;+10;+13;+16;+20");
            define("wb", "auto", "auto;daylight;cloudy;tungsten;fluorescent");
            define("sharpness", "normal", "sharp;normal;soft");
            define("iso", "auto", "auto;100;200;400;800;1600");
            define("sensor_rotate", "off", "off;on");
            define("parking_monitor", "off", "off;on");
            define("gps", "on", "off;on");
            define("gps_voice", "on", "off;on");
            define("fcws", "off", "off;on");
            define("ldws", "off", "off;on");
            define("backlight", "on", "on;1 min;3 min");
            define("auto_poweroff", "off", "off;1 min;3 min;5 min");
            define("tv_mode", "NTSC", "NTSC;PAL");
            define("language", "en", "en;fr;es;de;it;tc;sc;jp;kr;ru");
            define("wifi_mode", "ap", "ap;station");
        }

        void define(String key, String value, String options) {
            settings.put(key, new Setting(value, options));
        }

        // ---- HTTP ----

        void handle(HttpExchange exchange) throws IOException {
            try {
                URI uri = exchange.getRequestURI();
                String path = uri.getPath();
                Map<String, String> query = parseQuery(uri.getRawQuery());
                if (path.startsWith("/api/")) {
                    Answer answer = api(path.substring(5), query, exchange);
                    sendText(exchange, 200, answer.text.toString());
                } else if (path.startsWith("/files/")) {
                    serveFile(exchange, path.substring(6));
                } else if (path.startsWith("/thumb/")) {
                    serveThumbnail(exchange, path.substring(6));
                } else if (path.equals("/live/stream.mp4")) {
                    byte[] data = videoBytes(640, 360, 30, 2);
                    exchange.getResponseHeaders().set("Content-Type", "video/mp4");
                    exchange.sendResponseHeaders(200, data.length);
                    exchange.getResponseBody().write(data);
                } else if (path.equals("/") && "1".equals(query.get("custom")) && "3029".equals(query.get("cmd"))) {
                    String body;
                    synchronized (this) {
                        body = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n<LIST><SSID>" + wifiSsid
                                + "</SSID><PASSPHRASE>" + wifiPassword + "</PASSPHRASE></LIST>\n";
                    }
                    sendText(exchange, 200, body);
                } else {
                    sendText(exchange, 404, "not found\n");
                }
            } catch (Exception e) {
                e.printStackTrace();
                try {
                    sendText(exchange, 500, "error\n");
                } catch (Exception ignored) {
                }
            } finally {
                exchange.close();
            }
        }

        static Map<String, String> parseQuery(String raw) {
            Map<String, String> query = new LinkedHashMap<>();
            if (raw == null || raw.isEmpty()) return query;
            for (String pair : raw.split("&")) {
                int split = pair.indexOf('=');
                String name = split < 0 ? pair : pair.substring(0, split);
                String value = split < 0 ? "" : pair.substring(split + 1);
                query.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
            return query;
        }

        static void sendText(HttpExchange exchange, int code, String text) throws IOException {
            byte[] data = text.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
            exchange.sendResponseHeaders(code, data.length);
            exchange.getResponseBody().write(data);
        }

        Answer api(String command, Map<String, String> query, HttpExchange exchange) throws IOException {
            if (command.equals("connect")) {
                byte[] bytes = new byte[8];
                random.nextBytes(bytes);
                StringBuilder token = new StringBuilder();
                for (byte b : bytes) token.append(String.format("%02x", b));
                sessions.put(token.toString(), false);
                return new Answer(0).put("session", token.toString()).put("chipset", chipset).put("model", model);
            }
            String session = query.getOrDefault("session", "");
            if (command.equals("auth")) {
                if (!sessions.containsKey(session)) return new Answer(-5);
                sessions.put(session, true);
                return new Answer(0);
            }
            if (!Boolean.TRUE.equals(sessions.get(session))) return new Answer(-5);

            synchronized (this) {
                switch (command) {
                    case "disconnect":
                        sessions.remove(session);
                        return new Answer(0);
                    case "info":
                        return info(new Answer(0));
                    case "status":
                        return status(new Answer(0));
                    case "settings":
                        return allSettings(new Answer(0));
                    case "get":
                        return get(query.getOrDefault("key", ""));
                    case "set":
                        return set(query.getOrDefault("key", ""), query.get("value"));
                    case "record/start":
                        return startRecord();
                    case "record/stop":
                        return stopRecord();
                    case "record/time":
                        if (!state.equals("record")) return new Answer(-1);
                        return new Answer(0).put("seconds", String.valueOf(recordSeconds()));
                    case "capture/start":
                        return startCapture();
                    case "capture/stop":
                        return stopCapture();
                    case "stream": {
                        String host = exchange.getRequestHeaders().getFirst("Host");
                        if (host == null) host = exchange.getLocalAddress().getHostString() + ":" + exchange.getLocalAddress().getPort();
                        return new Answer(0).put("url", "http://" + host + "/live/stream.mp4");
                    }
                    case "files":
                        return listFiles(query.getOrDefault("path", ""));
                    case "delete":
                        return delete(query.getOrDefault("path", ""));
                    case "format":
                        return format();
                    default:
                        return new Answer(-1);
                }
            }
        }

        // ---- state ----

        long now() {
            return System.currentTimeMillis() + clockOffset;
        }

        String value(String key) {
            return settings.get(key).value;
        }

        Answer info(Answer answer) {
            answer.put("chipset", chipset).put("model", model).put("firmware", firmware).put("root", ROOT);
            // Ambarella cameras record a small companion stream beside every video, and tell their
            // mode here, once, when linking; the app keeps its own from then on and may record or
            // capture in either mode.
            if (chipset.equals("ambarella")) answer.put("companion_tag", "_s").put("mode", mode);
            return answer.put("features", "clock;reset;wifi_mode");
        }

        boolean cardUsable() {
            return cardState.equals("inserted");
        }

        long usedBytes(File file) {
            if (file.isFile()) return file.length();
            long total = 0;
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) total += usedBytes(child);
            }
            return total;
        }

        long freeBytes() {
            if (cardState.equals("removed") || cardState.equals("unformatted")) return 0;
            return Math.max(0, capacity - usedBytes(sdDir));
        }

        /** Bytes a second of video takes at the current resolution and quality. */
        long videoByteRate() {
            int[] size = dimensions(value("video_resolution"));
            int fps = fps(value("video_resolution"));
            double bitsPerPixel = value("video_quality").equals("super fine") ? 0.15 : value("video_quality").equals("fine") ? 0.1 : 0.07;
            return Math.max(1, (long) (size[0] * (long) size[1] * fps * bitsPerPixel / 8));
        }

        /** Bytes one photo takes at the current resolution and quality. */
        long photoBytes() {
            String[] parts = value("photo_resolution").split(" ");
            int[] size = dimensions(parts[parts.length - 1]);
            double bytesPerPixel = value("photo_quality").equals("super fine") ? 0.35 : value("photo_quality").equals("fine") ? 0.25 : 0.15;
            return Math.max(1, (long) (size[0] * (long) size[1] * bytesPerPixel));
        }

        static int[] dimensions(String text) {
            String[] parts = text.split(" ")[0].toLowerCase().split("x");
            try {
                return new int[]{Integer.parseInt(parts[0]), Integer.parseInt(parts[1])};
            } catch (RuntimeException e) {
                return new int[]{1920, 1080};
            }
        }

        static int fps(String resolution) {
            String[] parts = resolution.split(" ");
            try {
                return parts.length > 1 ? Integer.parseInt(parts[1].toUpperCase().replace("P", "")) : 30;
            } catch (NumberFormatException e) {
                return 30;
            }
        }

        String batteryLevel() {
            if (state.equals("record")) {
                double used = (System.currentTimeMillis() - recordStart) / 60000.0;
                return levelOf(charge - used);
            }
            return levelOf(charge);
        }

        static String levelOf(double charge) {
            if (charge > 75) return "full";
            if (charge > 50) return "medium";
            if (charge > 25) return "low";
            if (charge > 5) return "empty";
            return "exhausted";
        }

        String cardStateNow() {
            if (cardState.equals("inserted") && freeBytes() < MIN_FREE) return "full";
            return cardState;
        }

        Answer status(Answer answer) {
            long free = freeBytes();
            long room = Math.max(0, free - MIN_FREE);
            answer.put("battery_level", batteryLevel())
                    .put("sd_card", cardStateNow())
                    .put("video_free", String.valueOf(room / videoByteRate()))
                    .put("photo_free", String.valueOf(room / photoBytes()))
                    .put("free_space", String.valueOf(free));
            if (!chipset.equals("ambarella")) answer.put("mode", mode);
            return answer.put("state", state);
        }

        Answer allSettings(Answer answer) {
            for (Map.Entry<String, Setting> entry : settings.entrySet()) {
                answer.put(entry.getKey(), entry.getValue().value);
                answer.put(entry.getKey() + ".options", entry.getValue().options);
            }
            return answer.put("wifi_ssid", wifiSsid).put("wifi_password", wifiPassword)
                    .put("wifi_station", wifiStation).put("camera_clock", clockText());
        }

        String clockText() {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(now()));
        }

        Answer get(String key) {
            if (settings.containsKey(key)) return new Answer(0).put(key, value(key));
            Answer status = status(new Answer(0));
            switch (key) {
                case "battery_level": return new Answer(0).put(key, batteryLevel());
                case "sd_card": return new Answer(0).put(key, cardStateNow());
                case "video_free":
                case "photo_free":
                case "free_space":
                case "mode":
                case "state":
                    for (String line : status.text.toString().split("\n")) {
                        if (line.startsWith(key + "=")) return new Answer(0).put(key, line.substring(key.length() + 1));
                    }
                    return new Answer(-1);
                case "wifi_ssid": return new Answer(0).put(key, wifiSsid);
                case "wifi_password": return new Answer(0).put(key, wifiPassword);
                case "wifi_station": return new Answer(0).put(key, wifiStation);
                case "camera_clock": return new Answer(0).put(key, clockText());
                default: return new Answer(-1);
            }
        }

        Answer set(String key, String value) {
            switch (key) {
                case "mode":
                    if (!Arrays.asList("video", "photo", "playback").contains(value)) return new Answer(-2);
                    if (!state.equals("idle")) return new Answer(-3);
                    mode = value;
                    return status(new Answer(0));
                case "wifi_ssid":
                    if (value == null || value.length() < 1 || value.length() > 32) return new Answer(-2);
                    wifiSsid = value;
                    return new Answer(0).put(key, wifiSsid);
                case "wifi_password":
                    if (value == null || value.length() < 8 || value.length() > 32) return new Answer(-2);
                    wifiPassword = value;
                    return new Answer(0).put(key, wifiPassword);
                case "wifi_station":
                    if (value == null || value.indexOf(':') < 1) return new Answer(-2);
                    wifiStation = value;
                    return new Answer(0).put(key, wifiStation);
                case "wifi_reconnect":
                    // The camera restarts its Wi-Fi: every session ends.
                    sessions.clear();
                    return new Answer(0);
                case "camera_clock":
                    try {
                        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        format.setLenient(false);
                        clockOffset = format.parse(value).getTime() - System.currentTimeMillis();
                    } catch (ParseException | NullPointerException e) {
                        return new Answer(-2);
                    }
                    return new Answer(0).put(key, clockText());
                case "camera_reset":
                    if (!state.equals("idle")) return new Answer(-3);
                    for (Setting setting : settings.values()) setting.value = setting.defaultValue;
                    wifiSsid = defaultSsid;
                    wifiPassword = defaultPassword;
                    wifiStation = "";
                    mode = "video";
                    return status(allSettings(new Answer(0)));
                default:
                    Setting setting = settings.get(key);
                    if (setting == null) return new Answer(-1);
                    if (value == null || !Arrays.asList(setting.options.split(";")).contains(value)) return new Answer(-2);
                    setting.value = value;
                    return status(new Answer(0).put(key, value));
            }
        }

        // ---- recording and capture ----

        int recordSeconds() {
            int seconds = (int) ((System.currentTimeMillis() - recordStart) / 1000);
            int split = splitSeconds();
            return split > 0 ? seconds % split : seconds;
        }

        /** The cyclic recording length in seconds, 0 when off. */
        int splitSeconds() {
            String cyclic = value("video_cyclic");
            if (!cyclic.contains("min")) return 0;
            return Integer.parseInt(cyclic.split(" ")[0]) * 60;
        }

        Answer startRecord() {
            if (!(chipset.equals("ambarella") || mode.equals("video")) || !state.equals("idle")) return new Answer(-1);
            if (!cardUsable()) return new Answer(cardState.equals("inserted") ? -9 : -4);
            if (freeBytes() < MIN_FREE + videoByteRate()) return new Answer(-9);
            state = "record";
            recordStart = System.currentTimeMillis();
            return status(new Answer(0));
        }

        Answer stopRecord() throws IOException {
            if (!state.equals("record")) return new Answer(-1);
            long elapsedMs = System.currentTimeMillis() - recordStart;
            charge = Math.max(0, charge - elapsedMs / 60000.0);
            state = "idle";
            int total = (int) Math.max(1, Math.round(elapsedMs / 1000.0));
            int split = splitSeconds();
            int[] size = dimensions(value("video_resolution"));
            int fps = fps(value("video_resolution"));
            // A cyclic recording leaves one file per full length and one for the rest.
            String last = null;
            long start = now() - total * 1000L;
            int left = total;
            while (left > 0) {
                int seconds = split > 0 ? Math.min(split, left) : left;
                start += seconds * 1000L;
                last = writeVideo(NEW_FILES, start, size[0], size[1], fps, seconds);
                left -= seconds;
            }
            return status(new Answer(0)).put("file", entry(last));
        }

        Answer startCapture() throws IOException {
            if (!(chipset.equals("ambarella") || mode.equals("photo")) || !state.equals("idle")) return new Answer(-1);
            if (!cardUsable()) return new Answer(cardState.equals("inserted") ? -9 : -4);
            if (freeBytes() < MIN_FREE + photoBytes()) return new Answer(-9);
            String timelapse = value("photo_timelapse");
            if (!timelapse.equals("off")) {
                // A photo timelapse takes one photo each interval until capture/stop.
                int interval = Integer.parseInt(timelapse.split(" ")[0]);
                state = "capture";
                lastCaptured = null;
                timelapseTask = timer.scheduleAtFixedRate(() -> {
                    synchronized (Camera.this) {
                        try {
                            if (!state.equals("capture")) return;
                            if (freeBytes() < MIN_FREE + photoBytes()) {
                                state = "idle";
                                timelapseTask.cancel(false);
                                return;
                            }
                            lastCaptured = writePhoto(NEW_FILES, now());
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }, 0, interval, TimeUnit.SECONDS);
                return status(new Answer(0));
            }
            String selftimer = value("photo_selftimer");
            if (!selftimer.equals("off")) {
                int seconds = Integer.parseInt(selftimer.replaceAll("[^0-9]", ""));
                if (selftimer.contains("min")) seconds *= 60;
                try {
                    wait(seconds * 1000L);
                } catch (InterruptedException e) {
                    return new Answer(-1);
                }
            }
            int shots = value("continue_shot").equals("off") ? 1 : Integer.parseInt(value("continue_shot"));
            String last = null;
            for (int i = 0; i < shots && freeBytes() >= MIN_FREE + photoBytes(); i++) {
                last = writePhoto(NEW_FILES, now());
            }
            return status(new Answer(0)).put("file", entry(last));
        }

        Answer stopCapture() throws IOException {
            if (!state.equals("capture")) return new Answer(-1);
            state = "idle";
            if (timelapseTask != null) timelapseTask.cancel(false);
            if (lastCaptured == null) lastCaptured = writePhoto(NEW_FILES, now());
            return status(new Answer(0)).put("file", entry(lastCaptured));
        }

        // ---- files ----

        /** The SD file for a camera path, or null when the path leaves the card. */
        File fileOf(String cameraPath) throws IOException {
            if (!cameraPath.startsWith("/")) return null;
            File file = new File(sdDir, cameraPath.substring(1));
            String canonical = file.getCanonicalPath();
            String base = sdDir.getCanonicalPath();
            if (!canonical.equals(base) && !canonical.startsWith(base + File.separator)) return null;
            return file;
        }

        String cameraPath(File file) {
            String relative = sdDir.toPath().relativize(file.toPath()).toString().replace(File.separatorChar, '/');
            return "/" + relative + (file.isDirectory() ? "/" : "");
        }

        /** "size;timestamp;path", as the file list gives it. */
        String entry(String cameraPath) throws IOException {
            File file = fileOf(cameraPath);
            return (file.isDirectory() ? 0 : file.length()) + ";" + file.lastModified() + ";" + cameraPath;
        }

        Answer listFiles(String path) throws IOException {
            if (!cardUsable() && !cardState.equals("locked")) return new Answer(-4);
            File dir = fileOf(path);
            if (dir == null || !dir.isDirectory()) return new Answer(-1);
            File[] children = dir.listFiles();
            Arrays.sort(children);
            Answer answer = new Answer(0);
            for (File child : children) {
                answer.put("file", entry(cameraPath(child)));
            }
            return answer;
        }

        Answer delete(String path) throws IOException {
            if (!cardUsable()) return new Answer(-4);
            File file = fileOf(path);
            if (file == null) return new Answer(-1);
            if (!file.exists()) return new Answer(-12);
            deleteTree(file);
            return status(new Answer(0));
        }

        Answer format() throws IOException {
            if (cardState.equals("removed") || cardState.equals("locked")) return new Answer(-4);
            if (!state.equals("idle")) return new Answer(-3);
            File[] children = sdDir.listFiles();
            if (children != null) {
                for (File child : children) deleteTree(child);
            }
            new File(sdDir, NEW_FILES.substring(1)).mkdirs();
            cardState = "inserted";
            return status(new Answer(0));
        }

        void serveFile(HttpExchange exchange, String cameraPath) throws IOException {
            File file = fileOf(cameraPath);
            if (file == null || !file.isFile() || !cardUsable() && !cardState.equals("locked")) {
                sendText(exchange, 404, "not found\n");
                return;
            }
            long length = file.length();
            long start = 0;
            long end = length - 1;
            String range = exchange.getRequestHeaders().getFirst("Range");
            int code = 200;
            if (range != null && range.startsWith("bytes=")) {
                String[] bounds = range.substring(6).split("-", 2);
                start = bounds[0].isEmpty() ? 0 : Long.parseLong(bounds[0].trim());
                if (bounds.length > 1 && !bounds[1].trim().isEmpty()) end = Math.min(end, Long.parseLong(bounds[1].trim()));
                if (start >= length || start > end) {
                    exchange.getResponseHeaders().set("Content-Range", "bytes */" + length);
                    exchange.sendResponseHeaders(416, -1);
                    return;
                }
                code = 206;
                exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + length);
            }
            exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
            exchange.getResponseHeaders().set("Content-Type", file.getName().toLowerCase().endsWith(".jpg") ? "image/jpeg" : "video/mp4");
            addMediaHeaders(exchange, file);
            long count = end - start + 1;
            exchange.sendResponseHeaders(code, count > 0 ? count : -1);
            try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
                in.seek(start);
                OutputStream out = exchange.getResponseBody();
                byte[] buffer = new byte[16384];
                while (count > 0) {
                    int n = in.read(buffer, 0, (int) Math.min(buffer.length, count));
                    if (n < 0) break;
                    out.write(buffer, 0, n);
                    count -= n;
                }
            }
        }

        void serveThumbnail(HttpExchange exchange, String cameraPath) throws IOException {
            File file = fileOf(cameraPath);
            if (file == null || !file.isFile() || !cardUsable() && !cardState.equals("locked")) {
                sendText(exchange, 404, "not found\n");
                return;
            }
            BufferedImage thumbnail;
            if (file.getName().toLowerCase().endsWith(".jpg")) {
                BufferedImage photo = ImageIO.read(file);
                if (photo == null) {
                    sendText(exchange, 404, "not a picture\n");
                    return;
                }
                int width = 160;
                int height = Math.max(1, photo.getHeight() * width / photo.getWidth());
                thumbnail = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
                Graphics2D g = thumbnail.createGraphics();
                g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
                g.drawImage(photo, 0, 0, width, height, null);
                g.dispose();
            } else {
                // A video's thumbnail: a frame in the clip's colour with a play mark.
                thumbnail = new BufferedImage(160, 90, BufferedImage.TYPE_INT_RGB);
                Graphics2D g = thumbnail.createGraphics();
                Color color = new Color(Color.HSBtoRGB((file.getName().hashCode() & 0xff) / 255f, 0.6f, 0.7f));
                g.setPaint(new GradientPaint(0, 0, color, 160, 90, color.darker().darker()));
                g.fillRect(0, 0, 160, 90);
                g.setColor(Color.WHITE);
                g.fillPolygon(new int[]{66, 66, 98}, new int[]{29, 61, 45}, 3);
                g.dispose();
            }
            byte[] data = jpeg(thumbnail);
            exchange.getResponseHeaders().set("Content-Type", "image/jpeg");
            addMediaHeaders(exchange, file);
            exchange.sendResponseHeaders(200, data.length);
            exchange.getResponseBody().write(data);
        }

        /** X-Dimensions "WxH", and X-Duration in seconds for videos. */
        void addMediaHeaders(HttpExchange exchange, File file) throws IOException {
            if (file.getName().toLowerCase().endsWith(".jpg")) {
                BufferedImage photo = ImageIO.read(file);
                if (photo != null) exchange.getResponseHeaders().set("X-Dimensions", photo.getWidth() + "x" + photo.getHeight());
            } else {
                int[] meta = videoMeta(file);
                if (meta != null) {
                    exchange.getResponseHeaders().set("X-Dimensions", meta[0] + "x" + meta[1]);
                    exchange.getResponseHeaders().set("X-Duration", String.valueOf(meta[3]));
                }
            }
        }

        // ---- media making ----

        String newName(long time, String suffix) {
            return new SimpleDateFormat("yyyy_MMdd_HHmmss").format(new Date(time)) + String.format("_%03d", fileCounter++) + suffix;
        }

        /** Writes a video (and, on Ambarella, its small companion) ending at time; returns its path. */
        String writeVideo(String folder, long time, int width, int height, int fps, int seconds) throws IOException {
            String name = newName(time, "");
            File dir = fileOf(folder);
            dir.mkdirs();
            File file = new File(dir, name + ".MP4");
            writeFile(file, videoBytes(width, height, fps, seconds), time);
            if (chipset.equals("ambarella")) {
                writeFile(new File(dir, name + "_S.MP4"), videoBytes(640, 360, 30, seconds), time);
            }
            return folder + file.getName();
        }

        /** Writes a photo taken at time; returns its path. */
        String writePhoto(String folder, long time) throws IOException {
            File dir = fileOf(folder);
            dir.mkdirs();
            File file = new File(dir, newName(time, ".JPG"));
            BufferedImage image = new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = image.createGraphics();
            Random random = new Random(file.getName().hashCode());
            Color sky = new Color(Color.HSBtoRGB(random.nextFloat(), 0.5f, 0.9f));
            g.setPaint(new GradientPaint(0, 0, sky, 0, 480, sky.darker()));
            g.fillRect(0, 0, 640, 480);
            for (int i = 0; i < 6; i++) {
                g.setColor(new Color(Color.HSBtoRGB(random.nextFloat(), 0.7f, 0.8f)));
                int r = 30 + random.nextInt(80);
                g.fillOval(random.nextInt(640 - r), random.nextInt(480 - r), r, r);
            }
            g.dispose();
            writeFile(file, jpeg(image), time);
            return folder + file.getName();
        }

        static void writeFile(File file, byte[] data, long time) throws IOException {
            try (OutputStream out = new FileOutputStream(file)) {
                out.write(data);
            }
            // Whole seconds, so every file system keeps the same timestamp.
            file.setLastModified(time / 1000 * 1000);
        }

        static byte[] jpeg(BufferedImage image) throws IOException {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(image, "jpg", out);
            return out.toByteArray();
        }

        /**
         * A small ISO media file: an "ftyp" box, a "free" box naming the stand-in's clip
         * ("standin WxH fps seconds") and an "mdat" box of 16 KiB of data per second.
         */
        static byte[] videoBytes(int width, int height, int fps, int seconds) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            box(out, "ftyp", "isom\u0000\u0000\u0002\u0000isomiso2mp41".getBytes(StandardCharsets.ISO_8859_1));
            box(out, "free", ("standin " + width + "x" + height + " " + fps + " " + seconds).getBytes(StandardCharsets.ISO_8859_1));
            byte[] data = new byte[(int) Math.min(4L << 20, Math.max(32768, seconds * 16384L))];
            new Random(width * 31L + seconds).nextBytes(data);
            box(out, "mdat", data);
            return out.toByteArray();
        }

        static void box(ByteArrayOutputStream out, String type, byte[] payload) {
            int size = payload.length + 8;
            out.write(size >>> 24);
            out.write(size >>> 16);
            out.write(size >>> 8);
            out.write(size);
            out.writeBytes(type.getBytes(StandardCharsets.ISO_8859_1));
            out.writeBytes(payload);
        }

        /** {width, height, fps, seconds} from the clip's "free" box, or null. */
        static int[] videoMeta(File file) throws IOException {
            byte[] head = new byte[256];
            int n;
            try (InputStream in = new FileInputStream(file)) {
                n = in.readNBytes(head, 0, head.length);
            }
            String text = new String(head, 0, n, StandardCharsets.ISO_8859_1);
            int at = text.indexOf("standin ");
            if (at < 0) return null;
            String[] parts = text.substring(at + 8).split("[^0-9x ]", 2)[0].trim().split(" ");
            if (parts.length < 3) return null;
            try {
                int[] size = dimensions(parts[0]);
                return new int[]{size[0], size[1], Integer.parseInt(parts[1]), Integer.parseInt(parts[2])};
            } catch (NumberFormatException e) {
                return null;
            }
        }

        /** The card's first contents: dated folders of videos and photos, with a nested folder. */
        synchronized void makeSampleFiles() throws IOException {
            long day = 24L * 3600 * 1000;
            long base = now() / 1000 * 1000;
            new File(sdDir, "DCIM/100MEDIA").mkdirs();
            writeVideo("/DCIM/100MEDIA/", base - 2 * day - 600000, 1920, 1080, 30, 12);
            writePhoto("/DCIM/100MEDIA/", base - 2 * day - 300000);
            writePhoto("/DCIM/100MEDIA/", base - 2 * day - 240000);
            writeVideo("/DCIM/100MEDIA/", base - day - 600000, 1280, 720, 60, 20);
            writePhoto("/DCIM/100MEDIA/", base - day - 120000);
            writeVideo("/DCIM/100MEDIA/", base - 3600000, 1920, 1080, 30, 8);
            writePhoto("/DCIM/100MEDIA/", base - 1800000);
            new File(sdDir, "DCIM/101MEDIA/EVENT").mkdirs();
            writePhoto("/DCIM/101MEDIA/", base - 5 * day);
            writeVideo("/DCIM/101MEDIA/", base - 5 * day + 60000, 2560, 1440, 30, 10);
            writeVideo("/DCIM/101MEDIA/EVENT/", base - 4 * day, 1920, 1080, 30, 6);
        }
    }
}
