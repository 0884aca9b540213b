package com.garrobex.calendar.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.View;
import android.widget.TextView;

import com.garrobex.calendar.AbstractDataManager;
import com.garrobex.calendar.LogUtils;
import com.garrobex.calendar.R;
import com.garrobex.calendar.Styleables;
import com.garrobex.common.ui.util.Preconditions;
import com.garrobex.theme.ThemeManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * A view that displays text labels of various styles.
 *
 * For customization options, see {@link LabelData}.
 *
 */
public class LabelView extends View
{
	private static final String LOGTAG = "LabelView";

    private static final String KEY_SELF_STATE = "LabelView_state_key_self_state";

	/**
	 * Shared by every LabelView. Drawing and measuring reset size, typeface and colour through
	 * updatePaint first, so no label inherits another's settings.
	 */
	protected static final TextPaint textPaint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
	protected static final Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * Scratch rectangle overwritten by every text measurement.
	 */
	protected static final Rect textBounds = new Rect();

	/**
	 * Filled from a fresh TextView the first time createState runs while it is still 0, then kept
	 * for all labels.
	 */
	protected static float defaultTextSize;

	private final LabelData data;
	/**
	 * True only when constructed without a ViewDataManager.
	 */
	protected final boolean isStandalone;
    private ViewUtils.OnViewSelectedListener selectedChangeListener;

	/**
	 * Draw given text over given canvas. This method takes into account the view's padding and width.
	 * It also honours the text gravity.
	 *
	 * @param canvas     canvas to draw on
	 * @param textPaint  text paint to draw the text with
	 * @param text       text to draw
	 * @param gravity    gravity to use when aligning the text within the label view. See {@link LabelData#setTextGravity(int)}.
	 * @param isViewRtl  flag indicating if the target view has an RTL layout direction
	 * @param width      width of the target label view (used for gravity - horizontal center)
	 * @param height     height of the target label view (used for gravity - vertical center)
	 * @param paddingStart    padding to be used for the text drawing (from "start" side)
	 * @param paddingTop      padding to be used for the text drawing (from "top" side)
	 * @param paddingEnd      padding to be used for the text drawing (from "end" side)
	 * @param paddingBottom   padding to be used for the text drawing (from "bottom" side)
	 * @return the coordinates where text was drawn to the canvas
	 */
	public static Pair<Float, Float> drawLabel(Canvas canvas, TextPaint textPaint, String text,
											   int gravity, boolean isViewRtl, int width, int height,
											   int paddingStart, int paddingTop, int paddingEnd, int paddingBottom)
	{
		Preconditions.checkNotNull(canvas);
		Preconditions.checkNotNull(textPaint);
		Preconditions.checkNotEmptyString(text);

		// Option 1: text will be left aligned (gravity 2, 4 or 7).
		boolean alignLeft = (gravity == 2
				|| gravity == 4
				|| gravity == 7);
		// Option 2: text will be right aligned (gravity 3, 5 or 8).
		boolean alignRight = (gravity == 3
				|| gravity == 5
				|| gravity == 8);

		// Draw the text from the specified start coordinates. In case of an RTL view, start side = "right" instead of "left"
		// so the displayed paddings need to be reversed. This is done in order to preserve the correct "start" and "end" paddings.
		boolean drawFromStart = (!isViewRtl && alignLeft) || (isViewRtl && alignRight);
		boolean drawFromEnd = (!isViewRtl && alignRight) || (isViewRtl && alignLeft);

		float xCoordinate;
		if (drawFromStart)
		{
			textPaint.setTextAlign(Paint.Align.LEFT);
			xCoordinate = isViewRtl ? paddingEnd : paddingStart;
		}
		else if (drawFromEnd)
		{
			textPaint.setTextAlign(Paint.Align.RIGHT);
			// E.g. LTR, end gravity, width 200, paddingEnd 20: RIGHT-aligned text ends at x=180.
			xCoordinate = isViewRtl ? width - paddingStart : width - paddingEnd;
		}
		else
		{ // neither alignLeft nor alignRight is true => centered horizontally
			textPaint.setTextAlign(Paint.Align.CENTER);
			// Centred text ignores the padding.
			xCoordinate = width / 2.0f;
		}

		// The text height is taken from its bounds.
		textPaint.getTextBounds(text, 0, text.length(), textBounds);
		// Bounds of this exact string, so the height varies with its glyphs. yCoordinate is the
		// baseline. Centred example: height 100, padding 10/10, textHeight 30 gives 10 + 40 + 15 =
		// 65.
		float textHeight = textBounds.height();

		float yCoordinate;
		switch (gravity)
		{
			// top row
			case 1:
			case 2:
			case 3:
				yCoordinate = paddingTop + textHeight;
				break;
			// bottom row
			case 6:
			case 7:
			case 8:
				yCoordinate = height - paddingBottom;
				break;
			default:
				float vertAlign = (height - paddingTop - paddingBottom) / 2.0f;
				float baselineAlign = textHeight / 2.0f;
				yCoordinate = paddingTop + vertAlign + baselineAlign;
				break;
		}

		// Text wider than the whole view width is cut with an end ellipsis.
		canvas.drawText(String.valueOf(TextUtils.ellipsize(text, textPaint, width, TextUtils.TruncateAt.END)), xCoordinate, yCoordinate, textPaint);

		return Pair.create(xCoordinate, yCoordinate);
	}

