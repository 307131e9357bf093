/* Stand-in backend (see Backend.java): plan creation; the plans every other part reads. */
package backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

public final class PlanRoutes {
    /** Plans by planId, in the JSON form of the app's ui.plan.PlanDetail. */
    public static final Map<String, JsonObject> PLANS = new ConcurrentHashMap<>();
    private static final Random RANDOM = new Random();
    private static final long DAY = 24L * 3600 * 1000;

    private PlanRoutes() {
    }

    static void register() {
        Backend.post("/server/plan-manage/create-time-plan", req -> create(req, "2"));
        Backend.post("/server/plan-manage/create-card-plan", req -> create(req, "1"));
        // Long mode is unlocked by an ended Bluetooth plan of the same model (self "1" / remote "2")
        // that the user took part in and that lasted 28 days or more.
        Backend.post("/server/plan-manage/permanently-plan-check", req -> {
            String userId = req.userId();
            String model = req.need("planModel");
            boolean ok = false;
            for (JsonObject p : PLANS.values()) {
                if (!model.equals(Store.str(p, "planModel")) || !"3".equals(Store.str(p, "codeType"))
                        || !"2".equals(Store.str(p, "status"))) continue;
                if (!userId.equals(Store.str(p, "playerId")) && !userId.equals(Store.str(p, "managerId"))) continue;
                long start = num(p, "startDate"), end = num(p, "endDate");
                if (start > 0 && end - start >= 28 * DAY) ok = true;
            }
            JsonObject data = new JsonObject();
            data.addProperty("permanently_flag", ok ? "1" : "0");
            return data;
        });
    }

    /** Stores the request as a new plan (planType "1" card, "2" time) and returns its id and share code. */
    private static JsonObject create(Backend.Req req, String planType) {
        JsonObject me = req.me();
        String userId = Store.str(me, "userId");
        if (!userId.equals(req.str("createUser"))) throw new Backend.Fail(20001, "创建用户不正确");
        String codeType = req.need("codeType");
        String role = req.need("createUserRole");
        if ("3".equals(codeType) && (req.str("bltAddress") == null || req.str("bltAddress").isBlank()) && "1".equals(role))
            throw new Backend.Fail(20001, "必须先选择蓝牙锁");
        JsonObject plan = new JsonObject();
        for (Map.Entry<String, JsonElement> e : req.body.entrySet()) plan.add(e.getKey(), e.getValue());
        String id = Store.newId();
        String shareCode;
        do {
            shareCode = String.valueOf(10000000 + RANDOM.nextInt(90000000));
        } while (byShareCode(shareCode) != null);
        long now = System.currentTimeMillis();
        plan.addProperty("planId", id);
        plan.addProperty("planType", planType);
        plan.addProperty("planShareCode", shareCode);
        plan.addProperty("status", "1");
        plan.addProperty("createDate", now);
        if (plan.has("endCardNumNeed")) plan.add("cardEnd", plan.get("endCardNumNeed"));
        // A card plan gives a draw every planIntervalMax seconds and counts within the form's ranges: red and green
        // always, the others when switched on; reset goes back to these counts.
        if ("1".equals(planType)) {
            plan.add("planInterval", plan.get("planIntervalMax"));
            for (String c : HomeRoutes.CARDS) {
                boolean on = "Red".equals(c) || "Green".equals(c) || "1".equals(Store.str(plan, "card" + c + "Flag"));
                long n = on ? HomeRoutes.within(plan, "card" + c) : 0;
                plan.addProperty("card" + c, n);
                plan.addProperty("card" + c + "Initial", n);
            }
        }
        plan.remove("manager");
        String manager = req.str("manager");
        if (manager != null && !manager.isBlank()) plan.addProperty("managerId", manager);
        // The creator takes the role they chose; the other side is filled when someone joins.
        if ("1".equals(role)) {
            plan.addProperty("playerId", userId);
            plan.addProperty("playerName", Store.str(me, "userName"));
            plan.addProperty("playerCode", Store.str(me, "userCode"));
        } else {
            plan.addProperty("managerId", userId);
            plan.addProperty("managerName", Store.str(me, "userName"));
            plan.addProperty("managerCode", Store.str(me, "userCode"));
        }
        if ("1".equals(Store.str(plan, "planModel"))) {
            plan.addProperty("playerId", userId);
            plan.addProperty("managerId", userId);
        }
        PLANS.put(id, plan);
        JsonObject data = new JsonObject();
        data.addProperty("planId", id);
        data.addProperty("shareCode", shareCode);
        return data;
    }

    public static JsonObject byShareCode(String shareCode) {
        for (JsonObject p : PLANS.values()) if (shareCode != null && shareCode.equals(Store.str(p, "planShareCode"))) return p;
        return null;
    }

    private static long num(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? 0 : e.getAsLong();
    }
}
