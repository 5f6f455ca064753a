package com.teltavan.user;

/**
 * Thrown when protected CA data cannot be opened, e.g. with a wrong password.
 */
public class CaAccessException extends Exception {

    /** Creates the exception with a message. */
    public CaAccessException(String message) { super(message); }

    /** Creates the exception with a message and its cause. */
    public CaAccessException(String message, Throwable cause) { super(message, cause); }
}
