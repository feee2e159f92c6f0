// Stands in for the QuickBlox SDK (core): a failed request, with its HTTP status and error texts.
package com.quickblox.core.exception;

import java.util.Arrays;
import java.util.List;

public class QBResponseException extends Exception {
    private final int httpStatusCode;
    private final List<String> errors;

    public QBResponseException(int httpStatusCode, String... errors) {
        super(String.join(", ", errors));
        this.httpStatusCode = httpStatusCode;
        this.errors = Arrays.asList(errors);
    }

    public int getHttpStatusCode() {
        return httpStatusCode;
    }

    /** The message, for callers that write e.getMessage() in Kotlin (which sees Throwable's as the property message). */
    public String getMessage(Object... none) {
        return getMessage();
    }

    public List<String> getErrors() {
        return errors;
    }
}
