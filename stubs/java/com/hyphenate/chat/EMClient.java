/* Stand-in for the Easemob IM SDK (io.hyphenate:hyphenate-chat), whose native library and IM cloud cannot run here: called members only. */
package com.hyphenate.chat;

import android.content.Context;

import com.hyphenate.EMCallBack;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The client and, in memory, the IM cloud it talks to: an account is registered by its first login and
 * afterwards needs the same password. Calls named async (and login/logout) answer on a worker thread.
 */
public class EMClient {
    public static final int INVALID_USER_NAME = 101;
    public static final int USER_NOT_LOGIN = 201;
    public static final int USER_AUTHENTICATION_FAILED = 202;

    private static final EMClient INSTANCE = new EMClient();
    private static final Map<String, String> ACCOUNTS = new ConcurrentHashMap<>();
    static final ExecutorService WORKER = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "em-worker");
        t.setDaemon(true);
        return t;
    });

    private final EMChatManager chatManager = new EMChatManager();
    private final EMUserInfoManager userInfoManager = new EMUserInfoManager();
    private volatile String currentUser;
    private Context context;

    public static EMClient getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        this.context = context;
    }

    public void login(String userName, String password, EMCallBack callBack) {
        WORKER.execute(() -> {
            if (userName == null || userName.isBlank()) {
                callBack.onError(INVALID_USER_NAME, "invalid user name");
                return;
            }
            String known = ACCOUNTS.putIfAbsent(userName, password);
            if (known != null && !known.equals(password)) {
                callBack.onError(USER_AUTHENTICATION_FAILED, "invalid password");
                return;
            }
            currentUser = userName;
            callBack.onSuccess();
        });
    }

    public void logout(boolean unbindToken, EMCallBack callBack) {
        WORKER.execute(() -> {
            currentUser = null;
            callBack.onSuccess();
        });
    }

    public boolean isLoggedInBefore() {
        return currentUser != null;
    }

    public String getCurrentUser() {
        return currentUser;
    }

    public EMChatManager chatManager() {
        return chatManager;
    }

    public EMUserInfoManager userInfoManager() {
        return userInfoManager;
    }
}
