/*
 * Builds a ViewCarousel over an ArrayAdapter of strings in a fresh activity for each test. It
 * asserts the clamping of logical page numbers, the visibility of the overlay's arrows, the
 * selections reported to a SlideListener and how logical pages map to ViewPager items under
 * Arabic. The default locale is global to the process, so restoreLocale puts back the value
 * captured when the test instance was created. Without that, the right-to-left default would leak
 * into later tests.
 */
package com.garrobex.widget.viewCarousel;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.garrobex.calendar.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The slide carousel: logical pages, their order on RTL locales, the overlay's arrows and the
 * slide listeners.
 */
@RunWith(RobolectricTestRunner.class)
public class ViewCarouselTest {

    /**
     * JUnit creates one instance per test method, so this captures the default before that test
     * changes it.
     */
    private final Locale locale = Locale.getDefault();

    @After
    public void restoreLocale() {
        Locale.setDefault(locale);
    }

    private ViewCarousel carousel(String... pages) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ViewCarousel carousel = new ViewCarousel(activity);
        activity.setContentView(carousel);
        carousel.setOverlayOptions(7);
        carousel.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, pages));
        // Runs tasks posted to the main looper before the carousel is returned.
        ShadowLooper.idleMainLooper();
        return carousel;
    }

    @Test
    public void pagesClampAndTheArrowsFollowThePage() {
        final List<String> selected = new ArrayList<>();
        ViewCarousel carousel = carousel("a", "b", "c");
        carousel.addCarouselListener(new ViewCarousel.SlideListener() {
            @Override
            public void onPageScrolled(int i, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int i) {
                selected.add("selected " + i);
            }

            @Override
            public void onScrollStateChanged(int i) {
            }

            @Override
            public void onSlideDisplayed(int i) {
            }
        });
        // The test takes child 0 of the overlay as the previous arrow and child 2 as the next
        // arrow, and relies on that child order.
        View overlay = carousel.findViewById(R.id.slides_overlay);
        View previous = ((ViewGroup) overlay).getChildAt(0);
        View next = ((ViewGroup) overlay).getChildAt(2);
        assertEquals(3, carousel.getPageCount());
        // On page 0 of 3 there is no earlier page, so only the next arrow shows.
        assertEquals(View.INVISIBLE, previous.getVisibility());
        assertEquals(View.VISIBLE, next.getVisibility());

        // 7 is past the end and is clamped to the last page, index 2, and the two arrows swap
        // visibility.
        carousel.setPage(7);
        assertEquals(2, carousel.getCurrentPage());
        assertEquals(View.VISIBLE, previous.getVisibility());
        assertEquals(View.INVISIBLE, next.getVisibility());

        // The previous arrow takes page 2 to page 1 once the looper runs. The listener was added
        // before setPage(7), so its first event, "selected 2", comes from setPage and its last,
        // "selected 1", from the arrow.
        previous.performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(1, carousel.getCurrentPage());
        assertEquals("selected 2", selected.get(0));
        assertEquals("selected 1", selected.get(selected.size() - 1));

        // A negative page clamps to 0.
        carousel.setPage(-3);
        assertEquals(0, carousel.getCurrentPage());
    }

    @Test
    public void rightToLeftShowsTheFirstPageLast() {
        // Set before the carousel is built; the order checks below depend on it.
        Locale.setDefault(new Locale("ar"));
        ViewCarousel carousel = carousel("a", "b", "c");
        // Under RTL, logical page p maps to ViewPager item 2 - p for three pages: page 0 is item 2
        // and page 2 is item 0.
        assertEquals(0, carousel.getCurrentPage());
        assertEquals(2, carousel.getViewPager().getCurrentItem());
        // instantiateItem at pager position 2 returns a wrapper whose first child shows "a", the
        // text of page 0.
        ViewGroup lastItem = (ViewGroup) carousel.getViewPager().getAdapter().instantiateItem(carousel.getViewPager(), 2);
        assertEquals("a", ((TextView) lastItem.getChildAt(0)).getText().toString());
        carousel.setPage(2);
        assertEquals(0, carousel.getViewPager().getCurrentItem());
    }
}
