// Stand-in for the app's own back end, for tests and local runs: loads stubs/seed.txt into the
// State and generates the media it names (PNG logos in the channel colours, placeholder videos).
package stubs;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;

/**
 * lines finds the seed text (a system-property path, then two classpath resources), and load
 * clears the State and replays that text into it. Each non-blank line not starting with # is split
 * on pipes, with spaces around them trimmed, and its first field picks the record kind. Fields are
 * read by position, so a short line or a bad number fails, and any RuntimeException is rethrown
 * with the line number and raw text. Channel lines also store a generated PNG logo, and video
 * lines whose URL ownPath accepts store placeholder bytes. Every seeded channel is marked
 * approved.
 */
final class Seed {
    private Seed() {}

    /** Seed text: file from -Dstub.seed (default stubs/seed.txt), else classpath /seed.txt or /stubs/seed.txt. */
    static List<String> lines() throws IOException {
        Path p = Paths.get(System.getProperty("stub.seed", "stubs/seed.txt"));
        if (Files.isRegularFile(p)) return Files.readAllLines(p, StandardCharsets.UTF_8);
        for (String r : new String[]{"/seed.txt", "/stubs/seed.txt"}) {
            try (InputStream in = Seed.class.getResourceAsStream(r)) {
                if (in != null) return new String(in.readAllBytes(), StandardCharsets.UTF_8).lines().toList();
            }
        }
        throw new FileNotFoundException("stub seed not found: " + p.toAbsolutePath());
    }

    static void load(State s, List<String> lines) {
        s.clear();
        int n = 0;
        for (String raw : lines) {
            n++;
            String line = raw.strip();
            if (line.isEmpty() || line.startsWith("#")) continue;
            String[] f = line.split("\\s*\\|\\s*", -1);
            try {
                switch (f[0]) {
                    case "setting" -> {
                        if (f[1].equals("registration_amount")) s.registrationAmount = Integer.parseInt(f[2]);
                        else if (f[1].equals("advert")) s.advertPath = f[2];
                    }
                    case "user" -> {
                        State.User u = new State.User();
                        u.device = f[1]; u.contact = f[2]; u.name = f[3];
                        s.users.add(u);
                    }
                    case "channel" -> {
                        State.Channel c = new State.Channel();
                        c.id = Integer.parseInt(f[1]); c.name = f[2]; c.image = f[3]; c.color = f[4]; c.color2 = f[5];
                        c.textcolor = f[6]; c.contact = f[7]; c.email = f[8]; c.website = f[9]; c.owner = f[10];
                        c.payment = f[11].equals("1"); c.fbUrl = f[12]; c.approved = true;
                        s.channels.add(c);
                        s.files.put(c.image, logo(c.color, c.color2));
                    }
                    case "video" -> {
                        State.Video v = new State.Video();
                        v.id = Integer.parseInt(f[1]); v.channel = Integer.parseInt(f[2]); v.title = f[3];
                        v.description = f[4]; v.duration = f[5]; v.url = f[6]; v.category = f[7]; v.type = f[8];
                        v.checked = f[9].equals("1"); v.liveshow = f[10].equals("1"); v.sponsor = f[11].equals("1");
                        v.starttime = f[12]; v.endtime = f[13]; v.views = Integer.parseInt(f[14]);
                        s.videos.add(v);
                        String own = StubServer.ownPath(v.url);
                        if (own != null) s.files.put(own, placeholderVideo(v.title));
                    }
                    case "comment" -> {
                        State.Comment c = new State.Comment();
                        c.id = Integer.parseInt(f[1]); c.video = Integer.parseInt(f[2]); c.name = f[3];
                        c.device = f[4]; c.text = f[5]; c.createdAt = f[6];
                        s.comments.add(c);
                    }
                    case "ticker" -> {
                        State.Ticker t = new State.Ticker();
                        t.id = Integer.parseInt(f[1]); t.channel = Integer.parseInt(f[2]); t.company = f[3];
                        t.message = f[4]; t.status = Integer.parseInt(f[5]); t.createdAt = f[6];
                        s.tickers.add(t);
                    }
                    case "notification" -> {
                        State.Notification x = new State.Notification();
                        x.id = Integer.parseInt(f[1]); x.device = f[2]; x.message = f[3];
                        s.notifications.add(x);
                    }
                    case "access" -> {
                        State.Access a = new State.Access();
                        a.channel = Integer.parseInt(f[1]); a.device = f[2]; a.amount = Double.parseDouble(f[3]);
                        a.paidAt = f[4];
                        s.accesses.add(a);
                    }
                    default -> throw new IllegalArgumentException("unknown record " + f[0]);
                }
            } catch (RuntimeException e) {
                throw new IllegalArgumentException("seed line " + n + ": " + raw, e);
            }
        }
        if (!s.advertPath.isEmpty()) s.files.put(s.advertPath.replaceFirst("^/", ""), placeholderVideo("advert"));
    }

    /** A real 64x64 PNG: main colour with a border in the second colour. */
    static byte[] logo(String color, String color2) {
        BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.decode(color2));
        g.fillRect(0, 0, 64, 64);
        g.setColor(Color.decode(color));
        g.fillRect(6, 6, 52, 52);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }

    /** Placeholder video bytes: an MP4 "ftyp" box followed by a "free" box naming the video. */
    static byte[] placeholderVideo(String name) {
        byte[] text = ("stub video: " + name).getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(out);
        try {
            d.writeInt(24); d.writeBytes("ftypisom"); d.writeInt(0x200); d.writeBytes("isommp41");
            d.writeInt(8 + text.length); d.writeBytes("free"); d.write(text);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }
}
