package com.garrobex.widget.tags.contact;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.garrobex.widget.tags.BaseTag;
import com.garrobex.widget.tags.DismissListener;
import com.garrobex.widget.tags.TagResources;

/**
 * This view has no XML-style constructors, so it is built in code and cannot be inflated from a
 * layout file.
 */
@SuppressLint("ViewConstructor")
public class ContactTagLayout extends FrameLayout implements BaseTag.DeleteClickSource {
  private BaseTag tag;
  private BaseTag.DeleteListener onDeleteClickListener;
  private BaseTag.ClickListener onDetailsViewClickListener;

  /**
   * Create a ContactTagLayout, allowing for a custom layout.
   * @param context Context to use.
   * @param attrs AttributeSet to use.
   * @param tag Tag whose layout is being created.
   * @param layoutId The layout id to use.
   */
  public ContactTagLayout(Context context, AttributeSet attrs, BaseTag tag, int layoutId) {
    super(context, attrs);

    LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    // Inflating with this layout as root and attachToRoot true returns this layout itself, so the
    // background below is set on this FrameLayout.
    View view = vi.inflate(layoutId,  this, true);
    if (view != null) {
      // Dark background for dark-themed tags, light background otherwise
      int backgroundColor;
      // A null tag falls back to the light background.
      if (tag != null && tag.isDarkTheme()) {
        backgroundColor = getContext().getResources().getColor(
            TagResources.ColorResources.tags_background_dark);
      } else {
        backgroundColor = getContext().getResources().getColor(android.R.color.background_light);
      }
      view.setBackgroundColor(backgroundColor);
    }
    // Stored after inflation, so code running during inflate sees a null tag.
    this.tag = tag;
  }

  @Override
  public BaseTag getTag() {
    return tag;
  }

  public void setDismissListenerSet(DismissListener.DismissListenerSet dismissListenerSet) {
  }

  public void update() {
  }

  public BaseTag.DeleteListener getOnDeleteClickListener() {
    return onDeleteClickListener;
  }

  /**
   * Fires a delete click on this view, invoking the onDeleteClickListener.
   */
  protected void fireDeleteClick() {
    if (onDeleteClickListener != null) {
      // The listener receives the tag, not this view.
      onDeleteClickListener.onDelete(tag);
    }
  }

  @Override
  public void setOnDeleteClickListener(BaseTag.DeleteListener listener) {
    onDeleteClickListener = listener;
  }

  /**
   * @return The click listener when the details area is clicked.
   */
  public BaseTag.ClickListener getOnDetailsViewClickListener() {
    return onDetailsViewClickListener;
  }

  /**
   * @param onDetailsClickListener    The listener to invoke when the details area is clicked.
   */
  public void setOnDetailsViewClickListener(BaseTag.ClickListener onDetailsClickListener) {
    this.onDetailsViewClickListener = onDetailsClickListener;
  }

  /**
  * Fires a details view click on this view, invoking the onDetailsViewClickListener.
  */
  protected void fireDetailsViewClick() {
    if (this.onDetailsViewClickListener != null) {
      this.onDetailsViewClickListener.onClick();
    }
  }
}
