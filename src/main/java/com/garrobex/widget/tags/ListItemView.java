/*
 * Inflates a list-row layout into itself and exposes its text fields and images through getters,
 * setters and visibility switches. It implements SoftFocusable by adding a custom state to its
 * drawable state, so backgrounds and colours keyed on that state react when an adapter marks the
 * row. Colours come from one of three paths: applyCustomColors applies fixed colours from
 * overridable getters, while applyLightTheme and applyDarkTheme load colour state lists from
 * resources. Whichever of these runs last decides the colours of the title, description,
 * information and view-details texts.
 */
package com.garrobex.widget.tags;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Custom view for a single list item.
 */
public class ListItemView extends TagView implements SoftFocusable {

    /**
     * Custom drawable state appended while the row is soft-focused, so state-aware drawables and
     * colours can match it.
     */
    private static final int[] STATE_SOFT_FOCUS = { TagResources.StateResources.state_soft_focus };

    private boolean softFocused;

    private LinearLayout rootLayout;
    private ImageView leftImage;
    private ImageView rightImage;
    private ImageView deleteImage;
    private TextView titleView;
    private TextView statusView;
    private TextView descriptionView;
    private TextView informationView;
    private TextView messageView;
    private TextView viewDetailsView;

    public ListItemView(final Context context) {
        this(context, null);
    }


    /**
     * Inflates the row layout with this view as its root and attaches it, so the findViewById
     * lookups below search the inflated children. Every setter relies on these lookups having
     * found their views.
     */
    public ListItemView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(TagResources.LayoutResources.tags_list_item, this, true);

