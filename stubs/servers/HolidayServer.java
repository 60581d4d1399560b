package servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Map;

/**
 * Replacement of the public-holiday service (action getPublicHolidaysForDateRange): computes the
 * German public holidays ("ger") of the asked range from their rules, fixed dates and those that
 * follow Easter; any other country gets the service's error form.
 */
class HolidayServer implements HttpHandler {

    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("dd-MM-yyyy");

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Map<String, String> fields = LocalServers.fields(exchange);
        JSONArray answer = new JSONArray();
        try {
            if (!"ger".equals(fields.get("country"))) {
                answer.put(new JSONObject().put("error", "Country '" + fields.get("country") + "' is not supported"));
            } else {
                LocalDate from = LocalDate.parse(fields.get("fromDate"), DAY);
                LocalDate to = LocalDate.parse(fields.get("toDate"), DAY);
                for (int year = from.getYear(); year <= to.getYear(); year++) {
                    LocalDate easter = easterSunday(year);
                    // Only the nine holidays kept throughout Germany are listed, by their German
                    // names. The public service also covers many other countries and regional
                    // holidays.
                    Object[][] holidays = {
                            {LocalDate.of(year, 1, 1), "Neujahr"},
                            {easter.minusDays(2), "Karfreitag"},
                            {easter.plusDays(1), "Ostermontag"},
                            {LocalDate.of(year, 5, 1), "Tag der Arbeit"},
                            {easter.plusDays(39), "Christi Himmelfahrt"},
                            {easter.plusDays(50), "Pfingstmontag"},
                            {LocalDate.of(year, 10, 3), "Tag der Deutschen Einheit"},
                            {LocalDate.of(year, 12, 25), "1. Weihnachtstag"},
                            {LocalDate.of(year, 12, 26), "2. Weihnachtstag"},
                    };
                    for (Object[] holiday : holidays) {
                        LocalDate date = (LocalDate) holiday[0];
                        if (date.isBefore(from) || date.isAfter(to)) continue;
                        answer.put(new JSONObject()
                                .put("date", new JSONObject().put("day", date.getDayOfMonth()).put("month", date.getMonthValue())
                                        .put("year", year).put("dayOfWeek", date.getDayOfWeek().getValue()))
                                .put("localName", holiday[1]));
                    }
                }
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        LocalServers.answer(exchange, "application/json; charset=utf-8", answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Easter Sunday of the Gregorian calendar (the anonymous Gregorian algorithm). */
    static LocalDate easterSunday(int year) {
        int a = year % 19, b = year / 100, c = year % 100, d = b / 4, e = b % 4;
        int f = (b + 8) / 25, g = (b - f + 1) / 3, h = (19 * a + b - d - g + 15) % 30;
        int i = c / 4, k = c % 4, l = (32 + 2 * e + 2 * i - h - k) % 7, m = (a + 11 * h + 22 * l) / 451;
        int month = (h + l - 7 * m + 114) / 31, day = (h + l - 7 * m + 114) % 31 + 1;
        return LocalDate.of(year, month, day);
    }
}
