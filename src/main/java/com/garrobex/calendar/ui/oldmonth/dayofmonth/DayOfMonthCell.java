/*
 * Draws one calendar day as a filled, framed box holding the day number, a lunar label under it
 * and a row of event markers under that. applyStyle picks paints from the palette by temporal
 * status and selection, and it precomputes every text and marker position. updateInstances
 * collects distinct event colors and the marker row's total width. draw only reads these fields,
 * so both methods must have run before it. Timed events become round dots and all-day events
 * become squares, centered together as one row.
 */
package com.garrobex.calendar.ui.oldmonth.dayofmonth;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextPaint;

import com.garrobex.calendar.DateKey;
import com.garrobex.calendar.dataloader.cache.instances.DailyInstances;
import com.garrobex.calendar.entity.instance.AbstractInstance;
import com.garrobex.calendar.settings.holiday.LunarCalendar;
import com.garrobex.calendar.settings.holiday.LunarDateInfo;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Represents a single day cell in a month view.
 *
 * <p>
 * A day cell consists of a day of month value, a lunar label below it and a
 * row of event markers below the label: dots for timed events and squares for
 * all-day events. All three are centered horizontally.
 * </p>
 */
public class DayOfMonthCell extends DayDecorator {

    /**
     * Settings value passed to the lunar label lookup.
     */
    public static String settingsGroup;

    /**
     * Settings value passed to the lunar label lookup.
     */
    public static String settingsKey;

    // Text drawing.
    private LunarDateInfo dayLabelProvider;
    private Paint fillPaint;
    private Paint framePaint;
    private TextPaint dayTextPaint;
    private TextPaint labelPaint;
    /**
     * Baselines set in applyStyle; the day text and the label are centered horizontally using
     * their measured widths rounded up.
     */
    private float dayTextX;
    private float dayTextY;
    private float labelX;
    private float labelY;
    private Rect textBounds = new Rect();

    // Drawing circles and rectangles.
    private int dotAlpha;
    /**
     * Vertical center of the marker row, set in applyStyle.
     */
    private float dotsY;
    /**
     * Total marker row width, set in updateInstances and used by draw to center the row.
     */
    private float dotsWidth;
    private Paint dotPaint;
    /**
     * Insertion-ordered sets, so a repeated color collapses to one marker and markers keep the
     * order in which the instances arrived.
     */
    private Set<Integer> allDayColors = new LinkedHashSet<>();
    private Set<Integer> timedColors = new LinkedHashSet<>();

    @Override
    public void updateInstances(DailyInstances instances) {
        allDayColors.clear();
        timedColors.clear();

        if (instances != null) {
            // index counts instances, not colors, so six instances that share colors can yield
            // fewer than six markers.
            int index = 0;
            for (AbstractInstance instance : instances.getInstances(true)) {
                if (instance.isAllDay()) {
                    allDayColors.add(instance.getEffectiveColour());
                } else {
                    timedColors.add(instance.getEffectiveColour());
                }
                index++;
                // Only the first six instances are looked at.
                if (index == 6) {
                    break;
                }
            }
        }

        // Pre-calculate the dotsWidth.
        int allDayColorsCount = allDayColors.size();
        int timedColorsCount = timedColors.size();
        // Squares are 15 wide and dots 14 (radius 7), with a 7 gap between neighbours and none
        // after the last; e.g. 2 timed and 1 all-day color give 15 + 28 + 2*7 = 57. With no colors
        // the result is unused, because draw skips the row.
        dotsWidth = allDayColorsCount * 15 + timedColorsCount * 14 +
                (allDayColorsCount + timedColorsCount - 1) * 7;
    }

    @Override
    public Bundle onSaveInstanceState() {
        // No per-cell state is saved; the drawing fields come from applyStyle and updateInstances.
        return null;
    }

    @Override
    public void onRestoreInstanceState(Bundle state) {

    }

    @Override
    public void draw(Canvas canvas) {
        final int contentWidth = getViewSize();
        final int contentHeight = getContentHeight();

        // Draw the background.
        canvas.drawRect(0, 0, contentWidth, contentHeight, fillPaint);

        // Draw the frame.
        canvas.drawRect(0, 0, contentWidth, contentHeight, framePaint);

        // Draw day of month.
        canvas.drawText(String.valueOf(getDateKey().getDay()), dayTextX, dayTextY, dayTextPaint);

        // Draw lunar label.
        canvas.drawText(dayLabelProvider.getBestLabel(4), labelX, labelY, labelPaint);

        // Draw instance dots and rectangles.
        boolean isSelected = isSelected();
        // When selected, every marker takes selectedColor's RGB, otherwise its own event color;
        // either way setARGB replaces the alpha with dotAlpha.
        int selectedColor = getStyle().selectedColor;
        // The start x centers the row; e.g. a 100-wide cell with dotsWidth 57 starts at x = 21.5.
        if (!allDayColors.isEmpty() || !timedColors.isEmpty()) {
            // Use same padding for dots and rectangles.
            float x = (contentWidth - dotsWidth) / 2f;

            // Draw timed event dots.
            for (Integer color : timedColors) {
                if (isSelected) {
                    dotPaint.setARGB(dotAlpha, Color.red(selectedColor), Color.green(selectedColor), Color.blue(selectedColor));
                } else {
                    dotPaint.setARGB(dotAlpha, Color.red(color), Color.green(color), Color.blue(color));
                }
                // The dot's center is 7 past x; x then advances by the diameter plus the gap, 21.
                canvas.drawCircle(x + 7, dotsY, 7, dotPaint);
                x += 7 + 14;
            }

            // Draw all-day event rectangles.
            for (Integer color : allDayColors) {
                if (isSelected) {
                    dotPaint.setARGB(dotAlpha, Color.red(selectedColor), Color.green(selectedColor), Color.blue(selectedColor));
                } else {
                    dotPaint.setARGB(dotAlpha, Color.red(color), Color.green(color), Color.blue(color));
                }
                canvas.drawRect(x, dotsY - 7.5f, x + 15, dotsY + 7.5f, dotPaint);
                // Square width 15 plus the 7 gap, matching the sums used for dotsWidth.
                x += 15 + 7;
            }
        }
    }

