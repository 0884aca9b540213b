/*
 * Header strip above a schedule grid: a week-number label beside a row of day tiles, one per grid
 * column, each showing weekday, day of month, an optional lunar date and an event icon. Callers
 * set the first shown day with setDateTarget, the current day with setToday and a highlighted
 * column with setHightlightCol, then call updateTiles. updateTiles walks forward one day per
 * column and styles each tile as past, today or future. adjustTileCount keeps the tile list
 * matched to the grid's column count, and onMeasure sizes the cells from the width left after the
 * margin. Tile clicks reach an OnTileClickListener with the column index and are sent to
 * telemetry.
 */
package com.garrobex.calendar.ui.schedule;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Handler;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garrobex.calendar.CalendarController;
import com.garrobex.calendar.CalendarUtils2;
import com.garrobex.calendar.DateKey;
import com.garrobex.calendar.HomeActivityDeprecated;
import com.garrobex.calendar.R;
import com.garrobex.calendar.settings.holiday.LunarCalendar;
import com.garrobex.calendar.settings.usertimezone.UserTimezone;
import com.garrobex.calendar.telemetry.TelemetryUtils;
import com.garrobex.calendar.ui.schedule.tiles.ScheduleUtils;
import com.garrobex.theme.ThemeManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class WeekHeader extends LinearLayout {
  /**
   * This key is static, so every instance shares it as scratch. updateTiles overwrites its year,
   * month and day for each column before the lunar lookup, so its starting value is not used
   * there.
   */
  private static final DateKey sampleDateKey = new DateKey(2017, 2, 29);
  private final int dayHeaderHeight;
  /**
   * Both text sizes are pixel values from getDimension, which is why updateTiles applies them with
   * COMPLEX_UNIT_PX.
   */
  private final float dayNumTextSize;
  private final float lunarTextSize;
  private TextView weekOrdinalLabel;
  private GridLayout tileLayout;

  private String weekNumberFormat;
  private String dayOfMonthPattern;
  private String dayOfWeekPattern;
  private int weekNumber;
  private List<DayOfWeekTile> tiles;
  private GregorianCalendar dateTarget;
  /**
   * Julian day of dateTarget, set in setDateTarget. A click on the week label uses it as the start
   * of the range it posts.
   */
  private int firstJulianDay;
  /**
   * -1 means no column is highlighted, because column indexes start at 0.
   */
  private int highlightCol;
  private GregorianCalendar today;
  private OnTileClickListener tileClickListener;
  private DayClickListener tileClickHandler;
  /**
   * Column of the tile showing today after the last updateTiles, or -1 when today is outside the
   * shown days.
   */
  private int todayCol;
  private int todayHighlightColor;
  private int dayHeaderBackgroundColor;
  private int leftMargin;
  private boolean smallMode;
  private boolean showLunar;

  public WeekHeader(Context context) {
    this(context, null);
  }

  public WeekHeader(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public WeekHeader(Context context, AttributeSet attrs, int defStyleAttr) {
    this(context, attrs, defStyleAttr, 0);
  }

  public WeekHeader(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
    super(context, attrs, defStyleAttr, defStyleRes);

    Resources res = context.getResources();

    Locale locale = Locale.getDefault();

    LayoutInflater.from(context).inflate(R.layout.week_header, this);

    dayHeaderHeight = (int) res.getDimension(R.dimen.day_header_height);

    dayNumTextSize = res.getDimension(R.dimen.day_num_text_size);
    lunarTextSize = res.getDimension(R.dimen.day_of_week_tile_lunar_label_text_size);

    tileLayout = (GridLayout) findViewById(R.id.tileLayout);

    weekOrdinalLabel = (TextView) findViewById(R.id.weekOrdinalLabel);
    weekOrdinalLabel.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        final CalendarController controller = CalendarController.getInstance(context);
        // Only view type 2 posts a range; every other view type just flashes the tile grid.
        if (controller.getViewType() == 2) {

          final UserTimezone timezone = UserTimezone.getCurrentOrCreate(context);
          final Time time = new Time(timezone.getId());
          // The start day comes from firstJulianDay in the user's zone. It then takes the current
          // hour and minute from a calendar in the device default zone.
          time.setJulianDay(firstJulianDay);
          final Calendar startTime = new GregorianCalendar(timezone.getTimeZone());
          startTime.setTimeInMillis(time.toMillis(true));

          final Calendar now = new GregorianCalendar();
          startTime.set(Calendar.HOUR_OF_DAY, now.get(Calendar.HOUR_OF_DAY));
          startTime.set(Calendar.MINUTE, now.get(Calendar.MINUTE));

          final Calendar endTime = new GregorianCalendar();
          endTime.setTimeInMillis(startTime.getTimeInMillis());
          // The end is six days after the start, so the range covers seven days. Inside this
          // anonymous listener, the this passed as sender is the listener itself. Event type 32 is
          // the same value that BaseScheduleFragment.handleEvent reacts to.
          endTime.add(Calendar.DATE, 6);
          controller.postFullEvent(this, 32L, -1L, -1L, startTime, endTime,
              null, 3, 2L, null, null);
        } else {
          HomeActivityDeprecated.flashView(tileLayout);
        }
      }
    });

    tiles = new ArrayList<DayOfWeekTile>();
    dateTarget = new GregorianCalendar(UserTimezone.getCurrentOrCreate(context).getTimeZone());
    today = new GregorianCalendar(UserTimezone.getCurrentOrCreate(context).getTimeZone());
    highlightCol = -1;
    todayCol = -1;
    weekNumberFormat = res.getString(R.string.week_number);
    dayOfMonthPattern = DateFormat.getBestDateTimePattern(locale,
        res.getString(R.string.day_of_month_talkback_pattern));

    dayOfWeekPattern = DateFormat.getBestDateTimePattern(locale,
        res.getString(R.string.day_of_week_pattern));
    showLunar = LunarCalendar.isLunarEnabled(context);

    todayHighlightColor = res.getColor(R.color.month_today_highlight_bgcolor);

    dayHeaderBackgroundColor = res.getColor(R.color.day_header_background_color);

    tileClickHandler = new DayClickListener();

    setLeftMargin(res.getDimensionPixelSize(R.dimen.schedule_left_margin));

    // These three calls run last because they read tileLayout, weekOrdinalLabel, the format
    // strings and both calendars set above.
    adjustTileCount();
    setWeekNumber(0);
    updateTiles();
  }

  public void setSmallMode(boolean small) {

    smallMode = small;
    if (smallMode) {
      weekOrdinalLabel.setVisibility(INVISIBLE);
      // getLayoutParams() is null until the header has layout params, so this needs the view to be
      // added or given params first. For example, a 100px header height becomes 40px in small
      // mode.
      getLayoutParams().height = (int) (dayHeaderHeight / 2.5);
    } else {
      weekOrdinalLabel.setVisibility(VISIBLE);
      getLayoutParams().height = dayHeaderHeight;
    }
    updateTiles();
  }

  public void setTileClickListener(OnTileClickListener listener) {
    tileClickListener =
        listener;
  }

  public DayOfWeekTile getTile(int index) {
    return tiles.get(index);
  }

  private void setWeekNumber(int newWeekNumber) {
    weekNumber = newWeekNumber;
    weekOrdinalLabel.setText(String.format(weekNumberFormat, weekNumber));
  }

  /**
   * This does not call updateTiles, so newly added tiles are not filled in until the next refresh.
   */
  public void setNumCols(int numCols) {
    tileLayout.setNumCols(numCols);
    adjustTileCount();
  }

  public void setShowLunarCalendar(boolean shouldShow) {
    // The refresh is skipped when the value does not change.
    if (showLunar != shouldShow) {
      showLunar = shouldShow;
      updateTiles();
    }
  }

  public int getNumCols() {
    return tileLayout.getNumCols();
  }

  /**
   * This only stores the value; tile styling follows on the next updateTiles, as it does for
   * setDateTarget and setHightlightCol.
   */
  public void setToday(long millis) {
    today.setTimeInMillis(millis);
  }

  public long getDateTargetInMillis() {
    return dateTarget.getTimeInMillis();
  }

  public void setDateTarget(long millis) {
    dateTarget.setTimeInMillis(millis);
    firstJulianDay = ScheduleUtils.toJulianDay(dateTarget);
    setWeekNumber(CalendarUtils2.getWeekNumber(millis, getContext()));
  }

  public void setHightlightCol(int col) {
    // A value outside 0 to numCols - 1 matches no column in updateTiles, so nothing is
    // highlighted.
    highlightCol = col;
  }

  public int getHighlightCol() {
    return highlightCol;
  }

  public View getTodayView() {
    // Falls back to the whole grid when today is not among the shown days.
    return todayCol >= 0 ? getTile(todayCol) : tileLayout;
  }
  /**
   * Needs at least numCols tiles in the list, which adjustTileCount provides.
   */
  public void updateTiles() {
    int numCols = getNumCols();
    Context context = getContext();

    todayCol = -1;

    // Cloned so that stepping one day per column leaves dateTarget itself unchanged.
    final GregorianCalendar day = (GregorianCalendar) dateTarget.clone();
    int todayJDay = ScheduleUtils.toJulianDay(today);

    for (int col = 0; col < numCols; col++) {
      DayOfWeekTile container = tiles.get(col);
      TextView dayOfWeekLabel = container.getDayOfWeekLabel();
      TextView lunarLabel = container.getLunarLabel();
      TextView dayOfMonthLabel = container.getDayOfMonthLabel();
      View dayOfMonthTile = container.getDayOfMonthTile();

      sampleDateKey.setYear(day.get(Calendar.YEAR));
      // DateKey receives Calendar's zero-based month unchanged.
      sampleDateKey.setMonth(day.get(Calendar.MONTH));
      sampleDateKey.setDay(day.get(Calendar.DAY_OF_MONTH));

      int dow = day.get(Calendar.DAY_OF_WEEK);
      int dateOfMonth = day.get(Calendar.DAY_OF_MONTH);
      int dayJDay = ScheduleUtils.toJulianDay(day);

      container.setContentDescription(DateFormat.format(dayOfMonthPattern, day));

      if (smallMode) {
        dayOfWeekLabel.setVisibility(GONE);
      } else {

        dayOfWeekLabel.setText(DateFormat.format(dayOfWeekPattern, day));
        // Today takes precedence over the weekend styles, so a Saturday that is today gets the
        // Current style.
        if (dayJDay == todayJDay) {
          dayOfWeekLabel.setTextAppearance(context,
              R.style.TextAppearance_DayOfWeekTile_WeekLabel_Current);
        } else if (dow == Calendar.SATURDAY) {
          dayOfWeekLabel.setTextAppearance(context,
              R.style.TextAppearance_DayOfWeekTile_WeekLabel_Saturday);
        } else if (dow == Calendar.SUNDAY) {
          dayOfWeekLabel.setTextAppearance(context,
              R.style.TextAppearance_DayOfWeekTile_WeekLabel_Sunday);
        } else {
          dayOfWeekLabel.setTextAppearance(context, R.style.TextAppearance_DayOfWeekTile_WeekLabel);
        }
        dayOfWeekLabel.setVisibility(VISIBLE);
      }

      ThemeManager theme = ThemeManager.getInstance(context);
      dayOfMonthLabel.setText(String.valueOf(dateOfMonth));
      // Comparing Julian days instead of millis ignores the time of day, so any moment of today
      // matches today's tile.
      if (dayJDay == todayJDay) {
        dayOfMonthLabel.setTextAppearance(context,
            R.style.TextAppearance_DayOfWeekTile_MonthLabel_Current);
        lunarLabel.setTextColor(theme.getThemeColor(
            context, R.attr.commonui_colourPrimaryBright, R.color.light_colourPrimaryBright));
        todayCol = col;
      } else if (dayJDay < todayJDay) {
        dayOfMonthLabel.setTextAppearance(context,
            R.style.TextAppearance_DayOfWeekTile_MonthLabel);
        lunarLabel.setTextColor(theme.getThemeColor(
            context, R.attr.commonui_textColourSecondary,
            R.color.commonui_light_textColourSecondary));
      } else {
        dayOfMonthLabel.setTextAppearance(context,
            R.style.TextAppearance_DayOfWeekTile_MonthLabel_Future);
        lunarLabel.setTextColor(theme.getThemeColor(
            context, R.attr.commonui_textColourPrimary,
            R.color.commonui_light_textColourPrimary));

      }

      // This runs after the past, today and future styling, so the white text replaces the colors
      // set there. A highlighted today gets todayHighlightColor behind it, other highlighted days
      // get the header background color, and every other tile gets a transparent background (0).
      if (col == highlightCol) {
        dayOfMonthLabel.setTextColor(Color.WHITE);
        lunarLabel.setTextColor(Color.WHITE);
        if (dayJDay == todayJDay) {
          dayOfMonthTile.setBackgroundColor(todayHighlightColor);
        } else {
          dayOfMonthTile.setBackgroundColor(dayHeaderBackgroundColor);
        }
      } else {
        dayOfMonthTile.setBackgroundColor(0);
      }

      if (showLunar) {
        // Looks up the lunar information for the date just written into sampleDateKey.
        lunarLabel.setText(
            LunarCalendar.getDateInfo(context, sampleDateKey,
                LunarCalendar.getCharacterSet(context),
                LunarCalendar.getHolidaySet(context)).getBestLabel(4));
        lunarLabel.setVisibility(VISIBLE);
      } else {
        lunarLabel.setVisibility(GONE);
      }

      if (smallMode) {
        // Small mode divides both sizes by 1.5, for example 24px to 16px. It also hides the event
        // icon and removes the click listener, so small tiles do not report clicks; normal mode
        // restores both.
        dayOfMonthLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, dayNumTextSize / 1.5f);
        lunarLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, lunarTextSize / 1.5f);
        container.getEventIconView().setVisibility(GONE);
        container.setOnClickListener(null);
      } else {
        dayOfMonthLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, dayNumTextSize);
        lunarLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, lunarTextSize);
        container.getEventIconView().setVisibility(VISIBLE);
        container.setOnClickListener(tileClickHandler);
      }

      // add() rolls over month and year, so the last day of a month steps to the first of the
      // next.
      day.add(Calendar.DAY_OF_YEAR, 1);
    }
  }

  public int getFirstJulianDay() {
    return firstJulianDay;
  }

  public void setLeftMargin(int margin) {
    final int marginSpec = MeasureSpec.makeMeasureSpec(margin, MeasureSpec.EXACTLY);
    // Stored for onMeasure, which subtracts it from the width before sizing the cells.
    leftMargin = margin;
    weekOrdinalLabel.getLayoutParams().width = marginSpec;
    weekOrdinalLabel.requestLayout();
  }

  public TextView getEventIcon(int index) {
    return tiles.get(index).getEventIconView();
  }

  public void clearEventIcons() {
    for (DayOfWeekTile tile : tiles) {
      // Clears only the text; the icon's visibility is left to updateTiles.
      tile.getEventIconView().setText("");
    }
  }

  /**
   * Does nothing when the counts already match. When shrinking, it detaches every tile, keeps the
   * first numCols as a subList view of the old list, and re-adds each at its column. When growing,
   * it appends new tiles with wrap-content cell params from column currentCount onward. In both
   * cases each tile's token is set to its column, which DayClickListener reports as the position.
   */
  private void adjustTileCount() {
    int numCols = getNumCols();
    int currentCount = tiles.size();

    if (currentCount > numCols) {
      tileLayout.removeAllViews();

      tiles = tiles.subList(0, numCols);

      for (int col = 0; col < numCols; col++) {
        DayOfWeekTile container = tiles.get(col);
        GridLayout.CellParams layout = (GridLayout.CellParams) container.getLayoutParams();
        layout.column = col;
        layout.row = 0;

        tileLayout.addView(container);
        container.setToken(col);
      }
    } else if (numCols > currentCount) {
      Context context = getContext();
      for (int col = currentCount; col < numCols; col++) {
        DayOfWeekTile container = new DayOfWeekTile(context);
        GridLayout.CellParams layout = new GridLayout.CellParams(
            GridLayout.CellParams.WRAP_CONTENT, GridLayout.CellParams.WRAP_CONTENT);
        layout.column = col;
        layout.row = 0;
        tiles.add(container);
        tileLayout.addView(container, layout);
        container.setToken(col);

        container.setOnClickListener(tileClickHandler);
      }
    }
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    int weekLabelWidth = MeasureSpec.getSize(widthMeasureSpec);
    weekLabelWidth -= leftMargin;
    int measuredHeight = MeasureSpec.getSize(heightMeasureSpec);
    // Each cell gets the width left after leftMargin, divided by the column count, minus one
    // pixel, and never less than 1. For example, width 1080, margin 80 and 7 columns give 1000 / 7
    // = 142, so the cell width is 141. Both cell sizes are set before super.onMeasure measures the
    // children.
    tileLayout.setCellWidth(Math.max(1, (weekLabelWidth / getNumCols()) - 1));
    tileLayout.setCellHeight(Math.max(1, measuredHeight));

    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
  }

  private class DayClickListener implements OnClickListener {

    @Override
    public void onClick(View v) {

      // The cast holds because this class attaches the handler only to DayOfWeekTile containers.
      // The token is the column set in adjustTileCount, unboxed from Integer. Telemetry is sent
      // even when no tile listener is set.
      DayOfWeekTile container = (DayOfWeekTile) v;
      if (tileClickListener != null) {
        tileClickListener.onTileClick(container, (Integer) container.getToken());
      }

      CalendarController controller = CalendarController.getInstance(getContext());
      
      Map<String, Object> telemFields = new HashMap<String, Object>();
      telemFields.put("weekNumber", weekNumber);
      telemFields.put("dayOfWeekSelected", container.getDayOfWeekLabel().getText());
      telemFields.put("dayOfMonthSelected", container.getDayOfMonthLabel().getText());


      TelemetryUtils.reportEventWithFieldsAndTarget(TelemetryUtils.TelemetryCategory.BUTTON,
          TelemetryUtils.TelemetryAction.CLICKED, telemFields, "dayPressed",
          TelemetryUtils.TelemetryView.fromCode(controller.getViewType()));
    }

  }

  /**
   * The caller posts this once; each run stores the current time as the header's today and posts
   * itself again, until it is removed from the handler. It does not call updateTiles, so tile
   * styling changes only on the next refresh.
   */
  public static class MidnightRefresher implements Runnable {
    private WeekHeader weekHeader;
    private Handler mHandler;
    private GregorianCalendar today;

    public MidnightRefresher(WeekHeader weekHeader, Handler handler) {
      this.weekHeader = weekHeader;
      // This calendar uses the device default zone, while the header's own today uses the user's
      // zone.
      today = new GregorianCalendar();
      mHandler = handler;
    }

    @Override
    public void run() {
      final long now = System.currentTimeMillis();
      weekHeader.setToday(now);
      today.setTimeInMillis(now);
      // Reschedule for just after the next midnight
      mHandler.postDelayed(this, DateUtils.DAY_IN_MILLIS - ScheduleUtils.toMillisOfDay(today) + 1);
    }
  }

  public interface OnTileClickListener {
    /**
     * position is the tile's column index, taken from its token.
     */
    void onTileClick(DayOfWeekTile tile, int position);
  }

}
