package com.garrobex.common.ui.tree;

import android.database.DataSetObserver;
import android.os.Parcelable;

import java.util.List;

/**
 * Tree state manager tracks tree node state. The manager also acts as a model
 * by serving the data to the graphical tree representation.
 *
 * @param <NODE_ID> type of the node ids
 */
public interface TreeStateManager<NODE_ID> extends Parcelable {

    /**
     * In InMemoryTreeStateManager an unknown id throws TreeNodeNotFoundException, and a null
     * parentId in getChildIds means the root.
     */
    public TreeNode<NODE_ID> getNodeState(NODE_ID id);

    public List<NODE_ID> getChildIds(NODE_ID parentId);

    List<NODE_ID> getVisibleIds();

    public void unregisterDataSetObserver(DataSetObserver observer);
}
