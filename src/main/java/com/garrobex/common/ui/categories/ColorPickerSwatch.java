package com.garrobex.common.ui.categories;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.garrobex.message.service.CategoryValue;

import res.Drawables;
import res.Ids;
import res.Layouts;

/**
 * Swatch of a category's color. Shows a check mark if marked as checked.
 */
@SuppressLint("ViewConstructor")
public class ColorPickerSwatch extends FrameLayout implements View.OnClickListener {
  private int color;
  private boolean checked;
  private ImageView swatchView;
  private ImageView checkIcon;
  private OnColorSelectedListener listener;
  private CategoryValue category;
  private int[] colors;

  public interface OnColorSelectedListener {
    void onColorSelected(CategoryValue category);
  }

  public ColorPickerSwatch(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  /**
   * Sets the initial state of the check icon based on the whether or not the
   * swatch's category has been assigned.
   *
   * @param isAssignedToCategory Whether or not the swatch's category has been assigned.
   */
  private void updateCheckIcon(boolean isAssignedToCategory) {
    // An assigned swatch keeps the untinted check from setChecked; only unassigned swatches can
    // get the grey one.
    if (isAssignedToCategory) return;

    // If the swatch isn't assigned to a category and its color is one of
    // the given colors, show the check icon tinted grey.

    if (color != 0 && colors != null) {
      if (containsColor()) {
        checkIcon.setVisibility(VISIBLE);
        // Opaque grey in ARGB form.
        checkIcon.getDrawable().setTint(0xFF4C4C4C);
      }
    }
  }

  private boolean containsColor() {
    for (int i = 0; i < colors.length; i++) {
      if (colors[i] == color) {
        return true;
      }
    }
    return false;
  }

  private void setChecked(boolean checked) {
    this.checked = checked;
    if (this.checked) {
      checkIcon.setVisibility(VISIBLE);

      // Clear any tint on the check icon.
      checkIcon.getDrawable().setTintList(null);
    } else {
      checkIcon.setVisibility(GONE);
    }
  }

  private void setColor(int color) {
    Drawable borderDrawable =
            getContext()
                    .getResources()
                    .getDrawable(Drawables.color_picker_swatch_border);
    Drawable[] layers = {borderDrawable};
    SparseArray<PorterDuff.Mode> tintList = new SparseArray<>();
    tintList.put(-1, PorterDuff.Mode.DST);
    Drawable colorSwatch =
            new TintedLayerDrawable(layers, color, tintList);

    swatchView.setImageDrawable(colorSwatch);
  }

  public void bind(
          Context context,
          CategoryValue category,
          boolean assignedToCategory,
          int[] colors,
          OnColorSelectedListener listener) {
    // A null category gives color 0, and the click listener then receives null.
    this.color = category != null ? category.getColor() : 0;
    this.category = category;
    this.listener = listener;
    this.colors = colors;

    LayoutInflater inflater = LayoutInflater.from(context);
    inflater.inflate(Layouts.color_picker_swatch, this);

    swatchView = (ImageView) findViewById(Ids.color_picker_swatch_image);
    checkIcon = (ImageView) findViewById(Ids.color_picker_swatch_check);

    // Order matters: setChecked sets the check's visibility first, then updateCheckIcon may show
    // it tinted grey for an unassigned swatch.
    setColor(color);
    setChecked(assignedToCategory);
    updateCheckIcon(assignedToCategory);

    setOnClickListener(this);
  }

  @Override
  public void onClick(View v) {
    // bind must run first, since it sets checkIcon. The listener gets the same category whether
    // the check was turned on or off.
    setChecked(!checked);
    if (listener != null) {
      listener.onColorSelected(category);
    }
  }
}
