// Stand-in for the unavailable EaseMob chat SDK: the callback that reports the result of a chat call.
package com.easemob;

public interface EMCallBack {
    void onSuccess();

    void onError(int code, String message);

    void onProgress(int progress, String status);
}
