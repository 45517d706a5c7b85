/*
 * Stand-in for Google Drive, which can't be had here: the part of the Drive v2 REST API that the
 * Google API client sends for DriveHelper's calls, on the JDK's HttpServer, storing files in
 * memory for real: files.list with a q of the form "title = '...' AND 'appdata' in parents",
 * files.get, files.insert and files.update with their content (resumable or multipart upload),
 * and the download of a file's downloadUrl. Each write sets modifiedDate. Any bearer token is
 * accepted. The app is pointed at it by the JVM system property egw.estate.drive=http://host:port/.
 */
package drivestandin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

public class DriveServer {
    private static final Pattern QUERY = Pattern.compile("title = '(.*)' AND '(.*)' in parents");

    /** A stored file: its metadata and content. */
    public static class StoredFile {
        public String id;
        public String title;
        public String mimeType;
        public String parent;
        public String modifiedDate;
        public byte[] content = new byte[0];
    }

    private final HttpServer mServer;
    private final Map<String, StoredFile> mFiles = new LinkedHashMap<>();
    private final Map<String, StoredFile> mUploads = new LinkedHashMap<>();
    private int mNextId = 1;
    private long mLastWrite;

    public DriveServer(int port) throws IOException {
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    /** The root URL for the setting egw.estate.drive. */
    public String getRootUrl() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/";
    }

    public void stop() {
        mServer.stop(0);
    }

    /** The stored file with this title, or null. */
    public synchronized StoredFile find(String title) {
        for (StoredFile file : mFiles.values()) {
            if (file.title.equals(title)) {
                return file;
            }
        }
        return null;
    }

    /** Writes a file's content as another device would, which sets its modifiedDate. */
    public synchronized void write(String title, byte[] content) {
        StoredFile file = find(title);
        file.content = content;
        touch(file);
    }

    public synchronized void clear() {
        mFiles.clear();
    }

    private void touch(StoredFile file) {
        // Each write gets a later time than the one before, even within one millisecond.
        mLastWrite = Math.max(System.currentTimeMillis(), mLastWrite + 1);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        file.modifiedDate = format.format(new Date(mLastWrite));
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            String query = exchange.getRequestURI().getRawQuery();
            String host = "http://" + exchange.getRequestHeaders().getFirst("Host");
            if (method.equals("GET") && path.equals("/drive/v2/files")) {
                // Every match comes back in one page: maxResults and pageToken are ignored and no
                // nextPageToken is sent, unlike Drive, which pages its list results.
                sendJson(exchange, 200, list(param(query, "q"), host));
            } else if (method.equals("GET") && path.startsWith("/drive/v2/files/") && mFiles.containsKey(path.substring(16))) {
                sendJson(exchange, 200, json(mFiles.get(path.substring(16)), host));
            } else if (method.equals("GET") && path.startsWith("/download/") && mFiles.containsKey(path.substring(10))) {
                // The content always goes out as text/csv whatever the stored mimeType, where
                // Drive serves a download with the file's own type.
                send(exchange, 200, mFiles.get(path.substring(10)).content, "text/csv");
            } else if ((method.equals("POST") && path.equals("/upload/drive/v2/files"))
                    || (method.equals("PUT") && path.startsWith("/upload/drive/v2/files/"))) {
                // An id that names no stored file gives a null target here, so the update makes a
                // new file under a fresh id, where Drive's files.update answers 404 for an unknown
                // file.
                StoredFile target = method.equals("POST") ? null : mFiles.get(path.substring(23));
                upload(exchange, target, param(query, "uploadType"), host);
            } else if (method.equals("PUT") && path.startsWith("/upload/session/") && mUploads.containsKey(path.substring(16))) {
                // The whole content must come in this one PUT, which finishes the upload at once;
                // Drive also takes a resumable upload in chunks with Content-Range and answers 308
                // until the last chunk, which this stub doesn't handle.
                StoredFile file = mUploads.remove(path.substring(16));
                store(file, read(exchange));
                sendJson(exchange, 200, json(file, host));
            } else {
                sendJson(exchange, 404, "{\"error\": {\"code\": 404, \"message\": \"Not Found\"}}");
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            sendJson(exchange, 500, "{\"error\": {\"code\": 500, \"message\": \"" + e + "\"}}");
        } finally {
            exchange.close();
        }
    }

