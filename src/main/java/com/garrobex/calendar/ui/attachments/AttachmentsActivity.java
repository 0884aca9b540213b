/*
 * A host screen whose only work is inflating the attachments layout; the list of attachments
 * itself comes from the fragment that layout holds.
 */
package com.garrobex.calendar.ui.attachments;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.garrobex.calendar.R;

/**
 * Lists the attachments of all events, through the AttachmentsFragment its layout holds. Opened
 * from the home screen's menu.
 */
public class AttachmentsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.attachments_activity);
    }
}
