// Stand-in for the delivery app's server, which can't be had here: a small working replacement that
// answers every request the app makes (shared/SERVER.md), from state kept in memory. It runs
// in-process on 127.0.0.1 at an ephemeral port; shared() starts it once and points the app at it
// through the deliveryapp.serverURL and deliveryapp.scriptURL properties.
package deliveryserver;

import fi.iki.elonen.NanoHTTPD;

import java.io.IOException;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeliveryServerStandIn extends NanoHTTPD {
    private static DeliveryServerStandIn shared;

    /** email -> the pickup's data, as getpickupchefdetails answers it. */
    public final Map<String, JSONObject> pickups = new HashMap<>();
    /** email -> that email's orders. */
    public final Map<String, List<JSONObject>> orders = new HashMap<>();
    /** email -> day's timestamp -> {lunch, dinner}. */
    public final Map<String, Map<Long, int[]>> availability = new HashMap<>();
    /** order number -> the status last set. */
    public final Map<String, String> orderStatus = new HashMap<>();
    /** address id -> "lat,lng". */
    public final Map<String, String> addressTags = new HashMap<>();
    /** "email chef lat,lng" for each arrival. */
    public final List<String> arrivals = new ArrayList<>();
    /** email -> the last OTP sent. */
    public final Map<String, String> otps = new HashMap<>();
    /** each SMS sent, as "kind order number". */
    public final List<String> sms = new ArrayList<>();
    /** each updatedeliverylocation body. */
    public final List<JSONObject> locationUploads = new ArrayList<>();
    /** email -> "version date token". */
    public final Map<String, String> appVersions = new HashMap<>();
    /** The clock's "HH:mm:ss"; null means now. */
    public volatile String currentTime;
    /** While set, the server is out of order and answers every request with 503. */
    public volatile boolean down;
    private final Random random = new Random();

    public DeliveryServerStandIn() throws IOException {
        super("127.0.0.1", 0);
        start(SOCKET_READ_TIMEOUT, true);
    }

    /** The one server of this run, started at the first call; the app is pointed at it. */
    public static synchronized DeliveryServerStandIn shared() throws IOException {
        if (shared == null) {
            shared = new DeliveryServerStandIn();
            String base = "http://127.0.0.1:" + shared.getListeningPort();
            System.setProperty("deliveryapp.serverURL", base + "/public/");
            System.setProperty("deliveryapp.scriptURL", base + "/appapi/");
        }
        return shared;
    }

    public synchronized void reset() {
        pickups.clear();
        orders.clear();
        availability.clear();
        orderStatus.clear();
        addressTags.clear();
        arrivals.clear();
        otps.clear();
        sms.clear();
        locationUploads.clear();
        appVersions.clear();
        currentTime = null;
        down = false;
    }

    /** Seeds one email's pickup (optional) and orders: {"email", "pickup", "orders"}. */
    public synchronized void seed(String json) throws JSONException {
        JSONObject data = new JSONObject(json);
        String email = data.getString("email");
        if (data.has("pickup")) {
            pickups.put(email, data.getJSONObject("pickup"));
        }
        List<JSONObject> list = new ArrayList<>();
        JSONArray array = data.optJSONArray("orders");
        for (int i = 0; array != null && i < array.length(); i++) {
            list.add(array.getJSONObject(i));
        }
        orders.put(email, list);
    }

    @Override
    public Response serve(IHTTPSession session) {
        if (down) {
            return newFixedLengthResponse(Response.Status.SERVICE_UNAVAILABLE, "text/plain", "down");
        }
        try {
            if (session.getMethod() == Method.POST) {
                session.parseBody(new HashMap<String, String>());
            }
            String answer = answer(session.getUri(), session.getParms());
            if (answer == null) {
                return newFixedLengthResponse(Response.Status.NOT_FOUND, "application/json", "{\"status\":\"KO\"}");
            }
            return newFixedLengthResponse(Response.Status.OK, "application/json", answer);
        } catch (Exception e) {
            return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, "text/plain", e.toString());
        }
    }

    private static String status(boolean ok) {
        return ok ? "{\"status\":\"OK\"}" : "{\"status\":\"KO\"}";
    }

    private synchronized String answer(String uri, Map<String, String> form) throws JSONException {
        if (uri.startsWith("/appapi/")) {
            return script(uri.substring("/appapi/".length()), form);
        }
        if (!uri.startsWith("/public/")) {
            return null;
        }
        String path = uri.substring("/public/".length());
        String[] p = path.split("/");
        switch (p[0]) {
            case "getdeliveryboyavailability": {
                Map<Long, int[]> days = availability.computeIfAbsent(p[1], k -> new HashMap<>());
                LocalDate date = LocalDate.parse(p[2]);
                JSONArray list = new JSONArray();
                for (int i = 1; i <= 7; i++) {
                    long timestamp = date.plusDays(i).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
                    int[] meals = days.getOrDefault(timestamp, new int[2]);
                    list.put(new JSONObject().put("timestamp", timestamp).put("lunch", meals[0]).put("dinner", meals[1]));
                }
                String time = currentTime != null ? currentTime : LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm:ss"));
                return new JSONObject().put("status", "ok").put("current_time", time).put("availability", list).toString();
            }
            case "setdeliveryboyavailability": {
                try {
                    JSONArray list = new JSONArray(form.get("availability"));
                    Map<Long, int[]> days = availability.computeIfAbsent(form.get("delivery_boy_id"), k -> new HashMap<>());
                    for (int i = 0; i < list.length(); i++) {
                        JSONObject day = list.getJSONObject(i);
                        days.put(Long.parseLong(day.getString("timestamp")),
                                new int[]{Integer.parseInt(day.getString("lunch")), Integer.parseInt(day.getString("dinner"))});
                    }
                    return status(true);
                } catch (JSONException | NumberFormatException | NullPointerException e) {
                    return status(false);
                }
            }
            case "getpickupchefdetails": {
                JSONObject pickup = pickups.get(p[1]);
                return pickup == null ? status(false) : new JSONObject().put("status", "ok").put("data", pickup).toString();
            }
            case "delboyarriveddetails": {
                String email = form.get("delivery_boy_id");
                switch (String.valueOf(form.get("status"))) {
                    case "0":
                        arrivals.add(email + " " + form.get("id_chef") + " " + form.get("lat") + "," + form.get("lng"));
                        return status(true);
                    case "1":
                        String otp = String.format("%04d", random.nextInt(10000));
                        otps.put(email, otp);
                        sms.add("otp " + form.get("id_chef") + " " + otp);
                        return status(true);
                    case "2":
                        return status(otps.containsKey(email) && otps.get(email).equals(form.get("otp")));
                    default:
                        return status(false);
                }
            }
            case "updatechefaddress": {
                String latLng = p[2] + "," + p[3];
                for (JSONObject pickup : pickups.values()) {
                    if (pickup.getString("id_chef").equals(p[1])) {
                        pickup.put("lat_long", latLng);
                    }
                }
                return new JSONObject().put("status", "OK").put("lat_lng", latLng).toString();
            }
            case "setappversion_v2":
                appVersions.put(p[1], p[3] + " " + p[5] + " " + p[7]);
                return status(true);
            case "getdeliveryorders": {
                JSONArray list = new JSONArray();
                for (JSONObject order : orders.getOrDefault(p[1], new ArrayList<>())) {
                    JSONObject copy = new JSONObject(order.toString());
                    for (String key : new String[]{"distance", "ETA", "delivered", "deliveredLocation"}) {
                        copy.put(key, "");
                    }
                    list.put(copy);
                }
                return new JSONObject().put("status", "ok").put("data", list).toString();
            }
            case "updatedeliverystatus_v2":
                if (findOrder(p[1]) == null) {
                    return "{\"status\":\"KO\"}";
                }
                orderStatus.put(p[1], p[2]);
                return "{\"status\":\"ok\"}";
            case "updateaddress":
                addressTags.put(p[1], p[2] + "," + p[3]);
                return status(true);
            case "updatedeliverylocation":
                try {
                    locationUploads.add(new JSONObject(path.substring("updatedeliverylocation/".length())));
                    return status(true);
                } catch (JSONException e) {
                    return status(false);
                }
            default:
                return null;
        }
    }

    private String script(String name, Map<String, String> params) {
        String order = params.containsKey("id") ? params.get("id") : params.get("id_order");
        String kind;
        switch (name) {
            case "sms_sendnearby.php":
                kind = "nearby";
                break;
            case "order_delivered.php":
                kind = "delivered";
                break;
            case "sms_senddelivered.php":
                kind = "confirmation";
                break;
            default:
                return null;
        }
        if (findOrder(order) == null) {
            return "{\"status\":\"KO\"}";
        }
        sms.add(kind + " " + order + " " + params.get("number"));
        return "{\"status\":\"ok\"}";
    }

    private JSONObject findOrder(String orderNumber) {
        for (List<JSONObject> list : orders.values()) {
            for (JSONObject order : list) {
                if (order.optString("orderNumber").equals(orderNumber)) {
                    return order;
                }
            }
        }
        return null;
    }
}
