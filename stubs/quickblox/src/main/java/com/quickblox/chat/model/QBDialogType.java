// Stands in for the QuickBlox SDK (chat): the kinds of dialog, with their API codes.
package com.quickblox.chat.model;

public enum QBDialogType {
    PUBLIC_GROUP(1), GROUP(2), PRIVATE(3);

    private final int code;

    QBDialogType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    public static QBDialogType parseByCode(int code) {
        for (QBDialogType t : values()) if (t.code == code) return t;
        return null;
    }
}
