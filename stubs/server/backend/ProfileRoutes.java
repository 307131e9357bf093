/* Stand-in backend (see Backend.java): goods, orders, notices, invitations, gift codes (profile tab). */
package backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

public final class ProfileRoutes {
    private static final long DAY = 24L * 60 * 60 * 1000;
    /** Goods: goodType 1 = VIP (subject, price, originalPrice, sort, subjectCode, days), 2 = prop keys (keys). */
    private static final List<JsonObject> GOODS = List.of(
            good("1", 1, "年度会员", 98, 168, "VIP_365", 365),
            good("1", 2, "季度会员", 30, 45, "VIP_90", 90),
            good("1", 3, "月度会员", 12, 15, "VIP_30", 30),
            good("2", 1, "1把道具钥匙", 6, 6, "KEY_1", 1),
            good("2", 2, "5把道具钥匙", 25, 30, "KEY_5", 5),
            good("2", 3, "10把道具钥匙", 45, 60, "KEY_10", 10));
    /** Orders by out_trade_no: status 0 unpaid (stays so: there is no cashier here), 1 paid, -1 failed. */
    public static final Map<String, JsonObject> ORDERS = new ConcurrentHashMap<>();
    private static final List<JsonObject> NOTICES = new CopyOnWriteArrayList<>();
    private static final AtomicLong NOTICE_IDS = new AtomicLong();
    /** Invite rewards claimed, by userId: reward1 = invites already rewarded, reward2..6 = stage claimed (1). */
    private static final Map<String, JsonObject> REWARDS = new ConcurrentHashMap<>();
    /** Stage awards "2".."6": invites needed and VIP days given. */
    private static final int[] STAGE_INVITES = {25, 50, 75, 100, 150};
    private static final int[] STAGE_DAYS = {30, 60, 90, 180, 360};
    /** Gift codes: days of VIP each gives, and who used it. */
    private static final Map<String, JsonObject> GIFT_CODES = new ConcurrentHashMap<>();

    private ProfileRoutes() {
    }

    private static JsonObject good(String type, int sort, String subject, double price, double originalPrice, String code, int amount) {
        JsonObject g = new JsonObject();
        g.addProperty("type", type);
        g.addProperty("sort", sort);
        g.addProperty("subject", subject);
        g.addProperty("price", price);
        g.addProperty("originalPrice", originalPrice);
        g.addProperty("subjectCode", code);
        g.addProperty("amount", amount);
        return g;
    }

    /** Publishes a notice: every user gets the new-notice flag until they read the notice page. */
    public static void publishNotice(String title, String text) {
        JsonObject n = new JsonObject();
        n.addProperty("noticeId", String.valueOf(NOTICE_IDS.incrementAndGet()));
        n.addProperty("title", title);
        n.addProperty("notice", text);
        n.addProperty("time", System.currentTimeMillis());
        NOTICES.add(0, n);
        for (JsonObject u : Store.USERS.values()) u.addProperty("noticeFlag", "1");
    }

    /** Issues a gift code worth the given VIP days (what the operator hands out). */
    public static String issueGiftCode(int days) {
        String code = UUID.randomUUID().toString().substring(0, 8).toUpperCase();
        JsonObject g = new JsonObject();
        g.addProperty("days", days);
        GIFT_CODES.put(code, g);
        return code;
    }

    private static JsonObject account(String userId) {
        JsonObject user = Store.user(userId);
        if (user == null) throw new Backend.Fail(20003, "用户不存在");
        return user;
    }

    private static int num(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? 0 : e.getAsInt();
    }

    /** Adds VIP days: the end date moves on from today or from the running membership's end. */
    private static void addVip(JsonObject user, int days) {
        long now = System.currentTimeMillis();
        long end = user.has("vipDate") && !user.get("vipDate").isJsonNull() ? user.get("vipDate").getAsLong() : 0;
        if (end < now) {
            end = now;
            user.addProperty("vipStartDate", now);
        }
        end += days * DAY;
        user.addProperty("vipDate", end);
    }

    private static JsonObject rewards(String userId) {
        return REWARDS.computeIfAbsent(userId, id -> {
            JsonObject r = new JsonObject();
            for (int i = 1; i <= 6; i++) r.addProperty("reward" + i, 0);
            return r;
        });
    }