        rootLayout = (LinearLayout) findViewById(TagResources.IdResources.stRootLayout);
        leftImage = (ImageView) findViewById(TagResources.IdResources.liLeftImage);
        titleView = (TextView) findViewById(TagResources.IdResources.liTitleTextView);
        statusView = (TextView) findViewById(TagResources.IdResources.liStatusTextView);
        descriptionView = (TextView) findViewById(TagResources.IdResources.liDescriptionTextView);
        informationView = (TextView) findViewById(TagResources.IdResources.liInformationTextView);
        messageView = (TextView) findViewById(TagResources.IdResources.liMessageTextView);
        rightImage = (ImageView) findViewById(TagResources.IdResources.liRightImage);
        deleteImage = (ImageView) findViewById(TagResources.IdResources.liDeleteImage);
        viewDetailsView = (TextView) findViewById(TagResources.IdResources.liViewDetails);
    }

    public ImageView getLeftImageView() { return leftImage; }

    public String getTitle() {
        return titleView.getText().toString();
    }

    public void setTitle(final String name) {
        titleView.setText(name);
    }

    public void setTitleVisibility(final int visibility) {
        titleView.setVisibility(visibility);
    }

    public String getStatus() {
        return statusView.getText().toString();
    }

    public void setStatus(final String status) {
        statusView.setText(status);
    }

    /**
     * Returns the CharSequence as it was set, so any spans survive; the other text getters convert
     * to String.
     */
    public CharSequence getInformation() {
        return informationView.getText(); }

    public void setInformation(final CharSequence information) {
        informationView.setText(information);
    }

    public void setInformationVisibility(final int visibility) {
        informationView.setVisibility(visibility);
    }

    /**
     * GONE hides the link without reserving its space; showViewDetails makes it visible again.
     */
    public void hideViewDetails() {
        viewDetailsView.setVisibility(View.GONE);
    }

    public void showViewDetails() {
        viewDetailsView.setVisibility(View.VISIBLE);
    }

    public void setViewDetailsOnClickListener(final View.OnClickListener listener) {
        viewDetailsView.setOnClickListener(listener);
    }

    public String getMessage() {
        return messageView.getText().toString();
    }

    public void setMessage(final String message) { messageView.setText(message); }

    public void setMessageVisibility(final int visibility) {
        messageView.setVisibility(visibility);
    }

    public String getDescription() {
        return descriptionView.getText().toString();
    }

    public void setDescription(final String description) {
        descriptionView.setText(description);
    }

    public ImageView getRightImageView() {
        return rightImage;
    }

    /**
     * Stores the flag and refreshes the drawable state, which calls onCreateDrawableState to add
     * or drop the soft-focus state.
     */
    @Override
    public void setSoftFocus(final boolean softFocus) {
        softFocused = softFocus;
        refreshDrawableState();
    }

    /**
     * Asks the superclass for one extra slot when soft-focused, because mergeDrawableStates needs
     * free room in the array to append the state.
     */
    @Override
    protected int[] onCreateDrawableState(final int extraSpace) {
        final int[] drawableState;
        if (softFocused) {
            drawableState = super.onCreateDrawableState(extraSpace + 1);
            mergeDrawableStates(drawableState, STATE_SOFT_FOCUS);
        } else {
            drawableState = super.onCreateDrawableState(extraSpace);
        }

        return drawableState;
    }

    public ImageView getDeleteImageView() {
        return deleteImage;
    }

    /**
     * Apply the colors returned by the color getters without using theme styles
     */
    public void applyCustomColors() {
        // Colours come from the protected getters below, so subclasses change them by overriding.
        // By default the text, delete button and left image are white on the highlight colour.
        setBackgroundColor(getBackgroundColor());
        titleView.setTextColor(getTitleTextColor());
        descriptionView.setTextColor(getDescriptionTextColor());
        informationView.setTextColor(getInformationTextColor());
        viewDetailsView.setTextColor(getViewDetailsTextColor());
        deleteImage.setColorFilter(getDeleteButtonColor());
        getLeftImageView().setColorFilter(getLeftImageColor());
    }

    /**
     * Uses colour state lists so the text colour follows the view's state, restores the overlay
     * background, and clears the image colour filters that applyCustomColors sets.
     */
    public void applyLightTheme() {
        final int font_primary_resource = TagResources.ColorResources.tags_list_item_font_primary;
        final int font_secondary_resource = TagResources.ColorResources.tags_list_item_font_secondary;
        final ColorStateList font_primary = getResources().getColorStateList(font_primary_resource);
        final ColorStateList font_secondary = getResources().getColorStateList(font_secondary_resource);
        setBackgroundResource(TagResources.DrawableResources.tags_list_item_overlay);
        titleView.setTextColor(font_primary);
        descriptionView.setTextColor(font_secondary);
        informationView.setTextColor(font_secondary);
        viewDetailsView.setTextColor(font_primary);
        deleteImage.clearColorFilter();
        getLeftImageView().clearColorFilter();

    }


    protected int getBackgroundColor() {
        return getResources().getColor(TagResources.ColorResources.tags_email_active_address_highlight);
    }

    protected int getTitleTextColor() {
        return getResources().getColor(android.R.color.white);
    }

    /**
     * Paints the inner root layout a fixed dark grey and sets dark text colour lists. This view's
     * own background and any image colour filters are left as they were.
     */
    public void applyDarkTheme() {
        final int font_primary_resource = TagResources.ColorResources.tags_list_item_font_primary_dark;
        final int font_secondary_resource = TagResources.ColorResources.tags_list_item_font_secondary_dark;
        final ColorStateList font_primary = getResources().getColorStateList(font_primary_resource);
        final ColorStateList font_secondary = getResources().getColorStateList(font_secondary_resource);
        rootLayout.setBackgroundColor(Color.rgb(35, 35, 35));
        titleView.setTextColor(font_primary);
        descriptionView.setTextColor(font_secondary);
        informationView.setTextColor(font_secondary);
        viewDetailsView.setTextColor(font_primary);
    }

    protected int getDescriptionTextColor() {
        return getResources().getColor(android.R.color.white);
    }

    protected int getInformationTextColor() {
        return getResources().getColor(android.R.color.white);
    }

    protected int getViewDetailsTextColor() {
        return getResources().getColor(android.R.color.white);
    }

    protected int getDeleteButtonColor() {
        return getResources().getColor(android.R.color.white);
    }

    protected int getLeftImageColor() {
        return getResources().getColor(android.R.color.white);
    }

    /**
     * The cast requires the parent layout to supply margin-capable params; setting them back
     * requests a new layout.
     */
    public void setTitleMargins(int left, int top, int right, int bottom) {
        final ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams)titleView.getLayoutParams();
        layoutParams.setMargins(left, top, right, bottom);
        titleView.setLayoutParams(layoutParams);
    }

    /**
     * Same pattern as setTitleMargins, applied to the description.
     */
    public void setDescriptionMargins(int left, int top, int right, int bottom) {
        final ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams)descriptionView.getLayoutParams();
        layoutParams.setMargins(left, top, right, bottom);
        descriptionView.setLayoutParams(layoutParams);
    }

    public void setDescriptionVisibility(int visibility) {
        descriptionView.setVisibility(visibility);
    }

    public void setStatusVisibility(int visibility) {
        statusView.setVisibility(visibility);
    }

    /**
     * Counts above 1 allow wrapping, while 1, 0 or a negative count forces a single line.
     * setMaxLines runs last so the requested count is the one that stays in effect.
     */
    public void setDescriptionMaxLines(int lines) {
        if(lines > 1) {
            descriptionView.setSingleLine(false);
        }
        else {
            descriptionView.setSingleLine(true);
        }
        descriptionView.setMaxLines(lines);
    }
}
