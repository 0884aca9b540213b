/*
 * State the adapter reads per node: depth level and replaceable flag bits.
 */
package com.garrobex.common.ui.tree;

public interface TreeNode<NODE_ID> {

    int getLevel();

    void setFlags(long flags);

    long getFlags();
}
