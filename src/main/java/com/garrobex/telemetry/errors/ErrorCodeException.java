/*
 * Exception that carries an integer error code, also written into its message; the no-argument
 * form uses -1.
 */
package com.garrobex.telemetry.errors;

public class ErrorCodeException extends Exception {

    private int errorCode;

    public ErrorCodeException() {
        this(-1);
    }

    public ErrorCodeException(int iErrorCode) {
        super("error code is " + iErrorCode);
        errorCode = iErrorCode;
    }

}
