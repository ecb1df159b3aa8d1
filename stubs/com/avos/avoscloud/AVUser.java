// Stand-in for the unavailable AVOS Cloud SDK: a user is an object of class _User. Sign-up refuses
// a taken username; log-in checks the stored password hash. Follow links are _Follower objects.
package com.avos.avoscloud;

import android.text.TextUtils;

import java.util.List;
import java.util.Map;

public class AVUser extends AVObject {
    static AVUser current;
    private String password;

    public AVUser() {
        super("_User");
    }

    public static AVUser getCurrentUser() {
        return current;
    }

    public static AVQuery<AVUser> getQuery() {
        return AVQuery.getQuery("_User");
    }

    /**
     * Clears only the user held in memory, whereas the SDK also removes the current user it keeps
     * on disk.
     */
    public static void logOut() {
        current = null;
    }

    public String getUsername() {
        return getString("username");
    }

    public void setUsername(String username) {
        put("username", username);
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setEmail(String email) {
        put("email", email);
    }

    /** Id of the stored user with this name, or null. Callers lock on AVOSCloud.class. */
    private static String findId(String username) {
        for (Map.Entry<String, Map<String, Object>> entry : AVOSCloud.table("_User").entrySet()) {
            if (TextUtils.equals(username, (String) entry.getValue().get("username"))) return entry.getKey();
        }
        return null;
    }

    private AVException signUp() {
        if (TextUtils.isEmpty(getUsername()) || TextUtils.isEmpty(password)) {
            return new AVException("Username and password are required.");
        }
        synchronized (AVOSCloud.class) {
            if (findId(getUsername()) != null) {
                return new AVException("Username has already been taken.");
            }
            AVException e = trySave();
            if (e != null) return e;
            // Stores an MD5 hash of the password in this process, whereas the SDK sends the
            // password to the server.
            AVOSCloud.table("_User").get(objectId).put("password", AVUtils.md5(password));
        }
        current = this;
        return null;
    }

    public void signUpInBackground(final SignUpCallback callback) {
        final AVException e = signUp();
        AVOSCloud.post(() -> callback.done(e));
    }

    private static AVUser logIn(String username, String password) throws AVException {
        synchronized (AVOSCloud.class) {
            String id = findId(username);
            if (id == null) throw new AVException("Could not find user.");
            if (!AVUtils.md5(String.valueOf(password)).equals(AVOSCloud.table("_User").get(id).get("password"))) {
                throw new AVException("The username and password mismatch.");
            }
            return current = (AVUser) load("_User", id);
        }
    }

    /**
     * Checks the credentials on the calling thread before posting the callback, whereas the SDK
     * logs in over the network in the background.
     */
    public static void logInInBackground(String username, String password, final LogInCallback<AVUser> callback) {
        AVUser user = null;
        AVException error = null;
        try {
            user = logIn(username, password);
        } catch (AVException e) {
            error = e;
        }
        final AVUser result = user;
        final AVException e = error;
        AVOSCloud.post(() -> callback.done(result, e));
    }

    /** The link saying this user follows the given one, or null. */
    private AVObject followLink(String userObjectId) {
        AVQuery<AVObject> query = AVQuery.getQuery("_Follower");
        query.whereEqualTo("user", userObjectId);
        query.whereEqualTo("follower", objectId);
        List<AVObject> links = query.find();
        return links.isEmpty() ? null : links.get(0);
    }

    public void followInBackground(String userObjectId, final FollowCallback callback) {
        AVObject link = followLink(userObjectId);
        if (link == null) {
            link = new AVObject("_Follower");
            link.put("user", userObjectId);
            link.put("follower", objectId);
        }
        final AVObject result = link;
        final AVException e = link.trySave();
        AVOSCloud.post(() -> callback.done(result, e));
    }

    public void unfollowInBackground(String userObjectId, final FollowCallback callback) {
        final AVObject link = followLink(userObjectId);
        if (link != null) link.delete();
        AVOSCloud.post(() -> callback.done(link, null));
    }
}
