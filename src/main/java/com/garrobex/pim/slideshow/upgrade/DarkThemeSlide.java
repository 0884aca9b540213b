/*
 * Adds a tinted check box to a feature slide. The four-argument constructor, which the other two
 * reach by chaining, finds the manual container built by the superclass, creates a check box
 * styled through nested theme wrappers, tints it from the current theme and appends it.
 */
package com.garrobex.pim.slideshow.upgrade;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.view.ContextThemeWrapper;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.garrobex.pim.slideshow.FeatureSlide;
import com.garrobex.ui.slideshow.Slideshow;

import slidekit.SlideAttrs;
import slidekit.SlideCheckBox;
import slidekit.SlideColors;
import slidekit.SlideIds;
import slidekit.SlideStrings;
import slidekit.SlideStyles;

import themekit.ThemeHelper;

import themeres.ThemeAttrs;

/**
 * Feature slide that additionally shows a tinted check box below its content
 */
public class DarkThemeSlide
    extends FeatureSlide
{
    public DarkThemeSlide(
        final Context context,
        final AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public DarkThemeSlide(
        final Context context,
        final AttributeSet attrs,
        final int defStyleAttr)
    {
        this(context, attrs, defStyleAttr, 0);
    }

    public DarkThemeSlide(
        Context context,
        AttributeSet attrs,
        int defStyleAttr, int defStyleRes)
    {
        super(context, attrs, defStyleAttr, defStyleRes);
        // The cast requires the container to be a LinearLayout; if no view has this id, the
        // addView call below throws NullPointerException.
        final ViewGroup manualContainer = (LinearLayout) findViewById(SlideIds.manualContainer);
        // The inner wrapper applies the slide theme resolved from the context, and the outer one
        // layers the check box style over it.
        final SlideCheckBox manualToggle = new SlideCheckBox(new ContextThemeWrapper(
            new ContextThemeWrapper(context, Slideshow.resolveTheme(context, ThemeAttrs.slideTheme)),
            SlideStyles.checkBox),
            null, 0);
        manualToggle.setText(SlideStrings.darkThemeToggle);
        manualToggle.setButtonTintList(ColorStateList.valueOf(ThemeHelper.get(context)
            .resolveColor(context, SlideAttrs.checkBoxTint, SlideColors.checkBoxTint)));
        // -2 is WRAP_CONTENT, used for both width and height.
        manualContainer.addView(manualToggle, -2, -2);
        this.setZoom(1);
    }
}
