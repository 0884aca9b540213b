package com.garrobex.common.ui.richtextformattoolbar;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garrobex.common.logging.Logger;
import com.garrobex.common.ui.UiResources;
import com.garrobex.common.ui.util.ThemeColours;

import java.util.HashMap;

/**
 * <p>Renders a view with controls necessary for a application to provide minimal rich-text
 * formatting support of sentence text.  In particular supported by this view is bold, italic,
 * underline, ordered list, unordered list, checkbox list, font size and color.  Some options
 * promote showing alternate controls.</p>
 *
 * <p>The state of this view is updated from an {@link RTFToolbarStateModel}.</p>
 */
public class RichTextFormatToolbar extends LinearLayout implements ColorPalette.ColorPickerListener {

    public interface VisibilityChangedListener {
        void onVisibilityChanged(int visibility);
    }

    public void setFormatActionListener(FormatActionListener listener) {
        this.formatActionListener = listener;
    }

    public void setVisibilityChangedListener(VisibilityChangedListener visibilityChangedListener) {
        this.visibilityChangedListener = visibilityChangedListener;
    }

    @Override
    public void setVisibility(int visibility) {
        // The listener hears only real changes. Setting the same visibility again does nothing.
        if (getVisibility() != visibility) {
            super.setVisibility(visibility);
            if (visibilityChangedListener != null) {
                visibilityChangedListener.onVisibilityChanged(visibility);
            }
        }
    }

    /**
     * Update the view with the predetermined states provided in {@code states}.
     *
     * @param states the format states for the respective style selection.
     */
    public void setToolbarStates(RTFToolbarStateModel states) {
        // A null or equal model leaves the stored states alone. The refresh below still runs, and
        // it also closes any open panel. copyFrom keeps the same model instance.
        if (states != null && ! this.states.equals(states)) {
            this.states.copyFrom(states);
        }
        updateToolbarState();
    }

    /**
     * Sets the visible state of the respective toolbar items.  Any item not reflected by this state
     * mask will be hidden.
     *
     * @param mask the flag indicating what items should be shown.
     */
    public void setToolbarVisibleState(int mask) {
        toolbarVisibleState = mask;
        // Each button's tag must be a decimal integer bit, and the button shows when that bit is
        // in the mask. For example, tag "4" is shown with mask 0x5 and hidden with mask 0x2.
        for (int toolbarButtonId : toolbarButtonIds) {
            final View toolBarButtonView = findViewById(toolbarButtonId);
            setButtonVisible(
                    toolbarButtonId,
                    (Integer.parseInt(toolBarButtonView.getTag().toString()) & toolbarVisibleState) != 0);
        }
    }

    /**
     * Gets the mask that indicates what items are to be visible.
     *
     * @return the bit mask reflecting what items are to be visible.
     */
    public int getToolbarVisibleState() {
        return toolbarVisibleState;
    }

    /**
     * Provides a copy of the format states for the toolbar's current states.
     *
     * @return a new copy of the current {@link com.garrobex.common.ui.richtextformattoolbar.RTFToolbarStateModel}.
     */
    public RTFToolbarStateModel getCurrentStates() {
        // Returns a copy, so callers cannot change the toolbar's model through the result.
        return states.copy();
    }

    /**
     * Sets the background for the toolbar's background and button states to the dark or light
     * theme.
     *
     * @param isDark if {@code true} then the background will be dark, {@code false} for light.
     */
    public void setDarkTheme(boolean isDark) {
        // isDark only picks the button selector drawable. The background color and the icon tint
        // come from ThemeColours either way.
        Context context = getContext();
        final int toolbarBackgroundColor = ThemeColours.getSecondaryBackgroundColour(context);
        toolbarBackground.setBackgroundColor(toolbarBackgroundColor);
        for (int button : toolbarButtonIds) {
            ImageButton b = (ImageButton) findViewById(button);
            if (isDark) {
                b.setBackgroundResource(UiResources.DrawableResources.commonui_rtf_format_button_selector_dark);
            } else {
                b.setBackgroundResource(UiResources.DrawableResources.commonui_rtf_format_button_selector_light);
            }
            b.setColorFilter( ThemeColours.getPrimaryTextColour(context) );
        }
        // This may inflate the font size stub now, so its text picks up the theme.
        if (fontSizeSelector == null) {
            ensureFontSizeSelector();
        }
        if (fontSizeSelector != null) {
            for (int i = 0; i < fontSizeSelector.getChildCount(); i++) {
                // TextViews are the size options. Any other child is styled as a divider.
                if (fontSizeSelector.getChildAt(i) instanceof TextView) {
                    TextView v = (TextView)fontSizeSelector.getChildAt(i);
                    v.setTextColor(ThemeColours.getPrimaryTextColour(context));
                } else if(fontSizeSelector.getChildAt(i)!=null) {
                    fontSizeSelector.getChildAt(i).setBackgroundColor(
                            ContextCompat.getColor(
                                    context,
                                    UiResources.ColorResources.commonui_rtf_divider_inverse
                            )
                    );
                }
            }
        }
    }

