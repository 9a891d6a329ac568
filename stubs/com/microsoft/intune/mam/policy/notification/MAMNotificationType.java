// Stand-in for the Intune MAM SDK: kinds of MAM notification.
package com.microsoft.intune.mam.policy.notification;

public enum MAMNotificationType { REFRESH_APP_CONFIG }
