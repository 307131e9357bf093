/* Stand-in backend (see Backend.java): anonymous letters and random-plan applications (discovery tab). */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class LetterRoutes {
    /** Letter types as the app reads them (LetterItem.letterType). */
    public static final int ANONYMOUS = 1, QUESTIONNAIRE = 2, PLAN = 3;
    /** How many letters one draw hands out. */
    static final int DRAW_SIZE = 10;
    /** Replies to anonymous letters a user may send per day. */
    static final int REPLY_LIMIT = 10;

    /**
     * Letters by letterId: letterId, letterType, userId (author; null for the system's questionnaires), msg,
     * createDate; questionnaires also multipleFlag ("0" single choice) and options [{content, sort}]; plan letters
     * planId. Replies ({userId, msg, date}) and answers ({userId, deal, date}) are kept on the letter.
     */
    public static final Map<String, JsonObject> LETTERS = new ConcurrentHashMap<>();
    /** Letters each user has drawn (each letter reaches a user once). */
    private static final Map<String, Set<String>> DRAWN = new ConcurrentHashMap<>();
    /** Applications to random plans: planId, applicantUserId, bltAddress (or null), status ("0" waiting), applyDate. */
    public static final List<JsonObject> APPLICATIONS = new CopyOnWriteArrayList<>();

    private LetterRoutes() {
    }

    static void register() {
        questionnaire("你更喜欢哪种计划？", "0", "时间计划", "卡牌计划");
        questionnaire("你用过哪些锁？", "1", "密码锁", "图片锁", "蓝牙锁");

        Backend.post("/server/letter-manage/send-letter", req -> {
            JsonObject me = req.me();
            String msg = req.str("msg");
            if (msg == null || msg.isBlank()) throw new Backend.Fail(20001, "信件内容不能为空");
            letter(ANONYMOUS, Store.str(me, "userId"), msg);
            return null;
        });

        Backend.post("/server/letter-manage/draw-letter-queue", req -> {
            String me = Store.str(req.me(), "userId");
            planLetters();
            Set<String> drawn = DRAWN.computeIfAbsent(me, k -> ConcurrentHashMap.newKeySet());
            List<JsonObject> open = new ArrayList<>();
            for (JsonObject l : LETTERS.values()) {
                String id = Store.str(l, "letterId");
                if (!drawn.contains(id) && !me.equals(Store.str(l, "userId")) && open(l, me)) open.add(l);
            }
            // The newest letters are handed out, the newest last: the app shows the last card on top.
            open.sort((a, b) -> Long.compare(Long.parseLong(Store.str(b, "letterId")), Long.parseLong(Store.str(a, "letterId"))));
            List<JsonObject> batch = new ArrayList<>(open.subList(0, Math.min(DRAW_SIZE, open.size())));
            java.util.Collections.reverse(batch);
            JsonArray data = new JsonArray();
            for (JsonObject l : batch) {
                drawn.add(Store.str(l, "letterId"));
                JsonObject item = new JsonObject();
                item.add("letterId", l.get("letterId"));
                item.add("letterType", l.get("letterType"));
                data.add(item);
            }
            return data;
        });

        Backend.post("/server/letter-manage/letter-info", req -> {
            req.me();
            JsonArray data = new JsonArray();
            JsonElement ids = req.body.get("letterIds");
            if (ids != null && ids.isJsonArray()) {
                for (JsonElement id : ids.getAsJsonArray()) {
                    JsonObject l = LETTERS.get(id.getAsString());
                    if (l != null) data.add(info(l));
                }
            }
            return data;
        });

        Backend.post("/server/letter-manage/deal-letter", req -> {
            JsonObject me = req.me();
            String myId = Store.str(me, "userId");
            JsonObject l = LETTERS.get(req.need("letterId"));
            if (l == null) throw new Backend.Fail(20003, "信件不存在");
            JsonObject data = new JsonObject();
            switch (l.get("letterType").getAsInt()) {
                case ANONYMOUS -> {
                    String msg = req.str("msg");
                    if (msg == null || msg.isBlank()) throw new Backend.Fail(20001, "回复内容不能为空");
                    if (repliesToday(myId) >= REPLY_LIMIT) throw new Backend.Fail(20004, "今日回复次数已用完");
                    JsonObject reply = new JsonObject();
                    reply.addProperty("userId", myId);
                    reply.addProperty("msg", msg);
                    reply.addProperty("date", System.currentTimeMillis());
                    list(l, "replies").add(reply);
                    String author = Store.str(l, "userId");
                    ImRoutes.befriend(author, myId);
                    data.addProperty("hxUserId", hx(author));
                }
                case QUESTIONNAIRE -> {
                    String deal = req.str("deal");
                    if (deal == null || deal.isBlank()) throw new Backend.Fail(20001, "请至少选择一项");
                    List<String> chosen = Arrays.asList(deal.split(","));
                    if ("0".equals(Store.str(l, "multipleFlag")) && chosen.size() > 1)
                        throw new Backend.Fail(20001, "该问卷只能选择一项");
                    Set<String> sorts = new HashSet<>();
                    for (JsonElement o : l.getAsJsonArray("options")) sorts.add(Store.str(o.getAsJsonObject(), "sort"));
                    if (!sorts.containsAll(chosen)) throw new Backend.Fail(20001, "选项不存在");
                    for (JsonElement a : list(l, "answers"))
                        if (myId.equals(Store.str(a.getAsJsonObject(), "userId"))) throw new Backend.Fail(20005, "已回答过该问卷");
                    JsonObject answer = new JsonObject();
                    answer.addProperty("userId", myId);
                    answer.addProperty("deal", deal);
                    answer.addProperty("date", System.currentTimeMillis());
                    list(l, "answers").add(answer);
                }
                default -> {
                    JsonObject plan = PlanRoutes.PLANS.get(Store.str(l, "planId"));
                    if (plan == null || !java.util.Objects.equals(Store.str(plan, "planShareCode"), req.str("msg")))
                        throw new Backend.Fail(20003, "计划不存在");
                    if (!open(l, myId)) throw new Backend.Fail(20005, "该计划已不能申请");
                    String blt = req.str("bltAddress");
                    // A creator who seeks a user (role other than "1") needs the applicant's lock.
                    if (!"1".equals(Store.str(plan, "createUserRole")) && (blt == null || blt.isBlank()))
                        throw new Backend.Fail(20001, "必须先绑定蓝牙锁后，才能申请加入计划");
                    JsonObject lock = blt == null ? null : LockRoutes.BOUND.get(blt.toUpperCase());
                    if (blt != null && (lock == null || !myId.equals(Store.str(lock, "userId"))))
                        throw new Backend.Fail(20043, "当前设备不可用，请重新选择");
                    JsonObject apply = new JsonObject();
                    apply.addProperty("planId", Store.str(plan, "planId"));
                    apply.addProperty("applicantUserId", myId);
                    apply.addProperty("bltAddress", blt);
                    apply.addProperty("status", "0");
                    apply.addProperty("applyDate", System.currentTimeMillis());
                    APPLICATIONS.add(apply);
                    String creator = Store.str(plan, "createUser");
                    ImRoutes.befriend(creator, myId);
                    data.addProperty("hxUserId", hx(creator));
                }
            }
            return data;
        });

        Backend.post("/server/letter-manage/user-reply-limit", req -> {
            JsonObject data = new JsonObject();
            data.addProperty("replyLimit", REPLY_LIMIT);
            data.addProperty("replyTimes", repliesToday(Store.str(req.me(), "userId")));
            return data;
        });

        Backend.post("/server/plan-manage/plan-applicant-page", req -> {
            String applicant = req.str("applicanterId");
            if (applicant == null || applicant.isBlank()) applicant = Store.str(req.me(), "userId");
            JsonArray data = new JsonArray();
            for (JsonObject a : APPLICATIONS) {
                if (!applicant.equals(Store.str(a, "applicantUserId"))) continue;
                JsonObject plan = PlanRoutes.PLANS.get(Store.str(a, "planId"));
                if (plan == null) continue;
                JsonObject creator = Store.user(Store.str(plan, "createUser"));
                JsonObject item = new JsonObject();
                item.addProperty("planId", Store.str(plan, "planId"));
                item.addProperty("name", Store.str(creator, "userName"));
                item.addProperty("headImg", Store.str(creator, "headImg"));
                item.addProperty("countDown", plan.has("planInterval") ? plan.get("planInterval").getAsInt() : 0);
                item.addProperty("role", Store.str(plan, "createUserRole"));
                item.addProperty("userId", Store.str(plan, "createUser"));
                item.addProperty("vipFlag", vipFlag(creator));
                item.add("planInfo", plan);
                data.add(item);
            }
            return data;
        });
    }

    /** A new letter of the user (type ANONYMOUS: an anonymous letter as send-letter stores it). */
    public static JsonObject letter(int type, String userId, String msg) {
        JsonObject l = new JsonObject();
        l.addProperty("letterId", Store.newId());
        l.addProperty("letterType", type);
        l.addProperty("userId", userId);
        l.addProperty("msg", msg);
        l.addProperty("createDate", System.currentTimeMillis());
        LETTERS.put(Store.str(l, "letterId"), l);
        return l;
    }

    /** A questionnaire of the system; options are numbered from 1 (their sort). */
    public static JsonObject questionnaire(String msg, String multipleFlag, String... options) {
        JsonObject l = letter(QUESTIONNAIRE, null, msg);
        l.addProperty("multipleFlag", multipleFlag);
        JsonArray opts = new JsonArray();
        for (int i = 0; i < options.length; i++) {
            JsonObject o = new JsonObject();
            o.addProperty("content", options[i]);
            o.addProperty("sort", String.valueOf(i + 1));
            o.addProperty("letterId", Store.str(l, "letterId"));
            opts.add(o);
        }
        l.add("options", opts);
        return l;
    }

    /** Every random plan (planModel "3") goes out as a plan letter. */
    private static void planLetters() {
        Set<String> have = new HashSet<>();
        for (JsonObject l : LETTERS.values()) if (Store.str(l, "planId") != null) have.add(Store.str(l, "planId"));
        for (JsonObject plan : PlanRoutes.PLANS.values()) {
            String planId = Store.str(plan, "planId");
            if ("3".equals(Store.str(plan, "planModel")) && planId != null && !have.contains(planId))
                letter(PLAN, Store.str(plan, "createUser"), "").addProperty("planId", planId);
        }
    }

    /** Whether the user may still deal with the letter: a plan letter only while the plan seeks someone. */
    private static boolean open(JsonObject l, String userId) {
        if (l.get("letterType").getAsInt() != PLAN) return true;
        JsonObject plan = PlanRoutes.PLANS.get(Store.str(l, "planId"));
        if (plan == null) return false;
        // The creator with role "1" seeks a manager, otherwise a user.
        String sought = "1".equals(Store.str(plan, "createUserRole")) ? "managerId" : "playerId";
        String taken = Store.str(plan, sought);
        if (taken != null && !taken.isBlank()) return false;
        for (JsonObject a : APPLICATIONS)
            if (Store.str(plan, "planId").equals(Store.str(a, "planId")) && userId.equals(Store.str(a, "applicantUserId")))
                return false;
        return true;
    }

    /** The letter as the app's LetterItem: the author's profile, options or the plan. */
    private static JsonObject info(JsonObject l) {
        JsonObject item = new JsonObject();
        for (String k : new String[]{"letterId", "letterType", "msg", "multipleFlag", "options"})
            if (l.has(k)) item.add(k, l.get(k));
        JsonObject author = Store.user(Store.str(l, "userId"));
        if (author != null) {
            for (String k : new String[]{"userId", "userName", "headImg", "gender", "role", "bltFlag", "sexOrientation", "area", "vipLogo"})
                if (author.has(k)) item.add(k, author.get(k));
            item.addProperty("age", Store.age(author));
            item.addProperty("vipFlag", vipFlag(author));
            item.addProperty("hxUserId", hx(Store.str(author, "userId")));
        }
        if (l.has("planId")) item.add("planInfo", PlanRoutes.PLANS.get(Store.str(l, "planId")));
        return item;
    }

    private static JsonArray list(JsonObject l, String key) {
        if (!l.has(key)) l.add(key, new JsonArray());
        return l.getAsJsonArray(key);
    }

    private static int repliesToday(String userId) {
        long dayStart = LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
        int n = 0;
        for (JsonObject l : LETTERS.values())
            if (l.has("replies"))
                for (JsonElement r : l.getAsJsonArray("replies")) {
                    JsonObject o = r.getAsJsonObject();
                    if (userId.equals(Store.str(o, "userId")) && o.get("date").getAsLong() >= dayStart) n++;
                }
        return n;
    }

    /** The user's IM account. */
    private static String hx(String userId) {
        JsonObject u = Store.user(userId);
        return u == null ? null : Store.str(u.getAsJsonObject("hxUser"), "account");
    }

    private static String vipFlag(JsonObject user) {
        return user != null && Store.vipDays(user) > 0 ? "1" : "0";
    }
}
