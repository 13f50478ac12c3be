/*
 * Parses each HttpExchange into a method, a slash-collapsed and decoded path, first header values
 * keyed in lowercase, cookies and parameters, and then carries the handler's Reply back out. Query
 * parameters are read first and the form or multipart body second, so a body value replaces a
 * query value of the same name, and a repeated name keeps only its last value. Reply.send sets the
 * content type, adds the extra headers, passes -1 as the length of an empty body so that no body
 * is sent, and closes the exchange.
 */
package standin.server;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One request as the handlers see it (method, path, parameters from the query and the form or
 * multipart body, cookies, headers) and the reply they build.
 */
final class Exchange {

    final String method;
    final String path;
    /** Query and body parameters; body values win. */
    final Map<String, String> params = new LinkedHashMap<>();
    final Map<String, String> cookies = new LinkedHashMap<>();
    final Map<String, String> headers = new LinkedHashMap<>();
    /** Binary parts of a multipart body, by part name. */
    final Map<String, byte[]> files = new LinkedHashMap<>();

    private Exchange(String method, String path) {
        this.method = method;
        this.path = path;
    }

    String param(String name) {
        String value = params.get(name);
        return value == null ? "" : value;
    }

    int intParam(String name, int fallback) {
        try {
            return Integer.parseInt(param(name).trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    String header(String name) {
        String value = headers.get(name.toLowerCase());
        return value == null ? "" : value;
    }

    static Exchange read(HttpExchange http) throws IOException {
        // "//a/b" (a domain that ends in "/" joined with "/a/b") is served as "/a/b"; the URI
        // class reads such a target as authority "a" and path "/b".
        URI uri = http.getRequestURI();
        String raw = uri.getRawPath() == null ? "/" : uri.getRawPath();
        if (uri.getScheme() == null && uri.getRawAuthority() != null) {
            raw = "/" + uri.getRawAuthority() + raw;
        }
        // A raw target such as /a//b///c becomes /a/b/c here, before decoding, so an encoded
        // %2F%2F is decoded to // and is not collapsed.
        String path = raw.replaceAll("/{2,}", "/");
        Exchange ex = new Exchange(http.getRequestMethod(), decode(path));
        Headers h = http.getRequestHeaders();
        for (Map.Entry<String, List<String>> e : h.entrySet()) {
            if (!e.getValue().isEmpty()) {
                ex.headers.put(e.getKey().toLowerCase(), e.getValue().get(0));
            }
        }
        for (String line : h.getOrDefault("Cookie", new ArrayList<>())) {
            for (String pair : line.split(";")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    ex.cookies.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
                }
            }
        }
        parseForm(http.getRequestURI().getRawQuery(), ex.params);
        byte[] body = readAll(http.getRequestBody());
        String type = ex.header("Content-Type").toLowerCase();
        if (type.startsWith("multipart/form-data")) {
            parseMultipart(body, ex.header("Content-Type"), ex);
        } else if (body.length > 0) {
            parseForm(new String(body, StandardCharsets.UTF_8), ex.params);
        }
        return ex;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    static void parseForm(String raw, Map<String, String> into) {
        if (raw == null || raw.isEmpty()) {
            return;
        }
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(decode(key), decode(value));
        }
    }

    static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    static String encode(String s) {
        try {
            return URLEncoder.encode(s == null ? "" : s, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    /** Text parts go to params, parts with a file name to files. */
    private static void parseMultipart(byte[] body, String contentType, Exchange ex) {
        int at = contentType.indexOf("boundary=");
        if (at < 0) {
            return;
        }
        String boundary = contentType.substring(at + 9).split(";")[0].trim().replace("\"", "");
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                break;
            }
            start += 2; // CRLF after the delimiter
            int next = indexOf(body, delimiter, start);
            if (next < 0) {
                break;
            }
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (headerEnd < 0 || headerEnd > next) {
                break;
            }
            String partHeaders = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
            int contentStart = headerEnd + 4;
            int contentEnd = Math.max(contentStart, next - 2); // CRLF before the delimiter
            byte[] content = new byte[contentEnd - contentStart];
            System.arraycopy(body, contentStart, content, 0, content.length);
            String name = attribute(partHeaders, "name");
            if (name != null) {
                if (attribute(partHeaders, "filename") != null) {
                    ex.files.put(name, content);
                } else {
                    ex.params.put(name, new String(content, StandardCharsets.UTF_8));
                }
            }
            pos = next;
        }
    }

    private static String attribute(String headers, String key) {
        for (String line : headers.split("\r\n")) {
            if (!line.toLowerCase().startsWith("content-disposition")) {
                continue;
            }
            for (String piece : line.split(";")) {
                String p = piece.trim();
                if (p.startsWith(key + "=")) {
                    return p.substring(key.length() + 1).replace("\"", "");
                }
            }
        }
        return null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    // ------------------------------------------------------------------------ replies

    /** What the handler answers: status, type, body and extra headers. */
    static final class Reply {
        int status = 200;
        String contentType = "text/plain; charset=UTF-8";
        byte[] body = new byte[0];
        final List<String[]> headers = new ArrayList<>();

        static Reply json(JsonObject o) {
            Reply r = new Reply();
            r.contentType = "application/json; charset=UTF-8";
            r.body = o.toString().getBytes(StandardCharsets.UTF_8);
            return r;
        }

        static Reply text(String s) {
            Reply r = new Reply();
            r.body = s.getBytes(StandardCharsets.UTF_8);
            return r;
        }

        static Reply bytes(String type, byte[] data) {
            Reply r = new Reply();
            r.contentType = type;
            r.body = data;
            return r;
        }

        /** A small HTML page. {@code body} is HTML already escaped by the caller. */
        static Reply html(String title, String body) {
            Reply r = new Reply();
            r.contentType = "text/html; charset=UTF-8";
            r.body = ("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\">"
                    + "<meta name=\"viewport\" content=\"width=device-width\">"
                    + "<title>" + esc(title) + "</title></head>\n<body>\n<h1>" + esc(title) + "</h1>\n"
                    + body + "\n</body></html>\n").getBytes(StandardCharsets.UTF_8);
            return r;
        }

        static Reply redirect(int status, String location) {
            Reply r = new Reply();
            r.status = status;
            r.headers.add(new String[] {"Location", location});
            return r;
        }

        Reply status(int code) {
            status = code;
            return this;
        }

        Reply header(String name, String value) {
            headers.add(new String[] {name, value});
            return this;
        }

        void send(HttpExchange http) throws IOException {
            Headers h = http.getResponseHeaders();
            h.set("Content-Type", contentType);
            for (String[] header : headers) {
                h.add(header[0], header[1]);
            }
            http.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            if (body.length > 0) {
                try (OutputStream out = http.getResponseBody()) {
                    out.write(body);
                }
            }
            http.close();
        }
    }

    /** HTML escape. */
    static String esc(String s) {
        if (s == null) {
            return "";
        }
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
