/*
 * Activity base that lazily creates one ActivityDataManager per instance on first request. The
 * synchronized getter keeps concurrent callers from creating two.
 */
package com.garrobex.calendar;

import android.app.Activity;

public abstract class DataActivity extends Activity {
	protected ActivityDataManager dataManager;

	public synchronized ActivityDataManager getDataManager() {
		if( dataManager == null ) {
			dataManager = new ActivityDataManager( this );
		}

		return dataManager;
	}

	/** The tag this activity logs under. */
	public String getTag() {
		return getClass().getSimpleName();
	}

}
