// Stand-in for the unavailable AVOS Cloud SDK: told on the main looper when a save has finished.
package com.avos.avoscloud;

public abstract class SaveCallback {
    public abstract void done(AVException e);
}
