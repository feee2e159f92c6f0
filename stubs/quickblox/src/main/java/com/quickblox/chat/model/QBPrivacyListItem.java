// Stands in for the QuickBlox SDK (chat): one rule of a privacy list; a user rule that does not allow blocks that user.
package com.quickblox.chat.model;

import java.io.Serializable;

public class QBPrivacyListItem implements Serializable {
    public enum Type {
        USER_ID
    }

    private Type type;
    private String valueForType;
    private boolean allow;
    private boolean mutualBlock;

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public String getValueForType() {
        return valueForType;
    }

    public void setValueForType(String valueForType) {
        this.valueForType = valueForType;
    }

    public boolean isAllow() {
        return allow;
    }

    public void setAllow(boolean allow) {
        this.allow = allow;
    }

    /** Also stops the list's owner from sending to the blocked user. */
    public boolean isMutualBlock() {
        return mutualBlock;
    }

    public void setMutualBlock(boolean mutualBlock) {
        this.mutualBlock = mutualBlock;
    }

    @Override
    public String toString() {
        return "QBPrivacyListItem{type=" + type + ", value='" + valueForType + "', allow=" + allow + ", mutualBlock=" + mutualBlock + '}';
    }
}
