// Stand-in for the Intune MAM SDK: a MAM notification.
package com.microsoft.intune.mam.policy.notification;

public interface MAMNotification {
    MAMNotificationType getType();
}
