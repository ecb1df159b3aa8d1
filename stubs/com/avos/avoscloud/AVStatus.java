// Stand-in for the unavailable AVOS Cloud SDK: a status is an object of class _Status that lists
// the users whose inbox holds it (its author and the author's followers) and its inbox number.
package com.avos.avoscloud;

import java.util.ArrayList;
import java.util.List;

public class AVStatus extends AVObject {
    public enum INBOX_TYPE { TIMELINE }

    public AVStatus() {
        super("_Status");
    }

    public String getMessage() {
        return getString("message");
    }

    public void setMessage(String message) {
        put("message", message);
    }

    public String getImageUrl() {
        return getString("image");
    }

    public void setImageUrl(String url) {
        put("image", url);
    }

    public AVUser getSource() {
        return getAVUser("source");
    }

    public static AVStatusQuery inboxQuery(AVUser owner, String inboxType) {
        AVStatusQuery query = new AVStatusQuery();
        query.whereEqualTo("owners", owner.getObjectId());
        query.whereEqualTo("inboxType", inboxType);
        return query;
    }

    /** Puts the status in the timeline of the current user and of each follower. */
    public static void sendStatusToFollowersInBackground(AVStatus status, SaveCallback callback) {
        // The list of owners is built here on the device, whereas the SDK sends the status and
        // leaves delivery to followers to the server.
        AVUser source = AVUser.getCurrentUser();
        List<String> owners = new ArrayList<>();
        owners.add(source.getObjectId());
        AVQuery<AVObject> followers = AVQuery.getQuery("_Follower");
        followers.whereEqualTo("user", source.getObjectId());
        followers.setLimit(Integer.MAX_VALUE);
        for (AVObject link : followers.find()) owners.add(link.getString("follower"));
        status.put("source", source);
        status.put("owners", owners);
        status.put("inboxType", INBOX_TYPE.TIMELINE.toString());
        synchronized (AVOSCloud.class) {
            status.put("messageId", AVOSCloud.table("_Status").size() + 1);
            status.saveInBackground(callback);
        }
    }
}
