package com.garrobex.profile;

/**
 * ProfileCallback provides a mechanism for communicating the result of an
 * operation that requires the caller to wait for the result.
 */
public interface ProfileCallback {
    /**
     * Called when an operation has a result.
     * @param code Indicates the result of the operation.
     * @param toResult The result value, depending on the nature of the request.
     */
    public void onResult(int code, Object toResult);
}
