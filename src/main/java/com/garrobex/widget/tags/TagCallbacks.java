/*
 * Holds a package-private Callback that supplies items and receives refresh requests.
 */
package com.garrobex.widget.tags;

import java.util.List;

public class TagCallbacks {
    interface Callback {
        public List<Object> getItems();
        public void onRefresh();
    }

}
