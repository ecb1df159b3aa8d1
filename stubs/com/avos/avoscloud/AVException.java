// Stand-in for the unavailable AVOS Cloud SDK: a backend error with its message.
package com.avos.avoscloud;

public class AVException extends Exception {
    public AVException(String message) {
        super(message);
    }
}
