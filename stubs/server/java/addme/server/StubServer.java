// Stand-in for AddMe's server, which can't be had here: a small HTTP server on 127.0.0.1 that does
// the real work for every URL the app calls, seeded from the .tsv files beside this folder. The
// caller is known by its Authorization header, the session key of a seeded user.
package addme.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StubServer {
    /** Route paths, each appended to baseUrl(); "/account/" + id deletes, "/accounts/" + uid lists. */
    public static final String UPDATE = "/account/", ACCOUNTS = "/accounts/", SEARCH = "/search",
            AVATAR = "/avatar/", PROFILE = "/picture/", CHAT = "/chat", MESSAGE = "/message";

    public static class User {
        public String uid, key, name, gender, country, status;
        boolean picture;
    }

    static class Account {
        int id, status;
        String owner, name, accountId;

        JSONObject toJson() throws JSONException {
            return new JSONObject().put("id", String.valueOf(id)).put("account_name", name)
                    .put("account_id", accountId).put("status", status);
        }
    }

    private final File dir;
    private final HttpServer http;
    private final Map<String, User> users = new LinkedHashMap<>();
    private final List<Account> accounts = new ArrayList<>();
    /** Group chat, oldest first: {name, id, message}. */
    private final List<JSONObject> chat = new ArrayList<>();
    /** Private messages by recipient uid: {from, name, message}. */
    public final Map<String, List<JSONObject>> inbox = new HashMap<>();
    private int lastAccountId;

    public StubServer(File dir) throws IOException, JSONException {
        this.dir = dir;
        for (String[] f : rows("users.tsv")) {
            User u = new User();
            u.uid = f[0]; u.key = f[1]; u.name = f[2]; u.gender = f[3]; u.country = f[4]; u.status = f[5];
            u.picture = f[6].equals("1");
            users.put(u.uid, u);
        }
        for (String[] f : rows("accounts.tsv")) {
            Account a = new Account();
            a.id = Integer.parseInt(f[0]); a.owner = f[1]; a.name = f[2]; a.accountId = f[3];
            a.status = Integer.parseInt(f[4]);
            accounts.add(a);
            lastAccountId = Math.max(lastAccountId, a.id);
        }
        for (String[] f : rows("chat.tsv")) {
            chat.add(new JSONObject().put("name", users.get(f[0]).name).put("id", f[0]).put("message", f[1]));
        }
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    private List<String[]> rows(String file) throws IOException {
        List<String[]> rows = new ArrayList<>();
        for (String line : Files.readAllLines(new File(dir, file).toPath(), StandardCharsets.UTF_8)) {
            if (!line.isEmpty() && !line.startsWith("#")) {
                rows.add(line.split("\t"));
            }
        }
        return rows;
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    /** A seeded user, with the session key that the app would have after signing in. */
    public User user(String uid) {
        return users.get(uid);
    }

    public void stop() {
        http.stop(0);
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath(), method = ex.getRequestMethod();
        try {
            if (path.startsWith(AVATAR) || path.startsWith(PROFILE)) {
                User u = users.get(path.substring(path.lastIndexOf('/') + 1));
                byte[] png = u != null && u.picture ? Files.readAllBytes(new File(dir, "picture.png").toPath()) : null;
                send(ex, png == null ? 404 : 200, png == null ? new byte[0] : png, "image/png");
                return;
            }
            User caller = null;
            for (User u : users.values()) {
                if (u.key.equals(ex.getRequestHeaders().getFirst("Authorization"))) caller = u;
            }
            if (caller == null) {
                send(ex, 401, error("Unknown session key"));
                return;
            }
            Map<String, String> form = form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            JSONObject answer;
            if (path.equals(UPDATE) && method.equals("POST")) {
                answer = addAccount(caller, form.get("account_name"), form.get("account_id"));
            } else if (path.equals(UPDATE) && method.equals("PUT")) {
                Account a = ownAccount(caller, form.get("id"));
                if (a == null) {
                    answer = error("Account not found");
                } else {
                    a.status = Integer.parseInt(form.get("status"));
                    answer = ok("Account updated");
                }
            } else if (path.startsWith(UPDATE) && method.equals("DELETE")) {
                Account a = ownAccount(caller, path.substring(UPDATE.length()));
                answer = a != null && accounts.remove(a) ? ok("Account deleted") : error("Account not found");
            } else if (path.startsWith(ACCOUNTS) && method.equals("GET")) {
                String owner = path.substring(ACCOUNTS.length());
                JSONArray list = new JSONArray();
                for (Account a : accounts) {
                    if (a.owner.equals(owner) && (owner.equals(caller.uid) || a.status == 1)) list.put(a.toJson());
                }
                answer = ok(null).put("accounts", list);
            } else if (path.equals(SEARCH) && method.equals("POST")) {
                answer = ok(null).put("users", search(caller, form));
            } else if (path.equals(CHAT) && method.equals("GET")) {
                JSONArray list = new JSONArray();
                for (int i = chat.size() - 1; i >= 0; i--) list.put(chat.get(i));
                answer = ok(null).put("chat", list);
            } else if (path.equals(CHAT) && method.equals("PUT")) {
                chat.add(new JSONObject().put("name", form.get("name")).put("id", caller.uid).put("message", form.get("message")));
                answer = ok(null);
            } else if (path.equals(MESSAGE) && method.equals("PUT")) {
                if (!users.containsKey(form.get("to"))) {
                    answer = error("Unknown user");
                } else {
                    inbox.computeIfAbsent(form.get("to"), k -> new ArrayList<>()).add(new JSONObject()
                            .put("from", caller.uid).put("name", form.get("name")).put("message", form.get("message")));
                    answer = ok("Message sent");
                }
            } else {
                send(ex, 404, error("No such route"));
                return;
            }
            send(ex, 200, answer);
        } catch (JSONException | RuntimeException e) {
            send(ex, 400, new byte[0], "text/plain");
        }
    }

    private JSONObject addAccount(User caller, String name, String accountId) throws JSONException {
        for (Account a : accounts) {
            if (a.owner.equals(caller.uid) && a.name.equals(name) && a.accountId.equals(accountId)) {
                return error("Account already added");
            }
        }
        Account a = new Account();
        a.id = ++lastAccountId; a.owner = caller.uid; a.name = name; a.accountId = accountId; a.status = 1;
        accounts.add(a);
        return ok("Account added").put("account_id", String.valueOf(a.id));
    }

    private Account ownAccount(User caller, String id) {
        for (Account a : accounts) {
            if (a.owner.equals(caller.uid) && String.valueOf(a.id).equals(id)) return a;
        }
        return null;
    }

    /** Empty gender or country matches any; have_pic and have_acc "true" ask for a picture or a shown account. */
    private JSONArray search(User caller, Map<String, String> form) throws JSONException {
        JSONArray found = new JSONArray();
        for (User u : users.values()) {
            boolean hasAcc = false;
            for (Account a : accounts) {
                hasAcc |= a.owner.equals(u.uid) && a.status == 1;
            }
            if (u == caller
                    || !form.get("gender").isEmpty() && !form.get("gender").equals(u.gender)
                    || !form.get("country").isEmpty() && !form.get("country").equals(u.country)
                    || form.get("have_pic").equals("true") && !u.picture
                    || form.get("have_acc").equals("true") && !hasAcc) {
                continue;
            }
            found.put(new JSONObject().put("uid", u.uid).put("name", u.name).put("status", u.status)
                    .put("country", u.country).put("gender", u.gender));
        }
        return found;
    }

    private static Map<String, String> form(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private static JSONObject ok(String message) throws JSONException {
        JSONObject answer = new JSONObject().put("error", false);
        return message == null ? answer : answer.put("message", message);
    }

    private static JSONObject error(String message) throws JSONException {
        return new JSONObject().put("error", true).put("message", message);
    }

    private static void send(HttpExchange ex, int code, JSONObject answer) throws IOException {
        send(ex, code, answer.toString().getBytes(StandardCharsets.UTF_8), "application/json");
    }

    private static void send(HttpExchange ex, int code, byte[] body, String type) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
