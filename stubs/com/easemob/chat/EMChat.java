// Stand-in for the unavailable EaseMob chat SDK: remembers the application context chat runs in and
// begins the in-process chat service afresh.
package com.easemob.chat;

import android.content.Context;

public class EMChat {
    private static final EMChat instance = new EMChat();
    Context context;

    public static EMChat getInstance() {
        return instance;
    }

    public void init(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        // Wipes all chat data, which EaseMob keeps across restarts.
        EMChatManager.getInstance().clear();
    }
}