	public LabelView(Context context)
	{
		this(context, null);
	}

	public LabelView(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public LabelView(Context context, AttributeSet attrs, int defStyleAttr)
	{
		this(context, attrs, defStyleAttr, 0);
	}

	public LabelView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
	{
		// A null manager makes the label standalone.
		this(context, null, attrs, defStyleAttr, defStyleRes);
	}

	public LabelView(Context context, ViewDataManager manager, AttributeSet attrs, int defStyleAttr, int defStyleRes)
	{
		super(context, attrs, defStyleAttr, defStyleRes);

		data = createData(context, manager, attrs);
		isStandalone = (manager == null);
	}

	@Override
	public void setContentDescription(CharSequence contentDescription)
	{
		super.setContentDescription(contentDescription);
		// The View constructor can call this before data is assigned. A description set then is
		// caught in createState instead.
		if (data != null)
		{
			// From now on, text changes no longer overwrite the description.
			data.setOverrideContentDescription(true);
		}
	}

    @Override
    public void setSelected(boolean selected)
    {
        final boolean wasSelected = isSelected();
        super.setSelected(selected);

        // Notifies only on an actual change of state.
        if (selectedChangeListener != null && selected != wasSelected)
        {
            selectedChangeListener.onViewSelected(this, selected);
        }
    }

    /**
     * Set this listener if you want to be notified when the view's selected state changes
     */
    public void setOnSelectedChangeListener(ViewUtils.OnViewSelectedListener listener)
    {
        selectedChangeListener = listener;
    }

    /**
	 * Restore LabelView state from a bundle.
	 *
	 * @param bundle bundle to restore from, must not be null.
	 */
	public void restoreState(Bundle bundle)
	{
		Preconditions.checkNotNull(bundle);
		// A bundle without the key leaves the state untouched.
		final Parcelable state = bundle.getParcelable(KEY_SELF_STATE);
		if (state != null)
		{
			onRestoreInstanceState(state);
		}
	}

	/**
	 * Save LabelView state in a bundle.
	 *
	 * @return bundle with the state
	 */
	public Bundle saveInstanceState()
	{
		Bundle out = new Bundle();
		out.putParcelable(KEY_SELF_STATE, onSaveInstanceState());
		return out;
	}

	/**
	 * Get the data manager for this view.
	 *
	 * @return LabelData for this view
	 */
	public LabelData getData()
	{
		return data;
	}

	/**
	 * Get preferred LabelView width.
	 *
	 * @return preferred width in pixels if previously set, or text width otherwise
	 */
	public int getPreferredWidth()
	{
		final int preferredWidth = data.getPreferredWidth();
		// Unlike onMeasure, no padding is added, and the width is truncated rather than rounded
		// up.
		return preferredWidth > 0 ? preferredWidth : (int)textWidth;
	}

	/**
	 * Get preferred LabelView height.
	 *
	 * @return preferred height in pixels if previously set, or text height otherwise
	 */
	public int getPreferredHeight()
	{
		final int preferredHeight = data.getPreferredHeight();
		return preferredHeight > 0 ? preferredHeight : textHeight;
	}

	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		LogUtils.debug(LOGTAG, "onAttachedToWindow");

		// Data changed while detached is only refreshed if it reports pending changes.
		if (data.hasPendingChanges())
		{
			data.refresh();
		}
	}

	/*
	 * Text sizes measured by updateMeasurements().
	 *
	 */
	protected float textWidth;
	protected int textHeight;

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		LogUtils.debug(LOGTAG, LogUtils.describeMeasureSpecs(widthMeasureSpec, heightMeasureSpec));

