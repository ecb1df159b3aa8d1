// Stand-in for the unavailable EaseMob chat SDK: the chat screen with one user, built in code without
// app resources. Shows the signed-in account's text messages with extra "userId" and sends typed texts.
package com.easemob.chat.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;

public class ChatActivity extends Activity {
    private String userId;
    private String userName;
    private ArrayAdapter<String> adapter;
    private EditText input;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        userId = getIntent().getStringExtra("userId");
        userName = getIntent().getStringExtra("realUserName");
        if (userName == null) userName = userId;
        // extra "chatType" is always 1 (single chat), the only kind here
        setTitle(userName);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        ListView list = new ListView(this);
        list.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        list.setAdapter(adapter);
        root.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

        LinearLayout bar = new LinearLayout(this);
        input = new EditText(this);
        bar.addView(input, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        Button send = new Button(this);
        send.setText("Send");
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendText(input.getText().toString().trim());
            }
        });
        bar.addView(send);
        root.addView(bar);
        setContentView(root);
    }

    @Override
    protected void onResume() {
        super.onResume();
        showMessages();
    }

    private void sendText(String text) {
        if (text.isEmpty()) return;
        EMMessage message = EMMessage.createSendMessage(EMMessage.Type.TXT);
        message.addBody(new TextMessageBody(text));
        message.setReceipt(userId);
        EMChatManager.getInstance().sendMessage(message, null);
        input.setText("");
        showMessages();
    }

    private void showMessages() {
        EMConversation conversation = EMChatManager.getInstance().getConversation(userId);
        conversation.resetUnreadMsgCount();
        adapter.clear();
        for (EMMessage message : conversation.getAllMessages()) {
            if (message.getType() != EMMessage.Type.TXT || message.getBody() == null) continue;
            String sender = userId != null && userId.equals(message.getFrom()) ? userName : "Me";
            adapter.add(sender + ": " + message.getBody().getMessage());
        }
    }
}
