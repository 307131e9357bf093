/* Stand-in for the Easemob IM SDK (io.hyphenate:hyphenate-chat), whose native library and IM cloud cannot run here: called members only. */
package com.hyphenate.chat;

import java.util.UUID;

/** A text message; its direction and peer are seen from the account logged in. */
public class EMMessage {
    public enum Direct {
        SEND, RECEIVE
    }

    private final String msgId = UUID.randomUUID().toString();
    private final long msgTime = System.currentTimeMillis();
    private final EMTextMessageBody body;
    private final String to;
    private String from;

    private EMMessage(String to, EMTextMessageBody body) {
        this.to = to;
        this.body = body;
    }

    public static EMMessage createTxtSendMessage(String content, String username) {
        return new EMMessage(username, new EMTextMessageBody(content));
    }

    void setFrom(String from) {
        this.from = from;
    }

    public String getFrom() {
        return from;
    }

    public String getTo() {
        return to;
    }

    public Direct direct() {
        return to.equals(EMClient.getInstance().getCurrentUser()) && !to.equals(from) ? Direct.RECEIVE : Direct.SEND;
    }

    /** The peer of the conversation the message belongs to. */
    public String getUserName() {
        return direct() == Direct.SEND ? to : from;
    }

    public EMTextMessageBody getBody() {
        return body;
    }

    public String getMsgId() {
        return msgId;
    }

    public long getMsgTime() {
        return msgTime;
    }
}
