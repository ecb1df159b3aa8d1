/*
 * Turns a push broadcast about a new activity into a system notification. It handles only
 * broadcasts with the expected action whose channel extra is "Activity". The JSON data extra
 * supplies the id, title and text, and tapping the notification opens the details screen for that
 * id.
 */
package info.melteria.each;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class AVOSPushReceiver extends BroadcastReceiver
{
  private static final String TAG = "AVOSPushReceiver";
  @Override
  public void onReceive(Context context, Intent intent)
  {
    try
    {
      String action = intent.getAction();
      if (action != null && action.equals("net.beartechs.each.NEW_ACTIVITY")
          && intent.getExtras().getString("com.avos.avoscloud.Channel").equals("Activity"))
      {
        // The data extra holds a JSON string; a missing objectid, title or content key makes
        // getString throw, so no notification is posted.
        JSONObject json = new JSONObject(intent.getExtras().getString("com.avos.avoscloud.Data"));

        String objectId = json.getString("objectid");
        String title = json.getString("title");
        String content = json.getString("content");

        Context appContext = EachApplication.getInstance();
        Intent resultIntent = new Intent(appContext, ActivityDetailsActivity.class);
        resultIntent.putExtra("ObjectID", objectId);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent and replaces its
        // ObjectID extra with the newest id.
        PendingIntent pendingIntent =
            PendingIntent.getActivity(appContext, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(appContext)
            .setSmallIcon(R.drawable.ic_launcher)
            .setContentTitle(title)
            .setContentText(content)
            .setTicker(title)
            .setDefaults(Notification.DEFAULT_SOUND);

        mBuilder.setContentIntent(pendingIntent);
        mBuilder.setAutoCancel(true);

        // The id is fixed, so each new notification replaces the one still shown instead of
        // stacking.
        int mNotificationId = 10086;
        NotificationManager mNotifyMgr =
            (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotifyMgr.notify(mNotificationId, mBuilder.build());
      }
    }
    catch (JSONException e)
    {
      // Malformed data is only logged.
      Log.d(TAG, "JSONException: " + e.getMessage());
    }
  }
}
