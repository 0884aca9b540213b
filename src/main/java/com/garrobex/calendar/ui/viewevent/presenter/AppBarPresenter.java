/*
 * Drives the event screen's collapsing app bar: it sets the title and an optional suffix, colours
 * the banner and status bar, and lets a tap on the banner toggle an extra multi-line copy of a
 * title too wide to fit. Title and suffix are buffered in a TitleUpdater, whose onComplete builds
 * the final text and calls updateTitle. updateTitle measures the title's width and only then
 * attaches the banner touch listener. onTouch feeds touches from the banner and scroll view into a
 * single-tap detector and calls expandTitle or collapseTitle, whose end listener restores the
 * normal title. bindActivity must run before setEventColour so the window is known.
 */
package com.garrobex.calendar.ui.viewevent.presenter;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.garrobex.calendar.R;
import com.garrobex.calendar.telemetry.ViewEventTelemetry;
import com.garrobex.calendar.ui.ViewUtils;
import com.garrobex.calendar.ui.viewevent.datasource.PendingIdTracker;
import com.garrobex.theme.ThemeManager;

import java.util.Arrays;
import java.util.List;

import static com.garrobex.calendar.LogUtils.error;
import static com.garrobex.calendar.LogUtils.warnWithThrowable;
import static com.garrobex.common.ui.util.Preconditions.checkNotNull;

/**
 * Registered as the touch listener of the scroll view and, after the first title update, of the
 * banner; onTouch tells the two apart by view id.
 */
public class AppBarPresenter implements View.OnTouchListener
{
    private final View rootView;
    private final AppBarLayout bannerLayout;
    private final CollapsingToolbarLayout collapsingToolbar;
    private final Toolbar toolbar;
    private final TextView extraExpandedText;
    private final View scrollView;
    private final GestureDetectorCompat gestureDetector;
    /**
     * Pixel space the title may use: the screen dimension minus the start and end title insets. A
     * measured title at least this wide is treated as not fitting.
     */
    private final int maxTitleWidth;
    /**
     * Null until bindActivity runs.
     */
    private Window window;
    /**
     * Height of the extra text view when an expand starts, kept so the collapse can put it back.
     */
    private int collapsedHeight;
    /**
     * True from the start of an expand until the collapse animation ends.
     */
    private boolean titleExpanded;
    /**
     * Single-line, unwrapped width of the current title at the expanded text size, set by
     * updateTitle. It stays 0 before that, so taps do nothing.
     */
    private int titleWidth;

    private final TitleUpdater titleUpdater = new TitleUpdater();

    // Animation listener for making sure that the expanded text and
    // collapsing text are set to the right state on finish
    private final Animator.AnimatorListener expandAnimatorListener = new Animator.AnimatorListener()
    {
        @Override
        public void onAnimationStart(Animator animation)
        {
        }

        // Only the collapse animator has this listener, so it runs after each collapse and never
        // after an expand.
        @Override
        public void onAnimationEnd(Animator animation)
        {
            // Collapse animation is done, set the text views to the final
            // heights so we know exactly where we are
            collapsingToolbar.setTitleEnabled(true);

            // Clearing the text and restoring the starting height leaves the extra view ready for
            // the next expandTitle, which reads its height again.
            extraExpandedText.setText("");
            titleExpanded = false;
            extraExpandedText.setMaxHeight(collapsedHeight);
        }

        @Override
        public void onAnimationCancel(Animator animation)
        {
        }

        @Override
        public void onAnimationRepeat(Animator animation)
        {
        }
    };

