// Stand-in for the unavailable AVOS Cloud SDK: receives a query's results on the main looper.
package com.avos.avoscloud;

import java.util.List;

public abstract class FindCallback<T extends AVObject> {
    public abstract void done(List<T> list, AVException e);
}
