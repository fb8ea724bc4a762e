package com.zalrevio.core.exception;

/**
 * A plugin call's argument that cannot be used: answered to the page as an error with its message.
 */
public class MArgumentException extends Exception {

    public MArgumentException(String message) {
        super(message);
    }
}