    public AppBarPresenter(@NonNull View view)
    {
        checkNotNull(view, "AppBarPresenter: root view is null");
        final Context context = view.getContext();
        rootView = view;
        bannerLayout = (AppBarLayout)rootView.findViewById(R.id.view_event_fragment_banner);
        collapsingToolbar = (CollapsingToolbarLayout)rootView.findViewById(R.id.view_event_fragment_collapsing_toolbar);
        toolbar = (Toolbar)rootView.findViewById(R.id.view_event_fragment_toolbar);
        extraExpandedText = (TextView)rootView.findViewById(R.id.view_event_fragment_collapsing_toolbar_extra_expanded_text);
        scrollView = rootView.findViewById(R.id.view_event_fragment_scroll_view);
        gestureDetector = new GestureDetectorCompat(context, new SingleTapListener());

        checkNotNull(bannerLayout, "AppBarPresenter: banner view is null");
        checkNotNull(collapsingToolbar, "AppBarPresenter: collapsing toolbar view is null");
        checkNotNull(toolbar, "AppBarPresenter: toolbar is null");
        checkNotNull(extraExpandedText, "AppBarPresenter: extra expanded text is null");

        collapsingToolbar.setExpandedTitleColor(Color.WHITE);
        collapsingToolbar.setCollapsedTitleTextColor(Color.WHITE);

        scrollView.setOnTouchListener(this);

        final Resources resources = context.getResources();
        final int startPadding = (int)resources.getDimension(R.dimen.view_event_fragment_title_start_margin);
        final int endPadding = (int)resources.getDimension(R.dimen.view_event_fragment_title_end_padding);

        // Example: a 1080 px dimension with a 72 px start inset and a 16 px end inset gives a
        // maxTitleWidth of 992 px.
        if(ViewUtils.isPortrait(context))
        {
            maxTitleWidth = ViewUtils.getPortraitWidth(context) - startPadding - endPadding;
        }
        else
        {
            maxTitleWidth = ViewUtils.getPortraitHeight(context) - startPadding - endPadding;
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event)
    {
        boolean ret = false;

        // Taps only toggle when the title is at least the maximum width; otherwise touches on both
        // views pass through and false is returned.
        if(titleWidth >= maxTitleWidth)
        {
            // The detector sees every touch from both views so it can pair down and up events; it
            // returns true on a single tap-up.
            final boolean detected = gestureDetector.onTouchEvent(event);

            if(v.getId() == bannerLayout.getId() && detected)
            {
                if(titleExpanded)
                {
                    collapseTitle();
                }
                else
                {
                    expandTitle();
                }
            }
            else if(titleExpanded && v.getId() == scrollView.getId())
            {
                // Any touch on the scroll view while the title is expanded collapses it and is
                // consumed by returning true, so that touch does not scroll.
                collapseTitle();
                ret = true;
            }
        }

        // Returning false lets the view handle the touch as usual, e.g. scrolling.
        return ret;
    }

    public void bindActivity(@NonNull Activity activity)
    {
        // Only an AppCompatActivity takes the toolbar as its support action bar and gets the back
        // arrow; the window is stored for any activity.
        if(activity instanceof AppCompatActivity)
        {
            final AppCompatActivity appCompatActivity = (AppCompatActivity)activity;
            appCompatActivity.setSupportActionBar(toolbar);

            toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
            toolbar.setNavigationOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // onBackPressed can throw IllegalStateException while the activity is paused
                    // or finishing; here that is logged instead of crashing the click.
                    try
                    {
                        appCompatActivity.onBackPressed();
                    }
                    catch(IllegalStateException e)
                    {
                        warnWithThrowable("AppBarPresenter", e, "onBackPressed while activity was paused or finishing");
                    }
                }
            });

