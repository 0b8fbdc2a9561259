package com.ralterel.sdk;

/**
 * What the host app chooses for the SDK: the parts it runs, the notification channels and icon,
 * and the listeners that hear the SDK's events.
 */
public class RalterelConfiguration {

    private boolean pushNotificationEnabled = true;
    private boolean locationEnabled = false;
    private boolean firebaseEnabled = false;
    private String highPriorityChannel = "Ralterel_high_priority";
    private String lowPriorityChannel = "Ralterel_low_priority";
    private int notificationSmallIcon = R.drawable.ralterel_notification_icon;
    private NotificationClickListener notificationClickListener;
    private ReceiveNotificationListener receiveNotificationListener;
    private UserSubscriptionListener userSubscriptionListener;

    public interface NotificationClickListener {
        void onClickNotification(String uuid);

        void onClickNotification(String messageId, String buttonId);
    }

    public interface ReceiveNotificationListener {
        void onReceiveNotification(String messageId);
    }

    public interface UserSubscriptionListener {
        void onUserSubscribed(String token);
    }

    public boolean isPushNotificationEnabled() {
        return pushNotificationEnabled;
    }

    public void setPushNotificationEnabled(boolean pushNotificationEnabled) {
        this.pushNotificationEnabled = pushNotificationEnabled;
    }

    public boolean isLocationEnabled() {
        return locationEnabled;
    }

    public void setLocationEnabled(boolean locationEnabled) {
        this.locationEnabled = locationEnabled;
    }

    /**
     * True when the host app sets up Firebase itself, as its default app.
     */
    public boolean isFirebaseEnabled() {
        return firebaseEnabled;
    }

    public void setFirebaseEnabled(boolean firebaseEnabled) {
        this.firebaseEnabled = firebaseEnabled;
    }

    public String getHighPriorityChannel() {
        return highPriorityChannel;
    }

    public void setHighPriorityChannel(String highPriorityChannel) {
        this.highPriorityChannel = highPriorityChannel;
    }

    public String getLowPriorityChannel() {
        return lowPriorityChannel;
    }

    public void setLowPriorityChannel(String lowPriorityChannel) {
        this.lowPriorityChannel = lowPriorityChannel;
    }

    public int getNotificationSmallIcon() {
        return notificationSmallIcon;
    }

    public void setNotificationSmallIcon(int notificationSmallIcon) {
        this.notificationSmallIcon = notificationSmallIcon;
    }

    public NotificationClickListener getNotificationClickListener() {
        return notificationClickListener;
    }

    public void setNotificationClickListener(NotificationClickListener notificationClickListener) {
        this.notificationClickListener = notificationClickListener;
    }

    public ReceiveNotificationListener getReceiveNotificationListener() {
        return receiveNotificationListener;
    }

    public void setReceiveNotificationListener(ReceiveNotificationListener receiveNotificationListener) {
        this.receiveNotificationListener = receiveNotificationListener;
    }

    public UserSubscriptionListener getUserSubscriptionListener() {
        return userSubscriptionListener;
    }

    public void setUserSubscriptionListener(UserSubscriptionListener userSubscriptionListener) {
        this.userSubscriptionListener = userSubscriptionListener;
    }
}
