package com.garrobex.pim.slideshow.intro;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Window;

import androidx.fragment.app.Fragment;

import introkit.IntroSlideController;
import introkit.IntroSlideFragment;

import slidehost.IntroHostActivity;

import slidekit.SlideController;
import slidekit.SlideFragment;
import slidekit.SlideshowDelegate;

/**
 * Activity that hosts the intro slide show.
 * <p>
 * The activity finishes itself once the slide show reports that it is done. Use {@link #isMainLaunch()} to tell a
 * launcher start ({@code android.intent.action.MAIN}) apart from a view start ({@code android.intent.action.VIEW}).
 * </p>
 */
public class IntroSlideActivity extends IntroHostActivity
    implements SlideController.Listener
{
    /**
     * Building a main activity launch intent for slide show
     *
     * @param context contexted used to build the intent
     * @param clazz   activity to be launched for the slide show
     * @return Intent to launch the given activity as a main (launch) entry as a slide show
     */
    public static Intent createMainIntent(final Context context, final Class<? extends Activity> clazz)
    {
        // The action is what isMainLaunch() later reads back to tell this start apart from a view
        // start.
        final Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.setClass(context, clazz);
        return intent;
    }

    /**
     * Building a view activity launch intent for slide show
     *
     * @param context contexted used to build the intent
     * @param clazz   activity to be launched for the slide show
     * @return Intent to launch the given activity as a view entry as a slide show
     */
    public static Intent createViewIntent(final Context context, final Class<? extends Activity> clazz)
    {
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setClass(context, clazz);
        return intent;
    }

    protected SlideshowDelegate slideDelegate;

    @Override
    protected Fragment createFragment()
    {
        return IntroSlideFragment.newInstance(this, this.getIntent());
    }

    @Override
    protected void initDelegate()
    {
        // The field and the host get the same instance, and both are set before
        // super.initDelegate() runs.
        this.setSlideDelegate(this.slideDelegate = this.createDelegate());
        super.initDelegate();
    }

    /**
     * Hook for supplying a delegate implementation
     *
     * @return new delegate for this activity
     */
    protected SlideshowDelegate createDelegate()
    {
        return new SlideshowDelegate(this);
    }

    protected IntroSlideController getSlideController()
    {
        final Fragment fragment = this.getSupportFragmentManager()
            .findFragmentByTag(this.getFragmentTag());
        // Null when no fragment has this tag or it is not a SlideFragment; a controller that is
        // not an IntroSlideController throws ClassCastException here.
        if (fragment instanceof SlideFragment) {
            return (IntroSlideController) ((SlideFragment) fragment).getController();
        }
        return null;
    }

    public boolean isMainLaunch()
    {
        final Intent intent = this.getIntent();
        // Comparing from the constant side means an intent without an action counts as not a main
        // launch.
        return Intent.ACTION_MAIN.equals(intent.getAction());
    }

    @Override
    public void onSlideFinished(final boolean completed)
    {
        // Finishes whether or not the slide show was completed.
        this.finish();
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The field is only set by initDelegate(); it stays null if that never ran.
        if (this.slideDelegate != null) {
            this.slideDelegate.onActivityCreated();
        }

        final Window window = this.getWindow();
        if (window != null) {
            window.setStatusBarColor(Color.TRANSPARENT);
        }
    }

    @Override
    protected void onPause()
    {
        final SlideController controller = this.getSlideController();
        if (controller != null) {
            // The listener is held only between onResume() and onPause(), so finish callbacks
            // arrive only while resumed.
            controller.removeListener(this);
        }

        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(
        final int requestCode,
        final String[] permissions,
        final int[] grantResults)
    {
        final IntroSlideController controller = this.getSlideController();
        if (controller != null) {
            // Results go only to the controller and are dropped when no controller is found.
            controller.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        final SlideController controller = this.getSlideController();
        if (controller != null) {
            // Registered before resume() so the activity is already listening when the controller
            // resumes.
            controller.addListener(this);
            controller.resume();
        }
    }

    @Override
    protected String getFragmentTag()
    {
        return "IntroSlideFragment";
    }
}
