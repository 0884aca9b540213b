/*
 * Paints a scrim over its whole area, clears a hole round the highlight tip's target, and stacks
 * the highlight card and the banner card as children. Each setter builds its card at once from the
 * tip's fields. onLayout then finds where the target and anchor sit and moves the cards with
 * translationY, and onDraw clears the hole at the rectangle onLayout stored. So the hole is only
 * right after a layout pass. Touches are consumed everywhere except inside that rectangle, and
 * only when the target is clickable.
 */
package coachmark;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garrobex.calendar.R;

/**
 * Dims the screen it covers and shows a {@link HighlightTip} (a hole round its target, with the tip next to it) and a
 * {@link BannerTip} (a banner along its anchor). Touches outside the hole are held back; inside it they reach the
 * target when the tip allows.
 */
public class CoachMarkLayout extends FrameLayout {

    private static final int SCRIM = 0xB3000000;

    private final Paint scrim = new Paint();
    private final Paint clear = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * The target's area grown by padding on every side, in this layout's coordinates. onLayout
     * writes it; onDraw and onTouchEvent read it.
     */
    private final RectF hole = new RectF();
    private final int[] location = new int[2];
    private final int padding;

    private HighlightTip highlight;
    private View tipView;
    private BannerTip banner;
    private View bannerView;

    public CoachMarkLayout(final Context context) {
        super(context);
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setWillNotDraw(false);
        // the hole is cleared out of the scrim, which needs a layer of its own
        setLayerType(LAYER_TYPE_SOFTWARE, null);
        scrim.setColor(SCRIM);
        clear.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        // 8dp in pixels, e.g. 16 px at density 2. It is used for the hole's margin, the gap to the
        // tip, and card padding.
        padding = (int) (8 * getResources().getDisplayMetrics().density);
        setClickable(true);
    }

    public void setHighlightTip(final HighlightTip tip) {
        // Replaces any earlier tip card, so there is at most one highlight card among the
        // children. The hole follows the new target at the next layout.
        if (tipView != null) {
            removeView(tipView);
        }
        highlight = tip;
        final LinearLayout box = card(tip.color, tip.title, tip.text, tip.stepVisible ? tip.stepText : null);
        final LinearLayout buttons = new LinearLayout(getContext());
        buttons.setGravity(Gravity.END);
        if (tip.backVisible) {
            buttons.addView(button(R.string.coachmark_back, tip.backListener));
        }
        // This button only reports to the tip's listener. Hiding this layout or moving to the next
        // tip is left to whoever listens.
        buttons.addView(button(R.string.coachmark_dismiss, v -> {
            if (tip.listener != null) {
                tip.listener.onButtonClicked(CoachMarkListener.ButtonType.DISMISS_BUTTON);
            }
        }));
        box.addView(buttons);
        tipView = box;
        addView(box, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.TOP));
        invalidate();
    }

    public void setBannerTip(final BannerTip tip) {
        if (bannerView != null) {
            removeView(bannerView);
        }
        banner = tip;
        final LinearLayout box = card(tip.color, null, tip.text, tip.stepVisible ? tip.stepText : null);
        if (tip.dismissVisible) {
            // Unlike the highlight card, the banner's dismiss removes the banner itself and clears
            // both fields, so onLayout stops positioning it.
            box.addView(button(R.string.coachmark_dismiss, v -> {
                removeView(bannerView);
                bannerView = null;
                banner = null;
            }));
        }
        bannerView = box;
        addView(box, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.TOP));
    }

    private LinearLayout card(final int color, final String title, final String text, final String step) {
        final LinearLayout box = new LinearLayout(getContext());
        box.setOrientation(LinearLayout.VERTICAL);
        box.setBackgroundColor(color);
        box.setPadding(2 * padding, 2 * padding, 2 * padding, padding);
        // Banners pass a null title and so get no title label. The text label is always added,
        // even when its text is empty.
        if (!TextUtils.isEmpty(title)) {
            box.addView(label(title, 20));
        }
        box.addView(label(text, 16));
        if (step != null) {
            box.addView(label(step, 12));
        }
        return box;
    }

    private TextView label(final String text, final int sp) {
        final TextView view = new TextView(getContext());
        view.setText(text);
        view.setTextSize(sp);
        view.setTextColor(0xFFFFFFFF);
        return view;
    }

    private Button button(final int label, final View.OnClickListener listener) {
        final Button button = new Button(getContext());
        button.setText(label);
        button.setOnClickListener(listener);
        return button;
    }

    /** The area of the given view in this layout's coordinates. */
    private void areaOf(final View view, final RectF out) {
        // Both locations are window coordinates, so subtracting this layout's own offset gives the
        // view's position here. E.g. this layout at (0, 50) and the view at (20, 300) give a
        // rectangle starting at (20, 250).
        getLocationInWindow(location);
        final int x = location[0];
        final int y = location[1];
        view.getLocationInWindow(location);
        out.set(location[0] - x, location[1] - y, location[0] - x + view.getWidth(), location[1] - y + view.getHeight());
    }

    @Override
    protected void onLayout(final boolean changed, final int left, final int top, final int right, final int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        final RectF area = new RectF();
        if (highlight != null && highlight.target != null && tipView != null) {
            areaOf(highlight.target, hole);
            // A negative inset grows the rectangle by padding on every side. E.g. in a 1000 px
            // tall layout, a hole spanning 100 to 200 puts the tip at 208. A hole spanning 700 to
            // 800 puts the tip's bottom 8 px above the hole, with its top clamped at 0.
            hole.inset(-padding, -padding);
            // the tip goes below the hole when the target is in the upper half, above it otherwise
            tipView.setTranslationY(hole.centerY() < getHeight() / 2f
                ? hole.bottom + padding : Math.max(0, hole.top - padding - tipView.getHeight()));
        }
        if (banner != null && bannerView != null) {
            areaOf(banner.anchor, area);
            // The banner sits just under its anchor but is pulled up so its bottom stays inside
            // this layout. E.g. anchor bottom 900, layout height 1000 and banner height 200 give
            // 800.
            bannerView.setTranslationY(Math.min(area.bottom, getHeight() - bannerView.getHeight()));
        }
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        // The scrim is redrawn over everything each frame. The CLEAR paint then erases the hole
        // from this view's layer, so the views behind show through.
        canvas.drawRect(0, 0, getWidth(), getHeight(), scrim);
        if (highlight != null && highlight.target != null) {
            if (highlight.targetShape == HighlightTip.Shape.CIRCLE) {
                // A circle takes the longer side as its diameter; e.g. a 40 by 100 hole gives
                // radius 50. Such a circle spills past the narrow sides, while touches still pass
                // only within the rectangle.
                canvas.drawCircle(hole.centerX(), hole.centerY(), Math.max(hole.width(), hole.height()) / 2, clear);
            } else {
                canvas.drawRect(hole, clear);
            }
        }
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        // a touch in the hole of a clickable target is left to the views below
        if (highlight != null && highlight.target != null && highlight.targetClickable
            && hole.contains(event.getX(), event.getY())) {
            return false;
        }
        super.onTouchEvent(event);
        return true;
    }
}
