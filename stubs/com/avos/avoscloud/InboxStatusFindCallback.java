// Stand-in for the unavailable AVOS Cloud SDK: receives the statuses of an inbox on the main looper.
package com.avos.avoscloud;

public abstract class InboxStatusFindCallback extends FindCallback<AVStatus> {
}
