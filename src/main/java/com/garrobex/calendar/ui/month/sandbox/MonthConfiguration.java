/*
 * Builds the set of editable month-view settings, where each option object knows its Bundle key
 * and title, can make an Android Preference for itself, and stores an edited value. The
 * constructor creates one anonymous option per key, seeds each from the given Bundle, and
 * registers them in titled groups; registering also fills a key-to-option map. When a preference
 * reports a change, the option updates the widget and writes the new value into the values Bundle
 * held by the outer instance. applyTo later copies only the keys present in that Bundle into a
 * MonthViewData through typed setters. The option types are inner classes, which is what lets them
 * write into that Bundle, so each one needs an enclosing instance.
 */
package com.garrobex.calendar.ui.month.sandbox;

import android.content.Context;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.SwitchPreference;
import android.text.InputType;

import com.garrobex.calendar.LogUtils;
import com.garrobex.calendar.ui.month.MonthViewData;
import com.garrobex.calendar.ui.settings.ColourPreference;
import com.garrobex.common.ui.util.Preconditions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Provides user configuration for month view.
 */
public class MonthConfiguration {
  // Persistence is achieved through a Bundle instance.
  private final List<OptionGroup> optionGroups = new ArrayList<OptionGroup>();
  /**
   * Lookup from each option's key to its option, filled by addGroup. A later option with the same
   * key replaces the earlier entry here, though both stay in their groups.
   */
  private final Map<String, ConfigOption> optionsByKey = new HashMap<String, ConfigOption>();
  /**
   * Holds only values the user has changed. It starts empty and is written solely by the options'
   * change handlers, never from the initial Bundle, so applyTo never touches a setting that was
   * not edited.
   */
  private final Bundle values = new Bundle();