    static void register() {
        publishNotice("欢迎使用", "欢迎来到planB。创建计划、加入计划、抽卡与漂流信都在首页与发现页。");
        publishNotice("会员说明", "会员可使用时间显示、临时开锁、卡牌查看等更多计划功能，详见“我的-会员中心”。");

        Backend.post("/server/order-manage/good-page", req -> {
            String type = String.valueOf(req.integer("goodType", 1));
            List<JsonObject> list = new ArrayList<>();
            for (JsonObject g : GOODS) if (type.equals(Store.str(g, "type"))) list.add(g);
            return list;
        });
        Backend.post("/server/order-manage/pb-order-no", req -> {
            JsonObject user = account(req.need("userId"));
            String code = req.need("subjectCode");
            JsonObject good = null;
            for (JsonObject g : GOODS) if (code.equals(Store.str(g, "subjectCode"))) good = g;
            if (good == null) throw new Backend.Fail(20010, "商品不存在");
            String tradeNo = "PB" + System.currentTimeMillis() + Store.newId();
            JsonObject order = new JsonObject();
            order.addProperty("outTradeNo", tradeNo);
            order.addProperty("userId", Store.str(user, "userId"));
            order.addProperty("subjectCode", code);
            order.addProperty("status", 0);
            ORDERS.put(tradeNo, order);
            JsonObject biz = new JsonObject();
            biz.addProperty("out_trade_no", tradeNo);
            biz.addProperty("total_amount", good.get("price").getAsString());
            biz.addProperty("subject", Store.str(good, "subject"));
            biz.addProperty("product_code", "QUICK_MSECURITY_PAY");
            // The order string has no sign, sign_type or timestamp, which Alipay's
            // alipay.trade.app.pay request requires, and app_id is fixed at "planb", so the Alipay
            // SDK cannot take it as a real payment.
            return "app_id=planb&method=alipay.trade.app.pay&charset=utf-8&version=1.0&biz_content="
                    + URLEncoder.encode(biz.toString(), StandardCharsets.UTF_8);
        });
        Backend.post("/server/order-manage/alipay-order-status", req -> {
            JsonObject order = ORDERS.get(req.need("outTradeNo"));
            if (order == null) throw new Backend.Fail(20011, "订单不存在");
            JsonObject data = new JsonObject();
            data.add("status", order.get("status"));
            return data;
        });
        Backend.post("/server/sys-manage/user-notice-page", req -> {
            account(req.need("userId")).addProperty("noticeFlag", "0");
            return Backend.page(new ArrayList<>(NOTICES), req);
        });
        Backend.post("/server/user-manage/user-invite-reward-page", req -> {
            JsonObject user = account(req.need("userId"));
            JsonObject data = rewards(Store.str(user, "userId")).deepCopy();
            data.addProperty("userId", Store.str(user, "userId"));
            data.addProperty("inviteNum", num(user, "inviteNum"));
            return data;
        });
        Backend.post("/server/user-manage/user-get-invite-reward", req -> {
            JsonObject user = account(req.need("userId"));
            String type = req.need("rewardType");
            int invites = num(user, "inviteNum");
            JsonObject r = rewards(Store.str(user, "userId"));
            synchronized (r) {
                if ("1".equals(type)) {
                    int pending = invites - num(r, "reward1");
                    if (pending <= 0) throw new Backend.Fail(20012, "暂无可领取的奖励");
                    r.addProperty("reward1", invites);
                    addVip(user, 7 * pending);
                    return null;
                }
                int stage = "23456".indexOf(type);
                if (type.length() != 1 || stage < 0) throw new Backend.Fail(20013, "奖励类型错误");
                if (invites < STAGE_INVITES[stage]) throw new Backend.Fail(20014, "邀请人数未达到" + STAGE_INVITES[stage] + "人");
                if (num(r, "reward" + type) > 0) throw new Backend.Fail(20015, "奖励已领取");
                r.addProperty("reward" + type, 1);
                addVip(user, STAGE_DAYS[stage]);
                return null;
            }
        });
        Backend.post("/server/activity-manage/exchange-gift-code", req -> {
            JsonObject user = account(req.need("userId"));
            JsonObject gift = GIFT_CODES.get(req.need("giftCode").trim().toUpperCase());
            if (gift == null) throw new Backend.Fail(20016, "兑换码无效");
            synchronized (gift) {
                if (gift.has("usedBy")) throw new Backend.Fail(20017, "兑换码已被使用");
                gift.addProperty("usedBy", Store.str(user, "userId"));
            }
            addVip(user, num(gift, "days"));
            return null;
        });
        Backend.raw("/server/sys-manage/apk-download-page", ex -> {
            String query = ex.getRequestURI().getQuery();
            String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>下载planB</title></head><body>"
                    + "<h2>planB</h2><p>好友邀请你加入planB，注册时填写邀请码：" + (query == null ? "" : query.replace("inviteCode=", "").replaceAll("[^A-Za-z0-9]", ""))
                    + "</p></body></html>";
            Backend.send(ex, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
        });
    }
}
