/* Stand-in backend (see Backend.java): friends and reports (IM part). */
package backend;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Friend lists by userId: friendUserId -> {status, starFlag}. status 0 = friends, 1 = removed by the other
 * one (the app then tells "你已被对方删除好友"). Friends made through a plan (add-friend) are star friends,
 * the ones plan creation offers. The app names users by userId or by IM account (conversation ids):
 * both are accepted.
 */
public final class ImRoutes {
    static final Map<String, Map<String, JsonObject>> FRIENDS = new ConcurrentHashMap<>();
    /** Reports as received: reportUserId, reportedUserId (userId), reportType, remark, date. */
    public static final List<JsonObject> REPORTS = new CopyOnWriteArrayList<>();

    private ImRoutes() {
    }

    static void register() {
        Backend.post("/server/friend-manage/add-friend", req -> {
            JsonObject player = known(req.need("playerId"));
            JsonObject manager = known(req.need("managerId"));
            String a = Store.str(player, "userId"), b = Store.str(manager, "userId");
            if (a.equals(b)) throw new Backend.Fail(20001, "不能添加自己为好友");
            befriend(a, b);
            link(a, b).addProperty("starFlag", 1);
            link(b, a).addProperty("starFlag", 1);
            return null;
        });
        Backend.post("/server/friend-manage/friend-page", req -> friends(known(req.userId()), false));
        Backend.post("/server/friend-manage/star-friend-page", req -> friends(known(req.userId()), true));
        Backend.post("/server/friend-manage/move-friend", req -> {
            String me = Store.str(known(req.userId()), "userId");
            String other = Store.str(known(req.need("friendUserId")), "userId");
            JsonObject mine = FRIENDS.getOrDefault(me, Map.of()).get(other);
            if (mine == null || mine.get("status").getAsInt() != 0) throw new Backend.Fail(20003, "对方不是你的好友");
            FRIENDS.get(me).remove(other);
            JsonObject theirs = FRIENDS.getOrDefault(other, Map.of()).get(me);
            if (theirs != null) theirs.addProperty("status", 1);
            return null;
        });
        Backend.post("/server/report-manage/head-img-report", req -> {
            String reporter = Store.str(known(req.need("reportUserId")), "userId");
            String reported = Store.str(known(req.need("reportedUserId")), "userId");
            if (reporter.equals(reported)) throw new Backend.Fail(20001, "不能举报自己");
            JsonObject report = new JsonObject();
            report.addProperty("reportUserId", reporter);
            report.addProperty("reportedUserId", reported);
            report.addProperty("reportType", req.need("reportType"));
            report.addProperty("remark", req.str("remark"));
            report.addProperty("date", System.currentTimeMillis());
            REPORTS.add(report);
            return null;
        });
    }

    /** The user a userId or IM account names. */
    static JsonObject known(String id) {
        JsonObject user = Store.user(id);
        if (user == null) user = Store.userByIm(id);
        if (user == null) throw new Backend.Fail(20003, "用户不存在");
        return user;
    }

    private static JsonObject link(String owner, String friend) {
        return FRIENDS.computeIfAbsent(owner, k -> new ConcurrentHashMap<>()).computeIfAbsent(friend, k -> {
            JsonObject l = new JsonObject();
            l.addProperty("starFlag", 0);
            return l;
        });
    }

    private static List<JsonObject> friends(JsonObject user, boolean starOnly) {
        List<JsonObject> list = new ArrayList<>();
        FRIENDS.getOrDefault(Store.str(user, "userId"), Map.of()).forEach((id, l) -> {
            JsonObject f = Store.user(id);
            if (f == null || starOnly && (l.get("starFlag").getAsInt() != 1 || l.get("status").getAsInt() != 0)) return;
            JsonObject row = new JsonObject();
            row.addProperty("userId", id);
            row.addProperty("hxUserId", Store.str(f.getAsJsonObject("hxUser"), "account"));
            row.addProperty("name", Store.str(f, "userName"));
            row.addProperty("headImg", Store.str(f, "headImg"));
            row.addProperty("gender", Store.str(f, "gender"));
            row.add("status", l.get("status"));
            row.add("starFlag", l.get("starFlag"));
            list.add(row);
        });
        return list;
    }

    /** Makes the two users friends (both ways). */
    public static void befriend(String userIdA, String userIdB) {
        link(userIdA, userIdB).addProperty("status", 0);
        link(userIdB, userIdA).addProperty("status", 0);
    }
}
