/*
 * Has no screen of its own. It launches every MenuItemDetails stored in the multiselect extra of
 * its starting intent, in list order, using itself as the context, and then finishes.
 */
package com.garrobex.menu;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import java.util.ArrayList;

public class MultiIntentActivity extends Activity {
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		ArrayList<MenuItemDetails> parcelables = getIntent().getParcelableArrayListExtra("com.garrobex.menu.service.multiselect");
		
		if (null != parcelables && parcelables.size() > 0) {
			for (MenuItemDetails details : parcelables) {
				details.execute(MultiIntentActivity.this);
			}
		}
		
		// finish runs even when the list is missing or empty, so the activity never stays open.
		finish();
	}
    
    
}
