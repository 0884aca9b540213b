package com.garrobex.ui.actionbarlayout;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import barlayoutres.ActionBarLayoutAttrs;

/**
 * A container that holds a single content view and any number of {@link ActionBarLayout} children acting as
 * "drawers". At most one drawer is open at a time. A drawer is toggled by clicking its "drawer handle", a view in the
 * parent {@link ActionBarLayout} whose id is set through {@link #setDrawerHandleId(int)}.
 * <p>
 * Opening and closing animations are not done here; they are delegated to a {@link DrawerAnimator}, which is also told
 * about measure and layout passes.
 */
public class ActionBarLayout
    extends FrameLayout
{
    /**
     * Attached to this drawer's "drawer handle" so that user clicks toggle this drawer in the parent
     */
    protected final View.OnClickListener drawerHandleClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(final View view)
        {
            final ViewParent parent = ActionBarLayout.this.getParent();
            // A handle toggles its own drawer inside the parent, so this only works with an
            // ActionBarLayout parent.
            if (!(parent instanceof ActionBarLayout)) {
                throw new IllegalStateException("drawer handle onClick(): called when this ActionBarLayout doesn't have an ActionBarLayout parent");
            }

            // try to get the parent to see if this drawer is already open
            final ActionBarLayout parentActionBarLayout = (ActionBarLayout) parent;
            // Open and active means this drawer is the one shown, so close it. Otherwise opening
            // it also closes whichever other drawer was open.
            if (parentActionBarLayout.isDrawerOpen() && parentActionBarLayout.activeDrawer == ActionBarLayout.this) {
                parentActionBarLayout.closeCurrentDrawer();
            } else {
                parentActionBarLayout.openDrawerById(ActionBarLayout.this.getId());
            }
        }
    };

    /**
     * maps out ids (keys) to actionBarLayouts (values) so these can be reference by the drawerHandleClickListener
     */
    protected final SparseArray<ActionBarLayout> drawers = new SparseArray<>();

    /**
     * A place to stash listeners for drawer states
     */
    protected final Set<DrawerListener> listeners = new HashSet<>();

    /**
     * Animates drawers opening and closing and gets notified after measure and layout passes
     */
    protected DrawerAnimator animator;

    /**
     * The active "drawer" if this {@link ActionBarLayout} has "drawers" and is in an "open" state; null otherwise
     */
    protected ActionBarLayout activeDrawer;

    /**
     * The single child of this layout that is not an {@link ActionBarLayout}
     */
    protected View contentView;

    /**
     * The view id that will cause a view to open this "drawer" on click
     */
    protected int drawerHandleId = -1;

    /**
     * {@link Gravity#TOP} or {@link Gravity#BOTTOM}, taken from the xml or from where the root {@link ActionBarLayout}
     * sits in its parent; 0 while unknown
     */
    protected int orientation;

    public ActionBarLayout(
        final Context context,
        final AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public ActionBarLayout(
        final Context context,
        final AttributeSet attrs,
        final int defStyle)
    {
        this(context, attrs, defStyle, 0);
    }

    public ActionBarLayout(
        final Context context,
        final AttributeSet attrs,
        final int defStyle,
        final int defStyleRes)
    {
        super(context, attrs, defStyle, defStyleRes);

        if (attrs != null) {
            final TypedArray typedArray = context.obtainStyledAttributes(attrs, ActionBarLayoutAttrs.styleable);
            if (typedArray.hasValue(ActionBarLayoutAttrs.orientation)) {
                final int orientation = typedArray.getInteger(ActionBarLayoutAttrs.orientation, 0);
                // An attribute value of 2 means bottom; any other value, including 0, means top.
                if (orientation == 2) {
                    this.orientation = Gravity.BOTTOM;
                } else {
                    this.orientation = Gravity.TOP;
                }
            }
            if (typedArray.hasValue(ActionBarLayoutAttrs.drawerHandle)) {
                // The current id is the fallback when the value is not a resource id.
                this.setDrawerHandleId(typedArray.getResourceId(ActionBarLayoutAttrs.drawerHandle,
                                                                this.getDrawerHandleId()));
            }
            typedArray.recycle();
        }

        // Created last. onMeasure() and onLayout() call the animator without a null check, so it
        // must never be null.
        this.animator = new DefaultDrawerAnimator(this);
    }

    protected static int getDefaultGravity(final FrameLayout.LayoutParams params)
    {
        // Only an exact BOTTOM counts: BOTTOM | CENTER_HORIZONTAL (0x51) is treated as TOP.
        if (params.gravity == Gravity.BOTTOM) {
            return Gravity.BOTTOM;
        }
        return Gravity.TOP;
    }

    protected static int getLinearGravity(
        final LinearLayout parent,
        final LinearLayout.LayoutParams params,
        final ActionBarLayout actionBarLayout)
    {
        // In a vertical parent only the last child is bottom. A lone child counts as bottom, since
        // it is also the last.
        if (LinearLayout.VERTICAL == parent.getOrientation()) {
            // LinearLayout is VERTICAL
            final int endIndex = parent.getChildCount() - 1;
            if (parent.getChildAt(endIndex) == actionBarLayout) {
                // Bottom of parent
                return Gravity.BOTTOM;
            }

            // Top of parent
            return Gravity.TOP;
        }

        // LinearLayout is HORIZONTAL
        if (params.gravity == Gravity.BOTTOM) {
            // Bottom of parent
            return Gravity.BOTTOM;
        }

        // Top of parent
        return Gravity.TOP;
    }

    protected static int getRelativeGravity(final RelativeLayout.LayoutParams params)
    {
        final int[] rules = params.getRules();
        // Checked in this order, so parent-bottom wins when both parent rules are set; no matching
        // rule gives TOP.
        if (rules[RelativeLayout.ALIGN_PARENT_BOTTOM] == RelativeLayout.TRUE) {
            return Gravity.BOTTOM;
        } else if (rules[RelativeLayout.ALIGN_PARENT_TOP] == RelativeLayout.TRUE) {
            return Gravity.TOP;
        } else if (rules[RelativeLayout.ALIGN_BOTTOM] == RelativeLayout.TRUE) {
            // aligned to the bottom of a sibling
            return Gravity.BOTTOM;
        } else if (rules[RelativeLayout.ALIGN_TOP] == RelativeLayout.TRUE) {
            // aligned to the top of a sibling
            return Gravity.TOP;
        }
        return Gravity.TOP;
    }

    public void addListener(final DrawerListener listener)
    {
        this.listeners.add(listener);
    }

    @Override
    public void addView(
        final View child,
        final int index,
        final ViewGroup.LayoutParams params)
    {
        super.addView(child, index, params);

        // Normal adds are reported here; adds made during layout come through addViewInLayout().
        this.onChildAdded(child, params);
    }

    @Override
    protected boolean addViewInLayout(
        final View child,
        final int index,
        final android.view.ViewGroup.LayoutParams params,
        final boolean preventRequestLayout)
    {
        final boolean result = super.addViewInLayout(child, index, params, preventRequestLayout);
        // Reports adds made during layout, which bypass addView().
        this.onChildAdded(child, params);
        return result;
    }

    public void closeCurrentDrawer()
    {
        this.closeCurrentDrawer(true);
    }

    protected void closeDrawer(
        final ActionBarLayout actionBarLayout,
        final boolean animated)
    {
        final ViewParent parent = actionBarLayout.getParent();
        if (parent != this) {
            throw new IllegalStateException("closeDrawer(): given actionBarLayout is not a child");
        }

        // this drawer isn't open, this is a simple status check
        if (!this.isDrawerOpen()) {
            return;
        }

        // Animated closes leave hiding to the animator; only the unanimated path sets GONE here.
        if (animated) {
            this.animator.animateClose(this, actionBarLayout);
        } else {
            actionBarLayout.setVisibility(View.GONE);
        }

        // Cleared at once, before any close animation ends, and listeners are told right away.
        this.activeDrawer = null;
        for (final DrawerListener drawerListener : this.listeners) {
            drawerListener.onDrawerClosed(this, actionBarLayout);
        }
    }

    public void closeCurrentDrawer(final boolean animated)
    {
        if (this.activeDrawer != null) {
            this.closeDrawer(this.activeDrawer, animated);
        }
    }

    protected int ensureViewId(final View view)
    {
        int id = view.getId();
        // Drawers are keyed by id, so a child without one gets a generated id.
        if (id == View.NO_ID) {
            id = View.generateViewId();
            view.setId(id);
        }
        return id;
    }

    /**
     * @return animator that handles opening and closing of the drawers
     */
    public DrawerAnimator getAnimator()
    {
        return this.animator;
    }

    public View getContentView()
    {
        return this.contentView;
    }

    public int getDrawerHandleId()
    {
        return this.drawerHandleId;
    }

    public int getOrientation()
    {
        return this.orientation;
    }

    public ActionBarLayout getRootActionBarLayout()
    {
        ActionBarLayout actionBarLayout = this;
        ViewParent parent = this.getParent();
        // Walks up while parents are ActionBarLayouts; a layout without such a parent is its own
        // root.
        while (parent instanceof ActionBarLayout) {
            actionBarLayout = (ActionBarLayout) parent;
            parent = actionBarLayout.getParent();
        }
        return actionBarLayout;
    }

    public boolean isDrawerOpen()
    {
        // The active drawer has to be VISIBLE. An active drawer that is still GONE or INVISIBLE
        // counts as closed.
        return this.activeDrawer != null && this.activeDrawer.getVisibility() == View.VISIBLE;
    }

    protected void attachDrawer(final ActionBarLayout actionBarLayout)
    {
        // drawers start out closed
        actionBarLayout.setVisibility(View.GONE);

        // track this child by its id
        final int id = this.ensureViewId(actionBarLayout);
        this.drawers.put(id, actionBarLayout);

        // keep the content view stacked on top of the drawers
        if (this.contentView != null) {
            // FrameLayout draws later children on top, so moving the content last keeps it over
            // drawers added after it.
            this.contentView.bringToFront();
        }
    }

    protected void detachDrawer(final ActionBarLayout actionBarLayout)
    {
        this.drawers.remove(actionBarLayout.getId());
    }

    /**
     * Called whenever a {@link View} is added to the container
     *
     * @param child  view that was added
     * @param params layout params of the added view
     */
    protected void onChildAdded(
        final View child,
        final android.view.ViewGroup.LayoutParams params)
    {
        // Removals are not hooked, so drawers and content that left since the last add are swept
        // here first.
        this.removeStaleDrawers();

        if (child instanceof ActionBarLayout) {
            this.attachDrawer((ActionBarLayout) child);
        } else {
            this.onContentChildAdded(child);
        }
    }

    protected void onContentChildAdded(final View child)
    {
        // only one content child is supported, complain about a second one
        if (this.contentView != null) {
            throw new IllegalStateException("onContentChildAdded(): ActionBarLayout only supports 1 non-ActionBarLayout child at a time");
        }

        this.contentView = child;
    }

    protected void onContentChildRemoved(final View child)
    {
        // complain if there is no content child to remove
        if (this.contentView == null) {
            throw new IllegalStateException("onContentChildRemoved(): don't have a content child");
        }

        this.contentView = null;
    }

    protected void openDrawer(
        final ActionBarLayout actionBarLayout,
        final boolean animated)
    {
        // make sure this is 1 of our children
        final ViewParent parent = actionBarLayout.getParent();
        if (parent != this) {
            throw new IllegalStateException("openDrawer(): given actionBarLayout is not a child");
        }

        // already open, nothing to do
        if (this.activeDrawer == actionBarLayout) {
            return;
        }

        // there was already a drawer open, close it to allow the given one to open
        if (this.activeDrawer != null) {
            // The previous drawer closes with the same animated flag, and its close listeners fire
            // before the open ones.
            this.closeDrawer(this.activeDrawer, animated);
        }

        if (animated) {
            // Animated opens leave showing the drawer to the animator; isDrawerOpen() stays false
            // until the drawer is VISIBLE.
            this.animator.animateOpen(this, actionBarLayout);
        } else {
            actionBarLayout.setVisibility(View.VISIBLE);
        }

        this.activeDrawer = actionBarLayout;
        for (final DrawerListener drawerListener : this.listeners) {
            drawerListener.onDrawerOpened(this, actionBarLayout);
        }
    }

    /**
     * @see View#onAttachedToWindow()
     */
    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();

        // get our orientation which stems from the root of this hierarchy
        final ActionBarLayout rootActionBarLayout = this.getRootActionBarLayout();
        // Only the root derives its orientation. Nested drawers copy the root's orientation on
        // every attach.
        if (rootActionBarLayout == this) {
            // ok, this is THE root
            if (this.orientation == 0) {
                // we don't have an orientation set (according to the xml)
                final ViewGroup parent = (ViewGroup) this.getParent();
                // An orientation set in xml is kept; only 0 is derived from the parent's params.
                // If none of the params types below match, it stays 0.
                final ViewGroup.LayoutParams params = this.getLayoutParams();

                // derive the orientation from how our parent positions us
                if (params instanceof RelativeLayout.LayoutParams) {
                    // parent is a RelativeLayout
                    final RelativeLayout.LayoutParams relativeLayoutParams = (RelativeLayout.LayoutParams) params;
                    this.orientation = getRelativeGravity(relativeLayoutParams);
                } else if (parent instanceof LinearLayout && params instanceof LinearLayout.LayoutParams) {
                    // parent is a LinearLayout
                    this.orientation = getLinearGravity((LinearLayout) parent,
                                                        (LinearLayout.LayoutParams) params,
                                                        this);
                } else if (params instanceof FrameLayout.LayoutParams) {
                    // hopefully, our parent is a {@link android.widget.FrameLayout}
                    final FrameLayout.LayoutParams frameLayoutParams = (FrameLayout.LayoutParams) params;
                    this.orientation = getDefaultGravity(frameLayoutParams);
                }
            }
        } else {
            this.orientation = rootActionBarLayout.getOrientation();
        }

        // wire our "drawer handle"
        if (this.drawerHandleId != View.NO_ID) {
            // drawerHandleId defaults to -1, which equals View.NO_ID, so only drawers given a
            // handle are wired. Wiring waits for attach because the handle is looked up through
            // the parent.
            this.setupDrawerHandle();
        }
    }

    /**
     * @see ViewGroup#onLayout(boolean, int, int, int, int)
     */
    @Override
    protected void onLayout(
        final boolean changed,
        final int l,
        final int t,
        final int r,
        final int b)
    {
        // with a drawer open, the content sits at the top and the open drawer right below it
        if (this.isDrawerOpen()) {
            // Example: content measured 56 high and drawer 200 gives content at 0..56 and drawer
            // at 56..256. Coordinates are relative to this view, so l and t are not used. Closed
            // drawers are GONE and are not laid out.
            int top = 0;
            if (this.contentView != null) {
                top = this.contentView.getMeasuredHeight();
                this.contentView.layout(0, 0, this.contentView.getMeasuredWidth(), top);
            }
            this.activeDrawer.layout(0,
                                     top,
                                     this.activeDrawer.getMeasuredWidth(),
                                     top + this.activeDrawer.getMeasuredHeight());
        } else {
            // No drawer visible: plain FrameLayout stacking.
            super.onLayout(changed, l, t, r, b);
        }

        // let the animator know we've got some new sizes
        this.animator.onDrawerLaid(this);
    }

    /**
     * @see View#onMeasure(int, int)
     */
    @Override
    protected void onMeasure(
        final int widthMeasureSpec,
        final int heightMeasureSpec)
    {
        // super measures the children first, so their measured heights are valid below.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // with a drawer open, we are as tall as the content and the open drawer stacked
        if (this.isDrawerOpen()) {
            int measuredHeight = this.activeDrawer.getMeasuredHeight();
            if (this.contentView != null) {
                measuredHeight += this.contentView.getMeasuredHeight();
            }
            // The height ignores heightMeasureSpec: with 56 and 200 it is 256 even if the spec
            // allows less.
            this.setMeasuredDimension(this.getMeasuredWidth(), measuredHeight);
        }

        // let the animator know we've got some new sizes
        this.animator.onDrawerMeasured(this);
    }

    @Override
    protected void onRestoreInstanceState(final Parcelable state)
    {
        // With no drawers, onSaveInstanceState() returns the super state unwrapped, and it lands
        // here.
        if (!(state instanceof ActionBarLayout.SavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }

        final ActionBarLayout.SavedState savedState = (ActionBarLayout.SavedState) state;
        super.onRestoreInstanceState(savedState.getSuperState());

        // re-key the drawers with the ids they had when the state was saved
        final int[] drawerIds = savedState.drawerIds;
        final int drawerIdCount = Math.min(drawerIds.length, this.drawers.size());
        final ActionBarLayout[] currentDrawers = new ActionBarLayout[drawerIdCount];
        for (int i = 0; i < drawerIdCount; i++) {
            currentDrawers[i] = this.drawers.valueAt(i);
        }
        this.drawers.removeAtRange(0, drawerIdCount);
        for (int i = 0; i < drawerIdCount; i++) {
            final ActionBarLayout actionBarLayout = currentDrawers[i];
            final int oldId = drawerIds[i];

            // shuffle old connections around
            actionBarLayout.setId(oldId);
            this.drawers.put(oldId, actionBarLayout);
        }

        // bring up the correct view
        final int openDrawerId = savedState.openDrawerId;
        if (openDrawerId != View.NO_ID) {
            // Opened without animation; an id not among the drawers throws
            // IllegalArgumentException.
            this.openDrawerById(openDrawerId, false);
        }
    }

    @Override
    protected Parcelable onSaveInstanceState()
    {
        final Parcelable superParcelable = super.onSaveInstanceState();
        final int drawerCount = this.drawers.size();
        // Only wrapped when there are drawers. Ids go in ascending key order, the order
        // SparseArray keeps.
        if (drawerCount > 0) {
            final ActionBarLayout.SavedState savedState =
                new ActionBarLayout.SavedState(superParcelable,
                                               drawerCount,
                                               this.activeDrawer == null
                                               ? View.NO_ID
                                               : this.activeDrawer.getId());
            for (int i = 0; i < drawerCount; i++) {
                savedState.drawerIds[i] = this.drawers.keyAt(i);
            }
            return savedState;
        }
        return superParcelable;
    }

    /**
     * Opens the drawer with the given id, animated.
     *
     * @see #openDrawerById(int, boolean)
     */
    public void openDrawerById(final int id)
    {
        this.openDrawerById(id, true);
    }

    /**
     * Programmatically open a contained {@link ActionBarLayout}. The id is the {@link View#getId()} of the "drawer",
     * which has to be a child of this.
     *
     * @throws IllegalArgumentException if no drawer with the given id is known
     */
    public void openDrawerById(
        final int id,
        final boolean animate)
    {
        final ActionBarLayout actionBarLayout = this.drawers.get(id);
        if (actionBarLayout == null) {
            throw new IllegalArgumentException("openDrawerById(): don't have this id: " + id);
        }
        this.openDrawer(actionBarLayout, animate);
    }

    public void removeListener(final DrawerListener listener)
    {
        this.listeners.remove(listener);
    }

    /**
     * Wires the view with the "drawer handle" id in the parent {@link ActionBarLayout} so that clicking it toggles
     * this "drawer".
     */
    protected void setupDrawerHandle()
    {
        final ViewParent parent = this.getParent();
        if (!(parent instanceof ActionBarLayout)) {
            throw new IllegalArgumentException("setupDrawerHandle(): called when this ActionBarLayout doesn't have an ActionBarLayout parent");
        }

        // this might be null due to layout order, we might have parsed the "drawer" before its handle
        final View drawerHandle = ((ActionBarLayout) parent).findViewById(this.drawerHandleId);
        // findViewById() searches the parent's whole subtree. A missing handle is skipped and
        // tried again on the next attach or setDrawerHandleId() call. A view holds one click
        // listener, so this replaces any the handle had.
        if (drawerHandle != null) {
            // toggle this drawer on click
            drawerHandle.setOnClickListener(this.drawerHandleClickListener);
        }
    }

    public void setAnimator(final DrawerAnimator animator)
    {
        // Must not be null; see the constructor.
        this.animator = animator;
    }

    /**
     * Sets the id of the view in the parent {@link ActionBarLayout} that toggles this "drawer" when clicked.
     */
    public void setDrawerHandleId(final int id)
    {
        this.drawerHandleId = id;

        // this might be called before we've received a window, we'll try to defer this operation until we have enough
        // information to be able to lookup this ActionBarLayout's parent
        if (this.isAttachedToWindow()) {
            this.setupDrawerHandle();
        }
    }

    protected void removeStaleDrawers()
    {
        // check for stale actionBarLayouts
        final List<Integer> staleDrawers = new ArrayList<>(this.drawers.size());
        final int drawersSize = this.drawers.size();
        for (int i = 0; i < drawersSize; i++) {
            final View view = this.drawers.valueAt(i);
            final ViewParent parent = view.getParent();
            if (parent != this) {
                staleDrawers.add(this.drawers.keyAt(i));
            }
        }

        // detach drawers that are no longer our children
        for (final Integer staleDrawerId : staleDrawers) {
            // Ids are collected first and detached afterwards, because removing from the
            // SparseArray while walking it by index would shift the indices.
            this.detachDrawer(this.drawers.get(staleDrawerId));
        }

        staleDrawers.clear();

        // check for stale content
        if (this.contentView != null && this.contentView.getParent() != this) {
            // the content was removed
            this.onContentChildRemoved(this.contentView);
        }
    }

    /**
     * Hook for specific handling of this {@link ActionBarLayout}'s drawers opening or closing.
     */
    public interface DrawerListener
    {
        /**
         * Called when the given drawer has been closed
         */
        void onDrawerClosed(
            ActionBarLayout parentActionBarLayout,
            ActionBarLayout sourceActionBarLayout);

        /**
         * Called when the given drawer has been opened
         */
        void onDrawerOpened(
            ActionBarLayout parentActionBarLayout,
            ActionBarLayout sourceActionBarLayout);
    }

    /**
     * Contract from this class: animateOpen() has to make the drawer VISIBLE and animateClose()
     * has to hide it, since the animated paths never set visibility themselves. onDrawerMeasured()
     * and onDrawerLaid() run after every measure and layout pass.
     */
    public interface DrawerAnimator
    {

        /**
         * Animates the given drawer closed.
         * @param target The drawer being closed
         */
        void animateClose(
            final ActionBarLayout parent,
            final ActionBarLayout target);

        /**
         * Animates the given drawer open.
         * @param target The drawer being opened
         */
        void animateOpen(final ActionBarLayout parent, final ActionBarLayout target);

        /**
         * Handles the given {@link MotionEvent}.
         */
        void handleTouch(final MotionEvent value);

        /**
         * Called when an animation has ended.
         */
        void onAnimationEnd();

        /**
         * Runs the given item as part of the animations
         */
        void postAnimation(final Runnable runnable);

        /**
         * Fired when the {@link ActionBarLayout} has finished a measure pass.
         */
        void onDrawerMeasured(final ActionBarLayout parent);

        /**
         * Fired when the {@link ActionBarLayout} has finished a layout pass.
         */
        void onDrawerLaid(final ActionBarLayout parent);

        /**
         * Stops any running animations.
         */
        void stopAnimations();
    }

    /**
     * Drawer ids in ascending key order plus the id of the active drawer, or View.NO_ID when none
     * is active.
     */
    public static class SavedState
        extends View.BaseSavedState
    {
        public static final Creator<ActionBarLayout.SavedState> CREATOR =
            new Creator<ActionBarLayout.SavedState>()
            {
                @Override
                public ActionBarLayout.SavedState createFromParcel(final Parcel parcel)
                {
                    return new ActionBarLayout.SavedState(parcel);
                }

                @Override
                public ActionBarLayout.SavedState[] newArray(final int size)
                {
                    return new ActionBarLayout.SavedState[size];
                }
            };

        protected final int[] drawerIds;

        protected final int openDrawerId;

        public SavedState(
            final Parcelable savedState,
            final int drawerCount,
            final int openDrawerId)
        {
            // The caller fills drawerIds after construction; entries are 0 until then.
            super(savedState);

            // we're gonna need to know how many to restore
            this.drawerIds = new int[drawerCount];
            this.openDrawerId = openDrawerId;
        }

        @Override
        public void writeToParcel(
            final Parcel out,
            final int flags)
        {
            super.writeToParcel(out, flags);

            // The count is written ahead of the array so the reading constructor can size it
            // first. Reads must follow this exact order.
            out.writeInt(this.drawerIds.length);
            out.writeIntArray(this.drawerIds);
            out.writeInt(this.openDrawerId);
        }

        public SavedState(final Parcel in)
        {
            super(in);

            // Mirrors writeToParcel(): count, array, open id. The array that readIntArray() fills
            // must have the length that was written.
            this.drawerIds = new int[in.readInt()];
            in.readIntArray(this.drawerIds);
            this.openDrawerId = in.readInt();
        }
    }
}
