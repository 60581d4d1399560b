package servers;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Replacement of the website backend that the app's website calendars sync with (process.php,
 * json.php, notes.php, jsonTemplates.php): accounts with their md5 password and an active flag,
 * and per account the shift templates, the shift events with their overtime and the notes, each
 * kept under the id it was given. Every answer is computed from that state.
 */
class WebsiteServer {

    private final Map<Integer, Map<String, String>> users = new LinkedHashMap<>();
    private final Map<Integer, Map<String, String>> templates = new LinkedHashMap<>();
    /** Shift events and notes (note "1"), as the website keeps them in one table. */
    private final Map<Integer, Map<String, String>> events = new LinkedHashMap<>();
    private int nextId = 1;

    /** process.php: the request "type" names the operation. */
    synchronized void process(HttpExchange exchange) throws IOException {
        Map<String, String> fields = LocalServers.fields(exchange);
        String type = fields.remove("type");
        String id = fields.remove("id");
        String userId = fields.get("userid");
        Map<String, String> user = users.get(number(userId));
        JSONObject answer = new JSONObject();
        try {
            switch (String.valueOf(type)) {
                case "checkUser":
                    answer.put("count", String.valueOf(users.values().stream().filter(u -> u.get("username").equals(fields.get("username"))).count()));
                    break;
                case "addUser":
                    boolean taken = users.values().stream().anyMatch(u -> u.get("username").equals(fields.get("username")));
                    fields.put("active", "1");
                    answer.put("userid", String.valueOf(taken ? 0 : add(users, fields)));
                    break;
                case "checkUserAndPasswort":
                    answer.put("userid", String.valueOf(users.entrySet().stream()
                            .filter(u -> u.getValue().get("username").equals(fields.get("username")) && u.getValue().get("password").equals(fields.get("password")))
                            .mapToInt(Map.Entry::getKey).findFirst().orElse(0)));
                    break;
                case "setActive":
                case "setInActive":
                    Map<String, String> account = users.get(number(id));
                    if (account != null) account.put("active", type.equals("setActive") ? "1" : "0");
                    answer.put("status", account != null ? "success" : "error");
                    break;
                case "addTemplate":
                    answer.put("eventid", String.valueOf(user == null ? 0 : add(templates, fields)));
                    break;
                case "addShift":
                    fields.put("overtime", "+ 00:00");
                    answer.put("eventid", String.valueOf(user == null ? 0 : add(events, fields)));
                    break;
                case "addNote":
                    answer.put("eventid", String.valueOf(user == null ? 0 : add(events, fields)));
                    break;
                case "updateTemplate":
                    answer.put("status", status(update(templates.get(number(id)), fields)));
                    break;
                case "updateShift":
                case "updateOvertime":
                    answer.put("status", status(update(events.get(number(id)), fields)));
                    break;
                case "updateNote":
                    answer.put("status", status(owned(events, id, userId) && update(events.get(number(id)), fields)));
                    break;
                case "deleteTemplate":
                    answer.put("status", status(owned(templates, id, userId) && templates.remove(number(id)) != null));
                    break;
                case "deleteShift":
                case "deleteNote":
                    answer.put("status", status(owned(events, id, userId) && events.remove(number(id)) != null));
                    break;
                default:
                    answer.put("status", "error");
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        json(exchange, answer.toString());
    }

    /** json.php: the account's shift events; notes.php: its notes. */
    synchronized void events(HttpExchange exchange, boolean notes) throws IOException {
        String userId = LocalServers.fields(exchange).get("userid");
        JSONArray answer = new JSONArray();
        try {
            for (Map.Entry<Integer, Map<String, String>> event : events.entrySet()) {
                Map<String, String> e = event.getValue();
                if (!e.get("userid").equals(userId) || "1".equals(e.get("note")) != notes) continue;
                JSONObject row = new JSONObject().put("id", event.getKey()).put("title", e.get("title"))
                        .put("start", e.get("start")).put("end", e.get("end"));
                if (!notes) {
                    row.put("kuerzel", e.get("kuerzel")).put("color", e.get("color")).put("ort", e.get("ort"))
                            .put("allDay", e.get("allDay")).put("pause", e.get("pause")).put("overtime", e.get("overtime"))
                            .put("shift", number(e.get("shift"))).put("idTemplate", e.get("idTemplate"));
                }
                answer.put(row);
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        json(exchange, answer.toString());
    }

    /** jsonTemplates.php: the account's templates under their app names. */
    synchronized void templates(HttpExchange exchange) throws IOException {
        String userId = LocalServers.fields(exchange).get("userid");
        JSONArray list = new JSONArray();
        try {
            for (Map.Entry<Integer, Map<String, String>> template : templates.entrySet()) {
                Map<String, String> t = template.getValue();
                if (!t.get("userid").equals(userId)) continue;
                list.put(new JSONObject().put("id", template.getKey()).put("name", t.get("name")).put("kuerzel", t.get("kuerzel"))
                        .put("color", t.get("color")).put("location", t.get("ort")).put("ganztags", t.get("ganztags"))
                        .put("von", t.get("start")).put("bis", t.get("ende")).put("pause", t.get("pause")));
            }
            json(exchange, new JSONObject().put("Vorlagen", list).toString());
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private int add(Map<Integer, Map<String, String>> table, Map<String, String> fields) {
        table.put(nextId, new HashMap<>(fields));
        return nextId++;
    }

    private static boolean update(Map<String, String> row, Map<String, String> fields) {
        if (row == null) return false;
        fields.remove("userid");
        row.putAll(fields);
        return true;
    }

    private static boolean owned(Map<Integer, Map<String, String>> table, String id, String userId) {
        Map<String, String> row = table.get(number(id));
        return row != null && row.get("userid").equals(userId);
    }

    private static String status(boolean done) {
        return done ? "success" : "error";
    }

    private static int number(String text) {
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static void json(HttpExchange exchange, String body) throws IOException {
        LocalServers.answer(exchange, "application/json; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }
}
