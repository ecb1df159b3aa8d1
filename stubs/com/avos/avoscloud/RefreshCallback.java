// Stand-in for the unavailable AVOS Cloud SDK: receives a refreshed object on the main looper.
package com.avos.avoscloud;

public abstract class RefreshCallback<T extends AVObject> {
    public abstract void done(T object, AVException e);
}
