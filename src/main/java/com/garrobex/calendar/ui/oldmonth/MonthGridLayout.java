package com.garrobex.calendar.ui.oldmonth;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.GridLayout;
import android.widget.TextView;

import com.garrobex.calendar.DateKey;
import com.garrobex.calendar.Preferences;
import com.garrobex.calendar.R;
import com.garrobex.calendar.Styleables;
import com.garrobex.calendar.dataloader.cache.instances.AbstractInstanceCache;
import com.garrobex.calendar.ui.oldmonth.dayofmonth.DayOfMonthView;
import com.garrobex.calendar.ui.palette.ViewPaletteConnection;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MonthGridLayout extends GridLayout implements View.OnClickListener,
    View.OnLongClickListener {
  public enum SavedStateKey {
    SUPERSTATE, YEAR, MONTH, FIRST_DAY_OF_WEEK, HEADER_TEXT, HEADER_COLOUR, CHILDSTATE, AGENDA_TRIGGER
  };

  public MonthGridLayout(final Context context) {
    this(context, null);
  }

  public MonthGridLayout(final Context context, final AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public MonthGridLayout(final Context context, final AttributeSet attrs, final int defStyle) {
    this(context, attrs, defStyle, 0);
  }

  public MonthGridLayout(final Context context, final AttributeSet attrs, final int defStyleAttr,
      final int defStyleRes) {
    super(context, attrs, defStyleAttr, defStyleRes);
    if (paletteStyle == null) {
      paletteStyle = ViewPaletteConnection.newInstance(context, MonthGridStyle.class);
    }
    // move numbers to left
    setLayoutDirection(LAYOUT_DIRECTION_LTR);
    setColumnCount(7);
    headerView = (TextView) LayoutInflater.from(context).inflate(R.layout.month_layout_header,
        this, false);
    addView(headerView, new GridLayout.LayoutParams(GridLayout.spec(0), GridLayout.spec(0, 7)));
    DayOfMonthView dayView;
    int i = 0;
    int row = 1;
    List<DayOfMonthView> currentRow = new ArrayList<DayOfMonthView>(7);
    // 6 rows of 7 cover any month: at most 6 leading blanks plus 31 days is 37 cells out of 42.
    while (i < 6 * 7) {
      dayView = new DayOfMonthView(context);
      dayView.setOnClickListener(this);
      dayView.setOnLongClickListener(this);
      dayViews.add(dayView);
      currentRow.add(dayView);
      // This stores the grid row, 1..6, because row 0 is the header. dayRows index is row - 1.
      dayIndexes.put(dayView, row);
      addView(dayView, new GridLayout.LayoutParams(GridLayout.spec(row), GridLayout.spec(i % 7)));
      i++;
      if (i % 7 == 0) {
        dayRows.add(currentRow);
        currentRow = new ArrayList<DayOfMonthView>(7);
        row++;
      }
    }
    // add any stragglers (there shouldn't be any)
    if (!currentRow.isEmpty()) {
      dayRows.add(currentRow);
    }
    agendaView = new InlineAgendaView(context);
    int year = calendar.get(Calendar.YEAR);
    int month = calendar.get(Calendar.MONTH);
    if (attrs != null) {
      final TypedArray styled = context.obtainStyledAttributes(attrs,
          Styleables.Styleable.MonthLayoutDeprecated);
      // Styled months are ONE-BASED, while the calendar's months are ZERO-BASED.
      // Convert them right here.
      // attribute indices: 0 = month, 1 = year, 2 = first day of week
      year = styled.getInt(1, year);
      // The attribute is one-based. A value of 3 becomes Calendar.MARCH (2). The default is month
      // + 1, so month is unchanged when the attribute is absent.
      month = styled.getInt(0, month + 1) - 1;
      calendar.setFirstDayOfWeek(styled.getInt(2, calendar.getFirstDayOfWeek()));
      styled.recycle();
    }
    final GregorianCalendar now = new GregorianCalendar();
    todayYear = now.get(Calendar.YEAR);
    todayMonth = now.get(Calendar.MONTH);
    todayDay = now.get(Calendar.DATE);
    // This runs after the styled first-day attribute, so the preference is the value that takes
    // effect.
    calendar.setFirstDayOfWeek(Preferences.getFirstDayOfWeek(context));
    setYearAndMonth(year, month);
  }

  public void setYearAndMonth(final int year, final int month) {
    // cache the set Y/M and populate the grid accordingly
    calendar.set(Calendar.YEAR, year);
    calendar.set(Calendar.MONTH, month);
    // Setting DATE before any get keeps the lenient calendar from rolling over. Without it, 31
    // January moved to February would resolve to 3 March. It also makes DAY_OF_WEEK in refreshDays
    // give the weekday of the 1st.
    calendar.set(Calendar.DATE, 1);
    this.month = month;
    this.year = year;
    refreshDays();
  }

  /**
   * Only the header and temporal marks are refreshed; day bindings stay as they are.
   */
  public void setToday(final GregorianCalendar now) {
    todayYear = now.get(Calendar.YEAR);
    todayMonth = now.get(Calendar.MONTH);
    todayDay = now.get(Calendar.DATE);
    updateHeader();
  }

  /**
   * Sets the click listener of every day cell, replacing this layout as their listener.
   */
  public void setChildOnClickListener(final OnClickListener listener) {
    for (final DayOfMonthView v : dayViews) {
      v.setOnClickListener(listener);
    }
  }

  public void setChildOnLongClickListener(final OnLongClickListener listener) {
    for (final DayOfMonthView v : dayViews) {
      v.setOnLongClickListener(listener);
    }
  }

  public int getYear() {
    return calendar.get(Calendar.YEAR);
  }

  public int getMonth() {
    return calendar.get(Calendar.MONTH);
  }

  /**
   * Pass a cache from which visible child DayOfMonthViews fetch their events for their day.
   * Events can be null, in which case the children are cleared.
   */
  public void setEvents(final AbstractInstanceCache events) {
    this.events = events;
    for (final DayOfMonthView child : dayViews) {
      if (child.getVisibility() == View.VISIBLE) {
        if (events == null) {
          child.setEvents(null);
          continue;
        }
        child.setEvents(
            events.getDailyInstances(new DateKey(year, month, child.getDayNumber())));
      }
    }
    if (agendaTrigger != null) {
      final GregorianCalendar date = new GregorianCalendar(getYear(), getMonth(),
          agendaTrigger.getDayNumber());
      ((InlineAgendaView) agendaView).bindDate(date, this.events);
    }
  }

  /**
   * Three cases while the agenda is open. If a different cell in the trigger's own row is picked,
   * the agenda is rebound in place. If the trigger itself is picked, the agenda closes. Anything
   * else closes it and reopens it under the new row. view must be one of this layout's cells, or
   * the row lookup unboxes null.
   */
  public void onDayViewSelected(final DayOfMonthView view) {
    // figure out which row these are in
    final int row = dayIndexes.get(view);
    // optimizations for toggling with the same view in the same month
    if (agendaView.getParent() != null) {
      if (agendaTrigger != view && agendaRow == row + 1) {
        // need to update expanded views ASAP
        final GregorianCalendar date = new GregorianCalendar(getYear(), getMonth(),
            view.getDayNumber());
        agendaTrigger = view;
        ((InlineAgendaView) agendaView).bindDate(date, events);
        if (!view.isSelected()) {
          // Clears every cell through the override below.
          this.setSelected(false); // deselect any other cell
          view.setSelected(true);
        }
        return;
      }
      final DayOfMonthView oldAgendaTrigger = agendaTrigger;
      // agenda was shown, so get rid of it before continuing
      hideAgenda(true);
      if (view == oldAgendaTrigger) {
        return;
      }
      oldAgendaTrigger.setSelected(false);
    }
    agendaTrigger = view;
    // add one because the agenda is to be added below the chosen row
    showAgendaAtRow(row + 1, true);
  }

  /**
   * Returns null when no cell shows that day.
   */
  public DayOfMonthView selectDay(final int dayNumber) {
    DayOfMonthView sel = null;
    for (final DayOfMonthView d : dayViews) {
      if (d.getDayNumber() == dayNumber) {
        onDayViewSelected(d);
        sel = d;
        break;
      }
    }
    return sel;
  }

  public void dismissAgenda() {
    setSelected(false);
    if (agendaView != null && agendaView.getParent() != null) {
      hideAgenda(false);
    }
  }

  public boolean isAgendaShown() {
    return agendaView.getParent() != null;
  }

  /**
   * Returns the cell of the day after the current agenda trigger within this month, or the cell of
   * the first day if no agenda trigger is set.
   *
   * @return The next cell, or null if the trigger is the last day of the month.
   */
  public DayOfMonthView getNextAgendaTrigger() {
    if (agendaTrigger == null) {
      // show the agenda beneath the first day of the month
      for (final DayOfMonthView v : dayViews) {
        if (v.getDayNumber() == 1) {
          return v;
        }
      }
      return null;
    }
    final int num = agendaTrigger.getDayNumber();
    final GregorianCalendar daysInMonth = new GregorianCalendar(getYear(), getMonth(), num);
    final int max = daysInMonth.getActualMaximum(Calendar.DAY_OF_MONTH);
    if (num < max) {
      final int len = dayViews.size();
      for (int i = 0; i < len; i++) {
        if (dayViews.get(i) == agendaTrigger) {
          // i + 1 exists because num < max means the trigger is not the last day, and real days
          // sit in consecutive cells.
          return dayViews.get(i + 1);
        }
      }
    }
    return null;
  }

  public DayOfMonthView getPreviousAgendaTrigger() {
    if (agendaTrigger == null) {
      // show the agenda beneath the last day of the month
      final GregorianCalendar targetMonth = new GregorianCalendar(getYear(), getMonth(), 1);
      final int max = targetMonth.getActualMaximum(Calendar.DAY_OF_MONTH);
      for (final DayOfMonthView v : dayViews) {
        if (v.getDayNumber() == max) {
          return v;
        }
      }
      return null;
    }
    final int num = agendaTrigger.getDayNumber();
    if (num > 1) { // don't go into previous months
      final int len = dayViews.size();
      for (int i = 0; i < len; i++) {
        if (dayViews.get(i) == agendaTrigger) {
          // num > 1 means the cell before the trigger holds day num - 1.
          return dayViews.get(i - 1);
        }
      }
    }
    return null;
  }

  @Override
  public void setSelected(final boolean selected) {
    super.setSelected(selected);
    if (!selected) {
      for (final DayOfMonthView d : dayViews) {
        if (d.isSelected()) {
          d.setSelected(false);
        }
      }
    }
  }

  /**
   * Left empty so that selecting the layout does not select every cell. Deselection is pushed to
   * the cells by setSelected instead.
   */
  @Override
  public void dispatchSetSelected(final boolean selected) {
  }

  /**
   * The prior state is read before clearing, so a second tap on a selected cell deselects it.
   */
  @Override
  public void onClick(final View v) {
    if (v instanceof DayOfMonthView) {
      final boolean selected = v.isSelected();
      setSelected(false);
      v.setSelected(!selected);
    }
  }

  /**
   * Returns true so no plain click follows the long press.
   */
  @Override
  public boolean onLongClick(final View v) {
    if (v instanceof DayOfMonthView) {
      ((DayOfMonthView) v).onClick(v);
    }
    return true;
  }

  /**
   * Keys are enum names, and cell states use CHILDSTATE0..CHILDSTATE41. The agenda trigger is
   * saved as a cell index, not a day.
   */
  @Override
  public Parcelable onSaveInstanceState() {
    final Bundle state = new Bundle();
    state.putParcelable(String.valueOf(SavedStateKey.SUPERSTATE), super.onSaveInstanceState());
    // save the month year, first day of week and header
    state.putInt(String.valueOf(SavedStateKey.YEAR), getYear());
    state.putInt(String.valueOf(SavedStateKey.MONTH), getMonth());
    state.putInt(String.valueOf(SavedStateKey.FIRST_DAY_OF_WEEK), calendar.getFirstDayOfWeek());
    state.putString(String.valueOf(SavedStateKey.HEADER_TEXT), headerView.getText().toString());
    state.putInt(String.valueOf(SavedStateKey.HEADER_COLOUR), headerView.getTextColors()
        .getDefaultColor());
    // save child states too
    Parcelable childState;
    for (int i = 0, count = dayViews.size(); i < count; i++) {
      childState = dayViews.get(i).onSaveInstanceState();
      if (childState instanceof Bundle) {
        state.putBundle(SavedStateKey.CHILDSTATE + String.valueOf(i), (Bundle) childState);
      }
    }
    if (agendaTrigger != null) {
      int index = -1;
      for (int i = 0, count = dayViews.size(); i < count; i++) {
        if (dayViews.get(i) == agendaTrigger) {
          index = i;
          break;
        }
      }
      if (index > -1) {
        state.putInt(String.valueOf(SavedStateKey.AGENDA_TRIGGER), index);
      }
    }
    return state;
  }

  /**
   * Cells are not rebound here; their day content comes from their own saved states. dismissAgenda
   * runs first so the grid is in its base layout before the agenda is reinserted.
   */
  @Override
  public void onRestoreInstanceState(Parcelable bundle) {
    if (bundle instanceof Bundle) {
      final Bundle state = (Bundle) bundle;
      // restore the month year, first day of week and header
      year = state.getInt(String.valueOf(SavedStateKey.YEAR));
      month = state.getInt(String.valueOf(SavedStateKey.MONTH));
      calendar.set(Calendar.YEAR, year);
      calendar.set(Calendar.MONTH, month);
      calendar.setFirstDayOfWeek(state.getInt(String.valueOf(SavedStateKey.FIRST_DAY_OF_WEEK)));
      headerView.setText(state.getString(String.valueOf(SavedStateKey.HEADER_TEXT)));
      headerView.setTextColor(state.getInt(String.valueOf(SavedStateKey.HEADER_COLOUR)));
      // restore any child states
      Bundle childState;
      for (int i = 0, count = dayViews.size(); i < count; i++) {
        childState = state.getBundle(SavedStateKey.CHILDSTATE + String.valueOf(i));
        if (childState != null) {
          dayViews.get(i).onRestoreInstanceState(childState);
        }
      }
      dismissAgenda();
      if (state.containsKey(String.valueOf(SavedStateKey.AGENDA_TRIGGER))) {
        final int index = state.getInt(String.valueOf(SavedStateKey.AGENDA_TRIGGER));
        agendaTrigger = dayViews.get(index);
        // Same row rule as onDayViewSelected: the agenda goes one row below its trigger.
        agendaRow = dayIndexes.get(agendaTrigger) + 1;
        showAgendaAtRow(agendaRow, false);
      }
      // The View superclass receives only its own nested state. A non-Bundle state is passed
      // through as is.
      bundle = state.getParcelable(String.valueOf(SavedStateKey.SUPERSTATE));
    }
    super.onRestoreInstanceState(bundle);
  }

  /**
   * Measured with no limits on either axis; 0 while the agenda is detached.
   */
  int getInlineAgendaHeight() {
    int height = 0;
    if (agendaView != null && agendaView.getParent() != null) {
      agendaView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
          MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
      height = agendaView.getMeasuredHeight();
    }
    return height;
  }

  /**
   * Each cell gets a seventh of the width. 1080 px gives 154 px cells, leaving 2 px unassigned. In
   * UNSPECIFIED mode the style's measured cell width times 7 is used.
   */
  @Override
  protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
    final int mode = MeasureSpec.getMode(widthMeasureSpec);
    int width = MeasureSpec.getSize(widthMeasureSpec);
    final MonthGridStyle s = (MonthGridStyle) paletteStyle.getPalette();
    // in the uncommon case that we enter UNSPECIFIED/UNDEFINED mode...
    if (mode != MeasureSpec.EXACTLY && mode != MeasureSpec.AT_MOST) {
      width = s.cellWidth * 7;
    }
    final int cellWidth = width / 7;
    if (cellWidth > 0) {
      // set cell width before padding
      for (final DayOfMonthView cell : dayViews) {
        cell.setPreferredDimension(cellWidth);
      }
    }
    s.prepareForView(this, width, 0);
    headerView.setPadding(s.startPadding, s.headerTopPadding, s.headerEndPadding,
        s.headerBottomPadding);
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
  }

  // day cells are populated from this calendar
  private GregorianCalendar calendar = new GregorianCalendar();

  // cache day of months in here so updating one is easier
  private List<DayOfMonthView> dayViews = new ArrayList<DayOfMonthView>(6 * 7);
  // cache rows of DOM's so we can put views in them easily later
  private List<List<DayOfMonthView>> dayRows = new ArrayList<List<DayOfMonthView>>();
  // cache the index that DOM's are in, so we know where to put expanded views
  private Map<DayOfMonthView, Integer> dayIndexes = new HashMap<DayOfMonthView, Integer>();
  private TextView headerView;
  private DayOfMonthView agendaTrigger;
  // the one expanded view to show for all days here
  private InlineAgendaView agendaView;
  private int agendaRow;
  private int todayYear;
  private int todayMonth;
  private int todayDay;
  private String monthOnlyText;
  private String monthAndYearText;
  private AbstractInstanceCache events;

  /**
   * Static, so every instance shares the palette created with the first instance's context.
   */
  private static ViewPaletteConnection paletteStyle;

  /*
   * Y and M attributes
   */

  private int year;
  private int month;

  /**
   * The number of leading blank cells is the first day's weekday minus the first day of the week,
   * wrapped into 0..6. If the month starts on Wednesday (4) and weeks start on Monday (2), that
   * gives 2; with Saturday (7) as the first day it gives -3 + 7 = 4. cellCount is the index of the
   * last real day: a 31-day month with 2 leading cells shows days 1..31 in cells 2..32.
   */
  private void refreshDays() {
    dismissAgenda();
    // grab the style
    final MonthGridStyle style = (MonthGridStyle) paletteStyle.getPalette();
    // Returns after dismissing the agenda, so cells and header keep their previous content.
    if (style == null) {
      return; // we can't populate ourselves right now
    }
    // get the header strings
    monthOnlyText = DateFormat.format(style.monthOnlyPattern, calendar).toString();
    monthAndYearText = DateFormat.format(style.monthAndYearPattern, calendar).toString();
    // the first day box may be empty for a variable number of days
    // we can just calculate that
    final int firstDayOfWeek = calendar.getFirstDayOfWeek();
    // where does the given first day line up with the days on this calendar?
    int prePadding = calendar.get(Calendar.DAY_OF_WEEK) - firstDayOfWeek;
    if (prePadding < 0) {
      prePadding += 7;
    }
    final int cellCount = calendar.getActualMaximum(Calendar.DAY_OF_MONTH) + prePadding - 1;

    for (int i = 0, count = dayViews.size(); i < count; i++) {
      final DayOfMonthView dayView = dayViews.get(i);
      dayView.setSelected(false);
      if (i < prePadding) {
        // pre-padding gaps
        dayView.setVisibility(View.INVISIBLE);
        dayView.setDay(new DateKey(year, month, 0));
      } else if (i > cellCount) {
        // post-padding gaps
        dayView.setVisibility(View.GONE);
        dayView.setDay(new DateKey(year, month, -1));
      } else {
        dayView.setVisibility(View.VISIBLE);
        bindDay(dayView, i - prePadding + 1);
      }
    }
    updateHeader();
  }

  /**
   * Update the passed-in view to display the given day of the month
   */
  private void bindDay(final DayOfMonthView view, final int dayOfMonth) {
    // update view identities for saved instance state support
    if (getId() != View.NO_ID) {
      // The id comes from the date, so a saved cell state restores to the cell showing the same
      // day. This is done only when the layout itself has an id.
      view.setId(String.format("%d,%d,%d", year, month, dayOfMonth).hashCode());
    }
    view.setDay(new DateKey(year, month, dayOfMonth));
  }

  /**
   * index is the grid row that receives the agenda, one past the trigger's row. Example: a trigger
   * in grid row 2 gives index 3, so dayRows 2..5 (grid rows 3..6) are removed, the agenda takes
   * row 3, and those rows return in grid rows 4..7.
   */
  private void showAgendaAtRow(final int index, final boolean animate) {
    final int count = getRowCount();
    // get rid of current rows after the selected row
    final List<List<DayOfMonthView>> removed = new ArrayList<List<DayOfMonthView>>();
    List<DayOfMonthView> row;
    for (int i = index; i < count; i++) {
      row = dayRows.get(i - 1);
      for (final DayOfMonthView v : row) {
        removeView(v);
      }
      removed.add(row);
    }
    // add the expanded view now
    final GregorianCalendar date = new GregorianCalendar(getYear(), getMonth(),
        agendaTrigger.getDayNumber());
    final InlineAgendaView dayView = (InlineAgendaView) agendaView;
    dayView.bindDate(date, events);
    dayView.setVisibility(View.VISIBLE);
    addView(dayView, new GridLayout.LayoutParams(GridLayout.spec(index), GridLayout.spec(0, 7,
        GridLayout.FILL)));
    // add every other row that was removed now
    for (int i = index + 1; i < count + 1; i++) {
      final List<DayOfMonthView> aRow = dayRows.get(i - 2);
      row = aRow;
      int col = 0;
      for (final DayOfMonthView v : row) {
        addView(v, new GridLayout.LayoutParams(GridLayout.spec(i), GridLayout.spec(col)));
        col++;
      }
    }
    agendaRow = index;
    if (!agendaTrigger.isSelected()) {
      agendaTrigger.setSelected(true);
    }
  }

  /**
   * Reverses showAgendaAtRow. Day rows from dayRows index agendaRow - 1 onward sit below the
   * agenda; they are pulled out and put back at grid row i + 1, their place without the agenda.
   * Only call this while the agenda is attached. It resets agendaTrigger but leaves cell selection
   * alone; dismissAgenda clears that.
   */
  private void hideAgenda(final boolean animate) {
    // keep a reference to how many rows of days are present at this time
    final int rows = dayRows.size();
    for (int i = agendaRow - 1; i < rows; i++) {
      for (final DayOfMonthView v : dayRows.get(i)) {
        removeView(v);
      }
    }
    // only the expanded view left now
    agendaView.setVisibility(View.GONE);
    removeView(agendaView);
    // re-add the rest of the rows
    for (int i = agendaRow - 1; i < rows; i++) {
      final List<DayOfMonthView> row = dayRows.get(i);
      int col = 0;
      for (final DayOfMonthView v : row) {
        addView(v, new GridLayout.LayoutParams(GridLayout.spec(i + 1), GridLayout.spec(col)));
        col++;
      }
    }
    agendaRow = -1;
    agendaTrigger = null;
  }

  /**
   * A different year shows month and year; the current year shows the month alone. The today
   * colour is used only for the current month.
   */
  private void updateHeader() {
    final MonthGridStyle style = (MonthGridStyle) paletteStyle.getPalette();
    if (headerView != null) {
      final int headerColor = style.defaultHeaderColour;
      final String label = monthAndYearText;
      // Ugly but it works to draw past, today, and future style.
      if (year < todayYear) {
        headerView.setText(label);
        headerView.setTextColor(headerColor);
        markAllPast();
      } else if (year > todayYear) {
        headerView.setText(label);
        headerView.setTextColor(headerColor);
        markAllFuture();
      } else {
        headerView.setText(monthOnlyText);
        if (month < todayMonth) {
          headerView.setTextColor(headerColor);
          markAllPast();
        } else if (month > todayMonth) {
          headerView.setTextColor(headerColor);
          markAllFuture();
        } else {
          headerView.setTextColor(style.todayHeaderColour);
          markDaysAroundToday();
        }
      }
    }
  }

  // temporal status values: 0 = future, 1 = today, 2 = past

  public View getTodayView() {
    for (final DayOfMonthView view : dayViews) {
      if (view.getTemporalStatus() == 1) {
        return view;
      }
    }
    return null;
  }

  private void markAllPast() {
    for (final DayOfMonthView v : dayViews) {
      // Trailing GONE cells are skipped; leading INVISIBLE cells still get a status.
      if (v.getVisibility() != View.GONE) {
        v.setTemporalStatus(2);
      }
    }
  }

  private void markDaysAroundToday() {
    for (final DayOfMonthView v : dayViews) {
      if (v.getVisibility() != View.GONE) {
        final int d = v.getDayNumber();
        // Leading blanks have day 0, so in the current month they count as past.
        if (d < todayDay) {
          v.setTemporalStatus(2);
        } else if (d > todayDay) {
          v.setTemporalStatus(0);
        } else {
          v.setTemporalStatus(1);
        }
      }
    }
  }

  private void markAllFuture() {
    for (final DayOfMonthView v : dayViews) {
      if (v.getVisibility() != View.GONE) {
        v.setTemporalStatus(0);
      }
    }
  }
}
