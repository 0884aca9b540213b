/*
 * Shows dial-in numbers for joining a meeting as a full-width sheet that slides up from the bottom
 * of the screen. The constructor builds the window and binds `phones` to the list through
 * PhoneNumberAdapter. Tapping a row builds a dial string from that row's number and the access
 * code, then places a call. Both number and code are fetched again through JoinNowManagerImpl from
 * `joinInfo`.
 */
package com.garrobex.calendar.ui.dialogs;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.garrobex.bbmc.BbmcInfo;
import com.garrobex.bbmc.BbmcParser;
import com.garrobex.bbmc.JoinNowManager;
import com.garrobex.bbmc.JoinNowManagerImpl;
import com.garrobex.bbmc.NumberEntry;
import com.garrobex.calendar.R;
import com.garrobex.common.log.Logger;

import java.util.ArrayList;
import java.util.List;

public class JoinNowDialog extends Dialog implements AdapterView.OnItemClickListener {
    private Context mContext;
    private ArrayList<NumberEntry> phoneNumbers;
    private LayoutInflater inflater;

    private BbmcInfo joinInfo;

    public JoinNowDialog(Context parent, ArrayList<NumberEntry> phones, BbmcInfo joinInfo) {
        super(parent,R.style.dialog_light);
        // Window features must be requested before content is set, so this call has to stay ahead
        // of setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.join_now_dialog);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        setCanceledOnTouchOutside(true);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        getWindow().setGravity(Gravity.BOTTOM);
        // The animation is set through the window attributes before the dialog is first shown, so
        // it plays on both show and dismiss.
        getWindow().getAttributes().windowAnimations = R.style.DialogAnimation_SlideUpDown;

        mContext = parent;
        this.joinInfo = joinInfo;
        inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        phoneNumbers = phones;

        PhoneNumberAdapter pna = new PhoneNumberAdapter();
        ListView phoneListView = (ListView) findViewById(R.id.listOfNumbers);
        phoneListView.setAdapter(pna);
        phoneListView.setOnItemClickListener(this);
    }

    /**
     * Rows map one-to-one onto phoneNumbers, and each item id is simply its list position.
     */
    public class PhoneNumberAdapter extends android.widget.BaseAdapter {
        @Override
        public int getCount() {
            return phoneNumbers.size();
        }

        @Override
        public Object getItem(int position) {
            return phoneNumbers.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A fresh row is inflated on every call; convertView is not reused.
            View v = inflater.inflate(R.layout.phone_number_item, parent, false);
            TextView phoneNumber = (TextView) v.findViewById(R.id.phoneNumberString);
            phoneNumber.setText(phoneNumbers.get(position).number);

            TextView phoneNumberLabel = (TextView) v.findViewById(R.id.phoneNumberLabel);
            phoneNumberLabel.setText(phoneNumbers.get(position).label);
            return v;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // A new manager is created on every tap, so no fetched numbers are kept between taps.
        JoinNowManager joinNowManager = new JoinNowManagerImpl();

        // position is the tapped row and indexes both this list and phoneNumbers, so both
        // must hold the same numbers in the same order.
        List<NumberEntry> numberList = joinNowManager.getPhoneNumbers(joinInfo);
        BbmcInfo bbmcInfo = joinNowManager.getJoinInfo(joinInfo);

        // The number picked by the tap is combined with the access code text into one string that
        // the dialer will receive.
        String dialStr = BbmcParser
                .buildDialString(numberList.get(position).number, bbmcInfo.accessCode.text);

        // The dialog is hidden before the toast and call, then fully dismissed once startActivity
        // returns or fails.
        hide();

        Resources res = mContext.getResources();
        // The toast shows the number from phoneNumbers, while the call uses the entry fetched from
        // numberList at the same position.
        String toastMessage = res.getString(R.string.dialing_join_now_toast, phoneNumbers.get(position).number);
        Toast.makeText(mContext, toastMessage, Toast.LENGTH_SHORT).show();

        Intent intent = new Intent(Intent.ACTION_CALL);
        // Uri.encode percent-encodes every character outside the unreserved set, so a '#' in the
        // dial string is not read as the start of a URI fragment.
        String encodedNumber = Uri.encode(dialStr);
        intent.setData(Uri.parse("tel:" + encodedNumber));

        try {
            mContext.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Logger.d("JoinNowDialog", e, "ActivityNotFoundException: unable to launch a dialer");
        }

        dismiss();
    }

}
