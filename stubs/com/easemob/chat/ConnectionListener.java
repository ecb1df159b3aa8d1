// Stand-in for the unavailable EaseMob chat SDK: told when the chat connection changes.
package com.easemob.chat;

public interface ConnectionListener {
    void onConnected();

    void onDisConnected(String errorString);

    void onConnecting(String progress);

    void onReConnected();

    void onReConnecting();
}
