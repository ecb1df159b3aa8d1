// Stand-in for the unavailable AVOS Cloud SDK: told on the main looper when a sign-up has finished.
package com.avos.avoscloud;

public abstract class SignUpCallback {
    public abstract void done(AVException e);
}
