/* Stand-in backend (see Backend.java): the in-memory accounts and sessions that every part's routes share. */
package backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.Instant;
import java.time.LocalDate;
import java.time.Period;
import java.time.ZoneId;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public final class Store {
    /** Accounts by userId, in the JSON form of the app's User (hxUser: the IM account). */
    public static final Map<String, JsonObject> USERS = new ConcurrentHashMap<>();
    private static final Map<String, String> TOKENS = new ConcurrentHashMap<>();
    private static final AtomicLong IDS = new AtomicLong(100000);
    private static final long DAY = 24L * 3600 * 1000;

    private Store() {
    }

    public static String newId() {
        return String.valueOf(IDS.incrementAndGet());
    }

    public static JsonObject newUser(String phone, String password) {
        String id = newId();
        JsonObject u = new JsonObject();
        u.addProperty("userId", id);
        u.addProperty("userCode", "U" + id);
        u.addProperty("phone", phone);
        u.addProperty("password", password);
        u.addProperty("inviteCode", "I" + id);
        u.addProperty("inviteNum", 0);
        u.addProperty("propNum", 0);
        u.addProperty("vipDate", 0);
        u.addProperty("createDate", System.currentTimeMillis());
        JsonObject hx = new JsonObject();
        // The IM account is the userId: the app passes one for the other (chat peers, friend checks).
        hx.addProperty("account", id);
        hx.addProperty("hxUuid", UUID.randomUUID().toString());
        hx.addProperty("nickName", "");
        hx.addProperty("password", "hx" + id);
        u.add("hxUser", hx);
        USERS.put(id, u);
        return u;
    }

    public static JsonObject user(String userId) {
        return userId == null ? null : USERS.get(userId);
    }

    public static JsonObject userByPhone(String phone) {
        for (JsonObject u : USERS.values()) if (phone != null && phone.equals(str(u, "phone"))) return u;
        return null;
    }

    public static JsonObject userByIm(String account) {
        for (JsonObject u : USERS.values())
            if (account != null && account.equals(str(u.getAsJsonObject("hxUser"), "account"))) return u;
        return null;
    }

    public static JsonObject userByToken(String token) {
        return token == null || token.isEmpty() ? null : user(TOKENS.get(token));
    }

    /** A new session for the user: its token. */
    public static String session(JsonObject user) {
        String token = UUID.randomUUID().toString().replace("-", "");
        TOKENS.put(token, str(user, "userId"));
        return token;
    }

    public static void endSession(String token) {
        if (token != null) TOKENS.remove(token);
    }

    /** The user as the app reads it: without the password, with age and VIP days as of now. */
    public static JsonObject view(JsonObject user) {
        JsonObject v = user.deepCopy();
        v.remove("password");
        v.addProperty("age", age(user));
        v.addProperty("vipDays", vipDays(user));
        return v;
    }

    /** Whole years since birth (the stored age without one). */
    static int age(JsonObject user) {
        JsonElement birth = user.get("birth");
        if (birth == null || birth.isJsonNull() || birth.getAsLong() <= 0) return user.has("age") ? user.get("age").getAsInt() : 0;
        LocalDate born = Instant.ofEpochMilli(birth.getAsLong()).atZone(ZoneId.systemDefault()).toLocalDate();
        return Period.between(born, LocalDate.now()).getYears();
    }

    /** Days of VIP left until vipDate, a day begun counting whole; 0 once it has passed. */
    static int vipDays(JsonObject user) {
        JsonElement vipDate = user.get("vipDate");
        long left = vipDate == null || vipDate.isJsonNull() ? 0 : vipDate.getAsLong() - System.currentTimeMillis();
        return left <= 0 ? 0 : (int) ((left + DAY - 1) / DAY);
    }

    public static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }
}
