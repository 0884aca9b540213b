/*
 * Holds one tree node's id, parent id, depth level, flag bits and ordered children, and turns the
 * whole subtree into a Parcel and back. writeToParcel and the private constructor must keep the
 * same order: id, parent id, level, flags, child count, then each child written recursively
 * through this same class. Child ids are built from the children list on the first getChildIds
 * call, and that list is reused on later calls.
 */
package com.garrobex.common.ui.tree;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.LinkedList;
import java.util.List;

class InMemoryTreeNode<NODE_ID> implements Parcelable, TreeNode<NODE_ID> {
    private final List<InMemoryTreeNode<NODE_ID>> children;
    private NODE_ID id;
    private NODE_ID parentId;
    private long flags = 0;
    private int level;
    private List<NODE_ID> childIdCache = null;

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        public InMemoryTreeNode createFromParcel(Parcel in) {
            return new InMemoryTreeNode(in);
        }

        public InMemoryTreeNode[] newArray(int size) {
            return new InMemoryTreeNode[size];
        }
    };

    /**
     * If a stored id class can't be loaded, the stack trace is printed and reading stops, so later
     * fields keep their defaults, such as level 0 and flags 0, and the child list may be partial.
     */
    @SuppressWarnings("unchecked")
    private InMemoryTreeNode(Parcel in) {
        children = new LinkedList<>();
        try {
            // Only the value 1 means an id follows; any other value is read as a null id.
            int nodeIdPresent = in.readInt();
            if (nodeIdPresent == 1) {
                String nodeIdClassName = in.readString();
                // The named class's loader lets readValue resolve the id type, for example
                // java.lang.Long for Long ids.
                ClassLoader nodeIdClassLoader = Class.forName(nodeIdClassName).getClassLoader();
                id = (NODE_ID) in.readValue(nodeIdClassLoader);
            } else {
                id = null;
            }
            int parentNodeIdPresent = in.readInt();
            if (parentNodeIdPresent == 1) {
                String parentNodeIdClassName = in.readString();
                ClassLoader parentNodeIdClassLoader = Class.forName(parentNodeIdClassName).getClassLoader();
                parentId = (NODE_ID) in.readValue(parentNodeIdClassLoader);
            } else {
                parentId = null;
            }
            level = in.readInt();
            flags = in.readLong();
            int childCount = in.readInt();
            // Reads exactly as many children as writeToParcel counted, keeping their order.
            for (int i = 0; i < childCount; i++) {
                InMemoryTreeNode<NODE_ID> node = in.readParcelable(InMemoryTreeNode.class.getClassLoader());
                children.add(node);
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts with no children; getChildren returns this list itself rather than a copy, so changes
     * to it alter the node.
     */
    public InMemoryTreeNode(NODE_ID id, NODE_ID parentId, int level, long flags) {
        this.children = new LinkedList<>();
        this.id = id;
        this.parentId = parentId;
        this.level = level;
        this.flags = flags;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel destination, int flags) {
        // A present id is written as 1, its class name and its value; a null id is written as 0
        // alone, which the constructor reads back as null.
        if (this.id != null) {
            destination.writeInt(1);
            destination.writeString(this.id.getClass().getName());
            destination.writeValue(this.id);
        } else {
            destination.writeInt(0);
        }
        if (this.parentId != null) {
            destination.writeInt(1);
            destination.writeString(this.parentId.getClass().getName());
            destination.writeValue(this.parentId);
        } else {
            destination.writeInt(0);
        }
        destination.writeInt(level);
        destination.writeLong(this.flags);
        // The count must come before the children so the reading side knows how many to read.
        destination.writeInt(children.size());
        for (InMemoryTreeNode<NODE_ID> node : children) {
            destination.writeParcelable(node, flags);
        }
    }

    /**
     * Synchronized so two threads can't both fill the cache; the cached list itself is returned,
     * so every caller shares it.
     */
    public synchronized List<NODE_ID> getChildIds() {
        if (childIdCache == null) {
            childIdCache = new LinkedList<>();
            for (InMemoryTreeNode<NODE_ID> child : children) {
                childIdCache.add(child.getId());
            }
        }
        return childIdCache;
    }

    public List<InMemoryTreeNode<NODE_ID>> getChildren() {
        return children;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("InMemoryTreeNode [id=").append(this.getId());
        sb.append(", parent=").append(this.getParentId());
        sb.append(", level=").append(this.getLevel());
        sb.append(", visible=").append(this.isVisible());
        sb.append(", children=").append(this.children);
        sb.append(", childIdListCache=").append(this.childIdCache);
        sb.append("]");
        return sb.toString();
    }

    public NODE_ID getId() {
        return id;
    }

    public NODE_ID getParentId() {
        return parentId;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getLevel() {
        return level;
    }

    /**
     * Masks only bit 4, so other bits don't matter: flags 5 gives 5 & 4 = 4, visible; flags 1
     * gives 0, hidden.
     */
    public boolean isVisible() {
        // flag 4 marks a visible node
        return ((flags & 4L) == 4L);
    }

    /**
     * Replaces every bit at once; TreeViewAdapter reads the flags first and changes single bits.
     */
    @Override
    public void setFlags(long flags) {
        this.flags = flags;

    }

    @Override
    public long getFlags() {
        return flags;
    }
}