  // Construct every config option based on its initial value
  public MonthConfiguration(Bundle initialValues) {
    // Each option's base-class constructor calls getKey() before the anonymous subclass's own
    // initialisation runs. That works because every getKey() override here returns a constant and
    // reads no subclass field. A key absent from initialValues reads as 0, 0.0f or false through
    // the Bundle getters.
    Preconditions.checkNotNull(initialValues);

    // List options keep the chosen entry value as an int, so every entry value must parse as a
    // decimal integer. The initial int must also appear among the entry values, or
    // createPreference throws.
    final ConfigOption startDayOption = new ListOption(initialValues) {
      @Override
      public CharSequence[] getEntries() {
        return MonthConfigureActivity.dayNames;
      }

      @Override
      public CharSequence[] getEntryValues() {
        return MonthConfigureActivity.dayNameValues;
      }

      @Override
      public String getTitle() {
        return "Logical first day of week";
      }

      @Override
      public String getKey() {
        return "MonthCommonData_logical_first_day_of_week";
      }
    };

    // Switch options map to booleans. The seven weekday switches are independent keys, and
    // applyValue applies each one separately.
    final ConfigOption showSunday = new SwitchOption(initialValues) {
      @Override
      public String getTitle() {
        return "Show Sunday";
      }

      @Override
      public String getKey() {
        return "MonthCommonData_show_sunday";
      }
    };
    final ConfigOption showMonday = new SwitchOption(initialValues) {
      @Override
      public String getTitle() {
        return "Show Monday";
      }

      @Override
      public String getKey() {
        return "MonthCommonData_show_monday";
      }
    };
    final ConfigOption showTuesday = new SwitchOption(initialValues) {
      @Override
      public String getTitle() {
        return "Show Tuesday";
      }

      @Override
      public String getKey() {
        return "MonthCommonData_show_tuesday";
      }
    };
    final ConfigOption showWednesday = new SwitchOption(initialValues) {
      @Override
      public String getTitle() {
        return "Show Wednesday";
      }

      @Override
      public String getKey() {
        return "MonthCommonData_show_wednesday";
      }
    };
    final ConfigOption showThursday = new SwitchOption(initialValues) {
      @Override
      public String getTitle() {
        return "Show Thursday";
      }

      @Override
      public String getKey() {
        return "MonthCommonData_show_thursday";
      }
    };
    final ConfigOption showFriday = new SwitchOption(initialValues) {
      @Override
      public String getTitle() {
        return "Show Friday";
      }

      @Override
      public String getKey() {
        return "MonthCommonData_show_friday";
      }
    };
    final ConfigOption showSaturday = new SwitchOption(initialValues) {
      @Override
      public String getTitle() {
        return "Show Saturday";
      }

      @Override
      public String getKey() {
        return "MonthCommonData_show_saturday";
      }
    };

    // Another boolean key, handled by the same setBoolean case as the weekday switches.
    final ConfigOption touchSelectable = new SwitchOption(initialValues) {
      @Override
      public String getTitle() {
        return "Selectable by touch";
      }

      @Override
      public String getKey() {
        return "MonthCommonData_touch_selectable";
      }
    };

    // Colour options keep the colour as a packed int, read with getInt and written with putInt.
    final ConfigOption selectionBackGroundColor = new ColourOption(initialValues) {
      @Override
      public String getTitle() {
        return "Selected background colour";
      }

      @Override
      public String getKey() {
        return "MonthCommonData_selected_background_colour";
      }
    };
    final ConfigOption selectionTextColor = new ColourOption(initialValues) {
      @Override
      public String getTitle() {
        return "Selected text colour";
      }

      @Override
      public String getKey() {
        return "MonthCommonData_selected_text_colour";
      }
    };

    // The stored week count is the int form of whichever entry value is chosen, not its label.
    final ConfigOption monthWeekCount = new ListOption(initialValues) {
      @Override
      public CharSequence[] getEntries() {
        return MonthConfigureActivity.weekCountLabels;
      }

      @Override
      public CharSequence[] getEntryValues() {
        return MonthConfigureActivity.weekCountValues;
      }

      @Override
      public String getTitle() {
        return "Week count";
      }

      @Override
      public String getKey() {
        return "MonthCommonData_week_count";
      }
    };
    final ConfigOption monthHeaderLabelTextFormat = new ListOption(initialValues) {
      @Override
      public CharSequence[] getEntries() {
        return MonthConfigureActivity.weekdayFormatLabels;
      }

      @Override
      public CharSequence[] getEntryValues() {
        return MonthConfigureActivity.weekdayFormatValues;
      }

      @Override
      public String getTitle() {
        return "Header label format";
      }

      @Override
      public String getKey() {
        return "MonthCommonData_header_label_format";
      }
    };
    // Float dimension options accept decimal text and store a float. The integer dimension options
    // below accept whole numbers only.
    final ConfigOption monthHeaderLabelTextSize = new FloatDimensionOption(initialValues) {
      @Override
      public String getTitle() {
        return "Header label text size";
      }

      @Override
      public String getKey() {
        return "MonthCommonData_header_label_text_size";
      }
    };
    final ConfigOption monthHeaderLabelTextColour = new ColourOption(initialValues) {
      @Override
      public String getTitle() {
        return "Header label text colour";
      }

      @Override
      public String getKey() {
        return "MonthCommonData_header_label_text_colour";
      }
    };
    final ConfigOption monthHeaderLabelTextStyle = new ListOption(initialValues) {
      @Override
      public CharSequence[] getEntries() {
        return MonthConfigureActivity.fontStyleLabels;
      }

      @Override
      public CharSequence[] getEntryValues() {
        return MonthConfigureActivity.fontStyleValues;
      }

      @Override
      public String getTitle() {
        return "Header label text style";
      }

      @Override
      public String getKey() {
        return "MonthCommonData_header_label_text_style";
      }
    };
    final ConfigOption monthHeaderLabelTextGravity = new ListOption(initialValues) {
      @Override
      public CharSequence[] getEntries() {
        return MonthConfigureActivity.gridAnchorLabels;
      }

      @Override
      public CharSequence[] getEntryValues() {
        return MonthConfigureActivity.gridAnchorValues;
      }

      @Override
      public String getTitle() {
        return "Header label text gravity";
      }

      @Override
      public String getKey() {
        return "MonthCommonData_header_label_text_gravity";
      }
    };
    // Integer dimension options parse their text with Integer.parseInt, so text such as 12.5 is
    // not stored.
    final ConfigOption monthHeaderPreferredHeight = new IntegerDimensionOption(initialValues) {
      @Override
      public String getTitle() {
        return "Header label preferred height";
      }

      @Override
      public String getKey() {
        return "MonthCommonData_header_label_preferred_height";
      }
    };
    final ConfigOption monthHeaderLabelPaddingStart = new IntegerDimensionOption(initialValues) {
      @Override
      public String getTitle() {
        return "Header label start padding";
      }

      @Override
      public String getKey() {
        return "MonthCommonData_header_label_start_padding";
      }
    };
    final ConfigOption monthHeaderLabelPaddingTop = new IntegerDimensionOption(initialValues) {
      @Override
      public String getTitle() {
        return "Header label top padding";
      }

      @Override
      public String getKey() {
        return "MonthCommonData_header_label_top_padding";
      }
    };
    final ConfigOption monthHeaderLabelPaddingEnd = new IntegerDimensionOption(initialValues) {
      @Override
      public String getTitle() {
        return "Header label end padding";
      }

      @Override
      public String getKey() {
        return "MonthCommonData_header_label_end_padding";
      }
    };
    final ConfigOption monthHeaderLabelPaddingBottom = new IntegerDimensionOption(initialValues) {
      @Override
      public String getTitle() {
        return "Header label bottom padding";
      }

      @Override
      public String getKey() {
        return "MonthCommonData_header_label_bottom_padding";
      }
    };

    final ConfigOption weekNumberWidth = new IntegerDimensionOption(initialValues) {
      @Override
      public String getTitle() {
        return "Week number width";
      }

      @Override
      public String getKey() {
        return "MonthCommonData_week_number_label_width";
      }
    };
    final ConfigOption weekNumberTextSize = new FloatDimensionOption(initialValues) {
      @Override
      public String getTitle() {
        return "Week number label text size";
      }

      @Override
      public String getKey() {
        return "MonthCommonData_week_number_label_text_size";
      }
    };
    final ConfigOption monthWeekNumberLabelTextColour = new ColourOption(initialValues) {
      @Override
      public String getTitle() {
        return "Week number label text colour";
      }

      @Override
      public String getKey() {
        return "MonthCommonData_week_number_label_text_colour";
      }
    };
    final ConfigOption monthWeekNumberLabelTextStyle = new ListOption(initialValues) {
      @Override
      public CharSequence[] getEntries() {
        return MonthConfigureActivity.fontStyleLabels;
      }

      @Override
      public CharSequence[] getEntryValues() {
        return MonthConfigureActivity.fontStyleValues;
      }

      @Override
      public String getTitle() {
        return "Week number label text style";
      }

      @Override
      public String getKey() {
        return "MonthCommonData_week_number_label_text_style";
      }
    };
    final ConfigOption monthWeekNumberLabelTextGravity = new ListOption(initialValues) {
      @Override
      public CharSequence[] getEntries() {
        return MonthConfigureActivity.gridAnchorLabels;
      }

      @Override
      public CharSequence[] getEntryValues() {
        return MonthConfigureActivity.gridAnchorValues;
      }

      @Override
      public String getTitle() {
        return "Week number label text gravity";
      }

      @Override
      public String getKey() {
        return "MonthCommonData_week_number_label_text_gravity";
      }
    };
    final ConfigOption monthWeekNumberLabelPaddingStart = new IntegerDimensionOption(initialValues) {
      @Override
      public String getTitle() {
        return "Week number label start padding";
      }

      @Override
      public String getKey() {
        return "MonthCommonData_week_number_label_start_padding";
      }
    };
    final ConfigOption monthWeekNumberLabelPaddingTop = new IntegerDimensionOption(initialValues) {
      @Override
      public String getTitle() {
        return "Week number label top padding";
      }

      @Override
      public String getKey() {
        return "MonthCommonData_week_number_label_top_padding";
      }
    };
    final ConfigOption monthWeekNumberLabelPaddingEnd = new IntegerDimensionOption(initialValues) {
      @Override
      public String getTitle() {
        return "Week number label end padding";
      }

      @Override
      public String getKey() {
        return "MonthCommonData_week_number_label_end_padding";
      }
    };
    final ConfigOption monthWeekNumberLabelPaddingBottom = new IntegerDimensionOption(initialValues) {
      @Override
      public String getTitle() {
        return "Week number label bottom padding";
      }

      @Override
      public String getKey() {
        return "MonthCommonData_week_number_label_bottom_padding";
      }
    };

    // A boolean like the weekday switches, though it is registered under Date Options.
    final ConfigOption showOuterDays = new SwitchOption(initialValues) {
      @Override
      public String getTitle() {
        return "Show outer days";
      }

      @Override
      public String getKey() {
        return "MonthCommonData_show_outer_days";
      }
    };
    final ConfigOption monthDateTextSize = new FloatDimensionOption(initialValues) {
      @Override
      public String getTitle() {
        return "Date label text size";
      }

      @Override
      public String getKey() {
        return "MonthCommonData_date_label_text_size";
      }
    };
    final ConfigOption monthDateTextGravity = new ListOption(initialValues) {
      @Override
      public CharSequence[] getEntries() {
        return MonthConfigureActivity.gridAnchorLabels;
      }

      @Override
      public CharSequence[] getEntryValues() {
        return MonthConfigureActivity.gridAnchorValues;
      }

      @Override
      public String getTitle() {
        return "Date label text gravity";
      }

      @Override
      public String getKey() {
        return "MonthCommonData_date_label_text_gravity";
      }
    };
    final ConfigOption monthHorizontalOutlineStrokeWidth = new FloatDimensionOption(initialValues) {
      @Override
      public String getTitle() {
        return "Horizontal outline width";
      }

      @Override
      public String getKey() {
        return "MonthCommonData_horizontal_outline_width";
      }
    };
    final ConfigOption monthVerticalOutlineStrokeWidth = new FloatDimensionOption(initialValues) {
      @Override
      public String getTitle() {
        return "Vertical outline width";
      }

      @Override
      public String getKey() {
        return "MonthCommonData_vertical_outline_width";
      }
    };
    final ConfigOption monthHorizontalOutlineStrokeColour = new ColourOption(initialValues) {
      @Override
      public String getTitle() {
        return "Horizontal outline colour";
      }

      @Override
      public String getKey() {
        return "MonthCommonData_horizontal_outline_colour";
      }
    };
    final ConfigOption monthVerticalOutlineStrokeColour = new ColourOption(initialValues) {
      @Override
      public String getTitle() {
        return "Vertical outline colour";
      }

      @Override
      public String getKey() {
        return "MonthCommonData_vertical_outline_colour";
      }
    };

    // Horizontal and vertical outline positions each draw on their own pair of label and value
    // arrays.
    final ConfigOption monthHorizontalOutlineMode = new ListOption(initialValues) {
      @Override
      public CharSequence[] getEntries() {
        return MonthConfigureActivity.positionLabels;
      }

      @Override
      public CharSequence[] getEntryValues() {
        return MonthConfigureActivity.positionValues;
      }

      @Override
      public String getTitle() {
        return "Horizontal outline position";
      }

      @Override
      public String getKey() {
        return "MonthCommonData_horizontal_outline_mode";
      }
    };

    final ConfigOption monthVerticalOutlineMode = new ListOption(initialValues) {
      @Override
      public CharSequence[] getEntries() {
        return MonthConfigureActivity.alignmentLabels;
      }

      @Override
      public CharSequence[] getEntryValues() {
        return MonthConfigureActivity.alignmentValues;
      }

      @Override
      public String getTitle() {
        return "Vertical outline position";
      }

      @Override
      public String getKey() {
        return "MonthCommonData_vertical_outline_mode";
      }
    };

    final ConfigOption monthDateDecorationPaddingStart = new IntegerDimensionOption(initialValues) {
      @Override
      public String getTitle() {
        return "Date decoration start padding";
      }

      @Override
      public String getKey() {
        return "MonthCommonData_date_decoration_start_padding";
      }
    };
    final ConfigOption monthDateDecorationPaddingTop = new IntegerDimensionOption(initialValues) {
      @Override
      public String getTitle() {
        return "Date decoration top padding";
      }

      @Override
      public String getKey() {
        return "MonthCommonData_date_decoration_top_padding";
      }
    };
    final ConfigOption monthDateDecorationPaddingEnd = new IntegerDimensionOption(initialValues) {
      @Override
      public String getTitle() {
        return "Date decoration end padding";
      }

      @Override
      public String getKey() {
        return "MonthCommonData_date_decoration_end_padding";
      }
    };
    final ConfigOption monthDateDecorationPaddingBottom = new IntegerDimensionOption(initialValues) {
      @Override
      public String getTitle() {
        return "Date decoration bottom padding";
      }

      @Override
      public String getKey() {
        return "MonthCommonData_date_decoration_bottom_padding";
      }
    };
    final ConfigOption monthLunarDateTextSize = new FloatDimensionOption(initialValues) {
      @Override
      public String getTitle() {
        return "Lunar date label text size";
      }

      @Override
      public String getKey() {
        return "MonthCommonData_lunar_date_label_text_size";
      }
    };

    // Groups are appended in this order, which is the order getOptionGroups returns. OptionGroup
    // rejects an empty list, and registering a group also indexes its options by key.
    addGroup(new OptionGroup("General Options", Arrays.asList(
        startDayOption,
        showSunday,
        showMonday,
        showTuesday,
        showWednesday,
        showThursday,
        showFriday,
        showSaturday,
        touchSelectable,
        selectionBackGroundColor,
        selectionTextColor)));

    // singletonList is immutable and the Arrays.asList lists are fixed-size, so none of these
    // groups can gain options later.
    addGroup(new OptionGroup("Month Options", Collections.singletonList(
        monthWeekCount)));

    addGroup(new OptionGroup("Header Options", Arrays.asList(
        monthHeaderLabelTextFormat,
        monthHeaderLabelTextSize,
        monthHeaderLabelTextColour,
        monthHeaderLabelTextStyle,
        monthHeaderLabelTextGravity,
        monthHeaderPreferredHeight,
        monthHeaderLabelPaddingStart,
        monthHeaderLabelPaddingTop,
        monthHeaderLabelPaddingEnd,
        monthHeaderLabelPaddingBottom)));

    addGroup(new OptionGroup("Week Options", Arrays.asList(
        weekNumberWidth,
        weekNumberTextSize,
        monthWeekNumberLabelTextColour,
        monthWeekNumberLabelTextStyle,
        monthWeekNumberLabelTextGravity,
        monthWeekNumberLabelPaddingStart,
        monthWeekNumberLabelPaddingTop,
        monthWeekNumberLabelPaddingEnd,
        monthWeekNumberLabelPaddingBottom)));

    addGroup(new OptionGroup("Date Options", Arrays.asList(
        showOuterDays,
        monthDateTextSize,
        monthDateTextGravity,
        monthHorizontalOutlineStrokeWidth,
        monthVerticalOutlineStrokeWidth,
        monthHorizontalOutlineStrokeColour,
        monthVerticalOutlineStrokeColour,
        monthHorizontalOutlineMode,
        monthVerticalOutlineMode,
        monthDateDecorationPaddingStart,
        monthDateDecorationPaddingTop,
        monthDateDecorationPaddingEnd,
        monthDateDecorationPaddingBottom,
        monthLunarDateTextSize)));
  }

