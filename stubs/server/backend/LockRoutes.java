/*
 * Stand-in backend (see Backend.java): Bluetooth locks. DEVICES holds the locks made (MAC -> AES key as 32 hex
 * chars and the unlock password as hex of its 6 digits), as the maker registers them; BOUND the locks users
 * have bound. A lock's status is read from the plans that use it (PlanRoutes.PLANS, codeType "3",
 * bltAddress): "0" in a running plan (planCode = its share code), "2" frozen 7-14 days after its plan was
 * force-ended, "3" its plan is over (planCode kept), "1" free.
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class LockRoutes {
    public static final Map<String, JsonObject> DEVICES = new ConcurrentHashMap<>();
    public static final Map<String, JsonObject> BOUND = new ConcurrentHashMap<>();
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final long DAY = 24L * 3600 * 1000;

    private LockRoutes() {
    }

    /** Registers a new lock with this MAC: returns {token (its AES key), password (hex)}. */
    public static JsonObject manufacture(String mac) {
        StringBuilder token = new StringBuilder();
        for (int i = 0; i < 16; i++) token.append(String.format("%02X", RANDOM.nextInt(256)));
        StringBuilder password = new StringBuilder();
        for (int i = 0; i < 6; i++) password.append(String.format("%02X", '0' + RANDOM.nextInt(10)));
        JsonObject device = new JsonObject();
        device.addProperty("token", token.toString());
        device.addProperty("password", password.toString());
        DEVICES.put(mac.toUpperCase(), device);
        return device;
    }

    /** Binds the lock (MAC) to the user. */
    public static JsonObject bind(String userId, String mac, String name, String type) {
        JsonObject lock = new JsonObject();
        lock.addProperty("userId", userId);
        lock.addProperty("bltId", Store.newId());
        lock.addProperty("bltName", name);
        lock.addProperty("bltAddress", mac);
        lock.addProperty("bltType", type);
        lock.addProperty("bltDate", System.currentTimeMillis());
        BOUND.put(mac, lock);
        return lock;
    }

    static void register() {
        String p = "/server/blt-manage/";
        Backend.post(p + "user-blts", req -> {
            String userId = Store.str(req.me(), "userId");
            JsonObject plan = req.str("planId") == null ? null : PlanRoutes.PLANS.get(req.str("planId"));
            JsonArray list = new JsonArray();
            for (JsonObject lock : BOUND.values()) {
                if (!userId.equals(Store.str(lock, "userId"))) continue;
                if (req.str("planId") != null && (plan == null || !mac(lock).equals(Store.str(plan, "bltAddress")))) continue;
                list.add(view(lock));
            }
            return list;
        });
        Backend.post(p + "user-blt-token", req -> {
            req.me();
            String mac = req.need("bltAddress").toUpperCase();
            JsonObject device = DEVICES.get(mac);
            if (device == null) throw new Backend.Fail(20040, "设备不存在");
            owned(mac, req, false);
            return device;
        });
        Backend.post(p + "user-add-blt", req -> {
            String userId = Store.str(req.me(), "userId");
            String mac = req.need("bltAddress").toUpperCase();
            if (!DEVICES.containsKey(mac)) throw new Backend.Fail(20040, "设备不存在");
            if (BOUND.containsKey(mac)) throw new Backend.Fail(20041, "该设备已被绑定");
            bind(userId, mac, req.str("bltName"), req.need("bltType"));
            return null;
        });
        Backend.post(p + "change-blt-name", req -> {
            JsonObject lock = owned(req.need("bltAddress").toUpperCase(), req, true);
            lock.addProperty("bltName", req.need("bltName"));
            return null;
        });
        Backend.post(p + "user-move-blt", req -> {
            JsonObject lock = owned(req.need("bltAddress").toUpperCase(), req, true);
            if ("0".equals(Store.str(view(lock), "status")))
                throw new Backend.Fail(20042, "该设备正在计划中，如需解绑请先结束计划");
            BOUND.remove(mac(lock));
            return null;
        });
    }

    /** The lock bound to the signed-in user; a lock bound to someone else is refused. */
    private static JsonObject owned(String mac, Backend.Req req, boolean mustBeBound) {
        JsonObject lock = BOUND.get(mac);
        if (lock == null ? mustBeBound : !Store.str(req.me(), "userId").equals(Store.str(lock, "userId")))
            throw new Backend.Fail(20043, lock == null ? "设备未绑定" : "该设备已被其他用户绑定");
        return lock;
    }

    private static String mac(JsonObject lock) {
        return Store.str(lock, "bltAddress");
    }

    /** The lock as BluetoothLock reads it: with its token, password and status. */
    private static JsonObject view(JsonObject lock) {
        JsonObject v = lock.deepCopy();
        v.remove("userId");
        JsonObject device = DEVICES.get(mac(lock));
        v.addProperty("bltToken", Store.str(device, "token"));
        v.addProperty("bltPassword", Store.str(device, "password"));
        String[] status = {"1", "3", "2", "0"}, statusCN = {"空闲", "计划已结束", "冻结中", "计划中"};
        int best = 0;
        long now = System.currentTimeMillis();
        for (JsonObject plan : PlanRoutes.PLANS.values()) {
            if (!"3".equals(Store.str(plan, "codeType")) || !mac(lock).equalsIgnoreCase(String.valueOf(Store.str(plan, "bltAddress"))))
                continue;
            String s = Store.str(plan, "status");
            long forceEnd = num(plan, "forceEndDate");
            boolean forced = "5".equals(s) || forceEnd > 0 && forceEnd <= now;
            if (forced && !plan.has("bltFrozenNum")) plan.addProperty("bltFrozenNum", 7 + RANDOM.nextInt(8));
            int rank = !forced && (s == null || "0".equals(s) || "1".equals(s) || "7".equals(s)) ? 3
                    : forced && forceEnd + num(plan, "bltFrozenNum") * DAY > now ? 2 : 1;
            if (rank <= best) continue;
            best = rank;
            v.addProperty("planCode", Store.str(plan, "planShareCode"));
            if (rank == 2) {
                v.addProperty("frozenNum", num(plan, "bltFrozenNum"));
                v.addProperty("frozenStartDate", forceEnd);
            }
        }
        v.addProperty("status", status[best]);
        v.addProperty("statusCN", statusCN[best]);
        return v;
    }

    private static long num(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? 0 : e.getAsLong();
    }
}
