/*
 * Stand-in for the comic web API the app calls (search, comic detail, chapter picture lists) and
 * for the picture and cover images those answers point at. It serves the small catalogue in
 * catalogue.json beside it. Meant to be used as the JVM's HTTP proxy (http.proxyHost/proxyPort), so
 * requests arrive with absolute URIs; answers go by path and query, whatever the host.
 */
package comicapi;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class ComicApiServer {

    static class Catalogue {
        String imageHost;
        int pageSize;
        int[] picSize, coverSize, oriSize;
        List<ComicEntry> comics;
    }

    static class ComicEntry {
        int id;
        String name, author, authorId, description;
        long updated;
        List<ChapterEntry> chapters;
    }

    static class ChapterEntry {
        int id;
        String name;
        int pics;
        boolean free = true;
    }

    private static final Pattern COVER = Pattern.compile("/(cover|ori)/(\\d+)_(\\d+)x(\\d+)\\.jpg");
    private static final Pattern PIC = Pattern.compile("/pic/(\\d+)/(\\d+)/(\\d+)_(\\d+)x(\\d+)\\.jpg");
    // Seven-segment masks (bit 0 = top, clockwise, bit 6 = middle) for the digits 0-9.
    private static final int[] SEGMENTS = {0x3F, 0x06, 0x5B, 0x4F, 0x66, 0x6D, 0x7D, 0x07, 0x7F, 0x6F};

    private final Catalogue catalogue;
    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();

    private ComicApiServer() throws IOException {
        System.setProperty("java.awt.headless", "true");
        try (Reader r = new InputStreamReader(
                ComicApiServer.class.getResourceAsStream("/comicapi/catalogue.json"), StandardCharsets.UTF_8)) {
            catalogue = new Gson().fromJson(r, Catalogue.class);
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.setExecutor(executor);
    }

    /** Binds 127.0.0.1 on a free port and starts serving. */
    public static ComicApiServer start() {
        try {
            ComicApiServer s = new ComicApiServer();
            s.server.start();
            return s;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) {
        System.out.println("comic API stand-in on port " + start().port());
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            URI uri = ex.getRequestURI();
            String path = uri.getPath() == null ? "" : uri.getPath();
            Map<String, String> q = query(uri.getRawQuery());
            Matcher m;
            if (path.equals("/v3/app/android/phone/search/rslist")) {
                json(ex, search(q.getOrDefault("q", ""), toInt(q.get("page"))));
            } else if (path.equals("/v3/app/android/phone/comic/detail_static")) {
                json(ex, detail(comic(toInt(q.get("comicid")))));
            } else if (path.equals("/image/list")) {
                json(ex, pics(toInt(q.get("comicId")), toInt(q.get("chapterId"))));
            } else if ((m = COVER.matcher(path)).matches() && comic(toInt(m.group(2))) != null) {
                image(ex, m.group(2), toInt(m.group(3)), toInt(m.group(4)));
            } else if ((m = PIC.matcher(path)).matches()
                    && chapter(toInt(m.group(1)), toInt(m.group(2))) != null
                    && toInt(m.group(3)) < chapter(toInt(m.group(1)), toInt(m.group(2))).pics) {
                image(ex, m.group(1) + " " + m.group(2) + " " + m.group(3), toInt(m.group(4)), toInt(m.group(5)));
            } else {
                send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } finally {
            ex.close();
        }
    }

    private JsonObject search(String keyword, int page) {
        JsonArray hits = new JsonArray();
        for (ComicEntry c : catalogue.comics) {
            if (c.name.contains(keyword) || c.author.contains(keyword) || c.description.contains(keyword)) {
                hits.add(comicJson(c));
            }
        }
        JsonArray list = new JsonArray();
        for (int i = (Math.max(page, 1) - 1) * catalogue.pageSize;
             i < hits.size() && list.size() < catalogue.pageSize; i++) {
            list.add(hits.get(i));
        }
        JsonObject returnData = new JsonObject();
        returnData.addProperty("comicNum", hits.size());
        returnData.add("comicList", list);
        return root(returnData);
    }

    private JsonObject detail(ComicEntry c) {
        if (c == null) return root(null);
        JsonArray chapters = new JsonArray();
        for (int i = 0; i < c.chapters.size(); i++) {
            ChapterEntry ch = c.chapters.get(i);
            JsonObject o = new JsonObject();
            // Chapter times are made up in this stub: each chapter is dated one week (604800 s)
            // before the next, and the last one gets the comic's updated time. For example, with
            // three chapters and updated U, the first chapter gets U − 1209600, the second U −
            // 604800 and the third U. Release and pass time are always equal.
            String time = String.valueOf(c.updated - (c.chapters.size() - 1 - i) * 604800L);
            o.addProperty("name", ch.name);
            o.addProperty("image_total", String.valueOf(ch.pics));
            o.addProperty("chapter_id", String.valueOf(ch.id));
            // Every chapter gets the fixed type "0" in this stub.
            o.addProperty("type", "0");
            o.addProperty("release_time", time);
            o.addProperty("pass_time", time);
            o.addProperty("is_free", ch.free ? "0" : "1");
            chapters.add(o);
        }
        JsonObject returnData = new JsonObject();
        returnData.add("comic", comicJson(c));
        returnData.add("chapter_list", chapters);
        return root(returnData);
    }

    private JsonObject pics(int comicId, int chapterId) {
        ChapterEntry ch = chapter(comicId, chapterId);
        JsonObject root = new JsonObject();
        JsonObject data = new JsonObject();
        root.addProperty("success", ch != null);
        root.addProperty("code", ch != null ? 1 : 0);
        root.addProperty("tips", ch != null ? "" : "章节不存在");
        root.add("data", data);
        if (ch == null) return root;
        JsonArray list = new JsonArray();
        int w = catalogue.picSize[0], h = catalogue.picSize[1];
        for (int i = 0; i < ch.pics; i++) {
            JsonObject p = new JsonObject();
            // Picture ids are computed here rather than read from stored data: chapterId × 10 +
            // index + 1. For example, the third picture (index 2) of chapter 5 gets 53.
            p.addProperty("imageId", chapterId * 10 + i + 1);
            p.addProperty("comicId", comicId);
            p.addProperty("chapterId", chapterId);
            p.addProperty("width", w);
            p.addProperty("height", h);
            p.addProperty("location", catalogue.imageHost + "/pic/" + comicId + "/" + chapterId + "/" + i
                    + "_" + w + "x" + h + ".jpg");
            list.add(p);
        }
        data.add("list", list);
        return root;
    }

    private JsonObject comicJson(ComicEntry c) {
        ChapterEntry last = c.chapters.get(c.chapters.size() - 1);
        JsonObject o = new JsonObject();
        o.addProperty("comic_id", c.id);
        o.addProperty("name", c.name);
        o.addProperty("nickname", c.author);
        o.addProperty("description", c.description);
        o.addProperty("cover", imageUrl("cover", c.id, catalogue.coverSize));
        o.addProperty("ori", imageUrl("ori", c.id, catalogue.oriSize));
        o.addProperty("chapter_num", c.chapters.size());
        o.addProperty("last_update_time", c.updated);
        o.addProperty("last_update_chapter_id", last.id);
        o.addProperty("last_update_chapter_name", last.name);
        JsonObject author = new JsonObject();
        author.addProperty("id", c.authorId);
        author.addProperty("name", c.author);
        o.add("author", author);
        return o;
    }

    private String imageUrl(String kind, int id, int[] size) {
        return catalogue.imageHost + "/" + kind + "/" + id + "_" + size[0] + "x" + size[1] + ".jpg";
    }

    private static JsonObject root(JsonObject returnData) {
        JsonObject data = new JsonObject();
        data.addProperty("stateCode", returnData != null ? 1 : 0);
        data.addProperty("message", returnData != null ? "成功" : "漫画不存在");
        if (returnData != null) data.add("returnData", returnData);
        JsonObject root = new JsonObject();
        root.addProperty("code", 1);
        root.add("data", data);
        return root;
    }

    private ComicEntry comic(int id) {
        for (ComicEntry c : catalogue.comics) if (c.id == id) return c;
        return null;
    }

    private ChapterEntry chapter(int comicId, int chapterId) {
        ComicEntry c = comic(comicId);
        if (c != null) for (ChapterEntry ch : c.chapters) if (ch.id == chapterId) return ch;
        return null;
    }

    /** A JPEG of diagonal stripes in colours from the ids, the ids drawn on it, and some noise. */
    private static void image(HttpExchange ex, String text, int w, int h) throws IOException {
        if (w < 1 || h < 1 || w > 2000 || h > 2000) {
            send(ex, 404, "text/plain", "bad size".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String digits = text.replace(" ", "");
        // Each picture is generated from its ids instead of being a real scan, so the same URL
        // always gives the same stripes, digits and noise. The seed is the ids' digits run
        // together, cut to 18 digits so it still fits in a long. For example, picture 2 of chapter
        // 5 in comic 7 gives "7 5 2", which seeds 752, while the cover of comic 7 seeds 7.
        long seed = Long.parseLong(digits.length() > 18 ? digits.substring(0, 18) : digits);
        Random random = new Random(seed);
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        Color a = Color.getHSBColor((seed % 360) / 360f, 0.5f, 0.9f);
        Color b = Color.getHSBColor(((seed * 7) % 360) / 360f, 0.7f, 0.5f);
        for (int x = -h; x < w; x += 20) {
            g.setColor((x / 20) % 2 == 0 ? a : b);
            g.fillPolygon(new int[]{x, x + 20, x + 20 + h, x + h}, new int[]{0, 0, h, h}, 4);
        }
        int s = Math.max(4, Math.min(w / (text.length() + 2), h / 4)), t = Math.max(2, s / 5);
        g.setColor(Color.WHITE);
        for (int i = 0; i < text.length(); i++) {
            int mask = text.charAt(i) == ' ' ? 0 : SEGMENTS[text.charAt(i) - '0'], x = s / 2 + i * s + i * t / 2, y = h / 2 - s;
            int[][] rects = {{x, y, s, t}, {x + s - t, y, t, s}, {x + s - t, y + s, t, s},
                    {x, y + 2 * s - t, s, t}, {x, y + s, t, s}, {x, y, t, s}, {x, y + s - t / 2, s, t}};
            for (int k = 0; k < 7; k++) {
                if ((mask >> k & 1) != 0) g.fillRect(rects[k][0], rects[k][1], rects[k][2] - t / 2, rects[k][3]);
            }
        }
        g.dispose();
        for (int i = 0; i < w * h / 200; i++) img.setRGB(random.nextInt(w), random.nextInt(h), random.nextInt());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "jpg", out);
        send(ex, 200, "image/jpeg", out.toByteArray());
    }

    private static void json(HttpExchange ex, JsonObject body) throws IOException {
        send(ex, 200, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> map = new HashMap<>();
        if (raw == null) return map;
        for (String pair : raw.split("&")) {
            int i = pair.indexOf('=');
            if (i > 0) map.put(URLDecoder.decode(pair.substring(0, i), "UTF-8"),
                    URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
        }
        return map;
    }

    private static int toInt(String s) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
