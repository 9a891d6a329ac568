// Stand-in for the Intune MAM SDK: keeps notification receivers; sendNotification delivers one as the SDK would.
package com.microsoft.intune.mam.client.notification;

import com.microsoft.intune.mam.policy.notification.MAMNotification;
import com.microsoft.intune.mam.policy.notification.MAMNotificationType;
import java.util.ArrayList;
import java.util.List;

public class MAMNotificationReceiverRegistry {
    private final List<MAMNotificationReceiver> receivers = new ArrayList<>();
    private final List<MAMNotificationType> types = new ArrayList<>();

    public synchronized void registerReceiver(MAMNotificationReceiver receiver, MAMNotificationType type) {
        receivers.add(receiver);
        types.add(type);
    }

    /** Delivers a notification to every receiver of its type; true when all handled it. */
    public boolean sendNotification(MAMNotification notification) {
        List<MAMNotificationReceiver> targets = new ArrayList<>();
        synchronized (this) {
            for (int i = 0; i < receivers.size(); i++) {
                if (types.get(i) == notification.getType()) targets.add(receivers.get(i));
            }
        }
        boolean handled = true;
        for (MAMNotificationReceiver receiver : targets) handled &= receiver.onReceive(notification);
        return handled;
    }
}