    // The font sizes available to be used to represent the current state.
    public static enum FontSize {
        /**
         * Constant names must match the tags on the font size options, which are read back with
         * valueOf. The ordinal also feeds RTFToolbarStateModel.hashCode.
         */
        Smaller,
        Normal,
        Larger
    }

    // The model representing the state of this view.
    private RTFToolbarStateModel states;

    // Listener for when the view's visibility changes.
    private VisibilityChangedListener visibilityChangedListener;

    // Listener for when text style changes.
    private FormatActionListener formatActionListener;

    // Buttons for RTF toolbar, the ids of the buttons and a mapping of id to button instance.
    private int[] toolbarButtonIds;
    private HashMap<Integer, View> buttonsById;

    // A bit mask indicating which of the buttons to show.
    private int toolbarVisibleState;

    // Controls used by the view.
    private ViewGroup toolbarBackground;
    private LinearLayout fontSizeSelector;
    private ColorPalette colorPalette;

    // Color adapter used to map colors between palette and foreground and vice versa.
    private ColorAdapter colorAdapter;

    protected RichTextFormatToolbar() {
        super(null);
    }

    /**
     * Toggles the state of the respective button as being 'activated'.
     *
     * @param buttonId the id of the button to show activation state for.
     * @param activated {@code true} if the button is to be shown as activated; {@code false} as
     * not.
     */
    private void setButtonActivated(int buttonId, boolean activated) {
        // Ids with no ImageButton in buttonsById are ignored.
        if (buttonsById.get(buttonId) instanceof ImageButton) {
            ((ImageButton)buttonsById.get(buttonId)).setActivated(activated);
        }
    }

    /**
     * Sets the {@link ColorAdapter} used to translate between colors of the {@link ColorPalette}
     * and colors appearing in the toolbar.
     * @param colorAdapter the adapter to translate between 'selected' and 'picked' colors.
     */
    public void setColorAdapter(ColorAdapter colorAdapter) {
        this.colorAdapter = colorAdapter;
    }

    /**
     * Gets the color adapted for use on the toolbar button.
     * @return the adapted color.
     */
    private int getSelectedColor() {
        // The model holds the palette's own color. The adapter maps it for the picker button.
        int color = states.getTextColor();
        if (colorAdapter != null) {
            color = colorAdapter.mapToSelectedColor(color);
        }
        return color;
    }

    /**
     * Gets the color adapted for reporting to the format action listener.
     * @return the adapted color.
     */
    private int getPickedColor() {
        // The same stored color, mapped instead for the format action listener.
        int color = states.getTextColor();
        if (colorAdapter != null) {
            color = colorAdapter.mapToPickedColor(color);
        }
        return color;
    }

    /**
     * Gets the text color of the current selection and displays the state of color selection as the
     * color of the text formatting button.
     */
    private void updateSelectedColour() {
        // Now handle the color picker button
        int color = getSelectedColor();
        // When the layout has no color picker button, nothing happens and the palette is not
        // inflated.
        if (buttonsById.get(UiResources.IdResources.rtf_button_color_picker) instanceof ImageButton) {
            ((ImageButton)buttonsById.get(UiResources.IdResources.rtf_button_color_picker)).setColorFilter(color);
            // The model records the adapted color, not the text color.
            states.setSelectedColor(color);

            // The color picker button is never shown as activated.
            setButtonActivated(UiResources.IdResources.rtf_button_color_picker, false);
            ensureColorPalette();
            if (colorPalette != null) {
                // If the adapted color is not a palette color, selectColor returns false and the
                // palette keeps its previous selection. The default Color.BLACK, -16777216, is a
                // palette key.
                colorPalette.selectColor(color);
            }
        }
    }

    /**
     * Explicitly shows or hides the respective item just by the resource id.
     *
     * @param buttonId the id of the button to show or hide.
     * @param visible {@code true} to show; {@code false} to hide.
     */
    private void setButtonVisible(int buttonId, boolean visible) {
        if (buttonsById.get(buttonId) instanceof ImageButton) {
            final ImageButton button = (ImageButton)buttonsById.get(buttonId);
            // The view right after each button in buttonsContainer is taken as its divider and
            // follows the button's visibility. For the last button, getChildAt returns null and
            // nothing more happens.
            button.setVisibility(visible ? VISIBLE : GONE);
            final ViewGroup buttonsContainer = (ViewGroup)findViewById(UiResources.IdResources.buttonsContainer);
            int index = buttonsContainer.indexOfChild(button);
            final View divider = buttonsContainer.getChildAt(index + 1);
            if (divider != null) {
                divider.setVisibility(visible ? VISIBLE : GONE);
            }

        }
    }


