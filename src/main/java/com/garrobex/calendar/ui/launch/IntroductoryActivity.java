/*
 * Runs the introduction shown before the splash screen. On first launch it shows a welcome slide,
 * a permission slide when implicit permissions are missing, and feature slides. When only the
 * stored build string differs, it shows a shorter set of feature slides. Otherwise it goes
 * straight to SplashActivity. Each Slide inflates a template against slideContainer and takes its
 * index from slideCount, and ViewListAdapter.transferChildren then moves those views into the
 * adapter the carousel reads. Scroll callbacks and button clicks lead to requestPermissions or
 * finishIntroduction, and finishIntroduction clears the first-launch flag and opens the splash.
 */
package com.garrobex.calendar.ui.launch;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garrobex.calendar.CalendarApplication;
import com.garrobex.calendar.CalendarUtils2;
import com.garrobex.calendar.LogUtils;
import com.garrobex.calendar.PermissionUtils;
import com.garrobex.calendar.Preferences;
import com.garrobex.calendar.R;
import com.garrobex.calendar.telemetry.TelemetryUtils;
import com.garrobex.common.log.Logger;
import com.garrobex.common.ui.util.PermissionHelper;
import com.garrobex.runtimepermissions.LearnMoreActivity;
import com.garrobex.runtimepermissions.PermissionRequest;
import com.garrobex.runtimepermissions.PermissionRequestListener;
import com.garrobex.runtimepermissions.RuntimePermission;
import com.garrobex.widget.viewCarousel.ViewCarousel;

import java.util.ArrayList;

public class IntroductoryActivity extends AppCompatActivity {

  private static final String TAG = "IntroductoryActivity";

  /**
   * Set on the first call of requestPermissions, so the swipe path and the grant button together
   * start at most one permission request per activity instance.
   */
  private boolean permissionRequested;
  /**
   * Count of Slide objects built so far; each Slide constructor copies it into its index and then
   * increments it, so slideCount - 1 is the last page once all slides are added in construction
   * order.
   */
  private int slideCount;
  private ViewCarousel carousel;
  private FrameLayout slideContainer;
  /**
   * Only onPageScrolled acts; lastPosition is the page from the previous scroll callback.
   */
  private final ViewCarousel.SlideListener pageChangeListener = new ViewCarousel.SlideListener() {
    private int lastPosition = -1;

    @Override
    public void onScrollStateChanged(final int state) {
    }

    @Override
    public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {
      // The last slide reported twice in a row means the user is pulling past the end, which
      // finishes the introduction, once; lastPosition starts at -1 so the first callback never
      // matches.
      if (position == lastPosition && position == slideCount - 1 && !isFinishing()) {
        finishIntroduction();
      }
      // swiped past the permission slide: request permissions without moving to another slide
      else if (actionSlideIndex > -1 && position == actionSlideIndex + 1) {
        // Example: with the permission slide at index 1, a scroll report for page 2 requests
        // permissions, passing false because the carousel is already past that slide.
        requestPermissions(false);
      }
      // Recorded after both checks, so the next callback compares against the previous position
      // rather than its own.
      lastPosition = position;
    }

    @Override
    public void onPageSelected(final int position) {
    }

    @Override
    public void onSlideDisplayed(final int position) {
    }
  };

  /**
   * Holds the slide views once transferChildren has run; the carousel takes its pages from here.
   */
  private final ViewListAdapter slideAdapter = new ViewListAdapter();
  /**
   * Page index of the permission slide, or -1 when there is none or after a grant through its
   * button; while it is -1, scrolling never requests permissions.
   */
  private int actionSlideIndex = -1;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    PermissionHelper.showPermissionRequest(this);

    SharedPreferences prefs = Preferences.getSharedPreferences(this);
    // An empty default never equals the current build string, so a missing value takes the
    // shorter-slide path on a launch that isn't the first.
    String buildNumber = prefs.getString("build_number", "");

