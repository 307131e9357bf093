/* Stand-in backend (see Backend.java): viewing a plan by share code, joining it, and locking plans. */
package backend;

import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class PlanLockRoutes {
    /** Uploaded plan pictures by the plan code upload-plan-img hands out. */
    public static final Map<String, byte[]> IMAGES = new ConcurrentHashMap<>();

    private PlanLockRoutes() {
    }

    static void register() {
        Backend.post("/server/plan-manage/planInfo", req -> {
            JsonObject plan = find(req.str("shareCode"), req.str("planId"));
            JsonObject info = plan.deepCopy();
            party(info, "player", playerId(plan), "planUserInfo");
            party(info, "manager", managerId(plan), "managerUserInfo");
            return info;
        });
        Backend.post("/server/plan-manage/join-plan", req -> {
            String userId = req.userId();
            JsonObject plan = find(req.str("shareCode"), null);
            synchronized (plan) {
                if (userId.equals(Store.str(plan, "createUser"))) throw new Backend.Fail(20010, "不能加入自己创建的计划");
                // The joiner takes the role the creator left open.
                String role = "1".equals(Store.str(plan, "createUserRole")) ? "managerId" : "playerId";
                if (Store.str(plan, role) != null && !userId.equals(Store.str(plan, role)))
                    throw new Backend.Fail(20011, "计划已有人加入");
                plan.addProperty(role, userId);
                String code = req.str("planCode");
                if (code != null && !code.isBlank()) plan.addProperty("planCode", code);
            }
            return null;
        });
        Backend.post("/server/plan-manage/lock-plan", req -> lock(req));
        Backend.post("/server/plan-manage/plan-lock", req -> lock(req));
        Backend.post("/server/plan-manage/upload-plan-img", req -> {
            req.userId();
            byte[] image = req.parts.get("planImg");
            if (image == null || image.length == 0) throw new Backend.Fail(20020, "请上传图片");
            String code = "PB" + Store.newId();
            IMAGES.put(code, image);
            return code;
        });
        Backend.raw("/server/plan-manage/plan-img", ex -> {
            String query = String.valueOf(ex.getRequestURI().getQuery());
            byte[] image = IMAGES.get(query.replaceFirst("^code=", ""));
            if (image == null) Backend.send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            else Backend.send(ex, 200, "image/jpeg", image);
        });
    }

    /** Locks the plan with the player's code (a password, a picture's code or a Bluetooth lock's address). */
    private static Object lock(Backend.Req req) {
        JsonObject plan = find(null, req.str("planId"));
        String userId = req.userId();
        String code = req.str("planUserCode");
        if (code == null || code.isBlank()) throw new Backend.Fail(20030, "密码不能为空");
        synchronized (plan) {
            if (!userId.equals(playerId(plan))) throw new Backend.Fail(20031, "只有使用者可以上锁");
            plan.addProperty("playerId", userId);
            plan.addProperty("planCode", code);
            if ("3".equals(Store.str(plan, "codeType"))) plan.addProperty("bltAddress", code);
            plan.addProperty("lockStatus", "1");
            if (!plan.has("startDate") || plan.get("startDate").isJsonNull())
                plan.addProperty("startDate", System.currentTimeMillis());
        }
        return null;
    }

    private static JsonObject find(String shareCode, String planId) {
        boolean byCode = shareCode != null && !shareCode.isBlank();
        if (!byCode && (planId == null || planId.isBlank())) throw new Backend.Fail(20001, "计划码不能为空");
        JsonObject plan = byCode ? null : PlanRoutes.PLANS.get(planId);
        if (byCode)
            for (JsonObject p : PlanRoutes.PLANS.values()) if (shareCode.equals(Store.str(p, "planShareCode"))) plan = p;
        if (plan == null) throw new Backend.Fail(20002, "计划不存在");
        return plan;
    }

    private static String playerId(JsonObject plan) {
        String id = Store.str(plan, "playerId");
        return id != null ? id : "1".equals(Store.str(plan, "createUserRole")) ? Store.str(plan, "createUser") : null;
    }

    private static String managerId(JsonObject plan) {
        String id = Store.str(plan, "managerId");
        return id != null ? id : "1".equals(Store.str(plan, "createUserRole")) ? null : Store.str(plan, "createUser");
    }

    /** The side's id, name and head image, and its account as the app's User. */
    private static void party(JsonObject info, String side, String userId, String infoKey) {
        JsonObject user = Store.user(userId);
        if (user == null) return;
        info.addProperty(side + "Id", userId);
        info.addProperty(side + "Name", Store.str(user, "userName"));
        info.addProperty(side + "HeadImg", Store.str(user, "headImg"));
        info.add(infoKey, Store.view(user));
    }
}
