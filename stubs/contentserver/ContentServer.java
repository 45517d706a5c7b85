/*
 * Stand-in for the app's content server, which can't be had here: a small HTTP server on the JDK's
 * HttpServer that serves, from the files it holds, the master list of stores
 * (/android/published/master.xml), each language's store XML (built from its catalog, with each
 * file's length and SHA-1 computed from the file) and the files themselves, with Range requests.
 * Run: java contentserver.ContentServer [port] [dir]; the app is pointed at it by the JVM system
 * property egw.estate.server=host:port.
 */
package contentserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

public class ContentServer {
    public static final String CATALOG = "catalog.txt";
    static final String PUBLISHED = "/android/published/";

    private final File mDir;
    private final HttpServer mServer;

    public ContentServer(int port, File dir) throws Exception {
        mDir = dir;
        SampleContent.writeIfMissing(dir);
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    /** host:port, the value of the app's egw.estate.server setting. */
    public String getHostPort() {
        return "127.0.0.1:" + mServer.getAddress().getPort();
    }

    public File getDir() {
        return mDir;
    }

    public void stop() {
        mServer.stop(0);
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        File dir = args.length > 1 ? new File(args[1]) : Files.createTempDirectory("content").toFile();
        ContentServer server = new ContentServer(port, dir);
        System.out.println("content server on http://" + server.getHostPort() + " serving " + dir);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if (path.equals(PUBLISHED + "master.xml")) {
                send(exchange, 200, master().getBytes(StandardCharsets.UTF_8), "text/xml");
                return;
            }
            if (path.startsWith(PUBLISHED) && !path.contains("..")) {
                String[] parts = path.substring(PUBLISHED.length()).split("/", 2);
                File lang = new File(mDir, parts[0]);
                if (parts.length == 2 && parts[1].equals("store.xml") && new File(lang, CATALOG).isFile()) {
                    String host = exchange.getRequestHeaders().getFirst("Host");
                    send(exchange, 200, store(parts[0], "http://" + host).getBytes(StandardCharsets.UTF_8), "text/xml");
                    return;
                }
                File file = parts.length == 2 ? new File(lang, parts[1]) : null;
                if (file != null && file.isFile() && !file.getName().equals(CATALOG)) {
                    sendFile(exchange, file);
                    return;
                }
            }
            send(exchange, 404, "not found".getBytes(StandardCharsets.UTF_8), "text/plain");
        } finally {
            exchange.close();
        }
    }

    private void sendFile(HttpExchange exchange, File file) throws IOException {
        byte[] data = Files.readAllBytes(file.toPath());
        String range = exchange.getRequestHeaders().getFirst("Range");
        String type = file.getName().endsWith(".png") ? "image/png" : "application/octet-stream";
        if (range != null && range.matches("bytes=\\d+-\\d*")) {
            int start = Integer.parseInt(range.substring(6, range.indexOf('-')));
            if (start >= data.length) {
                exchange.getResponseHeaders().set("Content-Range", "bytes */" + data.length);
                send(exchange, 416, new byte[0], type);
                return;
            }
            exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + (data.length - 1) + "/" + data.length);
            byte[] rest = new byte[data.length - start];
            System.arraycopy(data, start, rest, 0, rest.length);
            send(exchange, 206, rest, type);
            return;
        }
        send(exchange, 200, data, type);
    }

    private static void send(HttpExchange exchange, int status, byte[] body, String type) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }

    /** One element per language that has a catalog, holding the hash and path of its store XML. */
    String master() throws IOException {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<languages>\n");
        File[] langs = mDir.listFiles();
        if (langs != null) {
            for (File lang : langs) {
                if (new File(lang, CATALOG).isFile()) {
                    String code = lang.getName();
                    // The hash covers the store XML without its host, so it changes only with content.
                    xml.append("  <").append(code).append(">\n    <hash>")
                            .append(sha1(store(code, "").getBytes(StandardCharsets.UTF_8)))
                            .append("</hash>\n    <url>").append(PUBLISHED).append(code).append("/store.xml</url>\n  </")
                            .append(code).append(">\n");
                }
            }
        }
        return xml.append("</languages>\n").toString();
    }

    /** The store XML of one language, built from its catalog and the files it names. */
    String store(String code, String origin) throws IOException {
        File lang = new File(mDir, code);
        List<String> catalog = Files.readAllLines(new File(lang, CATALOG).toPath(), StandardCharsets.UTF_8);
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<library>\n");
        xml.append("<language>").append(code).append("</language>\n<pubDate>")
                .append(lang.lastModified()).append("</pubDate>\n<items>\n");
        for (String line : catalog) {
            String[] f = line.split("\t");
            if (!f[0].equals("item")) {
                continue;
            }
            xml.append("<item>\n<id>").append(f[1]).append("</id>\n<code>").append(esc(f[2]))
                    .append("</code>\n<title>").append(esc(f[5])).append("</title>\n<type>").append(esc(f[3]))
                    .append("</type>\n<date>").append(f[4]).append("</date>\n<description>").append(esc(f[6]))
                    .append("</description>\n");
            StringBuilder audio = new StringBuilder();
            for (String other : catalog) {
                String[] a = other.split("\t");
                if (a[0].equals("file") && a[1].equals(f[1])) {
                    xml.append(enclosure(lang, code, "", a[2], a[3], "")).append('\n');
                } else if (a[0].equals("audio") && a[1].equals(f[1])) {
                    audio.append(enclosure(lang, code, "", a[3], a[4], " chapter=\"" + a[2] + "\"")).append('\n');
                }
            }
            if (audio.length() > 0) {
                xml.append("<audio>\n").append(audio).append("</audio>\n");
            }
            xml.append("</item>\n");
        }
        xml.append("</items>\n<groups>\n");
        for (String line : catalog) {
            String[] f = line.split("\t");
            if (!f[0].equals("group")) {
                continue;
            }
            xml.append("<group required=\"").append(f[2]).append("\" is_hidden=\"").append(f[3]).append("\">\n<id>")
                    .append(f[1]).append("</id>\n<title>").append(esc(f[4])).append("</title>\n")
                    .append(enclosure(lang, code, origin, f[5], "image/png", "")).append("\n<items>\n");
            for (String id : f[6].split(",")) {
                xml.append("<item id=\"").append(id).append("\"/>\n");
            }
            xml.append("</items>\n</group>\n");
        }
        return xml.append("</groups>\n</library>\n").toString();
    }

    private static String enclosure(File lang, String code, String origin, String name, String type, String extra) throws IOException {
        byte[] data = Files.readAllBytes(new File(lang, name).toPath());
        return "<enclosure url=\"" + origin + PUBLISHED + code + "/" + name + "\" length=\"" + data.length
                + "\" type=\"" + type + "\" hash=\"" + sha1(data) + "\"" + extra + "/>";
    }

    private static String esc(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    public static String sha1(byte[] data) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(data)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