    // The first-launch flag wins over the build check: the full set is shown even when the stored
    // build string is current. The flag defaults to true, so a missing preference counts as a
    // first launch.
    if (CalendarUtils2.getBooleanPreference(this, "is_launch_first_time", true)) {
      setContentView(R.layout.introductory);

      // Parent used only while inflating slides; each Slide constructor reads slideContainer, so
      // it must exist before any Slide is built.
      slideContainer = new FrameLayout(this);

      carousel = (ViewCarousel) findViewById(R.id.introductory_carousel);
      carousel.setOverlayOptions(7);
      carousel.addCarouselListener(pageChangeListener);

      final Slide slide0 = new Slide(true, R.drawable.calendar_title_icon, getString(R.string.intro_slide1_header), getString(R.string.intro_slide1_text));
      slideContainer.addView(slide0.root);

      // The permission slide is built right after the welcome slide, so when present it sits at
      // index 1 and shifts the later slides by one.
      if (!PermissionUtils.hasImplicitPermissions(this)) {
        final Slide slide1 = new Slide(false, R.drawable.app_permissions_img,
                getString(R.string.calendar_intro_slide_permission_title), getString(R.string.calendar_intro_slide_permission_body),
                getString(R.string.commonui_learn_more), getString(R.string.commonui_grant_permissions));
        slide1.learnMoreView.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            launchLearnMore();
            TelemetryUtils.reportButtonClick("learn_more", TelemetryUtils.TelemetryView.INTRO_SLIDES);
          }
        });
        slide1.actionButton.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            requestPermissions(true);
            TelemetryUtils.reportButtonClick("grant_permissions", TelemetryUtils.TelemetryView.INTRO_SLIDES);
          }
        });
        slideContainer.addView(slide1.root);
        // A slide's index equals its page index because every slide is added to the container in
        // the order it was built.
        actionSlideIndex = slide1.index;
      }

      final Slide slide2 = new Slide(false, R.drawable.month_multiday_asset, getString(R.string.intro_month_view_slide_title),
              getString(R.string.intro_month_view_slide_body));
      slideContainer.addView(slide2.root);

      final Slide slide3 = new Slide(false, R.drawable.quickpicker_asset, getString(R.string.intro_quick_picker_busy_indicator_slide_title),
              getString(R.string.intro_quick_picker_busy_indicator_slide_body));
      slideContainer.addView(slide3.root);

      final Slide slide4 = new Slide(false, R.drawable.invite_support_screen, getString(R.string.intro_slide2_title), getString(
              R.string.intro_slide2_text));
      slideContainer.addView(slide4.root);

      final Slide slide6 = new Slide(false, R.drawable.conflict_screen, getString(R.string.intro_slide3_title), getString(
              R.string.intro_slide3_text));
      slideContainer.addView(slide6.root);

      final Slide slide7 = new Slide(false, R.drawable.join_now_screen, getString(R.string.intro_slide4_title), getString(
              R.string.intro_slide4_text));
      // Only the last slide shows Done; Skip is shown only on the welcome slide, through the first
      // flag.
      slide7.doneButton.setVisibility(View.VISIBLE);
      slideContainer.addView(slide7.root);

      // Must run after every addView and before setAdapter; otherwise the adapter is empty and the
      // views stay children of slideContainer.
      slideAdapter.transferChildren(slideContainer);

      carousel.setAdapter(slideAdapter);

      // Stored when the slides are shown, not when they are finished, so leaving early still
      // counts this build as seen.
      prefs.edit().putString("build_number", "1.6.1.15188").apply();

    } else if (!buildNumber.equals("1.6.1.15188")) {
      // Not a first launch, but the build string differs: three feature slides with no welcome or
      // permission slide, so actionSlideIndex stays -1.
      setContentView(R.layout.introductory);

      slideContainer = new FrameLayout(this);

      carousel = (ViewCarousel) findViewById(R.id.introductory_carousel);
      carousel.setOverlayOptions(7);
      carousel.addCarouselListener(pageChangeListener);

      final Slide slide0 = new Slide(false, R.drawable.month_multiday_asset, getString(R.string.intro_month_view_slide_title),
                            getString(R.string.intro_month_view_slide_body));
      slideContainer.addView(slide0.root);

      final Slide slide1 = new Slide(false, R.drawable.quickpicker_asset, getString(R.string.intro_quick_picker_busy_indicator_slide_title),
                              getString(R.string.intro_quick_picker_busy_indicator_slide_body));
      slideContainer.addView(slide1.root);

      final Slide slide2 = new Slide(false, R.drawable.quickpicker_navigation_asset, getString(R.string.intro_quick_picker_navigation_slide_title),
              getString(R.string.intro_quick_picker_navigation_slide_body));
      slide2.doneButton.setVisibility(View.VISIBLE);
      slideContainer.addView(slide2.root);

      slideAdapter.transferChildren(slideContainer);

      carousel.setAdapter(slideAdapter);

      prefs.edit().putString("build_number", "1.6.1.15188").apply();
    } else {
      // Nothing to show, so hand over to the splash screen and close.
      startSplash();
    }
  }

  @Override
  protected void onApplyThemeResource(final Resources.Theme theme, final int resid, final boolean first) {
    super.onApplyThemeResource(theme, resid, first);
    // With force false, attributes already set by the base theme are kept and the
    // IntroductoryActivity style only fills in the ones missing.
    theme.applyStyle(R.style.IntroductoryActivity, false);
  }

  private void launchLearnMore() {
    final Intent learnMore = LearnMoreActivity.buildIntent(IntroductoryActivity.this,
            PermissionUtils.getPermissionRationales(getResources()), PermissionUtils.getLearnMoreSections());
    try {
      startActivity(learnMore);
    } catch (final ActivityNotFoundException ex) {
      Logger.errorWithThrowable(TAG, ex, "could not find LearnMoreActivity");
    }
  }

  private void startSplash() {
    Intent intent = new Intent(this, SplashActivity.class);
    startActivity(intent);
    finish();
  }

  private void requestPermissions(final boolean shouldGoToNextSlide) {
    // Shared guard for the swipe path and the button path.
    if (permissionRequested) {
      LogUtils.debug(TAG, "Tried to request permissions twice, quitting");
      return;
    }
    permissionRequested = true;
    PermissionUtils.requestImplicitPermissions(getApplicationContext(), new PermissionRequestListener() {
      @Override
      public void onGranted(PermissionRequest permissionRequest, RuntimePermission[] runtimePermissions) {
      }

      @Override
      public void onDenied(PermissionRequest permissionRequest, RuntimePermission[] runtimePermissions) {
        // Closing here does not clear is_launch_first_time, so the next launch shows the
        // introduction again.
        finish();
      }

      @Override
      public void onComplete(final PermissionRequest permissionRequest) {

        CalendarApplication.onPermissionsGranted(IntroductoryActivity.this);

        // Only the button path moves the carousel; the swipe path has already left the permission
        // slide.
        if (shouldGoToNextSlide) {

          // if we are on the last slide, show the splash and exit this intro screen
          if (carousel.getCurrentPage() == carousel.getPageCount() - 1) {
            finishIntroduction();
          } else {

            // otherwise - hide the action button on the action slide and go to the next slide
            carousel.setPage(carousel.getCurrentPage() + 1);

            // Read before actionSlideIndex is cleared. getView returns the stored view itself, so
            // hiding the button here hides it on the visible page.
            final Object objSlide = slideAdapter.getItem(actionSlideIndex);

            if (objSlide instanceof FrameLayout) {

              final FrameLayout slide = (FrameLayout) objSlide;
              final View actionView = slide.findViewById(R.id.introductory_slide_action_button);

              if (actionView != null) {
                actionView.setVisibility(View.GONE);
              }
            }
            // Cleared so that swiping past this page later no longer calls requestPermissions.
            actionSlideIndex = -1;
          }
        }
      }
    });
  }

  /**
   * Reached from Skip, Done, a pull past the last slide, and a grant made on the last slide; each
   * ends in startSplash, which finishes this activity.
   */
  private void finishIntroduction() {
    getSharedPreferences("com.garrobex.calendar_preferences", Context.MODE_PRIVATE)
            .edit().putBoolean("is_launch_first_time", false).apply();
    startSplash();
  }

  /**
   * Minimal Adapter over a fixed list of views. Observer registration does nothing, all item ids
   * are 0, and getView returns the stored view and ignores convertView.
   */
  private class ViewListAdapter implements Adapter {
    ArrayList<View> views = new ArrayList<View>();

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
    }

    @Override
    public int getCount() {
      return views.size();
    }

    @Override
    public Object getItem(int position) {
      return views.get(position);
    }

    @Override
    public long getItemId(int position) {
      return 0;
    }

    @Override
    public boolean hasStableIds() {
      return false;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      return views.get(position);
    }

    @Override
    public int getItemViewType(final int position) {
      return -1;
    }

    @Override
    public int getViewTypeCount() {
      return views.size();
    }

    @Override
    public boolean isEmpty() {
      return views.isEmpty();
    }

    /**
     * Always takes child 0 because removeView shifts the remaining children down. The list keeps
     * the container's order, so list index equals Slide.index, and a null container leaves the
     * list unchanged.
     */
    public void transferChildren(final ViewGroup container) {
      if (container != null) {
        while (container.getChildCount() > 0) {
          View view = container.getChildAt(0);
          container.removeView(view);
          views.add(view);
        }
      }
    }
  }

  /**
   * Inflates one slide template and binds its views. The first flag selects the welcome layout:
   * smaller header, centred text and a visible Skip. Non-empty learn-more or action text makes
   * those views visible.
   */
  private class Slide {
    public final View root;
    public final int index;
    public final ImageView headerImage;
    public final TextView titleView;
    public final TextView bodyView;
    public final TextView learnMoreView;
    public final Button skipButton;
    public final Button doneButton;
    public final Button actionButton;

    public Slide(final boolean first, final int headerImageId, final CharSequence title, final CharSequence body) {
      this(first, headerImageId, title, body, null, null);
    }

    public Slide(final boolean first, final int headerImageId, final CharSequence title, final CharSequence body, final CharSequence learnMoreText, final CharSequence actionButtonText) {

      final Resources res = getResources();
      // Inflated against slideContainer without attaching it, so the root gets layout params but
      // still has no parent.
      root = getLayoutInflater().inflate(R.layout.introductory_slide_template, slideContainer, false);
      // Taken before the increment at the end, giving 0 to the first slide, 1 to the next, and so
      // on.
      index = slideCount;

      headerImage = (ImageView) root.findViewById(R.id.introductory_slide_header);
      if (first) {
        headerImage.setScaleX(0.75f);
        headerImage.setScaleY(0.75f);
        // Weights 8 and 1 give the header most of the height on the welcome slide; the casts
        // require header and body to sit in a LinearLayout in the template.
        final LinearLayout.LayoutParams headerParams = (LinearLayout.LayoutParams) headerImage.getLayoutParams();
        headerParams.weight = 8;
        final LinearLayout.LayoutParams bodyParams = (LinearLayout.LayoutParams) root.findViewById(R.id.introductory_slide_body).getLayoutParams();
        bodyParams.weight = 1;
      }

      titleView = (TextView) root.findViewById(R.id.introductory_slide_body_title);
      if (!first) titleView.setAllCaps(true);
      bodyView = (TextView) root.findViewById(R.id.introductory_slide_body_content);
      if (first) {
        titleView.setGravity(Gravity.CENTER_HORIZONTAL);
        bodyView.setGravity(Gravity.CENTER_HORIZONTAL);
      }

      learnMoreView = (TextView) root.findViewById(R.id.introductory_slide_learn_more);
      actionButton = (Button) root.findViewById(R.id.introductory_slide_action_button);
      skipButton = (Button) root.findViewById(R.id.introductory_slide_skip_button);
      doneButton = (Button) root.findViewById(R.id.introductory_slide_done_button);

      headerImage.setImageDrawable(ResourcesCompat.getDrawable(res, headerImageId, null));
      titleView.setText(title);
      bodyView.setText(body);


      if (first) {
        // getDimension already returns pixels, so COMPLEX_UNIT_PX keeps the size from being scaled
        // a second time.
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, res.getDimension(R.dimen.introductory_slide_body_title_text_size_first));
        titleView.setPadding(0, 0, 0, (int) res.getDimension(R.dimen.introductory_slide_body_title_bottom_padding_first));
        skipButton.setVisibility(View.VISIBLE);
      } else {
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, res.getDimension(R.dimen.introductory_slide_body_title_text_size_other));
        titleView.setPadding(0, 0, 0, (int) res.getDimension(R.dimen.introductory_slide_body_title_bottom_padding_other));
      }

      // The four-argument constructor passes null texts; TextUtils.isEmpty treats null as empty,
      // so those slides keep the template's visibility for these views.
      if (!TextUtils.isEmpty(learnMoreText)) {
        learnMoreView.setText(learnMoreText);
        learnMoreView.setVisibility(View.VISIBLE);
      }

      if (!TextUtils.isEmpty(actionButtonText)) {
        actionButton.setText(actionButtonText);
        actionButton.setVisibility(View.VISIBLE);
      }

      // Skip and Done share one listener, so both end the introduction the same way.
      final View.OnClickListener finishListener = new View.OnClickListener() {
        @Override
        public void onClick(final View view) {
          finishIntroduction();
        }
      };

      skipButton.setOnClickListener(finishListener);
      doneButton.setOnClickListener(finishListener);

      ++slideCount;
    }
  }
}
