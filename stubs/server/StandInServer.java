/*
 * Stand-in for the maker's servers, which can't be had. It answers, on 127.0.0.1 only, the
 * requests the program sends through the JVM's HTTP proxy setting (absolute-URI requests; the
 * host is ignored, the file name of the path picks the answer):
 *   make_userid.php, counter.php,
 *   regist_friend.php and friend_get/search/apply/approve/refuse/random.php,
 *   regist_score.php, ranking.php (also get_score.php), get_my_ranking.php,
 *   save.php (upload in pieces, download by size/pos/len),
 *   billing_status.php and billing_item.php (what AppConfig.getAddress(0) and (1) point at).
 * Every reply is computed from the state it keeps in memory while it runs: users, friend requests
 * and friendships, scores, uploaded saves, counters, the billing status and the catalogue. It
 * starts with three named players, whom a random friend search finds, and their scores.
 * Failures of the save and billing requests are a body "NG"; the friend calls' failures are an
 * HTTP 400 reply whose body's first line is the code (-10 ... -15), and a request it cannot serve
 * is an HTTP 500 reply with the code -300, as ralrarex.android.io.HttpClient reads them. The friend calls' key is accepted whatever it is.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class StandInServer implements HttpHandler {

    private static final int MAX_FRIENDS = 5;
    private static final int MAX_INCOMING = 5;
    private static final int MAX_APPLIES_PER_HOUR = 10;
    private static final int PAGE_ROWS = 10;
    private static final long DAY = 24L * 60 * 60 * 1000;

    private static final class User {
        final String id;
        int code;
        String name = "";
        int minutes;
        final Set<User> friends = new LinkedHashSet<>();
        final Set<User> incoming = new LinkedHashSet<>();
        final List<Long> applies = new ArrayList<>();

        User(String id) {
            this.id = id;
        }
    }

    private static final class Score {
        final String user;
        final String name;
        final long value;
        final long time;

        Score(String user, String name, long value, long time) {
            this.user = user;
            this.name = name;
            this.value = value;
            this.time = time;
        }
    }

    private static final class Upload {
        String info = "";
        final TreeMap<Integer, byte[]> pieces = new TreeMap<>();

        byte[] data() {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            for (byte[] piece : pieces.values())
                out.writeBytes(piece);
            return out.toByteArray();
        }
    }

    private static final class Refusal extends RuntimeException {
        Refusal(String text) {
            super(text);
        }
    }

    private final SecureRandom random = new SecureRandom();
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<Integer, User> byCode = new HashMap<>();
    private final Map<Integer, List<Score>> scores = new HashMap<>();
    private final Map<String, Upload> uploads = new LinkedHashMap<>();
    private final Map<String, Integer> counters = new HashMap<>();
    private HttpServer http;
    private ExecutorService executor;

    /** Billing status lines; raise version when the catalogue changes. */
    public int version = 1;
    public String stateJp = "ok";
    public String stateEn = "ok";
    /** Items: type, group, index, nameJp, nameEn, priceJp, priceEn, description. */
    public final List<String[]> items = new ArrayList<>();
    /** Entries: productId, itemIndex, count (count is what a purchase's payload names). */
    public final List<String[]> entries = new ArrayList<>();

    private StandInServer() {
        items.add(new String[] {"98", "98", "0", "広告削除", "Remove ads", "100", "99", "広告を表示しない"});
        items.add(new String[] {"1", "1", "1", "チケット10枚", "10 tickets", "100", "99", "チケット10枚"});
        items.add(new String[] {"2", "1", "2", "チケット35枚", "35 tickets", "300", "299", "チケット35枚"});
        items.add(new String[] {"3", "1", "3", "チケット100枚", "100 tickets", "800", "799", "チケット100枚"});
        entries.add(new String[] {"ad_off", "0", "1"});
        entries.add(new String[] {"ticket_10", "1", "10"});
        entries.add(new String[] {"ticket_35", "2", "35"});
        entries.add(new String[] {"ticket_100", "3", "100"});
        // players already registered, whom a random search (friend_random.php) can find, with
        // their best score and funds (kinds 0 and 1) on the ranking
        for (String[] player : new String[][] {{"小明", "754", "5200", "860"}, {"阿花", "1290", "9100", "1500"},
                {"大伟", "85", "2400", "310"}}) {
            Map<String, String> q = new HashMap<>();
            q.put("userid", makeUser());
            q.put("name", player[0]);
            q.put("m", player[1]);
            register(q);
            for (int kind = 0; kind < 2; kind++) {
                q.put("kind", String.valueOf(kind));
                q.put("score", player[2 + kind]);
                registerScore(q);
            }
        }
    }

    public static StandInServer start(int port) throws IOException {
        StandInServer server = new StandInServer();
        server.http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.http.createContext("/", server);
        server.executor = Executors.newSingleThreadExecutor();
        server.http.setExecutor(server.executor);
        server.http.start();
        return server;
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        executor.shutdown();
    }

    public static void main(String[] args) throws IOException {
        StandInServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println(server.getPort());
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        String path = exchange.getRequestURI().getPath();
        String file = path == null ? "" : path.substring(path.lastIndexOf('/') + 1);
        int status = 200;
        byte[] reply;
        synchronized (this) {
            try {
                reply = answer(file, query(exchange.getRequestURI().getRawQuery()), body);
                if (reply == null) {
                    status = 500;
                    reply = "-300\n".getBytes(StandardCharsets.UTF_8);
                }
            } catch (Refusal e) {
                status = e.getMessage().equals("NG") ? 200 : 400;
                reply = e.getMessage().getBytes(StandardCharsets.UTF_8);
            } catch (RuntimeException e) {
                status = 500;
                reply = "-300\n".getBytes(StandardCharsets.UTF_8);
            }
        }
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
        exchange.sendResponseHeaders(status, reply.length == 0 ? -1 : reply.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply);
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new LinkedHashMap<>();
        if (raw == null)
            return q;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty())
                continue;
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            q.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return q;
    }

    private static Refusal ng(int code) {
        return new Refusal(code + "\n");
    }

    private byte[] answer(String file, Map<String, String> q, byte[] body) {
        String text;
        switch (file) {
            case "make_userid.php":
                text = makeUser();
                break;
            case "counter.php":
                text = count(q);
                break;
            case "regist_friend.php":
                text = register(q);
                break;
            case "friend_get.php":
            case "friend_search.php":
            case "friend_apply.php":
            case "friend_approve.php":
            case "friend_refuse.php":
            case "friend_random.php":
                text = friend(file, me(q), q);
                break;
            case "regist_score.php":
                text = registerScore(q);
                break;
            case "get_my_ranking.php":
                text = myRanks(Integer.parseInt(q.get("kind")), q.get("userid"));
                break;
            case "ranking.php":
            case "get_score.php":
                text = page(q);
                break;
            case "save.php":
                return save(q, body);
            case "billing_status.php":
                text = "ver=" + version + "\nstate_jp=" + stateJp + "\nstate_en=" + stateEn;
                break;
            case "billing_item.php":
                text = catalogue();
                break;
            default:
                return null;
        }
        return text.getBytes(StandardCharsets.UTF_8);
    }

    private String makeUser() {
        String id;
        do {
            id = String.format("%016x", random.nextLong());
        } while (users.containsKey(id));
        users.put(id, new User(id));
        return id;
    }

    /** One count per distinct request (its parameters other than pid); replies the new count. */
    private String count(Map<String, String> q) {
        Map<String, String> key = new TreeMap<>(q);
        key.remove("pid");
        int n = counters.getOrDefault(key.toString(), 0) + 1;
        counters.put(key.toString(), n);
        return String.valueOf(n);
    }

    /** Registers or renames (name=) and records play minutes (m=); replies the friend code. */
    private String register(Map<String, String> q) {
        String id = q.get("userid");
        if (id == null || id.isEmpty())
            throw ng(-300);
        User me = users.computeIfAbsent(id, User::new);
        if (me.code == 0) {
            do {
                me.code = 10000000 + random.nextInt(90000000);
            } while (byCode.containsKey(me.code));
            byCode.put(me.code, me);
        }
        if (q.containsKey("name"))
            me.name = q.get("name").replaceAll("[|,\r\n]", " ");
        if (q.containsKey("m"))
            me.minutes = Integer.parseInt(q.get("m"));
        return String.valueOf(me.code);
    }

    private User me(Map<String, String> q) {
        User me = users.get(q.get("userid"));
        if (me == null || me.code == 0)
            throw ng(-300);
        return me;
    }

    private User target(User me, Map<String, String> q) {
        User u;
        try {
            u = byCode.get(Integer.valueOf(q.get("friendid").trim()));
        } catch (RuntimeException e) {
            u = null;
        }
        if (u == null || u == me)
            throw ng(-14);
        return u;
    }

    /** Status of u as me sees it: 3 friend, 1 u asked me, 2 I asked u, 0 none. */
    private static int relation(User me, User u) {
        return me.friends.contains(u) ? 3 : me.incoming.contains(u) ? 1 : u.incoming.contains(me) ? 2 : 0;
    }

    private static String record(User me, User u) {
        return u.code + "|" + u.name + "|" + relation(me, u) + "|" + u.minutes;
    }

    private static void befriend(User a, User b) {
        if (a.friends.size() >= MAX_FRIENDS || b.friends.size() >= MAX_FRIENDS)
            throw ng(-15);
        a.incoming.remove(b);
        b.incoming.remove(a);
        a.friends.add(b);
        b.friends.add(a);
    }

    private String friend(String file, User me, Map<String, String> q) {
        if (file.equals("friend_get.php")) {
            List<String> list = new ArrayList<>();
            for (User u : me.friends)
                list.add(record(me, u));
            for (User u : me.incoming)
                list.add(record(me, u));
            return list.isEmpty() ? "0" : list.size() + "\n" + String.join(",", list);
        }
        if (file.equals("friend_random.php")) {
            List<User> found = new ArrayList<>();
            for (User u : users.values())
                if (u != me && u.code != 0 && !u.name.isEmpty() && relation(me, u) == 0)
                    found.add(u);
            return found.isEmpty() ? "" : record(me, found.get(random.nextInt(found.size())));
        }
        User u = target(me, q);
        switch (file) {
            case "friend_apply.php":
                if (me.friends.contains(u))
                    throw ng(-13);
                if (u.incoming.contains(me))
                    throw ng(-12);
                if (me.friends.size() >= MAX_FRIENDS)
                    throw ng(-15);
                if (me.incoming.contains(u)) {
                    befriend(me, u);
                    break;
                }
                if (u.incoming.size() >= MAX_INCOMING)
                    throw ng(-10);
                long now = System.currentTimeMillis();
                me.applies.removeIf(t -> t < now - DAY / 24);
                if (me.applies.size() >= MAX_APPLIES_PER_HOUR)
                    throw ng(-11);
                me.applies.add(now);
                u.incoming.add(me);
                break;
            case "friend_approve.php":
                if (me.friends.contains(u))
                    throw ng(-13);
                if (!me.incoming.contains(u))
                    throw ng(-14);
                befriend(me, u);
                break;
            case "friend_refuse.php":
                boolean gone = me.incoming.remove(u) | u.incoming.remove(me) | me.friends.remove(u);
                u.friends.remove(me);
                if (!gone)
                    throw ng(-14);
                break;
        }
        return record(me, u);
    }

    private String registerScore(Map<String, String> q) {
        String id = q.get("userid");
        int kind = Integer.parseInt(q.get("kind"));
        long value = Long.parseLong(q.get("score"));
        if (id == null || id.isEmpty())
            throw ng(-300);
        String name = q.get("name");
        if (name == null || name.isEmpty())
            name = users.containsKey(id) && !users.get(id).name.isEmpty() ? users.get(id).name : id;
        scores.computeIfAbsent(kind, k -> new ArrayList<>()).add(new Score(id, name, value, System.currentTimeMillis()));
        return myRanks(kind, id);
    }

    /** Each user's best in the period (0 today, 1 last 7 days, 2 last 30 days, 3 all), best first. */
    private List<Score> board(int kind, int period) {
        Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);
        long now = System.currentTimeMillis();
        long from = period == 0 ? today.getTimeInMillis() : period == 1 ? now - 7 * DAY
                : period == 2 ? now - 30 * DAY : Long.MIN_VALUE;
        Map<String, Score> best = new LinkedHashMap<>();
        for (Score s : scores.getOrDefault(kind, List.of()))
            if (s.time >= from && (!best.containsKey(s.user) || best.get(s.user).value < s.value))
                best.put(s.user, s);
        List<Score> rows = new ArrayList<>(best.values());
        rows.sort((a, b) -> a.value != b.value ? Long.compare(b.value, a.value) : Long.compare(a.time, b.time));
        return rows;
    }

    /** Equal values share a rank: 100, 90, 90, 80 rank 1, 2, 2, 4. */
    private static int rank(List<Score> rows, int i) {
        while (i > 0 && rows.get(i - 1).value == rows.get(i).value)
            i--;
        return i + 1;
    }

    private static int indexOf(List<Score> rows, String user) {
        for (int i = 0; i < rows.size(); i++)
            if (rows.get(i).user.equals(user))
                return i;
        return -1;
    }

    /** "rank|total" for the 4 periods (rank 0 when not ranked), then the user's all-time best. */
    private String myRanks(int kind, String user) {
        StringBuilder sb = new StringBuilder();
        long best = 0;
        for (int period = 0; period < 4; period++) {
            List<Score> rows = board(kind, period);
            int i = indexOf(rows, user);
            sb.append(period > 0 ? "," : "").append(i < 0 ? 0 : rank(rows, i)).append('|').append(rows.size());
            if (period == 3 && i >= 0)
                best = rows.get(i).value;
        }
        return sb.append('\n').append(best).toString();
    }

    /** "page,nextPage" (next -1 on the last page), then "rank|score|base64(name)" rows. */
    private String page(Map<String, String> q) {
        List<Score> rows = board(Integer.parseInt(q.get("kind")), Integer.parseInt(q.get("term")));
        int pages = Math.max(1, (rows.size() + PAGE_ROWS - 1) / PAGE_ROWS);
        int page = Integer.parseInt(q.get("page"));
        if (page == -1)
            page = Math.max(0, indexOf(rows, String.valueOf(q.get("userid")))) / PAGE_ROWS;
        page = Math.max(0, Math.min(page, pages - 1));
        StringBuilder sb = new StringBuilder().append(page).append(',').append(page + 1 < pages ? page + 1 : -1).append('\n');
        for (int i = page * PAGE_ROWS; i < Math.min(rows.size(), (page + 1) * PAGE_ROWS); i++) {
            Score s = rows.get(i);
            sb.append(i > page * PAGE_ROWS ? "," : "").append(rank(rows, i)).append('|').append(s.value).append('|')
                    .append(Base64.getEncoder().encodeToString(s.name.getBytes(StandardCharsets.UTF_8)));
        }
        return sb.toString();
    }

    /**
     * Upload: file=info|save, index, date (one upload per date) with the piece as body; replies
     * "OK <bytes of save kept for that upload>". Download (load=save.bin) reads the latest upload
     * that has save pieces: size=1 gives its length, pos/len a slice; "NG" when there is none.
     */
    private byte[] save(Map<String, String> q, byte[] body) {
        if (q.containsKey("load")) {
            Upload latest = null;
            for (Upload u : uploads.values())
                if (!u.pieces.isEmpty())
                    latest = u;
            if (latest == null || !q.get("load").equals("save.bin"))
                throw new Refusal("NG");
            byte[] data = latest.data();
            if (q.containsKey("size"))
                return String.valueOf(data.length).getBytes(StandardCharsets.UTF_8);
            int pos = Integer.parseInt(q.get("pos"));
            int len = Integer.parseInt(q.get("len"));
            if (pos < 0 || len < 0 || pos > data.length)
                throw new Refusal("NG");
            return Arrays.copyOfRange(data, pos, (int) Math.min(data.length, (long) pos + len));
        }
        String date = q.get("date");
        String file = q.get("file");
        int index = Integer.parseInt(q.get("index"));
        if (date == null || !("info".equals(file) || "save".equals(file)))
            throw new Refusal("NG");
        Upload upload = uploads.remove(date);
        if (upload == null)
            upload = new Upload();
        uploads.put(date, upload);
        if (file.equals("info"))
            upload.info = new String(body, StandardCharsets.UTF_8);
        else
            upload.pieces.put(index, body);
        return ("OK " + upload.data().length).getBytes(StandardCharsets.UTF_8);
    }

    /** Item count, tab-separated item lines, entry count, tab-separated entry lines. */
    private String catalogue() {
        StringBuilder sb = new StringBuilder().append(items.size());
        for (String[] item : items)
            sb.append('\n').append(String.join("\t", item));
        sb.append('\n').append(entries.size());
        for (String[] entry : entries)
            sb.append('\n').append(String.join("\t", entry));
        return sb.toString();
    }
}
