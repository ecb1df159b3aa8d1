// Stand-in for the unavailable PostOffice dialog library: builds "mails" as platform AlertDialogs
// (a list mail or an accept/decline alert mail) and shows them on the main thread.
package com.r0adkll.postoffice;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.r0adkll.postoffice.handlers.AlertHandler;
import com.r0adkll.postoffice.model.Design;
import com.r0adkll.postoffice.styles.ListStyle;

public class PostOffice {

    public static Delivery newMail(Context context) {
        return new Delivery(context);
    }

    public static Delivery newAlertMail(Context context, CharSequence title, CharSequence message,
                                        AlertHandler handler) {
        Delivery mail = new Delivery(context);
        mail.title = title;
        mail.message = message;
        mail.handler = handler;
        return mail;
    }

    /** Both the mail builder and the built mail. */
    public static class Delivery {
        private final Context context;
        private CharSequence title;
        private CharSequence message;
        private AlertHandler handler;
        private ListStyle style;
        private Design design = Design.MATERIAL_LIGHT;
        private boolean cancelable = true;
        private boolean canceledOnTouchOutside = true;

        Delivery(Context context) {
            this.context = context;
        }

        public Delivery setCanceledOnTouchOutside(boolean flag) {
            canceledOnTouchOutside = flag;
            return this;
        }

        public Delivery setCancelable(boolean flag) {
            cancelable = flag;
            return this;
        }

        public Delivery setDesign(Design design) {
            this.design = design;
            return this;
        }

        public Delivery setStyle(ListStyle style) {
            this.style = style;
            return this;
        }

        public Delivery build() {
            return this;
        }

        /**
         * Both show overloads ignore the FragmentManager and post a plain AlertDialog, unlike the
         * library, which shows the mail as a dialog fragment through that manager.
         */
        public void show(android.app.FragmentManager manager) {
            show();
        }

        public void show(android.support.v4.app.FragmentManager manager) {
            show();
        }

        // Callers may be on a worker thread, so the dialog is built and shown on the main thread.
        private void show() {
            new Handler(Looper.getMainLooper()).post(() -> {
                AlertDialog.Builder b = new AlertDialog.Builder(context, design == Design.MATERIAL_LIGHT
                        ? android.R.style.Theme_Material_Light_Dialog_Alert : 0)
                        .setTitle(title).setMessage(message).setCancelable(cancelable);
                if (style != null) {
                    b.setAdapter(style.adapter, (d, which) -> style.accept(which));
                }
                if (handler != null) {
                    b.setPositiveButton(android.R.string.ok, (d, which) -> handler.onAccept());
                    b.setNegativeButton(android.R.string.cancel, (d, which) -> handler.onDecline());
                }
                AlertDialog dialog = b.create();
                dialog.setCanceledOnTouchOutside(canceledOnTouchOutside);
                dialog.show();
                if (style != null && style.dividerHeight >= 0) {
                    dialog.getListView().setDividerHeight(style.dividerHeight);
                }
            });
        }
    }
}
