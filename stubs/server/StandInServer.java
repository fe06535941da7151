/*
 * Stand-in for every server the app talks to, on this machine: the app's own backend (homeurl +
 * *.php and the pages its movie screens read), a YouTube-style data API (/youtube/v3/..., the
 * suggestions at /complete/search), the stream list of one video for the extractor's replacement
 * (/yt/streams) and the media and images. Every reply is computed from the request and from
 * catalogue.json beside this file; media and images are files beside it too. It answers on the
 * port (8642 unless given) and with TLS on the next one, with the self-signed certificate for
 * localhost and 127.0.0.1 in localhost.p12 (made with keytool; the store's password is standin).
 *
 * Run: java -cp <class path with org.json> server.StandInServer <folder of this file> [port]
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Answers every request with one handler, shared by a plain HTTP server and an HTTPS server on the
 * next port, each with its own pool of eight threads. handle merges query and POST form parameters
 * and asks reply for an answer computed from the path. Only when reply gives null does it look for
 * a file under the root folder. Replies come from the catalogue read once at start, and their
 * absolute urls use the http scheme with the request's Host header. Strings starting with "<" go
 * out as HTML, other strings as plain text and JSON as JSON. An unknown path gives 404 and an
 * exception gives 500 with its text.
 */
public class StandInServer {
    private static final int MOVIE_PAGE = 2;

    /** Android's org.json throws checked exceptions, so the item makers are of this type. */
    private interface Item {
        JSONObject of(String id) throws Exception;
    }

    private static final int TV_PAGE = 4;
    private final File root;
    private final int tlsPort;
    private final JSONObject catalogue;

