/*
 * Keeps the tree model behind TreeViewAdapter: a root node with a null id and level -1 holds the
 * top-level nodes, and nodeMap indexes every other node by id. Where getNodeOrRoot is used a null
 * id stands for the root; an unknown id throws TreeNodeNotFoundException. getVisibleIds builds the
 * depth-first visible order by calling getNextVisibleId repeatedly from the root and keeps the
 * result. A Parcel holds only the level and the root's subtree, and nodeMap is rebuilt from that
 * subtree on reading.
 */
package com.garrobex.common.ui.tree;

import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * State manager for {@link TreeViewAdapter}.
 * The manager is responsible of maintaining some data structures, which enables
 * more effective state management.
 */
public class InMemoryTreeStateManager<NODE_ID> implements TreeStateManager<NODE_ID> {

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        public InMemoryTreeStateManager createFromParcel(Parcel source) {
            return new InMemoryTreeStateManager(source);
        }

        public InMemoryTreeStateManager[] newArray(int size) {
            return new InMemoryTreeStateManager[size];
        }
    };

    private transient DataSetObservable dataSetObservable;
    private final InMemoryTreeNode<NODE_ID> rootNode;
    private final Map<NODE_ID, InMemoryTreeNode<NODE_ID>> nodeMap;

    private transient List<NODE_ID> visibleIds = null;
    private int level;
    private transient List<NODE_ID> unmodifiableVisibleIds = null;

    public InMemoryTreeStateManager() {
        // the root node is created visible (flag 4)
        rootNode = new InMemoryTreeNode<NODE_ID>(null, null, -1, 4L);
        nodeMap = new HashMap<NODE_ID, InMemoryTreeNode<NODE_ID>>();
        level = rootNode.getLevel();
    }

    /**
     * Reads in the order writeToParcel writes; registerNodes has to fill the map before any
     * lookup, since every id lookup goes through nodeMap.
     */
    private InMemoryTreeStateManager(Parcel source) {
        level = source.readInt();
        rootNode = source.readParcelable(InMemoryTreeNode.class.getClassLoader());
        nodeMap = new HashMap<NODE_ID, InMemoryTreeNode<NODE_ID>>();
        registerNodes(rootNode);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(level);
        dest.writeParcelable(rootNode, flags);
    }

    /**
     * A null id throws here rather than meaning the root; callers that accept the root use
     * getNodeOrRoot.
     */
    private InMemoryTreeNode<NODE_ID> getNode(NODE_ID id) {
        if (id == null) {
            throw new TreeNodeNotFoundException("(null)");
        }
        InMemoryTreeNode<NODE_ID> node = nodeMap.get(id);
        if (node == null) {
            throw new TreeNodeNotFoundException(id.toString());
        }
        return node;
    }

    /**
     * Gets the node of the given <code>id</code>, if the <code>id</code> is <code>null</code> returns the root node.
     *
     * @param id An id of a node or <code>null</code> to get the root node.
     * @return A <code>node</code>
     */
    private InMemoryTreeNode<NODE_ID> getNodeOrRoot(NODE_ID id) {
        return id == null ? rootNode : getNode(id);
    }

    /**
     * Walks the subtree depth first, skipping the root's null id; if two nodes share an id, the
     * one visited later replaces the earlier entry.
     */
    private void registerNodes(InMemoryTreeNode<NODE_ID> parentNode) {
        NODE_ID nodeId = parentNode.getId();
        if (nodeId != null) {
            nodeMap.put(nodeId, parentNode);
        }
        for (InMemoryTreeNode<NODE_ID> childNode : parentNode.getChildren()) {
            registerNodes(childNode);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized TreeNode<NODE_ID> getNodeState(NODE_ID nodeId) {
        return getNode(nodeId);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized List<NODE_ID> getChildIds(NODE_ID parentId) {
        return getNodeOrRoot(parentId).getChildIds();
    }

    public synchronized NODE_ID getParentId(NODE_ID id) {
        return getNodeOrRoot(id).getParentId();
    }

    /**
     * Returns the child after id in its parent's order, or null when id is last or absent.
     * Example: children [a, b, c] give c for b and null for c.
     */
    public synchronized NODE_ID getNextSiblingId(NODE_ID id) {
        NODE_ID parentId = getParentId(id);
        boolean visited = false;
        InMemoryTreeNode<NODE_ID> parentNode = getNodeOrRoot(parentId);
        for (InMemoryTreeNode<NODE_ID> childNode : parentNode.getChildren()) {
            if (visited) {
                return childNode.getId();
            }
            if (childNode.getId().equals(id)) {
                visited = true;
            }
        }
        return null;
    }

    /**
     * Starting from null, the root, the first call yields the first visible top-level node, and
     * the loop stops at the first null. Callers get a read-only view over the cached list.
     */
    @Override
    public synchronized List<NODE_ID> getVisibleIds() {
        if (visibleIds == null) {
            visibleIds = new ArrayList<NODE_ID>(nodeMap.size());
            NODE_ID visibleId = null;
            while ((visibleId = getNextVisibleId(visibleId)) != null) {
                visibleIds.add(visibleId);
            }
        }
        if (unmodifiableVisibleIds == null) {
            unmodifiableVisibleIds = Collections.unmodifiableList(visibleIds);
        }
        return unmodifiableVisibleIds;
    }

    /**
     * A hidden node returns null; a visible node first moves to its first visible child. Otherwise
     * it climbs toward the root, checking the later siblings at each level and taking the first
     * visible one, so hidden siblings are skipped with their subtrees. Example with visible
     * top-level A (children A1, A2) and B: A1 gives A2, A2 climbs to A and gives B, and B reaches
     * the root and gives null.
     */
    public synchronized NODE_ID getNextVisibleId(NODE_ID id) {
        InMemoryTreeNode<NODE_ID> node = getNodeOrRoot(id);
        if (node.isVisible()) {
            List<InMemoryTreeNode<NODE_ID>> children = node.getChildren();
            for (InMemoryTreeNode<NODE_ID> child : children) {
                if (child.isVisible()) {
                    return child.getId();
                }
            }
        } else {
            return null;
        }
        NODE_ID childId = id;
        NODE_ID parentId = null;
        while (childId != null) {
            // Its parent id is used once its siblings run out.
            InMemoryTreeNode<NODE_ID> current = getNode(childId);
            do {
                childId = getNextSiblingId(childId);
                if (childId != null) {
                    InMemoryTreeNode<NODE_ID> child = getNode(childId);
                    if (child.isVisible()) {
                        return child.getId();
                    }
                }
            } while (childId != null);
            childId = current.getParentId();
        }
        // parentId stays null, so running past the top level ends the walk.
        return parentId;
    }

    @Override
    public synchronized void unregisterDataSetObserver(DataSetObserver observer) {
        if (dataSetObservable != null) {
            dataSetObservable.unregisterObserver(observer);
        }
    }

    public int getNodeLevel(NODE_ID id) {
        return getNode(id).getLevel();
    }

    /**
     * Lists the node's index among its siblings at each depth, filled from the deepest entry
     * upward. Example: the second child (index 1) of the third top-level node (index 2) has level
     * 1, so the array has length 2 and becomes [2, 1]. Levels must match depth, top level 0; an id
     * missing from its parent's list gives -1.
     */
    public Integer[] getPathIndices(NODE_ID id) {
        int level = getNodeLevel(id);
        Integer[] indices = new Integer[level + 1];
        NODE_ID childId = id;
        NODE_ID parentId = getParentId(childId);
        while (level >= 0) {
            indices[level] = getChildIds(parentId).indexOf(childId);
            level--;
            childId = parentId;
            parentId = getParentId(childId);
        }
        return indices;
    }

    /**
     * Indents four spaces per level; the root, passed as null, prints nothing itself, which keeps
     * its level -1 out of the array size.
     */
    private void dumpNode(StringBuilder sb, NODE_ID node) {
        if (node != null) {
            TreeNode treeNode = getNodeState(node);
            char[] spaces = new char[treeNode.getLevel() * 4];
            Arrays.fill(spaces, ' ');
            sb.append(spaces);
            sb.append(treeNode.toString());
            sb.append(Arrays.asList(getPathIndices(node)).toString());
            sb.append("\n");
        }
        List<NODE_ID> childIds = getChildIds(node);
        for (NODE_ID child : childIds) {
            dumpNode(sb, child);
        }
    }

    @Override
    public synchronized String toString() {
        StringBuilder sb = new StringBuilder();
        dumpNode(sb, null);
        return sb.toString();
    }
}
