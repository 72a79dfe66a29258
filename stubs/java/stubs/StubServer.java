// Stand-in for the app's own back end, for tests and local runs: one HTTPS server on
// 127.0.0.1:443 that answers every path the app calls on its eight hosts (dispatch on path only),
// computed from one in-memory State. It never marks a payment paid or a payout successful.
package stubs;

import com.sun.net.httpserver.*;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import java.io.*;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.Executors;

import static stubs.Json.obj;

/**
 * start reads a PKCS12 keystore named by system properties and builds a TLS context from it. It
 * then binds an HttpsServer with an eight-thread daemon pool and loads the seed through reset.
 * Each exchange is parsed by Req, and route then runs while holding the STATE lock, so handlers
 * read and change the state one at a time. Any exception becomes a JSON 500. route sends /images/
 * and /videos/ paths to file, which serves STATE.files bytes with a type taken from the extension
 * and honours the first requested byte range. Every other handler is chosen by exact path, and
 * several paths require POST.
 */
public final class StubServer {
    public static final String MEDIA = "https://media-host.example/";
    private static final State STATE = new State();
    private static List<String> seed;
    private static StubServer instance;
    private final HttpsServer server;

    private record Resp(int code, String type, byte[] body, String contentRange) {}

    private StubServer(HttpsServer server) { this.server = server; }

