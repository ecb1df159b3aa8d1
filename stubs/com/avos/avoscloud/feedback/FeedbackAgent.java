// Stand-in for the unavailable AVOS Cloud feedback module: a dialog where the user writes
// feedback; sending saves it as a Feedback object through the backend stand-in.
package com.avos.avoscloud.feedback;

import android.app.AlertDialog;
import android.content.Context;
import android.text.TextUtils;
import android.widget.EditText;

import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVUser;

public class FeedbackAgent {
    private final Context context;

    public FeedbackAgent(Context context) {
        this.context = context;
    }

    /**
     * Shows a one-field dialog here, whereas the feedback module opens an activity that shows the
     * whole feedback thread.
     */
    public void startDefaultThreadActivity() {
        final EditText input = new EditText(context);
        new AlertDialog.Builder(context)
                .setTitle("Feedback")
                .setView(input)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton("Send", (dialog, which) -> {
                    String text = input.getText().toString().trim();
                    if (TextUtils.isEmpty(text)) return;
                    AVObject feedback = new AVObject("Feedback");
                    feedback.put("content", text);
                    feedback.put("user", AVUser.getCurrentUser());
                    feedback.saveInBackground();
                })
                .show();
    }
}
