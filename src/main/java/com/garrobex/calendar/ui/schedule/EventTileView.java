/*
 * A schedule event tile built from an inflated layout: a description label, a banner, a tentative
 * overlay, two availability stripes, a cover bar and a touch sink that receives clicks.
 * setBusyStatus chooses which overlays show, setEventColor colours the banner and content, and
 * setText feeds both the label and the accessibility description. Clicks and long clicks on the
 * touch sink are raised again on the tile itself. The content description is stored on the sink,
 * so listeners and accessibility see the tile as one element. An arbitrary token lets callers map
 * a tile back to their own model.
 */
package com.garrobex.calendar.ui.schedule;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.garrobex.calendar.R;
import com.garrobex.calendar.Styleables;
import com.garrobex.common.logging.Logger;

public class EventTileView extends FrameLayout
{
    private Object token; // A back reference to help identify this tile from other calendar models
    private LabelLite description;
    private View outOfOfficeStripe;
    private View workingElsewhereStripe;
    private View contentLayout;
    private View coverBar;

    public EventTileView(Context context) {
        this(context, null);
    }

    public EventTileView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public EventTileView(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public EventTileView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
    {
        super(context, attrs, defStyleAttr, defStyleRes);
        // Inflates into this view, so the child lookups below must follow it.
        View.inflate(context, R.layout.event_tile_view, this);

        touchEventSink = findViewById(R.id.touchEventSink);
        banner = findViewById(R.id.banner);
        tentative = findViewById(R.id.tentative);
        outOfOfficeStripe = findViewById(R.id.out_of_office_stripe);
        workingElsewhereStripe = findViewById(R.id.working_elsewhere_stripe);
        description = (LabelLite) findViewById(R.id.eventDesc);
        contentLayout = findViewById(R.id.contentLayout);
        coverBar = findViewById(R.id.event_tile_view_cover_bar);

        // Default spoken text for a tile with no title; setText later replaces it.
        touchEventSink.setContentDescription(getContext().getString(R.string.accessibility_empty_event));

        touchEventSink.setOnClickListener(new ClickForwarder());
        touchEventSink.setOnLongClickListener(new LongClickForwarder());

        // Repeats any bitmap background of the overlays, so its pattern spreads across a tile of
        // any size.
        tileBackground(tentative);
        tileBackground(outOfOfficeStripe);
        tileBackground(workingElsewhereStripe);

        // Hides every overlay before any styled busy status is applied.
        setBusyStatus(0);

        if (attrs != null)
        {
            // Attribute indexes 0 to 3 are read as text, text colour, event colour and busy
            // status, in that order.
            TypedArray a = context.obtainStyledAttributes(attrs, Styleables.Styleable.EventTileView);
            String text = a.getString(0);
            if (text != null) {
                // bubble up contentDescription
                setText(text);
            }
            setTextColor(a.getColor(1, Color.BLACK));
            setEventColor(a.getColor(2, Color.TRANSPARENT));
            setBusyStatus(a.getInt(3, 0));
            a.recycle();
        }
    }

    /**
     * Makes a bitmap background of the given view repeat in both directions.
     */
    private void tileBackground(View view) {
        if (view != null) {
            Drawable drawable = view.getBackground();
            if (drawable instanceof BitmapDrawable) {
                BitmapDrawable bd = (BitmapDrawable) drawable;
                bd.mutate(); // Mutate so state is not shared among multiple drawables from same resource.
                bd.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
            }
        } else {
            Logger.warn("EventTileView", "null view provided");
        }
    }

    public void setToken(Object token) {
        this.token = token;
    }

    public Object getToken() {
        return token;
    }

    public void setTextVerticalCenter(boolean yes)
    {
        description.setTextVerticalCenter(yes);
    }

    public void setText(CharSequence text) {
        description.setText(text);
        setContentDescription(text);
    }

    public CharSequence getText() {
        return description.getText();
    }

    // Content description
    private View touchEventSink;
    /**
     * Reads from the touch sink, which is where setContentDescription stores the value.
     */
    @Override
    public CharSequence getContentDescription() {
        return touchEventSink.getContentDescription();
    }
    /**
     * Keeps the description on the touch sink, the view that receives the clicks, so the value set
     * by setText is what accessibility reads.
     */
    @Override
    public void setContentDescription(CharSequence contentDescription) {
        if (touchEventSink == null) {
            // Called from the base constructor before the inner views exist.
            super.setContentDescription(contentDescription);
            return;
        }
        touchEventSink.setContentDescription(contentDescription);
    }

    public void setTextColor(int color) {
        description.setTextColor(color);
    }

    private View banner;
    public void setEventColor(int color) {
        // The banner is forced opaque while the content area keeps the given alpha. For example,
        // 0x40FF0000 gives a solid 0xFFFF0000 banner over a faint red content area.
        banner.setBackgroundColor(0xff000000 | color);
        contentLayout.setBackgroundColor(color);
    }

    /**
     * Sets the cover bar's height in pixels and measures it right away with exact specs, using the
     * width already in its layout params.
     */
    public void setActualEnd(int pixelOfTime) {
        ViewGroup.LayoutParams lp = coverBar.getLayoutParams();
        lp.height = pixelOfTime;
        coverBar.setLayoutParams(lp);
        coverBar.measure(
                View.MeasureSpec.makeMeasureSpec(lp.width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(pixelOfTime, View.MeasureSpec.EXACTLY));
    }

    private View tentative;
    /**
     * Values 0 to 4 select: no overlay, banner only, banner with the tentative overlay, banner
     * with the out-of-office stripe, or banner with the working-elsewhere stripe. Any other value
     * leaves visibility as it was.
     */
    public void setBusyStatus(int busyStatus)
    {
        switch (busyStatus) {
            case 0:
                tentative.setVisibility(View.GONE);
                banner.setVisibility(View.GONE);
                outOfOfficeStripe.setVisibility(View.GONE);
                workingElsewhereStripe.setVisibility(View.GONE);
                break;
            case 1:
                tentative.setVisibility(View.GONE);
                outOfOfficeStripe.setVisibility(View.GONE);
                workingElsewhereStripe.setVisibility(View.GONE);
                banner.setVisibility(View.VISIBLE);
                break;
            case 2:
                tentative.setVisibility(View.VISIBLE);
                banner.setVisibility(View.VISIBLE);
                outOfOfficeStripe.setVisibility(View.GONE);
                workingElsewhereStripe.setVisibility(View.GONE);
                break;
            case 3:
                outOfOfficeStripe.setVisibility(View.VISIBLE);
                banner.setVisibility(View.VISIBLE);
                tentative.setVisibility(View.GONE);
                workingElsewhereStripe.setVisibility(View.GONE);
                break;
            case 4:
                workingElsewhereStripe.setVisibility(View.VISIBLE);
                banner.setVisibility(View.VISIBLE);
                tentative.setVisibility(View.GONE);
                outOfOfficeStripe.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Turns a click on the inner touch sink into a click on the tile, so a listener set on the
     * tile runs.
     */
    private class ClickForwarder implements OnClickListener
    {
        @Override
        public void onClick(View v) {
            performClick();
        }
    }

    /**
     * Does the same for long clicks and returns whether the tile consumed the long click.
     */
    private class LongClickForwarder implements OnLongClickListener
    {
        @Override
        public boolean onLongClick(View v) {
            return performLongClick();
        }
    }
}