    /** Starts the singleton once per JVM (idempotent): HTTPS on 127.0.0.1:443 (-Dstub.address, -Dstub.port), seed loaded. */
    public static synchronized StubServer start() {
        if (instance != null) return instance;
        try {
            seed = Seed.lines();
            reset();
            char[] pass = System.getProperty("stub.storepass", "changeit").toCharArray();
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(System.getProperty("stub.keystore", "target/stub-keystore.p12"))) {
                ks.load(in, pass);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, pass);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            int port = Integer.getInteger("stub.port", 443);
            HttpsServer s = HttpsServer.create(new InetSocketAddress(System.getProperty("stub.address", "127.0.0.1"), port), 64);
            s.setHttpsConfigurator(new HttpsConfigurator(ssl));
            s.setExecutor(Executors.newFixedThreadPool(8, r -> {
                Thread t = new Thread(r, "stub-server");
                t.setDaemon(true);
                return t;
            }));
            s.createContext("/", StubServer::handle);
            Thread starter = new Thread(s::start); // the dispatcher inherits daemon status: the JVM may exit
            starter.setDaemon(true);
            starter.start();
            starter.join();
            instance = new StubServer(s);
            return instance;
        } catch (Exception e) {
            throw new IllegalStateException("stub server failed to start: " + e, e);
        }
    }

    /** Puts the state back to the seed (tests call this between tests). */
    public static void reset() {
        synchronized (STATE) {
            try {
                if (seed == null) seed = Seed.lines();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            Seed.load(STATE, seed);
        }
    }

    /** The live state. Tests may read and change it; synchronize on it while the server runs. */
    public static State state() { return STATE; }

    public static void main(String[] args) throws InterruptedException {
        start();
        System.out.println("stub server on https://127.0.0.1:" + instance.server.getAddress().getPort());
        Thread.currentThread().join();
    }

    // ---------------------------------------------------------------- plumbing

    private static void handle(HttpExchange ex) throws IOException {
        Resp r;
        try {
            Req q = new Req(ex);
            synchronized (STATE) {
                r = route(q, ex.getRequestHeaders().getFirst("Range"));
            }
        } catch (Exception e) {
            r = json(500, obj("success", false, "status", "error", "message", "Server error: " + e));
        }
        try (ex) {
            Headers h = ex.getResponseHeaders();
            h.set("Content-Type", r.type);
            h.set("Cache-Control", "no-store");
            if (r.contentRange != null) h.set("Content-Range", r.contentRange);
            if (r.type.startsWith("image/") || r.type.startsWith("video/")) h.set("Accept-Ranges", "bytes");
            boolean head = ex.getRequestMethod().equalsIgnoreCase("HEAD");
            if (head) h.set("Content-Length", String.valueOf(r.body.length));
            ex.sendResponseHeaders(r.code, head || r.body.length == 0 ? -1 : r.body.length);
            if (!head && r.body.length > 0) ex.getResponseBody().write(r.body);
        }
    }

    private static Resp json(int code, Object o) {
        return new Resp(code, "application/json; charset=utf-8", Json.write(o).getBytes(StandardCharsets.UTF_8), null);
    }

    private static Resp json(Object o) { return json(200, o); }

    private static Resp fail(String message) { return json(obj("success", false, "message", message)); }

    private static Resp text(int code, String s) {
        return new Resp(code, "text/plain; charset=utf-8", s.getBytes(StandardCharsets.UTF_8), null);
    }

    private static Resp route(Req q, String range) {
        String p = q.path;
        if (p.startsWith("/images/") || p.startsWith("/videos/")) return file(p.substring(1), range);
        boolean post = q.method.equals("POST");
        return switch (p) {
            case "/", "" -> text(200, STATE.advertPath);
            case "/play.php" -> json(rows(STATE.videos));
            case "/play2.php" -> json(rows(STATE.videos.stream()
                    .filter(v -> !q.get("tid").isEmpty() && v.category.equalsIgnoreCase(q.get("tid"))).toList()));
            case "/play3.php" -> {
                State.Video v = STATE.video(q.get("tid"));
                yield json(v == null ? List.of() : rows(List.of(v)));
            }
            case "/play3y.php" -> play3y(q);
            case "/play5.php" -> play5(q);
            case "/channels.php", "/channel.php" -> channels();
            case "/comment.php" -> post ? postComment(q) : listComments(q);
            case "/comments.php" -> post ? postMediaComment(q) : notAllowed();
            case "/loadmessage.php" -> loadMessages(q);
            case "/like.php" -> post ? like(q) : notAllowed();
            case "/video_views.php" -> view(q);
            case "/notification.php" -> notification(q.get("deviceid"), false);
            case "/notification2.php" -> notification(q.get("deviceid"), true);
            case "/scrollss.php" -> json(q.get("tvchannel").isEmpty() ? allTickers() : tickers(STATE.channel(q.get("tvchannel")), true));
            case "/contactus.php" -> contact(q);
            case "/getfburl.php" -> fbUrl(q);
            case "/check_channel_access.php" -> access(q);
            case "/checkusers.php" -> checkUser(q);
            case "/register_user.php" -> post ? registerUser(q) : notAllowed();
            case "/achannels.php" -> post ? createChannel(q) : notAllowed();
            case "/getmychannels.php" -> myChannel(q);
            case "/loadimage.php" -> {
                State.Channel c = STATE.channel(q.get("id"));
                yield c == null ? text(404, "Channel not found") : file(c.image, range);
            }
            case "/your_feed_api.php" -> feed(q);
            case "/liveshow.php" -> post ? updateFlag(q) : notAllowed();
            case "/delete_video.php" -> post ? deleteVideo(q) : notAllowed();
            case "/generate_scheduled.php" -> generateSchedule(q);
            case "/check_schedule_status.php" -> scheduleStatus(q);
            case "/yactivate.php" -> activate(q);
            case "/scroll_news.php" -> post ? addTicker(q) : notAllowed();
            case "/load_scroll_messages.php" -> myTickers(q);
            case "/messagedel.php" -> deleteTicker(q);
            case "/upload_chunkss.php" -> post ? uploadChunk(q) : notAllowed();
            case "/merge_chunkss.php" -> post ? merge(q) : notAllowed();
            case "/channelpaid.php" -> channelPaid(q);
            case "/moalafinal/ajaxssy.php" -> post ? paymentRequest(q) : notAllowed();
            case "/moalafinal/check_statusw.php" -> {
                State.Payment pay = STATE.payment(q.get("partnerId"));
                yield text(200, pay == null ? "failed" : pay.status);
            }
            case "/moalafinal/withdrawalls.php" -> post ? payoutRequest(q) : notAllowed();
            case "/moalafinal/check_witt.php" -> payoutStatus(q);
            default -> json(404, obj("success", false, "message", "Not found: " + p));
        };
    }

    private static Resp notAllowed() { return json(405, obj("success", false, "message", "POST required")); }

    /** Path under which the stub serves a URL of its own ("videos/x.mp4"), or null for outside URLs. */
    static String ownPath(String url) {
        if (url == null || !url.startsWith("https://")) return null;
        int slash = url.indexOf('/', 8);
        if (slash < 0 || !url.substring(8, slash).endsWith(".example")) return null;
        String path = url.substring(slash + 1);
        return path.startsWith("videos/") || path.startsWith("images/") ? path : null;
    }

    private static Resp file(String key, String range) {
        byte[] b = STATE.files.get(key);
        if (b == null) return text(404, "File not found");
        String ext = key.substring(key.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        String type = switch (ext) {
            case "png" -> "image/png";
            case "jpg", "jpeg" -> "image/jpeg";
            case "gif" -> "image/gif";
            case "webp" -> "image/webp";
            case "webm" -> "video/webm";
            case "3gp" -> "video/3gpp";
            case "mkv" -> "video/x-matroska";
            case "mov" -> "video/quicktime";
            default -> key.startsWith("images/") ? "application/octet-stream" : "video/mp4";
        };
        if (range != null && range.startsWith("bytes=")) {
            try {
                String spec = range.substring(6).split(",")[0].trim();
                int dash = spec.indexOf('-'), len = b.length;
                int start, end;
                if (dash == 0) {
                    start = Math.max(0, len - Integer.parseInt(spec.substring(1)));
                    end = len - 1;
                } else {
                    start = Integer.parseInt(spec.substring(0, dash));
                    end = dash == spec.length() - 1 ? len - 1 : Math.min(len - 1, Integer.parseInt(spec.substring(dash + 1)));
                }
                if (start >= len || start > end) return new Resp(416, type, new byte[0], "bytes */" + len);
                return new Resp(206, type, Arrays.copyOfRange(b, start, end + 1), "bytes " + start + "-" + end + "/" + len);
            } catch (RuntimeException ignored) {
                // malformed range: whole file
            }
        }
        return new Resp(200, type, b, null);
    }

    private static String now() { return LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")); }

    private static String today() { return LocalDate.now().toString(); }

    private static String imageUrl(State.Channel c) {
        return c == null || c.image == null || c.image.isEmpty() ? "" : c.image.startsWith("http") ? c.image : MEDIA + c.image;
    }

    // ---------------------------------------------------------------- viewer paths

    private static Map<String, Object> row(State.Video v) {
        State.Channel c = STATE.channel(v.channel);
        return obj("id", String.valueOf(v.id), "tid", String.valueOf(v.id), "tvchannel", String.valueOf(v.channel),
                "title", v.title, "name", v.title, "description", v.description, "video_url", v.url,
                "channel_name", c == null ? "" : c.name, "pictures", imageUrl(c), "types", v.type,
                "category", v.category, "duration", v.duration, "starttime", v.starttime, "endtime", v.endtime,
                "liveshow", v.liveshow ? 1 : 0, "sponsor", v.sponsor ? 1 : 0, "views", v.views, "likes", v.likedBy.size());
    }

    private static List<Object> rows(List<State.Video> videos) {
        List<Object> out = new ArrayList<>();
        for (State.Video v : videos) out.add(row(v));
        return out;
    }

    private static List<State.Video> videosOf(int channel) {
        return STATE.videos.stream().filter(v -> v.channel == channel).toList();
    }

    private static Resp play3y(Req q) {
        State.Channel c = STATE.channel(q.get("tvchannel"));
        if (c == null) return json(404, obj("success", false, "message", "Channel not found"));
        // With a tid, the channel's videos from that one on, wrapping to the start.
        List<State.Video> list = new ArrayList<>(videosOf(c.id));
        Collections.rotate(list, -Math.max(0, list.indexOf(STATE.video(q.get("tid")))));
        return json(rows(list));
    }

    private static Resp play5(Req q) {
        State.Channel c = STATE.channel(q.get("tvchannel"));
        if (c == null) return json(404, obj("success", false, "error", "Channel not found", "videos", List.of()));
        return json(obj("success", true, "tvchannel", String.valueOf(c.id), "videos", rows(videosOf(c.id))));
    }

    private static Resp channels() {
        List<Object> list = new ArrayList<>();
        for (State.Channel c : STATE.channels)
            list.add(obj("id", String.valueOf(c.id), "name", c.name, "image", imageUrl(c), "color", c.color,
                    "color2", c.color2, "textcolor", c.textcolor));
        return json(obj("success", true, "channels", list));
    }

    private static List<State.Comment> commentsOf(State.Video v) {
        List<State.Comment> list = new ArrayList<>(STATE.comments.stream().filter(c -> c.video == v.id).toList());
        Collections.reverse(list); // newest first
        return list;
    }

    private static State.Comment addComment(State.Video v, String name, String device, String text) {
        State.Comment c = new State.Comment();
        c.id = STATE.nextId(STATE.comments);
        c.video = v.id; c.name = name; c.device = device; c.text = text; c.createdAt = now();
        STATE.comments.add(c);
        return c;
    }

    private static Resp listComments(Req q) {
        State.Video v = STATE.video(q.get("tid"));
        if (v == null) return json(404, obj("success", false, "message", "Video not found", "comments", List.of()));
        List<Object> list = new ArrayList<>();
        for (State.Comment c : commentsOf(v))
            list.add(obj("id", String.valueOf(c.id), "username", c.name, "comment", c.text, "created_at", c.createdAt));
        return json(obj("success", true, "comments", list));
    }

    private static Resp postComment(Req q) {
        State.Video v = STATE.video(q.get("tid"));
        if (v == null) return fail("Video not found");
        if (q.get("device_id").isEmpty()) return fail("Device ID is missing");
        if (q.get("comment").isEmpty()) return fail("Comment is empty");
        String name = q.get("username").isEmpty() ? "Guest" : q.get("username");
        State.Comment c = addComment(v, name, q.get("device_id"), q.get("comment"));
        return json(obj("success", true, "message", "Comment posted", "id", String.valueOf(c.id)));
    }

    private static Resp postMediaComment(Req q) {
        State.Video v = STATE.video(q.get("tid"));
        if (v == null) return json(404, obj("success", false, "message", "Video not found"));
        if (q.get("message").isEmpty()) return json(400, obj("success", false, "message", "Comment is empty"));
        String name = q.get("name").isEmpty() ? "Anonymous" : q.get("name");
        State.Comment c = addComment(v, name, q.get("name"), q.get("message"));
        return json(obj("success", true, "message", "Comment posted", "id", String.valueOf(c.id)));
    }

    private static Resp loadMessages(Req q) {
        State.Video v = STATE.video(q.get("tid"));
        if (v == null) return json(404, obj("success", false, "message", "Video not found"));
        List<Object> list = new ArrayList<>();
        for (State.Comment c : commentsOf(v))
            list.add(obj("id", String.valueOf(c.id), "name", c.name, "message", c.text, "created_at", c.createdAt));
        return json(obj("success", true, "comments", list));
    }

    private static Resp like(Req q) {
        String id = q.get("video_id");
        State.Video v = STATE.video(id);
        if (v == null) v = STATE.videos.stream().filter(x -> x.url.equals(id)).findFirst().orElse(null);
        if (v == null) return json(404, obj("success", false, "message", "Video not found"));
        if (q.get("device_id").isEmpty()) return json(400, obj("success", false, "message", "Device ID is missing"));
        v.likedBy.add(q.get("device_id"));
        return json(obj("success", true, "video_id", String.valueOf(v.id), "likes", v.likedBy.size()));
    }

    private static Resp view(Req q) {
        State.Video v = STATE.video(q.get("video_id"));
        if (v == null) return json(404, obj("success", false, "message", "Video not found"));
        if (q.get("device_id").isEmpty()) return json(400, obj("success", false, "message", "Device ID is missing"));
        v.views++;
        return json(obj("success", true, "video_id", String.valueOf(v.id), "views", v.views));
    }

    /** The device's oldest unread message as plain text, or "none"; ack=true marks it read. */
    private static Resp notification(String device, boolean ack) {
        for (State.Notification n : STATE.notifications) {
            if (!n.read && n.device.equals(device)) {
                if (ack) n.read = true;
                return text(200, ack ? "ok" : n.message);
            }
        }
        return text(200, "none");
    }

    private static List<Object> tickers(State.Channel c, boolean activeOnly) {
        List<Object> list = new ArrayList<>();
        if (c == null) return list;
        for (State.Ticker t : STATE.tickers)
            if (t.channel == c.id && (!activeOnly || t.status == 1))
                list.add(obj("id", String.valueOf(t.id), "company", t.company, "message", t.message,
                        "created_at", t.createdAt, "status", t.status, "tvchannel", String.valueOf(t.channel)));
        return list;
    }

    /** Every channel's active ticker messages: the news screen's feed (scrollss.php without a channel). */
    private static List<Object> allTickers() {
        List<Object> list = new ArrayList<>();
        for (State.Channel c : STATE.channels) list.addAll(tickers(c, true));
        return list;
    }

    private static Resp contact(Req q) {
        State.Channel c = STATE.channel(q.get("tvchannel"));
        if (c == null) return json(404, obj("success", false, "message", "Channel not found"));
        return json(obj("success", true, "company", c.name, "phone", c.contact, "email", c.email, "website", c.website));
    }

    private static Resp fbUrl(Req q) {
        State.Channel c = STATE.channel(q.get("tvchannelid"));
        if (c == null) return fail("Channel not found");
        if (c.fbUrl == null || c.fbUrl.isEmpty()) return fail("Facebook URL not found");
        return json(obj("success", true, "message", "Facebook Live URL found", "fburl", c.fbUrl));
    }

    private static Resp access(Req q) {
        State.Channel c = STATE.channel(q.get("tvchannelid"));
        if (c == null) return json(404, obj("success", false, "message", "Channel not found"));
        if (q.get("deviceid").isEmpty()) return json(400, obj("success", false, "message", "Device ID is missing"));
        boolean allow = STATE.hasAccess(c.id, q.get("deviceid"));
        return json(obj("success", true, "allow", allow, "tvchannelid", String.valueOf(c.id),
                "message", allow ? "Access granted" : "Payment required for this channel"));
    }

    // ---------------------------------------------------------------- owner paths

    private static Resp checkUser(Req q) {
        State.User u = STATE.user(q.get("deviceid"), q.get("contact"));
        boolean ok = u != null;
        return json(obj("success", true, "exists", ok, "user_exists", ok, "registered", ok,
                "name", ok ? u.name : "", "message", ok ? "User found" : "Please register your account first"));
    }

    private static Resp registerUser(Req q) {
        String name = q.get("name"), contact = q.get("contact"), device = q.get("deviceid");
        if (name.isEmpty() || contact.isEmpty() || device.isEmpty()) return fail("Name, contact and device ID are required");
        if (STATE.user(device, contact) != null) return fail("This device or contact is already registered");
        State.User u = new State.User();
        u.name = name; u.contact = contact; u.device = device;
        STATE.users.add(u);
        return json(obj("success", true, "message", "Registration successful"));
    }

    private static String ext(String name, String fallback, String... allowed) {
        String n = name == null ? "" : name.toLowerCase(Locale.ROOT);
        int dot = n.lastIndexOf('.');
        String e = dot < 0 ? "" : n.substring(dot + 1);
        return Arrays.asList(allowed).contains(e) ? e : fallback;
    }

    private static Resp createChannel(Req q) {
        String device = q.get("deviceid"), name = q.get("name");
        Req.Part logo = q.files.get("image");
        if (device.isEmpty()) return fail("Device ID is missing");
        if (STATE.user(device, null) == null) return fail("Please register your account first");
        if (name.isEmpty()) return fail("Channel name is required");
        if (logo == null || logo.data().length == 0) return fail("Channel logo is required");
        if (STATE.channelOf(device) != null) return fail("This device already has a channel");
        for (State.Channel c : STATE.channels)
            if (c.name.equalsIgnoreCase(name)) return fail("A channel with this name already exists");
        State.Channel c = new State.Channel();
        c.id = STATE.nextId(STATE.channels);
        c.name = name;
        String e = ext(logo.filename(), logo.contentType().contains("png") ? "png" : "jpg", "png", "jpg", "jpeg", "gif", "webp");
        c.image = "images/channel-" + c.id + "." + e;
        c.color = q.get("color").isEmpty() ? "#151515" : q.get("color");
        c.color2 = q.get("color2").isEmpty() ? "#010648" : q.get("color2");
        c.textcolor = q.get("textcolor").isEmpty() ? "#FFFFFF" : q.get("textcolor");
        c.contact = q.get("contact"); c.email = q.get("email"); c.website = q.get("website"); c.owner = device;
        STATE.files.put(c.image, logo.data());
        STATE.channels.add(c);
        return json(obj("success", true, "message", "Channel registered successfully", "channel_id", String.valueOf(c.id),
                "amount", String.valueOf(STATE.registrationAmount)));
    }

    private static Resp myChannel(Req q) {
        State.Channel c = STATE.channelOf(q.get("deviceid"));
        if (c == null) return fail("No registered channel for this device");
        return json(obj("success", true, "message", "Channel found", "channel", obj(
                "id", String.valueOf(c.id), "name", c.name, "channel_name", c.name, "image", imageUrl(c),
                "email", c.email, "contact", c.contact, "website", c.website, "color", c.color, "color2", c.color2,
                "textcolor", c.textcolor, "status", c.approved ? "Approved" : "Pending", "approved", c.approved ? "1" : "0",
                "payment", c.payment ? "1" : "0")));
    }

    private static Resp feed(Req q) {
        State.Channel c = STATE.channel(q.get("ifd"));
        if (c == null) return fail("Channel not found");
        List<Object> list = new ArrayList<>();
        for (State.Video v : videosOf(c.id))
            list.add(obj("id", String.valueOf(v.id), "filename", v.title, "video_url", v.url, "duration", v.duration,
                    "starttime", v.starttime, "endtime", v.endtime, "watched", v.checked ? 1 : 0,
                    "liveshow", v.liveshow ? 1 : 0, "sponsor", v.sponsor ? 1 : 0));
        return json(obj("success", true, "message", list.size() + " videos", "channel_id", String.valueOf(c.id), "videos", list));
    }

    /** The video if it belongs to the channel owned by the device, else null. */
    private static State.Video ownedVideo(String id, String device) {
        State.Video v = STATE.video(id);
        State.Channel c = STATE.channelOf(device);
        return v != null && c != null && v.channel == c.id ? v : null;
    }

    private static Resp updateFlag(Req q) {
        State.Video v = ownedVideo(q.get("ajax_update_id"), q.get("deviceid"));
        if (v == null) return fail("Video not found on your channel");
        String value = q.get("status_value");
        if (!value.equals("0") && !value.equals("1")) return fail("status_value must be 0 or 1");
        boolean on = value.equals("1");
        switch (q.get("column_target")) {
            case "x" -> v.checked = on;
            case "liveshow" -> v.liveshow = on;
            case "sponsor" -> v.sponsor = on;
            default -> { return fail("Unknown column_target"); }
        }
        return json(obj("success", true, "message", "Video updated", "id", String.valueOf(v.id),
                "x", v.checked ? 1 : 0, "liveshow", v.liveshow ? 1 : 0, "sponsor", v.sponsor ? 1 : 0));
    }

    private static Resp deleteVideo(Req q) {
        State.Video v = ownedVideo(q.get("id"), q.get("deviceid"));
        if (v == null) return fail("Video not found on your channel");
        STATE.videos.remove(v);
        STATE.comments.removeIf(c -> c.video == v.id);
        String own = ownPath(v.url);
        if (own != null && STATE.videos.stream().noneMatch(x -> own.equals(ownPath(x.url)))) STATE.files.remove(own);
        return json(obj("success", true, "message", "Video deleted"));
    }

    private static Resp generateSchedule(Req q) {
        State.Channel c = STATE.channelOf(q.get("deviceid"));
        if (c == null) return fail("No registered channel for this device");
        STATE.schedules.put(c.id, today());
        return json(obj("success", true, "message", "Schedule generated", "schedule_date", today(),
                "count", videosOf(c.id).size()));
    }

    private static Resp scheduleStatus(Req q) {
        State.Channel c = STATE.channelOf(q.get("deviceid"));
        if (c == null) return fail("No registered channel for this device");
        boolean done = today().equals(STATE.schedules.get(c.id));
        return json(obj("success", true, "list_generated", done, "schedule_date", today(),
                "message", done ? "Today's list is generated" : "Today's list was not found"));
    }

    private static Resp activate(Req q) {
        State.Channel c = STATE.channel(q.get("tvchannelid"));
        if (c == null) return fail("Channel not found");
        if (!q.get("deviceid").equals(c.owner)) return fail("This channel does not belong to this device");
        String message;
        switch (q.get("action")) {
            case "activate" -> { c.payment = true; message = "Channel payment activated"; }
            case "deactivate" -> { c.payment = false; message = "Channel payment deactivated"; }
            case "status" -> message = c.payment ? "Channel payment is active" : "Channel payment is off";
            default -> { return fail("Unknown action"); }
        }
        return json(obj("success", true, "message", message, "channel_name", c.name,
                "paid", c.payment ? "1" : "0", "total", STATE.paidTotal(c.id)));
    }

    private static Resp addTicker(Req q) {
        State.Channel c = STATE.channelOf(q.get("deviceid"));
        if (c == null) return fail("No registered channel for this device");
        if (q.get("company").isEmpty() || q.get("message").isEmpty()) return fail("Company and message are required");
        State.Ticker t = new State.Ticker();
        t.id = STATE.nextId(STATE.tickers);
        t.channel = c.id; t.company = q.get("company"); t.message = q.get("message");
        t.status = q.get("status").equals("0") ? 0 : 1;
        t.createdAt = now();
        STATE.tickers.add(t);
        return json(obj("success", true, "message", "Scroll message published", "id", String.valueOf(t.id)));
    }

    private static Resp myTickers(Req q) {
        State.Channel c = STATE.channelOf(q.get("deviceid"));
        if (c == null) return fail("No registered channel for this device");
        List<Object> list = tickers(c, false);
        Collections.reverse(list); // newest first
        return json(obj("success", true, "message", list.size() + " messages", "tvchannel", String.valueOf(c.id),
                "messages", list));
    }

    private static Resp deleteTicker(Req q) {
        int id = State.toInt(q.get("id"));
        if (!STATE.tickers.removeIf(t -> t.id == id)) return fail("Message not found");
        return json(obj("success", true, "message", "Message deleted"));
    }

    private static Resp uploadChunk(Req q) {
        String fileId = q.get("fileId");
        int index = State.toInt(q.get("index"));
        Req.Part chunk = q.files.get("chunk");
        if (!fileId.matches("[A-Za-z0-9_.-]{1,120}") || fileId.startsWith(".")) return text(400, "Error: bad fileId");
        if (index < 0) return text(400, "Error: bad index");
        if (chunk == null) return text(400, "Error: chunk part missing");
        if (STATE.channelOf(q.get("deviceid")) == null) return text(403, "Error: no channel for this device");
        STATE.chunks.computeIfAbsent(fileId, k -> new TreeMap<>()).put(index, chunk.data());
        return text(200, "Chunk " + index + " uploaded (" + chunk.data().length + " bytes)");
    }

    private static Resp mergeFail(String message) { return json(obj("status", "error", "message", message)); }

    private static Resp merge(Req q) {
        State.Channel c = STATE.channelOf(q.get("deviceid"));
        if (c == null) return mergeFail("No registered channel for this device");
        if (q.get("title").isEmpty()) return mergeFail("Title is required");
        String url = q.get("videourl");
        if (url.isEmpty()) {
            String fileId = q.get("fileId");
            TreeMap<Integer, byte[]> parts = STATE.chunks.get(fileId);
            if (parts == null || parts.isEmpty()) return mergeFail("No chunks uploaded for " + fileId);
            ByteArrayOutputStream all = new ByteArrayOutputStream();
            int expect = 0;
            for (Map.Entry<Integer, byte[]> e : parts.entrySet()) {
                if (e.getKey() != expect++) return mergeFail("Missing chunk " + (expect - 1));
                all.writeBytes(e.getValue());
            }
            long size = -1;
            try { size = Long.parseLong(q.get("fileSize")); } catch (NumberFormatException ignored) { }
            if (size > 0 && size != all.size()) return mergeFail("Size mismatch: expected " + size + ", got " + all.size());
            String path = "videos/" + fileId + "." + ext(q.get("fileName"), "mp4", "mp4", "webm", "3gp", "mkv", "mov", "m4v");
            STATE.files.put(path, all.toByteArray());
            STATE.chunks.remove(fileId);
            url = MEDIA + path;
        } else if (!url.startsWith("http://") && !url.startsWith("https://")) {
            return mergeFail("Video URL must start with http:// or https://");
        }
        State.Video v = new State.Video();
        v.id = STATE.nextId(STATE.videos);
        v.channel = c.id; v.title = q.get("title"); v.description = q.get("description");
        v.duration = q.get("duration"); v.url = url;
        STATE.videos.add(v);
        return json(obj("status", "success", "message", "Video added to " + c.name, "video_id", String.valueOf(v.id),
                "video_url", url));
    }

    private static Resp channelPaid(Req q) {
        State.Channel c = STATE.channel(q.get("tvchannelid"));
        String device = q.get("deviceid");
        if (c == null) return json(404, obj("success", false, "message", "Channel not found"));
        if (device.isEmpty()) return json(400, obj("success", false, "message", "Device ID is missing"));
        if (!q.get("paid").equals("1")) return fail("paid=1 is required");
        int amount = 0;
        for (State.Payment p : STATE.payments) if (p.channel == c.id && device.equals(p.device)) amount = p.amount;
        State.Access a = new State.Access();
        a.channel = c.id; a.device = device; a.amount = amount; a.paidAt = now();
        STATE.accesses.add(a);
        return json(obj("success", true, "message", "Channel access recorded", "tvchannelid", String.valueOf(c.id),
                "amount", amount));
    }

    // ---------------------------------------------------------------- billing stand-in (never moves money)

    private static Resp paymentRequest(Req q) {
        String partnerId = q.get("partnerId");
        State.Channel c = STATE.channel(q.get("db1"));
        int amount = State.toInt(q.get("amount"));
        String device = q.get("cid").isEmpty() ? q.get("name") : q.get("cid");
        if (partnerId.isEmpty()) return json(400, obj("success", false, "message", "partnerId is required"));
        if (STATE.payment(partnerId) != null) return json(409, obj("success", false, "message", "Duplicate partnerId"));
        if (c == null) return json(404, obj("success", false, "message", "Channel not found"));
        if (amount <= 0) return json(400, obj("success", false, "message", "Invalid amount"));
        if (q.get("phoneNumber").isEmpty() || device.isEmpty())
            return json(400, obj("success", false, "message", "Phone number and device are required"));
        State.Payment p = new State.Payment();
        p.partnerId = partnerId; p.device = device; p.phone = q.get("phoneNumber"); p.plan = q.get("plan");
        p.method = q.get("channel"); p.channel = c.id; p.amount = amount; p.createdAt = now();
        STATE.payments.add(p);
        return json(obj("success", true, "status", p.status, "partnerId", partnerId,
                "message", "Payment request recorded; waiting for confirmation"));
    }

    private static Resp payoutRequest(Req q) {
        String partnerId = q.get("partnerId");
        State.Channel c = STATE.channel(q.get("tvchannelid"));
        double amount;
        try { amount = Double.parseDouble(q.get("amount")); } catch (NumberFormatException e) { amount = -1; }
        if (partnerId.isEmpty()) return fail("partnerId is required");
        if (STATE.payout(partnerId) != null) return fail("Duplicate partnerId");
        if (c == null) return fail("Channel not found");
        if (!q.get("deviceid").equals(c.owner)) return fail("This channel does not belong to this device");
        if (q.get("phoneNumber").isEmpty()) return fail("Phone number is required");
        if (amount <= 0) return fail("Invalid amount");
        if (amount > STATE.paidTotal(c.id)) return fail("Amount is greater than available balance");
        State.Payout p = new State.Payout();
        p.partnerId = partnerId; p.device = q.get("deviceid"); p.phone = q.get("phoneNumber");
        p.channel = c.id; p.amount = amount; p.createdAt = now();
        STATE.payouts.add(p);
        return json(obj("success", true, "partnerId", partnerId, "status", p.status,
                "message", "Withdrawal request recorded"));
    }

    private static Resp payoutStatus(Req q) {
        State.Payout p = STATE.payout(q.get("partnerId"));
        if (p == null) return json(obj("success", false, "status", "failed", "message", "Unknown withdrawal"));
        return json(obj("success", false, "status", p.status, "partnerId", p.partnerId,
                "message", "Payouts are not available on this server; no money was sent"));
    }
}
