/*
 * Checks that TreeViewList passes list choices through to a tree's node state. A tree with two
 * top-level nodes is rebuilt from a parcel and wrapped in a minimal adapter. The test checks row 1
 * and then clears the choices. Rows counts the tree's visible ids and uses each row's node id as
 * both its item and its item id, so row 1 stands for node 2.
 */
package com.garrobex.common.ui.tree;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.os.Parcel;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The tree list: its rows are the visible nodes of a tree, and checking a row checks the node. */
@RunWith(RobolectricTestRunner.class)
public class TreeViewListTest {

    /** A tree of two visible top-level nodes, 1 and 2, as a saved tree comes back from a parcel. */
    @SuppressWarnings("unchecked")
    private static InMemoryTreeStateManager<Long> tree() {
        // A root with a null id and two children with ids 1 and 2. All three nodes pass the same
        // trailing argument.
        final InMemoryTreeNode<Long> root = new InMemoryTreeNode<>(null, null, -1, 4L);
        root.getChildren().add(new InMemoryTreeNode<>(1L, null, 0, 4L));
        root.getChildren().add(new InMemoryTreeNode<>(2L, null, 0, 4L));
        // Writes the int and then the root parcelable for CREATOR to read back. Rewinding to
        // position 0 is needed before the read, or CREATOR would start reading after the data just
        // written.
        final Parcel parcel = Parcel.obtain();
        parcel.writeInt(-1);
        parcel.writeParcelable(root, 0);
        parcel.setDataPosition(0);
        return (InMemoryTreeStateManager<Long>) InMemoryTreeStateManager.CREATOR.createFromParcel(parcel);
    }

    private static class Rows extends TreeViewAdapter<Long> {
        /**
         * Kept as a field because getCount reads the visible ids from the tree afresh on each
         * call.
         */
        private final TreeStateManager<Long> tree;

        Rows(TreeStateManager<Long> tree) {
            super(tree);
            this.tree = tree;
        }

        @Override
        public int getCount() {
            return tree.getVisibleIds().size();
        }

        @Override
        public Object getItem(int position) {
            return getItemAt(position);
        }

        @Override
        public long getItemId(int position) {
            // The node id doubles as the row's item id. getItemAt's result is unboxed to a long
            // here.
            return getItemAt(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final TextView row = new TextView(parent.getContext());
            row.setText(String.valueOf(getItemAt(position)));
            return row;
        }
    }

    @Test
    public void checkingARowChecksItsNodeAndClearingTheChoicesUnchecksIt() {
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final InMemoryTreeStateManager<Long> tree = tree();
        final TreeViewList list = new TreeViewList(activity);
        list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        list.setAdapter(new Rows(tree));

        list.setItemChecked(1, true);
        // Bit 1 of a node's flags is read as its checked mark: it should be set on node 2, which
        // row 1 stands for, and clear on node 1.
        assertEquals(1L, tree.getNodeState(2L).getFlags() & 1L);
        assertEquals(0L, tree.getNodeState(1L).getFlags() & 1L);

        list.clearChoices();
        assertEquals(0L, tree.getNodeState(2L).getFlags() & 1L);
    }
}
