package com.garrobex.common.ui.list.swipe;

/**
 * A list item that can be swiped aside to reveal or trigger an action; swipe listeners are handed the item swiped.
 */
public interface SwipeableItem {
}
