package com.garrobex.widget.actiondrawer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;

import k5.ButtonView;

/**
 * FlexibleGridLayoutManager extends the basic GridLayoutManager and arrange children dynamically.
 */
public class FlexibleGridLayoutManager extends GridLayoutManager {

    public FlexibleGridLayoutManager(final Context context, final AttributeSet attrs, final int defStyleAttr, final int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public FlexibleGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    /**
     * Rows with more than two actions are laid out in equal columns; in rows of
     * three actions the outer buttons are shifted outwards.
     */
    @Override
    public void layoutDecoratedWithMargins(final View child, final int left, final int top, final int right, final int bottom) {
        ViewGroup parent = null;
        if (child != null) {
            parent = (ViewGroup) child.getParent();
        }

        // Only children of a RecyclerView that already has a width are repositioned.
        if (parent == null || !(parent instanceof RecyclerView) || parent.getWidth()==0 ) {
            // Unexpected call, defer to super class.
            super.layoutDecoratedWithMargins(child, left, top, right, bottom);
            return;
        }

        boolean reverse = getLayoutDirection() == 1;
        int position = (((RecyclerView) parent).getChildAdapterPosition(child));
        int totalItemCount = getItemCount();
        int columnsPerRow = getSpanCount();

        // adjust for shorter rows if we are at last row.
        int visibleItemsInRow = Math.min(columnsPerRow, totalItemCount);
        // With 7 children and 5 columns, position 6 gives column 1 and row 1, in a row of 2 items.
        // Position 3 gives column 3 and row 0, in a row of 5.
        int column = position % visibleItemsInRow;
        int row = (int) Math.ceil((double) (position + 1) / visibleItemsInRow) - 1;
        int itemsInRowCount = Math.min(totalItemCount, (row + 1) * visibleItemsInRow) - row * visibleItemsInRow;

        int defaultChildWidth = parent.getWidth() / itemsInRowCount;

        View buttonView = child;
        if(buttonView instanceof ButtonView){
            buttonView = ((ButtonView) child).getButtonLayout();
        }

        // Special case, adapt special margin when groups contains 3 items
        if (itemsInRowCount == 3) {
            // Width 1000 with 3 items gives a default of 333 and an adapted width of 400, so
            // margin is 67. Unreversed, column 0 gets +67 and the last column gets -67. Reversed,
            // the signs swap.
            int adaptedChildWidth = (int) Math.round(parent.getWidth() * 0.4);
            int margin = adaptedChildWidth - defaultChildWidth;

            // Shift the outer items to allow the groups to use more width
            // Only the button layout is moved to display item content centered onscreen
            if (column == 0 && !reverse) {
                buttonView.setTranslationX(margin);
            } else if (column == (itemsInRowCount - 1) && !reverse) {
                buttonView.setTranslationX(-margin);
            } else if (column == (itemsInRowCount - 1) && reverse  ) {
                buttonView.setTranslationX(margin);
            } else if (column == 0 && reverse) {
                buttonView.setTranslationX(-margin);
            }

        } else {
            // Default case, Dont touch position, button will be displayed as usual
            // Reset position as a computation has been done on a previous layout and position may have been updated.
            buttonView.setTranslationX(0);
        }

        // Mirror the column when the layout is reversed
        if (reverse) {
            // Mirroring happens after the translation, which therefore uses the unmirrored column.
            // With 5 items reversed, position 0 maps to column 4.
            column = itemsInRowCount - 1 - column;
        }

        // Rows of three or more get equal slots. For width 1000 and 4 items, column 2 spans 500 to
        // 750. Rows of one or two keep the bounds they were given.
        if (itemsInRowCount > 2) {
            // Update each child size (columns), all the children of a group are adapted to keep aligned
            int leftBis = column * defaultChildWidth;
            int rightBis = leftBis + defaultChildWidth;
            super.layoutDecoratedWithMargins(child, leftBis, top, rightBis, bottom);
        } else {
            super.layoutDecoratedWithMargins(child, left, top, right, bottom);
        }
    }
}
