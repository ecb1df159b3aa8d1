// Stand-in for the unavailable AVOS Cloud SDK: receives a file's contents on the main looper.
package com.avos.avoscloud;

public abstract class GetDataCallback {
    public abstract void done(byte[] data, AVException e);
}