  /** Applies the configuration to the provided MonthViewData. */
  public void applyTo(MonthViewData data) {
    // With no edits, values is empty, the loop below runs zero times, and data is left unchanged.
    Preconditions.checkNotNull(data);

    // Only keys written by change handlers are visited. Each one goes to applyValue, which picks
    // the typed setter.
    for (String key : values.keySet()) {
      applyValue(key, values, data);
    }
  }

  /**
   * Returns the live list, not a copy, so callers see groups added later and can change the list
   * directly.
   */
  public List<OptionGroup> getOptionGroups() {
    return optionGroups;
  }

  /**
   * Returns null for a key that no group registered. If two options share a key, it returns the
   * one added last.
   */
  ConfigOption getOption(String key) {
    Preconditions.checkNotEmptyString(key);

    return optionsByKey.get(key);
  }

  /**
   * Appends to the end. The two-argument form can put a group first instead.
   */
  protected void addGroup(OptionGroup group) {
    addGroup(group, false);
  }

  protected void addGroup(OptionGroup group, boolean addToStart) {
    Preconditions.checkNotNull(group);
    if (addToStart) {
      // Inserting at index 0 shifts existing groups right, so the group most recently added this
      // way is listed first.
      optionGroups.add(0, group);
    } else {
      optionGroups.add(group);
    }

    // Every option in the group is indexed by its key so getOption can find it. put overwrites any
    // earlier option with the same key.
    for (ConfigOption option : group.options) {
      optionsByKey.put(option.getKey(), option);
    }
  }

