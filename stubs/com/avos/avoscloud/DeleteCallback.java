// Stand-in for the unavailable AVOS Cloud SDK: told on the main looper when a delete has finished.
package com.avos.avoscloud;

public abstract class DeleteCallback {
    public abstract void done(AVException e);
}
