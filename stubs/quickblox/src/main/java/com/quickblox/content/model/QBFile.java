// Stands in for the QuickBlox SDK (content): an uploaded file; its URLs are file:// URLs of the stored bytes.
package com.quickblox.content.model;

import com.quickblox.backend.QBBackend;

import java.io.Serializable;

public class QBFile implements Serializable {
    private Integer id;
    private String uid;
    private String name;
    private String contentType;
    private Integer size;
    private boolean isPublic;

    public QBFile(Integer id, String uid, String name, String contentType, Integer size, boolean isPublic) {
        this.id = id;
        this.uid = uid;
        this.name = name;
        this.contentType = contentType;
        this.size = size;
        this.isPublic = isPublic;
    }

    /**
     * The private and public URL methods return the same stored-file URL here, while the SDK's
     * private URL also carries the session token.
     */
    public static String getPrivateUrlForUID(String uid) {
        return QBBackend.get().contentUrl(uid);
    }

    public static String getPublicUrlForUID(String uid) {
        return QBBackend.get().contentUrl(uid);
    }

    public Integer getId() {
        return id;
    }

    public String getUid() {
        return uid;
    }

    public String getName() {
        return name;
    }

    public String getContentType() {
        return contentType;
    }

    public Integer getSize() {
        return size;
    }

    public boolean isPublic() {
        return isPublic;
    }

    public String getPublicUrl() {
        return getPublicUrlForUID(uid);
    }

    public String getPrivateUrl() {
        return getPrivateUrlForUID(uid);
    }

    @Override
    public String toString() {
        return "QBFile{id=" + id + ", uid='" + uid + "', name='" + name + "', contentType='" + contentType + "', size=" + size + '}';
    }
}
