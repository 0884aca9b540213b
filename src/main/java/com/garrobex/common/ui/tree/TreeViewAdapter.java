/*
 * Base list adapter that maps list positions to the state manager's visible ids and sets or clears
 * bit 1, the checked flag, in node state. It keeps its own copy of the configuration; dispose
 * drops that copy, so the configuration's getters throw until setConfig runs again.
 */
package com.garrobex.common.ui.tree;

import android.database.DataSetObserver;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import java.util.List;

public abstract class TreeViewAdapter<NODE_ID> extends BaseAdapter implements ListAdapter {

    private TreeStateManager<NODE_ID> dataSource;
    private DataSetObserver observer;
    protected TreeViewConfig config;

    protected TreeViewAdapter(TreeStateManager<NODE_ID> dataSource) {
        this.dataSource = dataSource;
    }

    /**
     * Out-of-range positions give null instead of throwing: with 3 visible ids, position 3 returns
     * null.
     */
    public NODE_ID getItemAt(int position) {
        List<NODE_ID> ids = dataSource.getVisibleIds();
        int size = ids.size();
        return position >= 0 && position < size ? ids.get(position) : null;
    }

    /**
     * Other bits are kept: checking flags 4 gives 5, unchecking 5 gives 4.
     */
    public void setNodeChecked(int position, boolean checked) {
        NODE_ID nodeId = getItemAt(position);
        if (nodeId != null) {
            TreeNode<NODE_ID> nodeState = dataSource.getNodeState(nodeId);
            long nodeFlags = nodeState.getFlags();
            // flag 1 marks a checked node
            nodeFlags = checked ? nodeFlags | 1L : nodeFlags & ~1L;
            nodeState.setFlags(nodeFlags);
            notifyDataSetChanged();
        }
    }

    public void clearAllChecked(boolean notify) {
        clearChecked(null, true);
        if (notify) {
            notifyDataSetChanged();
        }
    }

    /**
     * When recursive, walks from parentId down through every descendant, clearing only bit 1 of
     * each.
     */
    private void clearChecked(NODE_ID parentId, boolean recursive) {
        List<NODE_ID> children = dataSource.getChildIds(parentId);
        for (NODE_ID child : children) {
            TreeNode<NODE_ID> node = dataSource.getNodeState(child);
            long flags = node.getFlags();
            node.setFlags(flags & ~1L);
            if (recursive) {
                clearChecked(child, recursive);
            }
        }
    }

    public TreeViewConfig getConfig() {
        return config;
    }

    /**
     * Copies the argument; null yields defaults with collapsible true and indicator margin 0.
     */
    public void setConfig(TreeViewConfig config) {
        this.config = new TreeViewConfig(config);
    }

    public void dispose() {
        this.config.drop();
        try {
            this.dataSource.unregisterDataSetObserver(this.observer);
        } catch (IllegalStateException ex) {
            // the observer was not registered
        }
    }
}
