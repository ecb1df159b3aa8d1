// Stand-in for the unavailable AVOS Cloud SDK: receives the follow link on the main looper.
package com.avos.avoscloud;

public abstract class FollowCallback {
    public abstract void done(AVObject object, AVException e);
}