		final int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
		final int widthSpecWidth = MeasureSpec.getSize(widthMeasureSpec);
		int desiredWidth = data.getPreferredWidth();

		if (widthSpecMode == MeasureSpec.EXACTLY)
		{
			desiredWidth = widthSpecWidth;
		}
		else
		{
			// A value of 0 or less (unset, or WRAP_CONTENT) falls back to the text plus padding.
			// E.g. text 57.3 px, padding 8+8 gives 74. EXACTLY always wins; AT_MOST caps the
			// result.
			if (desiredWidth <= 0)
			{
				desiredWidth = getPaddingStart() + getPaddingEnd() + (int) Math.ceil(textWidth);
			}
			if (widthSpecMode == MeasureSpec.AT_MOST)
			{
				desiredWidth = Math.min(desiredWidth, widthSpecWidth);
			}
		}

		final int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
		final int heightSpecHeight = MeasureSpec.getSize(heightMeasureSpec);
		int desiredHeight = data.getPreferredHeight();

		if (heightSpecMode == MeasureSpec.EXACTLY)
		{
			desiredHeight = heightSpecHeight;
		}
		else
		{
			if (desiredHeight <= 0)
			{
				desiredHeight = getPaddingTop() + getPaddingBottom() + textHeight;
			}
			if (heightSpecMode == MeasureSpec.AT_MOST)
			{
				desiredHeight = Math.min(desiredHeight, heightSpecHeight);
			}
		}

		setMeasuredDimension(desiredWidth, desiredHeight);
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		Preconditions.checkNotNull(canvas);

		// Uses the measured size, not the laid-out size.
		int width = getMeasuredWidth();
		int height = getMeasuredHeight();

		if (isSelected())
		{
			backgroundPaint.setColor(data.getSelectedBackgroundColour());
			canvas.drawRect(0, 0, width, height, backgroundPaint);
		}

		// Required because the paint is shared with other labels.
		updatePaint();