  /**
   * Copies one setting into data, choosing setInt, setBoolean or setFloat to match how that key's
   * option type stores it. Each of the 45 keys built in the constructor falls in exactly one case,
   * and a key outside the switch is ignored without error.
   */
  protected void applyValue(String key, Bundle values, MonthViewData data) {
    Preconditions.checkNotEmptyString(key);
    Preconditions.checkNotNull(values);
    Preconditions.checkNotNull(data);

    switch (key) {
      case "MonthCommonData_logical_first_day_of_week":
      case "MonthCommonData_selected_background_colour":
      case "MonthCommonData_selected_text_colour":
      case "MonthCommonData_header_label_format":
      case "MonthCommonData_header_label_text_colour":
      case "MonthCommonData_header_label_text_style":
      case "MonthCommonData_header_label_text_gravity":
      case "MonthCommonData_header_label_preferred_height":
      case "MonthCommonData_header_label_start_padding":
      case "MonthCommonData_header_label_top_padding":
      case "MonthCommonData_header_label_end_padding":
      case "MonthCommonData_header_label_bottom_padding":
      case "MonthCommonData_week_count":
      case "MonthCommonData_week_number_label_width":
      case "MonthCommonData_week_number_label_text_colour":
      case "MonthCommonData_week_number_label_text_style":
      case "MonthCommonData_week_number_label_text_gravity":
      case "MonthCommonData_week_number_label_start_padding":
      case "MonthCommonData_week_number_label_top_padding":
      case "MonthCommonData_week_number_label_end_padding":
      case "MonthCommonData_week_number_label_bottom_padding":
      case "MonthCommonData_date_label_text_gravity":
      case "MonthCommonData_horizontal_outline_colour":
      case "MonthCommonData_vertical_outline_colour":
      case "MonthCommonData_horizontal_outline_mode":
      case "MonthCommonData_vertical_outline_mode":
      case "MonthCommonData_date_decoration_start_padding":
      case "MonthCommonData_date_decoration_top_padding":
      case "MonthCommonData_date_decoration_end_padding":
      case "MonthCommonData_date_decoration_bottom_padding":
        // Covers the list, colour and integer-dimension keys, all stored with putInt and read back
        // with the matching getInt.
        data.setInt(key, this.values.getInt(key));
        break;
      case "MonthCommonData_show_sunday":
      case "MonthCommonData_show_monday":
      case "MonthCommonData_show_tuesday":
      case "MonthCommonData_show_wednesday":
      case "MonthCommonData_show_thursday":
      case "MonthCommonData_show_friday":
      case "MonthCommonData_show_saturday":
      case "MonthCommonData_touch_selectable":
      case "MonthCommonData_show_outer_days":
        // Covers every switch key, all stored with putBoolean.
        data.setBoolean(key, this.values.getBoolean(key));
        break;
      case "MonthCommonData_header_label_text_size":
      case "MonthCommonData_week_number_label_text_size":
      case "MonthCommonData_date_label_text_size":
      case "MonthCommonData_horizontal_outline_width":
      case "MonthCommonData_vertical_outline_width":
      case "MonthCommonData_lunar_date_label_text_size":
        // Covers every float-dimension key, all stored with putFloat. Reading one of these with
        // getInt would return the default 0 instead.
        data.setFloat(key, this.values.getFloat(key));
        break;
    }
  }

