package com.garrobex.attachmentviews.ui.attachment;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.garrobex.attachmentviews.R;
import com.garrobex.message.service.MessageAttachmentValue;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * This class is a list view for displaying a list of MessageAttachmentValue.
 */
public class AttachmentListView extends ListView {

    /**
     * Receives removals reported through notifyAttachmentRemoved and notifyAttachmentIdRemoved;
     * only one listener is held at a time.
     */
    public interface AttachmentRemovalListener {
        void onAttachmentRemoved(MessageAttachmentValue attachment);

        void onAttachmentIdRemoved(long attachmentId);
    }

    private boolean editable;
    private int maxRows;
    private AttachmentListAdapter attachmentAdapter;
    private float lastTouchY;
    private boolean scrolling;
    private AttachmentListener attachmentController;
    private AttachmentRemovalListener callBack;
    private com.garrobex.message.service.MessagingService service = null;

    private AtomicBoolean sendClickedAndCloseScreen = new AtomicBoolean(false);


    public AttachmentListView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AttachmentListView(Context context) {
        this(context, null, 0);
    }

    public AttachmentListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // The attributes are read before any touch handling is installed, so maxRows is set before
        // the first touch arrives.
        final TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.AttachmentListViewAttrs);
        try {
            editable = array.getBoolean(R.styleable.AttachmentListViewAttrs_editable, false);
            // Defaults to three rows; a list with more attachments than this handles its own
            // scrolling inside a scrolling parent.
            maxRows = array.getInteger(R.styleable.AttachmentListViewAttrs_maxRows, 3);
        } finally {
            array.recycle();
        }
        setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
        // We need to override this behavior to handle nesting within a scrolling parent.
        // On DOWN, we ask the parent views to not interfere; as soon as we know if a scroll
        // is in progress, we allow the parent view to deal with scrolling if needed.
        setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // When every attachment fits within maxRows, the list never scrolls, so the parent
                // may always intercept and the event is only forwarded.
                if (attachmentAdapter == null || attachmentAdapter.getAttachments().size() <= maxRows) {
                    v.getParent().requestDisallowInterceptTouchEvent(false);
                    v.onTouchEvent(event);
                    return true;
                }
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        lastTouchY = event.getY();
                        // Claim the gesture until the first move shows whether this list can
                        // scroll.
                        v.getParent().requestDisallowInterceptTouchEvent(true);
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // The direction check runs only until a scroll is detected; later moves in
                        // the same gesture keep the earlier decision.
                        if (!scrolling) {
                            // We need to be able to properly detect scrolling to be able to
                            // fall back to other touch events.
                            boolean movingUp = false;
                            float newY = event.getY();
                            if (newY < lastTouchY) {
                                movingUp = true;
                            }
                            lastTouchY = newY;
                            // A finger moving up scrolls content down, hence 1; if the list is
                            // already at that end, scrolling stays false and the parent gets the
                            // gesture.
                            scrolling = canScrollList(movingUp ? 1 : -1);
                            v.getParent().requestDisallowInterceptTouchEvent(scrolling);
                        }
                        break;
                    // Reset so the next gesture starts its direction check again.
                    case MotionEvent.ACTION_UP:
                        scrolling = false;
                        v.getParent().requestDisallowInterceptTouchEvent(false);
                        break;
                }
                // The list always receives the event itself and the touch is always reported as
                // consumed.
                v.onTouchEvent(event);
                return true;
            }
        });
    }

    void setEditable(boolean editable) {
        this.editable = editable;
    }

    void setRows(int rows) {
        this.maxRows = rows;
    }

    public int getMaxRows() {
        return maxRows;
    }

    /**
     * Sets whether the Send button was clicked on the activity that contains this AttachmentListView,
     * and whether the activity is about to be closed.
     *
     * @param sendClickedAndCloseScreen - true if user clicked Send and the screen is about to be closed, false otherwise
     */
    public void setSendClickedAndCloseScreen(boolean sendClickedAndCloseScreen) {
        // Set the atomic flag telling whether a user clicked send and the screen is closing
        this.sendClickedAndCloseScreen.set(sendClickedAndCloseScreen);
    }

    /**
     * Gets whether the Send button was clicked on the activity that contains this AttachmentListView,
     * and whether the activity is about to be closed.
     *
     * @return true if user clicked Send and the screen is about to be closed, false otherwise
     */
    public boolean getSendClickedAndCloseScreen() {
        // Get the atomic variable that a user clicked send
        return sendClickedAndCloseScreen.get();
    }


    /**
     * Returns null, not an empty list, when no adapter is set.
     */
    public List<MessageAttachmentValue> getAttachments() {
        return attachmentAdapter == null ? null : attachmentAdapter.getAttachments();
    }

    public int getImageScale() {
        return attachmentAdapter == null ? 0 : attachmentAdapter.imageScale;
    }

    public void setImageScale(int scale) {
        attachmentAdapter.setImageScale(scale);
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // Adapters of any other type are ignored and the current adapter stays in place.
        if (adapter instanceof AttachmentListAdapter) {
            attachmentAdapter = (AttachmentListAdapter) adapter;
            super.setAdapter(adapter);
        }
    }

    /**
     * Needs an adapter already set, since the service is passed straight on to it.
     */
    public void setService(com.garrobex.message.service.MessagingService service) {
        this.service = service;
        attachmentAdapter.setService(service);
    }

    public com.garrobex.message.service.MessagingService getService() {
        return service;
    }

    public int getAttachmentCount() {
        return attachmentAdapter != null ? attachmentAdapter.getCount() : 0;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        ListAdapter adapter = this.getAdapter();
        // Only the attachment adapter's own measurement replaces the height; otherwise the normal
        // ListView measurement stands.
        if (adapter instanceof AttachmentListAdapter) {
            int height = ((AttachmentListAdapter) adapter)
                    .measureHeight(widthMeasureSpec, heightMeasureSpec);
            this.setMeasuredDimension(widthMeasureSpec, height);
        }
    }

    /**
     * Needs an adapter already set. The count is passed twice: once to pick the plural form, once
     * as the format argument. Element 0 is the count text and element 1 the total size.
     */
    public String[] getAttachmentSummaryInfo() {
        // Get the text describing the number of attachments
        String attachmentCountString = getResources().
                getQuantityString(R.plurals.commonui_attachment_count, attachmentAdapter.getCount(), attachmentAdapter.getCount());
        // Also get the file size of all attachments
        String totalFileSizeString = AttachmentUtils.formatFileSize(getContext(), attachmentAdapter.computeTotalSize());
        return new String[]{attachmentCountString, totalFileSizeString};
    }

    public AttachmentListener getAttachmentController() {
        return attachmentController;
    }

    public void setAttachmentController(AttachmentListener controller) {
        this.attachmentController = controller;
    }

    @Override
    public Parcelable onSaveInstanceState() {
        final Parcelable superState = super.onSaveInstanceState();
        final SavedState ss = new SavedState(superState);

        // Only the controller's attachment path is saved; it is null when there is no controller.
        ss.attachmentUri = (attachmentController != null ? attachmentController.getAttachmentPath() : null);

        return ss;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // Expects the state built by onSaveInstanceState; the super state must be restored before
        // the path is handed back.
        final SavedState ss = (SavedState) state;
        super.onRestoreInstanceState(ss.getSuperState());

        // Without a controller the saved path is dropped.
        if (attachmentController != null) {
            attachmentController.onAttachmentPathChanged(ss.attachmentUri);
        }
    }

    /**
     * Does nothing when no removal listener is set.
     */
    public void notifyAttachmentRemoved(MessageAttachmentValue attachment) {
        if (callBack != null) {
            callBack.onAttachmentRemoved(attachment);
        }
    }

    public void notifyAttachmentIdRemoved(long atmId) {
        if (callBack != null) {
            callBack.onAttachmentIdRemoved(atmId);
        }
    }

    public void setLastAttachmentIdClicked(long atmId) {
        if (attachmentAdapter != null) {
            attachmentAdapter.setLastAttachmentIdClicked(atmId);
        }
    }

    public void setCallBack(AttachmentRemovalListener callBack) {
        this.callBack = callBack;
    }

    static class SavedState extends BaseSavedState {
        private String attachmentUri;

        SavedState(Parcelable superState) {
            super(superState);
        }

        private SavedState(Parcel in) {
            super(in);

            // Read order must match writeToParcel: the super state first, then the path string.
            attachmentUri = in.readString();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);

            out.writeString(attachmentUri);
        }

        @Override
        public String toString() {
            return "AttachmentListView.SavedState{"
                    + Integer.toHexString(System.identityHashCode(this))
                    + " mAttachmentUriForSave=" + attachmentUri + "}";
        }

        public static final Parcelable.Creator<SavedState> CREATOR
                = new Parcelable.Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }
}
