// Stand-in for the RongCloud push SDK: the message behind a vendor push notification.
package io.rong.push.notification;

import java.io.Serializable;

public class PushNotificationMessage implements Serializable {
    private final String targetId;
    private final String pushData;

    public PushNotificationMessage(String targetId, String pushData) {
        this.targetId = targetId;
        this.pushData = pushData;
    }

    public String getTargetId() {
        return targetId;
    }

    public String getPushData() {
        return pushData;
    }
}