  /**
   * Contract each setting implements. createPreference builds a widget seeded with the option's
   * value. onValueChanged receives the widget's reported new value, updates the widget, and
   * records the value under getKey().
   */
  public interface ConfigOption {
    public Preference createPreference(Context context);

    public String getKey();

    public String getTitle();

    public void onValueChanged(Preference preference, Object newValue);
  }

  /**
   * Named, ordered collection of options. The list reference is stored as given, not copied.
   */
  public static class OptionGroup {
    public final String              title;
    public final List<ConfigOption> options;

    public OptionGroup(String title, List<ConfigOption> options) {
      Preconditions.checkNotEmptyString(title);
      Preconditions.checkNotNull(options);
      // Guava checkArgument throws IllegalArgumentException for an empty list, so every group
      // holds at least one option.
      com.google.common.base.Preconditions.checkArgument(!options.isEmpty());

      this.title = title;
      this.options = options;
    }
  }

  /**
   * Colour setting stored as an int. The colour captured at construction seeds each new
   * preference, while edits go straight to the outer values Bundle.
   */
  public abstract class ColourOption implements ConfigOption {
    private final int colour;

    public ColourOption(Bundle initialValues) {
      Preconditions.checkNotNull(initialValues);

      // getKey() resolves to the subclass override even inside this constructor.
      final String key = getKey();
      colour = initialValues.getInt(key);
      LogUtils.debug("MonthConfiguration", "create ColourOption key=%s initialValue=%d", key, colour);
    }

