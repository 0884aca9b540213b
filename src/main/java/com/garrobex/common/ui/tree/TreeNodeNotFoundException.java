package com.garrobex.common.ui.tree;

/**
 * Exception thrown when a node is not found in the tree that is being managed by the
 * {@link InMemoryTreeStateManager}.
 */
public class TreeNodeNotFoundException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * The id is given as text; the state manager reports a null id as "(null)".
     */
    public TreeNodeNotFoundException(String nodeId) {
        super("The tree does not contain the node specified: " + nodeId);
    }
}
