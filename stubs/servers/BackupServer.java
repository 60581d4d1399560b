package servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Replacement of the backup host and the share host (their /backups/ scripts): accounts registered
 * with a user name and the md5 password as sent, one stored file per account on each host
 * (rosterAndroid.php: the backup, rosterShare.php: the shared data). Both hosts know the same
 * accounts. Answers are the bare words the app compares: error1 (bad login), error2 (incomplete
 * registration), error3 (user name taken), error6 (no file sent), error7 (no file stored), an empty
 * body for success, or the stored file itself.
 */
class BackupServer implements HttpHandler {

    /** The file part that each host's save script takes. */
    private static final Map<String, String> FILE_PARTS = Map.of("rosterAndroid", "fileRosterAndroid", "rosterShare", "fileRosterShare");

    private final Map<String, String> accounts = new HashMap<>();
    private final Map<String, byte[]> files = new HashMap<>();

    @Override
    public synchronized void handle(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().split("/");
        String action = path.length == 4 ? path[2] : "";
        String script = path.length == 4 ? path[3].replaceFirst("\\.php$", "") : "";
        if (action.equals("register") && script.equals("index")) {
            Map<String, String> fields = LocalServers.fields(exchange);
            String username = fields.getOrDefault("username", ""), password = fields.getOrDefault("password", "");
            if (username.isEmpty() || password.isEmpty()) {
                word(exchange, "error2");
            } else if (accounts.containsKey(username)) {
                word(exchange, "error3");
            } else {
                accounts.put(username, password);
                word(exchange, "");
            }
            return;
        }
        if (!FILE_PARTS.containsKey(script) || !(action.equals("save") || action.equals("restore"))) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        boolean multipart = contentType != null && contentType.startsWith("multipart/form-data");
        Map<String, byte[]> parts = new HashMap<>();
        Map<String, String> fields;
        if (multipart) {
            parts = parts(contentType, LocalServers.read(exchange.getRequestBody()));
            fields = new HashMap<>();
            for (String name : parts.keySet()) fields.put(name, new String(parts.get(name), StandardCharsets.ISO_8859_1));
        } else {
            fields = LocalServers.fields(exchange);
        }
        String username = fields.get("username");
        if (username == null || !accounts.containsKey(username) || !accounts.get(username).equals(fields.get("password"))) {
            word(exchange, "error1");
            return;
        }
        String key = script + "/" + username;
        if (action.equals("restore")) {
            if (files.containsKey(key)) {
                LocalServers.answer(exchange, "application/json; charset=utf-8", files.get(key));
            } else {
                word(exchange, "error7");
            }
        } else if (!multipart) {
            word(exchange, ""); // the login check before the file is sent
        } else if (parts.containsKey(FILE_PARTS.get(script))) {
            files.put(key, parts.get(FILE_PARTS.get(script)));
            word(exchange, "");
        } else {
            word(exchange, "error6");
        }
    }

    private static void word(HttpExchange exchange, String word) throws IOException {
        LocalServers.answer(exchange, "text/plain; charset=utf-8", word.getBytes(StandardCharsets.UTF_8));
    }

    /** The parts of a multipart/form-data body by their names, each as the bytes it carries. */
    static Map<String, byte[]> parts(String contentType, byte[] body) {
        Map<String, byte[]> parts = new HashMap<>();
        String boundary = "--" + contentType.replaceFirst(".*boundary=\"?([^\";]+)\"?.*", "$1");
        // ISO-8859-1 maps each byte to one char and back, so the file's bytes stay as they were sent
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split(Pattern.quote(boundary))) {
            int headersEnd = part.indexOf("\r\n\r\n");
            if (headersEnd < 0) continue;
            String headers = part.substring(0, headersEnd);
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
            if (!name.find()) continue;
            String content = part.substring(headersEnd + 4, part.endsWith("\r\n") ? part.length() - 2 : part.length());
            parts.put(name.group(1), content.getBytes(StandardCharsets.ISO_8859_1));
        }
        return parts;
    }
}
