/*
 * Builds a list row that can be highlighted for multi-selection by inflating its child layout into
 * itself and applying a background taken from the theme. Every constructor ends in the
 * four-argument one, which calls initViews, so the child views are looked up once at construction.
 */
package com.garrobex.common.ui.bblist;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import res.Attrs;
import res.Ids;
import res.Layouts;

/**
 * Layout for list items that can be highlighted for multi-selection.
 */
public class MultiSelectHighlightableLayout extends RelativeLayout {
  private View highlightView;
  private View checkView;
  private View avatarView;
  private View labelView;

  public MultiSelectHighlightableLayout(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public MultiSelectHighlightableLayout(Context context, AttributeSet attrs, int defStyleAttr) {
    this(context, attrs, defStyleAttr, 0);
  }

  public MultiSelectHighlightableLayout(
          Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
    super(context, attrs, defStyleAttr, defStyleRes);
    initViews(context);
  }

  private void initViews(Context context) {
    LayoutInflater inflater = LayoutInflater.from(context);
    // With attachToRoot true, the returned view is this layout itself, so the lookups below search
    // the newly inflated children.
    View view = inflater.inflate(Layouts.multi_select_highlightable_layout, this, true);

    highlightView = view.findViewById(Ids.multi_select_highlight);
    checkView = view.findViewById(Ids.multi_select_check);
    avatarView = view.findViewById(Ids.multi_select_avatar);
    labelView = view.findViewById(Ids.multi_select_label);

    // Use the background resource resolved from the theme
    TypedValue typedValue = new TypedValue();
    // If the theme lacks this attribute, resourceId stays 0, and setBackgroundResource(0) removes
    // the background.
    context.getTheme().resolveAttribute(Attrs.multiSelectItemBackground, typedValue, true);
    setBackgroundResource(typedValue.resourceId);
  }
}
