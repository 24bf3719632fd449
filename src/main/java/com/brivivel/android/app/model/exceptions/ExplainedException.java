package com.brivivel.android.app.model.exceptions;

/**
 * An error whose message is meant to be shown to the user.
 */
public class ExplainedException extends RuntimeException {

    public ExplainedException(String message) {
        super(message);
    }

    public ExplainedException(String message, Throwable cause) {
        super(message, cause);
    }
}