            toolbar.setNavigationContentDescription(R.string.view_event_fragment_back_button_content_description);
        }
        window = activity.getWindow();
    }

    public void setTitle(@NonNull String title)
    {
        checkNotNull(title, "AppBarPresenter: title is null");
        // The title is held until the suffix has also been set; see TitleUpdater.
        titleUpdater.setTitle(title);
    }

    public void setExtraText(String extraText)
    {
        // May be null or empty, in which case the title is shown without brackets.
        titleUpdater.setSuffix(extraText);
    }

    public void setEventColour(int eventColour)
    {
        Context context = rootView.getContext();
        ThemeManager themeManager = ThemeManager.getInstance(context);

        // The banner gets a darker shade of the event colour, set by the theme's darken factor
        // attribute, while the status bar gets the colour unchanged.
        int darkerColor = themeManager.getDarkenedColor(context, eventColour, R.attr.commonui_darkenFactorPrimary);
        bannerLayout.setBackgroundColor(darkerColor);

        // If bindActivity has not run yet, the status bar keeps its colour and an error is logged.
        if(window != null)
        {
            window.setStatusBarColor(eventColour);
        }
        else
        {
            error("AppBarPresenter", "eventColour data ready but window is null");
        }
    }

    private void updateTitle(@NonNull String title)
    {
        final Context context = rootView.getContext();
        // A throwaway TextView at the expanded text size is measured with an UNSPECIFIED spec,
        // which gives the width the title needs on one line without wrapping.
        final TextView textView = new TextView(context);
        final float textSize = context.getResources().getDimension(R.dimen.view_event_fragment_title_expanded_text_size);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        textView.setText(title);
        final int measurespec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        textView.measure(measurespec, measurespec);
        titleWidth = textView.getMeasuredWidth();
        collapsingToolbar.setTitle(title);
        collapsingToolbar.setContentDescription(title);
        // Because the banner listener is attached here, banner taps are only handled once a title
        // exists.
        bannerLayout.setOnTouchListener(this);
    }

    // Expand the collapsing bar and show an extra large TextView with the same text
    private void expandTitle()
    {
        // Read the title before disabling the collapsing title, so the extra view can show the
        // same text.
        final CharSequence title = collapsingToolbar.getTitle();
        collapsingToolbar.setTitleEnabled(false);
        toolbar.setTitle("");
        // Pin the max height to the current single-line height so the animation starts from what
        // is on screen.
        collapsedHeight = extraExpandedText.getHeight();
        extraExpandedText.setMaxHeight(collapsedHeight);
        extraExpandedText.setText(title);
        titleExpanded = true;

        // Grows maxHeight to ten times the starting height over 800 ms, e.g. from 60 px to 600 px,
        // so the wrapped title unfolds.
        ObjectAnimator animator = ObjectAnimator.ofInt(extraExpandedText, "maxHeight", collapsedHeight * 10);
        animator.setDuration(800).start();
        ViewEventTelemetry.reportExpandTitle(collapsingToolbar.getContext());
    }

    private void collapseTitle()
    {
        // Animate the expanded text back down to a single line
        extraExpandedText.setMaxLines(extraExpandedText.getLineCount());
        // maxLines is first set to the current line count so the animation starts from the full
        // text and steps down to one line in 100 ms; the listener then resets the views.
        ObjectAnimator animator = ObjectAnimator.ofInt(extraExpandedText, "maxLines", 1);
        animator.addListener(expandAnimatorListener);
        animator.setDuration(100).start();
    }

    // Gesture listener that reports single taps, so that a tap on the banner
    // expands or collapses the title
    private class SingleTapListener extends GestureDetector.SimpleOnGestureListener
    {
        @Override
        public boolean onSingleTapUp(MotionEvent e)
        {
            return true;
        }
    }

    /**
     * Buffers the title and suffix. onComplete reads both, so it relies on setTitle and setSuffix
     * having run, and createPendingIds returns one id for each setter.
     */
    private class TitleUpdater extends PendingIdTracker
    {
        private String title;
        private String suffix;

        public void setTitle(String title)
        {
            this.title = title;
            markDone(4);
        }

        public void setSuffix(String suffix)
        {
            this.suffix = suffix;
            markDone(50);
        }

        @Override
        protected List<Integer> createPendingIds()
        {
            return Arrays.asList(4, 50);
        }

        @Override
        protected void onComplete()
        {
            // TextUtils.isEmpty treats null and "" alike. E.g. title "Team sync" with suffix "Room
            // 4" becomes "Team sync (Room 4)", and with no suffix it stays "Team sync".
            if(TextUtils.isEmpty(suffix))
            {
                updateTitle(title);
            }
            else
            {
                updateTitle(title + " (" + suffix + ")");
            }
        }
    }
}