    /**
     * Sets up the reference the inline color picker where the palette will show.
     */
    private void ensureColorPalette() {
        // The palette is inflated from colorPickerStub on first use. If neither the picker nor the
        // stub exists, colorPalette stays null and callers must check it.
        if (colorPalette == null) {
            View colorPicker = findViewById(UiResources.IdResources.colorPicker);
            if (colorPicker == null) {
                ViewStub stub = (ViewStub) findViewById(UiResources.IdResources.colorPickerStub);
                if (stub == null) {
                    Logger.error("RichTextFormatToolbar", "Unable to inflate inplace color picker.");
                    return;
                }
                colorPicker = stub.inflate();
            }
            // Key -1 holds the id of the button that opens this panel. hidePanel reads it to
            // deactivate that button.
            colorPicker.setTag(-1, UiResources.IdResources.rtf_button_color_picker);
            colorPalette = (ColorPalette) colorPicker;
            colorPalette.selectColor(getSelectedColor());
            colorPalette.setOnColorPickerListener(this);
        }
    }

    @Override
    public void onColorPicked(int colorPicked) {
        // Stores the palette color itself, while the button tint and the listener value are each
        // mapped through the adapter. Only the palette calls this, so colorPalette is set here.
        states.setTextColor(colorPicked);
        updateSelectedColour();
        colorPalette.setVisibility(View.GONE);
        if (formatActionListener != null) {
            formatActionListener.onColorPicked(getPickedColor());
        }
    }

    /**
     * Update the current states of the toolbar as indicated by the current states of the view and
     * displays those selections on the toolbar.
     */
    private void updateToolbarState() {
        // Operates to hide categorized controls.
        hidePanel(fontSizeSelector);
        hidePanel(colorPalette);

        // Now process each category against the current states.
        setButtonActivated(UiResources.IdResources.rtf_button_bold, states.isBold());
        setButtonActivated(UiResources.IdResources.rtf_button_italic, states.isItalic());
        setButtonActivated(UiResources.IdResources.rtf_button_underline, states.isUnderline());
        setButtonActivated(UiResources.IdResources.rtf_button_unordered_list, states.isUnorderedList());
        setButtonActivated(UiResources.IdResources.rtf_button_ordered_list, states.isOrderedList());
        setButtonActivated(UiResources.IdResources.rtf_button_checkbox_list, states.isCheckboxList());

        // Update the color picker button.
        updateSelectedColour();
    }


    /**
     * Inflates (if necessary) and presents options for font size.
     */
    private void ensureFontSizeSelector() {
        // The selector is inflated from fontSizerStub on first use. If neither the selector nor
        // the stub exists, fontSizeSelector stays null.
        if (fontSizeSelector == null) {
            View selector = findViewById(UiResources.IdResources.fontResizer);
            if (selector == null) {
                ViewStub stub = (ViewStub) findViewById(UiResources.IdResources.fontSizerStub);
                if (stub == null) {
                    Logger.error("RichTextFormatToolbar", "Unable to inflate inplace font resizer.");
                    return;
                }
                selector = stub.inflate();
            }
            // Key -1 holds the font selector button id for hidePanel.
            selector.setTag(-1, UiResources.IdResources.rtf_button_font_selector);
            fontSizeSelector = (LinearLayout) selector;
            fontSizeSelector.setVerticalScrollBarEnabled(false);
            for (int i = 0; i < fontSizeSelector.getChildCount(); i++) {
                if (fontSizeSelector.getChildAt(i) instanceof TextView) {
                    fontSizeSelector.getChildAt(i).setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The tag must be a FontSize constant name, or valueOf throws
                            // IllegalArgumentException.
                            states.setFontSize(FontSize.valueOf(((TextView) v).getTag().toString()));
                            fontSizeSelector.setVisibility(View.GONE);
                            setButtonActivated(UiResources.IdResources.rtf_button_font_selector, false);
                            if (formatActionListener != null) {
                                formatActionListener.onFontSizeChanged(states.getFontSize());
                            }
                        }
                    });
                }
            }
        }
    }

    private void hidePanel(View panel) {
        if (panel != null && panel.getVisibility() != View.GONE) {
            panel.setVisibility(View.GONE);
            // A panel that is already gone is skipped, so its button is deactivated once per
            // close.
            setButtonActivated((Integer) panel.getTag(-1), false);
        }
    }

}
