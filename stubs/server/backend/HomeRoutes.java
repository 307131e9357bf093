/* Stand-in backend (see Backend.java): plan pages and plan actions (home tab). */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Plans live in PlanRoutes.PLANS (JSON form of ui.plan.PlanDetail). Status as the app reads it (see
 * status()): 0 waiting (created, not locked yet), 1 running, 2 ended, 3 unlocked by the manager, 4
 * unlocked by a prop key, 5 force-ended, 6 cancelled, 7 temporarily unlocked. A plan is stored with
 * status "1" from its creation and locked by PlanLockRoutes (lockStatus "1"); ending or unlocking it
 * here clears lockStatus, so a lock afterwards starts it again. The manager's rights (changeCard,
 * restartCard, addPumpCard, hideCountDown, changeCountDown, frozenCountDown, frozenPumpCard) are
 * granted by "0". Fields this class keeps on a plan beside PlanDetail's: endDate, frozen, frozenLeft,
 * timeHidden, lastPumpDate, showCount, lastShowDate, tempEndDate, forceEndDate, managerDeleted,
 * playerDeleted. Applications to drift plans are LetterRoutes.APPLICATIONS (status 0 waiting, 3
 * accepted, 4 rejected). Every action goes into the plan's change log.
 */
final class HomeRoutes {
    private static final String[] STATUS_CN = {"等待中", "进行中", "已结束", "管理者开锁", "道具开锁", "强制开锁", "已取消", "临时解锁中"};
    static final String[] CARDS = {"Red", "Yellow", "Blue", "Purple", "Black", "Green", "Reset", "Custom1", "Custom2", "Custom3", "Custom4", "Custom5"};
    static final Map<String, JsonArray> LOGS = new ConcurrentHashMap<>();
    private static final Random RANDOM = new Random();

    private HomeRoutes() {
    }

