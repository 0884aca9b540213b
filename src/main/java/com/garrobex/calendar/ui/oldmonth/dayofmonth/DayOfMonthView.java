/*
 * Draws one day cell of a month grid: the day number, centred, over a decorator that renders the
 * day's events, with the selected state toggled on click. Configuration shared by all cells,
 * namely the palette connection, the lunar flag and the decorator style, lives in static fields
 * filled by the first view constructed. The date, status, selection and event setters lead into
 * updateDisplay, which picks the text paint, measures and positions the text, rebuilds the
 * accessibility description and rebinds the decorator. onMeasure sizes the cell, mostly as a
 * square, and applyMeasuredSize triggers updateDisplay when the size or the palette changes.
 */
package com.garrobex.calendar.ui.oldmonth.dayofmonth;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextPaint;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.GridLayout;

import com.garrobex.calendar.DateKey;
import com.garrobex.calendar.Preferences;
import com.garrobex.calendar.R;
import com.garrobex.calendar.Styleables;
import com.garrobex.calendar.dataloader.cache.instances.DailyInstances;
import com.garrobex.calendar.settings.holiday.LunarCalendar;
import com.garrobex.calendar.settings.usertimezone.UserTimezone;
import com.garrobex.calendar.ui.palette.ViewPaletteConnection;
import com.garrobex.calendar.ui.settings.BusyIndicatorActivity;

import java.util.GregorianCalendar;

/**
 * A view for a day in a month, showing the day number and a decorator for the day's events.
 */
public class DayOfMonthView extends View implements View.OnClickListener {

    // keys of the values saved in the instance state; key names must be unique
    private enum StateKey {
        /**
         * Bundle keys are the constant names through String.valueOf, so renaming a constant stops
         * a Bundle saved under the old name from restoring that value.
         */
        SUPERSTATE,
        ID,
        VISIBILITY,
        DAY,
        TEMPORAL_STATUS,
        SELECTED,
        CONTENT_DESCRIPTION,
        DECORATOR_STATE
    }

    /**
     * Shared by every DayOfMonthView and created by the first constructor that finds it null.
     */
    public static ViewPaletteConnection palette;
    
    private DayDecorator decorator;
    /**
     * Both are read from settings by the first view constructed and reused by every later one,
     * until something assigns null so the next constructor reads them again.
     */
    public static Boolean lunarEnabled;
    public static Integer decoratorStyle;

    /**
     * The last resolved size, compared in applyMeasuredSize and used to centre the text; onMeasure
     * declares locals with the same names that shadow these fields.
     */
    int measuredWidth;
    int measuredHeight;
    /**
     * Picks the text paint in updateDisplay: 0 uses the future paint, 2 the past paint and any
     * other value the today paint.
     */
    int temporalStatus;
    DateKey dateKey;
    /**
     * Glyph bounds of dayText, refreshed by updateDisplay; their height also sets the suggested
     * minimum width and height.
     */
    private Rect textBounds;

    private TextPaint textPaint;

    private String dayText;
    /**
     * Both are 0 while the decorator reports clipped, so the default size computed in onMeasure
     * then ignores the text.
     */
    private int textWidth;
    private int textHeight;
    float textX;
    float textY;

    /**
     * Chooses the plural form and count in the content description.
     */
    private int eventCount;
    /**
     * Zero or less means none, and onMeasure then computes a default size from the text.
     */
    private int preferredDimension;


    public DayOfMonthView(Context context) {
        this(context, null);
    }

    public DayOfMonthView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DayOfMonthView(Context context, AttributeSet attrs, int defStyle) {
        this(context, attrs, defStyle, 0);
    }

