package com.garrobex.profile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.garrobex.hybridagentclient.ActivityResultListener;

import java.lang.reflect.Method;

/**
 * Forwards a result to the activity's own onActivityResult on the UI thread, blocking the caller
 * until it has run.
 */
class ActivityResultDispatcher implements ActivityResultListener {
    private Context mContext;

    public ActivityResultDispatcher(Context activity) {
        mContext = activity;
    }

    /**
     * Called when an activity completes, or an error occurs while calling the startActivityForResult method.
     *
     * @param requestCode The requestCode that was supplied when the original intent was started to identify the activity from which it is returning.
     * @param resultCode  The resultCode defines success or failure of completion of the activity.
     * @param data        The Intent for the data returned from the activity.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        final Object lock = new Object();
        final boolean[] done = new boolean[1];

        // Invoke the callback method on the UI thread and wait until it has run
        final Activity activity = (Activity) mContext;
        // If called on the UI thread, runOnUiThread runs the action at once, so done is already
        // set and the wait below never blocks.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    Log.d("ProfileManager", "invoking onActivityResult callback method ...");
                    // Look up onActivityResult in the activity's class hierarchy
                    Class[] argTypes = new Class[3];
                    argTypes[0] = Integer.TYPE;
                    argTypes[1] = Integer.TYPE;
                    argTypes[2] = Intent.class;
                    Class superClass = activity.getClass();
                    Method method = null;
                    // getDeclaredMethod only sees methods declared in that exact class, so the
                    // search climbs superclasses until one declares it.
                    while ((superClass != null) && (method == null)) {
                        try {
                            method = superClass.getDeclaredMethod("onActivityResult", argTypes);
                        } catch (NoSuchMethodException e) {
                            // Not declared here; try the superclass
                        }

                        superClass = superClass.getSuperclass();
                    }

                    if (method != null) {
                        // Make it accessible and invoke it passing the callback the parameters
                        method.setAccessible(true);
                        method.invoke(activity, requestCode, resultCode, data);
                        Log.d("ProfileManager", "onActivityResult method invoked");
                    } else {
                        Log.e("ProfileManager", "Error invoking onActivityResult: No such method");
                    }
                } catch (Exception ex) {
                    Log.e("ProfileManager", "Error invoking onActivityResult" + ex.toString());
                } finally {
                    // Runs even when lookup or invoke fails, so the waiting caller is always
                    // released.
                    synchronized (lock) {
                        done[0] = true;
                        lock.notify();
                    }
                }
            }
        });

        synchronized (lock) {
            // The flag guards against spurious wakeups and a notify sent before wait; interrupts
            // are only logged and waiting continues.
            while (!done[0]) {
                try {
                    lock.wait();
                } catch (InterruptedException e) {
                    Log.e("ProfileManager", "onActivityResult has been interrupted");
                }
            }
        }
    }
}
