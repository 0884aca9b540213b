package com.garrobex.calendar.ui.palette;

import android.content.Context;
import android.view.View;

import com.garrobex.calendar.LogUtils;
import com.garrobex.calendar.ui.oldmonth.MonthGridStyle;
import com.garrobex.calendar.ui.oldmonth.dayofmonth.DayOfMonthPalette;
import com.garrobex.common.ui.util.Preconditions;

import java.util.HashSet;
import java.util.Set;

/**
 * A view palette is a class that groups resources (color, images, fonts)
 * required to draw views in different size modes.
 */
public abstract class ViewPalette {

    public enum SizeMode {
        SMALL, NORMAL, LARGE
    }

    private final int largeWidth;
    private final int largeHeight;
    private final int normalWidth;
    private final int normalHeight;
    private final boolean hasLargeWidth;
    private final boolean hasLargeHeight;
    private final boolean hasNormalWidth;
    private final boolean hasNormalHeight;
    /**
     * This set is static, so it is shared by every palette of every subclass. A size mode change
     * on any palette clears it for all of them.
     */
    private final static Set<Integer> preparedViewIds = new HashSet<>();

    private SizeMode sizeMode;

    /**
     * getWidth and getHeight run here, before subclass fields are initialized, so subclass
     * implementations must not depend on their own instance fields.
     */
    public ViewPalette() {
        // Cache the sizes of each mode.
        largeWidth = getWidth(SizeMode.LARGE);
        largeHeight = getHeight(SizeMode.LARGE);
        normalWidth = getWidth(SizeMode.NORMAL);
        normalHeight = getHeight(SizeMode.NORMAL);

        hasLargeWidth = largeWidth != 0;
        hasLargeHeight = largeHeight != 0;
        hasNormalWidth = normalWidth != 0;
        hasNormalHeight = normalHeight != 0;
        sizeMode = SizeMode.NORMAL;
    }

    /**
     * Creates a new instance of the specified palette class and synchronously
     * initializes its resources.
     *
     * @param context context
     * @param paletteClass palette class
     *
     * @return new instance of specified view palette class, or null if the class is not supported
     */
    public static ViewPalette create(final Context context, Class<? extends ViewPalette> paletteClass) {
        Preconditions.checkNotNull(context);
        ViewPalette newPalette = null;

        // Matching is by exact class, so subclasses of these palettes give null.
        if (paletteClass == DayOfMonthPalette.class) {
            newPalette = new DayOfMonthPalette(context);
        } else if(paletteClass == MonthGridStyle.class) {
            newPalette = new MonthGridStyle(context);
        }

        if (newPalette != null) {
            newPalette.initResources(context);
            newPalette.initDrawables(context);
        }
        return newPalette;
    }

    /**
     * Decides if settings must be applied to the palette and initializes palette
     * for specified view.
     *
     * @param view view
     * @param desiredWidth required width
     * @param desiredHeight required height
     *
     * @return true if palette has been updated
     */
    public boolean prepareForView(View view, int desiredWidth, int desiredHeight) {
        LogUtils.debug("AbstractViewPalette", "prepare desiredWidth: %d, desiredHeight: %d", desiredWidth, desiredHeight);

        boolean requiresUpdate = false;
        // A zero width and height leave the mode unchanged and return false.
        if(desiredWidth != 0 || desiredHeight != 0) {
            // find the appropriate size mode
            SizeMode sizeMode;
            // LARGE is tried first, and either dimension is enough. With a normal width of 100 and
            // a large width of 200, a width of 250 gives LARGE, 150 gives NORMAL and 50 gives
            // SMALL.
            if (fitsWidth(SizeMode.LARGE, desiredWidth) || fitsHeight(SizeMode.LARGE, desiredHeight)) {
                sizeMode = SizeMode.LARGE;
            } else if (fitsWidth(SizeMode.NORMAL, desiredWidth) || fitsHeight(SizeMode.NORMAL, desiredHeight)) {
                sizeMode = SizeMode.NORMAL;
            } else {
                sizeMode = SizeMode.SMALL;
            }

            // if the requested size mode isn't already set then update the palette to the new size mode
            if(this.sizeMode != sizeMode) {
                LogUtils.debug("AbstractViewPalette", "new size mode: %s", sizeMode);
                setSizeMode(sizeMode);
                this.sizeMode = sizeMode;
                requiresUpdate = true;
            }

            // update palette if required for the newly added view; we track added ids to this set; but removals aren't tracked
            int id = view.getId();
            // add is true only the first time an id is seen since the last clear. Views sharing an
            // id, for example views without one, count as a single view.
            requiresUpdate = preparedViewIds.add(id) || requiresUpdate;
        }

        return requiresUpdate;
    }

    public void setSizeMode(SizeMode mode) {
        // Clearing makes every view report an update once more after the mode changes.
        preparedViewIds.clear();
        sizeMode = mode;
        onSizeModeChanged(sizeMode);
    }

    public SizeMode getSizeMode() {
        return sizeMode;
    }

    /**
     * Hook called when the palette switches to the given size mode.
     *
     * @param sizeMode size mode
     */
    protected abstract void onSizeModeChanged(SizeMode sizeMode);

    /**
     * Provide the width required to support the specified size mode.
     * @param sizeMode size mode
     * @return width to support size mode, or 0 which means width is not applicable
     */
    protected abstract int getWidth(SizeMode sizeMode);

    /**
     * Provide the height required to support the specified size mode.
     * @param sizeMode size mode
     * @return height to support size mode, or 0 which means height is not applicable
     */
    protected abstract int getHeight(SizeMode sizeMode);

    /**
     * Synchronously initializes and caches java resources.
     *
     * @param context context
     */
    protected abstract void initResources(Context context);

    /**
     * Synchronously initializes and caches android resources.
     *
     * @param context context
     */
    protected abstract void initDrawables(Context context);

    private boolean fitsWidth(SizeMode mode, int width) {
        boolean fits;
        switch (mode) {
            case LARGE:
                // A zero mode size means the mode doesn't apply. A zero request means the
                // dimension was not asked for.
                fits = hasLargeWidth && width != 0 && width >= largeWidth;
                break;
            case NORMAL:
                fits = hasNormalWidth && width != 0 && width >= normalWidth;
                break;
            default:
                fits = false;
        }
        return fits;
    }

    private boolean fitsHeight(SizeMode mode, int height) {
        boolean fits;
        switch (mode) {
            case LARGE:
                fits = hasLargeHeight && height != 0 && height >= largeHeight;
                break;
            case NORMAL:
                fits = hasNormalHeight && height != 0 && height >= normalHeight;
                break;
            default:
                fits = false;
        }
        return fits;
    }
}
