package standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the product's content server (the real one cannot be had): a small HTTP server on
 * 127.0.0.1:8089 whose context /api/ is the app's base_url. It serves the profile, paged covers,
 * editions (full or preview by what the user owns), drawn page images and widget files from the
 * {@link DataSet} it builds at start, and handles accounts, login, vouchers, search, purchase
 * receipts, restores, subscription cancellation, push tokens and pings. The user is found by the
 * X-Auth-Token header. Known data: voucher {@value DataSet#VOUCHER_CODE}, user
 * {@value DataSet#USER_EMAIL} / {@value DataSet#USER_PASSWORD}.
 */
public final class ContentServer {

    public static final int PORT = 8089;
    public static final String BASE_URL = "http://127.0.0.1:" + PORT + "/api/";
    private static final String CONTEXT = "/api/";
    private static final String HEADER_AUTH_TOKEN = "X-Auth-Token";
    private static final String RUNNING_SERVER_KEY = "standin.ContentServer.running";
    private static final String JSON = "application/json; charset=utf-8";
    private static final int MAX_BODY = 1 << 20, MAX_WIDTH = 2000;
    private static final Pattern FILE = Pattern.compile("files/(covers|pages|widgets)/[a-z]+_(\\d+)\\.(jpg|mp3|mp4|zip)");
    private static final Pattern WEB_PAGE = Pattern.compile("files/web/([\\w-]+)\\.html");

    private static ContentServer sInstance;

    private final HttpServer mHttpServer;
    private final ExecutorService mExecutor;
    private final DataSet mData = new DataSet(BASE_URL);
    private final Gson mGson = new GsonBuilder().disableHtmlEscaping().create();
    private final Map<String, byte[]> mFiles = new ConcurrentHashMap<>();
    private final Map<String, List<String>> mPostedBodies = new ConcurrentHashMap<>();

    private static final class Reply {
        final int mStatus; final String mType; final byte[] mBody; final boolean mHasETag;

        Reply(int status, String type, byte[] body, boolean hasETag) {
            mStatus = status; mType = type; mBody = body; mHasETag = hasETag;
        }
    }

    private ContentServer() throws IOException {
        System.setProperty("java.awt.headless", "true");
        mHttpServer = bind();
        mExecutor = Executors.newFixedThreadPool(4, runnable -> {
            Thread thread = new Thread(runnable, "standin-content-server");
            thread.setDaemon(true);
            return thread;
        });
        mHttpServer.setExecutor(mExecutor);
        mHttpServer.createContext(CONTEXT, this::handle);
        mHttpServer.start();
        System.getProperties().put(RUNNING_SERVER_KEY, mHttpServer);
    }

    /**
     * A server left running by another class loader of this JVM (e.g. an earlier Robolectric
     * sandbox) is stopped so this one, with fresh data, takes the port.
     */
    private static HttpServer bind() throws IOException {
        InetSocketAddress address = new InetSocketAddress("127.0.0.1", PORT);
        try {
            return HttpServer.create(address, 0);
        } catch (BindException e) {
            Object running = System.getProperties().remove(RUNNING_SERVER_KEY);
            if (!(running instanceof HttpServer)) {
                throw e;
            }
            ((HttpServer) running).stop(0);
            return HttpServer.create(address, 0);
        }
    }

    /** Starts the server once; later calls return the running instance. */
    public static synchronized ContentServer start() throws IOException {
        if (sInstance == null) {
            sInstance = new ContentServer();
        }
        return sInstance;
    }

    /** Stops the running server, if any; the next start builds a fresh data set. */
    public static synchronized void stop() {
        if (sInstance != null) {
            System.getProperties().remove(RUNNING_SERVER_KEY, sInstance.mHttpServer);
            sInstance.mHttpServer.stop(0);
            sInstance.mExecutor.shutdownNow();
            sInstance = null;
        }
    }

    public String getBaseUrl() {
        return BASE_URL;
    }

    /** The bodies POSTed to a path below base_url (e.g. "ping", "push_tokens"), oldest first. */
    public List<String> getPostedBodies(String path) {
        List<String> bodies = mPostedBodies.get(path);
        return bodies == null ? Collections.<String>emptyList() : new ArrayList<>(bodies);
    }

    public static void main(String[] args) throws IOException {
        start();
        System.out.println("Stand-in content server at " + BASE_URL);
    }

    // region HTTP

    private void handle(HttpExchange exchange) {
        try {
            String path = exchange.getRequestURI().getPath().substring(CONTEXT.length());
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            String token = exchange.getRequestHeaders().getFirst(HEADER_AUTH_TOKEN);
            Reply reply;
            if ("POST".equals(exchange.getRequestMethod())) {
                String body = new String(readBody(exchange.getRequestBody()), StandardCharsets.UTF_8);
                mPostedBodies.computeIfAbsent(path, key -> new CopyOnWriteArrayList<String>()).add(body);
                synchronized (mData) {
                    reply = post(path, body, token);
                }
            } else if (path.startsWith("files/")) {
                reply = file(path, parseInt(query.get("width"), 0));
            } else {
                synchronized (mData) {
                    reply = get(path, query, token);
                }
            }
            send(exchange, reply);
        } catch (Exception e) {
            try {
                send(exchange, error(500, "server_error", String.valueOf(e)));
            } catch (IOException ignored) {
                // the answer had begun already
            }
        } finally {
            exchange.close();
        }
    }

    private static byte[] readBody(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        while (out.size() < MAX_BODY && (read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }

    /** Profile and covers carry an ETag of their body; a matching If-None-Match gets 304. */
    private void send(HttpExchange exchange, Reply reply) throws IOException {
        if (reply.mHasETag) {
            String eTag = "\"" + DataSet.sha1(new String(reply.mBody, StandardCharsets.ISO_8859_1)) + "\"";
            exchange.getResponseHeaders().set("ETag", eTag);
            if (eTag.equals(exchange.getRequestHeaders().getFirst("If-None-Match"))) {
                exchange.sendResponseHeaders(304, -1);
                return;
            }
        }
        exchange.getResponseHeaders().set("Content-Type", reply.mType);
        exchange.sendResponseHeaders(reply.mStatus, reply.mBody.length);
        OutputStream out = exchange.getResponseBody();
        out.write(reply.mBody);
        out.close();
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int equals = pair.indexOf('=');
                if (equals > 0) {
                    query.put(pair.substring(0, equals), pair.substring(equals + 1));
                }
            }
        }
        return query;
    }

    private static int parseInt(String value, int fallback) {
        try {
            return value == null ? fallback : Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private Reply json(int status, Object body) {
        return new Reply(status, JSON, mGson.toJson(body).getBytes(StandardCharsets.UTF_8), false);
    }

    private Reply jsonWithETag(Object body) {
        return new Reply(200, JSON, mGson.toJson(body).getBytes(StandardCharsets.UTF_8), true);
    }

    private Reply error(int status, String error, String message) {
        return json(status, DataSet.obj("error", error, "message", message));
    }

    // endregion

    // region GET

    private Reply get(String path, Map<String, String> query, String token) {
        DataSet.Account account = token == null ? null : mData.mSessions.get(token);
        String[] parts = path.split("/");
        int page = parseInt(query.get("page"), 1);
        if (path.isEmpty()) {
            return jsonWithETag(mData.profileJson(account));
        } else if (path.equals("account")) {
            return account == null ? error(401, "unknown_token", "No user for this auth token")
                    : json(200, mData.userJson(token, account));
        } else if (path.equals("covers")) {
            return coversPage(mData.mIssues, BASE_URL + "covers", page, account);
        } else if (parts.length == 2 && parts[0].equals("covers")) {
            DataSet.Issue issue = mData.findIssue(parseInt(parts[1], -1));
            return issue == null ? notFound(path) : json(200, mData.coverJson(issue, account));
        } else if (parts.length == 3 && parts[0].equals("categories") && parts[2].equals("covers")) {
            DataSet.Category category = mData.findCategory(parseInt(parts[1], -1));
            return category == null ? notFound(path) : coversPage(mData.issuesOf(category.mId),
                    BASE_URL + "categories/" + category.mId + "/covers", page, account);
        } else if (parts.length == 2 && parts[0].equals("editions")) {
            DataSet.Issue issue = mData.findIssue(parseInt(parts[1], -1));
            return issue == null ? notFound(path) : json(200, DataSet.obj("edition_json_url", BASE_URL + "editions/"
                    + issue.mId + "/json/" + mData.grantKey(token, issue, mData.owns(account, issue))));
        } else if (parts.length == 4 && parts[0].equals("editions") && parts[2].equals("json")) {
            long[] grant = mData.mGrants.get(parts[3]);
            return grant == null || grant[0] != parseInt(parts[1], -1) ? notFound(path)
                    : json(200, mData.editionJson(mData.findIssue(grant[0]), grant[1] == 1));
        }
        return notFound(path);
    }

    private Reply coversPage(List<DataSet.Issue> issues, String selfUrl, int page, DataSet.Account account) {
        Map<String, Object> container = mData.coversContainerJson(issues, selfUrl, page, account);
        return page < 1 || page > (Integer) container.get("total_pages") ? notFound(selfUrl) : jsonWithETag(container);
    }

    private Reply notFound(String path) {
        return error(404, "not_found", "Nothing at " + path);
    }

    // endregion

    // region files

    private Reply file(String path, int width) throws IOException {
        String key = path + "?" + width;
        byte[] bytes = mFiles.get(key);
        if (bytes == null) {
            synchronized (mData) {
                bytes = makeFile(path, Math.min(width, MAX_WIDTH));
            }
            if (bytes == null) {
                return notFound(path);
            }
            mFiles.put(key, bytes);
        }
        String type = path.endsWith(".jpg") ? "image/jpeg" : path.endsWith(".png") ? "image/png"
                : path.endsWith(".mp3") ? "audio/mpeg" : path.endsWith(".mp4") ? "video/mp4"
                : path.endsWith(".zip") ? "application/zip" : "text/html; charset=utf-8";
        return new Reply(200, type, bytes, false);
    }

    private byte[] makeFile(String path, int width) throws IOException {
        if (path.equals("files/icon.png")) {
            return Media.picture("png", 96, 96, Color.getHSBColor(0.6f, 0.5f, 0.9f), new int[0][], width, "K");
        }
        Matcher web = WEB_PAGE.matcher(path);
        if (web.matches()) {
            return Media.html(web.group(1), "A stand-in web page.").getBytes(StandardCharsets.UTF_8);
        }
        Matcher file = FILE.matcher(path);
        if (!file.matches()) {
            return null;
        }
        long id = Long.parseLong(file.group(2));
        String kind = file.group(1), suffix = file.group(3);
        if (kind.equals("covers") && suffix.equals("jpg")) {
            DataSet.Issue issue = mData.findIssue(id);
            return issue == null ? null : Media.picture("jpg", 300, 400, colour(issue, 0), new int[0][], width,
                    issue.mCategory.mName, issue.mTitle, DataSet.formatDate(issue.mPublishedAt).substring(0, 10));
        }
        if (kind.equals("pages") && suffix.equals("jpg")) {
            DataSet.PageData page = mData.findPage(id);
            return page == null ? null : pageImage(page, width);
        }
        DataSet.WidgetData widget = kind.equals("widgets") ? mData.findWidget(id) : null;
        if (widget == null || !widget.mContent.endsWith(path)) {
            return null;
        }
        return suffix.equals("jpg") ? Media.picture("jpg", 480, 260, colour(widget.mPage.mIssue, 2), new int[0][],
                width, "Picture", widget.mDescription) : suffix.equals("mp3") ? Media.mp3()
                : suffix.equals("mp4") ? Media.mp4() : Media.htmlZip(widget.mDescription);
    }

    private byte[] pageImage(DataSet.PageData page, int width) throws IOException {
        int[][] boxes = new int[page.mWidgets.size()][];
        for (int i = 0; i < boxes.length; i++) {
            boxes[i] = page.mWidgets.get(i).mRect;
        }
        return Media.picture("jpg", DataSet.PAGE_WIDTH, DataSet.PAGE_HEIGHT, colour(page.mIssue, page.mPosition),
                boxes, width, String.valueOf(page.mPosition), page.mIssue.mTitle, "Page " + page.mPosition);
    }

    private static Color colour(DataSet.Issue issue, int shade) {
        return Color.getHSBColor(issue.mCategory.mHue, 0.35f + 0.05f * (issue.mId % 3), 0.95f - 0.05f * (shade % 5));
    }

    // endregion

    // region POST

    private Reply post(String path, String body, String token) {
        DataSet.Account account = token == null ? null : mData.mSessions.get(token);
        JsonElement json = parseJson(body);
        if (path.equals("account")) {
            DataSet.Account created = mData.newAccount();
            created.mDeviceId = DataSet.string(json, "device_id");
            String newToken = mData.newSession(created);
            return json(201, mData.userJson(newToken, created));
        } else if (path.equals("search")) {
            String phrase = DataSet.string(json, "query");
            return phrase == null || phrase.trim().isEmpty() ? error(422, "invalid_query", "Empty search phrase")
                    : json(200, mData.searchJson(phrase.trim(), account));
        } else if (path.equals("ping")) {
            return json(200, DataSet.obj());
        } else if (path.equals("login")) {
            return login(json, token);
        } else if (account == null) {
            return error(401, "unknown_token", "No user for this auth token");
        } else if (path.equals("registration")) {
            return register(json, token, account);
        } else if (path.equals("logout")) {
            DataSet.Account anonymous = mData.newAccount();
            anonymous.mDeviceId = DataSet.string(json, "device_id");
            mData.mSessions.put(token, anonymous);
            return json(200, mData.userJson(token, anonymous));
        } else if (path.equals("vouchers")) {
            String code = DataSet.string(json, "code");
            Long editionId = code == null ? null : mData.mVouchers.get(code.trim().toUpperCase());
            if (editionId == null) {
                return error(404, "voucher_not_found", "Unknown voucher code");
            }
            account.mEditionIds.add(editionId);
            return json(201, mData.coverJson(mData.findIssue(editionId), account));
        } else if (path.equals("push_tokens")) {
            account.mPushTokens.add(DataSet.string(json, "token"));
            return json(201, DataSet.obj());
        } else if (path.matches("(purchases|subscriptions|restores)/(google|amazon)")) {
            return receipt(path, body, token, account);
        } else if (path.matches("subscriptions/\\d+/cancellation")) {
            long id = Long.parseLong(path.split("/")[1]);
            for (DataSet.Sub sub : account.mSubs) {
                if (sub.mId == id) {
                    sub.mIsCancelled = true;
                    return json(200, mData.userJson(token, account));
                }
            }
        }
        return notFound(path);
    }

    private static JsonElement parseJson(String body) {
        try {
            return JsonParser.parseString(body);
        } catch (RuntimeException e) {
            return null;
        }
    }

    private Reply login(JsonElement json, String token) {
        DataSet.Account account = mData.findAccountByEmail(DataSet.string(json, "email"));
        String password = DataSet.string(json, "password");
        if (account == null || account.mIsAnonymous || password == null || !password.equals(account.mPassword)) {
            return error(401, "invalid_credentials", "Wrong email or password");
        }
        if (token == null || !mData.mSessions.containsKey(token)) {
            token = mData.newSession(account);
        }
        mData.mSessions.put(token, account);
        return json(200, mData.userJson(token, account));
    }

    private Reply register(JsonElement json, String token, DataSet.Account account) {
        String email = DataSet.string(json, "email"), password = DataSet.string(json, "password");
        if (email == null || email.trim().isEmpty() || password == null || password.isEmpty()) {
            return error(422, "invalid_user", "Email and password are needed");
        }
        DataSet.Account existing = mData.findAccountByEmail(email.trim());
        if (existing != null && existing != account) {
            return error(409, "email_taken", "This email is already registered");
        }
        account.mEmail = email.trim();
        account.mPassword = password;
        account.mIsAnonymous = false;
        return json(201, mData.userJson(token, account));
    }

    /**
     * Purchase, subscription and restore receipts: every product id of the data set named anywhere
     * in the body is recorded for the user (the receipt's shape is the store's own).
     */
    private Reply receipt(String path, String body, String token, DataSet.Account account) {
        boolean isRestore = path.startsWith("restores"), isAmazon = path.endsWith("amazon");
        int found = 0;
        if (!path.startsWith("subscriptions")) {
            for (DataSet.Issue issue : mData.mIssues) {
                if (!issue.mIsFree && names(body, "edition_" + issue.mId)) {
                    account.mEditionIds.add(issue.mId);
                    found++;
                }
            }
        }
        if (!path.startsWith("purchases")) {
            for (DataSet.SubType type : mData.mSubTypes) {
                if (names(body, type.mProductId)) {
                    if (!hasRunningSubscription(account, type)) {
                        mData.addSubscription(account, type, isAmazon ? DataSet.STORE_AMAZON : DataSet.STORE_GOOGLE);
                    }
                    found++;
                }
            }
        }
        if (found == 0 && !isRestore) {
            return error(422, "unknown_product", "No known product in the receipt");
        }
        return json(isRestore ? 200 : 201, mData.userJson(token, account));
    }

    private static boolean names(String body, String productId) {
        return Pattern.compile("(?<![\\w])" + Pattern.quote(productId) + "(?![\\w])").matcher(body).find();
    }

    private static boolean hasRunningSubscription(DataSet.Account account, DataSet.SubType type) {
        for (DataSet.Sub sub : account.mSubs) {
            if (sub.mType == type && !sub.mIsCancelled && sub.mTo.after(new Date())) {
                return true;
            }
        }
        return false;
    }

    // endregion
}
