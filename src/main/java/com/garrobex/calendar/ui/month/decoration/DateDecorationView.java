/*
 * A View that draws one day cell by running a list of DateDecorator objects over the same canvas
 * in order, each drawing one layer such as a background, busy indicator, label or outline. The
 * static factories turn names into decorators: createDecorator maps one case-insensitive name, and
 * createDecorators orders a Configuration's names into a drawing list. setDecorators must be
 * called before drawing, or onDraw only logs a warning. setInstances supplies the day's instances,
 * which decorators read back through getInstances. The parent must be an AbstractDateView, whose
 * common data decides whether days of other months are drawn in full.
 */
package com.garrobex.calendar.ui.month.decoration;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;

import com.garrobex.calendar.LogUtils;
import com.garrobex.calendar.dataloader.cache.instances.DailyInstances;
import com.garrobex.calendar.entity.instance.AbstractInstance;
import com.garrobex.calendar.ui.month.AbstractDateView;
import com.garrobex.calendar.ui.month.MonthViewData;
import com.garrobex.calendar.ui.month.decoration.background.ChessBoardDecoration;
import com.garrobex.calendar.ui.month.decoration.background.CircleBackgroundDecoration;
import com.garrobex.calendar.ui.month.decoration.background.SelectionBarDecoration;
import com.garrobex.calendar.ui.month.decoration.background.SolidBackgroundDecoration;
import com.garrobex.calendar.ui.month.decoration.background.ThemedDecoration;
import com.garrobex.calendar.ui.month.decoration.busyness.BusynessDecoration;
import com.garrobex.calendar.ui.month.decoration.busyness.CircularThermometerDecoration;
import com.garrobex.calendar.ui.month.decoration.busyness.EmptyIndicatorDecoration;
import com.garrobex.calendar.ui.month.decoration.busyness.GridBarIndicatorDecoration;
import com.garrobex.calendar.ui.month.decoration.busyness.PlaceholderDecoration;
import com.garrobex.calendar.ui.month.decoration.label.LabelDecoration;
import com.garrobex.calendar.ui.month.decoration.label.LunarDateDecoration;
import com.garrobex.calendar.ui.month.decoration.label.TextLabelDecoration;
import com.garrobex.calendar.ui.month.decoration.label.ThemedLabelDecoration;
import com.garrobex.calendar.ui.month.decoration.outline.OutlineDecoration;
import com.garrobex.calendar.ui.month.decoration.outline.SimpleDateOutline;
import com.garrobex.common.ui.util.Preconditions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class DateDecorationView extends View {
  /**
   * Names accepted by createDecorator, grouped by the kind of layer they draw; together the four
   * lists hold all thirteen names that createDecorator maps to an instance.
   */
  public static final List<String> indicatorNames =
          Arrays.asList("DotIndicator", "BarIndicator", "CircularThermometer", "LegacyBusyIndicator",
                        "GridBarIndicator");
  public static final List<String> backgroundNames = Arrays.asList("ScheduleBackground",
                                                                   "GridScheduleBackground",
                                                                   "ChessBoardBackground",
                                                                   "SimpleCircleBackground");
  public static final List<String> labelNames =
          Arrays.asList("SimpleDateLabel", "LunarDateLabel", "GridLunarDateLabel");
  public static final List<String> outlineNames = Collections.singletonList("SimpleDateOutline");
  /**
   * The largest square fitted into this view's area, recomputed on each draw.
   */
  private final Rect squareBounds = new Rect();
  /**
   * Set only by setDecorators and read in onDraw; while it is null nothing is drawn.
   */
  private List<DateDecorator> decorators;
  /**
   * Null until setInstances is first called; getInstances hides that by returning an empty list.
   */
  private List<AbstractInstance> instances;

  public static DateDecorator createDecorator(Context context, String name) {
    Preconditions.checkNotNull(context);
    // Matching ignores case, so "dotindicator" and "DotIndicator" give the same kind of decorator,
    // and each call constructs a new decorator.
    Preconditions.checkNotEmptyString(name);

    final DateDecorator result;

    if (name.equalsIgnoreCase("DotIndicator")) {
      result = new PlaceholderDecoration(context);
    } else if (name.equalsIgnoreCase("BarIndicator")) {
      result = new EmptyIndicatorDecoration(context);
    } else if (name.equalsIgnoreCase("CircularThermometer")) {
      result = new CircularThermometerDecoration(context);
    } else if (name.equalsIgnoreCase("LegacyBusyIndicator")) {
      result = new BusynessDecoration(context);
    } else if (name.equalsIgnoreCase("ScheduleBackground")) {
      result = new SolidBackgroundDecoration(context);
    } else if (name.equalsIgnoreCase("GridScheduleBackground")) {
      result = new SelectionBarDecoration(context);
    } else if (name.equalsIgnoreCase("ChessBoardBackground")) {
      result = new ChessBoardDecoration(context);
    } else if (name.equalsIgnoreCase("SimpleDateLabel")) {
      result = new TextLabelDecoration(context);
    } else if (name.equalsIgnoreCase("SimpleDateOutline")) {
      result = new SimpleDateOutline(context);
    } else if (name.equalsIgnoreCase("SimpleCircleBackground")) {
      result = new CircleBackgroundDecoration(context);
    } else if (name.equalsIgnoreCase("LunarDateLabel")) {
      result = new LunarDateDecoration(context);
    } else if (name.equalsIgnoreCase("GridBarIndicator")) {
      result = new GridBarIndicatorDecoration(context);
    } else if (name.equalsIgnoreCase("GridLunarDateLabel")) {
      result = new ThemedLabelDecoration(context);
    } else {
      // An unknown name yields null rather than an exception, and createDecorators adds that null
      // to its list unchanged.
      result = null;
    }

    return result;
  }

  public static List<DateDecorator> createDecorators(Context context, Configuration configuration) {
    Preconditions.checkNotNull(context);
    Preconditions.checkNotNull(configuration);

    final String[] leadingDecorators = configuration.leadingDecorators;
    final String[] trailingDecorators = configuration.trailingDecorators;
    // Capacity covers both arrays plus the two single names. For leading [A] and trailing [B, C]
    // the list becomes [A, leadingDecorator, B, C, trailingDecorator], and decorators draw in that
    // order, so later entries paint over earlier ones.
    final List<DateDecorator> result =
            new ArrayList<>(leadingDecorators.length + trailingDecorators.length + 2);

    for (final String name : leadingDecorators) {
      result.add(createDecorator(context, name));
    }

    result.add(createDecorator(context, configuration.leadingDecorator));

    for (final String name : trailingDecorators) {
      result.add(createDecorator(context, name));
    }

    result.add(createDecorator(context, configuration.trailingDecorator));

    return result;
  }

  public DateDecorationView(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
    super(context, attrs, defStyle, defStyleRes);
  }

  public void setDecorators(List<DateDecorator> decorators) {
    Preconditions.checkNotNull(decorators);
    // The list is kept by reference, not copied, so later changes to it change what onDraw runs.
    this.decorators = decorators;
  }

  public void restoreInstanceState(Bundle savedState) {
    Preconditions.checkNotNull(savedState);

    // The key matches the one saveInstanceState writes; a bundle without it is ignored instead of
    // restoring null.
    Parcelable state = savedState.getParcelable("DateDecorationView_state_key_self_state");
    if (state != null) {
      onRestoreInstanceState(state);
    }
  }

  public Bundle saveInstanceState() {
    Bundle outState = new Bundle();
    outState.putParcelable("DateDecorationView_state_key_self_state", onSaveInstanceState());
    return outState;
  }

  public void setInstances(DailyInstances instances) {
    // A null argument clears the instances to an empty list rather than keeping the previous day's
    // list.
    if (instances == null) {
      this.instances = new ArrayList<>();
    } else {
      this.instances = instances.getInstances(true);
    }

    // Invalidating schedules a redraw so the decorators pick up the new instances.
    invalidate();
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);

    // do not draw without decorators
    if (decorators == null) {
      LogUtils.warn("DateDecorationView", "no decorators");
      return;
    }

    // compute the square bounds within the view
    final int width = getWidth();
    final int height = getHeight();
    // For a 120 by 80 view the square is left 20, top 0, right 100, bottom 80; decorators can read
    // it through getSquareBounds.
    DateDecorator.fitSquare(squareBounds, width, height);

    LogUtils.debug("DateDecorationView", "onDraw width=%d height=%d", width, height);

    final AbstractDateView dateView = getDateView();
    final MonthViewData data = dateView.getCommonData();

    // Days of the displayed month are always drawn in full; days of another month are drawn in
    // full only when the common data shows outer days.
    final boolean drawOuterDaysVisible =
            data.getShowOuterDays() || !dateView.isDifferentMonth();

    // apply each decorator
    for (final DateDecorator decorator : decorators) {
      // render only outline and themed decorators when the outer days should be invisible
      if (!drawOuterDaysVisible && !(decorator instanceof OutlineDecoration) &&
          !(decorator instanceof ThemedDecoration)) {
        continue;
      }

      // Each call re-attaches this view to the decorator before it draws, so the decorator's
      // accessors read this cell's date and instances.
      decorator.attachAndDraw(this, canvas, width, height);

      if (decorator instanceof LabelDecoration) {
        final LabelDecoration labelDecoration = (LabelDecoration)decorator;
        // Only a label whose bounds have a nonzero second entry updates the shared common data, so
        // a later label decorator in the list overwrites an earlier one.
        if (labelDecoration.getBounds()[1] != 0) {
          data.setWeekLastDateLabelTextOrigin(labelDecoration.getBounds());
        }
      }
    }
  }

  protected Rect getSquareBounds() {
    return squareBounds;
  }

  protected AbstractDateView getDateView() {
    // Throws ClassCastException if the parent is some other kind of view; a view with no parent
    // reaches the null check instead.
    AbstractDateView result = (AbstractDateView)getParent();
    Preconditions.checkNotNull(result);
    return result;
  }

  protected List<AbstractInstance> getInstances() {
    return instances == null ? Collections.<AbstractInstance>emptyList() : instances;
  }

  /**
   * Parcelable set of decorator names for createDecorators; the two arrays and the two single
   * names are written and read in the same order.
   */
  public static class Configuration implements Parcelable {
    public static final Creator<Configuration> CREATOR = new Creator<Configuration>() {
      @Override
      public Configuration createFromParcel(Parcel source) {
        return createConfiguration(source);
      }

      @Override
      public Configuration[] newArray(int size) {
        return createArray(size);
      }

      public Configuration createConfiguration(Parcel source) {
        return new Configuration(source);
      }

      public Configuration[] createArray(int size) {
        return new Configuration[size];
      }
    };
    public final String[] trailingDecorators;
    public final String[] leadingDecorators;
    public final String trailingDecorator;
    public final String leadingDecorator;

    public Configuration(List<String> trailingDecorators, List<String> leadingDecorators,
                         String trailingDecorator, String leadingDecorator) {
      Preconditions.checkNotNull(trailingDecorators);
      Preconditions.checkNotNull(leadingDecorators);
      Preconditions.checkNotEmptyString(trailingDecorator);
      Preconditions.checkNotEmptyString(leadingDecorator);

      // The lists are copied into arrays, so later changes to the caller's lists do not reach this
      // configuration.
      this.trailingDecorators = trailingDecorators.toArray(new String[trailingDecorators.size()]);
      this.leadingDecorators = leadingDecorators.toArray(new String[leadingDecorators.size()]);
      this.trailingDecorator = trailingDecorator;
      this.leadingDecorator = leadingDecorator;
    }

    protected Configuration(Parcel source) {
      Preconditions.checkNotNull(source);

      // The read order must match writeToParcel: trailing array, leading array, trailing name,
      // leading name.
      trailingDecorators = source.createStringArray();
      leadingDecorators = source.createStringArray();
      trailingDecorator = source.readString();
      leadingDecorator = source.readString();
    }

    @Override
    public int hashCode() {
      int hash = 0;
      hash = 31 * hash + Arrays.hashCode(trailingDecorators);
      hash = 31 * hash + Arrays.hashCode(leadingDecorators);
      hash = 31 * hash + trailingDecorator.hashCode();
      hash = 31 * hash + leadingDecorator.hashCode();
      return hash;
    }

    @Override
    public boolean equals(Object obj) {
      // The arrays must match exactly, including case and order, while the two single names are
      // compared ignoring case.
      return
              obj instanceof Configuration &&
              (obj == this ||
               Arrays.equals(trailingDecorators, ((Configuration)obj).trailingDecorators) &&
               Arrays.equals(leadingDecorators, ((Configuration)obj).leadingDecorators) &&
               trailingDecorator.equalsIgnoreCase(((Configuration)obj).trailingDecorator) &&
               leadingDecorator.equalsIgnoreCase(((Configuration)obj).leadingDecorator));
    }

    @Override
    public int describeContents() {
      return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
      Preconditions.checkNotNull(dest);

      dest.writeStringArray(trailingDecorators);
      dest.writeStringArray(leadingDecorators);
      dest.writeString(trailingDecorator);
      dest.writeString(leadingDecorator);
    }
  }
}
