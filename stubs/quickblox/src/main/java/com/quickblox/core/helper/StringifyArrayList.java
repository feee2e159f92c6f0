// Stands in for the QuickBlox SDK (core): a list sent as one comma-separated value.
package com.quickblox.core.helper;

import java.util.ArrayList;
import java.util.Collection;

public class StringifyArrayList<E> extends ArrayList<E> {
    public StringifyArrayList() {
    }

    public StringifyArrayList(Collection<? extends E> items) {
        super(items);
    }

    public String getItemsAsString() {
        StringBuilder sb = new StringBuilder();
        for (E e : this) {
            if (sb.length() > 0) sb.append(',');
            sb.append(e);
        }
        return sb.toString();
    }
}