    @Override
    public Preference createPreference(Context context) {
      ColourPreference preference = new ColourPreference(context);

      preference.setTitle(getTitle());
      // Seeds the widget from the constructor-time colour field, not from values.
      preference.setValue(colour);
      // The summary shows the raw int in decimal, so opaque red 0xFFFF0000 appears as -65536.
      preference.setSummary(String.valueOf(colour));

      return preference;
    }

    @Override
    public void onValueChanged(Preference preference, Object newValue) {
      // Both checks throw IllegalArgumentException before any cast. A wrong preference type or a
      // non-Integer value therefore leaves the widget and the Bundle untouched.
      com.google.common.base.Preconditions.checkArgument(preference instanceof ColourPreference);
      com.google.common.base.Preconditions.checkArgument(newValue instanceof Integer);

      ColourPreference colourPreference = (ColourPreference) preference;
      String key = getKey();
      int newColour = (Integer) newValue;

      colourPreference.setValue(newColour);
      colourPreference.setSummary(String.valueOf(newColour));

      // Recorded after the widget update, so applyTo will copy it with setInt.
      values.putInt(key, newColour);
      LogUtils.debug("MonthConfiguration", "colour onValueChanged key=%s value=%d", key, newColour);
    }
  }

  /**
   * Whole-number text setting. The text box and summary start from the int captured at
   * construction, and edited text is stored only if Integer.parseInt accepts it.
   */
  public abstract class IntegerDimensionOption extends EditTextOption {
    private final int intValue;