    private void upload(HttpExchange exchange, StoredFile target, String uploadType, String host) throws IOException {
        byte[] body = read(exchange);
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if ("multipart".equals(uploadType)) {
            String boundary = "--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", "");
            String[] parts = new String(body, StandardCharsets.ISO_8859_1).split(Pattern.quote(boundary));
            StoredFile file = metadata(target, parts[1].substring(parts[1].indexOf("\r\n\r\n") + 4).trim());
            String media = parts[2].substring(parts[2].indexOf("\r\n\r\n") + 4);
            store(file, media.substring(0, media.length() - 2).getBytes(StandardCharsets.ISO_8859_1));
            sendJson(exchange, 200, json(file, host));
        } else {
            String session = String.valueOf(mNextId++);
            mUploads.put(session, metadata(target, new String(body, StandardCharsets.UTF_8)));
            exchange.getResponseHeaders().set("Location", host + "/upload/session/" + session);
            sendJson(exchange, 200, "{}");
        }
    }

    /** The file the metadata describes: the one updated, or a new one. */
    private StoredFile metadata(StoredFile target, String json) {
        StoredFile file = target != null ? target : new StoredFile();
        if (!json.isEmpty()) {
            JsonObject meta = new JsonParser().parse(json).getAsJsonObject();
            if (meta.has("title")) {
                file.title = meta.get("title").getAsString();
            }
            if (meta.has("mimeType")) {
                file.mimeType = meta.get("mimeType").getAsString();
            }
            if (meta.has("parents") && meta.get("parents").getAsJsonArray().size() > 0) {
                JsonElement parent = meta.get("parents").getAsJsonArray().get(0);
                file.parent = parent.getAsJsonObject().get("id").getAsString();
            }
        }
        return file;
    }

    private void store(StoredFile file, byte[] content) {
        if (file.id == null) {
            file.id = "file" + mNextId++;
            mFiles.put(file.id, file);
        }
        file.content = content;
        touch(file);
    }

    private String list(String q, String host) {
        List<String> items = new ArrayList<>();
        Matcher match = q == null ? null : QUERY.matcher(q);
        for (StoredFile file : mFiles.values()) {
            // Only a q of exactly this form selects anything; any other query, which Drive's
            // fuller search language would accept, lists no files here.
            if (match == null || (match.matches() && file.title.equals(match.group(1)) && match.group(2).equals(file.parent))) {
                items.add(json(file, host));
            }
        }
        return "{\"kind\": \"drive#fileList\", \"items\": [" + String.join(",", items) + "]}";
    }

    private static String json(StoredFile file, String host) {
        return "{\"kind\": \"drive#file\", \"id\": \"" + file.id + "\", \"title\": \"" + file.title
                + "\", \"mimeType\": \"" + file.mimeType + "\", \"modifiedDate\": \"" + file.modifiedDate
                + "\", \"fileSize\": \"" + file.content.length + "\", \"downloadUrl\": \"" + host + "/download/" + file.id
                + "\", \"parents\": [{\"id\": \"" + file.parent + "\"}]}";
    }

    private static String param(String query, String name) {
        if (query != null) {
            for (String pair : query.split("&")) {
                if (pair.startsWith(name + "=")) {
                    return URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8);
                }
            }
        }
        return null;
    }

    /** The request body, unzipped when the client sent it gzip-encoded, as it does. */
    private static byte[] read(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
            in = new GZIPInputStream(in);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }

    private static void sendJson(HttpExchange exchange, int status, String json) throws IOException {
        send(exchange, status, json.getBytes(StandardCharsets.UTF_8), "application/json; charset=UTF-8");
    }

    private static void send(HttpExchange exchange, int status, byte[] body, String type) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }
}