    static void register() {
        String p = "/server/plan-manage/";
        Backend.post(p + "player-homePage", req -> homePage(req, "playerId", "playerDeleted"));
        Backend.post(p + "manager-homePage", req -> homePage(req, "managerId", "managerDeleted"));
        Backend.post(p + "player-homePage-extend", req -> view(mine(req, "playerId"), req));
        Backend.post(p + "manager-homePage-extend", req -> view(mine(req, "managerId"), req));
        Backend.post(p + "pump-card", HomeRoutes::pumpCard);
        Backend.post(p + "show-plan-card", req -> {
            JsonObject plan = running(mine(req, "playerId"));
            int left = useShow(plan);
            log(plan, req, "查看卡牌", "查看了卡牌数量");
            JsonObject data = new JsonObject();
            data.addProperty("num", left);
            data.addProperty("card", "");
            return data;
        });
        Backend.post(p + "show-plan-time", req -> {
            JsonObject plan = running(mine(req, "playerId"));
            if (bool(plan, "timeHidden")) useShow(plan);
            log(plan, req, "查看时间", "查看了剩余时间");
            return countDown(plan);
        });
        Backend.post(p + "show-count-down", req -> {
            JsonObject plan = running(right(mine(req, "managerId"), "hideCountDown"));
            boolean hide = !bool(plan, "timeHidden");
            plan.addProperty("timeHidden", hide);
            log(plan, req, "管理者操作", hide ? "隐藏了计划时间" : "显示了计划时间");
            return null;
        });
        Backend.post(p + "manager-add-pump-time", req -> {
            JsonObject plan = running(right(mine(req, "managerId"), "addPumpCard"));
            int n = req.integer("num", 0);
            if (n < 1) throw new Backend.Fail("次数不正确");
            plan.addProperty("pumpNum", num(plan, "pumpNum") + n);
            log(plan, req, "管理者操作", "增加了" + n + "次抽卡机会");
            return null;
        });
        Backend.post(p + "manager-restart", req -> {
            JsonObject plan = running(right(mine(req, "managerId"), "restartCard"));
            restart(plan);
            plan.addProperty("frozenStatus", "0");
            plan.addProperty("frozenEndDate", 0);
            plan.addProperty("lastPumpDate", System.currentTimeMillis());
            log(plan, req, "管理者操作", "重置了计划");
            return null;
        });
        Backend.post(p + "manager-change-card", req -> {
            JsonObject plan = running(right(mine(req, "managerId"), "changeCard"));
            StringBuilder sb = new StringBuilder("更改了卡牌：");
            for (String c : new String[]{"Red", "Yellow", "Blue", "Purple", "Black", "Green", "Reset"}) {
                int n = Math.max(0, req.integer("card" + c, (int) num(plan, "card" + c)));
                sb.append(c.toLowerCase()).append('=').append(n).append(' ');
                plan.addProperty("card" + c, n);
            }
            String show = req.str("changeCardLogShowFlag");
            if (show != null) plan.addProperty("changeCardLogShowFlag", show);
            log(plan, req, "更改卡牌", sb.toString().trim());
            return null;
        });
        Backend.post(p + "manager-change-count-down", req -> {
            JsonObject plan = running(right(mine(req, "managerId"), "changeCountDown"));
            int seconds = req.integer("countDown", 0);
            long left = countDown(plan) + seconds;
            if (left <= 0) throw new Backend.Fail("剩余时间不足，无法减少");
            if (bool(plan, "frozen")) plan.addProperty("frozenLeft", left);
            else plan.addProperty("endDate", System.currentTimeMillis() + left * 1000);
            log(plan, req, "更改时间", (seconds >= 0 ? "增加了" : "减少了") + Math.abs(seconds) / 60 + "分钟");
            return null;
        });
        Backend.post(p + "manager-frozen-plan", req -> {
            JsonObject plan = mine(req, "managerId");
            running(right(plan, "1".equals(Store.str(plan, "planType")) ? "frozenPumpCard" : "frozenCountDown"));
            boolean freeze = !"1".equals(Store.str(plan, "frozenStatus"));
            if ("2".equals(Store.str(plan, "planType"))) {
                if (freeze) plan.addProperty("frozenLeft", countDown(plan));
                else plan.addProperty("endDate", System.currentTimeMillis() + num(plan, "frozenLeft") * 1000L);
                plan.addProperty("frozen", freeze);
            } else {
                plan.addProperty("frozenEndDate", 0);
            }
            plan.addProperty("frozenStatus", freeze ? "1" : "0");
            log(plan, req, "管理者操作", freeze ? "冻结了计划" : "解除了冻结");
            return null;
        });
        Backend.post(p + "manager-delete-plan", req -> delete(req, "managerId", "managerDeleted"));
        Backend.post(p + "player-delete-plan", req -> delete(req, "playerId", "playerDeleted"));
        Backend.post(p + "manager-cancel-plan", req -> {
            JsonObject plan = mine(req, "managerId");
            if (!active(plan)) throw new Backend.Fail("计划已结束");
            end(plan, 6, req, "取消了计划");
            return null;
        });
        Backend.post(p + "player-cancel-plan", req -> {
            JsonObject plan = mine(req, "playerId");
            if (!"0".equals(status(plan))) throw new Backend.Fail("计划进行中，无法取消");
            end(plan, 6, req, "取消了计划");
            return null;
        });
        Backend.post(p + "manager-unlock-plan", req -> {
            JsonObject plan = mine(req, "managerId");
            if (!active(plan) || "0".equals(status(plan))) throw new Backend.Fail("计划未在锁定中");
            end(plan, 3, req, "管理者开锁");
            return null;
        });
        Backend.post(p + "end-plan-by-prop", req -> {
            JsonObject plan = running(mine(req, "playerId"));
            if ("0".equals(Store.str(plan, "propFlag"))) throw new Backend.Fail("该计划未开启道具开锁");
            JsonObject me = Store.user(req.userId());
            long keys = num(me, "propNum");
            if (keys < Math.max(1, num(plan, "propNum"))) throw new Backend.Fail("道具钥匙不足");
            me.addProperty("propNum", keys - Math.max(1, num(plan, "propNum")));
            end(plan, 4, req, "使用道具钥匙开锁");
            return null;
        });
        Backend.post(p + "plan-temporary-unlock", req -> {
            JsonObject plan = plan(req);
            boolean manager = req.userId().equals(Store.str(plan, "managerId"));
            if (!manager && !req.userId().equals(Store.str(plan, "playerId"))) throw new Backend.Fail(20003, "无权操作");
            String type = Store.str(plan, "temporaryUnlock");
            if (!"1".equals(type) && !"2".equals(type) || !manager && !"2".equals(type))
                throw new Backend.Fail("该计划不允许临时解锁");
            running(plan);
            plan.addProperty("status", "7");
            plan.addProperty("lockStatus", "0");
            plan.addProperty("tempEndDate", System.currentTimeMillis() + Math.max(60, num(plan, "unlockTime")) * 1000L);
            log(plan, req, "临时解锁", "临时解锁了计划");
            return null;
        });
        Backend.post(p + "player-force-end-plan", req -> {
            JsonObject plan = running(mine(req, "playerId"));
            if ("1".equals(Store.str(plan, "forceUnlockFlag"))) throw new Backend.Fail("已申请强制开锁");
            plan.addProperty("forceUnlockFlag", "1");
            plan.addProperty("playerForceEndFlag", "1");
            plan.addProperty("forceEndDate", System.currentTimeMillis() + 3L * 24 * 3600 * 1000);
            log(plan, req, "强制开锁", "申请了强制开锁，3天后自动开锁");
            return null;
        });
        Backend.post(p + "exposure-plan", req -> {
            JsonObject plan = mine(req, "managerId");
            if ("1".equals(Store.str(plan, "exposureFlag"))) throw new Backend.Fail("计划已曝光");
            plan.addProperty("exposureFlag", "1");
            log(plan, req, "曝光", "曝光了漂流计划");
            return null;
        });
        Backend.post(p + "plan-log-page", req -> {
            JsonObject plan = plan(req);
            String me = req.userId();
            boolean manager = me.equals(Store.str(plan, "managerId"));
            if (!manager && !me.equals(Store.str(plan, "playerId"))) throw new Backend.Fail(20003, "无权查看");
            List<JsonElement> out = new ArrayList<>();
            for (JsonElement e : LOGS.getOrDefault(Store.str(plan, "planId"), new JsonArray())) {
                // Card changes are hidden from the user unless the manager shows them.
                if (!manager && "更改卡牌".equals(Store.str(e.getAsJsonObject(), "type"))
                        && !"1".equals(Store.str(plan, "changeCardLogShowFlag"))) continue;
                out.add(0, e);
            }
            return out;
        });
        Backend.post(p + "plan-applicanter-page", req -> {
            JsonObject plan = byCode(req.need("planCode"));
            if (!req.userId().equals(Store.str(plan, "createUser"))) throw new Backend.Fail(20003, "无权查看");
            List<JsonObject> out = new ArrayList<>();
            for (JsonObject a : applications(plan)) {
                JsonObject u = Store.user(Store.str(a, "applicantUserId"));
                if (u == null || !"0".equals(Store.str(a, "status"))) continue;
                u = Store.view(u);
                JsonObject s = new JsonObject();
                s.addProperty("applicantDate", num(a, "applyDate"));
                s.addProperty("bltFlag", Store.str(a, "bltAddress") == null ? "0" : "1");
                s.addProperty("headImg", Store.str(u, "headImg") == null ? "" : Store.str(u, "headImg"));
                for (String k : new String[]{"userId", "gender", "role", "vipLogo", "sexOrientation", "age"}) s.add(k, u.get(k));
                if (!s.has("role") || s.get("role").isJsonNull()) s.addProperty("role", "");
                s.addProperty("name", Store.str(u, "userName"));
                s.addProperty("vipFlag", num(u, "vipDays") > 0 ? "1" : "0");
                out.add(s);
            }
            return out;
        });
        Backend.post(p + "plan-creater-deal", req -> {
            JsonObject plan = plan(req);
            if (!req.userId().equals(Store.str(plan, "createUser"))) throw new Backend.Fail(20003, "无权操作");
            String applicant = req.need("applicantUserId");
            String deal = req.need("deal");
            if (!"3".equals(deal) && !"4".equals(deal)) throw new Backend.Fail("操作不正确");
            JsonObject found = null;
            for (JsonObject a : applications(plan))
                if (applicant.equals(Store.str(a, "applicantUserId")) && "0".equals(Store.str(a, "status"))) found = a;
            if (found == null) throw new Backend.Fail("申请不存在");
            JsonObject u = Store.user(applicant);
            if ("3".equals(deal)) {
                // The applicant takes the side the creator left open.
                String side = "1".equals(Store.str(plan, "createUserRole")) ? "manager" : "player";
                plan.addProperty(side + "Id", applicant);
                plan.addProperty(side + "Name", Store.str(u, "userName"));
                plan.addProperty(side + "Code", Store.str(u, "userCode"));
                if (Store.str(found, "bltAddress") != null) plan.add("bltAddress", found.get("bltAddress"));
                for (JsonObject a : applications(plan)) if ("0".equals(Store.str(a, "status"))) a.addProperty("status", "4");
            }
            found.addProperty("status", deal);
            log(plan, req, "申请", ("3".equals(deal) ? "通过了" : "拒绝了") + Store.str(u, "userName") + "的申请");
            return null;
        });
    }

