// Stand-in for the app's own back end, for tests and local runs: the in-memory model shared by
// every stub path. Tests may read and change these public records directly (for example set a
// Payment's status); the stub itself never marks a payment paid or a payout successful.
package stubs;

import java.util.*;

/**
 * Mutable records and lists with no locking of their own; StubServer synchronizes on the instance.
 * Lookups scan linearly and return the first match or null. The String overloads use toInt, which
 * turns a blank or non-numeric id into -1, so such ids match nothing unless a record's id is -1.
 * user matches a trimmed device or the contact's digits, and skips blank inputs. nextId gives one
 * more than the highest id, counting unsupported types as 0, so an empty list gives 1.
 */
public final class State {
    public static final class User { public String device, contact, name; }

    public static final class Channel {
        public int id;
        public String name, image, color, color2, textcolor, contact, email, website, owner, fbUrl = "";
        public boolean payment, approved;
    }

    public static final class Video {
        public int id, channel, views;
        public String title, description, duration, url, starttime = "", endtime = "", category = "", type = "1";
        public boolean checked, liveshow, sponsor;
        public final Set<String> likedBy = new LinkedHashSet<>();
    }

    public static final class Comment { public int id, video; public String name, device, text, createdAt; }

    public static final class Ticker { public int id, channel, status; public String company, message, createdAt; }

    public static final class Notification { public int id; public String device, message; public boolean read; }

    /** Paid viewer access to a channel, recorded by channelpaid.php. */
    public static final class Access { public int channel; public double amount; public String device, paidAt; }

    /** Mobile-money payment request; status stays "pending" unless test code assigns another word. */
    public static final class Payment {
        public String partnerId, device, phone, plan, method, status = "pending", createdAt;
        public int channel, amount;
    }

    /** Payout request; never succeeds here. */
    public static final class Payout {
        public String partnerId, device, phone, status = "failed", createdAt;
        public int channel;
        public double amount;
    }

    public int registrationAmount;
    public String advertPath = "";
    public final List<User> users = new ArrayList<>();
    public final List<Channel> channels = new ArrayList<>();
    public final List<Video> videos = new ArrayList<>();
    public final List<Comment> comments = new ArrayList<>();
    public final List<Ticker> tickers = new ArrayList<>();
    public final List<Notification> notifications = new ArrayList<>();
    public final List<Access> accesses = new ArrayList<>();
    public final List<Payment> payments = new ArrayList<>();
    public final List<Payout> payouts = new ArrayList<>();
    /** channel id -> date (yyyy-MM-dd) of the last generated schedule. */
    public final Map<Integer, String> schedules = new HashMap<>();
    /** Served bytes by path without leading slash, e.g. "images/x.png", "videos/y.mp4". */
    public final Map<String, byte[]> files = new HashMap<>();
    /** Upload chunks: fileId -> index -> bytes. */
    public final Map<String, TreeMap<Integer, byte[]>> chunks = new HashMap<>();

    void clear() {
        registrationAmount = 0; advertPath = "";
        users.clear(); channels.clear(); videos.clear(); comments.clear(); tickers.clear();
        notifications.clear(); accesses.clear(); payments.clear(); payouts.clear();
        schedules.clear(); files.clear(); chunks.clear();
    }

    public Channel channel(int id) {
        for (Channel c : channels) if (c.id == id) return c;
        return null;
    }

    public Channel channel(String id) { return channel(toInt(id)); }

    public Channel channelOf(String device) {
        if (device == null || device.isBlank()) return null;
        for (Channel c : channels) if (device.trim().equals(c.owner)) return c;
        return null;
    }

    public Video video(String id) {
        int n = toInt(id);
        for (Video v : videos) if (v.id == n) return v;
        return null;
    }

    public User user(String device, String contact) {
        String d = device == null ? "" : device.trim(), c = digits(contact);
        for (User u : users)
            if ((!d.isEmpty() && d.equals(u.device)) || (!c.isEmpty() && c.equals(digits(u.contact)))) return u;
        return null;
    }

    public boolean hasAccess(int channel, String device) {
        for (Access a : accesses) if (a.channel == channel && a.device.equals(device)) return true;
        return false;
    }

    public double paidTotal(int channel) {
        double t = 0;
        for (Access a : accesses) if (a.channel == channel) t += a.amount;
        return t;
    }

    public Payment payment(String partnerId) {
        for (Payment p : payments) if (p.partnerId.equals(partnerId)) return p;
        return null;
    }

    public Payout payout(String partnerId) {
        for (Payout p : payouts) if (p.partnerId.equals(partnerId)) return p;
        return null;
    }

    int nextId(List<?> list) {
        int max = 0;
        for (Object o : list) {
            int id = o instanceof Channel c ? c.id : o instanceof Video v ? v.id : o instanceof Comment m ? m.id
                    : o instanceof Ticker t ? t.id : o instanceof Notification n ? n.id : 0;
            max = Math.max(max, id);
        }
        return max + 1;
    }

    static int toInt(String s) {
        try { return Integer.parseInt(s == null ? "" : s.trim()); } catch (NumberFormatException e) { return -1; }
    }

    static String digits(String s) { return s == null ? "" : s.replaceAll("\\D", ""); }
}
