/*
 * Implements a text field where each committed entry becomes a tag: terminated token text carrying
 * a TagSpan that draws the tag as an image, with untagged text between tags treated as the
 * composing token. TagTextWatcher checks every user edit against a snapshot of span lengths, so a
 * partly deleted tag is removed whole and text typed inside a tag is moved to its end. The
 * composing token is committed on Enter, Done, focus loss or a dropdown pick, either directly from
 * adapter data or through TagDataProvider on a background task. On focus loss tags past
 * maxTagsWhenCollapsed move into hiddenTags behind a MORE span, and on focus gain they return to
 * the text; taps open a details popup and long presses start drags between views of the same drag
 * group. The tag list, hidden tags, composing text and open popup are saved and rebuilt through
 * SavedState, while a busy-data animation, a tag limit and a clear-button callback follow each
 * change.
 */
package com.garrobex.widget.tags;

import com.garrobex.calendar.R;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Editable;
import android.text.InputType;
import android.text.Layout;
import android.text.Selection;
import android.text.SpanWatcher;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Pair;
import android.view.ActionMode;
import android.view.Display;
import android.view.DragEvent;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.MultiAutoCompleteTextView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.garrobex.widget.tags.BaseTag.ChangeListener;
import com.garrobex.widget.tags.BaseTag.ClickListener;
import com.garrobex.widget.tags.BaseTag.DeleteClickSource;
import com.garrobex.widget.tags.BaseTag.DeleteListener;
import com.garrobex.widget.tags.BaseTag.TagLayout;
import com.garrobex.widget.tags.DataConsumer.DataWrapper;
import com.garrobex.widget.tags.DismissListener.DismissListenerSet;
import com.garrobex.widget.tags.contact.ContactCallback;
import com.garrobex.widget.tags.contact.ContactTagLayout;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * One object acts as the text field, the action-mode callback that refuses the selection menu, the
 * gesture listener that turns long presses into drags, the dropdown click listener, the filter
 * listener and the editor-action listener.
 */