		if (!TextUtils.isEmpty(data.getText()))
		{
			drawLabel(canvas, textPaint, data.getText(), data.getTextGravity(), ViewUtils.isViewRtl(this),
				      width, height, getPaddingStart(), getPaddingTop(), getPaddingEnd(), getPaddingBottom());
		}
	}

	@Override
	protected void onRestoreInstanceState(Parcelable state)
	{
		if (state instanceof ViewDataManager.SavedState)
		{
			try
			{
				ViewDataManager.SavedState ss = (ViewDataManager.SavedState)state;
				super.onRestoreInstanceState(ss.getSuperState());
				// The key must match the one written in onSaveInstanceState.
				ss.restoreManagedData("ViewDataManager_primary_managed_data", data);
				// isManaged carries the flag saved from isSelected().
				setSelected(ss.isManaged());
				return;
			}
			catch (IllegalArgumentException e)
			{
				// Falls through to the warning and the plain restore.
				LogUtils.errorWithThrowable(LOGTAG, e, "onRestoreInstanceState: tried to restore the wrong managed data");
			}
		}

		LogUtils.warn(LOGTAG, "onRestoreInstanceState: got wrong state for this view (id: %d) Another view has the same id", this.getId());
		super.onRestoreInstanceState(state);
	}

	@Override
	protected Parcelable onSaveInstanceState()
	{
		ViewDataManager.SavedState ss = new ViewDataManager.SavedState(super.onSaveInstanceState(), isSelected());
		ss.saveManagedData("ViewDataManager_primary_managed_data", data);
		return ss;
	}

	protected LabelData createData(Context context, ViewDataManager manager, AttributeSet attrs)
	{
		return new LabelData(context, manager, attrs);
	}

	protected void updatePaint()
	{
		textPaint.setTextSize(data.getTextSize());

		switch (data.getTextStyle())
		{
			case Typeface.BOLD:
			{
				textPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
				break;
			}
			case Typeface.ITALIC:
			{
				textPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.ITALIC));
				break;
			}
			case Typeface.BOLD_ITALIC:
			{
				textPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD_ITALIC));
				break;
			}
			case Typeface.NORMAL:
			// Any unknown style renders as normal.
			default:
			{
				textPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.NORMAL));
				break;
			}
		}

		if (isSelected())
		{
			textPaint.setColor(data.getSelectedTextColour());
		}
		else
		{
			textPaint.setColor(data.getTextColour());
		}
	}

	protected void updateMeasurements()
	{
		updatePaint();
		String text = data.getText();
		// Width is the advance from measureText, height the tight bounds; requestLayout lets
		// onMeasure pick up the new size.
		textWidth = textPaint.measureText(text);
		textPaint.getTextBounds(text, 0, text.length(), textBounds);
		textHeight = textBounds.height();
		requestLayout();
	}

	/**
	 * LabelData declares the LabelView data structure and the operations that can
	 * be performed on that data.
	 *
	 * Data can be set programmatically at any time, or be loaded from XML.
	 * <p/>
	 * <h3>XML-based data loading</h3>
	 * Data can be set via XML by initializing a LabelView instance with all required
	 * attributes. The attributes are read when the data is created.
	 * <p/>
	 * <h3>Programmatic data loading</h3>
	 * Alternatively, data can be set manually, via setXxx() methods.
	 * <p/>
	 *
	 */
	public class LabelData extends ViewDataManager
	{
		protected static final String TEXT = "LabelView_text";
		protected static final String TEXT_SIZE = "LabelView_text_size";
		protected static final String TEXT_COLOUR = "LabelView_text_colour";
		protected static final String SELECTED_BACKGROUND_COLOUR = "LabelView_selected_background_colour";
		protected static final String SELECTED_TEXT_COLOUR = "LabelView_selected_text_colour";
		protected static final String TEXT_STYLE = "LabelView_text_style";
		protected static final String TEXT_GRAVITY = "LabelView_text_gravity";
		protected static final String PREFERRED_WIDTH = "LabelView_preferred_width";
		protected static final String PREFERRED_HEIGHT = "LabelView_preferred_height";
		protected static final String OVERRIDE_CONTENT_DESCRIPTION = "LabelView_override_content_description";

		/**
		 * Creates a new LabelData with no additional managed keys.
		 *
		 * @param context context
		 * @param dataManager data manager
		 * @param attrs XML attributes to be used as data source
		 */
		public LabelData(Context context, AbstractDataManager dataManager, AttributeSet attrs)
		{
			this(context, dataManager, attrs, Collections.<String>emptyList());
		}

		/**
		 * Creates a new LabelData with zero or more additional managed keys.
		 *
		 * @param context context
		 * @param dataManager data manager
		 * @param attrs XML attributes to be used as data source
		 * @param additionalManagedKeys additional keys managed by this data
		 */
		public LabelData(Context context, AbstractDataManager dataManager, AttributeSet attrs, List<String> additionalManagedKeys)
		{
			super(context, concat(new List[] {Arrays.asList(TEXT, TEXT_SIZE, TEXT_COLOUR, SELECTED_BACKGROUND_COLOUR, SELECTED_TEXT_COLOUR,
					TEXT_STYLE, TEXT_GRAVITY, PREFERRED_WIDTH, PREFERRED_HEIGHT, OVERRIDE_CONTENT_DESCRIPTION),
					additionalManagedKeys}), dataManager, null);

			if (attrs != null)
			{
				// The defaults read the current state, so only attributes that are present
				// change anything.
				TypedArray a = context.obtainStyledAttributes(attrs, Styleables.Styleable.LabelView);

				String text = a.getString(R.styleable.LabelView_labelText);
				if (text != null)
				{
					setText(text);
				}

				if (a.hasValue(R.styleable.LabelView_labelTextSize))
				{
					setTextSize(a.getDimension(R.styleable.LabelView_labelTextSize, getTextSize()));
				}

				if (a.hasValue(R.styleable.LabelView_labelTextColour))
				{
					setTextColour(a.getColor(R.styleable.LabelView_labelTextColour, getTextColour()));
				}

				if (a.hasValue(R.styleable.LabelView_labelSelectedBackgroundColour))
				{
					setSelectedBackgroundColour(a.getColor(R.styleable.LabelView_labelSelectedBackgroundColour, getSelectedBackgroundColour()));
				}

				if (a.hasValue(R.styleable.LabelView_labelSelectedTextColour))
				{
					setSelectedTextColour(a.getColor(R.styleable.LabelView_labelSelectedTextColour, getSelectedTextColour()));
				}

				if (a.hasValue(R.styleable.LabelView_labelTextStyle))
				{
					setTextStyle(a.getInteger(R.styleable.LabelView_labelTextStyle, getTextStyle()));
				}

				if (a.hasValue(R.styleable.LabelView_labelTextGravity))
				{
					setTextGravity(a.getInteger(R.styleable.LabelView_labelTextGravity, getTextGravity()));
				}

				if (a.hasValue(R.styleable.LabelView_labelPreferredWidth))
				{
					// The dimension is truncated to whole pixels.
					setPreferredWidth((int)a.getDimension(R.styleable.LabelView_labelPreferredWidth, getPreferredWidth()));
				}

				if (a.hasValue(R.styleable.LabelView_labelPreferredHeight))
				{
					setPreferredHeight((int)a.getDimension(R.styleable.LabelView_labelPreferredHeight, getPreferredHeight()));
				}

				a.recycle();
			}
		}

		/**
		 * Sets text to display in LabelView.
		 *
		 * @param text text to display
		 */
		public void setText(String text)
		{
			setString(TEXT, text);
		}

		/**
		 * Shows a number as the label text. The seven setters are alike; CompoundLabelView offers
		 * one per label of a row.
		 *
		 * @param labelNumber number to display
		 */
		public void setLabelNumber1(int labelNumber)
		{
			setText(String.valueOf(labelNumber));
		}

		public void setLabelNumber2(int labelNumber)
		{
			setText(String.valueOf(labelNumber));
		}

		public void setLabelNumber3(int labelNumber)
		{
			setText(String.valueOf(labelNumber));
		}

		public void setLabelNumber4(int labelNumber)
		{
			setText(String.valueOf(labelNumber));
		}

		public void setLabelNumber5(int labelNumber)
		{
			setText(String.valueOf(labelNumber));
		}

		public void setLabelNumber6(int labelNumber)
		{
			setText(String.valueOf(labelNumber));
		}

		public void setLabelNumber7(int labelNumber)
		{
			setText(String.valueOf(labelNumber));
		}

		/**
		 * Sets text size.
		 *
		 * @param textSize text size in pixels.
		 */
		public void setTextSize(float textSize)
		{
			setFloat(TEXT_SIZE, textSize);
		}

		/**
		 * Sets text colour.
		 *
		 * @param textColour text colour.
		 */
		public void setTextColour(int textColour)
		{
			setInt(TEXT_COLOUR, textColour);
		}

		/**
		 * Sets selected background colour.
		 *
		 * @param selectedBackgroundColour background colour used when LabelView.isSelected() is true.
		 */
		public void setSelectedBackgroundColour(int selectedBackgroundColour)
		{
			setInt(SELECTED_BACKGROUND_COLOUR, selectedBackgroundColour);
		}

		/**
		 * Sets selected text colour.
		 *
		 * @param selectedTextColour text colour used when LabelView.isSelected() is true
		 */
		public void setSelectedTextColour(int selectedTextColour)
		{
			setInt(SELECTED_TEXT_COLOUR, selectedTextColour);
		}

		/**
		 * Sets text style.
		 *
		 * @param textStyle text style, see Android's standard Typeface class.
		 */
		public void setTextStyle(int textStyle)
		{
			setInt(TEXT_STYLE, textStyle);
		}

		/**
		 * Sets text gravity.
		 *
		 * @param textGravity text gravity: 1 to 3 place the text at the top (centre, start, end),
		 *                    4 and 5 centre it vertically at the start or end, 6 to 8 place it
		 *                    at the bottom (centre, start, end); any other value centres it.
		 */
		public void setTextGravity(int textGravity)
		{
			setInt(TEXT_GRAVITY, textGravity);
		}

		/**
		 * Sets a preferred width for the view. Note that this may not take effect
		 * or even not be used at all, depending on the measure specs passed in
		 * onMeasure().
		 *
		 * @param width either a value in pixels or ViewGroup.LayoutParams.WRAP_CONTENT
		 */
		public void setPreferredWidth(int width)
		{
			setInt(PREFERRED_WIDTH, width);
		}

		/**
		 * Sets a preferred height for the view. Note that this may not take effect
		 * or even not be used at all, depending on the measure specs passed in
		 * onMeasure().
		 *
		 * @param height either a value in pixels or ViewGroup.LayoutParams.WRAP_CONTENT
		 */
		public void setPreferredHeight(int height)
		{
			setInt(PREFERRED_HEIGHT, height);
		}

		/**
		 * Get the text that should be displayed.
		 *
		 * @return Text string to display.
		 */
		public String getText()
		{
			return getString(TEXT);
		}

		/**
		 * Get the text size.
		 *
		 * @return Text size in pixels.
		 */
		public float getTextSize()
		{
			return getFloat(TEXT_SIZE);
		}

		/**
		 * Get the text colour.
		 *
		 * @return Text colour
		 */
		public int getTextColour()
		{
			return getInt(TEXT_COLOUR);
		}

		/**
		 * Get the selected background colour.
		 *
		 * @return Selected background colour
		 */
		public int getSelectedBackgroundColour()
		{
			return getInt(SELECTED_BACKGROUND_COLOUR);
		}

		/**
		 * Get the selected text colour.
		 *
		 * @return Selected text colour
		 */
		public int getSelectedTextColour()
		{
			return getInt(SELECTED_TEXT_COLOUR);
		}

		/**
		 * Get the text style.
		 *
		 * @return Text style, see Android's standard Typeface class.
		 */
		public int getTextStyle()
		{
			return getInt(TEXT_STYLE);
		}

		/**
		 * Get the text gravity.
		 *
		 * @return Text gravity, see {@link #setTextGravity(int)}.
		 */
		public int getTextGravity()
		{
			return getInt(TEXT_GRAVITY);
		}

		/**
		 * Get the preferred width for the view.
		 *
		 * @return Preferred width set previously; 0 if not set.
		 */
		public int getPreferredWidth()
		{
			return getInt(PREFERRED_WIDTH);
		}

		/**
		 * Get the preferred height for the view.
		 *
		 * @return Preferred height set previously; 0 if not set.
		 */
		public int getPreferredHeight()
		{
			return getInt(PREFERRED_HEIGHT);
		}

		@Override
		protected List<CompoundRule> createCompoundRules()
		{
			return new ArrayList<CompoundRule>();
		}

		@Override
		protected Bundle createState(Context context)
		{
			if (defaultTextSize == 0)
			{
				defaultTextSize = new TextView(context).getTextSize();
			}

			final ThemeManager themeManager = ThemeManager.getInstance(context);

			Bundle state = new Bundle();
			state.putString(TEXT, "");
			state.putFloat(TEXT_SIZE, defaultTextSize);
			state.putInt(TEXT_COLOUR, themeManager.getThemeColor(context, R.attr.commonui_textColourPrimary, R.color.commonui_light_textColourPrimary));
			state.putInt(SELECTED_BACKGROUND_COLOUR, themeManager.getThemeColor(context, R.attr.commonui_backgroundInverseColourPrimary, R.color.commonui_light_backgroundInverseColourPrimary));
			state.putInt(SELECTED_TEXT_COLOUR, themeManager.getThemeColor(context, R.attr.commonui_textInverseColourPrimary, R.color.commonui_light_textInverseColourPrimary));
			state.putInt(TEXT_STYLE, Typeface.NORMAL);
			// Gravity 0 centres the text both ways.
			state.putInt(TEXT_GRAVITY, 0);
			// 0 means unset; onMeasure and getPreferredWidth then use the text size.
			state.putInt(PREFERRED_WIDTH, 0);
			state.putInt(PREFERRED_HEIGHT, 0);
			// A description already on the view, for instance one set during the View constructor
			// while data was null, counts as an override.
			state.putBoolean(OVERRIDE_CONTENT_DESCRIPTION, LabelView.this.getContentDescription() != null);
			return state;
		}

		@Override
		protected void onDataReady(Set<String> changedKeys)
		{
			boolean invalidate = false;
			LogUtils.debug(LOGTAG, "onDataReady with %d changed keys", changedKeys.size());

			if (changedKeys.contains(TEXT))
			{
				if (!isOverrideContentDescription())
				{
					// Calling the super method skips LabelView.setContentDescription, so a derived
					// description does not mark itself as an override.
					LabelView.super.setContentDescription(getText());
				}
				invalidate = true;
			}

			// A text change always remeasures. Changes to other keys, such as selected colours or
			// gravity, only redraw, which is enough because onDraw calls updatePaint.
			if (invalidate || changedKeys.contains(TEXT_SIZE) || changedKeys.contains(TEXT_STYLE) ||
					changedKeys.contains(PREFERRED_WIDTH) || changedKeys.contains(PREFERRED_HEIGHT))
			{
				LabelView.this.updateMeasurements();
			}
			else if (changedKeys.contains(TEXT_COLOUR))
			{
				LabelView.this.updatePaint();
			}

			if (!changedKeys.isEmpty())
			{
				// Any change at all triggers a redraw.
				LabelView.this.invalidate();
			}
		}

		protected void setOverrideContentDescription(boolean override)
		{
			setBoolean(OVERRIDE_CONTENT_DESCRIPTION, override);
		}

		protected boolean isOverrideContentDescription()
		{
			return getBoolean(OVERRIDE_CONTENT_DESCRIPTION);
		}
	}
}
