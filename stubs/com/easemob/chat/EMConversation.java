// Stand-in for the unavailable EaseMob chat SDK: the messages one chat account exchanged with one other user.
package com.easemob.chat;

import java.util.ArrayList;
import java.util.List;

public class EMConversation {
    private final List<EMMessage> messages = new ArrayList<EMMessage>();
    int unreadCount;

    synchronized void add(EMMessage message) {
        messages.add(message);
    }

    public synchronized List<EMMessage> getAllMessages() {
        return new ArrayList<EMMessage>(messages);
    }

    public void resetUnreadMsgCount() {
        unreadCount = 0;
    }
}
