/*
 * Supplies fixed tag constants, with DEFAULT and COMMON sharing TAG's value, and getTag, which
 * builds a tag from the calling class found on the stack.
 */
package com.garrobex.common;

/**
 * Log tags shared by the common and message-service classes.
 */
public final class LogTags {

    public static final String TAG = "GarrobexCommon";
    public static final String DEFAULT = TAG;
    public static final String COMMON = TAG;
    public static final String MESSAGE_SERVICE = "MessageService";

    private LogTags() {
    }

    /**
     * The tag of the calling class: its simple name, at most 23 characters.
     */
    public static String getTag() {
        final StackTraceElement[] stack = new Throwable().getStackTrace();
        // Guards against a stack trace with frames omitted, which falls back to TAG.
        if (stack.length < 2) {
            return TAG;
        }
        // Frame 0 is getTag itself and frame 1 its caller; a nested class keeps its Outer$Inner
        // form.
        final String className = stack[1].getClassName();
        final String simpleName = className.substring(className.lastIndexOf('.') + 1);
        // MessageListFragmentController (29 characters) becomes MessageListFragmentCont (23).
        return simpleName.length() > 23 ? simpleName.substring(0, 23) : simpleName;
    }
}
