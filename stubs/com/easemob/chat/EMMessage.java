// Stand-in for the unavailable EaseMob chat SDK: a chat message from one chat account to another.
package com.easemob.chat;

public class EMMessage {
    public enum Type { TXT }

    private final Type type;
    private TextMessageBody body;
    private String from;
    private String to;

    private EMMessage(Type type) {
        this.type = type;
    }

    /** A new message from the signed-in chat account. */
    public static EMMessage createSendMessage(Type type) {
        // Only the sender is set here, while the SDK's createSendMessage also gives the message an
        // id, a send direction and a timestamp.
        EMMessage message = new EMMessage(type);
        message.from = EMChatManager.getInstance().getCurrentUser();
        return message;
    }

    public void addBody(TextMessageBody body) {
        this.body = body;
    }

    public TextMessageBody getBody() {
        return body;
    }

    public void setReceipt(String to) {
        this.to = to;
    }

    public String getTo() {
        return to;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getFrom() {
        return from;
    }

    public Type getType() {
        return type;
    }
}
