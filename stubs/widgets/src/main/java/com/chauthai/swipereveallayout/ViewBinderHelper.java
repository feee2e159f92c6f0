// Stand-in for SwipeRevealLayout's ViewBinderHelper: remembers each row's open or closed state by id across binds.
package com.chauthai.swipereveallayout;

import java.util.HashMap;
import java.util.Map;

public class ViewBinderHelper {

    private final Map<String, Boolean> openById = new HashMap<>();

    public void bind(SwipeRevealLayout layout, final String id) {
        layout.listener = null;
        if (Boolean.TRUE.equals(openById.get(id))) layout.open(false);
        else layout.close(false);
        layout.listener = open -> openById.put(id, open);
    }
}