    @Override
    protected boolean isClipped() {
        return true;
    }

    @Override
    protected void applyStyle(Context context) {
        DayOfMonthPalette style = getStyle();
        DateKey dateKey = getDateKey();
        String dayText = String.valueOf(dateKey.getDay());

        // The lunar lookup reruns only when a context and both static settings are present;
        // otherwise the earlier provider stays in use, and the label measurement below needs one
        // to exist.
        if (context != null && settingsGroup != null && settingsKey != null) {
            dayLabelProvider = LunarCalendar.getDateInfo(context, dateKey, settingsGroup, settingsKey);
        }

        int status = getTemporalStatus();
        boolean isSelected = isSelected();
        // Status 2 uses the past paints, 1 the today paints and 0 the future paints. Selection
        // swaps in the selected text paints and a per-status background color. Any other status
        // leaves every paint and dotAlpha from the previous call.
        switch (status) {
            case 2:
                framePaint = style.pastCirclePaint;
                if (!isSelected) {
                    fillPaint = style.todayBusyFillPaint;
                    fillPaint.setColor(style.unselectedBackgroundColor);
                    dayTextPaint = style.pastGregPaint;
                    labelPaint = style.pastLunarPaint;
                    // past selection cells show a less visible schedule
                    dotAlpha = style.pastEventAlpha;
                } else {
                    fillPaint = style.eventFillPaint;
                    fillPaint.setColor(style.pastColor);
                    dayTextPaint = style.selectedGregPaint;
                    labelPaint = style.selectedLunarPaint;
                    // past selection cells match other selections:
                    dotAlpha = style.currentEventAlpha;
                }
                break;
            case 1:
                framePaint = style.todayCirclePaint;
                dotAlpha = style.currentEventAlpha;
                if (!isSelected) {
                    fillPaint = style.todayBusyFillPaint;
                    fillPaint.setColor(style.unselectedBackgroundColor);
                    dayTextPaint = style.todayGregPaint;
                    labelPaint = style.todayLunarPaint;
                } else {
                    fillPaint = style.eventFillPaint;
                    fillPaint.setColor(style.todayColor);
                    dayTextPaint = style.selectedGregPaint;
                    labelPaint = style.selectedLunarPaint;
                }
                break;
            case 0:
                framePaint = style.futureCirclePaint;
                dotAlpha = style.currentEventAlpha;
                if (!isSelected) {
                    fillPaint = style.todayBusyFillPaint;
                    fillPaint.setColor(style.unselectedBackgroundColor);
                    dayTextPaint = style.futureGregPaint;
                    labelPaint = style.futureLunarPaint;
                } else {
                    fillPaint = style.eventFillPaint;
                    fillPaint.setColor(style.futureColor);
                    dayTextPaint = style.selectedGregPaint;
                    labelPaint = style.selectedLunarPaint;
                }
                break;
            default:
                // Don't set anything - programming error!
                break;
        }

        // Measure text bounds of day of month text.
        dayTextPaint.getTextBounds(dayText, 0, dayText.length(), textBounds);
        // Width comes from measureText rounded up, and height from the tight bounds in textBounds,
        // which is reused for both strings.
        float gregWidth = (float) Math.ceil(dayTextPaint.measureText(dayText));
        float gregHeight = textBounds.height();

        // Measure text bounds of lunar month text.
        String label = dayLabelProvider.getBestLabel(4);
        // Uses the same getBestLabel(4) argument as draw, so the measured label is the one drawn.
        labelPaint.getTextBounds(label, 0, label.length(), textBounds);
        float lunarWidth = (float) Math.ceil(labelPaint.measureText(label));
        float lunarHeight = textBounds.height();

        // Calculate the layout.
        final int viewWidth = getViewSize();
        int lunarMonthVerticalOffset = style.lunarVerticalPadding;
        float x = (viewWidth - gregWidth) / 2f;
        // The day number's baseline sits its text height below the top padding.
        float y = lunarMonthVerticalOffset + gregHeight;
        // The height left after the day text, the label and 15 for the marker row is split into
        // three equal gaps. E.g. content height 100, padding 10, day height 20 and label height 12
        // give y = 30, spacer = (100 - 30 - 12 - 15) / 3 ≈ 14.33, labelY ≈ 56.33 and dotsY ≈
        // 85.67. That leaves one spacer below the marker center.
        float spacer = (getContentHeight() - y - lunarHeight - 15) / 3f;
        dayTextX = x;
        dayTextY = y;
        x = (viewWidth - lunarWidth) / 2f;
        y = dayTextY + spacer + lunarHeight;
        labelX = x;
        labelY = y;
        y = labelY + spacer + 15;
        dotsY = y;
    }
}
