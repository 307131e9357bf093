/* Stand-in for the Easemob IM SDK (io.hyphenate:hyphenate-chat), whose native library and IM cloud cannot run here: called members only. */
package com.hyphenate.chat;

import com.hyphenate.EMValueCallBack;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The profiles (nickname, avatar, ext) accounts publish for their peers. */
public class EMUserInfoManager {
    private final Map<String, EMUserInfo> infos = new ConcurrentHashMap<>();

    public void updateOwnInfo(EMUserInfo info, EMValueCallBack<String> callBack) {
        EMClient.WORKER.execute(() -> {
            String me = EMClient.getInstance().getCurrentUser();
            if (me == null) {
                if (callBack != null) callBack.onError(EMClient.USER_NOT_LOGIN, "not logged in");
                return;
            }
            infos.put(me, info);
            if (callBack != null) callBack.onSuccess(me);
        });
    }

    public void fetchUserInfoByUserId(String[] userIds, EMValueCallBack<Map<String, EMUserInfo>> callBack) {
        EMClient.WORKER.execute(() -> {
            Map<String, EMUserInfo> found = new HashMap<>();
            for (String id : userIds) if (infos.containsKey(id)) found.put(id, infos.get(id));
            callBack.onSuccess(found);
        });
    }
}
