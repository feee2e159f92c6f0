// Stands in for the QuickBlox SDK (core): Base64 of a UTF-8 text, as push texts are sent.
package com.quickblox.core.helper;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class Base64Helper {
    public static String encode(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    public static String decode(String base64) {
        return new String(Base64.getDecoder().decode(base64), StandardCharsets.UTF_8);
    }
}
