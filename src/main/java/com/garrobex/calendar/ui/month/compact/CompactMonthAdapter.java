/*
 * RecyclerView adapter for compact months in which every view holder wraps a new CompactMonthView
 * built over the adapter's shared common data, and bindMonthView adds nothing of its own. The
 * common data it creates is an anonymous CompactCommonData that first runs the usual data-ready
 * handling. When the logical first day of week is among the changed keys, it then calls
 * watchAllViewHolders to refresh every holder's watch ranges.
 */
package com.garrobex.calendar.ui.month.compact;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.garrobex.calendar.DateKey;
import com.garrobex.calendar.LogUtils;
import com.garrobex.calendar.ui.month.AbstractMonthAdapter;
import com.garrobex.calendar.ui.month.MonthViewData;

import java.util.Set;

public class CompactMonthAdapter extends AbstractMonthAdapter {
  public CompactMonthAdapter(RecyclerView recyclerView, DateKey testDate, DateKey minDate,
                             DateKey maxDate, boolean selectAlwaysActive, Bundle dateVisibility) {
    super(recyclerView, testDate, minDate, maxDate, selectAlwaysActive, dateVisibility);
  }

  @Override
  protected MonthViewHolder createMonthViewHolder(final Context context, ViewGroup parent,
                                                  int viewType) {
    // Passing getCommonData() means every holder's month view reads the same settings object;
    // attrs are null and both style arguments are 0.
    return new CompactMonthViewHolder<>(
            new CompactMonthView(context, getCommonData(), null, 0, 0));
  }

  @Override
  protected void bindMonthView(final Context context, MonthViewHolder viewHolder,
                               final DateKey date) {
  }

  @Override
  protected MonthViewData createCommonData(Context context, Bundle dateVisibility) {
    return new CompactCommonData(context, dateVisibility) {
      @Override
      protected void onDataReady(Set<String> changedData) {
        // The base handling runs first so the new values are in place before the holders' watch
        // ranges are refreshed.
        super.onDataReady(changedData);

        if (changedData.contains("MonthCommonData_logical_first_day_of_week")) {
          LogUtils.debug("CompactMonthAdapter",
                         "refresh watch ranges from logical first day of week change");
          watchAllViewHolders();
        }
      }
    };
  }

  public static class CompactMonthViewHolder<T extends CompactMonthView> extends
          MonthViewHolder<CompactMonthView> {
    public CompactMonthViewHolder(CompactMonthView view) {
      super(view);
    }

    @Override
    public String getTagPrefix() {
      return "CompactMonthAdapter";
    }
  }
}
