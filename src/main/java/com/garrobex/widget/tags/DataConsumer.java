/*
 * Receives data through DataWrapper, which pairs an object with a selectable flag that starts true
 * and is never changed here.
 */
package com.garrobex.widget.tags;

public interface DataConsumer {
    public static class DataWrapper {
        private Object data;
        private boolean selectable = true;

        public DataWrapper(Object data) {
            this.data = data;
        }

        public boolean isSelectable() {
            return selectable;
        }
    }
    void accept(DataWrapper dataWrapper);
}
