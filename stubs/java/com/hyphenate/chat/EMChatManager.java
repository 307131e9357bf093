/* Stand-in for the Easemob IM SDK (io.hyphenate:hyphenate-chat), whose native library and IM cloud cannot run here: called members only. */
package com.hyphenate.chat;

import com.hyphenate.EMMessageListener;
import com.hyphenate.EMValueCallBack;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/** Conversations of every account; a sent message is stored in the sender's and the recipient's. */
public class EMChatManager {
    private final Map<String, Map<String, EMConversation>> byUser = new ConcurrentHashMap<>();
    private final List<EMMessageListener> listeners = new CopyOnWriteArrayList<>();

    private Map<String, EMConversation> of(String user) {
        if (user == null) return new LinkedHashMap<>();
        return byUser.computeIfAbsent(user, u -> Collections.synchronizedMap(new LinkedHashMap<>()));
    }

    private Map<String, EMConversation> mine() {
        return of(EMClient.getInstance().getCurrentUser());
    }

    public Map<String, EMConversation> getAllConversations() {
        return mine();
    }

    public EMConversation getConversation(String id) {
        return mine().get(id);
    }

    public EMConversation getConversation(String id, EMConversation.EMConversationType type, boolean createIfNotExists) {
        Map<String, EMConversation> mine = mine();
        synchronized (mine) {
            EMConversation c = mine.get(id);
            if (c == null && createIfNotExists) {
                c = new EMConversation(id, type);
                mine.put(id, c);
            }
            return c;
        }
    }

    /**
     * deleteMessages is ignored and only the map entry is removed, where the SDK also deletes the
     * conversation's local messages when it is true.
     */
    public boolean deleteConversation(String id, boolean deleteMessages) {
        return mine().remove(id) != null;
    }

    /**
     * Stores the message at once in both accounts' conversations within this process, and
     * listeners hear of it only when it is sent to the current user, where the SDK sends through
     * its server and notifies the recipient's client.
     */
    public void sendMessage(EMMessage message) {
        String me = EMClient.getInstance().getCurrentUser();
        if (me == null || message.getTo() == null || message.getTo().isBlank()) return;
        message.setFrom(me);
        deliver(me, message.getTo(), message);
        if (!message.getTo().equals(me)) deliver(message.getTo(), me, message);
        if (message.getTo().equals(me)) {
            List<EMMessage> received = Collections.singletonList(message);
            for (EMMessageListener l : listeners) l.onMessageReceived(received);
        }
    }

    private void deliver(String owner, String peer, EMMessage message) {
        Map<String, EMConversation> conversations = of(owner);
        synchronized (conversations) {
            EMConversation c = conversations.get(peer);
            if (c == null) {
                c = new EMConversation(peer, EMConversation.EMConversationType.Chat);
                conversations.put(peer, c);
            }
            c.add(message);
        }
    }

    public void asyncFetchConversationsFromServer(EMValueCallBack<Map<String, EMConversation>> callBack) {
        EMClient.WORKER.execute(() -> {
            if (!EMClient.getInstance().isLoggedInBefore()) {
                callBack.onError(EMClient.USER_NOT_LOGIN, "not logged in");
                return;
            }
            callBack.onSuccess(new LinkedHashMap<>(mine()));
        });
    }

    public void asyncFetchHistoryMessage(String conversationId, EMConversation.EMConversationType type, int pageSize,
                                         String startMsgId, EMValueCallBack<EMCursorResult<EMMessage>> callBack) {
        EMClient.WORKER.execute(() -> {
            if (!EMClient.getInstance().isLoggedInBefore()) {
                callBack.onError(EMClient.USER_NOT_LOGIN, "not logged in");
                return;
            }
            EMConversation c = getConversation(conversationId, type, true);
            List<EMMessage> all = c.getAllMessages();
            int end = all.size();
            if (startMsgId != null) {
                for (int i = 0; i < all.size(); i++) if (all.get(i).getMsgId().equals(startMsgId)) end = i;
            }
            int start = Math.max(0, end - pageSize);
            callBack.onSuccess(new EMCursorResult<>(new ArrayList<>(all.subList(start, end)),
                    start > 0 ? all.get(start).getMsgId() : null));
        });
    }

    public void addMessageListener(EMMessageListener listener) {
        listeners.add(listener);
    }

    public void removeMessageListener(EMMessageListener listener) {
        listeners.remove(listener);
    }
}
