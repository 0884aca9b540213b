package com.garrobex.calendar.ui.attachments;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.ViewGroup;

import com.garrobex.attachmentviews.ui.attachment.AttachmentUtils;
import com.garrobex.common.ui.participanttags.BitmapLoader;
import com.garrobex.common.ui.util.Preconditions;
import com.garrobex.message.service.EventAttachment;
import com.garrobex.profile.ProfileManager;

/**
 * A view to render attachment thumbnails and icons.
 */
public class AttachmentPreview extends AppCompatImageView {
    /**
     * This is read once, in the constructor. isInlinePreviewable compares it with the attachment's
     * profile.
     */
    private final long profileId;
    /**
     * This holds the last square size set in onMeasure. The thumbnail and background are refreshed
     * when the size changes or a new attachment is bound.
     */
    private int lastMeasuredWidth;
    private EventAttachment attachment;
    private BitmapDrawable cachedThumbnail;

    public AttachmentPreview(final Context context) {
        this(context, null);
    }

    public AttachmentPreview(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AttachmentPreview(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);

        profileId = ProfileManager.getCurrentProfile(context).serialNumber;
    }

    /**
     * Passing null drops any cached thumbnail. onMeasure loads a new one only when the measured
     * size differs from the last pass.
     */
    public void setAttachment(final EventAttachment attachment) {
        bindAttachment(attachment, null);
    }

    public void bindAttachment(final EventAttachment attachment, final BitmapDrawable cachedThumbnail) {
        Preconditions.checkNotNull(attachment);

        this.attachment = attachment;
        this.cachedThumbnail = cachedThumbnail;
        lastMeasuredWidth = 0;

        final Context context = getContext();
        // The type icon is shown first. onMeasure replaces it once a thumbnail is available.
        setBackground(ContextCompat.getDrawable(context, AttachmentUtils.getIconResource(context, attachment)));
        updateLayoutParams();
    }

    /**
     * Updates the layout parameters based on whether the attachment can be previewed inline.
     */
    public void updateLayoutParams() {
        // The view must already have layout params from its parent. bindAttachment calls this on
        // every bind.
        final ViewGroup.LayoutParams layoutParams = getLayoutParams();
        if (isInlinePreviewable()) {
            // If the preview will be rendered inline as an image, the size should be the maximum available space
            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        } else {
            // If the preview will be a non-image icon, size should be 'wrap content' in both dimensions to make it
            // nice and small
            layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        }
        setLayoutParams(layoutParams);
    }

    public BitmapDrawable getCachedThumbnail() {
        return cachedThumbnail;
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        final int measuredWidth = getMeasuredWidth();
        final int measuredHeight = getMeasuredHeight();
        // The larger dimension is used for both sides, so that the view is square
        int size = Math.max(measuredWidth, measuredHeight);

        // Check if the size has changed.  This can happen during initial layout and when the width changes
        if (lastMeasuredWidth != size) {
            // Only render an inline image preview for attachments that can be previewed inline
            if (isInlinePreviewable()) {
                // Load thumbnail if it doesn't initially exist
                if (cachedThumbnail == null) {
                    final Context context = getContext();
                    if (attachment.state == 3 &&
                            AttachmentUtils.isImageMimeType(attachment.mimeType, true)) {
                        // The bitmap is loaded at the square size. A null result keeps the icon,
                        // and the load is tried again at the next size change.
                        Bitmap bitmap = BitmapLoader.loadPhotoBitmap(context, Uri.parse(attachment.uri), size);
                        if (bitmap != null) {
                            cachedThumbnail = BitmapLoader.makeCircularDrawable(context, bitmap, false);
                        }
                    }
                }

                // Set the correct background
                final Context context = getContext();
                if (cachedThumbnail == null) {
                    setBackground(ContextCompat.getDrawable(context, AttachmentUtils.getIconResource(context, attachment)));
                } else {
                    // The frame is the bottom layer, and the thumbnail is drawn over it.
                    LayerDrawable layers = new LayerDrawable(new Drawable[] {
                            ContextCompat.getDrawable(context, android.R.drawable.dialog_holo_light_frame),
                            cachedThumbnail
                    });
                    setBackground(layers);
                }
            }
        }
        setMeasuredDimension(size, size);
        // Recording the size here limits the block above to passes where the square size changed.
        lastMeasuredWidth = size;
    }

    private boolean isInlinePreviewable() {
        // This is mirrored in updateLayoutParams to determine if this should be WRAP_CONTENT, and in onMeasure to determine if inline image
        // previews are shown.
        // Image previews are only shown if the attachment belongs to the current profile
        return attachment != null &&
                attachment.state == 3 &&
                AttachmentUtils.isImageMimeType(attachment.mimeType, true) &&
                profileId == attachment.profileId;
    }
}