    /**
     * All shorter constructors end here; it fills the shared statics if needed, picks the
     * decorator, reads the day and status from XML attributes or falls back to today, and sets the
     * day last.
     */
    public DayOfMonthView(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        // Ensure the palette is initialized
        if (palette == null) {
            palette = ViewPaletteConnection.newInstance(context, DayOfMonthPalette.class);
        }

        if (lunarEnabled == null) {
            lunarEnabled = LunarCalendar.isLunarEnabled(context);
        }

        if (decoratorStyle == null) {
            decoratorStyle = BusyIndicatorActivity.getStoredChoice(Preferences.getSharedPreferences(context));
        }

        textBounds = new Rect();

        if (lunarEnabled) {
        }

        // Stored choice 2 gives the circular decorator; every other value gives the progress arc
        // decorator.
        if (decoratorStyle == 2) {
            decorator = new CircularDecorator(context);
        }
        else {
            decorator = new ProgressArcDecorator();
        }

        setOnClickListener(this);

        // Base defaults on now
        GregorianCalendar now = new GregorianCalendar(UserTimezone.getCurrentOrCreate(context).getTimeZone());

        // Today's day in the user's time zone is the default when no day attribute is given.
        int day = now.get(GregorianCalendar.DAY_OF_MONTH);

        // Attribute index 0 holds the day and index 1 the temporal status, which defaults to 0.
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, Styleables.Styleable.DayOfMonthViewDeprecated);
            day = a.getInt(0, day);
            // Passes false because dateKey and dayText are still null here, and updateDisplay
            // would dereference them.
            setTemporalStatusInternal(a.getInt(1, 0), false);
            a.recycle();
        } else {
            setTemporalStatusInternal(0, false);
        }

        // Set last, with display update, because updateDisplay needs the decorator, the status and
        // the date; year and month always come from now, so an XML day of 31 is combined with the
        // current month.
        setDay(new DateKey(now.get(GregorianCalendar.YEAR), now.get(GregorianCalendar.MONTH), day));
    }

    /**
     * Wraps the parent state and this view's own values in a Bundle; the date is stored as
     * String.valueOf(dateKey) and restored through the DateKey String constructor, so the two must
     * round-trip.
     */
    @Override
    public Parcelable onSaveInstanceState() {

        // create the bundle to save
        Bundle bundle = new Bundle();
        // save the superstate
        bundle.putParcelable(String.valueOf(StateKey.SUPERSTATE), super.onSaveInstanceState());
        // save the view's id
        bundle.putInt(String.valueOf(StateKey.ID), getId());
        // save the visibility
        bundle.putInt(String.valueOf(StateKey.VISIBILITY), getVisibility());

        // save the date key
        bundle.putString(String.valueOf(StateKey.DAY), String.valueOf(dateKey));
        // save the temporal status
        bundle.putInt(String.valueOf(StateKey.TEMPORAL_STATUS), temporalStatus);
        // save the selected flag
        bundle.putBoolean(String.valueOf(StateKey.SELECTED), isSelected());

        // save the content description, but only if it's non-null
        CharSequence contentDescription = getContentDescription();
        if (contentDescription != null) {
            bundle.putString(String.valueOf(StateKey.CONTENT_DESCRIPTION), contentDescription.toString());
        }

        // save the decorator state
        bundle.putBundle(String.valueOf(StateKey.DECORATOR_STATE), decorator.onSaveInstanceState());

        return bundle;
    }

    /**
     * For a Bundle, restores decorator state first, then sets selection, status and date without
     * redrawing, so one updateDisplay runs after every field is back; that call rebuilds the
     * content description from eventCount, which is not saved, replacing the restored text.
     */
    @Override
    public void onRestoreInstanceState(Parcelable parcelable) {

        // if we can create a bundle from the parcelable, let's do it
        if (parcelable instanceof Bundle) {
            // create the bundle
            Bundle bundle = (Bundle) parcelable;

            // restore the decorator state
            Bundle decoratorState = bundle.getBundle(String.valueOf(StateKey.DECORATOR_STATE));
            if (decoratorState != null) {
                decorator.onRestoreInstanceState(decoratorState);
            }

            // Restore the contentDescription, but only if it was saved.
            if (bundle.containsKey(String.valueOf(StateKey.CONTENT_DESCRIPTION))) {
                setContentDescription(bundle.getString(String.valueOf(StateKey.CONTENT_DESCRIPTION)));
            }

            // restore the selected state
            setSelectedState(bundle.getBoolean(String.valueOf(StateKey.SELECTED)), false);
            // restore the temporal status
            setTemporalStatusInternal(bundle.getInt(String.valueOf(StateKey.TEMPORAL_STATUS)), false);
            // restore the date
            setDayInternal(new DateKey(bundle.getString(String.valueOf(StateKey.DAY))), false);

            // restore the visibility
            setVisibility(bundle.getInt(String.valueOf(StateKey.VISIBILITY)));
            // restore the view id
            setId(bundle.getInt(String.valueOf(StateKey.ID)));

            // set the parcelable to the bundled-up parent version
            parcelable = bundle.getParcelable(String.valueOf(StateKey.SUPERSTATE));

            // Update the display
            updateDisplay();
        }

        // A Bundle has been swapped for the saved parent state by now; any other Parcelable
        // reaches the parent unchanged.
        super.onRestoreInstanceState(parcelable);
    }

    @Override
    public void setSelected(boolean selected) {
        // The public path always redraws; restoring state uses setSelectedState with false to
        // defer the redraw.
        setSelectedState(selected, true);
    }

    @Override
    public void onClick(View v) {
        // A click flips the selection, which changes the text paint and redraws.
        setSelected(!isSelected());
    }

    public void setDay(DateKey dateKey) {
        setDayInternal(dateKey, true);
    }

    public void setTemporalStatus(int temporalStatus) {
        setTemporalStatusInternal(temporalStatus, true);
    }

    /**
     * Read only by the next onMeasure in which neither spec is exact; this setter does not request
     * a new layout.
     */
    public void setPreferredDimension(int preferredDimension) {
        this.preferredDimension = preferredDimension;
    }

    /**
     * A null argument counts as zero events and is still passed on to the decorator before the
     * redraw.
     */
    public void setEvents(DailyInstances instances) {

        if (instances != null) {
            eventCount = instances.getInstances(true).size();
        } else {
            eventCount = 0;
        }

        decorator.updateInstances(instances);

        updateDisplay();
    }

    public int getDayNumber() {
        return dateKey.getDay();
    }

    @Override
    protected int getSuggestedMinimumWidth() {
        // Twice the text height, so digits 20px tall ask for at least 40px.
        return Math.max(textBounds.height() * 2, super.getSuggestedMinimumWidth());
    }

    @Override
    protected int getSuggestedMinimumHeight() {
        return Math.max(textBounds.height() * 2, super.getSuggestedMinimumHeight());
    }

    /**
     * Computes a size from the specs, keeping the cell square where a side is free, then hands it
     * to applyMeasuredSize; the locals here shadow the fields of the same names.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // Shortcut for fixed sizes
        int measuredWidth = 0;
        int measuredHeight = 0;

        final int specWidthMode = MeasureSpec.getMode(widthMeasureSpec);
        final int specHeightMode = MeasureSpec.getMode(heightMeasureSpec);
        final int specWidthSize = MeasureSpec.getSize(widthMeasureSpec);
        final int specHeightSize = MeasureSpec.getSize(heightMeasureSpec);

        if (specWidthMode == MeasureSpec.EXACTLY) {
            if (specHeightMode == MeasureSpec.AT_MOST) {
                if (specWidthSize < specHeightSize) {
                    // An exact width below the height limit makes a square, so EXACTLY 120 with
                    // AT_MOST 200 gives 120 by 120.
                    measuredWidth = measuredHeight = specWidthSize;
                } else {
                    measuredHeight = specHeightSize;
                    measuredWidth = specWidthSize;
                }
            } else if (specHeightMode == MeasureSpec.UNSPECIFIED) {
                measuredWidth = measuredHeight = specWidthSize;
            } else {
                measuredWidth = specWidthSize;
            }
        }

        // Runs after the width branch and can overwrite it; when both sides are exact, the width
        // branch set only the width and this sets only the height.
        if (specHeightMode == MeasureSpec.EXACTLY) {
            if (specWidthMode == MeasureSpec.AT_MOST) {
                if (specHeightSize < specWidthSize) {
                    measuredHeight = measuredWidth = specHeightSize;
                } else {
                    measuredHeight = specHeightSize;
                    measuredWidth = specWidthSize;
                }
            } else if (specWidthMode == MeasureSpec.UNSPECIFIED) {
                measuredHeight = measuredWidth = specHeightSize;
            } else {
                measuredHeight = specHeightSize;
            }
        }

        // Neither side is exact, so the cell is a square of a default size capped by any AT_MOST
        // limits.
        if (specWidthMode != MeasureSpec.EXACTLY && specHeightMode != MeasureSpec.EXACTLY) {

            // neither spec gives an exact size, so we pick a square of a default
            // size, bounded by any upper limits of the specs

            // first calculate a default size
            int desiredSize;
            if (preferredDimension > 0) {
                desiredSize = preferredDimension;
            }
            else {
                final int desiredWidth = getPaddingLeft() + getPaddingRight() + getSuggestedMinimumWidth() + textWidth;
                final int desiredHeight = getPaddingTop() + getPaddingBottom() + getSuggestedMinimumHeight() + textHeight;
                final int preferred = Math.max(desiredWidth, desiredHeight);

                // round up to a whole number of grid blocks
                final int grid = 100;
                // Rounds up to whole blocks of 100: a preferred size of 130 gives (130 + 99) / 100
                // = 2 blocks, so 200; a later AT_MOST limit of 150 brings it back to 150.
                final int numBlocks = (preferred + grid - 1) / grid;
                desiredSize = numBlocks * grid;
            }

            // bound the square by the upper limits of the specs
            if (specWidthMode == MeasureSpec.AT_MOST && specHeightMode == MeasureSpec.AT_MOST) {
                int exactSize = Math.min(specWidthSize, specHeightSize);
                if (exactSize < desiredSize)
                    desiredSize = exactSize;
            } else if (specWidthMode == MeasureSpec.AT_MOST && specHeightMode != MeasureSpec.AT_MOST) {
                if (specWidthSize < desiredSize)
                    desiredSize = specWidthSize;
            } else if (specHeightMode == MeasureSpec.AT_MOST && specWidthMode != MeasureSpec.AT_MOST) {
                if (specHeightSize < desiredSize)
                    desiredSize = specHeightSize;
            }

            applyMeasuredSize(widthMeasureSpec, heightMeasureSpec, desiredSize, desiredSize);

        }
        else {

            // at least one spec gives an exact size; in a GridLayout with both
            // sides exact, the view stays square
            if (getParent() instanceof GridLayout && specWidthMode == specHeightMode) {
                // Equal modes here mean both are EXACTLY, so in a GridLayout the height is forced
                // to the width.
                measuredHeight = measuredWidth;
            }

            applyMeasuredSize(widthMeasureSpec, heightMeasureSpec, measuredWidth, measuredHeight);
        }
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);

        // The decorator draws first, so the day number is painted on top of it.
        decorator.draw(canvas);

        // A clipped decorator suppresses the number, matching updateDisplay, which then skips the
        // text layout.
        if (!decorator.isClipped()) {
            canvas.drawText(dayText, textX, textY, textPaint);
        }
    }

    private void applyMeasuredSize(final int widthMeasureSpec, final int heightMeasureSpec, final int width, final int height) {
        // Resolves each side against its spec, so a requested size can be reduced to an AT_MOST
        // limit or replaced by an EXACTLY size.
        int resolvedWidth = resolveSizeAndState(width, widthMeasureSpec, 1);
        int resolvedHeight = resolveSizeAndState(height, heightMeasureSpec, 0);

        setMeasuredDimension(resolvedWidth, resolvedHeight);

        boolean sizeChanged = true;

        if (resolvedWidth == measuredWidth && resolvedHeight == measuredHeight) {
            sizeChanged = false;
        } else {
            measuredWidth = resolvedWidth;
            measuredHeight = resolvedHeight;
        }

        // Reads the shared static connection through this.
        DayOfMonthPalette palette = (DayOfMonthPalette) this.palette.getPalette();

        // prepareForView is the left operand, so it runs on every measure pass; a redraw follows
        // when it returns true or when the resolved size changed.
        if (palette.prepareForView(this, measuredWidth, measuredHeight) || sizeChanged) {
            updateDisplay();
        }
    }

    private void setSelectedState(boolean selected, final boolean updateDisplay) {
        super.setSelected(selected);

        if (updateDisplay) {
            updateDisplay();
        }
    }

    private void setDayInternal(final DateKey dateKey, final boolean updateDisplay) {
        this.dateKey = dateKey;
        // The day number without padding, so day 7 shows as 7.
        dayText = String.valueOf(dateKey.getDay());

        if (updateDisplay) {
            updateDisplay();
        }
    }

    public int getTemporalStatus() {
        return temporalStatus;
    }

    private void setTemporalStatusInternal(final int temporalStatus, final boolean updateDisplay) {
        this.temporalStatus = temporalStatus;

        if (updateDisplay) {
            updateDisplay();
        }
    }

    /**
     * Recomputes everything drawn from the current state and must run after dateKey, dayText and
     * the decorator exist: the paint and text layout, the content description, then the decorator
     * binding and an invalidate.
     */
    private void updateDisplay() {
        DayOfMonthPalette palette = (DayOfMonthPalette) this.palette.getPalette();

        if (!decorator.isClipped()) {
            // Selection outranks temporal status, so a selected past day uses the selected paint.
            if (isSelected()) {
                textPaint = palette.selectedDayPaint;
            } else if (temporalStatus == 0) {
                textPaint = palette.futureDayPaint;
            } else if (temporalStatus == 2) {
                textPaint = palette.pastDayPaint;
            } else {
                textPaint = palette.todayDayPaint;
            }

            // Fills textBounds, which the text centring and the suggested minimum sizes use.
            textPaint.getTextBounds(dayText, 0, dayText.length(), textBounds);

            textWidth = (int) Math.ceil(textPaint.measureText(dayText));
            textHeight = Math.round(textPaint.getFontMetricsInt(null));

            // Centres the text horizontally: a width of 150 with text 30 wide gives 75 - 15 = 60.
            textX = measuredWidth / 2f - (textWidth / (float) 2);
            // Puts the baseline half the glyph height below the centre, so height 150 with bounds
            // 20 tall gives 85 and centres digits that sit on the baseline.
            textY = (measuredHeight / 2f) + (textBounds.height() / 2f);
        } else {
            // Zero text size lets onMeasure size a clipped cell without the text; textPaint and
            // the position keep their last values.
            textWidth = 0;
            textHeight = 0;
        }

        // Built in the default time zone from the stored year, month and day, only to format the
        // description.
        GregorianCalendar calendar = new GregorianCalendar(dateKey.getYear(), dateKey.getMonth(), getDayNumber());
        final String dateDescription = DateFormat.format(palette.datePattern, calendar).toString();
        // The plural form is picked by eventCount, which with the formatted date fills the string,
        // so a day with one event and a day with three get different wording.
        setContentDescription(getContext().getResources().getQuantityString(R.plurals.day_of_month_view_content_description, eventCount, eventCount, dateDescription));

        // Binds after the text position is computed, so the decorator sees this view's current
        // state and size.
        decorator.bind(this);

        invalidate();
    }
}