    /** Appends one entry to the plan's change log. */
    static void log(JsonObject plan, Backend.Req req, String type, String text) {
        JsonObject e = new JsonObject();
        e.addProperty("type", type);
        e.addProperty("log", text);
        JsonObject u = Store.user(req.userId());
        e.addProperty("userName", u == null ? "" : Store.str(u, "userName"));
        e.addProperty("createDate", System.currentTimeMillis());
        LOGS.computeIfAbsent(Store.str(plan, "planId"), k -> new JsonArray()).add(e);
    }

    private static Object homePage(Backend.Req req, String side, String deleted) {
        String me = req.userId();
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject plan : PlanRoutes.PLANS.values()) {
            if (me.equals(Store.str(plan, side)) && !bool(plan, deleted)) list.add(plan);
        }
        list.sort((a, b) -> Long.compare(num(b, "createDate"), num(a, "createDate")));
        List<JsonObject> views = new ArrayList<>();
        for (JsonObject plan : list) views.add(view(plan, req));
        return Backend.page(views, req);
    }

    /** The plan as the home page reads it (BasePlanModel): what is due settled, the counters worked out. */
    private static JsonObject view(JsonObject plan, Backend.Req req) {
        settle(plan);
        JsonObject v = plan.deepCopy();
        for (String k : new String[]{"endDate", "frozenLeft", "timeHidden", "lastPumpDate", "showCount", "lastShowDate", "tempEndDate", "forceEndDate", "frozen"}) v.remove(k);
        int status = Integer.parseInt(status(plan));
        v.addProperty("status", String.valueOf(status));
        v.addProperty("statusCN", STATUS_CN[Math.max(0, Math.min(7, status))]);
        v.addProperty("countDown", status == 1 ? countDown(plan) : status == 7 ? Math.max(0, (num(plan, "tempEndDate") - System.currentTimeMillis()) / 1000) : 0);
        v.addProperty("showPlanTime", !bool(plan, "timeHidden"));
        long start = num(plan, "startDate");
        long locked = start > 0 && status == 1 ? (System.currentTimeMillis() - start) / 60000 : 0;
        v.addProperty("diachronic", locked / 1440 + "天" + locked % 1440 / 60 + "时" + locked % 60 + "分");
        boolean open = status >= 2 && status != 6;
        v.addProperty("planCodeType", open ? Store.str(plan, "codeType") : "0");
        // The user's code: a password, a picture (as its address) or a Bluetooth lock.
        String code = Store.str(plan, "planCode");
        if (!open || code == null) v.remove("planUserCode");
        else v.addProperty("planUserCode", "2".equals(Store.str(plan, "codeType"))
                ? "http://" + req.header("Host") + "/server/plan-manage/plan-img?code=" + code : code);
        if (Store.str(plan, "bltAddress") != null) {
            JsonObject blt = new JsonObject();
            blt.add("bltAddress", plan.get("bltAddress"));
            v.add("userBlt", blt);
        }
        boolean applying = false;
        for (JsonObject a : applications(plan)) applying |= "0".equals(Store.str(a, "status"));
        v.addProperty("applicantFlag", applying ? "1" : "0");
        // The last logins are for VIP users only.
        for (String side : new String[]{"manager", "player"}) {
            JsonObject u = Store.user(Store.str(plan, side + "Id"));
            v.remove(side + "LastLoginDate");
            if (u != null && u.has("lastLoginDate") && Store.vipDays(Store.user(req.userId())) > 0)
                v.add(side + "LastLoginDate", u.get("lastLoginDate"));
        }
        return v;
    }

    /** Brings the plan up to now: ended time plans, new draw chances, thawed cards, due force unlocks. */
    private static void settle(JsonObject plan) {
        long now = System.currentTimeMillis();
        String status = status(plan);
        if (!"1".equals(status) && !"7".equals(status)) return;
        if (num(plan, "forceEndDate") > 0 && num(plan, "forceEndDate") <= now) {
            finish(plan, 5);
            return;
        }
        if ("2".equals(Store.str(plan, "planType"))) {
            if (!bool(plan, "frozen") && "1".equals(status) && countDown(plan) <= 0) finish(plan, 2);
            return;
        }
        if (!plan.has("cardRedInitial") || plan.get("cardRedInitial").isJsonNull())
            for (String c : CARDS) plan.addProperty("card" + c + "Initial", num(plan, "card" + c));
        if (!plan.has("pumpNum") || plan.get("pumpNum").isJsonNull()) plan.addProperty("pumpNum", 1);
        if (num(plan, "lastPumpDate") == 0) plan.addProperty("lastPumpDate", now);
        long interval = num(plan, "planInterval") * 1000L;
        if (interval > 0) {
            long periods = (now - num(plan, "lastPumpDate")) / interval;
            plan.addProperty("pumpNum", num(plan, "pumpNum") + periods);
            plan.addProperty("lastPumpDate", num(plan, "lastPumpDate") + periods * interval);
        }
        if (num(plan, "frozenEndDate") > 0 && num(plan, "frozenEndDate") <= now) {
            plan.addProperty("frozenStatus", "0");
            plan.addProperty("frozenEndDate", 0);
        }
    }

    /** Seconds left: of the plan (time plan) or to the next draw chance (card plan). */
    private static long countDown(JsonObject plan) {
        long now = System.currentTimeMillis();
        if ("1".equals(Store.str(plan, "planType"))) {
            long interval = num(plan, "planInterval");
            return interval <= 0 ? 0 : Math.max(1, interval - (now - num(plan, "lastPumpDate")) / 1000);
        }
        if (bool(plan, "frozen")) return num(plan, "frozenLeft");
        if (num(plan, "endDate") == 0) {
            long min = num(plan, "planIntervalMin"), max = Math.max(min, num(plan, "planIntervalMax"));
            long seconds = num(plan, "planInterval") > 0 ? num(plan, "planInterval") : min + (long) (RANDOM.nextDouble() * (max - min + 1));
            long start = num(plan, "startDate") > 0 ? num(plan, "startDate") : now;
            plan.addProperty("endDate", start + seconds * 1000);
        }
        return (num(plan, "endDate") - now) / 1000;
    }

    private static Object pumpCard(Backend.Req req) {
        JsonObject plan = running(mine(req, "playerId"));
        if ("1".equals(Store.str(plan, "frozenStatus"))) throw new Backend.Fail("抽卡已冻结");
        if (num(plan, "pumpNum") <= 0) throw new Backend.Fail("暂无抽卡机会");
        long total = 0;
        for (String c : CARDS) total += Math.max(0, num(plan, "card" + c));
        if (total == 0) throw new Backend.Fail("没有可抽的卡牌");
        long pick = (long) (RANDOM.nextDouble() * total);
        String card = null;
        for (String c : CARDS) {
            pick -= Math.max(0, num(plan, "card" + c));
            if (pick < 0) {
                card = c;
                break;
            }
        }
        plan.addProperty("pumpNum", num(plan, "pumpNum") - 1);
        String msg;
        switch (card) {
            case "Red" -> msg = "红卡：继续锁定";
            case "Yellow" -> {
                long n = within(plan, "cardYellowEffect");
                plan.addProperty("cardRed", num(plan, "cardRed") + n);
                msg = "黄卡：红卡增加" + n + "张";
            }
            case "Blue" -> {
                long n = within(plan, "cardBlueEffect");
                plan.addProperty("cardRed", Math.max(0, num(plan, "cardRed") - n));
                msg = "蓝卡：红卡减少" + n + "张";
            }
            case "Purple" -> {
                plan.addProperty("frozenStatus", "1");
                plan.addProperty("frozenEndDate", System.currentTimeMillis() + Math.max(60, num(plan, "planInterval")) * 2000L);
                msg = "紫卡：抽卡被冰封";
            }
            case "Black" -> {
                plan.addProperty("cardRed", num(plan, "cardRed") * 2);
                msg = "黑卡：红卡数量翻倍";
            }
            case "Green" -> {
                plan.addProperty("cardEnd", num(plan, "cardEnd") - 1);
                msg = "绿卡：离开锁更近一步";
            }
            case "Reset" -> msg = "灰卡：计划重新开始";
            default -> msg = "自定义卡：" + (Store.str(plan, "card" + card + "Info") == null ? Store.str(plan, "card" + card + "Name") : Store.str(plan, "card" + card + "Info"));
        }
        if (!"Red".equals(card)) plan.addProperty("card" + card, num(plan, "card" + card) - 1);
        if ("Reset".equals(card)) restart(plan);
        if ("Green".equals(card) && num(plan, "cardEnd") <= 0) {
            finish(plan, 2);
            msg += "，计划结束";
        }
        log(plan, req, "抽卡", "抽到了" + msg);
        JsonObject data = new JsonObject();
        data.addProperty("cardMsg", msg);
        data.addProperty("card", card.startsWith("Custom") ? "custom" : card.toLowerCase());
        return data;
    }

    /** Puts a card plan's counts back to those it was made with, and the green cards it needs to end. */
    private static void restart(JsonObject plan) {
        for (String c : CARDS) plan.addProperty("card" + c, num(plan, "card" + c + "Initial"));
        plan.addProperty("cardEnd", num(plan, "endCardNumNeed"));
    }

    /** A number the plan's range allows: key + "Min" to key + "Max", both included. */
    static long within(JsonObject plan, String key) {
        long min = num(plan, key + "Min"), max = Math.max(min, num(plan, key + "Max"));
        return min + (long) (RANDOM.nextDouble() * (max - min + 1));
    }

    /** Uses one look at hidden counts or time, as the plan's show type (1 always, 2 count, 3 frequency) allows. */
    private static int useShow(JsonObject plan) {
        String type = Store.str(plan, "showType");
        if ("2".equals(type)) {
            int left = (int) (num(plan, "showTypeTimes") - num(plan, "showCount"));
            if (left <= 0) throw new Backend.Fail("查看次数已用完");
            plan.addProperty("showCount", num(plan, "showCount") + 1);
            return left - 1;
        }
        if ("3".equals(type)) {
            long next = num(plan, "lastShowDate") + num(plan, "showTypeRate") * 1000L;
            if (next > System.currentTimeMillis())
                throw new Backend.Fail("请于" + new SimpleDateFormat("MM-dd HH:mm").format(new Date(next)) + "后再查看");
            plan.addProperty("lastShowDate", System.currentTimeMillis());
        }
        return -1;
    }

    private static Object delete(Backend.Req req, String side, String deleted) {
        JsonObject plan = mine(req, side);
        if (active(plan)) throw new Backend.Fail("请先取消计划");
        plan.addProperty(deleted, true);
        log(plan, req, "删除", "删除了计划");
        return null;
    }

    private static void end(JsonObject plan, int status, Backend.Req req, String text) {
        finish(plan, status);
        log(plan, req, "计划结束", text);
    }

    private static void finish(JsonObject plan, int status) {
        if (status != 6 || num(plan, "endDate") == 0 || num(plan, "endDate") > System.currentTimeMillis())
            plan.addProperty("endDate", System.currentTimeMillis());
        plan.addProperty("status", String.valueOf(status));
        plan.addProperty("lockStatus", "0");
        plan.addProperty("frozenStatus", "0");
        plan.addProperty("frozen", false);
    }

    private static boolean active(JsonObject plan) {
        String s = status(plan);
        return s == null || "0".equals(s) || "1".equals(s) || "7".equals(s);
    }

    private static JsonObject plan(Backend.Req req) {
        JsonObject plan = PlanRoutes.PLANS.get(req.need("planId"));
        if (plan == null) throw new Backend.Fail("计划不存在");
        return plan;
    }

    /** By its code, share code or id. */
    private static JsonObject byCode(String planCode) {
        for (JsonObject plan : PlanRoutes.PLANS.values())
            if (planCode.equals(Store.str(plan, "planCode")) || planCode.equals(Store.str(plan, "planShareCode"))
                    || planCode.equals(Store.str(plan, "planId"))) return plan;
        throw new Backend.Fail("计划不存在");
    }

    /** The plan, if the user is on the named side of it. */
    private static JsonObject mine(Backend.Req req, String side) {
        JsonObject plan = plan(req);
        if (!req.userId().equals(Store.str(plan, side))) throw new Backend.Fail(20003, "无权操作");
        return plan;
    }

    private static JsonObject running(JsonObject plan) {
        settle(plan);
        if (!"1".equals(status(plan))) throw new Backend.Fail("计划未在进行中");
        return plan;
    }

    private static JsonObject right(JsonObject plan, String flag) {
        if (!"0".equals(Store.str(plan, flag))) throw new Backend.Fail("该功能未开启");
        return plan;
    }

    private static List<JsonObject> applications(JsonObject plan) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject a : LetterRoutes.APPLICATIONS)
            if (Store.str(plan, "planId").equals(Store.str(a, "planId"))) out.add(a);
        return out;
    }

    /**
     * The status as the app reads it. A locked plan that was unlocked for now or had ended runs
     * again; an unlocked running plan is still waiting.
     */
    private static String status(JsonObject plan) {
        String s = Store.str(plan, "status");
        boolean locked = "1".equals(Store.str(plan, "lockStatus"));
        if (s == null || "1".equals(s)) return locked ? "1" : "0";
        if (locked && ("7".equals(s) || "2".equals(s) || "3".equals(s) || "4".equals(s) || "5".equals(s))) {
            if (!"7".equals(s)) {
                plan.addProperty("startDate", System.currentTimeMillis());
                for (String k : new String[]{"endDate", "forceEndDate", "forceUnlockFlag", "playerForceEndFlag", "lastPumpDate"}) plan.remove(k);
            }
            plan.addProperty("status", "1");
            return "1";
        }
        return s;
    }

    private static boolean bool(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e != null && !e.isJsonNull() && e.getAsBoolean();
    }

    private static long num(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        try {
            return e == null || e.isJsonNull() ? 0 : (long) e.getAsDouble();
        } catch (RuntimeException ex) {
            return 0;
        }
    }
}
