// Stand-in for the unavailable EaseMob chat SDK: chat accounts, sign-in, conversations and message delivery,
// all kept in this process; a message that reaches the signed-in account posts a notification.
// Creating an account fails while the device has no connected network.
package com.easemob.chat;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import com.easemob.EMCallBack;
import com.easemob.chat.activity.ChatActivity;
import com.easemob.exceptions.EaseMobException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EMChatManager {
    private static final EMChatManager instance = new EMChatManager();
    private static final int NOTIFY_ID = 341;
    private static final String CHANNEL_ID = "chat_messages";

    private final Map<String, String> accounts = new HashMap<String, String>();
    // owner account -> (other user -> conversation); the owner is "" while no account is signed in
    private final Map<String, Map<String, EMConversation>> conversations = new HashMap<String, Map<String, EMConversation>>();
    private final List<ConnectionListener> connectionListeners = new ArrayList<ConnectionListener>();
    private final EMChatOptions options = new EMChatOptions();
    private String currentUser;

    public static EMChatManager getInstance() {
        return instance;
    }

    /** Begins the chat service afresh: EMChat.init runs once per process start. */
    synchronized void clear() {
        accounts.clear();
        conversations.clear();
        connectionListeners.clear();
        currentUser = null;
    }

    public synchronized void addConnectionListener(ConnectionListener listener) {
        if (!connectionListeners.contains(listener)) connectionListeners.add(listener);
    }

    public EMChatOptions getChatOptions() {
        return options;
    }

    /**
     * Keeps the account in memory only, so the next init drops it, whereas EaseMob registers the
     * account on its server.
     */
    public synchronized void createAccountOnServer(String userName, String password) throws EaseMobException {
        NetworkInfo network = ((ConnectivityManager) EMChat.getInstance().context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        if (network == null || !network.isConnected()) throw new EaseMobException("EMNetworkUnconnectedException: no connected network");
        if (userName == null || userName.isEmpty() || password == null || password.isEmpty()) {
            throw new EaseMobException("user name and password are required");
        }
        if (accounts.containsKey(userName)) throw new EaseMobException("conflict: user " + userName + " already exists");
        accounts.put(userName, password);
    }

    /**
     * Checks the password and calls back on the calling thread, whereas the EaseMob SDK signs in
     * over the network and calls back on its own thread.
     */
    public void login(String userName, String password, EMCallBack callback) {
        List<ConnectionListener> listeners;
        synchronized (this) {
            if (userName == null || !accounts.containsKey(userName)) {
                callback.onError(-1, "user " + userName + " not found");
                return;
            }
            if (!accounts.get(userName).equals(password)) {
                callback.onError(-2, "invalid password");
                return;
            }
            currentUser = userName;
            listeners = new ArrayList<ConnectionListener>(connectionListeners);
        }
        for (ConnectionListener listener : listeners) listener.onConnected();
        callback.onSuccess();
    }

    /** The server ends the connection with this error, e.g. "Replaced by new connection" when the account signs in elsewhere. */
    public void disconnect(String error) {
        List<ConnectionListener> listeners;
        synchronized (this) {
            listeners = new ArrayList<ConnectionListener>(connectionListeners);
        }
        for (ConnectionListener listener : listeners) listener.onDisConnected(error);
    }

    public synchronized void logout() {
        currentUser = null;
    }

    public synchronized String getCurrentUser() {
        return currentUser;
    }

    /** Nicknames are shown nowhere here. */
    public synchronized boolean updateCurrentUserNick(String nick) {
        return currentUser != null;
    }

    /** The signed-in account's conversation with userId, one per user id. */
    public synchronized EMConversation getConversation(String userId) {
        return conversation(currentUser == null ? "" : currentUser, userId);
    }

    private EMConversation conversation(String owner, String userId) {
        Map<String, EMConversation> byUser = conversations.get(owner);
        if (byUser == null) conversations.put(owner, byUser = new HashMap<String, EMConversation>());
        EMConversation conversation = byUser.get(userId);
        if (conversation == null) byUser.put(userId, conversation = new EMConversation());
        return conversation;
    }

    /** Keeps the message in the conversation with its receiver, and delivers it while an account is signed in. */
    public void sendMessage(EMMessage message, EMCallBack callback) {
        getConversation(message.getTo()).add(message);
        if (getCurrentUser() == null) {
            if (callback != null) callback.onError(-1, "not signed in");
            return;
        }
        deliverMessage(message);
        if (callback != null) callback.onSuccess();
    }

    /** Delivers a message to its receiver's account; the signed-in receiver gets a notification. */
    public void deliverMessage(EMMessage message) {
        int users = 0, unread = 0;
        synchronized (this) {
            EMConversation conversation = conversation(message.getTo(), message.getFrom());
            if (!conversation.getAllMessages().contains(message)) conversation.add(message);
            conversation.unreadCount++;
            if (currentUser == null || !currentUser.equals(message.getTo()) || !options.notificationEnable) return;
            for (EMConversation c : conversations.get(currentUser).values()) {
                if (c.unreadCount > 0) users++;
                unread += c.unreadCount;
            }
        }
        Context context = EMChat.getInstance().context;
        if (context != null) notify(context, message, users, unread);
    }

    private void notify(Context context, EMMessage message, int users, int unread) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        OnMessageNotifyListener texts = options.notifyListener;
        Notification.Builder builder = new Notification.Builder(context)
                .setSmallIcon(texts != null ? texts.onSetSmallIcon(message) : context.getApplicationInfo().icon)
                .setContentTitle(texts != null ? texts.onSetNotificationTitle(message) : message.getFrom())
                .setContentText(texts != null ? texts.onLatestMessageNotify(message, users, unread) : message.getBody().getMessage())
                .setTicker(texts != null ? texts.onNewMessageNotify(message) : message.getBody().getMessage())
                .setAutoCancel(true)
                .setDefaults((options.noticeBySound ? Notification.DEFAULT_SOUND : 0)
                        | (options.noticedByVibrate ? Notification.DEFAULT_VIBRATE : 0));
        if (Build.VERSION.SDK_INT >= 26) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Chat", NotificationManager.IMPORTANCE_DEFAULT));
            builder.setChannelId(CHANNEL_ID);
        }
        Intent intent = new Intent(context, ChatActivity.class).putExtra("chatType", 1)
                .putExtra("userId", message.getFrom()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        builder.setContentIntent(PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT
                | (Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0)));
        manager.notify(NOTIFY_ID, builder.build());
    }
}