public class TagTextView extends MultiAutoCompleteTextView implements
	ActionMode.Callback, GestureDetector.OnGestureListener, AdapterView.OnItemClickListener,
	Filter.FilterListener, TextView.OnEditorActionListener {

    /**
     * Supplies tag data for typed text when a token is committed without a dropdown choice;
     * commitComposingToken calls it from a background thread, and a null result creates no tag.
     */
    public interface TagDataProvider {

	Object createTagData(CharSequence text);
    }

    /**
     * Terminates every tag text and the MORE label, and is handed to the base class in the
     * constructor; enoughToFilter returns false when it is null.
     */
    private Tokenizer tokenizer = new CommaTokenizer();
    /**
     * Instantiated through its no-argument constructor by createTagView, and used on drop to
     * accept only tags that are instances of it; changing it affects only tags created afterwards.
     */
    private Class<? extends BaseTag> tagClass = BaseTag.class;
    private DataConsumer onTagClickListener;
    private ClearButtonListener clearButtonListener;
    private TagDataProvider tagDataProvider;
    /**
     * Passed to each tag before its details view is built; setReadOnly also turns focus and the
     * cursor off, and onTouchEvent then skips gesture detection.
     */
    private boolean readOnly;
    /**
     * Receives added and removed tags from the watcher's before/after diff and updated tags from
     * TagDataCallback.
     */
    private ItemListener<BaseTag> onTagListChanged;

    /**
     * Detached and reattached around programmatic edits that must bypass its shrink and
     * reinsertion checks and its change reports.
     */
    private TagTextWatcher tagTextWatcher = new TagTextWatcher();
    /**
     * Only the first entry is checked when a drag starts; a drag whose clip description lacks it
     * is refused by this view.
     */
    static final String MIME_TYPES[] = new String[] { "com.garrobex.tag/item" };
    /**
     * Compared with equals against the source view's group on drop, so tags move only between
     * views whose groups match.
     */
    private String dragGroup = "";

    /**
     * Tags kept out of the text while the visible count is capped; they count toward the tag
     * limit, come last in getTags and are saved with isHidden set.
     */
    private List<BaseTag> hiddenTags = new ArrayList<BaseTag>();

    /**
     * Wired to the delete control of a details view; removes the tag from the hidden list or the
     * text, then closes the popup.
     */
    private DeleteListener deleteListener = new DeleteListener() {
	@Override
	public void onDelete(BaseTag tag) {
	    removeTag(tag);
	    dismissTagDetails();
	}
    };

    /**
     * Raised during state restore and span text rebuilding so the watcher does not report those
     * removals and re-additions to onTagListChanged.
     */
    private boolean suppressTagListChanges = false;

    /**
     * Any value below zero means no limit, because both limit checks require tagLimit > -1.
     */
    private int tagLimit = -1;

    InputMethodManager inputMethodManager;

    /**
     * Set when a touch goes down while the view is unfocused, so the matching touch-up is handled
     * as a focusing touch rather than a tag tap; handleTouchUp clears it.
     */
    boolean touchStartedUnfocused = false;

    /**
     * One quarter of the real display height, used as the lowest allowed top for the details
     * popup; a 2400-pixel-high display gives 600.
     */
    private int maxDetailsTop = 0;

    private boolean darkTheme = false;

    /**
     * Registered as the change listener of every tag made by createTagView, so data updates redraw
     * or rebuild that tag's span.
     */
    private final TagDataCallback tagViewCallback = new TagDataCallback();

    /**
     * Span whose details popup is open; onDetachedFromWindow keeps it so onAttachedToWindow can
     * reopen the popup, and onSaveInstanceState stores its index.
     */
    private TagSpan activeTagDetailsSpan = null;

    private LoadingIndicator loadingAnimator;

    /**
     * Holds the view only weakly, so a pending task does not keep it alive; once the view is
     * collected get returns null and the task skips its work.
     */
    private static abstract class CreateTagDataTask extends AsyncTask<Void, Void, Boolean> {

	protected final WeakReference<TagTextView> viewRef;

	public CreateTagDataTask(TagTextView view) {
	    viewRef = new WeakReference<TagTextView>(view);
	}
    }

    /**
     * Called with each animation frame: a null frame stops the indicator, otherwise the frame is
     * cached in each tag whose data is busy and that span's drawable is reloaded.
     */
    private LoadingIndicator.BitmapListener bitmapLoadCallback = new LoadingIndicator.BitmapListener() {
	@Override
	public void onFrame(Bitmap bitmap) {
	    boolean animating = false;
	    if (bitmap == null) {
		loadingAnimator.stop();
	    } else {
		TagSpan[] spans = getUnsortedTagSpans();
		for (TagSpan span : spans) {
		    BaseTag tag = span.getTag();
		    if (tag.isDataBusy()) {
			tag.setCachedBitmap(bitmap);
			span.reloadDrawable();
			animating = true;
		    }
		}
		// Stopping when no tag was busy or the view is detached keeps the animation running only
		// while something is loading on screen.
		if (animating && isAttachedToWindow()) {
		    postInvalidate();
		} else {
		    loadingAnimator.stop();
		}
	    }

	}
    };

    /**
     * Snapshots each tag span's length before every edit and compares afterwards, so an edit never
     * leaves a span over changed tag text.
     */
    private class TagTextWatcher implements TextWatcher {

	/**
	 * Null outside an edit, and nulled early when an insertion is rejected, which makes
	 * afterTextChanged skip its listener diff.
	 */
	private HashMap<TagSpan, Integer> spanSizes;

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	    spanSizes = getTagSpansSizeMap();
	}

	// determine if tags have been overwritten and need to be removed
	private void removeShrunkTags() {

	    HashMap<TagSpan, Integer> newSpanSizes = getTagSpansSizeMap();
	    Iterator<Map.Entry<TagSpan, Integer>> iter = spanSizes.entrySet().iterator();
	    while (iter.hasNext()) {
		Map.Entry<TagSpan, Integer> beforeEntry = iter
			.next();
		TagSpan span = beforeEntry.getKey();
		Integer beforeSize = beforeEntry.getValue();
		Integer afterSize = newSpanSizes.get(span);
		if (afterSize != null) {
		    if (afterSize < beforeSize) {
			// tag has been modified, remove a char or more, have to
			// remove the tag
			removeSpan(span);
		    }
		}
	    }

	}

	/**
	 * Acts only when the insertion start lies strictly inside a tag, since findTagSpanAt excludes
	 * both ends. With a tag over 0..5, typing "x" at 2 stretches the span to 0..6; the "x" is
	 * removed, inserted again at 5 and the cursor set to 6.
	 */
	private void reinsertEditedText(final CharSequence s, final int start,
		final int count) {
	    Editable sb = getText();
	    TagSpan span = findTagSpanAt(start);
	    if (span != null) {
		// 1. grab inserted text
		int end = start + count;
		CharSequence insertedText = s.subSequence(start, end);

		// 2. remove text list change watcher
		// 3. roll back text box
		removeTextChangedListener(this);
		sb.delete(start, end);
		addTextChangedListener(this);

		// 4. re-insert inserted text
		int insertionPoint = sb.getSpanEnd(span);
		sb.insert(insertionPoint, insertedText);
		Selection.setSelection(sb, insertionPoint
			+ insertedText.length());
	    }
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	    // Only pure deletions and pure insertions are checked; an edit that replaces text (before
	    // and count both above zero) passes through unchecked.
	    if (count == 0 && before > 0) {
		// text deletion
		removeShrunkTags();
	    } else if (before == 0 && count > 0) {
		// text insertion
		if (!isAtTagLimit(spanSizes.size())) {
		    reinsertEditedText(s, start, count);
		} else {
		    getText().delete(start, start + count);
		    spanSizes = null;
		}
	    }		
	}

	@Override
	public void afterTextChanged(Editable s) {			
	    // When all text is gone, leftover spans are removed and hidden tags dropped, so no tag
	    // survives without visible text.
	    if (TextUtils.isEmpty(s)) {
		Log.d("TagTextWatcher", "TagTextWatcher.afterTextChanged - TextUtils.isEmpty(s) case (Text is now null or empty)");
				
		Spannable stringSpan = getText();
		// get all the previous spans
		TagSpan[] spanList = getUnsortedTagSpans();
		// remove all the spans since nothing is left
		for (TagSpan span : spanList) {
		    stringSpan.removeSpan(span);
		}
		hiddenTags.clear();				
	    }
			
	    // Spans present now but not before are reported as added, in text order; spans present
	    // before but not now as removed. Suppressed during restore and span rebuilds, and skipped
	    // when spanSizes was cleared.
	    if (!suppressTagListChanges && onTagListChanged != null && spanSizes != null) {
		List<TagSpan> beforeSpans = new ArrayList<TagSpan>(spanSizes.keySet());
		List<TagSpan> afterSpans = Arrays.asList(getTagSpans());
			
		for (TagSpan span : afterSpans) {
		    if (!beforeSpans.contains(span)) {
			onTagListChanged.onItemAdded(span.getTag());
		    }
		}
		for (TagSpan span : beforeSpans) {
		    if (!afterSpans.contains(span)) {
			onTagListChanged.onItemRemoved(span.getTag());
		    }
		}
	    }
	    spanSizes = null;

	    updateClearButton();
	}
    }

    /**
     * Construction order matters: popupDismissHelper must exist before createPopupWindow registers
     * its internal listener, and baseTagDimensions before createMoreTagStyle reads its height.
     */
    public TagTextView(Context context, AttributeSet attrs) {
	super(context, attrs);

	loadingAnimator = new LoadingIndicator(getContext().getDrawable(
		R.drawable.tags_spinner_white_76), bitmapLoadCallback);
	setTokenizer(tokenizer);

	// A threshold of 1 lets a single typed character in the composing range start filtering.
	setThreshold(1);
	setOnItemClickListener(this);
	addTextChangedListener(tagTextWatcher);
	setInputType(getInputType() | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
	setOnEditorActionListener(this);
	inputMethodManager = (InputMethodManager) context
		.getSystemService(Context.INPUT_METHOD_SERVICE);

	popupDismissHelper = new DismissListenerSet();
	tagDetailsPopup = createPopupWindow(context);

	Resources res = context.getResources();
	baseTagDimensions = createTagDimensions(res);
	tagDetailsLeftOffset = res
		.getDimension(R.dimen.tags_tagtextview_completions_left_offset);
	moreTagStyle = createMoreTagStyle(res);

	gestureDetector = new GestureDetector(context, this);
	setCustomSelectionActionModeCallback(this);

	// The real display height, including system decorations, sets the popup's lowest allowed top.
	DisplayMetrics metrics = new DisplayMetrics();
	WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
	Display display = wm.getDefaultDisplay();
	display.getRealMetrics(metrics);
	maxDetailsTop = metrics.heightPixels / 4;

	// Highlight is transparent so selecting across tag images does not tint them.
	setHighlightColor(Color.TRANSPARENT);

	setOnDismissListener(dismissListener);
    }

    /**
     * Tells a contact adapter the dropdown closed with true, matching the false sent when
     * showDropDown opens it.
     */
    private final OnDismissListener dismissListener = new OnDismissListener() {
	@Override
	public void onDismiss() {
	    Adapter adapter = getAdapter();
	    if (adapter instanceof ContactCallback) {
		((ContactCallback) adapter).onStateChanged(true);
	    }
	}
    };

    /**
     * Filters only the composing range, the first untagged gap, rather than the tokenizer's
     * current token; below the threshold the dropdown is closed and the filter cleared as in the
     * base class.
     */
    @Override
    /**
     * perform filtering of the AutoCompleteTextView's token text
     * using the specified filter and text in the specified range.
     */
    protected void performFiltering(CharSequence text, int keyCode) {
	if (enoughToFilter()) {
	    Pair<Integer, Integer> range = getComposingTextPosition();
	    performFiltering(text, range.first, range.second, keyCode);
	} else {//see AutoCompleteTextView#performFiltering(CharSequence,int)
	    dismissDropDown();
	    Filter f = getFilter();
	    if (f != null) f.filter(null);
	}
    }

    @Override
    /**
     * Return whether the composing text at the current selection is long enough
     * to meet the filtering threshold.
     * When this returns true, it can be safely passed to performFiltering(CharSequence text, int keyCode)
     */
    public boolean enoughToFilter() {
	// With threshold 1, text "Ann, bo" whose tag covers "Ann, " gives range 5..7, length 2, so
	// filtering proceeds.
	if (tokenizer == null) 
	    return false;
	Pair<Integer,Integer> range = getComposingTextPosition();
	int end = range.second;
	int start = range.first;
	return end - start >= getThreshold();
    }

    /**
     * Does nothing before layout or at the tag limit; otherwise it scrolls the cursor line into
     * view, sizes the dropdown to the visible frame's width and shifts it up to the cursor line.
     */
    @Override
    /**
     * we override this method so the dropdown spans the visible width and is positioned relative to the cursor line
     */
    public void showDropDown() {
	if (getLayout() == null || isTagLimitReached()) {
	    return;
	}
	Rect visibleRect = new Rect();
	getWindowVisibleDisplayFrame(visibleRect);

	requestCursorLineOnScreen();
	setDropDownHorizontalOffset(0);
	setDropDownWidth(visibleRect.width());
	setDropDownVerticalOffset(computeDropDownVerticalOffset());

	Adapter adapter = getAdapter();
	if (adapter instanceof ContactCallback) {
	    ((ContactCallback) adapter).onStateChanged(false);
	}

	super.showDropDown();
    }

    /**
     * Full-width rectangle of the line holding offset; the next line's top gives its bottom.
     */
    private Rect getLineRectAt(int offset) {
	Layout layout = getLayout();
	int bottomLineNum = layout.getLineForOffset(offset);
	int bottomLineTop = layout.getLineTop(bottomLineNum);
	int bottomLineBottom = layout.getLineTop(bottomLineNum + 1);
	Rect rect = new Rect();
	rect.set(0, bottomLineTop, getWidth(), bottomLineBottom);
	return rect;
    }

    /**
     * The rectangle is stretched 10000 pixels below the cursor line and requested on screen with
     * immediate scrolling.
     */
    private void requestCursorLineOnScreen() {
	int activeOffset = getSelectionEnd();
	Rect bottomRect = getLineRectAt(activeOffset);
	bottomRect.bottom += 10000;
	requestRectangleOnScreen(bottomRect, true);
    }

    /**
     * Every rectangle request from the framework is forced to scroll immediately.
     */
    @Override
    public boolean requestRectangleOnScreen(Rect rectangle) {
	return super.requestRectangleOnScreen(rectangle, true);
    }

    /**
     * Difference between the cursor line's bottom and the last line's bottom: zero on the last
     * line, negative above it. A cursor line ending at 60 with text ending at 120 gives -60,
     * moving the dropdown up by the lines below the cursor.
     */
    private int computeDropDownVerticalOffset() {		
	int activeOffset = getSelectionEnd();
	Rect startLineBounds = getLineRectAt(activeOffset);

	int finalSpot = length();
	Rect endLineBounds = getLineRectAt(finalSpot);

	return startLineBounds.bottom - endLineBounds.bottom;
    }

    private static class MoreTagStyle {

	public float textSize;
	public int paddingLeft;
	public int paddingRight;
	public int textColor;
	public String moreTextFormat;
	public int height;
    }

    /**
     * Height is copied from baseTagDimensions so the MORE image lines up with tag images.
     */
    private MoreTagStyle createMoreTagStyle(Resources r) {
	MoreTagStyle style = new MoreTagStyle();
	style.height = baseTagDimensions.height;
	style.textSize = r
		.getDimension(R.dimen.tags_tagtextview_more_text_size);
	style.paddingLeft = (int) r
		.getDimension(R.dimen.tags_tagtextview_more_padding_left);
	style.paddingRight = (int) r
		.getDimension(R.dimen.tags_tagtextview_more_padding_right);
	style.textColor = r
		.getColor(R.color.tags_tagtextview_more_text_color);
	style.moreTextFormat = r
		.getString(R.string.tags_tagtextview_more_text);
	return style;
    }

    /**
     * Pixel sizes are rounded by getDimensionPixelSize while textSize keeps its fractional value;
     * layoutDirection is filled in later by onAttachedToWindow.
     */
    private TagLayout createTagDimensions(Resources r) {
	TagLayout dimensions = new TagLayout();
	dimensions.height = r
		.getDimensionPixelSize(R.dimen.tags_basetag_height);
	dimensions.paddingLeft = r
		.getDimensionPixelSize(R.dimen.tags_basetag_text_padding_left);
	dimensions.paddingRight = r
		.getDimensionPixelSize(R.dimen.tags_basetag_text_padding_right);
	dimensions.textSize = r
		.getDimension(R.dimen.tags_basetag_text_size);
	dimensions.spacing = r
		.getDimensionPixelSize(R.dimen.tags_basetag_spacing);
	dimensions.darkBackground = getDarkTheme();
	return dimensions;
    }

    public TagLayout getBaseTagDimensions() {
	return baseTagDimensions;
    }

    /**
     * Focusable so the popup takes input while shown; its dismissal reaches every listener in
     * popupDismissHelper, including the internal one that clears activeTagDetailsSpan.
     */
    private PopupWindow createPopupWindow(Context context) {
	PopupWindow popupWindow = new PopupWindow(context);
	popupWindow.setWindowLayoutMode(0, ViewGroup.LayoutParams.WRAP_CONTENT);
	popupWindow.setFocusable(true);
	DismissListener internalDismissListener = new DismissListener() {
	    @Override
	    public void onDismiss() {
		// showTagDetails hid the keyboard, so it is shown again only when that hide succeeded and
		// the field still has focus.
		if (hasFocus() && keyboardHidden) {
		    showKeyboard();
		}
		activeTagDetailsSpan = null;
	    }
	};
	popupDismissHelper.addListener(internalDismissListener);
	popupWindow.setOnDismissListener(popupDismissHelper);
	popupWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.tags_shadow_effect));
	return popupWindow;
    }

    /**
     * The animator is started on every attach; its frame callback stops it again if no tag is
     * busy.
     */
    @Override
    protected void onAttachedToWindow() {
	super.onAttachedToWindow();
	baseTagDimensions.layoutDirection = getLayoutDirection();
	loadingAnimator.start();
	if (activeTagDetailsSpan != null) {
	    showTagDetails(activeTagDetailsSpan);
	}
    }

    @Override
    protected void onDetachedFromWindow() {
	// dismissTagDetails clears activeTagDetailsSpan through the internal dismiss listener, so the
	// span is kept and restored for the next attach.
	TagSpan span = activeTagDetailsSpan;
	dismissTagDetails();
	activeTagDetailsSpan = span;
	super.onDetachedFromWindow();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position,
	    long id) {
	// Negative positions are ignored.
	if (position >= 0) {
	    selectAdapterItem(position);
	}
    }

    /**
     * One mutable object shared with every tag; createTagView rewrites darkBackground before each
     * tag is built.
     */
    BaseTag.TagLayout baseTagDimensions;
    private float tagDetailsLeftOffset;
    private MoreTagStyle moreTagStyle;

    TagSpan[] getTagSpans() {
	return sortSpansByPosition(getUnsortedTagSpans());
    }

    /**
     * Maps each span to its current character length, used as the watcher's before and after
     * snapshots.
     */
    HashMap<TagSpan, Integer> getTagSpansSizeMap() {
	TagSpan[] tagSpans = getUnsortedTagSpans();
	HashMap<TagSpan, Integer> tagSpansSizeMap = new HashMap<TagSpan, Integer>();
	int spanStart;
	for (TagSpan span : tagSpans) {
	    spanStart = getText().getSpanStart(span);
	    int spanSize = getText().getSpanEnd(span) - spanStart;
	    tagSpansSizeMap.put(span, spanSize);
	}

	return tagSpansSizeMap;
    }

    TagSpan[] getUnsortedTagSpans() {
	TagSpan[] tagSpans = getText().getSpans(0, getText().length(),
		TagSpan.class);
	return tagSpans;
    }

    /**
     * Orders spans by start offset with a stable sort; getComposingRange relies on this order.
     */
    TagSpan[] sortSpansByPosition(TagSpan[] unsortedSpans) {
	ArrayList<TagSpan> spans = new ArrayList<TagSpan>(
		Arrays.asList(unsortedSpans));
	final Spannable spannable = getText();
	Collections.sort(spans, new Comparator<TagSpan>() {
	    @Override
	    public int compare(TagSpan tagSpan1, TagSpan tagSpan2) {
		int lPos = spannable.getSpanStart(tagSpan1);
		int rPos = spannable.getSpanStart(tagSpan2);

		if (lPos < rPos)
		    return -1;
		else if (lPos > rPos)
		    return 1;
		else
		    return 0;
	    }
	});
	
	return spans.toArray(new TagSpan[spans.size()]);
    }
    
    /**
     * Selects an item in the auto complete drop down. 
     * Will result in either a token completion or token creation unless the adapter returns null for the respective item
     * 
     * @param position
     */
    void selectAdapterItem(int position) {
	Object item = getAdapter().getItem(position);
	if (item != null) {
	    replaceComposingWithItem(item);
	}
    }
    
    /**
     * Replaces composing CharSequence(considering adapter returns something that is not null otherwise no-op) in currently filtered query with a given Item
     */
    public void replaceComposingWithItem(Object item) {	
	//get current composing text position
	Pair<Integer,Integer> range = getComposingTextPosition();
	//replace composing with item
	replaceRangeWithTag(item, range.first, range.second);		
    }
    
    /**
     * Replaces a range of text with a tag
     * 
     * @param item
     * @param start
     * @param end
     */
    void replaceRangeWithTag(Object item, int start, int end) {
	if (start <= end) {
	    clearComposingText();
	    CharSequence newTag = createTagSpanText(item);
	    if (newTag != null) {
		getText().replace(start, end, newTag);
		setSelection(start + newTag.length());
		startBusyAnimationIfNeeded(item);
	    }
	}
    }

    /**
     * Available width for a tag image; a width of 600 with padding 16 and 16 and spacing 8 gives
     * 560. Before layout the width is zero, so the result is Integer.MAX_VALUE.
     */
    int getMaximumTagRenderWidth() {
	int maxWidth = getWidth() - getPaddingLeft() - getPaddingRight()
		- baseTagDimensions.spacing;
	if (maxWidth <= 0) {
	    maxWidth = Integer.MAX_VALUE;
	}
	return maxWidth;
    }

    /**
     * Creates a tag of the configured tag class for the given data,
     * or returns null if the tag class can't be instantiated.
     */
    BaseTag createTagView(Object data) {
	BaseTag retval = null;
	try {
	    retval = tagClass.newInstance();
	    // Set per tag so tags created after setDarkTheme pick up the new theme.
	    baseTagDimensions.darkBackground = getDarkTheme();
	    retval.initialize(getContext(), data, getPaint(),
		    getMaximumTagRenderWidth(), baseTagDimensions);
	    retval.setChangeListener(tagViewCallback);
	} catch (InstantiationException e) {
	    e.printStackTrace();
	} catch (IllegalAccessException e) {
	    e.printStackTrace();
	}
	return retval;
    }

    /**
     * Tag text plus the tokenizer's terminator; refreshTagSpans compares span text with this to
     * decide between reloading and rebuilding.
     */
    private CharSequence getTerminatedTagText(BaseTag tag) {
	return tokenizer.terminateToken(tag.getText());
    }

    /**
     * One span covers the whole terminated text with exclusive bounds, so typing at either edge
     * falls outside it.
     */
    SpannableString createTagSpanText(Object tagData) {
	BaseTag tag = createTagView(tagData);
	if (tag == null) {
	    return null;
	}
	CharSequence tagCharSequence = getTerminatedTagText(tag);
	int length = tagCharSequence.length();
	SpannableString output = new SpannableString(tagCharSequence);
	output.setSpan(new TagSpan(tag), 0, length,
		Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

	return output;
    }

    public void setTagClass(Class<? extends BaseTag> tagClass) {
	this.tagClass = tagClass;
    }

    public DataConsumer getOnTagClickListener() {
	return onTagClickListener;
    }

    public void setOnTagClickListener(DataConsumer onTagClickListener) {
	this.onTagClickListener = onTagClickListener;
    }

    public void setDarkTheme(boolean darkTheme) {
	this.darkTheme = darkTheme;
    }

    public boolean getDarkTheme() {
	return darkTheme;
    }

    /**
     * Matches only offsets strictly inside a span: with a span over 0..5, offsets 1 to 4 return it
     * and 0 and 5 return null.
     */
    TagSpan findTagSpanAt(int offset) {
	Editable input = getText();
	TagSpan[] spans = input.getSpans(offset, offset, TagSpan.class);
	int len = spans.length;
	for (int i = 0; i < len; i++) {
	    TagSpan span = spans[i];
	    int spanStart = input.getSpanStart(span);
	    int spanEnd = input.getSpanEnd(span);
	    if (offset > spanStart && offset < spanEnd) {
		return span;
	    }
	}
	return null;
    }

    boolean focusNextView() {
	View v = focusSearch(View.FOCUS_DOWN);
	if (v != null) {
	    v.requestFocus();
	    return true;
	} else {
	    return false;
	}
    }

    /**
     * Any explicit IME action other than NONE or UNSPECIFIED is swapped for DONE; the XOR clears
     * exactly the masked bits because all of them are set in maskedImeOptions.
     */
    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {

	InputConnection result = super.onCreateInputConnection(outAttrs);

	//Brackets are sepereate to remove confusion of operator prececence
	int maskedImeOptions = (outAttrs.imeOptions & EditorInfo.IME_MASK_ACTION);
	if (!(maskedImeOptions == EditorInfo.IME_ACTION_NONE || maskedImeOptions == EditorInfo.IME_ACTION_UNSPECIFIED)) {
	    outAttrs.imeOptions ^= maskedImeOptions;
	    outAttrs.imeOptions |= EditorInfo.IME_ACTION_DONE;
	}

	// Clearing the no-enter-action flag and setting actionId to DONE sends the Enter key through
	// onEditorAction to handleEnterAction.
	if ((outAttrs.imeOptions & EditorInfo.IME_FLAG_NO_ENTER_ACTION) != 0)
	    outAttrs.imeOptions &= ~EditorInfo.IME_FLAG_NO_ENTER_ACTION;

	outAttrs.actionId = EditorInfo.IME_ACTION_DONE;

	return result;
    }

    /**
     * Return the range of the text that is currently being composed
     */
    Pair<Integer, Integer> getComposingTextPosition() {
	return getComposingRange(getText(), getTagSpans());
    }

    /**
     * Return the range of the first untagged text in the given editable
     */
    Pair<Integer, Integer> getComposingRange(Editable editable, TagSpan[] tagSpans) {
	return getComposingRange(editable, tagSpans, 0);
    }

    /**
     * Walks the sorted spans and returns the first gap of at least one character between
     * searchStart and a tag start; failing that, from the end of the last tag reached to the text
     * end. "Ann, bo Ben, " with tags at 0..5 and 8..13 gives (5,8); "Ann, Ben, " gives (10,10); an
     * out-of-range searchStart gives (0,0).
     */
    Pair<Integer, Integer> getComposingRange(Editable editable,
	    TagSpan[] tagSpans, int searchStart) {

	int end = editable.length();

	if (searchStart < 0 || searchStart > end) {
	    return Pair.create(0, 0);
	}

	int tokenStart = searchStart;

	for (TagSpan tagSpan : tagSpans) {
	    int spanEnd = editable.getSpanEnd(tagSpan);
	    if (spanEnd > searchStart) {
		int tokenEnd = editable.getSpanStart(tagSpan);
		if (tokenEnd > tokenStart) {
		    return Pair.create(tokenStart, tokenEnd);
		}
		tokenStart = spanEnd;
	    }
	}
	return Pair.create(tokenStart, end);
    }

    CharSequence getComposingText() {
	Pair<Integer, Integer> range = getComposingTextPosition();
	return getText().subSequence(range.first, range.second);
    }

    /**
     * When the dropdown shows a non-empty, enabled SoftFocusAdapter, its default item is picked;
     * otherwise the typed text is committed. True means the action was handled.
     */
    boolean commitCompletionOrToken() {
	boolean result;
	Adapter adapter = getAdapter();
	if (isPopupShowing() && adapter instanceof SoftFocusAdapter) {
	    SoftFocusAdapter softAdapter = (SoftFocusAdapter) adapter;
	    if (adapter.getCount() > 0 && softAdapter.getEnabled()) {
		int pos = softAdapter.getDefaultPosition();
		selectAdapterItem(pos);
		result = true;
	    } else {
		result = commitComposingToken();
	    }
	} else {
	    result = commitComposingToken();
	}
	return result;
    }

    /**
     * Blank composing text is deleted and false returned; with no provider the text stays and
     * false is returned; otherwise tag data is made in the background and true is returned before
     * the tag exists.
     */
    boolean commitComposingToken() {
	Pair<Integer, Integer> range = getComposingTextPosition();
	int start = range.first;
	int end = range.second;
	final CharSequence composingText = getText().subSequence(start, end);
	if (TextUtils.isEmpty(composingText)
		|| TextUtils.isEmpty(composingText.toString().trim())) {
	    // Nothing to create, ignore.  Remove the empty text.
	    getText().delete(start, end);
	    clearComposingText();
	    return false;
	} else {
	    if (tagDataProvider == null) {
		return false;
	    } else {
		new CreateTagDataTask(this) {
		    private Object tagData;

		    @Override
		    protected Boolean doInBackground(Void... params) {
			TagTextView view = viewRef.get();
			if (view != null) {
			    tagData = view.tagDataProvider
				    .createTagData(composingText);
			}
			return null;
		    }

		    @Override
		    protected void onPostExecute(Boolean result) {
			TagTextView view = viewRef.get();
			if (view != null) {
			    if (tagData != null) {
				// The range is read again after the background work because the text may have
				// changed while the data was being created.
				Pair<Integer, Integer> currentRange = getComposingTextPosition();
				int currentSpanStart = currentRange.first;
				int currentSpanEnd = currentRange.second;
				view.replaceRangeWithTag(tagData, currentSpanStart, currentSpanEnd);
			    }
			    view.clearComposingText();
			}
		    }
		}.execute((Void[]) null);
		return true;
	    }
	}
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
	// Enter is consumed on every path, since handleEnterAction returns true in all cases, and
	// never reaches the base class.
	switch (keyCode) {
	case KeyEvent.KEYCODE_ENTER:
	    return handleEnterAction();
	default:
	    return super.onKeyDown(keyCode, event);
	}
    }

    @Override
    public boolean onEditorAction(TextView textView, int actionId,
	    KeyEvent event) {
	if (actionId == EditorInfo.IME_ACTION_DONE) {
	    return handleEnterAction();
	} else {
	    return false;
	}
    }

    /**
     * Moves focus only when nothing was committed and no composing text remains; text left
     * uncommitted for lack of a provider keeps focus here.
     */
    private boolean handleEnterAction() {
	if (commitCompletionOrToken() || !TextUtils.isEmpty(getComposingText())) {
	    return true;
	}
	if (!focusNextView()) {
	    // Do nothing for now if the token/text is just blank and there's not
	    // another one after it.
	}
	return true;
    }

    public void setOnCreateTagDataItemRequest(TagDataProvider tagDataProvider) {
	this.tagDataProvider = tagDataProvider;
    }

    /**
     * used for collapse and expand
     */
    @Override
    protected void onFocusChanged(boolean gainFocus, int direction,
	    Rect previouslyFocusedRect) {
	updateClearButton();
	if (!gainFocus) {
	    commitComposingToken();
	    dismissTagDetails();
	    expandTags();
	} else {
	    collapseTags();
	}
	super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
    }

    /**
     * A negative pos appends and a pos past the end is clamped. With defer the watcher is off
     * during insertion, so no change is reported; when the visible cap is reached the tag goes
     * into hiddenTags and the MORE label is rebuilt.
     */
    void insertTagAt(Object tagData, int pos, boolean defer) {
	if (canAddMoreVisibleTags()) {
	    // insert tag at the given position, or at the end if it is negative

	    Editable sb = getText();

	    int insertionPoint = Math.min(pos, sb.length());
	    if (pos < 0) {
		insertionPoint = sb.length();
	    }
	    if (defer) {
		removeTextChangedListener(tagTextWatcher);
	    }

	    clearComposingText();
	    CharSequence tagCharSequence = createTagSpanText(tagData);
	    if (tagCharSequence == null) {
		if (defer) {
		    addTextChangedListener(tagTextWatcher);
		}
		return;
	    }

	    sb.insert(insertionPoint, tagCharSequence);
	    setSelection(insertionPoint + tagCharSequence.length());
	    startBusyAnimationIfNeeded(tagData);
	    if (defer) {
		addTextChangedListener(tagTextWatcher);
	    }
	} else {
	    hiddenTags.add(createTagView(tagData));
	    updateMoreTagSpan();
	}
    }

    /**
     * Caps visible tags only while tagsExpanded is true, comparing the visible span count with
     * maxTagsWhenCollapsed.
     */
    boolean canAddMoreVisibleTags() {
	boolean retval = true;
	if (tagsExpanded) {
	    TagSpan[] spans = getUnsortedTagSpans();
	    if (spans.length >= maxTagsWhenCollapsed) {
		retval = false;
	    }
	}
	return retval;
    }
    
    /**
     * With a cap of 4 and 3 visible spans the room is 1; with 6 it is 0; with no cap in force it
     * is Integer.MAX_VALUE.
     */
    int getAvailableRoomForVisibleTags() {
	int retval = Integer.MAX_VALUE;
	if (tagsExpanded) {
	    TagSpan[] spans = getUnsortedTagSpans();
	    retval = Math.max(0,maxTagsWhenCollapsed - spans.length);
	}
	return retval;	
    }
    
    /**
     * Appends up to the visible room to a copy of the text and sets it once, then puts the rest in
     * hiddenTags up to the limit; items past the limit are dropped with a warning. With limit 10,
     * two tags, cap 4 and six items, two are appended and four hidden.
     */
    public void addTags(Collection<Object> data) {
	int startingTags = getNumberOfTags();
	if (isAtTagLimit(startingTags)) {
	    Log.w("TagTextView","ERROR: Attempted to add tags to maxed out view");
	} else {
	    int amountRemaining;
	    
	    if (tagLimit < 0) {
		amountRemaining = Integer.MAX_VALUE;
	    } else {
		amountRemaining = tagLimit - startingTags;
	    }
	    
	    int tagsToAdd = getAvailableRoomForVisibleTags();
	    
	    Editable s = Editable.Factory.getInstance().newEditable(getText());
	    
	    Iterator<Object> dataIter = data.iterator();
	    int addedTags = 0;
	    while (addedTags < tagsToAdd) {
		if (dataIter.hasNext() && addedTags < amountRemaining) {
		    CharSequence tagCharSequence = createTagSpanText(dataIter
			    .next());
		    if (tagCharSequence != null) {
			s.append(tagCharSequence);
		    }
		} else {
		    break;
		}
		// Counts each consumed item, including ones whose tag could not be built.
		addedTags++;
	    }
	    
	    setText(s);
	    
	    while(dataIter.hasNext() && addedTags < amountRemaining) {
		hiddenTags.add(createTagView(dataIter.next()));
		addedTags++;
	    }
	    
	    if (dataIter.hasNext()) {
		Log.w("TagTextView","ERROR: Attempted to add tags to maxed out view");
	    }
	    
	    
	    if (isAtTagLimit(startingTags + addedTags)) {
		removeComposingText();
	    }
	    updateMoreTagSpan();
	}
    }

    /**
     * The count after insertion is estimated as one more, even if insertTagAt built no tag;
     * reaching the limit clears the composing text.
     */
    public void addTagAtInsertPosition(Object object) {
	int startingTags = getNumberOfTags();	
	if (isAtTagLimit(startingTags)) {
	    Log.w("TagTextView","ERROR: Attempted to add tag to maxed out view");
	} else {
	    int insertionPoint = getTagInsertPosition();
	    insertTagAt(object, insertionPoint, false);
	    startingTags++; // approximate but this should only be used where there's no way to queue up more adds	    

	    if (isAtTagLimit(startingTags)) {
		removeComposingText();
	    }
	}
    }

    /**
     * A cursor inside or at the end of a tag snaps to that tag's end; a cursor inside the
     * composing gap moves to its start, so the tag goes before typed text. In "Ann, bo" with the
     * cursor at 6, the gap 5..7 gives 5.
     */
    int getTagInsertPosition() {
	int retval = getSelectionStart();
	if (retval == 0) {
	    return retval;
	}
	Editable currentText = getText();
	TagSpan[] spans = getTagSpans();
	for (TagSpan span : spans) {
	    if (retval <= currentText.getSpanStart(span)) {
		// before this span
		break;
	    }
	    int spanEnd = currentText.getSpanEnd(span);
	    if (retval <= spanEnd) {
		retval = spanEnd;
		return retval;
	    }
	}
	// check for composing text in between tags
	Pair<Integer, Integer> range = getComposingRange(currentText, spans);
	int currentSpanStart = range.first;
	int currentSpanEnd = range.second;
	if (currentSpanStart != currentSpanEnd && retval >= currentSpanStart
		&& retval <= currentSpanEnd) {
	    retval = currentSpanStart;
	    return retval;
	}
	return retval;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
	// The base class handles focus and cursor placement first; a touch on an unfocused view only
	// marks touchStartedUnfocused and returns before tag handling.
	boolean consumed = super.onTouchEvent(ev);

	if (!isReadOnly()) {
	    if (!isFocused()) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
		    touchStartedUnfocused = true;
		}
		return consumed;
	    }
	    gestureDetector.onTouchEvent(ev);
	}

	if (ev.getAction() == MotionEvent.ACTION_UP) {
	    handleTouchUp(ev);
	}

	return consumed;
    }

    /**
     * A touch that began unfocused is handled as a focusing touch; the flag is cleared so the next
     * touch-up is treated normally.
     */
    void handleTouchUp(MotionEvent ev) {
	if (!touchStartedUnfocused) {
	    int offset = getOffsetForPosition(ev.getX(), ev.getY());
	    TagSpan[] tagspans = getText().getSpans(offset, offset,
		    TagSpan.class);
	    boolean consumed = false;
	    if (tagspans.length > 0) {
		// handle click on tag
		consumed = handleTagTap(tagspans, ev.getX(), ev.getY());
	    }
	    // if it wasn't consumed, a tap on the MORE tag shows the hidden tags
	    if (!consumed) {
		MoreTagSpan[] moretagspans = getText().getSpans(offset, offset,
			MoreTagSpan.class);
		if (moretagspans.length > 0) {
		    collapseTags();
		}
	    }
	} else {
	    handleTouchBeyondTags(ev);
	    touchStartedUnfocused = false;
	}
    }

    /**
     * Applies only when more tags are visible than the cap: a touch to the right of the last tag
     * within the cap and below the line before it, or below its line, moves the cursor to the text
     * end.
     */
    private void handleTouchBeyondTags(MotionEvent event) {
	TagSpan[] spans = getTagSpans();
	Layout layout = getLayout();
	if (maxTagsWhenCollapsed >= 0
		&& spans.length > maxTagsWhenCollapsed) {
	    // keep focus because of touch on a MORE tag
	    TagSpan lastFitSpan = spans[maxTagsWhenCollapsed - 1];
	    int lastFitOffset = getText().getSpanEnd(lastFitSpan) - 1;
	    float lastFitSpanPositionEnd = layout
		    .getPrimaryHorizontal(lastFitOffset);
	    int lastFitLine = layout.getLineForOffset(lastFitOffset);
	    int lastFitLineTop = layout.getLineBottom(lastFitLine - 1);
	    int lastFitLineBottom = layout.getLineBottom(lastFitLine);
	    if ((event.getX() > lastFitSpanPositionEnd && event.getY() > lastFitLineTop)
		    || event.getY() > lastFitLineBottom) {
		setSelection(getText().length());
	    }
	}
    }

    /**
     * A tag's horizontal extent runs from its start offset to its last character, swapped when the
     * first is larger as in right-to-left text. Only spans starting on the touched line match,
     * with strict bounds, so a wrapped tag responds only on its first line.
     */
    TagSpan findTagSpanAtPoint(TagSpan[] spans, float x, float y) {
	// line at y height
	Layout layout = getLayout();
	TagSpan selectedSpan = null;

	Editable text = getText();
	int yIndex = layout.getLineForVertical(Math.round(y));
	for (int i = 0; i < spans.length; i++) {
	    int spanStart = text.getSpanStart(spans[i]);
	    float x0 = layout.getPrimaryHorizontal(spanStart);
	    float x1 = layout.getPrimaryHorizontal(text.getSpanEnd(spans[i]) - 1);
	    float tagEnd, tagStart;
	    if (x0 > x1) {
		tagEnd = x0;
		tagStart = x1;
	    } else {
		tagEnd = x1;
		tagStart = x0;
	    }
	    if (layout.getLineForOffset(spanStart) == yIndex
		    && tagStart < x && x < tagEnd) {
		selectedSpan = spans[i];
		break;
	    }
	}
	return selectedSpan;
    }

    /**
     * The click listener can veto the popup by leaving the wrapper unselectable; the result is
     * true whenever a tag was hit, so the MORE check is skipped even without a popup.
     */
    boolean handleTagTap(TagSpan[] spans, float x, float y) {
	TagSpan selectedSpan = findTagSpanAtPoint(spans, x, y);
	if (selectedSpan != null) {
	    boolean shouldShowDetails = true;
	    if (onTagClickListener != null) {
		DataWrapper wrapper = new DataWrapper(selectedSpan.getTag()
			.getData());
		onTagClickListener.accept(wrapper);
		shouldShowDetails = wrapper.isSelectable();
	    }
	    if (shouldShowDetails) {
		showTagDetails(selectedSpan);
	    }
	}
	return selectedSpan != null;
    }

    private PopupWindow tagDetailsPopup;

    private GestureDetector gestureDetector;

    /**
     * Result of the last hide request; the popup's dismiss listener reshows the keyboard only when
     * it is true.
     */
    boolean keyboardHidden;

    void dismissTagDetails() {
	tagDetailsPopup.dismiss();
    }

    /**
     * Top is the view's screen y clamped to 0..maxDetailsTop; the left offset is negated for
     * right-to-left layout. With width 500 and offset 20 the rectangle spans 20..500, or -20..460
     * in right-to-left.
     */
    private Rect getDetailsRect() {
	Rect visibleRect = new Rect();
	int[] location = new int[] { 0, 0 };
	getLocationOnScreen(location);
	visibleRect.top = location[1];

	if (visibleRect.top < 0) {
	    visibleRect.top = 0;
	} else if (visibleRect.top > maxDetailsTop) {
	    visibleRect.top = maxDetailsTop;
	}

	visibleRect.left = (int) tagDetailsLeftOffset;
	if (baseTagDimensions.layoutDirection == LAYOUT_DIRECTION_RTL) {
	    visibleRect.left = -(int) tagDetailsLeftOffset;
	}
	visibleRect.right = visibleRect.left + getWidth()
		- (int) tagDetailsLeftOffset;

	return visibleRect;
    }

    DismissListenerSet popupDismissHelper;

    void showTagDetails(TagSpan tagSpan) {
	Rect visibleRect = getDetailsRect();

	// Read-only state is passed before the view is built; a tag that returns no custom view shows
	// nothing.
	tagSpan.getTag().setReadOnly(readOnly);
	View rootView = tagSpan.getTag().createCustomView();
	if (rootView != null) {

	    tagDetailsPopup.setContentView(rootView);
	    tagDetailsPopup.setWidth(visibleRect.width());
	    tagDetailsPopup.showAtLocation(this, Gravity.NO_GRAVITY,
		    visibleRect.left, visibleRect.top);
	    activeTagDetailsSpan = tagSpan;

	    // Contact layouts close the popup on click and share the dismiss listener set, so they
	    // hear the same dismissal as the view.
	    if (rootView instanceof ContactTagLayout) {
		ContactTagLayout contactLayout = (ContactTagLayout) rootView;
		contactLayout.setOnDetailsViewClickListener(new ClickListener() {
		    @Override
		    public void onClick() {
			dismissTagDetails();
		    }
		});
		contactLayout.setDismissListenerSet(popupDismissHelper);
	    }
	    hideKeyboard();
	    if (rootView instanceof DeleteClickSource) {
		((DeleteClickSource) rootView)
			.setOnDeleteClickListener(deleteListener);
	    }
	}
    }

    /**
     * The gesture callbacks return false and consume nothing; only the long press is acted upon.
     */
    @Override
    public boolean onDown(MotionEvent e) {
	return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
	return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
	    float distanceY) {
	return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {
	TagSpan tag = findTagSpanAtPoint(getUnsortedTagSpans(), e.getX(), e.getY());
	if (tag != null) {
	    startTagDrag(tag);
	}
    }

    /**
     * The composing text is committed first, then the tag's text deleted so it leaves this view
     * during the drag; DragState keeps its old offset so a failed drop can put it back.
     */
    void startTagDrag(TagSpan span) {
	commitComposingToken();

	ClipData.Item item = new ClipData.Item("");
	ClipData data = new ClipData("", MIME_TYPES, item);
	int offset = getText().getSpanStart(span);
	removeSpan(span);
	startDrag(data, new TagDragShadowBuilder(span), new DragState(this,
		span, offset), 0);
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
	    float velocityY) {
	return false;
    }

    @Override
    public boolean onDragEvent(DragEvent event) {
	boolean retval = false;
	switch (event.getAction()) {
	// Drags are accepted only when the clip description carries the first MIME type.
	case DragEvent.ACTION_DRAG_STARTED:
	    ClipDescription description = event.getClipDescription();
	    retval = description.hasMimeType(MIME_TYPES[0]);
	    break;
	case DragEvent.ACTION_DRAG_ENTERED:
	case DragEvent.ACTION_DRAG_LOCATION:
	    // have to return result of super to let this view control
	    // scrolling
	    retval = super.onDragEvent(event);
	    break;
	case DragEvent.ACTION_DROP:
	    if (event.getLocalState() instanceof DragState) {
		DragState dragState = (DragState) event.getLocalState();
		// A drop is taken only from a view of the same drag group, below the tag limit and with a
		// tag of this view's tag class; the tag's data is inserted as a new tag at the insert
		// position.
		if (dragState.view.getDragGroup().equals(getDragGroup())
			&& !isTagLimitReached()) {
		    if (tagClass.isInstance(dragState.span.getTag())) {
			addTagAtInsertPosition(dragState.span.getTag().getData());
			retval = true;
		    }
		}
	    }
	    break;
	case DragEvent.ACTION_DRAG_ENDED:
	    // When no view accepted the drop, the source view reinserts the tag at its original
	    // offset, clamped to the current length.
	    if (!event.getResult() && event.getLocalState() instanceof DragState) {
		DragState dragState = (DragState) event.getLocalState();
		if (dragState.view == this) {
		    setSelection(Math.min(getText().length(), dragState.offset));
		    addTagAtInsertPosition(dragState.span.getTag().getData());
		}
	    }
	    retval = true;
	    break;
	case DragEvent.ACTION_DRAG_EXITED:				
	    break;
	}
	return retval;
    }

    private void startBusyAnimationIfNeeded(Object data) {
	if (data instanceof BaseTagData && ((BaseTagData) data).isBusy()) {
	    loadingAnimator.start();
	}
    }

    /**
     * Returning false here keeps the text-selection action mode from starting.
     */
    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
	return false;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
	return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
	return false;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
    }

    /**
     * Deleting the span's text removes the span with it, and the cursor moves to its former start.
     */
    void removeSpan(Object span) {
	Editable sb = getText();
	int start = sb.getSpanStart(span);
	int end = sb.getSpanEnd(span);
	if (start >= 0 && end > 0) {
	    sb.delete(start, end);
	}
	setSelection(start);
    }

    public String getDragGroup() {
	return dragGroup;
    }

    public void setDragGroup(String dragGroup) {
	this.dragGroup = dragGroup;
    }

    /**
     * A negative value turns capping off, since expandTags acts only when it is at least zero.
     */
    private int maxTagsWhenCollapsed = 4;

    public int getMaxTagsWhenCollapsed() {
	return maxTagsWhenCollapsed;
    }

    /**
     * A negative value returns all hidden tags; while the cap is in force, the new cap is applied
     * by returning all tags and capping again.
     */
    public void setMaxTagsWhenCollapsed(int maxTagsWhenCollapsed) {
	if (this.maxTagsWhenCollapsed != maxTagsWhenCollapsed) {
	    this.maxTagsWhenCollapsed = maxTagsWhenCollapsed;
	    if (this.maxTagsWhenCollapsed < 0) {
		collapseTags();
	    } else if (tagsExpanded) {
		// Approximate, but should be ok
		collapseTags();
		expandTags();
	    }
	}
    }

    /**
     * True while the visible cap is in force and tags may sit in hiddenTags; it starts true.
     */
    private boolean tagsExpanded = true;

    /**
     * Tags past the cap move to hiddenTags and the text from the first of them to the end is
     * replaced by any composing text found there, or deleted. With cap 4, six tags and "bo" at the
     * end, two tags are hidden, "bo" follows the fourth tag and a MORE label for 2 is appended.
     */
    void expandTags() {
	if (!tagsExpanded && maxTagsWhenCollapsed >= 0) {
	    tagsExpanded = true;
	    TagSpan[] spans = getTagSpans();
	    if (spans.length > maxTagsWhenCollapsed) {
		int i;
		for (i = maxTagsWhenCollapsed; i < spans.length; i++) {
		    hiddenTags.add(spans[i].getTag());
		}
		// The watcher is off so removing these tags is not reported as a removal.
		removeTextChangedListener(tagTextWatcher);
		Editable s = getText();
		int start = s.getSpanStart(spans[maxTagsWhenCollapsed]);
		int end = s.length();

		Pair<Integer, Integer> range = getComposingRange(s, spans, start);
		int currentSpanStart = range.first;
		int currentSpanEnd = range.second;
		if (currentSpanStart != currentSpanEnd
			&& currentSpanEnd > start) {
		    CharSequence composingText = s.subSequence(
			    currentSpanStart, currentSpanEnd);
		    if (composingText != null) {
			s.replace(start, end, composingText);
		    }
		} else {
		    s.delete(start, end);
		}
		updateMoreTagSpan();
		addTextChangedListener(tagTextWatcher);
	    }
	}
    }

    static final class MoreTagSpan extends ImageSpan {

	private MoreTagSpan(Drawable d) {
	    super(d);
	}

	/**
	 * Draws the formatted count into a bitmap as wide as the text bounds plus padding and as high
	 * as a tag. The baseline centres the text: height 48 with text bounds 20 high gives 48 - 14 =
	 * 34.
	 */
	public static MoreTagSpan create(Context context, Paint paint,
		int hiddenTagCount, MoreTagStyle moreTagStyle) {

	    String text = String.format(moreTagStyle.moreTextFormat,
		    hiddenTagCount);

	    TextPaint drawPaint = new TextPaint(paint);
	    drawPaint.setTextSize(moreTagStyle.textSize);
	    drawPaint.setColor(moreTagStyle.textColor);

	    Rect bounds = new Rect();
	    drawPaint.getTextBounds(text, 0, text.length(), bounds);

	    int tagWidth = bounds.width() + moreTagStyle.paddingLeft
		    + moreTagStyle.paddingRight;
	    int tagHeight = moreTagStyle.height;

	    Bitmap b = Bitmap.createBitmap(tagWidth, tagHeight,
		    Bitmap.Config.ARGB_8888);
	    Canvas c = new Canvas(b);

	    int defaultAscent = tagHeight;
	    int actualDescent = bounds.height();
	    int yPos = defaultAscent - (defaultAscent - actualDescent) / 2;
	    c.drawText(text, 0, text.length(), 0, yPos, drawPaint);

	    BitmapDrawable out = new BitmapDrawable(context.getResources(), b);
	    out.setBounds(0, 0, tagWidth, tagHeight);

	    return new MoreTagSpan(out);
	}
    }

    /**
     * Removes the existing MORE label, then appends a terminated text label covered by a new image
     * span when any tags are hidden; the label text stays in the editable under the image.
     */
    void updateMoreTagSpan() {
	final Editable sb = getText();

	MoreTagSpan[] spanList = sb.getSpans(0, sb.length(), MoreTagSpan.class);
	if (spanList.length > 0) {
	    removeSpan(spanList[0]);
	}
	int hiddenTagsCount = hiddenTags.size();
	if (hiddenTagsCount > 0) {
	    MoreTagSpan moreTagSpan = MoreTagSpan.create(getContext(),
		    getPaint(), hiddenTagsCount, moreTagStyle);

	    CharSequence label = tokenizer.terminateToken("MORE+"
		    + hiddenTagsCount);
	    int start = sb.length();
	    sb.append(label);
	    int end = sb.length();
	    SpannableString spannable = new SpannableString(label);
	    spannable.setSpan(moreTagSpan, 0, spannable.length(),
		    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

	    sb.replace(start, end, spannable);
	}
    }

    /**
     * tagsExpanded is cleared before reinserting so canAddMoreVisibleTags lets every hidden tag
     * into the text instead of sending it back to hiddenTags.
     */
    void collapseTags() {
	if (tagsExpanded) {
	    removeTextChangedListener(tagTextWatcher);
	    // get all current spans
	    final Editable sb = getText();

	    // find the more tag and remove it
	    MoreTagSpan[] spans = sb.getSpans(0, sb.length(), MoreTagSpan.class);
	    if (spans.length > 0) {
		removeSpan(spans[0]);
	    }

	    tagsExpanded = false;

	    for (BaseTag tag : hiddenTags) {
		insertTagAt(tag.getData(), -1, false);
	    }

	    hiddenTags.clear();
	    addTextChangedListener(tagTextWatcher);

	}
    }

    /**
     * Hidden tags are checked first, then visible spans by identity; the MORE label is left as it
     * is, so callers rebuild it when needed.
     */
    void removeTag(BaseTag tag) {
	if (!hiddenTags.remove(tag)) {
	    getText();
	    for (TagSpan span : getUnsortedTagSpans()) {
		if (span.getTag() == tag) {
		    removeSpan(span);
		    break;
		}
	    }
	}
    }

    void hideKeyboard() {
	keyboardHidden = inputMethodManager.hideSoftInputFromWindow(
		getWindowToken(), 0);
    }

    /**
     * Posted to the handler so the request runs after the current event finishes.
     */
    void showKeyboard() {
	getHandler().post(new Runnable() {
	    @Override
	    public void run() {
		inputMethodManager.showSoftInput(TagTextView.this, 0);
	    }
	});
    }

    public boolean isReadOnly() {
	return readOnly;
    }

    public void setReadOnly(boolean readOnly) {
	this.readOnly = readOnly;
	setFocusable(!this.readOnly);
	setCursorVisible(!this.readOnly);
	setFocusableInTouchMode(!this.readOnly);
    }

    /**
     * Visible tags in text order followed by hidden tags in their stored order.
     */
    public List<BaseTag> getTags() {
	return collectTags(1);
    }
    
    public List<BaseTag> getUnsortedTags() {
	return collectTags(0);
    }

    /**
     * Option 0 gives spans in the editable's own order; any other value sorts them by position.
     */
    private List<BaseTag> collectTags(int options) {
	TagSpan[] spans;
	if (options == 0) {
	    spans = getUnsortedTagSpans();
	} else {
	    spans = getTagSpans();
	}
	ArrayList<BaseTag> tags = new ArrayList<BaseTag>(spans.length + hiddenTags.size());
	for (int i = 0, j = spans.length; i < j; i++) {
	    tags.add(spans[i].getTag());
	}
	tags.addAll(hiddenTags);
	return tags;
    }

    public ItemListener<BaseTag> getOnTagListChanged() {
	return onTagListChanged;
    }

    public void setOnTagListChanged(ItemListener<BaseTag> onTagChangeListener) {
	this.onTagListChanged = onTagChangeListener;
    }

    /**
     * Shown only while focused with non-empty text, which includes a MORE label.
     */
    void updateClearButton() {
	if (clearButtonListener != null) {
	    final boolean showButton = isFocused()
		    && !TextUtils.isEmpty(getText().toString());
	    if (showButton) {
		clearButtonListener.onShowClearButton();
	    } else {
		clearButtonListener.onHideClearButton();
	    }
	}
    }

    public void onTagsChangedNotify() {
    }

    /**
     * Keeps data only when it is Parcelable or Serializable; anything else is logged and stored as
     * null.
     */
    static class SavedTagState implements Parcelable {

	final Object data;
	final boolean isHidden;

	public SavedTagState(Object data, boolean isHidden) {
	    if (data instanceof Parcelable || data instanceof Serializable) {
		this.data = data;
	    } else {
		Log.w("TagTextView",
			"Tried to save a tag without parcelable or serializable data");
		this.data = null;
	    }
	    this.isHidden = isHidden;
	}

	@Override
	public int describeContents() {
	    return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
	    dest.writeValue(data);
	    dest.writeInt(isHidden ? 1 : 0);
	}

	public static final Parcelable.Creator<SavedTagState> CREATOR = new Parcelable.Creator<SavedTagState>() {
	    @Override
	    public SavedTagState createFromParcel(Parcel in) {
		return new SavedTagState(in);
	    }

	    @Override
	    public SavedTagState[] newArray(int size) {
		return new SavedTagState[size];
	    }
	};

	/**
	 * Values are read with BaseTagData's class loader.
	 */
	protected SavedTagState(Parcel in) {
	    this.data = in.readValue(BaseTagData.class.getClassLoader());
	    this.isHidden = in.readInt() == 1;
	}
    }

    /**
     * Null data is accepted, so a tag without data is saved as a null entry.
     */
    private boolean isSerializableData(Object data) {
	return data instanceof Parcelable
		|| data instanceof Serializable || data == null;
    }

    List<Object> getTagsFromState(Parcelable state) {
	SavedState ss = (SavedState) state;
	List<Object> tags = new ArrayList<Object>();
	for (SavedTagState tagState : ss.savedTags) {
	    tags.add(tagState.data);
	}
	return tags;
    }

    /**
     * writeToParcel and the Parcel constructor must write and read fields in the same order.
     */
    static class SavedState extends BaseSavedState {
	public List<SavedTagState> savedTags = new ArrayList<SavedTagState>();
	int selectionStart;
	int selectionEnd;
	int composingStart;
	CharSequence composingText;
	boolean tagsExpanded;
	int viewId;
	int detailsTagIndex = -1;

	SavedState(Parcelable superState) {
	    super(superState);
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
	    super.writeToParcel(out, flags);
	    out.writeList(savedTags);
	    out.writeInt(selectionStart);
	    out.writeInt(selectionEnd);
	    out.writeInt(composingStart);
	    TextUtils.writeToParcel(composingText, out, flags);
	    out.writeInt(tagsExpanded ? 1 : 0);
	    out.writeInt(viewId);
	    out.writeInt(detailsTagIndex);
	}

	public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
	    public SavedState createFromParcel(Parcel in) {
		return new SavedState(in);
	    }

	    public SavedState[] newArray(int size) {
		return new SavedState[size];
	    }
	};

	SavedState(Parcel in) {
	    super(in);
	    in.readList(savedTags, SavedTagState.class.getClassLoader());
	    selectionStart = in.readInt();
	    selectionEnd = in.readInt();
	    composingStart = in.readInt();
	    composingText = TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(in);
	    tagsExpanded = in.readInt() == 1;
	    viewId = in.readInt();
	    detailsTagIndex = in.readInt();
	}
    }

    /**
     * Visible tags are saved in text order, then hidden ones; detailsTagIndex counts only saved
     * entries so it matches the index used on restore, and composingStart is -1 when there is no
     * composing text.
     */
    @Override
    public Parcelable onSaveInstanceState() {

	Editable s = getText();
	SavedState ss = new SavedState(super.onSaveInstanceState());

	TagSpan[] tagSpans = getTagSpans();

	ss.composingText = getComposingText();
	if (TextUtils.isEmpty(ss.composingText)) {
	    ss.composingStart = -1;
	} else {
	    Pair<Integer, Integer> range = getComposingRange(s, tagSpans);
	    ss.composingStart = range.first;
	}

	List<SavedTagState> data = new ArrayList<SavedTagState>(
		tagSpans.length);
	for (TagSpan span : tagSpans) {
	    Object tagData = span.getTag().getData();
	    if (isSerializableData(tagData)) {
		data.add(new SavedTagState(tagData, false));

		if (activeTagDetailsSpan == span) {
		    ss.detailsTagIndex = data.size() - 1;
		}
	    }
	}

	for (BaseTag tag : hiddenTags) {
	    Object tagData = tag.getData();
	    if (isSerializableData(tagData)) {
		data.add(new SavedTagState(tagData, true));
	    }
	}

	ss.savedTags = data;

	ss.tagsExpanded = tagsExpanded;

	ss.selectionStart = getSelectionStart();
	ss.selectionEnd = getSelectionEnd();
	ss.viewId = getId();

	return ss;
    }

    /**
     * Rebuilds the text from scratch: the composing text goes in as soon as the built length
     * reaches composingStart, else at the end. With composingStart 5 and a first tag "Ann, ", the
     * tag is appended, then the composing text, then the second tag.
     */
    @Override
    public void onRestoreInstanceState(Parcelable state) {
	SavedState ss = (SavedState) state;
	super.onRestoreInstanceState(ss.getSuperState());

	boolean composingReplaced = false;
	Editable s = Editable.Factory.getInstance().newEditable("");

	for (int i = 0; i < ss.savedTags.size(); i++) {
	    SavedTagState tagState = ss.savedTags.get(i);
	    if (!composingReplaced && ss.composingStart >= 0
		    && s.length() >= ss.composingStart) {
		s.append(ss.composingText);
		composingReplaced = true;
	    }
	    if (tagState.isHidden) {
		hiddenTags.add(createTagView(tagState.data));
	    } else {
		SpannableString spannable = createTagSpanText(tagState.data);
		s.append(spannable);
		if (i == ss.detailsTagIndex) {
		    TagSpan[] spans = spannable.getSpans(0,
			    spannable.length(), TagSpan.class);
		    if (spans.length == 1) {
			activeTagDetailsSpan = spans[0];
		    }
		}
	    }
	}

	if (!composingReplaced && !TextUtils.isEmpty(ss.composingText)) {
	    s.append(ss.composingText);
	}

	// The watcher is off and changes suppressed so restoring is not reported as additions.
	suppressTagListChanges = true;
	removeTextChangedListener(tagTextWatcher);
	setText(s);
	addTextChangedListener(tagTextWatcher);
	suppressTagListChanges = false;

	tagsExpanded = ss.tagsExpanded;
	updateMoreTagSpan();
	// Selection is restored only when both ends fit the rebuilt text.
	if (ss.selectionStart >= 0 && ss.selectionStart <= getText().length()
		&& ss.selectionEnd >= 0 && ss.selectionEnd <= getText().length()) {
	    setSelection(ss.selectionStart, ss.selectionEnd);
	}
	setId(ss.viewId);
    }

    /**
     * Shadow matches the tag image's bounds, with the touch point at its centre.
     */
    static final class TagDragShadowBuilder extends DragShadowBuilder {

	private final TagSpan span;

	public TagDragShadowBuilder(TagSpan tag) {
	    this.span = tag;
	}

	@Override
	public void onProvideShadowMetrics(Point s, Point p) {
	    Rect bounds = span.getDrawable().getBounds();
	    s.set(bounds.width(), bounds.height());
	    p.set(bounds.centerX(), bounds.centerY());
	}

	@Override
	public void onDrawShadow(Canvas canvas) {
	    span.getDrawable().draw(canvas);
	}
    }

    static final class DragState {

	public TagTextView view;
	public TagSpan span;
	public int offset;

	public DragState(TagTextView v, TagSpan span, int offset) {
	    this.view = v;
	    this.span = span;
	    this.offset = offset;
	}
    }

    /**
     * Returns saved data in saved order, visible before hidden, including null entries.
     */
    public List<Object> extractTagData(Parcelable source) {
	List<Object> retval = new ArrayList<Object>();

	SavedState savedState = (SavedState) source;
	for (SavedTagState state : savedState.savedTags) {
	    retval.add(state.data);
	}

	return retval;
    }

    /**
     * Shows the dropdown only when the window is not GONE, the view has focus, results exist and
     * it is not already showing; it never dismisses it.
     */
    @Override
    public void onFilterComplete(int count) {
	//overriding onFilterComplete
	if (this.getWindowVisibility() != View.GONE) {
	    if (hasFocus() && count > 0 && !isPopupShowing()) {
		showDropDown();
		Log.v("EmailTags", "Contact Filter Displayed");
	    }
	}		
    }

    /**
     * Blank composing text is not filtered; the adapter must implement Filterable for the cast to
     * work.
     */
    void requestFilterForComposingText() {
	CharSequence currentToken = getComposingText();
	if (currentToken == null || currentToken.toString().trim().equals("")) {
	    return;
	}
	Adapter adapter = getAdapter();
	if (adapter != null) {
	    ((Filterable) adapter).getFilter().filter(currentToken, this);
	}

    }
    
    /**
     * Runs showDropDown again so width and offsets are recomputed from the new layout.
     */
    private final Runnable showDropDownRunnable = new Runnable() {
	@Override
	public void run() {
	    if (isPopupShowing()) {
		showDropDown();
	    }		 
	}			
    };

    /**
     * A height of -1 keeps the popup's current height while position and width follow
     * getDetailsRect.
     */
    private final Runnable updatePopupRunnable = new Runnable() {			
	@Override
	public void run() {
	    if (tagDetailsPopup.isShowing()) {
		Rect detailsRect = getDetailsRect();
		tagDetailsPopup.update(detailsRect.left, detailsRect.top,
			detailsRect.width(), -1);
	    }
	}
    };

    @Override 
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Repositioning is posted so it runs after the current layout pass ends.
        if (isPopupShowing()) {
            // reposition the drop down
            Handler handler = getHandler();
            if (handler != null) {                       
                handler.post(showDropDownRunnable);
            }
        }
        if (tagDetailsPopup.isShowing()) {
            // reposition the tag details popup above the soft keyboard
            Handler handler = getHandler();
            if (handler != null) {
                handler.post(updatePopupRunnable);
            }
        }
    }
    
    @Override
    protected void onSizeChanged(int w,int h,int oldw,int oldh) {
	super.onSizeChanged(w, h, oldw, oldh);
	// Only real width changes refit tag images and rerun the filter, posted so the new layout is
	// in place first.
	if (w > 0 && w != oldw)
	{
	    //repost a runnable to refresh spans once layout is re-finished
	    this.post(new Runnable() {
		@Override
		public void run() {
		    refreshSpanWatchers();
		    requestFilterForComposingText();
		}
	    });
	}
    }

    /**
     * Deletes the span's text with the watcher off, then inserts a new tag built from the same
     * data at the same offset with defer, so neither step is reported.
     */
    void replaceTagSpanText(TagSpan span) {
	int offset = getText().getSpanStart(span);
	suppressTagListChanges = true;

	removeTextChangedListener(tagTextWatcher);
	removeSpan(span);
	addTextChangedListener(tagTextWatcher);

	getText().removeSpan(span);

	insertTagAt(span.getTag().getData(),offset,true);
	suppressTagListChanges = false;
    }

    /**
     * Each span whose drawable changed at the new maximum width tells the span watchers, so the
     * text relays out with the new image size.
     */
    void refreshSpanWatchers() {
	if (getWidth() > 0) {
	    Editable sb = getText();
	    int maxWidth = getMaximumTagRenderWidth();

	    TagSpan[] spans = getUnsortedTagSpans();
	    boolean spansUpdated = false;
	    for (TagSpan span : spans) {
		if (span.updateDrawable(maxWidth)) {
		    int spanStart = sb.getSpanStart(span);
		    int spanEnd = sb.getSpanEnd(span);
		    SpanWatcher[] spanWatchers = sb.getSpans(spanStart, spanEnd,
			    SpanWatcher.class);
		    for (SpanWatcher watcher : spanWatchers) {
			watcher.onSpanChanged(sb, span, spanStart, spanEnd,
				spanStart, spanEnd);
		    }
		    spansUpdated = true;
		}
	    }
	    
	    if (spansUpdated && isAttachedToWindow()) {
		postInvalidate();
	    }
	}
    }

    // override the onSelectionChanged function to prevent selection from going anywhere except the composing text
    @Override
    protected void onSelectionChanged(int selStart, int selEnd) {
	Editable text = getText();
	Pair<Integer,Integer> range = getComposingRange(text, getTagSpans());
	int compStart = range.first;
	int compEnd = range.second;
	// A non-blank composing gap clamps a cursor outside it to its nearest end; a whitespace-only
	// gap is deleted once the cursor leaves it.
	if (compStart != compEnd) {
	    String trimmedText = text.subSequence(compStart, compEnd).toString().trim();
	    if (!trimmedText.isEmpty()) {			
		//newSelection not valid, default to End of composing token
		if (selStart > compEnd)
		    Selection.setSelection(text, compEnd);
		//newSelection not valid, default to beginning of composing token
		else if (selStart < compStart)
		    Selection.setSelection(text, compStart);
	    } else {	//empty token branch
		if (selStart > compEnd || selStart < compStart) {
		    text.replace(compStart, compEnd, "");
		}
	    }
	}
	super.onSelectionChanged(selStart, selEnd);
    }

    public void setShowClearButtonListener(ClearButtonListener listener) {
	this.clearButtonListener = listener;
	updateClearButton();
    }

    interface ClearButtonListener {

	void onShowClearButton();

	void onHideClearButton();
    }

    @Override
    public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
        super.onInitializeAccessibilityNodeInfo(info);
        info.setText(getAccessibilityText());
    }

    /**
     * Returns the text for accessibility: untagged text segments as typed and
     * tags by their accessibility text, separated by commas. Falls back to the
     * hint if there is no text.
     */
    CharSequence getAccessibilityText() {
	StringBuilder builder = new StringBuilder();

	Editable text = getText();
	int tokenEnd = 0;
	for (TagSpan span : getTagSpans()) {
	    int start = text.getSpanStart(span);
	    if (start == -1) {
		// span is no longer attached to the text
		continue;
	    }
	    if (start != tokenEnd) {
		if (builder.length() > 0) {
		    builder.append(", ");
		}
		builder.append(text.subSequence(tokenEnd, start));
	    }
	    int spanEnd = text.getSpanEnd(span);
	    if (spanEnd == -1) {
		// span is no longer attached to the text
		continue;
	    }
	    if (builder.length() > 0) {
		builder.append(", ");
	    }
	    builder.append(span.getTag().getAccessibilityText());
	    tokenEnd = spanEnd;
	}
	if (tokenEnd != text.length()) {
	    if (builder.length() > 0) {
		builder.append(", ");
	    }
	    builder.append(text.subSequence(tokenEnd, text.length()));
	}
	if (TextUtils.isEmpty(builder)) {
	    return getHint();
	}
	return builder;
    }

    private void removeComposingText() {
	Pair<Integer, Integer> composingTextPosition = getComposingTextPosition();
	int composingRangeStart = composingTextPosition.first;
	int composingRangeEnd = composingTextPosition.second;
	getText().delete(composingRangeStart, composingRangeEnd);
	clearComposingText();
    }

    /**
     * Set a boundary for the maximum number of tags the user is allowed to input within the TagTextView.
     * @param tagLimit an integer greater than -1 representing the limit(-1 is no boundary)
     */
    public void setTagLimit(int tagLimit) {
	if (tagLimit > -1 && (tagLimit < this.tagLimit || this.tagLimit < 0)) {
	    int numberOfTags = getNumberOfTags();
	    int difference = numberOfTags - tagLimit;
	    if (difference > 0) {
		List<BaseTag> tags = getTags();
		for (int i = tags.size() - difference; i < tags.size(); i++) {
		    removeTag(tags.get(i));
		}
		removeComposingText();
		updateMoreTagSpan();
	    } else if (numberOfTags == tagLimit) {
		removeComposingText();
	    }
	}
	this.tagLimit = tagLimit;
    }

    public int getTagLimit() {
	return tagLimit;
    }

    boolean isTagLimitReached() {
	return tagLimit > -1 && getNumberOfTags() >= tagLimit;
    }

    /**
     * Compares a caller-given count, letting callers test counts before or after an insertion.
     */
    boolean isAtTagLimit(int tagCount) {
	return tagLimit > -1 && tagCount >= tagLimit;
    }

    /**
     * Counts visible and hidden tags.
     */
    private int getNumberOfTags() {
	return getUnsortedTags().size();
    }
    
    /**
     * A busy tag starts the spinner and gets the current frame at once; a tag no longer busy drops
     * its cached frame so it draws its own image.
     */
    class TagDataCallback implements ChangeListener {
	@Override
	public void onChanged(BaseTag tag) {				
	    if (tag.isDataBusy()) {
		loadingAnimator.start();
		bitmapLoadCallback.onFrame(loadingAnimator.getBitmap());
	    } else {
		tag.setCachedBitmap(null);
	    }

	    refreshTagSpans(tag);

	    if (tagDetailsPopup.isShowing()) {
		View contentView = tagDetailsPopup.getContentView();
		if (contentView instanceof ContactTagLayout) {
		    ContactTagLayout contactLayout = (ContactTagLayout) contentView;
		    if (contactLayout.getTag() == tag) {
			contactLayout.update();
		    }
		}
	    }

	    if (onTagListChanged != null) {
		onTagListChanged.onItemUpdated(tag);
	    }
	}

	/**
	 * Visible spans of this tag whose text still equals the tag's terminated text reload their
	 * image in place; changed text rebuilds the span. Hidden tags are not touched here.
	 */
	void refreshTagSpans(BaseTag tag) {
	    Editable s = getText();

	    for (TagSpan span : getUnsortedTagSpans()) {
		if (span.getTag() == tag) {
		    int spanStart = s.getSpanStart(span);
		    int end = s.getSpanEnd(span);
		    CharSequence textToCheck = s.subSequence(spanStart, end).toString();
		    if (textToCheck.equals(getTerminatedTagText(tag).toString())) {								
			span.reloadDrawable();
			// notify span watchers so the text picks up the reloaded drawable
			SpanWatcher[] spanWatchers = s.getSpans(spanStart, end, SpanWatcher.class);
			for (SpanWatcher watcher : spanWatchers) {
			    watcher.onSpanChanged(s, span, spanStart, end, spanStart, end);
			}
			postInvalidate();				
		    } else {
			/* the tag text changed, so the span text has to be rebuilt */
			replaceTagSpanText(span);
		    }						
		}
	    }
	}
    }
}