    public IntegerDimensionOption(Bundle initialValues) {
      super();

      Preconditions.checkNotNull(initialValues);

      final String key = getKey();
      intValue = initialValues.getInt(key);
      LogUtils.debug("MonthConfiguration", "create IntegerDimensionOption key=%s initialValue=%d", key, intValue);
    }

    @Override
    public Preference createPreference(Context context) {
      // The base method builds the EditTextPreference and sets its title. This override adds the
      // input type, summary and text.
      EditTextPreference preference = (EditTextPreference) super.createPreference(context);
      Preconditions.checkNotNull(preference);

      String summary = String.valueOf(intValue);

      // TYPE_CLASS_NUMBER asks for a digits keyboard but does not validate, so the parse in
      // onTextChanged still decides what is stored.
      preference.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);
      preference.setSummary(summary);
      // Text and summary share one string, so 8 starts the box as "8".
      preference.setText(summary);

      return preference;
    }

    @Override
    public void onTextChanged(EditTextPreference preference, String newValue) {
      try {
        // For example, "16" stores 16, while "16.5" or an empty string throws
        // NumberFormatException.
        values.putInt(getKey(), Integer.parseInt(newValue));
      } catch (NumberFormatException e) {
        // An entry that does not parse leaves the earlier value for this key in place.
        LogUtils.debug("MonthConfiguration", "integer onTextChanged ignored key=%s text=%s", getKey(), newValue);
      }
    }
  }

  /**
   * Decimal-text setting, stored with putFloat when Float.parseFloat accepts the text.
   */
  public abstract class FloatDimensionOption extends EditTextOption {
    private final float floatValue;

    public FloatDimensionOption(Bundle initialValues) {
      super();

      Preconditions.checkNotNull(initialValues);

      final String key = getKey();
      // A missing key yields 0.0f, which the box then shows as "0.0".
      floatValue = initialValues.getFloat(key);
      LogUtils.debug("MonthConfiguration", "create FloatDimensionOption key=%s initialValue=%f", key, floatValue);
    }

    @Override
    public Preference createPreference(Context context) {
      EditTextPreference preference = (EditTextPreference) super.createPreference(context);
      Preconditions.checkNotNull(preference);

      String summary = String.valueOf(floatValue);

      // TYPE_NUMBER_FLAG_DECIMAL lets the keyboard offer a decimal point. String.valueOf(12f)
      // gives "12.0", so that is what the box starts with.
      preference.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
      preference.setSummary(summary);
      preference.setText(summary);

      return preference;
    }

    @Override
    public void onTextChanged(EditTextPreference preference, String newValue) {
      try {
        // For example, "1.5" stores 1.5f, "12" stores 12.0f, and "abc" throws
        // NumberFormatException.
        values.putFloat(getKey(), Float.parseFloat(newValue));
      } catch (NumberFormatException e) {
        // An entry that does not parse leaves the earlier value for this key in place.
        LogUtils.debug("MonthConfiguration", "float onTextChanged ignored key=%s text=%s", getKey(), newValue);
      }
    }
  }

  /**
   * Shared base for text-entry options. It builds a titled EditTextPreference and turns a reported
   * change into an onTextChanged call carrying the text as a String.
   */
  public abstract class EditTextOption implements ConfigOption {
    @Override
    public Preference createPreference(Context context) {
      EditTextPreference preference = new EditTextPreference(context);

      preference.setTitle(getTitle());

      return preference;
    }

    /**
     * Subclasses parse the text and write the Bundle. They receive the preference already updated
     * with the new text.
     */
    public abstract void onTextChanged(EditTextPreference preference, String newValue);

    @Override
    public void onValueChanged(Preference preference, Object newValue) {
      // EditTextPreference reports its new value as a String. Anything else fails here with
      // IllegalArgumentException before the preference is touched.
      com.google.common.base.Preconditions.checkArgument(preference instanceof EditTextPreference);
      com.google.common.base.Preconditions.checkArgument(newValue instanceof String);

      EditTextPreference editTextPreference = (EditTextPreference) preference;
      String strValue = String.valueOf(newValue);

      // The widget shows the entered text even if the subclass then fails to parse it, because
      // this update runs before onTextChanged.
      editTextPreference.setText(strValue);
      editTextPreference.setSummary(strValue);

      // The subclass handler runs last, after the widget's text and summary are set.
      onTextChanged(editTextPreference, strValue);
    }
  }

  /**
   * Choice setting whose entry values are strings of integers. The chosen one is kept as an int in
   * the Bundle and shown by its matching label.
   */
  public abstract class ListOption implements ConfigOption {
    private final int selectedValue;

    public ListOption(Bundle initialValues) {
      Preconditions.checkNotNull(initialValues);

      final String key = getKey();
      // A missing key yields 0, so 0 must then be one of the entry values for createPreference to
      // succeed.
      selectedValue = initialValues.getInt(key);
      LogUtils.debug("MonthConfiguration", "create ListOption key=%s initialValue=%d", key, selectedValue);
    }

    /**
     * Labels shown to the user. They must line up index by index with getEntryValues, since a
     * label is found by the position of its value.
     */
    public abstract CharSequence[] getEntries();

    /**
     * Values stored for each label. Each must parse with Integer.parseInt for onValueChanged to
     * succeed.
     */
    public abstract CharSequence[] getEntryValues();

    @Override
    public Preference createPreference(Context context) {
      ListPreference preference = new ListPreference(context);

      CharSequence[] entries = getEntries();
      CharSequence[] entryValues = getEntryValues();

      preference.setTitle(getTitle());
      preference.setEntries(entries);
      preference.setEntryValues(entryValues);

      // The int is turned back into its decimal string so it can match an entry value; for
      // example, 3 becomes "3".
      String value = String.valueOf(selectedValue);
      preference.setValue(value);
      // The label is found by position. With entry values {"0","1","2"} and value "2", indexOf
      // gives 2 and entries[2] is shown. A value not in the list gives -1, and the array access
      // throws ArrayIndexOutOfBoundsException.
      preference.setSummary(entries[Arrays.asList(entryValues).indexOf(value)]);

      return preference;
    }

    @Override
    public void onValueChanged(Preference preference, Object newValue) {
      com.google.common.base.Preconditions.checkArgument(preference instanceof ListPreference);
      com.google.common.base.Preconditions.checkArgument(newValue instanceof String);

      ListPreference listPreference = (ListPreference) preference;

      CharSequence[] entries = getEntries();
      List<CharSequence> list = Arrays.asList(getEntryValues());
      String strValue = String.valueOf(newValue);
      String key = getKey();
      // Parsing comes before the widget is touched, so a non-numeric value throws
      // NumberFormatException and leaves the widget and the Bundle as they were.
      int value = Integer.parseInt(strValue);

      listPreference.setValue(strValue);
      // Same position lookup as in createPreference. A value missing from the entry values throws
      // here, after setValue has already run and before the Bundle is written.
      listPreference.setSummary(entries[list.indexOf(strValue)]);

      // Stored as an int so applyValue's setInt case reads it back with the matching getter.
      values.putInt(key, value);
      LogUtils.debug("MonthConfiguration", "list onValueChanged key=%s value=%d", key, value);
    }
  }

  /**
   * On/off setting seeded from a boolean and stored with putBoolean.
   */
  public abstract class SwitchOption implements ConfigOption {
    private final boolean checked;

    public SwitchOption(Bundle initialValues) {
      Preconditions.checkNotNull(initialValues);

      final String key = getKey();
      // A missing key reads as false, so the switch starts off.
      checked = initialValues.getBoolean(key);
      LogUtils.debug("MonthConfiguration", "create SwitchOption key=%s initialValue=%b", key, checked);
    }

    @Override
    public Preference createPreference(Context context) {
      SwitchPreference preference = new SwitchPreference(context);

      preference.setTitle(getTitle());
      // Seeds the switch from the constructor-time state, not from values.
      preference.setChecked(checked);

      return preference;
    }

    @Override
    public void onValueChanged(Preference preference, Object newValue) {
      com.google.common.base.Preconditions.checkArgument(preference instanceof SwitchPreference);
      com.google.common.base.Preconditions.checkArgument(newValue instanceof Boolean);

      String key = getKey();
      // Unboxes the Boolean checked above. The instanceof check already ruled out null, so this
      // cannot throw.
      boolean value = (boolean) newValue;

      SwitchPreference switchPreference = (SwitchPreference) preference;
      switchPreference.setChecked(value);

      // Recorded after the widget update. applyValue later copies it with setBoolean.
      values.putBoolean(key, value);
      LogUtils.debug("MonthConfiguration", "switch onValueChanged key=%s value=%b", key, value);
    }
  }
}
