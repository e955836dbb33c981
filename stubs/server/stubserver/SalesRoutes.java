package stubserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Sales: an affiliate account's transactions, filtered by date range, status, channel and item,
 * with the successful totals per currency, and paged. Seeded transactions give their age in hours
 * ("hoursAgo"), so the "last 7 / 30 days" ranges always hold rows.
 */
class SalesRoutes {
    private static final long HOUR = 3600_000L, DAY = 24 * HOUR;

    static void register(StubServer s) {
        s.get("transactions/{accountId}/get", call -> {
            if (!call.param("accountId").equals(call.user.getString("_id"))) {
                return StubServer.Reply.json(403, new JSONObject().put("message", "Not your account"));
            }
            String queryText = call.param("queryData");
            JSONObject query = new JSONObject(queryText.isEmpty() ? "{}" : queryText);
            long now = System.currentTimeMillis();
            long[] range = dateRange(query.optString("createdDate"), call.param("timezoneOffset"), now);
            if (range == null) {
                return StubServer.Reply.json(400, new JSONObject().put("message", "Bad date range"));
            }
            List<JSONObject> rows = new ArrayList<>();
            JSONObject successful = new JSONObject();
            JSONArray all = call.data.optJSONArray("transactions");
            for (int i = 0; all != null && i < all.length(); i++) {
                JSONObject txn = all.getJSONObject(i);
                long created = now - txn.getLong("hoursAgo") * HOUR;
                if (!txn.getString("accountId").equals(call.param("accountId"))
                        || created < range[0] || created > range[1]
                        || !matches(query, "RESPCODE", txn) || !matches(query, "CHANNELID", txn)
                        || query.has("items.id") && !hasItem(txn, query.getString("items.id"))) {
                    continue;
                }
                JSONObject row = new JSONObject(txn.toString());
                row.remove("accountId");
                row.remove("hoursAgo");
                row.put("createdDate", new JSONObject().put("$date", iso(created)));
                rows.add(row);
                if ("01".equals(txn.getString("RESPCODE"))) {
                    JSONObject total = successful.optJSONObject(txn.getString("CURRENCY"));
                    if (total == null) {
                        total = new JSONObject().put("count", 0).put("amount", 0.0);
                        successful.put(txn.getString("CURRENCY"), total);
                    }
                    total.put("count", total.getInt("count") + 1);
                    total.put("amount", total.getDouble("amount") + txn.getDouble("TXNAMOUNT"));
                }
            }
            Comparator<JSONObject> byDate = Comparator.comparing(row -> row.optJSONObject("createdDate").optString("$date"));
            rows.sort("-1".equals(call.param("sortDir")) ? byDate.reversed() : byDate);

            int skip = call.param("skip").isEmpty() ? 0 : Integer.parseInt(call.param("skip"));
            int limit = call.param("limit").isEmpty() ? rows.size() : Integer.parseInt(call.param("limit"));
            JSONArray page = new JSONArray();
            for (int i = skip; i < Math.min(rows.size(), skip + limit); i++) {
                page.put(rows.get(i));
            }
            return StubServer.Reply.json(new JSONObject().put("total", rows.size())
                    .put("successfulTransactionData", successful).put("data", page));
        });
    }

    /**
     * [from, to] in milliseconds for "7days", "30days" or "custom-d/M/yyyy-d/M/yyyy" (whole days in
     * the client's time zone, whose offset is minutes behind UTC); no limits for anything else
     * ("date_range" before dates are chosen); null for a custom range that cannot be read.
     */
    private static long[] dateRange(String createdDate, String timezoneOffset, long now) {
        if (createdDate.equals("7days")) return new long[]{now - 7 * DAY, now};
        if (createdDate.equals("30days")) return new long[]{now - 30 * DAY, now};
        if (!createdDate.startsWith("custom-")) return new long[]{Long.MIN_VALUE, Long.MAX_VALUE};
        String[] dates = createdDate.substring("custom-".length()).split("-");
        SimpleDateFormat format = new SimpleDateFormat("d/M/yyyy", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        format.setLenient(false);
        try {
            long offset = (timezoneOffset.isEmpty() ? 0 : Integer.parseInt(timezoneOffset)) * 60_000L;
            return new long[]{format.parse(dates[0]).getTime() + offset, format.parse(dates[1]).getTime() + offset + DAY - 1};
        } catch (ParseException | ArrayIndexOutOfBoundsException | NumberFormatException e) {
            return null;
        }
    }

    private static boolean matches(JSONObject query, String field, JSONObject txn) throws JSONException {
        return !query.has(field) || query.getString(field).equals(txn.getString(field));
    }

    private static boolean hasItem(JSONObject txn, String itemId) throws JSONException {
        JSONArray items = txn.getJSONArray("items");
        for (int i = 0; i < items.length(); i++) {
            if (items.getJSONObject(i).getString("id").equals(itemId)) return true;
        }
        return false;
    }

    private static String iso(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }
}
