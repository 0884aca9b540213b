/*
 * Loads the colours, dimensions, typefaces and paints that day-of-month cells draw with, and keeps
 * them in one palette object whose package-private fields the views and decorators in this package
 * read directly. The constructor resolves the colours and most sizes once and configures every
 * paint. initResources caches a locale-specific date pattern, and initDrawables loads three text
 * sizes for each of the day, Gregorian and lunar text groups. onSizeModeChanged then pushes the
 * sizes for a SizeMode into all twelve text paints. Until initDrawables runs, the size fields are
 * 0, so any earlier onSizeModeChanged call sets zero text sizes.
 */
package com.garrobex.calendar.ui.oldmonth.dayofmonth;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.text.TextPaint;
import android.text.format.DateFormat;

import com.garrobex.calendar.R;
import com.garrobex.calendar.ui.palette.ViewPalette;

import java.util.Locale;

/**
 * Fields are final and set once in the constructor, except the text sizes, which initDrawables
 * loads, and datePattern, which initResources fills, so readers see fixed colours and brushes but
 * sizes that follow the current SizeMode.
 */
public class DayOfMonthPalette extends ViewPalette {

    // Resource colors
    final int futureColor;
    /**
     * Each of the four state colours goes to the day, Gregorian and lunar text paints of the same
     * state; futureColor, todayColor and pastColor also colour the three circle outline paints.
     */
    final int todayColor;
    final int pastColor;
    final int selectedColor;
    final int busyStartColor;
    final int busyEndColor;
    final int glassColor;

    /**
     * The thermometer and indicator colours are only stored here; no paint in this class is given
     * them, and thermometerArcPaint gets no colour at all.
     */
    final int thermometerEmptyColor;
    final int thermometerFillColor;
    final int thermometerAllDayColor;
    final int busyIndicatorColor;
    final int freeIndicatorColor;
    final int inbetweenIndicatorColor;

    final int unselectedBackgroundColor;
    // Brush sizes
    final int busySquareSize;
    /**
     * These dimensions are read as float pixels and cast to int, which truncates rather than
     * rounds, so a value of 2.75px becomes 2.
     */
    final int busySquareSpacing;
    final int circleOutlineBorder;
    final int circleFilledBorder;
    final int busyContentMargin;
    final int todayCircleOutlineBorder;
    final int todayCircleFilledBorder;
    final int todayContentMargin;
    /**
     * Alpha levels are read as raw integers; Paint.setAlpha expects 0 to 255, and
     * currentEventAlpha is also the starting alpha of eventFillPaint.
     */
    final int currentEventAlpha;
    final int pastEventAlpha;


    /**
     * The two thermometer stroke widths stay floats, unlike the other sizes, so sub-pixel widths
     * survive.
     */
    final float thermometerTimeStrokeWidth;
    final float thermometerAllDayStrokeWidth;

    final int lunarVerticalPadding;
    final int dotHorizontalPadding;
    final int dotVerticalPadding;
    final int barBackgroundColor;
    final int barHorizontalPadding;
    final int barVerticalPadding;


    /**
     * Three sizes per text group let onSizeModeChanged pick one set by mode; all stay 0 until
     * initDrawables loads them.
     */
    private float largeTextSize;
    private float normalTextSize;
    private float smallTextSize;

    private float largeGregTextSize;
    private float normalGregTextSize;
    private float smallGregTextSize;

    private float largeLunarTextSize;
    private float normalLunarTextSize;
    private float smallLunarTextSize;

