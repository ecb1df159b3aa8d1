// Stand-in for the unavailable AVOS Cloud SDK: receives the logged-in user on the main looper.
package com.avos.avoscloud;

public abstract class LogInCallback<T extends AVUser> {
    public abstract void done(T user, AVException e);
}
