/*
 * Plain holder for one mutable boolean, showNotification, set in the constructor and read or
 * replaced later through its accessors.
 */
package io.any.copy.entity;

public class NotificationEvent {

    private boolean showNotification;

    public NotificationEvent(boolean showNotification) {
        this.showNotification = showNotification;
    }

    public boolean isShowNotification() {
        return showNotification;
    }

    public void setShowNotification(boolean showNotification) {
        this.showNotification = showNotification;
    }
}