    // Paints
    final TextPaint futureDayPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    final TextPaint todayDayPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    final TextPaint pastDayPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    final TextPaint selectedDayPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);

    /**
     * These two fill paints get a style and an alpha in the constructor but no colour, so whoever
     * draws with them must set the colour first.
     */
    final Paint todayBusyFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    final Paint eventFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    final Paint futureCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    final Paint todayCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    final Paint pastCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    final Paint thermometerArcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    final Paint busySquarePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    final TextPaint futureGregPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    final TextPaint todayGregPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    final TextPaint pastGregPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    final TextPaint selectedGregPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);

    final TextPaint futureLunarPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    final TextPaint todayLunarPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    final TextPaint pastLunarPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    final TextPaint selectedLunarPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Null until initResources runs; DayOfMonthView.updateDisplay formats each cell's content
     * description with this pattern.
     */
    String datePattern;

    /**
     * Builds every colour and brush in a fixed order: colours first, because the text and circle
     * paints copy them, then typefaces, integer and float sizes, paint styles and stroke widths,
     * and finally the default NORMAL size mode.
     */
    public DayOfMonthPalette(final Context context) {
        super();

        final Resources resources = context.getResources();

        futureColor = ContextCompat.getColor(context, R.color.day_of_month_view_future_day_colour);
        todayColor = ContextCompat.getColor(context, R.color.day_of_month_view_today_day_colour);
        pastColor = ContextCompat.getColor(context, R.color.day_of_month_view_past_day_colour);
        selectedColor = ContextCompat.getColor(context, R.color.day_of_month_view_selected_day_colour);
        busyStartColor = ContextCompat.getColor(context, R.color.decorator_busy_start_colour);
        busyEndColor = ContextCompat.getColor(context, R.color.decorator_busy_end_colour);
        glassColor = ContextCompat.getColor(context, R.color.decorator_glass_colour);
        thermometerEmptyColor = ContextCompat.getColor(context, R.color.circular_thermometer_empty_colour);
        thermometerFillColor = ContextCompat.getColor(context, R.color.circular_thermometer_fill_colour);
        thermometerAllDayColor = ContextCompat.getColor(context, R.color.circular_thermometer_all_day_colour);
        busyIndicatorColor = ContextCompat.getColor(context, R.color.indicator_busy_colour);
        freeIndicatorColor = ContextCompat.getColor(context, R.color.indicator_free_colour);
        inbetweenIndicatorColor = ContextCompat.getColor(context, R.color.indicator_inbetween_colour);
        unselectedBackgroundColor = ContextCompat.getColor(context, R.color.day_of_month_view_unselected_day_bg_colour);

        // Intialize TextPaints
        futureDayPaint.setColor(futureColor);
        todayDayPaint.setColor(todayColor);
        pastDayPaint.setColor(pastColor);
        selectedDayPaint.setColor(selectedColor);

        futureGregPaint.setColor(futureColor);
        todayGregPaint.setColor(todayColor);
        pastGregPaint.setColor(pastColor);
        selectedGregPaint.setColor(selectedColor);

        futureLunarPaint.setColor(futureColor);
        todayLunarPaint.setColor(todayColor);
        pastLunarPaint.setColor(pastColor);
        selectedLunarPaint.setColor(selectedColor);

        // The regular typeface is created by family name from a string resource; past paints reuse
        // it and selected paints reuse today's bold default, so only colour tells future from past
        // and today from selected.
        Typeface futureTF = Typeface.create(context.getString(R.string.week_header_font), Typeface.NORMAL);
        Typeface todayTF = Typeface.DEFAULT_BOLD;

        futureDayPaint.setTypeface(futureTF);
        todayDayPaint.setTypeface(todayTF);
        pastDayPaint.setTypeface(futureTF);
        selectedDayPaint.setTypeface(todayTF);

        futureGregPaint.setTypeface(futureTF);
        todayGregPaint.setTypeface(todayTF);
        pastGregPaint.setTypeface(futureTF);
        selectedGregPaint.setTypeface(todayTF);

        futureLunarPaint.setTypeface(futureTF);
        todayLunarPaint.setTypeface(todayTF);
        pastLunarPaint.setTypeface(futureTF);
        selectedLunarPaint.setTypeface(todayTF);

        // Style-ized integers
        busySquareSize = (int) resources.getDimension(R.dimen.busyness_indicator_square_dimension);
        // Spacing between busy squares, truncated like busySquareSize.
        busySquareSpacing = (int) resources.getDimension(R.dimen.busyness_indicator_square_spacing);

        circleOutlineBorder = (int) resources.getDimension(R.dimen.day_of_month_view_circle_outline_border);
        circleFilledBorder = (int) resources.getDimension(R.dimen.day_of_month_view_circle_filled_border);
        busyContentMargin = (int) resources.getDimension(R.dimen.busyness_indicator_content_bounds_margin);

        todayCircleOutlineBorder = (int) resources.getDimension(R.dimen.day_of_month_view_today_circle_outline_border);
        todayCircleFilledBorder = (int) resources.getDimension(R.dimen.day_of_month_view_today_circle_filled_border);
        todayContentMargin = (int) resources.getDimension(R.dimen.busyness_indicator_today_content_bounds_margin);

        // Read with getInteger, not getDimension, because these are plain alpha levels, not pixel
        // sizes.
        currentEventAlpha = resources.getInteger(R.integer.current_and_future_event_alpha_level);
        pastEventAlpha = resources.getInteger(R.integer.past_event_alpha_level);

        // Style sized floats
        thermometerTimeStrokeWidth = resources.getDimension(R.dimen.circular_thermometer_time_of_day_stroke_width);
        thermometerAllDayStrokeWidth = resources.getDimension(R.dimen.circular_thermometer_all_day_stroke_width);

        // Brush Sliders
        todayBusyFillPaint.setStrokeCap(Paint.Cap.BUTT);
        // Both fill paints use a butt cap and the FILL style, so shapes drawn with them are
        // filled.
        todayBusyFillPaint.setStyle(Paint.Style.FILL);

        eventFillPaint.setStrokeCap(Paint.Cap.BUTT);
        eventFillPaint.setStyle(Paint.Style.FILL);

        futureCirclePaint.setStrokeCap(Paint.Cap.BUTT);
        futureCirclePaint.setStyle(Paint.Style.STROKE);
        futureCirclePaint.setColor(futureColor);

        todayCirclePaint.setStrokeCap(Paint.Cap.BUTT);
        todayCirclePaint.setStyle(Paint.Style.STROKE);
        todayCirclePaint.setColor(todayColor);

        pastCirclePaint.setStrokeCap(Paint.Cap.BUTT);
        pastCirclePaint.setStyle(Paint.Style.STROKE);
        pastCirclePaint.setColor(pastColor);

        thermometerArcPaint.setStyle(Paint.Style.STROKE);
        // The arc stroke width comes from its own dimension, separate from
        // thermometerTimeStrokeWidth and thermometerAllDayStrokeWidth.
        thermometerArcPaint.setStrokeWidth(resources.getDimension(R.dimen.busyness_indicator_arc_stroke_width));
        thermometerArcPaint.setStrokeCap(Paint.Cap.BUTT);

        // The stroke width equals the side of a busy square, busySquareSize.
        busySquarePaint.setStrokeWidth(busySquareSize);

        // Circle stroke widths are truncated to whole pixels before use; future and past circles
        // share circleStrokeWidth, while today's circle gets its own width.
        int circleStrokeWidth = (int) resources.getDimension(R.dimen.day_of_month_view_circle_stroke_width);
        int todayCircleStrokeWidth = (int) resources.getDimension(R.dimen.day_of_month_view_today_circle_stroke_width);

        // todayBusyFillPaint takes its alpha from a separate resource once here, while
        // eventFillPaint starts at currentEventAlpha.
        todayBusyFillPaint.setAlpha(resources.getInteger(R.integer.busyness_indicator_today_unselected_alpha_level));
        eventFillPaint.setAlpha(this.currentEventAlpha);

        futureCirclePaint.setStrokeWidth(circleStrokeWidth);
        todayCirclePaint.setStrokeWidth(todayCircleStrokeWidth);
        pastCirclePaint.setStrokeWidth(circleStrokeWidth);

        lunarVerticalPadding = (int) resources.getDimension(R.dimen.lunar_decorator_vertical_padding);
        dotHorizontalPadding = (int) resources.getDimension(R.dimen.dot_decorator_horizontal_padding);
        dotVerticalPadding = (int) resources.getDimension(R.dimen.dot_decorator_vertical_padding);

        barBackgroundColor = ContextCompat.getColor(context, R.color.bar_decorator_background_colour);
        barHorizontalPadding = (int) resources.getDimension(R.dimen.bar_decorator_horizontal_padding);
        barVerticalPadding = (int) resources.getDimension(R.dimen.bar_decorator_vertical_padding);

        // NORMAL is the starting mode; the text size fields are still 0 at this point.
        setSizeMode(SizeMode.NORMAL);
    }

    /**
     * Resolves the best pattern for the device's default locale from a skeleton resource, so the
     * field order and separators follow that locale; the pattern keeps the locale in force when
     * this runs.
     */
    @Override
    public void initResources(final Context context) {
        // Cache the date pattern for future use
        datePattern = DateFormat.getBestDateTimePattern(Locale.getDefault(), context.getString(R.string.day_of_month_view_date_format_skeleton));
    }

    /**
     * Loads all nine text sizes and then reapplies the current size mode, so the text paints
     * receive real sizes even if a mode was set while the fields were still 0.
     */
    @Override
    protected void initDrawables(final Context context) {
        final Resources resources = context.getResources();

        largeTextSize = resources.getDimension(R.dimen.day_of_month_view_large_text_size);
        normalTextSize = resources.getDimension(R.dimen.day_of_month_view_normal_text_size);
        smallTextSize = resources.getDimension(R.dimen.day_of_month_view_small_text_size);

        largeGregTextSize = resources.getDimension(R.dimen.lunar_decorator_large_greg_text_size);
        normalGregTextSize = resources.getDimension(R.dimen.lunar_decorator_normal_greg_text_size);
        smallGregTextSize = resources.getDimension(R.dimen.lunar_decorator_small_greg_text_size);

        largeLunarTextSize = resources.getDimension(R.dimen.lunar_decorator_large_lunar_text_size);
        normalLunarTextSize = resources.getDimension(R.dimen.lunar_decorator_normal_lunar_text_size);
        smallLunarTextSize = resources.getDimension(R.dimen.lunar_decorator_small_lunar_text_size);

        onSizeModeChanged(getSizeMode());
    }

    /**
     * LARGE gives 400 and NORMAL 150; SMALL and any other mode fall to the default branch and give
     * 0.
     */
    @Override
    protected int getWidth(final SizeMode sizeMode) {
        switch (sizeMode) {
            case LARGE:
                return 400;
            case NORMAL:
                return 150;
            default:
                return 0;
        }
    }

    @Override
    protected int getHeight(final SizeMode sizeMode) {
        // The height is 0 for every size mode.
        return 0;
    }

    /**
     * SMALL and LARGE pick their own sizes, and NORMAL or any other mode uses the normal sizes;
     * within each text group, all four state paints get the same size, so switching a cell's state
     * never changes its text size.
     */
    @Override
    protected void onSizeModeChanged(final SizeMode sizeMode) {
        float layoutText;
        float layoutGreg;
        float layoutLunar;

        switch (sizeMode) {
            case SMALL:
                layoutText = smallTextSize;
                layoutGreg = smallGregTextSize;
                layoutLunar = smallLunarTextSize;
                break;
            case LARGE:
                layoutText = largeTextSize;
                layoutGreg = largeGregTextSize;
                layoutLunar = largeLunarTextSize;
                break;
            case NORMAL:
            default:
                layoutText = normalTextSize;
                layoutGreg = normalGregTextSize;
                layoutLunar = normalLunarTextSize;
                break;
        }

        futureDayPaint.setTextSize(layoutText);
        todayDayPaint.setTextSize(layoutText);
        pastDayPaint.setTextSize(layoutText);
        selectedDayPaint.setTextSize(layoutText);

        futureGregPaint.setTextSize(layoutGreg);
        todayGregPaint.setTextSize(layoutGreg);
        pastGregPaint.setTextSize(layoutGreg);
        selectedGregPaint.setTextSize(layoutGreg);

        futureLunarPaint.setTextSize(layoutLunar);
        todayLunarPaint.setTextSize(layoutLunar);
        pastLunarPaint.setTextSize(layoutLunar);
        selectedLunarPaint.setTextSize(layoutLunar);
    }


}
