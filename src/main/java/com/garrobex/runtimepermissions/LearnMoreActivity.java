/*
 * Shows why an app needs permissions, as a header message plus one row per rationale, each with an
 * icon. buildIntent is the producing side: it packs deduplicated rationale strings and matching
 * icon names into two parallel string-list extras. onCreate reads them back, fills in or rejects
 * the icon list, and maps each icon name to a drawable, falling back to the app's own icon.
 */
package com.garrobex.runtimepermissions;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garrobex.concierge.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class LearnMoreActivity extends Activity {
    private static String TAG = "LearnMoreActivity";

    /**
     * Icon choices passed by name through the intent; APPLICATION holds 0, which onCreate treats
     * as a request for the app's own icon.
     */
    public enum RationaleIcon {
        APPLICATION(0),
        ACCOUNT(R.drawable.apiconcierge_account_icon),
        ATTACHMENTS(R.drawable.apiconcierge_attachments_icon),
        CALENDAR(R.drawable.apiconcierge_calendar_icon),
        CONTACTS(R.drawable.apiconcierge_contacts_icon),
        HUB(R.drawable.apiconcierge_hub_icon),
        LOCATION(R.drawable.apiconcierge_location_icon),
        NOTES(R.drawable.apiconcierge_notes_icon),
        PHONE(R.drawable.apiconcierge_phone_icon),
        STORAGE(R.drawable.apiconcierge_sd_icon),
        TASK(R.drawable.apiconcierge_task_icon),
        DOZE(R.drawable.apiconcierge_battery_tradeoff_icon),
        SMS(R.drawable.apiconcierge_text_icon);

        final Integer iconRes;
        RationaleIcon(Integer res) {
            this.iconRes = res;
        }

        Integer getIconRes() {
            return iconRes;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.i(TAG, "onCreate() is called");

        ApplicationInfo info = this.getApplicationInfo();

        Intent intent = getIntent();

        ArrayList<String> rationales = intent.getStringArrayListExtra("com.garrobex.intent.extra.EXTRA_RATIONALE_STRINGS");
        // Without rationales there is nothing to show, so the activity closes before setting any
        // content.
        if (rationales == null || rationales.size() == 0) {
            Log.e(TAG, "Missing list of rationales");
            finish();
            return;
        }

        ArrayList<String> icons = intent.getStringArrayListExtra("com.garrobex.intent.extra.EXTRA_RATIONALE_ICONS");
        // A missing or empty icon list is filled with one APPLICATION entry per rationale, so both
        // lists keep the same length. Example: three rationales and no icons give three
        // APPLICATION entries.
        if (icons == null || icons.size() == 0) {
            Log.i(TAG, String.format("%s icon list supplied, defaulting to the application icon", icons == null ? "No" : "Empty"));

            if (icons == null) {
                icons = new ArrayList<String>(rationales.size());
            }

            for (int i = 0; i < rationales.size(); i++) {
                icons.add(RationaleIcon.APPLICATION.toString());
            }
        } else if (rationales.size() != icons.size()) {
            Log.e(TAG, String.format("Mismatch between length of supplied rationales (%d) and icons (%d)", rationales.size(), icons.size()));
            finish();
            return;
        }

        // The header picks a plural form by the rationale count, inserts this app's label, and is
        // parsed as HTML.
        setContentView(R.layout.apiconcierge_learn_more_activity);

        ((TextView) findViewById(R.id.apiconcierge_learn_more_activity_message)).setText(Html.fromHtml(
            String.format(
                getResources().getQuantityString(R.plurals.apiconcierge_learn_more_message, rationales.size()),
                getString(info.labelRes)
            )
        ));

        LinearLayout rationalesLayout = (LinearLayout) findViewById(R.id.apiconcierge_learn_more_activity_rationale_layout);

        LayoutInflater inflater = LayoutInflater.from(this);

        Integer applicationIcon = info.icon;
        // Every row's icon gets this same content description, naming this app.
        String contentDescription = String.format(
            getString(R.string.apiconcierge_learn_more_rationale_icon_content_description),
            getString(this.getApplicationInfo().labelRes)
        );

        for (int i = 0; i < rationales.size(); i++) {
            String rationale = rationales.get(i);
            String icon = icons.get(i);

            Log.v(TAG, String.format("onCreate: rationale (%s), icon (%s)", rationale, icon));

            Integer iconId = null;
            // A null name (which buildIntent emits for a null icon), an unknown name (which makes
            // valueOf throw), and APPLICATION's 0 all fall back to the app icon.
            if (icon != null) {
                try {
                    iconId = RationaleIcon.valueOf(icon).getIconRes();
                    if (iconId == null || iconId == 0) {
                        // Enum exists, but doesn't have an icon
                        iconId = applicationIcon;
                    }
                } catch (RuntimeException e) {
                    Log.w(TAG, String.format("Supplied with invalid icon name (%s) for rationale (%s)", icon, rationale));
                    iconId = applicationIcon;
                }
            } else {
                iconId = applicationIcon;
            }

            // Inflated without a parent, so the row root's layout attributes are ignored and
            // addView applies default layout parameters.
            View rationaleRow = inflater.inflate(R.layout.apiconcierge_rationale_row, null);

            ImageView rationaleIcon = (ImageView) rationaleRow.findViewById(R.id.apiconcierge_learn_more_rationale_icon);
            rationaleIcon.setImageResource(iconId);
            rationaleIcon.setContentDescription(contentDescription);

            ((TextView) rationaleRow.findViewById(R.id.apiconcierge_learn_more_rationale_message)).setText(rationale);

            rationalesLayout.addView(rationaleRow);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action-bar home item closes this screen; other items get the default handling.
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Deduplicates rationales, keeping first-seen order and the icon paired with each rationale's
     * first occurrence. icons must be at least as long as rations, since both are read by the same
     * index. Example: rations [A, B, A] with icons [CONTACTS, null, LOCATION] yield rationales [A,
     * B] and icon names [CONTACTS, null], and onCreate then shows B with the app icon.
     */
    public static Intent buildIntent(Context context, ArrayList<String> rations, ArrayList<RationaleIcon> icons) {
        Map<String, RationaleIcon> map = new LinkedHashMap<String, RationaleIcon>();
        for (int i = 0; i < rations.size(); i++) {
            String rationale = rations.get(i);
            RationaleIcon icon = icons.get(i);

            // Later duplicates keep the first icon rather than overwriting it.
            if (!map.containsKey(rationale)) {
                map.put(rationale, icon);
            }
        }

        Set<String> rationaleSet = new LinkedHashSet<String>(rations);

        ArrayList<String> rationales = new ArrayList<String>(rationaleSet);
        ArrayList<String> rationaleIcons = new ArrayList<String>(rationales.size());

        for (String s : rationales) {
            RationaleIcon icon = map.get(s);

            String iconName = icon != null
                ? icon.toString()
                : null;

            rationaleIcons.add(iconName);

            Log.v(TAG, String.format("buildIntent: rationale (%s), icon (%s)", s, iconName));
        }

        Intent intent = new Intent(context, LearnMoreActivity.class);
        intent.putStringArrayListExtra("com.garrobex.intent.extra.EXTRA_RATIONALE_STRINGS", rationales);
        intent.putStringArrayListExtra("com.garrobex.intent.extra.EXTRA_RATIONALE_ICONS", rationaleIcons);

        return intent;
    }
}
