// Stand-in for the app's own back end, for tests and local runs: one parsed request
// (query string, url-encoded form or binary-safe multipart/form-data body).
package stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.*;

/**
 * Parses one HttpExchange in the constructor: query-string pairs first, then, for a non-empty
 * body, multipart parts or url-encoded pairs (a JSON body is read but not parsed), so body values
 * replace query values with the same key. Text values go to params and parts with a filename go to
 * files, keyed by field name, with later duplicates winning. Multipart splitting works on raw
 * bytes through indexOf and skipCrlf. get trims, and gives "" for an absent key.
 */
final class Req {
    record Part(String name, String filename, String contentType, byte[] data) {}

    final String method, path;
    final Map<String, String> params = new LinkedHashMap<>();
    final Map<String, Part> files = new LinkedHashMap<>();

    Req(HttpExchange ex) throws IOException {
        method = ex.getRequestMethod().toUpperCase(Locale.ROOT);
        path = ex.getRequestURI().getPath();
        parseForm(ex.getRequestURI().getRawQuery());
        byte[] body = ex.getRequestBody().readAllBytes();
        String type = Optional.ofNullable(ex.getRequestHeaders().getFirst("Content-Type")).orElse("");
        if (body.length == 0) return;
        if (type.toLowerCase(Locale.ROOT).startsWith("multipart/form-data")) parseMultipart(body, type);
        else if (!type.toLowerCase(Locale.ROOT).startsWith("application/json")) parseForm(new String(body, StandardCharsets.UTF_8));
    }

    String get(String key) { return params.getOrDefault(key, "").trim(); }

    private void parseForm(String raw) {
        if (raw == null || raw.isEmpty()) return;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                params.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
            } catch (IllegalArgumentException e) {
                params.put(k, v);
            }
        }
    }

    private void parseMultipart(byte[] body, String type) {
        String boundary = null;
        for (String p : type.split(";")) {
            p = p.trim();
            if (p.toLowerCase(Locale.ROOT).startsWith("boundary=")) boundary = p.substring(9).replace("\"", "");
        }
        if (boundary == null) return;
        byte[] first = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] delim = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = body.length >= first.length && Arrays.equals(Arrays.copyOf(body, first.length), first)
                ? 0 : indexOf(body, delim, 0) + 2; // +2: skip the CRLF before a preamble-ended delimiter
        if (pos < 2 && pos != 0) return;
        int start = pos + first.length;
        while (start + 1 < body.length && !(body[start] == '-' && body[start + 1] == '-')) { // "--" closes
            start = skipCrlf(body, start);
            int next = indexOf(body, delim, start);
            if (next < 0) break;
            readPart(body, start, next);
            start = next + delim.length;
        }
    }

    private void readPart(byte[] body, int start, int end) {
        int hdrEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
        int sep = 4;
        if (hdrEnd < 0 || hdrEnd > end) {
            hdrEnd = indexOf(body, "\n\n".getBytes(StandardCharsets.ISO_8859_1), start);
            sep = 2;
        }
        if (hdrEnd < 0 || hdrEnd > end) return;
        String headers = new String(body, start, hdrEnd - start, StandardCharsets.UTF_8);
        String name = null, filename = null, ctype = "application/octet-stream";
        for (String line : headers.split("\r?\n")) {
            String lower = line.toLowerCase(Locale.ROOT);
            if (lower.startsWith("content-disposition:")) {
                name = attr(line, "name");
                filename = attr(line, "filename");
            } else if (lower.startsWith("content-type:")) ctype = line.substring(13).trim();
        }
        if (name == null) return;
        byte[] data = Arrays.copyOfRange(body, hdrEnd + sep, Math.max(hdrEnd + sep, end));
        if (filename != null) files.put(name, new Part(name, filename, ctype, data));
        else params.put(name, new String(data, StandardCharsets.UTF_8));
    }

    private static String attr(String header, String key) {
        for (String p : header.split(";")) {
            p = p.trim();
            int eq = p.indexOf('=');
            if (eq > 0 && p.substring(0, eq).trim().equalsIgnoreCase(key)) {
                String v = p.substring(eq + 1).trim();
                return v.startsWith("\"") && v.endsWith("\"") && v.length() >= 2 ? v.substring(1, v.length() - 1) : v;
            }
        }
        return null;
    }

    private static int skipCrlf(byte[] b, int i) {
        if (i < b.length && b[i] == '\r') i++;
        if (i < b.length && b[i] == '\n') i++;
        return i;
    }

    static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(0, from); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }
}
