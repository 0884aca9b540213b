/*
 * Runtime error TreeViewList throws when given an adapter of the wrong type.
 */
package com.garrobex.common.ui.tree;

public class TreeViewException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public TreeViewException(String message) {
        super(message);
    }
}
