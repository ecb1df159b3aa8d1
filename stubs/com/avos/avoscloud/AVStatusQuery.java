// Stand-in for the unavailable AVOS Cloud SDK: a query over the statuses in one user's inbox,
// newer than a given inbox number.
package com.avos.avoscloud;

import java.util.Map;

public class AVStatusQuery extends AVQuery<AVStatus> {
    private long sinceId;

    AVStatusQuery() {
        super("_Status");
    }

    public void setSinceId(long sinceId) {
        this.sinceId = sinceId;
    }

    @Override
    boolean matches(Map<String, Object> data) {
        return super.matches(data) && ((Number) data.get("messageId")).longValue() > sinceId;
    }
}
