// Stand-in for the app's web service, its GIF/PNG hosts, the 3D-theme service and the S3 bucket: one local HTTP(S) server answering from catalogue.json.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import static java.nio.charset.StandardCharsets.UTF_8;

public class StandInServer implements HttpHandler {
    private static final String API = "/WebService/GIFCreater/";
    private static StandInServer running;
    private volatile Map<String, Object> catalogue;
    private volatile String dropping;

    /** Binds 127.0.0.1:80 and :443 once per JVM with the shipped catalogue; later calls return the running server. */
    public static synchronized StandInServer start() {
        if (running == null) {
            try {
                StandInServer server = new StandInServer();
                server.setCatalogue(null);
                HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
                https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
                for (HttpServer s : new HttpServer[]{HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0), https}) {
                    s.createContext("/", server);
                    s.start();
                }
                running = server;
            } catch (Exception e) {
                throw new IllegalStateException("stand-in server did not start", e);
            }
        }
        return running;
    }

    private static SSLContext sslContext() throws Exception {
        char[] pass = System.getProperty("standin.storepass", "standin").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("standin.keystore", "target/standin.p12"))) {
            keys.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        kmf.init(keys, pass);
        // The first TLS provider: under Robolectric that is Conscrypt, and SunJSSE's server engine then fails
        // (its NamedGroup set-up meets Conscrypt's EC parameters) and resets every connection.
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    /** Replaces the data with a catalogue in the form of catalogue.json; null reloads the shipped file. */
    @SuppressWarnings("unchecked")
    public void setCatalogue(String json) throws IOException {
        if (json == null) {
            json = Files.readString(Path.of(System.getProperty("standin.catalogue", "stubs/standin/catalogue.json")));
        }
        catalogue = (Map<String, Object>) new Json(json).value();
    }

    /** Answers to paths that match the pattern break off halfway, as on a dropped connection; null for none. */
    public void setDropping(String pattern) {
        dropping = pattern;
    }

    @Override
    public void handle(HttpExchange x) throws IOException {
        boolean drop = false;
        try {
            String path = x.getRequestURI().getPath(), host = String.valueOf(x.getRequestHeaders().getFirst("Host"));
            byte[] body = answer(host.replaceFirst(":\\d+$", ""), path, params(new String(x.getRequestBody().readAllBytes(), UTF_8).trim()));
            if (body == null) {
                // Any path or key with no match gets a bodiless 404 here, whereas S3 answers a
                // missing object with an XML error document (NoSuchKey, or AccessDenied with
                // status 403 when the bucket does not allow listing).
                x.sendResponseHeaders(404, -1);
                return;
            }
            x.getResponseHeaders().set("Content-Type", path.endsWith(".gif") ? "image/gif" : path.endsWith(".png") ? "image/png" : "application/json");
            drop = dropping != null && path.matches(dropping);
            // A Range request header is ignored and the whole body always comes with status 200,
            // whereas S3 answers a satisfiable range with 206 and only the requested bytes.
            x.sendResponseHeaders(200, drop ? 0 : body.length);
            x.getResponseBody().write(body, 0, drop ? body.length / 2 : body.length);
            if (drop) {
                // chunked and never closed: the client reads half the answer, then a premature end
                x.getResponseBody().flush();
                throw new IOException("dropped");
            }
        } finally {
            if (!drop) {
                x.close();
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> params(String body) {
        if (body.startsWith("{")) {
            return (Map<String, Object>) new Json(body).value();
        }
        Map<String, Object> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), UTF_8), URLDecoder.decode(pair.substring(eq + 1), UTF_8));
            }
        }
        return form;
    }

    private byte[] answer(String host, String path, Map<String, Object> p) throws IOException {
        Map<String, Object> data = catalogue;
        List<Map<String, Object>> images = list(data, "images"), categories = list(data, "categories"), themes = list(data, "themes");
        String name = path.substring(path.lastIndexOf('/') + 1), id = name.replaceFirst("\\.(gif|png)$", "");
        String folder = path.substring(0, path.length() - name.length());
        if (host.equals("your-s3-bucket-name.s3.amazonaws.com") && folder.equals("/") && name.endsWith(".gif")) {
            // object keys: t<id> thumbnail, p<id> transparent, <id> background
            String kind = id.startsWith("t") || id.startsWith("p") ? id.substring(0, 1) : "", theme = id.substring(kind.length());
            return find(themes, "ID", theme) == null ? null : gif("theme" + theme, kind.equals("t") ? 96 : 240, kind.equals("p"));
        }
        if (folder.equals("/themes/") && name.endsWith(".gif")) {
            return find(themes, "ID", id) == null ? null : gif("theme" + id, 240, false);
        }
        if ((folder.equals("/gifs/small/") || folder.equals("/gifs/big/")) && name.endsWith(".gif")) {
            return id.matches("\\d{1,9}") && Integer.parseInt(id) < images.size() ? gif(id, folder.contains("small") ? 96 : 240, false) : null;
        }
        if (folder.equals("/categories/") && name.endsWith(".png")) {
            return find(categories, "id", id) == null ? null : png("category" + id);
        }
        String category = String.valueOf(p.get("CategoryId"));
        String json;
        switch (path) {
            case API + "GetTotalCountV2.php":
                json = "{\"message\":\"" + images.size() + "\"}";
                break;
            case API + "GetImagesByCategory.php":
                json = imageList(IntStream.range(0, images.size()).filter(i -> inCategory(images.get(i), category)));
                break;
            case API + "GetPopularGIF.php":
                json = imageList(IntStream.range(0, images.size()).filter(i -> num(images.get(i), "views") > 0).boxed()
                        .sorted(Comparator.comparingDouble(i -> -num(images.get(i), "views"))).mapToInt(i -> i));
                break;
            case API + "GetDailyImages.php":
                json = imageList(IntStream.range(0, images.size()).filter(i -> Boolean.TRUE.equals(images.get(i).get("daily"))));
                break;
            case API + "GetSubCategoryList.php":
                json = categories.stream().filter(c -> category.equals(String.valueOf(c.get("parent"))))
                        .map(c -> "{\"id\":" + q(c.get("id")) + ",\"name\":" + q(c.get("name"))
                                + ",\"count\":" + q(images.stream().filter(i -> inCategory(i, String.valueOf(c.get("id")))).count())
                                + ",\"date\":" + q(c.get("date")) + ",\"description\":" + q(c.get("description")) + "}")
                        .collect(Collectors.joining(",", "{\"items\":[", "]}"));
                break;
            case API + "a3DGifts.php":
                json = titles(themes.stream(), false);
                break;
            case API + "a3DDailyGifts.php":
                json = titles(themes.stream().filter(t -> Boolean.TRUE.equals(t.get("daily"))), false);
                break;
            case API + "a3DPopularGifts.php":
                json = titles(themes.stream().filter(t -> num(t, "views") > 0).sorted(Comparator.comparingDouble(t -> -num(t, "views"))), false);
                break;
            case API + "a3DTestGifts.php":
                json = titles(themes.stream().filter(t -> Boolean.TRUE.equals(t.get("test"))), false);
                break;
            case API + "a3DGIFSearch.php":
                String term = String.valueOf(p.getOrDefault("search_term", "")).toLowerCase(Locale.ROOT);
                json = titles(themes.stream().filter(t -> String.valueOf(t.get("Title")).toLowerCase(Locale.ROOT).contains(term)), true);
                break;
            default:
                return null;
        }
        return json.getBytes(UTF_8);
    }

    private static String imageList(IntStream ids) {
        return ids.mapToObj(i -> "{\"ImageID\":\"" + i + "\"}").collect(Collectors.joining(",", "{\"ImageList\":[", "]}"));
    }

    /** A search with no match answers without titleArray. */
    private static String titles(Stream<Map<String, Object>> themes, boolean omitEmpty) {
        List<String> items = themes.map(t -> "{\"ID\":" + q(t.get("ID")) + ",\"Title\":" + q(t.get("Title"))
                + ",\"URL\":" + q("https://gifs.example/themes/" + t.get("ID") + ".gif") + ",\"Flag\":" + q(t.get("Flag")) + "}")
                .collect(Collectors.toList());
        return items.isEmpty() && omitEmpty ? "{}" : "{\"titleArray\":[" + String.join(",", items) + "]}";
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> list(Map<String, Object> data, String key) {
        return (List<Map<String, Object>>) data.getOrDefault(key, List.of());
    }

    private static Map<String, Object> find(List<Map<String, Object>> items, String key, String value) {
        return items.stream().filter(m -> value.equals(String.valueOf(m.get(key)))).findFirst().orElse(null);
    }

    private static boolean inCategory(Map<String, Object> image, String category) {
        return ((List<?>) image.getOrDefault("cats", List.of())).stream().anyMatch(c -> category.equals(String.valueOf(c)));
    }

    private static double num(Map<String, Object> m, String key) {
        return Double.parseDouble(String.valueOf(m.getOrDefault(key, "0")));
    }

    private static String q(Object o) {
        StringBuilder b = new StringBuilder("\"");
        for (char c : String.valueOf(o).toCharArray()) {
            b.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
        }
        return b.append('"').toString();
    }

    private static Color colour(String seed, int frame) {
        return Color.getHSBColor((seed.hashCode() * 0x9E3779B9 >>> 16) / 65536f + frame / 3f, 0.8f, 0.9f);
    }

    /** Three solid frames of 200 ms, looping; with a hole, the middle half of each frame is transparent. */
    private static byte[] gif(String seed, int size, boolean hole) throws IOException {
        ImageWriter writer = ImageIO.getImageWritersByFormatName("gif").next();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ImageOutputStream stream = ImageIO.createImageOutputStream(out)) {
            writer.setOutput(stream);
            writer.prepareWriteSequence(null);
            for (int f = 0; f < 3; f++) {
                Color c = colour(seed, f);
                IndexColorModel palette = new IndexColorModel(8, 2, new byte[]{(byte) c.getRed(), 0},
                        new byte[]{(byte) c.getGreen(), 0}, new byte[]{(byte) c.getBlue(), 0}, 1);
                BufferedImage frame = new BufferedImage(size, size, BufferedImage.TYPE_BYTE_INDEXED, palette);
                for (int y = size / 4; hole && y < size * 3 / 4; y++) {
                    for (int x = size / 4; x < size * 3 / 4; x++) {
                        frame.getRaster().setSample(x, y, 0, 1);
                    }
                }
                IIOMetadata meta = writer.getDefaultImageMetadata(new ImageTypeSpecifier(frame), null);
                String format = meta.getNativeMetadataFormatName();
                IIOMetadataNode root = (IIOMetadataNode) meta.getAsTree(format);
                IIOMetadataNode control = (IIOMetadataNode) root.getElementsByTagName("GraphicControlExtension").item(0);
                control.setAttribute("disposalMethod", "restoreToBackgroundColor");
                control.setAttribute("delayTime", "20");
                control.setAttribute("transparentColorFlag", hole ? "TRUE" : "FALSE");
                control.setAttribute("transparentColorIndex", "1");
                if (f == 0) {
                    IIOMetadataNode apps = new IIOMetadataNode("ApplicationExtensions"), loop = new IIOMetadataNode("ApplicationExtension");
                    loop.setAttribute("applicationID", "NETSCAPE");
                    loop.setAttribute("authenticationCode", "2.0");
                    loop.setUserObject(new byte[]{1, 0, 0});
                    apps.appendChild(loop);
                    root.appendChild(apps);
                }
                meta.setFromTree(format, root);
                writer.writeToSequence(new IIOImage(frame, null, meta), null);
            }
            writer.endWriteSequence();
        }
        writer.dispose();
        return out.toByteArray();
    }

    private static byte[] png(String seed) throws IOException {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        Arrays.fill(((DataBufferInt) image.getRaster().getDataBuffer()).getData(), colour(seed, 0).getRGB());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /** Minimal JSON reader: objects, arrays, strings, true/false/null; numbers stay as their text. */
    private static final class Json {
        private final String s;
        private int i;

        Json(String s) {
            this.s = s;
        }

        Object value() {
            space();
            char c = s.charAt(i);
            if (c == '{' || c == '[') {
                Map<String, Object> map = new LinkedHashMap<>();
                List<Object> list = new ArrayList<>();
                i++;
                space();
                if (s.charAt(i) == (c == '{' ? '}' : ']')) {
                    i++;
                } else {
                    do {
                        if (c == '{') {
                            space();
                            String key = string();
                            space();
                            i++;
                            map.put(key, value());
                        } else {
                            list.add(value());
                        }
                        space();
                    } while (s.charAt(i++) == ',');
                }
                return c == '{' ? map : list;
            }
            if (c == '"') {
                return string();
            }
            int start = i;
            while (i < s.length() && ",]} \t\r\n".indexOf(s.charAt(i)) < 0) {
                i++;
            }
            String word = s.substring(start, i);
            return word.equals("true") ? Boolean.TRUE : word.equals("false") ? Boolean.FALSE : word.equals("null") ? null : word;
        }

        private String string() {
            StringBuilder b = new StringBuilder();
            char c;
            i++;
            while ((c = s.charAt(i++)) != '"') {
                if (c == '\\') {
                    c = s.charAt(i++);
                    if (c == 'u') {
                        c = (char) Integer.parseInt(s.substring(i, i + 4), 16);
                        i += 4;
                    } else {
                        c = c == 'n' ? '\n' : c == 't' ? '\t' : c == 'r' ? '\r' : c == 'b' ? '\b' : c == 'f' ? '\f' : c;
                    }
                }
                b.append(c);
            }
            return b.toString();
        }

        private void space() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
                i++;
            }
        }
    }
}
