/*
 * A frame cell that hands out its first child as the button layout, so layout code can move that
 * child separately from the cell itself.
 */
package k5;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * An action-drawer cell. It spans its grid column and holds the button's own layout as its
 * child, which FlexibleGridLayoutManager moves to keep the button centred.
 */
public class ButtonView extends FrameLayout {

    public ButtonView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public View getButtonLayout() {
        // Child 0 is the button layout; getChildAt returns null when the cell has no child yet.
        return getChildAt(0);
    }
}
