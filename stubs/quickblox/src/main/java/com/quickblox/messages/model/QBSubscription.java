// Stands in for the QuickBlox SDK (messages): a device's subscription to the pushes of the session's user.
package com.quickblox.messages.model;

import java.io.Serializable;

public class QBSubscription implements Serializable {
    private Integer id;
    private final QBNotificationChannel notificationChannel;
    private QBEnvironment environment;
    private String deviceUdid;
    private String registrationID;

    public QBSubscription(QBNotificationChannel notificationChannel) {
        this.notificationChannel = notificationChannel;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public QBNotificationChannel getNotificationChannel() {
        return notificationChannel;
    }

    public QBEnvironment getEnvironment() {
        return environment;
    }

    public void setEnvironment(QBEnvironment environment) {
        this.environment = environment;
    }

    public String getDeviceUdid() {
        return deviceUdid;
    }

    public void setDeviceUdid(String deviceUdid) {
        this.deviceUdid = deviceUdid;
    }

    public String getRegistrationID() {
        return registrationID;
    }

    public void setRegistrationID(String registrationID) {
        this.registrationID = registrationID;
    }

    public QBDevice getDevice() {
        return new QBDevice(deviceUdid);
    }

    @Override
    public String toString() {
        return "QBSubscription{id=" + id + ", channel=" + notificationChannel + ", environment=" + environment
                + ", deviceUdid='" + deviceUdid + "'}";
    }
}
