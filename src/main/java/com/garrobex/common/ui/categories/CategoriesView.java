/*
 * Shows a list of CategoryValue items as tags in a CollapsibleFlowLayout, with a "+N" count of the
 * tags that did not fit and a dropdown that toggles expansion. setCategories rebuilds the tags,
 * and each flow-layout pass calls back onLayoutComplete, which reads the hidden count and shows or
 * hides the count and the dropdown. Clicking the dropdown flips the expanded flag, passes it to
 * both the dropdown and the flow layout, rebuilds the tags, and then notifies the optional
 * listener.
 */
package com.garrobex.common.ui.categories;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garrobex.common.ui.drawer.DropdownImageView;
import com.garrobex.message.service.CategoryValue;

import java.util.List;

import res.Ids;
import res.Layouts;

public class CategoriesView extends RelativeLayout
        implements CollapsibleFlowLayout.OnLayoutCompleteListener {
  private List<CategoryValue> categories;
  private boolean expanded;

  private DropdownImageView dropdownImage;
  private CollapsibleFlowLayout flowLayout;
  private TextView countView;

  public interface OnExpandedStateChangedListener {
    void onExpandedStateChanged();
  }

  private OnExpandedStateChangedListener expandedStateListener;

  public CategoriesView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public CategoriesView(Context context, AttributeSet attrs, int defStyleAttr) {
    this(context, attrs, defStyleAttr, 0);
  }

  public CategoriesView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
    super(context, attrs, defStyleAttr, defStyleRes);
    initViews();
  }

  /**
   * Requires categories to have been set already, because a null list throws here. Changing the
   * children causes a new layout pass, and that pass recomputes the hidden count.
   */
  private void rebuildCategoryViews() {
    flowLayout.removeAllViews();

    for (CategoryValue category : categories) {
      CategoryTagView tagView =
              new CategoryTagView(getContext());
      tagView.setCategory(category);
      flowLayout.addView(tagView);
    }
  }

  @Override
  public void onLayoutComplete() {
    // The counter is reset at the start of each flow-layout pass, so this value covers only the
    // pass that just ended.
    int hiddenCount = flowLayout.getHiddenChildCount();

    // If there are hidden children and we aren't
    // expanded, show the hidden count. Otherwise, hide the count.
    if (hiddenCount > 0 && !expanded) {
      String hiddenCountText = "+" + hiddenCount;
      countView.setVisibility(VISIBLE);
      countView.setText(hiddenCountText);

      dropdownImage.setVisibility(VISIBLE);
    } else if (hiddenCount == 0 && expanded) {
      countView.setVisibility(GONE);
    } else {
      // This branch covers a collapsed view with nothing hidden, and an expanded view that still
      // hides tags.
      countView.setVisibility(GONE);
      dropdownImage.setVisibility(GONE);
    }
  }

  void initViews() {
    // Inflation only needs the view's own context, which need not be an Activity.
    View.inflate(getContext(), Layouts.categories_view, this);
    flowLayout = (CollapsibleFlowLayout) findViewById(Ids.categories_flow_layout);
    flowLayout.setOnLayoutCompleteListener(this);
    // Runs from the constructor, so expanded is still false and both children start collapsed.
    flowLayout.setExpanded(expanded);
    countView = (TextView) findViewById(Ids.categories_hidden_count);

    dropdownImage = (DropdownImageView) findViewById(Ids.categories_dropdown);
    dropdownImage.setOnClickListener(
            new OnClickListener() {
              @Override
              public void onClick(View v) {
                setExpanded(!expanded);
                if (expandedStateListener != null) {
                  expandedStateListener.onExpandedStateChanged();
                }
              }
            });
    dropdownImage.setExpanded(expanded);
  }

  public List<CategoryValue> getCategories() {
    return categories;
  }

  public void setCategories(List<CategoryValue> categories) {
    this.categories = categories;

    // An empty list hides the whole view without rebuilding, so any earlier tag views stay inside
    // the flow layout.
    if (categories.isEmpty()) {
      this.setVisibility(GONE);
    } else {
      this.setVisibility(VISIBLE);
      rebuildCategoryViews();
    }
  }

  void setExpanded(boolean expanded) {
    this.expanded = expanded;
    dropdownImage.setExpanded(this.expanded);
    flowLayout.setExpanded(this.expanded);
    // Rebuilding forces a layout pass under the new flag, so onLayoutComplete updates the count.
    rebuildCategoryViews();
  }

  public void setOnExpandedStateChangedListener(OnExpandedStateChangedListener listener) {
    this.expandedStateListener = listener;
  }
}
