/*
 * Shows a fixed set of colour buttons in a wrapping flow layout inside a vertical layout, one per
 * entry of the static colour-to-label map, and tracks which one is selected. All buttons are built
 * once during construction. A colour is then selected either through selectColor, which ignores
 * colours not in the map, or by a click, which also notifies the registered ColorPickerListener.
 * Both paths end in updateSelection, which hides the background layer of the chosen button's
 * LayerDrawable and restores it on the previously chosen one. Buttons are found again by their
 * tag, which holds the boxed colour value.
 */
package com.garrobex.common.ui.richtextformattoolbar;

import android.content.Context;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.garrobex.common.logging.Logger;
import com.garrobex.common.ui.UiResources;

import org.apmem.tools.layouts.FlowLayout;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * {@code ColorPalette} is a view that in-place displays available colors to a user to pick from.
 * <p>
 * Use {@link #selectColor(int)} to pick an initial color.  There is no default color selected.
 * <p>
 * When a color is clicked it becomes selected. If there was a previous color picked its selected
 * indicator is removed.
 */
public class ColorPalette extends LinearLayout {

    /**
     * Stays null until the first selection, so updateSelection has no previous button to restore
     * on that first call.
     */
    private ImageButton selectedButton;
    /**
     * Holds 0 until selectColor succeeds or a button is clicked, so it only names a palette colour
     * after one of those.
     */
    private int selectedColor;
    private ColorPickerListener colorPickerListener;

    // Keys are ARGB colour values, values are the string resources naming them.
    private static Map<Integer, Integer> colourLabels = new LinkedHashMap<Integer, Integer>();
    static {
        // The map is static and shared by every instance, and LinkedHashMap keeps insertion order,
        // so the buttons appear in exactly the order of these puts.
        colourLabels.put(-52429       ,    UiResources.StringResources.commonui_rtf_colour_palette_red);
        colourLabels.put(-3069096     ,    UiResources.StringResources.commonui_rtf_colour_palette_crimson);
        colourLabels.put(-3393127     ,    UiResources.StringResources.commonui_rtf_colour_palette_violet);
        colourLabels.put(-9746778     ,    UiResources.StringResources.commonui_rtf_colour_palette_purple);
        colourLabels.put(-14726787    ,    UiResources.StringResources.commonui_rtf_colour_palette_midnightBlue);
        colourLabels.put(-12558145    ,    UiResources.StringResources.commonui_rtf_colour_palette_mediumBlue);
        colourLabels.put(-13662481    ,    UiResources.StringResources.commonui_rtf_colour_palette_dodgerBlue);
        colourLabels.put(-16739636    ,    UiResources.StringResources.commonui_rtf_colour_palette_deepSkyBlue);
        colourLabels.put(-16731948    ,    UiResources.StringResources.commonui_rtf_colour_palette_skyBlue);
        colourLabels.put(-16608106    ,    UiResources.StringResources.commonui_rtf_colour_palette_darkCyan);
        colourLabels.put(-12147091    ,    UiResources.StringResources.commonui_rtf_colour_palette_darkSeaGreen);
        colourLabels.put(-9717199     ,    UiResources.StringResources.commonui_rtf_colour_palette_limeGreen);
        colourLabels.put(-8939213     ,    UiResources.StringResources.commonui_rtf_colour_palette_oliveDrab);
        colourLabels.put(-2304985     ,    UiResources.StringResources.commonui_rtf_colour_palette_khaki);
        colourLabels.put(-17152       ,    UiResources.StringResources.commonui_rtf_colour_palette_gold);
        colourLabels.put(-39398       ,    UiResources.StringResources.commonui_rtf_colour_palette_orange);
        colourLabels.put(-1291472     ,    UiResources.StringResources.commonui_rtf_colour_palette_orangeRed);
        colourLabels.put(-6922928     ,    UiResources.StringResources.commonui_rtf_colour_palette_brown);
        colourLabels.put(-1           ,    UiResources.StringResources.commonui_rtf_colour_palette_white);
        colourLabels.put(-2960686     ,    UiResources.StringResources.commonui_rtf_colour_palette_lightGray);
        colourLabels.put(-6908266     ,    UiResources.StringResources.commonui_rtf_colour_palette_gray);
        colourLabels.put(-10197916    ,    UiResources.StringResources.commonui_rtf_colour_palette_dimGray);
        colourLabels.put(-16777216    ,    UiResources.StringResources.commonui_rtf_colour_palette_black);
    }

    /**
     * Delegates to the three-argument constructor so that init runs exactly once.
     */
    public ColorPalette(Context context) {
        this(context, null, 0);
    }

    public ColorPalette(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
        init(context, attrs, 0);
    }

    public ColorPalette(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr);
    }

    /**
     * Gets the currently selected color whose index maps to one of the palette's colors.
     *
     * @return a color index that is based, by convention, on the aRGB color.
     * See: {@link android.graphics.Color#WHITE}
     */
    int getSelectedColor() {
        return selectedColor;
    }

    /**
     * Sets the current selection based on the provided {@code colorIndex}.
     *
     * @param colorIndex the index of one of the palette's colors.
     * @return {@code true} if the color was found; {@code false} otherwise.
     */
    boolean selectColor(int colorIndex) {
        boolean selected = false;
        // A colour that is not a key leaves both the current selection and the indicator unchanged
        // and returns false, because updateSelection needs a button tagged with that colour to
        // exist.
        if (colourLabels.containsKey(colorIndex)) {
            selectedColor = colorIndex;
            updateSelection();
            selected = true;
        }
        return selected;
    }

    void setOnColorPickerListener(ColorPickerListener colorPickerListener) {
        this.colorPickerListener = colorPickerListener;
    }

    private void init(Context context, AttributeSet attrs, int defStyle) {
        try {
            // If inflation throws, the error is only logged, and any buttons added before the
            // failure stay in the already attached flow layout.
            setOrientation(VERTICAL);
            // The colour buttons never take focus.
            setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
            addColourButtons(LayoutInflater.from(context));
        } catch (InflateException e) {
            Logger.error("ColorPalette", "Failed to inflate default ColorPalette due to " + e);
            e.printStackTrace();
        }
    }


    private void addColourButtons(LayoutInflater inflater) {
        FlowLayout palette = new FlowLayout(getContext());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        params.gravity = Gravity.CENTER;
        palette.setLayoutParams(params);

        // The flow layout is attached before the loop, so buttons appear in it as each one is
        // built.
        addView(palette);

        for (int color : colourLabels.keySet()) {
            // With a null parent, the layout parameters declared on the inflated root are not
            // applied, and the flow layout supplies its own.
            ImageButton colorButton = (ImageButton) inflater.inflate(UiResources.LayoutResources.commonui_rtf_color_button, null);

            // The tag carries the colour for two readers: the click listener below, and
            // findViewWithTag in updateSelection, which matches it against the boxed
            // selectedColor.
            colorButton.setTag(color);
            // Tints the button's drawable with its own colour.
            colorButton.setColorFilter(color);
            colorButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    onColourClicked((Integer) v.getTag());
                }
            });
            // Uses the label resource for the same key as the content description, so each button
            // is announced by its colour name.
            colorButton.setContentDescription(
                    getContext().getResources().getText(colourLabels.get(color))
            );
            palette.addView(colorButton);
        }
    }

    /**
     * Tags only come from map keys, so no membership check is needed here, unlike in selectColor.
     */
    private void onColourClicked(int colour) {
        this.selectedColor = colour;
        updateSelection();
        // The indicator moves before the listener runs, so the listener sees the palette already
        // showing the new choice.
        if (colorPickerListener != null) {
            colorPickerListener.onColorPicked(selectedColor);
        }
    }

    // Selection indicator logic relies on LayerDrawable implementation.
    private void updateSelection() {
        // Restores full opacity on the old button's background layer first. Otherwise two buttons
        // could show as selected at once.
        if (selectedButton != null) {
            LayerDrawable selectedDrawable = (LayerDrawable) selectedButton.getDrawable();
            selectedDrawable.findDrawableByLayerId(UiResources.IdResources.background_layer).setAlpha(0xff);
        }
        // For example, after selectColor with a key K, this finds the button tagged K, and a later
        // click on colour J restores K's layer and clears J's.
        selectedButton = (ImageButton) findViewWithTag(selectedColor);
        LayerDrawable selectedDrawable = (LayerDrawable) selectedButton.getDrawable();
        selectedDrawable.findDrawableByLayerId(UiResources.IdResources.background_layer).setAlpha(0x00);
    }


    interface ColorPickerListener {
        void onColorPicked(int colorPicked);
    }
}
