package com.garrobex.common.ui.richtextformattoolbar;

import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;

import com.garrobex.common.logging.Logger;

/**
 * This is a model class used to represent the current RTF toolbar state.
 */
public class RTFToolbarStateModel implements Parcelable, Cloneable {

    /**
     * Bit set of the FLAG_ values below. This class never sets single bits: they arrive only
     * through copyFrom, clone or a parcel.
     */
    private int styleFlags = 0;

    private static final int FLAG_BOLD = 0x1;
    private static final int FLAG_ITALIC = 0x2;
    private static final int FLAG_UNDERLINE = 0x4;
    private static final int FLAG_UNORDERED_LIST = 0x8;
    private static final int FLAG_ORDERED_LIST = 0x10;
    private static final int FLAG_CHECBOX_LIST = 0x80;

    private int textColor = Color.BLACK;

    /**
     * The color shown on the toolbar's picker button after ColorAdapter mapping. It can differ
     * from textColor.
     */
    private int selectedColor = Color.BLACK;

    private RichTextFormatToolbar.FontSize fontSize = RichTextFormatToolbar.FontSize.Normal;

    public static final Parcelable.Creator<RTFToolbarStateModel> CREATOR
            = new Parcelable.Creator<RTFToolbarStateModel>() {
        @Override
        public RTFToolbarStateModel createFromParcel(Parcel parcel) {
            return new RTFToolbarStateModel(parcel);
        }

        @Override
        public RTFToolbarStateModel[] newArray(int size) {
            return new RTFToolbarStateModel[size];
        }
    };

    @Override
    public Object clone() {
        return copy();
    }

    public RTFToolbarStateModel() {
        // Nothing to do here ...
    }
    /**
     * Reads in the same order writeToParcel writes: flags, text color, selected color. Font size
     * is not in the parcel, so a restored model always has Normal.
     */
    private RTFToolbarStateModel(Parcel parcel) {
        styleFlags = parcel.readInt();
        textColor = parcel.readInt();
        selectedColor = parcel.readInt();
        fontSize = RichTextFormatToolbar.FontSize.Normal;
    }

    /**
     * Returns whether bold is set for the current selection.
     */
    public boolean isBold() {
        return hasStyle(FLAG_BOLD);
    }

    public boolean isItalic() {
        return hasStyle(FLAG_ITALIC);
    }


    /**
     * Returns whether underline is set for the current selection.
     */
    public boolean isUnderline() {
        return hasStyle(FLAG_UNDERLINE);
    }

    /**
     * Returns whether the unordered list style is set for the current selection.
     */
    public boolean isUnorderedList() {
        return hasStyle(FLAG_UNORDERED_LIST);
    }

    /**
     * Returns whether the ordered list style is set for the current selection.
     */
    public boolean isOrderedList() {
        return hasStyle(FLAG_ORDERED_LIST);
    }

    public boolean isCheckboxList() {
        return hasStyle(FLAG_CHECBOX_LIST);
    }

    /**
     * Gets the current font size for the given selection.
     *
     * @return current font size.
     */
    public RichTextFormatToolbar.FontSize getFontSize() {
        return fontSize;
    }

    public void setFontSize(RichTextFormatToolbar.FontSize fontSize) {
        this.fontSize = fontSize;
    }

    /**
     * Gets the color of the text in the format {@code 0xAARRGGBB}.
     */
    public int getTextColor() {
        return textColor;
    }

    /**
     * Sets the text color of the current section in the format {@code 0xAARRGGBB}.
     */
    public void setTextColor(int color) {
        this.textColor = color;
    }

    public void copyFrom(RTFToolbarStateModel from) {
        if (from != null) {
            this.styleFlags = from.styleFlags;
            this.fontSize = from.fontSize;
            this.textColor = from.textColor;
            this.selectedColor = from.selectedColor;
        }
    }

    @Override
    public boolean equals(Object o) {
        // All four fields take part. RichTextFormatToolbar.setToolbarStates uses this to skip
        // copying an identical model.
        return (o instanceof RTFToolbarStateModel
                ? (styleFlags == ((RTFToolbarStateModel)o).styleFlags &&
                fontSize == ((RTFToolbarStateModel)o).fontSize
                && textColor == ((RTFToolbarStateModel)o).textColor
                && selectedColor == ((RTFToolbarStateModel)o).selectedColor
                )
                : false
        );
    }

    @Override
    public int hashCode() {
        // Flags go in the top byte and the text color's RGB in the low three bytes. For example,
        // bold with black and Normal gives 0x01000000 | 0x000000, plus 1, which is 0x01000001.
        return (styleFlags << 24 | textColor & 0xFFFFFF)
                + fontSize.ordinal();
    }

    /**
     * super.clone copies field by field. Every field is an int or an enum, so the copy shares no
     * mutable state with this model.
     */
    public RTFToolbarStateModel copy() {
        RTFToolbarStateModel copy;
        try {
            copy = (RTFToolbarStateModel) super.clone();
        } catch (CloneNotSupportedException e) {
            copy = null;
            Logger.error(RTFToolbarStateModel.class.getSimpleName(), "Could not clone the model");
        }
        return copy;
    }

    void setSelectedColor(int color) {
        this.selectedColor = color;
    }

    /**
     * True when any bit of flags is set.
     */
    private boolean hasStyle(int flags) {
        return (styleFlags & flags) > 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // The order must match the Parcel constructor.
        parcel.writeInt(styleFlags);
        parcel.writeInt(textColor);
        parcel.writeInt(selectedColor);
    }
}
