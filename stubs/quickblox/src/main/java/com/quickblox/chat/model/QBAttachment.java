// Stands in for the QuickBlox SDK (chat): a file or location attached to a message.
package com.quickblox.chat.model;

import java.io.Serializable;

public class QBAttachment implements Serializable {
    public static final String PHOTO_TYPE = "photo";
    public static final String IMAGE_TYPE = "image";
    public static final String AUDIO_TYPE = "audio";
    public static final String VIDEO_TYPE = "video";
    public static final String LOCATION_TYPE = "location";

    private String id;
    private String type;
    private String url;
    private String name;
    private String contentType;
    private String data;
    private double size;
    private int duration;

    public QBAttachment(String type) {
        this.type = type;
    }

    /** The uid of the uploaded content. */
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public double getSize() {
        return size;
    }

    public void setSize(double size) {
        this.size = size;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    @Override
    public String toString() {
        return "QBAttachment{type='" + type + "', id='" + id + "', url='" + url + "', name='" + name + "', data='" + data
                + "', duration=" + duration + '}';
    }
}
