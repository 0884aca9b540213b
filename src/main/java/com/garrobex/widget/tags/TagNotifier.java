/*
 * Wraps one listener callback in a Runnable so it can be posted to a Handler: true picks
 * onHeightChanged and false picks onPaddingChanged, for the stored position.
 */
package com.garrobex.widget.tags;

class TagNotifier implements Runnable {

    private TagSizeListener listener;
    private int position;
    private boolean activated;

    public TagNotifier(TagSizeListener listener, int position, boolean activated) {
        this.listener = listener;
        this.position = position;
        this.activated = activated;
    }

    @Override
    public void run() {
        // A null listener makes run do nothing.
        if (listener != null) {
            if (activated) {
                listener.onHeightChanged(position);
            } else {
                listener.onPaddingChanged(position);
            }
        }
    }

}