    StandInServer(File root, int tlsPort) throws Exception {
        this.root = root;
        this.tlsPort = tlsPort;
        catalogue = new JSONObject(new String(Files.readAllBytes(new File(root, "catalogue.json").toPath()), StandardCharsets.UTF_8));
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8642;
        StandInServer server = new StandInServer(new File(args[0]), port + 1);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", port + 1), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(server.tls()));
        for (HttpServer http : new HttpServer[]{HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0), https}) {
            http.createContext("/", server::handle);
            http.setExecutor(Executors.newFixedThreadPool(8));
            http.start();
        }
        System.out.println("stand-in server on http://127.0.0.1:" + port + "/ and https://127.0.0.1:" + (port + 1) + "/");
    }

    private SSLContext tls() throws Exception {
        char[] password = "standin".toCharArray();
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(new File(root, "localhost.p12").toPath())) {
            store.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath().substring(1);
            Map<String, List<String>> q = params(exchange.getRequestURI().getRawQuery());
            if ("POST".equals(exchange.getRequestMethod())) {
                q.putAll(params(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            }
            String base = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/";
            Object reply = reply(path, q, base);
            if (reply == null && serveFile(exchange, path)) {
                return;
            }
            if (reply == null) {
                send(exchange, 404, "text/plain", "not found");
            } else if (reply instanceof String && ((String) reply).startsWith("<")) {
                send(exchange, 200, "text/html", (String) reply);
            } else if (reply instanceof String) {
                send(exchange, 200, "text/plain", (String) reply);
            } else {
                send(exchange, 200, "application/json", reply.toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(exchange, 500, "text/plain", String.valueOf(e));
        } finally {
            exchange.close();
        }
    }

    /** A JSONObject, JSONArray or String for the path, or null for a file or an unknown path. */
    private Object reply(String path, Map<String, List<String>> q, String base) throws Exception {
        String query = first(q, "searchQuery");
        switch (path) {
            case "api.php":
                return new JSONObject().put("success", "1").put("bannerID", "").put("fullBannerID", "")
                        .put("listBannerID", "").put("timer", "120000").put("movies", base + "movies.php")
                        .put("bollywoodmovie", base + "movies/new/").put("watchvideomovie", base + "watchvideo/page/")
                        .put("search", base + "movies/new/search?query=").put("watchvideosearch", base + "watchvideo/search?k=")
                        .put("version", catalogue.getString("version")).put("isvarified", "true")
                        .put("isavailable", "false").put("isDownload", "1");
            case "movies.php":
                return movieSources(base);
            case "punjabiSongs.php": case "bollywoodSongs.php": case "hollywoodSongs.php":
            case "punjabiVideos.php": case "bollywoodVideos.php": case "hollywoodVideos.php":
                return categories(path.replace(".php", ""), base);
            case "tvchannels.php":
                return tvChannels(Integer.parseInt(first(q, "currentpage")), base);
            case "tvsearch.php":
                return tvSearch(query, base);
            case "movieslist.php":
            case "newmovies.php":
                return movieList(sourceOf(first(q, "url"), path), Integer.parseInt(query), base);
            case "mixmovies.php":
                return latestPage(Integer.parseInt(first(q, "currentpage")), base);
            case "moviesearch.php":
                return latestSearch(query, base);
            case "redirect.php":
                return stream(movie(idOf(query)), base);
            case "scrap.php":
                return scrap(query, base);
            case "firsturl.php":
                return base + "page/" + idOf(query);
            case "secondurl.php":
            case "searchurl.php":
            case "thirdurl.php":
                return resolve(query, first(q, "url"), base);
            case "WatchvideoApi/movieslist.php":
                return watchList(query, base);
            case "youtube/v3/playlistItems":
                return playlistItems(first(q, "playlistId"), first(q, "pageToken"), size(q), base);
            case "youtube/v3/videos":
                // Any request with a chart parameter lists every catalogue video in catalogue
                // order, whatever the chart's value. The real video API ranks a chart such as
                // mostPopular by popularity.
                return q.containsKey("chart") ? trending(first(q, "pageToken"), size(q), base) : videos(q.get("id"), base);
            case "youtube/v3/search":
                return search(first(q, "q"), first(q, "pageToken"), size(q));
            case "complete/search":
                return suggestions(first(q, "q"));
            case "yt/streams":
                return streams(first(q, "v"), base);
        }
        if (path.startsWith("page/") || path.startsWith("watch/")) {
            // A movie's page: the next step of a resolve chain reads the movie's id from it.
            return "<html><body><div id=\"player\" data-movie=\"" + idOf(path) + "\"></div></body></html>";
        }
        if (path.startsWith("watchvideo/")) {
            return watchPage(path, first(q, "k"));
        }
        return null;
    }

    // ---- the app's backend ----

    private JSONArray movieSources(String base) throws Exception {
        JSONArray sources = new JSONArray();
        for (JSONObject s : objects(catalogue.getJSONArray("movieSources"))) {
            String url = s.has("playlist") ? playlistUrl(s.getString("playlist"), base) : base + "movies/" + s.getString("source");
            sources.put(new JSONObject().put("name", s.getString("name")).put("url", url).put("image", base + "img/category.png"));
        }
        return sources;
    }

    private JSONArray categories(String name, String base) throws Exception {
        JSONArray categories = new JSONArray();
        for (JSONObject c : objects(catalogue.getJSONObject("musicCategories").getJSONArray(name))) {
            categories.put(new JSONObject().put("name", c.getString("name"))
                    .put("url", playlistUrl(c.getString("playlist"), base)).put("image", base + "img/category.png"));
        }
        return categories;
    }

    private static String playlistUrl(String playlist, String base) {
        return base + "youtube/v3/playlistItems?part=snippet&maxResults=5&playlistId=" + playlist + "&pageToken=";
    }

    private JSONObject channel(JSONObject c, String base) throws Exception {
        return new JSONObject().put("title", c.getString("title")).put("url", base + "media/tv/index.m3u8")
                .put("thumbnail", base + "img/channel.png");
    }

    private JSONArray tvChannels(int page, String base) throws Exception {
        List<JSONObject> channels = objects(catalogue.getJSONArray("channels"));
        JSONArray reply = new JSONArray().put((channels.size() + TV_PAGE - 1) / TV_PAGE);
        for (int i = (page - 1) * TV_PAGE; i < Math.min(channels.size(), page * TV_PAGE); i++) {
            reply.put(channel(channels.get(i), base));
        }
        return reply;
    }

    private Object tvSearch(String text, String base) throws Exception {
        JSONArray found = new JSONArray();
        for (JSONObject c : objects(catalogue.getJSONArray("channels"))) {
            if (matches(c.getString("title"), text)) {
                found.put(channel(c, base));
            }
        }
        return found.length() == 0 ? "0 results" : found;
    }

    private List<JSONObject> movies(String source) throws Exception {
        List<JSONObject> movies = new ArrayList<>();
        for (JSONObject m : objects(catalogue.getJSONArray("movies"))) {
            if (m.getString("source").equals(source)) {
                movies.add(m);
            }
        }
        return movies;
    }

    private JSONObject movie(String id) throws Exception {
        return byId("movies", id);
    }

    /** The entry of the catalogue's list with the id, or null. */
    private JSONObject byId(String list, String id) throws Exception {
        for (JSONObject entry : objects(catalogue.getJSONArray(list))) {
            if (entry.getString("id").equals(id)) {
                return entry;
            }
        }
        return null;
    }

    /** movies/<source> names a source; any other url (none, or an outside site) its endpoint's own. */
    private static String sourceOf(String url, String endpoint) {
        Matcher m = Pattern.compile("/movies/(\\w+)").matcher(url == null ? "" : url);
        return m.find() ? m.group(1) : endpoint.equals("newmovies.php") ? (url == null ? "all" : "new") : "web";
    }

    /** movieslist.php counts pages from 0, newmovies.php from 1. */
    private JSONArray movieList(String source, int page, String base) throws Exception {
        List<JSONObject> movies = movies(source);
        int first = source.equals("web") ? page * MOVIE_PAGE : (page - 1) * MOVIE_PAGE;
        JSONArray list = new JSONArray();
        for (int i = Math.max(0, first); i < Math.min(movies.size(), first + MOVIE_PAGE); i++) {
            JSONObject m = movies.get(i);
            list.put(new JSONObject().put("title", m.getString("title")).put("url", base + "movie/" + m.getString("id"))
                    .put("image", base + "img/movie.png"));
        }
        return list;
    }

    /** LatestMovies plays a movie's url as it is, unless the url is on the scraped site. */
    private JSONObject latest(JSONObject m, String base) throws Exception {
        String url = m.optBoolean("scrape") ? "https://www.worldfree4u.ws/" + m.getString("id") : stream(m, base);
        return new JSONObject().put("title", m.getString("title")).put("url", url)
                .put("thumbnail", base + "img/movie.png").put("duration", m.getString("duration"));
    }

    private JSONArray latestPage(int page, String base) throws Exception {
        List<JSONObject> movies = movies("latest");
        JSONArray reply = new JSONArray().put((movies.size() + MOVIE_PAGE - 1) / MOVIE_PAGE);
        for (int i = (page - 1) * MOVIE_PAGE; i < Math.min(movies.size(), page * MOVIE_PAGE); i++) {
            reply.put(latest(movies.get(i), base));
        }
        return reply;
    }

    private Object latestSearch(String text, String base) throws Exception {
        JSONArray found = new JSONArray();
        for (JSONObject m : movies("latest")) {
            if (matches(m.getString("title"), text)) {
                found.put(latest(m, base));
            }
        }
        return found.length() == 0 ? "0 results" : found;
    }

    private static String stream(JSONObject movie, String base) {
        if (movie == null) {
            return "";
        }
        return base + (movie.optBoolean("hls") ? "media/tv/index.m3u8" : "media/video.mp4");
    }

    /** The scraped site's pages: a search gives .ml-item rows, a movie a player script. */
    private String scrap(String url, String base) throws Exception {
        String search = "https://www.worldfree4u.ws/search/";
        if (url.startsWith(search)) {
            StringBuilder html = new StringBuilder("<html><body>");
            for (JSONObject m : movies("all")) {
                if (matches(m.getString("title"), url.substring(search.length()))) {
                    html.append("<div class=\"ml-item\"><a href=\"https://www.worldfree4u.ws/movie/").append(m.getString("id"))
                            .append("\"><img src=\"").append(base).append("img/movie.png\"><h2>")
                            .append(m.getString("title")).append("</h2></a></div>");
                }
            }
            return html.append("</body></html>").toString();
        }
        JSONObject movie = movie(idOf(url));
        if (movie == null) {
            return "<html><body></body></html>";
        }
        return "<html><body><script>player.setup({sources: [{file:\"" + secure(stream(movie, base))
                + "\",label:\"720p\"}]})</script></body></html>";
    }

    /** The scraped players are cut out of pages from the first "https", so they are named on the TLS port. */
    private String secure(String url) {
        return url.replaceFirst("^http://([^/]+):\\d+/", "https://$1:" + tlsPort + "/");
    }

    /**
     * secondurl.php with the movie page alone (FragAllMovies) answers a player script; with the
     * page's url too (the watch screens) it and thirdurl.php answer url=, "not found" or the next
     * page to read.
     */
    private String resolve(String page, String pageUrl, String base) throws Exception {
        Matcher id = Pattern.compile("data-movie=\"(\\w+)\"").matcher(page == null ? "" : page);
        JSONObject movie = id.find() ? movie(id.group(1)) : null;
        if (movie == null) {
            return "";
        }
        if (pageUrl == null) {
            return "<html><body><script>jwplayer().setup({sources:[{file:'" + secure(stream(movie, base))
                    + "',label:'720p'}]});</script></body></html>";
        }
        String resolve = movie.optString("resolve", "direct");
        if (resolve.equals("none")) {
            return "";
        }
        if (resolve.equals("mirror") && pageUrl.endsWith("/0")) {
            return "not found";
        }
        if (resolve.equals("hop") && pageUrl.startsWith(base + "watch/")) {
            return base + "page/" + movie.getString("id");
        }
        return "url=" + stream(movie, base);
    }

    /** The watch site's listing pages, which WatchvideoApi/movieslist.php reads back. */
    private String watchPage(String path, String text) throws Exception {
        StringBuilder html = new StringBuilder("<html><body>");
        List<JSONObject> movies = movies("watch");
        boolean search = path.equals("watchvideo/search");
        int page = search ? 1 : Integer.parseInt(path.substring(path.lastIndexOf('/') + 1));
        int size = search ? movies.size() : MOVIE_PAGE;
        for (int i = (page - 1) * size; i < Math.min(movies.size(), page * size); i++) {
            JSONObject m = movies.get(i);
            if (!search || matches(m.getString("title"), text)) {
                html.append("<div class=\"movie\" data-id=\"").append(m.getString("id")).append(search ? "\" data-search=\"1" : "").append("\"></div>");
            }
        }
        return html.append("</body></html>").toString();
    }

    private JSONArray watchList(String page, String base) throws Exception {
        JSONArray list = new JSONArray();
        Matcher m = Pattern.compile("data-id=\"(\\w+)\"( data-search)?").matcher(page);
        while (m.find()) {
            JSONObject movie = movie(m.group(1));
            list.put(new JSONObject().put("title", movie.getString("title")).put("url", base + "watch/" + movie.getString("id") + "/0")
                    .put("image", "background-image: url('" + base + "img/movie.png')")
                    .put("duration", m.group(2) != null ? "\n\tSearch result\n" : ""));
        }
        return list;
    }

    // ---- the video data API ----

    private JSONObject video(String id) throws Exception {
        return byId("videos", id);
    }

    private static int start(String token) {
        return token == null || token.isEmpty() ? 0 : Integer.parseInt(token.substring(1));
    }

    private static int size(Map<String, List<String>> q) {
        String max = first(q, "maxResults");
        // maxResults is taken as given, with no cap, where the real API refuses values above 50.
        // The default of 5 matches the real API's.
        return max == null ? 5 : Integer.parseInt(max);
    }

    /** The ids from start to start + size, with the token of the next page if there is one. */
    private static JSONObject page(List<String> ids, String token, int size, Item item) throws Exception {
        int start = start(token);
        JSONObject reply = new JSONObject();
        JSONArray items = new JSONArray();
        for (int i = start; i < Math.min(ids.size(), start + size); i++) {
            items.put(item.of(ids.get(i)));
        }
        if (start + size < ids.size()) {
            // Page tokens here are "P" followed by the offset of the next page's first item, while
            // the real API's tokens are opaque strings; start reads the offset back by dropping
            // the first character. Example: with 12 ids, token P5 and size 5, items 5 to 9 are
            // returned and the next token is P10. Token P10 then gives items 10 and 11 with no
            // further token.
            reply.put("nextPageToken", "P" + (start + size));
        }
        return reply.put("items", items);
    }

    private JSONObject playlistItems(String playlist, String token, int size, String base) throws Exception {
        List<String> ids = strings(catalogue.getJSONObject("playlists").getJSONArray(playlist));
        // Each item carries only the video id in snippet.resourceId, whatever part asks for, while
        // the real API fills the snippet with title, thumbnails and more. An unknown playlist id
        // throws and so answers 500, not the real API's 404.
        return page(ids, token, size, id -> new JSONObject().put("snippet", new JSONObject()
                .put("resourceId", new JSONObject().put("kind", "youtube#video").put("videoId", id))));
    }

    private JSONObject detail(JSONObject v, String base) throws Exception {
        JSONObject thumb = new JSONObject().put("url", base + "img/video.png");
        // Every video gets the same fixed publish time, licensedContent true and one image for
        // both thumbnail sizes, whatever the real video's data would be.
        return new JSONObject().put("id", v.getString("id"))
                .put("contentDetails", new JSONObject().put("duration", v.getString("duration")).put("licensedContent", true))
                .put("snippet", new JSONObject().put("publishedAt", "2020-01-01T00:00:00Z").put("title", v.getString("title"))
                        .put("channelTitle", v.getString("channel")).put("liveBroadcastContent", v.optString("live", "none"))
                        .put("thumbnails", new JSONObject().put("default", thumb).put("high", thumb)))
                .put("statistics", new JSONObject().put("viewCount", v.getString("views")).put("likeCount", v.getString("likes")));
    }

    /** Ids come as id=a,b or id=a&id=b; unknown ids are left out. */
    private JSONObject videos(List<String> idParams, String base) throws Exception {
        JSONArray items = new JSONArray();
        for (String param : idParams == null ? List.<String>of() : idParams) {
            for (String id : param.split(",")) {
                JSONObject v = video(id.trim());
                if (v != null) {
                    items.put(detail(v, base));
                }
            }
        }
        return new JSONObject().put("items", items);
    }

    private JSONObject trending(String token, int size, String base) throws Exception {
        List<String> ids = new ArrayList<>();
        for (JSONObject v : objects(catalogue.getJSONArray("videos"))) {
            ids.add(v.getString("id"));
        }
        return page(ids, token, size, id -> detail(video(id), base));
    }

    private JSONObject search(String text, String token, int size) throws Exception {
        List<String> ids = new ArrayList<>();
        for (JSONObject v : objects(catalogue.getJSONArray("videos"))) {
            if (matches(v.getString("title") + " " + v.getString("channel"), text)) {
                ids.add(v.getString("id"));
            }
        }
        // Search items carry only id.kind and id.videoId and no snippet. Every parameter but q,
        // pageToken and maxResults is ignored, unlike the real search endpoint, which returns the
        // parts asked for.
        return page(ids, token, size, id -> new JSONObject().put("id", new JSONObject().put("kind", "youtube#video").put("videoId", id)));
    }

    private JSONArray suggestions(String text) throws Exception {
        JSONArray found = new JSONArray();
        for (JSONObject v : objects(catalogue.getJSONArray("videos"))) {
            if (!text.isEmpty() && matches(v.getString("title"), text)) {
                found.put(v.getString("title").toLowerCase(Locale.ROOT));
            }
        }
        return new JSONArray().put(text).put(found);
    }

    /** The streams of one video for the extractor: itag, height or -1, audio bitrate or -1, ext, url. */
    private JSONObject streams(String id, String base) throws Exception {
        JSONObject v = video(id);
        if (v == null) {
            return null;
        }
        JSONArray formats = new JSONArray();
        if ("live".equals(v.optString("live"))) {
            int[][] hls = {{91, 144, 48}, {92, 240, 48}, {93, 360, 128}, {94, 480, 128}, {95, 720, 256}};
            for (int[] f : hls) {
                formats.put(format(f[0], f[1], f[2], "mp4", base + "media/tv/index.m3u8"));
            }
        } else {
            formats.put(format(17, 144, 24, "3gp", base + "media/video.mp4"))
                    .put(format(36, 240, 32, "3gp", base + "media/video.mp4"))
                    .put(format(18, 360, 96, "mp4", base + "media/video.mp4"))
                    .put(format(22, 720, 192, "mp4", base + "media/video.mp4"))
                    .put(format(140, -1, 128, "m4a", base + "media/audio.m4a"))
                    .put(format(251, -1, 160, "webm", base + "media/audio.m4a"));
        }
        return new JSONObject().put("videoId", id).put("title", v.getString("title"))
                .put("image", base + "img/video.png").put("formats", formats);
    }

    private static JSONObject format(int itag, int height, int abr, String ext, String url) throws Exception {
        return new JSONObject().put("itag", itag).put("height", height).put("abr", abr).put("ext", ext).put("url", url);
    }

    // ---- plumbing ----

    /** Media and images, with byte ranges, at about 160 KB/s, as over a slow network. */
    private boolean serveFile(HttpExchange exchange, String path) throws Exception {
        File file = new File(root, path.startsWith("images/") ? path.replace("images/", "img/") : path);
        if (path.contains("..") || !file.isFile()) {
            return false;
        }
        long length = file.length(), from = 0, to = length - 1;
        String range = exchange.getRequestHeaders().getFirst("Range");
        // Only one range of the form bytes=N- or bytes=N-M is honoured. A suffix range such as
        // bytes=-500, or a list of ranges, fails the match and gets the whole file with 200, where
        // HTTP servers would serve the range asked for.
        Matcher m = Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(range == null ? "" : range);
        boolean partial = m.matches();
        if (partial) {
            from = Long.parseLong(m.group(1));
            to = m.group(2).isEmpty() ? to : Math.min(to, Long.parseLong(m.group(2)));
            exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + length);
        }
        exchange.getResponseHeaders().set("Content-Type", contentType(path));
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        exchange.sendResponseHeaders(partial ? 206 : 200, to - from + 1);
        try (RandomAccessFile in = new RandomAccessFile(file, "r"); OutputStream out = exchange.getResponseBody()) {
            in.seek(from);
            byte[] buffer = new byte[16384];
            for (long left = to - from + 1; left > 0; ) {
                int n = in.read(buffer, 0, (int) Math.min(buffer.length, left));
                out.write(buffer, 0, n);
                left -= n;
                Thread.sleep(100);
            }
        }
        return true;
    }

    private static String contentType(String path) {
        String ext = path.substring(path.lastIndexOf('.') + 1);
        switch (ext) {
            case "mp4": return "video/mp4";
            case "m4a": return "audio/mp4";
            case "m3u8": return "application/vnd.apple.mpegurl";
            case "ts": return "video/mp2t";
            default: return "image/png";
        }
    }

    private static void send(HttpExchange exchange, int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        exchange.getResponseBody().write(bytes);
    }

    private static Map<String, List<String>> params(String raw) {
        Map<String, List<String>> params = new LinkedHashMap<>();
        if (raw != null && !raw.isEmpty()) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
                params.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
            }
        }
        return params;
    }

    private static String first(Map<String, List<String>> params, String key) {
        List<String> values = params.get(key);
        return values == null ? null : values.get(0);
    }

    /** The last path part, without a "/0" or "/1" mirror number. */
    private static String idOf(String url) {
        String id = url.replaceAll("/[01]$", "");
        return id.substring(id.lastIndexOf('/') + 1);
    }

    private static boolean matches(String text, String query) {
        return text.toLowerCase(Locale.ROOT).contains(query.trim().toLowerCase(Locale.ROOT));
    }

    private static List<JSONObject> objects(JSONArray array) throws Exception {
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            list.add(array.getJSONObject(i));
        }
        return list;
    }

    private static List<String> strings(JSONArray array) throws Exception {
        List<String> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            list.add(array.getString(i));
        }
        return list;
    }
}
