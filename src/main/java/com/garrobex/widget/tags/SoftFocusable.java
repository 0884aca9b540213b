package com.garrobex.widget.tags;

/**
 * Interface used to define a item that will change appearance
 * based on the state of soft focus
 */

public interface SoftFocusable {
    /**
     * Enable a "soft focus" state for this item
     * @param softFocus When true, enable a soft focus state
     */
    public void setSoftFocus(boolean softFocus);

}
