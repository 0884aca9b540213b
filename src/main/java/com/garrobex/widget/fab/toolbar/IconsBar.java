/*
 * A bar of up to five icon views that mirrors the items of its own ToolbarMenu and forwards icon
 * clicks as menu item clicks. The constructor inflates the icon layout, caches the icon views and
 * creates an empty menu; callers fill the menu through getMenu, then call updateIcons or
 * invalidate to copy icons, visibility and descriptions into the slots. Slot i stands for the menu
 * item at index i of the menu's sorted list. The show and hide animator sets carry listeners that
 * switch the bar's visibility and move focus to the first icon.
 */
package com.garrobex.widget.fab.toolbar;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.RippleDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.garrobex.widget.fab.FabResources;

public class IconsBar extends LinearLayout implements View.OnClickListener {

    private static int[] iconIds = {
            FabResources.ViewIds.fab_toolbar_icon_0,
            FabResources.ViewIds.fab_toolbar_icon_1,
            FabResources.ViewIds.fab_toolbar_icon_2,
            FabResources.ViewIds.fab_toolbar_icon_3,
            FabResources.ViewIds.fab_toolbar_icon_4
    };

    /**
     * A single instance of each listener is added to every animator set built below.
     */
    private ShowListener showListener = new ShowListener();

    private HideListener hideListener = new HideListener();

    private MenuItem.OnMenuItemClickListener menuItemClickListener;

    private ToolbarMenu menu;

    /**
     * Filled by initViews in iconIds order; an entry stays null when the inflated layout has no
     * view with that id.
     */
    private ImageView[] iconViews = new ImageView[iconIds.length];

    public IconsBar(Context context) {
        this(context, null);
    }

    public IconsBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public IconsBar(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public IconsBar(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        // add content
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(FabResources.LayoutIds.icons_bar, this, true);

        // find icons
        initViews();

        // create the (empty) menu
        createMenu(context);
    }

    private void initViews() {
        for (int i = 0; i < iconViews.length; ++i) {
            iconViews[i] = (ImageView) findViewById(iconIds[i]);
            if (iconViews[i] != null)
                iconViews[i].setOnClickListener(this);
        }
    }

    private void createMenu(Context context) {
        // create a fake/dummy menu (empty)
        menu = new ToolbarMenu(context);
    }

    /**
     * Sets the color of the icons
     */
    public void setIconColor(int iconColor) {
        for (ImageView iconView : iconViews)
            if (iconView != null) {
                iconView.setColorFilter(iconColor);
            }
    }

    /**
     * Sets the highlight (ripple) color of the icons
     */
    public void setIconHighlightColor(int iconHighlightColor) {
        ColorStateList rippleColor = ColorStateList.valueOf(iconHighlightColor);

        for (ImageView iconView : iconViews)
            if (iconView != null) {
                // Each icon's background must be a RippleDrawable, or this cast throws
                // ClassCastException; the one ColorStateList built above is shared by all the
                // ripples.
                RippleDrawable ripple = (RippleDrawable) iconView.getBackground();
                ripple.setColor(rippleColor);
            }
    }

    public Menu getMenu() {
        return menu;
    }

    /**
     * Items past the fifth get no slot. A hidden item keeps its slot as INVISIBLE so the icons
     * after it do not shift, while slots beyond the menu's size become GONE. Example: three items
     * with the second hidden leave slots 0 and 2 visible, slot 1 invisible, and slots 3 and 4
     * gone.
     */
    public void updateIcons() {
        for (int i = 0; i < iconViews.length; ++i)
            if (i < menu.size()) {
                MenuItem item = menu.getItem(i);
                if (item.isVisible())
                    iconViews[i].setVisibility(VISIBLE);
                else
                    iconViews[i].setVisibility(View.INVISIBLE);
                iconViews[i].setImageDrawable(item.getIcon());
                iconViews[i].setContentDescription(describeItem(item));
            } else {
                iconViews[i].setVisibility(GONE);
            }
    }

    /**
     * Falls back to the condensed title only when the full title is null or empty.
     */
    private CharSequence describeItem(MenuItem item) {
        CharSequence desc = item.getTitle();
        if (desc == null || desc.length() <= 0)
            desc = item.getTitleCondensed();
        return desc;
    }

    public void focusFirstIcon() {
        // give focus to the first existing icon and announce it for accessibility
        for (ImageView iconView : iconViews)
            if (iconView != null) {
                iconView.requestFocus();
                iconView.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
                break;
            }
    }

    public void setOnMenuItemClickListener(MenuItem.OnMenuItemClickListener listener) {
        menuItemClickListener = listener;
    }

    /**
     * Inflates a new set on each call, so every show runs on a fresh animator; its listener makes
     * the bar visible at start and focuses the first icon at the end.
     */
    AnimatorSet getShowAnimatorSet() {
        AnimatorSet showSet = (AnimatorSet) AnimatorInflater.loadAnimator(getContext(), FabResources.AnimatorIds.icons_bar_show);
        showSet.setTarget(this);
        showSet.addListener(showListener);
        return showSet;
    }

    /**
     * Built like the show set; its listener sets the bar GONE when the animation ends or is
     * cancelled.
     */
    AnimatorSet getHideAnimatorSet() {
        AnimatorSet hideSet = (AnimatorSet) AnimatorInflater.loadAnimator(getContext(), FabResources.AnimatorIds.icons_bar_hide);
        hideSet.setTarget(this);
        hideSet.addListener(hideListener);

        return hideSet;
    }

    @Override
    public void onClick(View v) {
        // With no listener set, clicks are ignored. The loop stops at the smaller of the menu size
        // and the slot count, so a click on a slot beyond the menu's size is dropped.
        if (menuItemClickListener != null) {
            // find the icon which just has been clicked
            for (int i = 0; i < menu.size() && i < iconViews.length; ++i)
                if (iconViews[i] == v) {
                    // send the click on the associated menu item
                    menuItemClickListener.onMenuItemClick(menu.getItem(i));
                    break;
                }
        }
    }

    /**
     * Turns invalidate into a refresh from the menu, so changing the menu and then calling
     * invalidate rebuilds the slots.
     */
    @Override
    public void invalidate() {
        // update icons
        updateIcons();
    }

    class ShowListener implements Animator.AnimatorListener {

        @Override
        public void onAnimationStart(Animator animator) {
            // show icons
            setVisibility(VISIBLE);
        }

        @Override
        public void onAnimationEnd(Animator animator) {
            focusFirstIcon();
        }

        @Override
        public void onAnimationCancel(Animator animator) {
            // Cancel is handled like a normal end, so a cancelled show still focuses the first
            // icon.
            onAnimationEnd(animator);
        }

        @Override
        public void onAnimationRepeat(Animator animator) {
            // Throws on repeat, so the inflated show and hide animators must not be set to repeat.
            throw new IllegalStateException("repeat is unexpected");
        }
    }

    class HideListener implements Animator.AnimatorListener {

        @Override
        public void onAnimationStart(Animator animator) {
            // nothing to do
        }

        @Override
        public void onAnimationEnd(Animator animator) {
            setVisibility(GONE);
        }

        @Override
        public void onAnimationCancel(Animator animator) {
            // A cancelled hide still leaves the bar GONE.
            onAnimationEnd(animator);
        }

        @Override
        public void onAnimationRepeat(Animator animator) {
            throw new IllegalStateException("repeat is unexpected");
        }
    }
}
