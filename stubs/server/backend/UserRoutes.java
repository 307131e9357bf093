/* Stand-in backend (see Backend.java): accounts, SMS codes, login, user info, tips, app update, pages. */
package backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public final class UserRoutes {
    /** Where the app reaches this server (RetrofitManager.URL): the base of the URLs it hands out. */
    static final String BASE = "http://api.example:8090";
    /** SMS types the app sends: 1 register, 2 login, 3 delete account, 4 change password. */
    private static final Map<String, String> SMS = new ConcurrentHashMap<>();
    private static final Random RANDOM = new Random();
    private static final AtomicLong FILES = new AtomicLong();
    /** The newest release: the installed app's version until another one is published. */
    private static volatile JsonObject release = release("5000305", "", "");

    private UserRoutes() {
    }

    /** The SMS code last sent to the phone for the type (what the user reads on the phone). */
    public static String smsCode(String phone, String type) {
        return SMS.get(phone + "|" + type);
    }

    /** Publishes a new release: the APK is served for download, lastet-apk-info offers it. */
    public static void publishApk(String versionCode, String fileName, byte[] apk) throws Exception {
        String path = "/server/sys-manage/apk/" + fileName;
        Backend.raw(path, ex -> {
            ex.getResponseHeaders().set("Content-Disposition", "attachment; filename=" + fileName);
            Backend.send(ex, 200, "application/vnd.android.package-archive", apk);
        });
        release = release(versionCode, BASE + path, HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(apk)));
    }

    private static JsonObject release(String versionCode, String url, String md5) {
        JsonObject r = new JsonObject();
        r.addProperty("versionCode", versionCode);
        r.addProperty("url", url);
        r.addProperty("md5", md5);
        return r;
    }

    private static void checkSms(String phone, String type, String code) {
        String sent = SMS.get(phone + "|" + type);
        if (sent == null || !sent.equals(code)) throw new Backend.Fail(20002, "验证码错误");
        SMS.remove(phone + "|" + type);
    }

    private static JsonObject login(JsonObject user) {
        user.addProperty("lastLoginDate", System.currentTimeMillis());
        JsonObject data = new JsonObject();
        data.add("userInfo", Store.view(user));
        data.addProperty("token", Store.session(user));
        return data;
    }

    private static JsonObject account(String userId) {
        JsonObject user = Store.user(userId);
        if (user == null) throw new Backend.Fail(20003, "用户不存在");
        return user;
    }

    static void register() {
        Backend.post("/server/sms-server/sendSms", req -> {
            String phone = req.need("phone");
            String type = req.need("type");
            boolean known = Store.userByPhone(phone) != null;
            if ("1".equals(type) && known) throw new Backend.Fail(20004, "该手机号已注册");
            if (!"1".equals(type) && !known) throw new Backend.Fail(20005, "该手机号未注册");
            String code = String.format("%06d", RANDOM.nextInt(1_000_000));
            SMS.put(phone + "|" + type, code);
            System.out.println("backend SMS to +" + req.str("phoneCode") + " " + phone + " (type " + type + "): " + code);
            return null;
        });
        Backend.post("/server/user-manage/register", req -> {
            String phone = req.need("phone");
            String password = req.need("password");
            if (Store.userByPhone(phone) != null) throw new Backend.Fail(20004, "该手机号已注册");
            JsonObject inviter = null;
            String inviteCode = req.str("inviteCode");
            if (inviteCode != null && !inviteCode.isBlank()) {
                for (JsonObject u : Store.USERS.values()) if (inviteCode.equals(Store.str(u, "inviteCode"))) inviter = u;
                if (inviter == null) throw new Backend.Fail(20006, "邀请码不存在");
            }
            checkSms(phone, "1", req.need("smsCode"));
            JsonObject user = Store.newUser(phone, password);
            if (inviter != null) {
                user.addProperty("inviterId", Store.str(inviter, "userId"));
                inviter.addProperty("inviteNum", inviter.get("inviteNum").getAsInt() + 1);
            }
            return login(user);
        });
        Backend.post("/server/user-manage/login", req -> {
            String phone = req.need("phone");
            JsonObject user = Store.userByPhone(phone);
            if ("2".equals(req.str("loginType"))) {
                if (user == null || !req.need("password").equals(Store.str(user, "password")))
                    throw new Backend.Fail(20007, "账号或密码错误");
            } else {
                if (user == null) throw new Backend.Fail(20005, "该手机号未注册");
                checkSms(phone, "2", req.need("smsCode"));
            }
            return login(user);
        });
        Backend.post("/server/user-manage/logout", req -> {
            Store.endSession(req.str("token"));
            return null;
        });
        Backend.post("/server/user-manage/user-info", req -> Store.view(account(req.need("userId"))));
        Backend.post("/server/user-manage/user-modify", req -> {
            JsonObject user = account(req.need("userId"));
            // Only what the app's UserModifyRequest carries: VIP, keys, password and phone are not the user's to set.
            for (String k : new String[]{"userName", "gender", "birth", "country", "area", "role", "sexOrientation", "vipLogo"}) {
                JsonElement e = req.body.get(k);
                if (e != null && !e.isJsonNull()) user.add(k, e);
            }
            if (req.str("userName") != null) user.getAsJsonObject("hxUser").addProperty("nickName", req.str("userName"));
            return null;
        });
        Backend.post("/server/user-manage/change-password", req -> {
            JsonObject user = account(req.need("userId"));
            String password = req.need("password");
            checkSms(Store.str(user, "phone"), "4", req.need("smsCode"));
            user.addProperty("password", password);
            return null;
        });
        Backend.post("/server/user-manage/cancellation", req -> {
            String phone = req.need("phone");
            JsonObject user = Store.userByPhone(phone);
            if (user == null) throw new Backend.Fail(20005, "该手机号未注册");
            checkSms(phone, "3", req.need("smsCode"));
            Store.USERS.remove(Store.str(user, "userId"));
            return null;
        });
        Backend.post("/server/user-manage/user-last-login-date", req -> {
            account(req.need("userId")).addProperty("lastLoginDate", System.currentTimeMillis());
            return null;
        });
        Backend.post("/server/user-manage/user-upload-head-img", req -> {
            JsonObject user = account(req.need("userId"));
            byte[] image = req.parts.get("headImg");
            if (image == null || image.length == 0) throw new Backend.Fail(20001, "headImg不能为空");
            String path = "/server/files/head/" + Store.str(user, "userId") + "-" + FILES.incrementAndGet() + ".jpg";
            Backend.raw(path, ex -> Backend.send(ex, 200, "image/jpeg", image));
            user.addProperty("headImg", BASE + path);
            return BASE + path;
        });
        Backend.post("/server/sys-manage/get-sys-tip", req -> {
            JsonObject tips = new JsonObject();
            for (int i = 0; i < TIPS.length; i += 2) tips.addProperty(TIPS[i], TIPS[i + 1]);
            JsonObject data = new JsonObject();
            data.add("tip20231228", tips);
            return data;
        });
        // The release service answers code 0 on success (the app's update check reads it so).
        Backend.raw("/server/sys-manage/lastet-apk-info", ex -> {
            JsonObject reply = new JsonObject();
            reply.addProperty("code", 0);
            reply.addProperty("msg", "success");
            reply.addProperty("data", Backend.encrypt(release.toString()));
            Backend.send(ex, 200, "application/json; charset=utf-8", reply.toString().getBytes(StandardCharsets.UTF_8));
        });
        Backend.post("/server/sys-manage/online-version", req -> release);
        Backend.raw("/server/sys-manage/user-agreement", ex -> page(ex, "用户协议",
                "欢迎使用本应用。注册或使用本应用即表示您同意本协议。",
                "您应妥善保管账号与密码，不得将账号转让或出借他人。",
                "您创建、加入的计划及发布的信件内容由您自行负责，不得含有违法或侵害他人权益的内容。",
                "会员及道具等付费服务在支付成功后生效，具体以页面说明为准。"));
        Backend.raw("/server/sys-manage/privacy-policy", ex -> page(ex, "隐私政策",
                "我们仅收集提供服务所必需的信息：手机号、昵称、头像、生日及您创建的计划数据。",
                "蓝牙权限用于连接和控制您绑定的智能锁；相机与相册权限用于扫码和上传图片。",
                "崩溃信息仅用于改进应用的稳定性，手机号会经过脱敏处理。",
                "您可以在设置中注销账号，注销后您的数据将被删除。"));
    }

    private static void page(com.sun.net.httpserver.HttpExchange ex, String title, String... paragraphs) throws java.io.IOException {
        StringBuilder html = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>")
                .append(title).append("</title></head><body><h2>").append(title).append("</h2>");
        for (String p : paragraphs) html.append("<p>").append(p).append("</p>");
        html.append("</body></html>");
        Backend.send(ex, 200, "text/html; charset=utf-8", html.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Every tip the plan screens read from tip20231228 (key, text). */
    private static final String[] TIPS = {
            // card plan, step 1: draw frequency, cards, custom cards
            "CCPF_A_1", "抽卡频率",
            "CCPF_A_P_1", "设置两次抽卡之间至少间隔的时间，间隔未到时不能抽卡。",
            "CCPF_A_2", "每隔",
            "CCPF_A_3", "抽卡机会累计",
            "CCPF_B_1", "设置卡牌",
            "CCPF_B_P_1", "抽中红色卡牌继续锁定；黄色卡牌增加、蓝色卡牌减少红色卡牌数量；紫色卡牌冻结抽卡；黑色卡牌使红色卡牌数量翻倍；灰色卡牌使计划重新开始；集齐所需的绿色卡牌即可结束计划。",
            "CCPF_B_T_1", "开锁所需绿卡数量不能超过设置绿卡总数",
            "CCPF_B_2", "红色卡牌",
            "CCPF_B_3", "红色卡牌数量",
            "CCPF_B_4", "黄色卡牌",
            "CCPF_B_5", "黄色卡牌数量",
            "CCPF_B_6", "抽中增加红色卡牌数量",
            "CCPF_B_7", "蓝色卡牌",
            "CCPF_B_8", "蓝色卡牌数量",
            "CCPF_B_9", "抽中减少红色卡牌数量",
            "CCPF_B_10", "紫色卡牌",
            "CCPF_B_11", "紫色卡牌数量",
            "CCPF_B_12", "黑色卡牌",
            "CCPF_B_13", "黑色卡牌数量",
            "CCPF_B_14", "灰色卡牌",
            "CCPF_B_15", "灰色卡牌数量",
            "CCPF_B_16", "绿色卡牌",
            "CCPF_B_17", "绿色卡牌数量",
            "CCPF_B_18", "结束任务需要绿色卡牌数量",
            "CCPF_C_1", "自定义卡牌",
            "CCPF_C_P_1", "自定义卡牌由你设置名称和说明，抽中时向对方展示卡牌说明。",
            "CCPF_C_T_1", "邀请2名好友注册即可解锁",
            "CCPF_C_2", "类型一",
            "CCPF_C_3", "类型二",
            "CCPF_C_4", "类型三",
            "CCPF_C_5", "类型四",
            "CCPF_C_6", "类型五",
            "CCPF_C_7", "牌名称 （限8个字）",
            "CCPF_C_8", "卡牌说明（限30个字）",
            // card plan, step 2: display, temporary unlock, safety, admin rights, lock type
            "CCPS_A_1", "卡组显示方式",
            "CCPS_A_P_1", "显示数量：可看到每种卡牌的剩余数量；显示概率：只能看到抽中各类卡牌的概率；不显示：看不到卡组情况。",
            "CCPS_A_T_1", "开通会员可设置显示频率",
            "CCPS_A_2", "显示方式",
            "CCPS_A_3", "显示数量",
            "CCPS_A_4", "显示概率",
            "CCPS_A_5", "不显示",
            "CCPS_A_6", "显示频率",
            "CCPS_A_7", "永久显示",
            "CCPS_A_8", "限制频率",
            "CCPS_A_9", "限制次数",
            "CCPS_A_10", "设置频率",
            "CCPS_A_11", "限制次数",
            "CCPS_A_12", "查看惩罚",
            "CCPS_B_1", "临时开锁",
            "CCPS_B_P_S_1", "自锁计划中，你可以在计划进行时调整卡牌数量。",
            "CCPS_B_P_M_1", "远程计划中，管理者可以在计划进行时调整卡牌数量，参与者会收到变更记录。",
            "CCPS_B_2", "临时解锁",
            "CCPS_B_3", "允许",
            "CCPS_B_4", "不允许",
            "CCPS_B_5", "每次临时解锁的时长，超时未重新上锁将受到惩罚。",
            "CCPS_B_6", "临时解锁时长",
            "CCPS_B_7", "分钟",
            "CCPS_B_8", "次数",
            "CCPS_B_9", "时长",
            "CCPS_B_10", "解锁设置",
            "CCPS_B_11", "超时惩罚",
            "CCPS_B_12", "超时后增加的红色卡牌数量",
            "CCPS_B_T_1", "请先打开临时开锁",
            "CCPS_B_T_2", "请先打开超时惩罚",
            "CCPS_C_1", "计划级别",
            "CCPS_C_P_1", "蓝牙锁计划：计划结束前无法通过蓝牙开锁。",
            "CCPS_C_P_2", "密码锁计划：计划结束后才能看到密码。",
            "CCPS_C_P_3", "由管理者决定何时允许蓝牙开锁。",
            "CCPS_C_P_4", "由管理者决定何时公开密码。",
            "CCPS_C_2", "道具开锁",
            "CCPS_C_3", "需要道具数量",
            "CCPS_D_1", "管理权限",
            "CCPS_D_P_1", "勾选的操作仅管理者可以执行。",
            "CCPS_D_2", "冻结抽卡",
            "CCPS_D_3", "更改卡牌",
            "CCPS_D_4", "立即重置",
            "CCPS_D_5", "增加抽卡机会",
            "CCPS_D_T_1", "需要开启抽卡机会累积获得",
            "CCPS_E_1", "锁类型",
            "CCPS_E_P_1", "密码锁：计划结束后显示密码；图片锁：计划结束后显示图片。",
            "CCPS_E_2", "密码图片",
            "CCPS_E_3", "忘记密码",
            // time plan: duration, display, temporary unlock, level, admin rights, lock type
            "CTP_A_1", "计划时长",
            "CTP_A_P_1", "随机时长：在最短和最长时间之间随机决定；固定时长：到达设定时间后结束。",
            "CTP_A_T_1", "最短时间不能大于最长时间",
            "CTP_A_T_2", "最长时间不能小于最短时间",
            "CTP_A_T_3", "有必填内容未设置",
            "CTP_A_2", "固定时间",
            "CTP_A_3", "随机时间",
            "CTP_A_4", "点击设置最短时间",
            "CTP_A_5", "点击设置最长时间",
            "CTP_A_6", "点击设置时间",
            "CTP_B_1", "计划时间显示",
            "CTP_B_P_1", "准确时间：显示剩余的准确时间；大概时间：只显示大致范围；隐藏时间：看不到剩余时间。",
            "CTP_B_T_1", "开通会员可用",
            "CTP_B_2", "显示方式",
            "CTP_B_3", "准确时间",
            "CTP_B_4", "大概时间",
            "CTP_B_5", "隐藏时间",
            "CTP_B_6", "显示频率",
            "CTP_B_7", "始终显示",
            "CTP_B_8", "限制频率",
            "CTP_B_9", "限制次数",
            "CTP_B_10", "设置频率",
            "CTP_B_11", "限制次数",
            "CTP_B_12", "查看惩罚",
            "CTP_C_1", "临时解锁",
            "CTP_C_P_S_1", "自锁计划中，你可以申请临时解锁，超时未重新上锁将受到惩罚。",
            "CTP_C_P_M_1", "远程计划中，参与者申请临时解锁需要管理者同意。",
            "CTP_C_T_1", "请先打开临时开锁",
            "CTP_C_T_2", "请先打开超时惩罚",
            "CTP_C_2", "限制频率",
            "CTP_C_3", "限制次数",
            "CTP_C_4", "设置频率",
            "CTP_C_5", "限制次数",
            "CTP_C_6", "超时惩罚",
            "CTP_C_7", "输入时间",
            "CTP_C_8", "临时开锁抵押钥匙数量",
            "CTP_C_9", "开锁抵押钥匙数量",
            "CTP_C_10", "临时开锁权限",
            "CTP_C_11", "使用者",
            "CTP_C_12", "管理者",
            "CTP_C_13", "双方均可",
            "CTP_D_1", "计划级别",
            "CTP_D_P_1", "蓝牙锁计划：计划结束前无法通过蓝牙开锁。",
            "CTP_D_P_2", "密码锁计划：计划结束后才能看到密码。",
            "CTP_D_P_3", "由管理者决定何时允许蓝牙开锁。",
            "CTP_D_P_4", "由管理者决定何时公开密码。",
            "CTP_D_2", "普通",
            "CTP_D_3", "长期模式",
            "CTP_D_4", "道具开锁",
            "CTP_D_5", "需要道具数量",
            "CTP_D_6", "计划最长时间",
            "CTP_D_8", "管理者离线开锁",
            "CTP_D_10", "请选择星标好友作为紧急联系人",
            "CTP_E_1", "管理权限",
            "CTP_E_P_1", "勾选的操作仅管理者可以执行。",
            "CTP_E_2", "隐藏倒计时",
            "CTP_E_3", "更改倒计时",
            "CTP_E_4", "冻结解锁",
            "CTP_F_1", "锁类型",
            "CTP_F_P_1", "密码锁：计划结束后显示密码；图片锁：计划结束后显示图片。",
            "CTP_F_2", "密码图片",
            "CTP_F_3", "忘记密码",
    };
}
