/*
 * A dialog preference for choosing an opaque RGB colour with three number pickers, one per
 * channel. setValue splits a stored colour into the red, green and blue fields. When the dialog
 * opens, the pickers take those values, and each picker change updates its field and repaints a
 * preview swatch. On a positive close, the three fields are packed back into one int, persisted
 * and passed to change listeners.
 */
package com.garrobex.calendar.ui.settings;

import android.content.Context;
import android.graphics.Color;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.NumberPicker;

import com.garrobex.calendar.LogUtils;
import com.garrobex.calendar.R;

public class ColourPreference extends DialogPreference
        implements NumberPicker.OnValueChangeListener {

    private View previewView;

    private NumberPicker redPicker;
    private int red;

    private NumberPicker greenPicker;
    private int green;

    private NumberPicker bluePicker;
    private int blue;

    public ColourPreference(Context context) {
        this(context, null);
    }

    public ColourPreference(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.editTextPreferenceStyle);
    }

    public ColourPreference(Context context, AttributeSet attrs, int defStyle) {
        this(context, attrs, defStyle, 0);
    }

    /**
     * Uses the edit text preference style by default when built from XML with two arguments.
     */
    public ColourPreference(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);

        //The dialog that pops up when the user taps on this preference
        //will be the following layout:
        setDialogLayoutResource(R.layout.colour_preference);
    }

    /**
     * Tells the pickers apart by identity, so it depends on onBindDialogView having stored them
     * first.
     */
    @Override
    public void onValueChange(NumberPicker picker, int oldValue, int newValue) {
        if (picker == redPicker) {
            red = newValue;
        } else if (picker == greenPicker) {
            green = newValue;
        } else if (picker == bluePicker) {
            blue = newValue;
        } else {
            LogUtils.error("ColourPreference", "unknown NumberPicker");
        }
        updatePreview();
    }

    /**
     * Each time the dialog opens, the pickers and preview are looked up again and loaded from the
     * red, green and blue fields, so the dialog always starts from the last set or chosen colour.
     */
    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);

        previewView = view.findViewById(R.id.colour_preference_preview);
        redPicker = findPicker(view, R.id.colour_preference_red);
        greenPicker = findPicker(view, R.id.colour_preference_green);
        bluePicker = findPicker(view, R.id.colour_preference_blue);

        redPicker.setValue(red);
        greenPicker.setValue(green);
        bluePicker.setValue(blue);

        updatePreview();
    }

    @Override
    protected void onDialogClosed(final boolean positiveResult) {
        LogUtils.debug("ColourPreference", "onDialogClosed %b", positiveResult);

        if (positiveResult) {
            // Color.rgb sets alpha to 0xFF, so the saved colour is always opaque; for example,
            // 255, 128, 0 becomes 0xFFFF8000. A negative result persists nothing.
            final int colourValue = Color.rgb(red, green, blue);
            persistInt(colourValue);
            callChangeListener(colourValue);
        }
    }

    /**
     * Alpha in the value is dropped, because only the three channels are kept.
     */
    public void setValue(int value) {
        LogUtils.debug("ColourPreference", "setValue %d", value);

        // For example, 0xFF336699 gives red 0x33, green 0x66 and blue 0x99.
        red = Color.red(value);
        green = Color.green(value);
        blue = Color.blue(value);

        updatePreview();
    }

    /**
     * Casts without a check, so the layout must hold a NumberPicker under each given id.
     */
    private NumberPicker findPicker(View view, int id) {
        final NumberPicker picker = (NumberPicker) view.findViewById(id);

        // 0 to 255 matches the range of one byte channel that Color.rgb accepts.
        picker.setMinValue(0);
        picker.setMaxValue(255);
        picker.setOnValueChangedListener(this);

        return picker;
    }

    /**
     * Before the dialog is first bound, previewView is null and only the fields change.
     */
    private void updatePreview() {
        if (previewView != null) {
            previewView.setBackgroundColor(Color.rgb(red, green, blue));
        }
    }

}
