package com.garrobex.attachmentviews.ui.attachment;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Space;
import android.widget.TextView;

import com.garrobex.attachmentviews.R;
import com.garrobex.common.logging.Logger;
import com.garrobex.message.service.MessageAttachmentValue;
import com.garrobex.message.service.MessagingService;
import com.garrobex.profile.ProfileValue;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

/**
 * ViewAdapter class for the AttachmentListView which shows attachment entries
 * in a ListView
 */
class AttachmentListAdapter extends BaseAdapter implements
	AdapterView.OnItemClickListener, TransferCallback {

	private static final String LOGTAG = "AttachmentListAdapter";

	private final int MAX_IMAGE_SIZE = 700 * 1000;

	private AttachmentListView listView;

	// The attachments being displayed
	private List<MessageAttachmentValue> attachments;

	// manages interaction and data exchange with the message service
	protected AttachmentManager attachmentManager;
	// context used for inflating views and loading resources
	private Context mContext;

	/**
	 * -1 means no attachment has been clicked.
	 */
	private long lastAttachmentIdClicked;

	private List<AttachmentSelectionListener> listeners;

	private static int sInstanceCount = 0;
	/**
	 * instanceId is included in debug logs to tell adapter instances apart.
	 */
	private int instanceId;

	protected int imageScale;

	private boolean editable;

	private boolean tintCancelIcon;

	protected List<GenerateSizesTask> generatingTasks;

	AttachmentListAdapter(Context context, AttachmentListView listView,
			List<MessageAttachmentValue> attachments, ProfileValue profile) {
		mContext = context;
		this.listView = listView;
		this.attachments = attachments;
		attachmentManager = new AttachmentManager(context, this, profile);
		listeners = new ArrayList<AttachmentSelectionListener>();
		generatingTasks = new ArrayList<GenerateSizesTask>();
		lastAttachmentIdClicked = -1;
		instanceId = ++sInstanceCount;
	}

	void setService(MessagingService service) {
		attachmentManager.setService(service);
	}

	List<MessageAttachmentValue> getAttachments() {
		return attachments;
	}


	/**
	 * View holder type used as a tag on each list row
	 */
	static class ViewHolder {
		public ImageView thumbnail;
		public TextView nameView;
		public TextView sizeView;
		public ImageView stateButton;
		public LinearLayout saveLayout;
		public ProgressBar progressBar;
		public ImageView cancelButton;
		public LinearLayout cancelLayout;
		public Space endSpace;
		public int position;
	}

	/**
	 * Function to update the state of an AttachmentView based on an attachment value
	 * @param view The view to be updated
	 * @param attachment The attachment containing the new state for the view
	 */
	private void updateAttachmentView(View view, final MessageAttachmentValue attachment) {
		final ViewHolder holder = (ViewHolder) view.getTag();
		holder.stateButton.setImportantForAccessibility(
				View.IMPORTANT_FOR_ACCESSIBILITY_NO);
		// not saved yet, but a download was requested by the user
		boolean downloadPending = attachment.state == 0
				&& (attachment.flags & 2) != 0;

		// Log the current attachment state. Simplify its debug output.
		if (Logger.isLoggable(LOGTAG, Log.DEBUG)) {
			String currentAttachmentState;

			final String[] attachmentStates = {
					"NOT_SAVED",
					"FAILED",
					"DOWNLOADING",
					"SAVED"
			};

			// State codes are 0 not saved, 1 failed, 2 downloading, 3 saved. Any value above 3 is
			// logged as unknown.
			if (attachment.state <= 3) {
				currentAttachmentState = attachmentStates[attachment.state];
			} else {
				currentAttachmentState = "Unknown_State!!!";
			}

			Logger.debug(LOGTAG,
					"%d ALA.uASV  attId: %d  state: %s  flags: %d  downloadPending: %s",
					instanceId, attachment.rowId, currentAttachmentState,
					attachment.flags, String.valueOf(downloadPending));
		}

		switch (attachment.state) {
			case 0: // not saved
				// hide the state and save buttons; show the cancel button and an
				// empty progress bar only if a download is pending
				holder.stateButton.setVisibility(View.GONE);
				holder.saveLayout.setVisibility(View.GONE);
				holder.endSpace.setVisibility(View.VISIBLE);
				holder.cancelLayout.setVisibility(downloadPending ? View.VISIBLE : View.GONE);
				holder.progressBar.setVisibility(downloadPending ? View.VISIBLE : View.GONE);
				if (downloadPending) {
					holder.progressBar.setProgress(0);
				}
				break;

			case 2: // downloading
				// set download progress according to attachment
				int progress = 0;
				// The guard avoids dividing by zero. The long arithmetic gives a percentage, for
				// example 350 of 1400 gives 25.
				if (attachment.size > 0) {
					progress = (int) (attachment.downloadedSize * 100 / attachment.size);
				}
				holder.progressBar.setProgress(progress);

				holder.stateButton.setVisibility(View.GONE);
				holder.saveLayout.setVisibility(View.GONE);
				holder.endSpace.setVisibility(View.VISIBLE);
				// INVISIBLE rather than GONE keeps the cancel area's space, so the progress bar
				// does not shift between states.
				holder.cancelLayout.setVisibility(View.INVISIBLE);
				holder.progressBar.setVisibility(View.VISIBLE);
				break;

			case 3: // saved
				// tapping attachment will launch viewer
				holder.stateButton.setImageResource(R.drawable.commonui_ic_done_green500_18dp);
				holder.stateButton.setVisibility(View.VISIBLE);
				holder.saveLayout.setVisibility(View.VISIBLE);
				holder.endSpace.setVisibility(View.GONE);
				holder.cancelLayout.setVisibility(View.GONE);
				holder.progressBar.setVisibility(View.GONE);
				break;

			case 1: // failed
				holder.stateButton.setImageResource(R.drawable.commonui_ic_hub_download_error_red_18dp);
				holder.stateButton.setVisibility(View.VISIBLE);
				holder.saveLayout.setVisibility(View.GONE);
				holder.endSpace.setVisibility(View.VISIBLE);
				holder.cancelLayout.setVisibility(View.GONE);
				holder.progressBar.setVisibility(View.GONE);
				break;

			default:
				break;
		}
	}

	/**
	 * Holds the generated list of sizes for an attachment
	 */
	private class SizeResult {

		MessageAttachmentValue attachment;
		String sizesText;

		SizeResult(MessageAttachmentValue a, String s) {
			attachment = a;
			sizesText = s;
		}
	}

	/**
	 * Given an attachment, retrieve the size scales in the background
	 */
	protected class GenerateSizesTask extends AsyncTask<MessageAttachmentValue, Void, SizeResult> {

		@Override
		protected SizeResult doInBackground(MessageAttachmentValue... input) {
			return computeSizes(input);
		}

		/**
		 * This is checked between every decode, scale and compress step. Closing the screen or
		 * cancelling then stops the work early rather than after all bitmaps are built.
		 */
		private boolean shouldAbort() {
			boolean abort = listView.getSendClickedAndCloseScreen() || isCancelled();
			if (abort) {
				Logger.debug(LOGTAG, "GenerateFileSizesTask: no longer applicable");
			}
			return abort;
		}

		/**
		 * On success the result text is "original,small,medium,large", for example
		 * "900000,120000,300000,600000". It returns null for missing input, an undecodable image,
		 * an abort or an IOException.
		 */
		protected SizeResult computeSizes(MessageAttachmentValue... input) {
			if (input == null || input.length < 1) {
				return null;
			}

			final MessageAttachmentValue attachment = input[0];

			StringBuilder builder = new StringBuilder();
			try {
				// Generate a bitmap from the message attachment
				if (shouldAbort()) {
					return null;
				}
				Bitmap inputBitmap = loadBitmap(Uri.parse(attachment.uri), 3);
				if (inputBitmap == null) {
					Logger.warn(LOGTAG, "%s is not scalable", attachment.name);
					return null;
				}

				if (shouldAbort()) {
					return null;
				}
				Bitmap.CompressFormat format = ImageAttachmentUtils.getCompressFormat(
						attachment.mimeType);

				if (shouldAbort()) {
					return null;
				}
				Bitmap small = ImageAttachmentUtils.scaleBitmap(inputBitmap, 1);

				if (shouldAbort()) {
					return null;
				}
				Bitmap medium = ImageAttachmentUtils.scaleBitmap(inputBitmap, 2);

				if (shouldAbort()) {
					return null;
				}
				Bitmap large = ImageAttachmentUtils.scaleBitmap(inputBitmap, 3);

				if (shouldAbort()) {
					return null;
				}
				long smallSize = ImageAttachmentUtils.compressBitmap(small, format).length;

				if (shouldAbort()) {
					return null;
				}
				long mediumSize =
						ImageAttachmentUtils.compressBitmap(medium, format).length;

				if (shouldAbort()) {
					return null;
				}
				long largeSize =
						ImageAttachmentUtils.compressBitmap(large, format).length;
				// Sizes are stored as: original, small, medium, large
				builder.append(attachment.size)
						.append(",").append(smallSize)
						.append(",").append(mediumSize)
						.append(",").append(largeSize);
			} catch (IOException ex) {
				Logger.error(LOGTAG, ex, "Failed to save image attachment sizes");
				return null;
			}

			return new SizeResult(attachment, builder.toString());
		}

		@Override
		protected void onPostExecute(SizeResult input) {
			try {
				if (shouldAbort() || input == null) {
					return;
				}

				applySizes(input);

			} finally {
				// This runs in finally, so the task leaves the list even when aborted or when it
				// produced no result.
				generatingTasks.remove(this);
			}
		}


		protected void applySizes(SizeResult input) {
			super.onPostExecute(input);

			// The comma list is kept on the attachment. A later terminal callback or scale change
			// then reuses it instead of decoding the image again.
			input.attachment.syncField5 = input.sizesText;
			// Scale 0 selects the original size, so the size only needs rewriting when another
			// scale is active.
			if (imageScale != 0) {
				applyScaledSize(input.attachment, imageScale);
				notifyDataSetChanged();
			}
			notifyListenersChanged();
		}

	}

	/**
	 * The task is registered before it runs so that the task list holds it until onPostExecute
	 * removes it.
	 */
	private void startSizeTask(MessageAttachmentValue attachment) {
		final GenerateSizesTask task = new GenerateSizesTask();
		generatingTasks.add(task);
		task.execute(attachment);
	}

	@Override
	public Object getItem(int position) {
		return attachments.get(position);
	}

	/**
	 * Returns the position as the item id
	 * @param position the current index in the list
	 */
	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

		if (convertView == null) {
			holder = new ViewHolder();
			LayoutInflater inflater = LayoutInflater.from(mContext);
			convertView = inflater.inflate(R.layout.emailprovider_attachment_list, null);

			holder.thumbnail = (ImageView) convertView.findViewById(R.id.attachment_thumbnail);
			holder.nameView = (TextView) convertView.findViewById(R.id.attachment_name);
			holder.sizeView = (TextView) convertView.findViewById(R.id.attachment_size);
			holder.stateButton = (ImageView) convertView.findViewById(R.id.attachment_state_button);
			holder.saveLayout = (LinearLayout) convertView.findViewById(R.id.attachment_save_parent_layout);
			holder.progressBar = (ProgressBar) convertView.findViewById(R.id.attachment_progress_bar);
			holder.cancelButton = (ImageButton) convertView.findViewById(R.id.attachment_cancel_button);
			holder.cancelLayout = (LinearLayout) convertView.findViewById(R.id.attachment_cancel_parent_layout);
			holder.endSpace = (Space) convertView.findViewById(R.id.attachment_container_end_space);

			convertView.setTag(holder);

		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		//Update the view with the new attachment
		final MessageAttachmentValue attachment = attachments.get(position);
		holder.position = position;

		holder.thumbnail.setImageResource(
				AttachmentUtils.getIconForMimeType(attachment.mimeType, true));

		final ViewHolder capturedHolder = holder;
		Drawable drawable = mContext.getDrawable(R.drawable.commonui_ic_cancel_holo_light);
		if (tintCancelIcon) {
			drawable.setTint(Color.WHITE);
			holder.cancelButton.setImageDrawable(drawable);
		}

		// Re-apply the attachment name whenever the name view is laid out again
		holder.nameView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
			@Override
			public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
				capturedHolder.nameView.setText(attachment.name);
			}
		});
		holder.nameView.setText(attachment.name);
		holder.sizeView.setText(AttachmentUtils.formatFileSize(mContext, attachment.size));

		//Connect the corresponding controlling entries to the view holder
		holder.saveLayout.setTag(position);
		holder.saveLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {

				// Notify the attachment controller that the save button has been hit
				AttachmentListener controller;
				Integer index = (Integer) view.getTag();
				if (index != null && listView != null) {
					controller = listView.getAttachmentController();
					if (controller != null) {
						controller.onAttachmentStatusChanged(R.id.attachment_save, attachments.get(index));
					}
				}
			}

		});

		holder.cancelLayout.setTag(position);
		holder.cancelLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Integer index = (Integer) v.getTag();
				Logger.debug(LOGTAG, "%d onClick  cancel  index: %d  attId: %d",
						instanceId, index, attachment.rowId);

				attachmentManager.cancelDownload(attachments.get(index));
			}
		});

		// In editable mode the state button becomes a delete button and the download state is not
		// shown.
		if (editable) {
			setupDeleteButton(position, holder);
		} else {
			updateAttachmentView(convertView, attachment);
		}

		if (position == 0) {
			// The first entry in the list doesn't have the divider. Hide it.
			View divider = convertView.findViewById(R.id.attachment_divider);
			divider.setVisibility(View.GONE);
		}
		return convertView;
	}

	private void setupDeleteButton(final int position, final ViewHolder holder) {
		holder.stateButton.setImageResource(R.drawable.commonui_ic_cancel_holo_light);
		holder.stateButton.setVisibility(View.VISIBLE);
		holder.stateButton.setTag(position);
		holder.stateButton.setContentDescription(
				mContext.getResources().getText(R.string.commonui_delete_attachment));
		holder.stateButton.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
		holder.stateButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Integer index = (Integer) view.getTag();
				// The index comes from the row's tag at click time, so a recycled row acts on the
				// position it was last bound to.
				if (index != null) {
					// The cast to int selects List.remove(int index); passing the Integer itself
					// would call remove(Object) and remove nothing.
					MessageAttachmentValue attachment = attachments.remove((int) index);
					Logger.debug(LOGTAG, "updateEditableAttachmentStateView removing attId: %d",
							attachment.rowId);
					notifyDataSetChanged();
					notifyAttachmentRemoved(attachment);
				}
			}
		});

		final int[] attrs = new int[]{
				android.R.attr.selectableItemBackgroundBorderless};
		// The TypedArray is recycled in finally even if reading the drawable throws.
		TypedArray a = null;
		try {
			a = mContext.obtainStyledAttributes(attrs);
			final Drawable drawable = a.getDrawable(0);
			holder.stateButton.setBackground(drawable);
		} finally {
			if (a != null) {
				a.recycle();
			}
		}
	}

	@Override
	public int getCount() {
		return attachments.size();
	}

	/**
	 * All rows are assumed as tall as row 0, capped at maxRows. For example, a 60px row with 5
	 * attachments and maxRows 3 gives 180. An empty list gives 0.
	 */
	public int measureHeight(int widthMeasureSpec, int heightMeasureSpec) {
		int ret = 0;
		if (getCount() > 0) {
			int maxRows = listView.getMaxRows();
			// A fresh row is inflated just for measuring, so no recycled view is disturbed.
			View v = getView(0, null, null);
			v.measure(widthMeasureSpec, heightMeasureSpec);
			int totalHeight = v.getMeasuredHeight();
			int count = getCount();
			if (count > maxRows) {
				totalHeight *= maxRows;
			} else {
				totalHeight *= count;
			}

			ret = totalHeight;
		}

		return ret;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	/**
	 * Takes an action based on the current state of the attachment
	 * @param position the index in the Attachment list
	 */
	private void viewOrDownload(int position) {
		MessageAttachmentValue attachment = attachments.get(position);

		// An editable attachment without a remoteId is local. A file uri with rowId -1 is
		// rewritten to a FileProvider content uri and stored back, so a later tap skips the
		// conversion.
		if (editable && TextUtils.isEmpty(attachment.remoteId)) {
			if (attachment != null && attachment.rowId == -1 && attachment.uri.startsWith("file")) {
				String path = mContext.getResources().getString(R.string.hub_file_provider);
				File file = new File(URI.create(attachment.uri));
				attachment.uri = FileProvider.getUriForFile(mContext, path, file).toString();
			}
			attachmentManager.viewAttachment(attachment);
			return;
		}

		if (attachment.state == 3) { // saved
			attachmentManager.viewAttachment(attachment);

		} else if (attachment.state == 0) { // not saved
			attachmentManager.downloadAttachment(attachment);

		} else if (attachment.state == 1) { // failed
			attachmentManager.downloadAttachment(attachment);

		} else if (attachment.state == 2) { // downloading
			boolean userRequested = (attachment.flags & 2) != 0;

			Logger.info(LOGTAG, "%d viewOrDownloadAttachment still downloading attId:%d userReq:%b",
					instanceId, attachment.rowId, userRequested);

			if (!userRequested) {
				attachmentManager.updateAttachmentDownload(attachment);
			}
		}
	}

	/**
	 * Finds the corresponding attachment in the list and updates its state to the one given
	 * @param attachmentId the id of the attachment whose view needs updating
	 * @param state the new state of the attachment
	 * @param flags the new flag value of the attachment
	 * @param downloadedSize the new downloaded size of the attachment
	 * @param totalSize the new total size of the attachment
	 */
	private void updateView(long attachmentId, int state, int flags, long downloadedSize, long totalSize) {
		Logger.debug(LOGTAG, "%d updateView  size: %d  attId: %d  state: %d  flags: %d  downloadedSize: %d  totalSize: %d",
				instanceId, attachments.size(), attachmentId, state, flags, downloadedSize, totalSize);

		int i = 0;
		while (i < attachments.size()) {
			MessageAttachmentValue attachment = attachments.get(i);
			if (attachment.rowId != attachmentId) {
				i++;
				continue;
			}

			// Only the first attachment with a matching rowId is handled. Its fields are written
			// only when its row is on screen. An offscreen row keeps its old values until the next
			// callback.
			int firstVis = listView.getFirstVisiblePosition();
			firstVis -= listView.getHeaderViewsCount();

			// Header views count as list positions but not as adapter positions, so they are
			// subtracted first. For example, first visible 3 with 1 header gives 2, and attachment
			// 4 maps to child 2.
			int adjustedIndex = i - firstVis;
			Logger.debug(LOGTAG, "%d updateView  firstVisible: %d  " +
							"adjustedIndex: %d  parent child count: %d",
					instanceId, firstVis, adjustedIndex, listView.getChildCount());
			if (adjustedIndex >= 0 && adjustedIndex < listView.getChildCount()) {
				attachment.state = state;
				attachment.flags = flags;
				attachment.downloadedSize = downloadedSize;
				attachment.size = totalSize;
				updateAttachmentView(listView.getChildAt(adjustedIndex), attachment);
			}
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Get the attachment that has been selected, remember its id, inform the list view
		// and perform the default action based on the current state of that attachment
		final ViewHolder clickedAttachmentHolder = (ViewHolder) view.getTag();
		// The holder's position is the adapter index set in getView, not the raw list position.
		if (clickedAttachmentHolder != null) {
			final MessageAttachmentValue attachment =
					attachments.get(clickedAttachmentHolder.position);

			lastAttachmentIdClicked = attachment != null ? attachment.rowId : -1;
			if (listView != null) {
				// Let the list view know which attachment was clicked
				listView.notifyAttachmentIdRemoved(lastAttachmentIdClicked);
			}

			// Call the default behaviours
			viewOrDownload(clickedAttachmentHolder.position);
		}
	}

	/**
	 * Sets the last attachment that was clicked on (for updating)
	 * @param lastAttachmentId the id of the last clicked attachment
     */
	public void setLastAttachmentIdClicked(long lastAttachmentId) {
		lastAttachmentIdClicked = lastAttachmentId;
	}

	/**
	 * Notifies the listeners of the attachment that was removed
	 */
	void notifyAttachmentRemoved(MessageAttachmentValue attachment) {
		for (AttachmentSelectionListener listener : listeners) {
			listener.onAttachmentSelected(attachment);
		}
	}

	/**
	 * Tells all the listeners that their attachments might have been modified
	 */
	void notifyListenersChanged() {
		for (AttachmentSelectionListener listener : listeners) {
			listener.onSendRequested();
		}
	}

	@Override
	public void onTransferStarted(MessageAttachmentValue attachment, int newState) {
		Logger.debug(LOGTAG, "%d onStateChange  attId: %d  newState: %d",
				instanceId, attachment.rowId, newState);

		// failed or saved
		if (newState == 1 ||
				newState == 3) {

			attachmentManager.stopObserving(attachment.rowId);

			// If the user requested the download, launch the viewer
			if (lastAttachmentIdClicked != -1 && lastAttachmentIdClicked == attachment.rowId) {
				attachmentManager.viewAttachment(attachment);
			}

			// Only editable images larger than 700,000 (in the units of size) get scaled sizes.
			// Sizes are computed in the background only when none are stored yet.
			if (editable && ImageAttachmentUtils.isSupportedImageType(attachment.mimeType) &&
					attachment.uri != null && !attachment.uri.isEmpty() && attachment.size > MAX_IMAGE_SIZE) {
				if (attachment.syncField5 != null && !attachment.syncField5.isEmpty()) {
					applyScaledSize(attachment, imageScale);
				} else {
					startSizeTask(attachment);
				}
			}

			if (newState == 3) {
				// Notify the view that this attachment has been downloaded
				listView.notifyAttachmentRemoved(attachment);
			}
		}

		updateView(attachment.rowId, newState, attachment.flags,
				attachment.downloadedSize, attachment.size);
	}

	@Override
	public void onTransferFinished(MessageAttachmentValue attachment, int flags) {
		Logger.debug(LOGTAG, "%d onFlagsChange  attId: %d  flags: %d",
				instanceId, attachment.rowId, flags);

		updateView(attachment.rowId, attachment.state, flags,
				attachment.downloadedSize, attachment.size);
	}

	@Override
	public void onTransferProgress(MessageAttachmentValue attachment, long downloadedSize, long totalSize) {
		Logger.debug(LOGTAG, "%d onDownloadedSizeChange  attId: %d  progress: %f",
				instanceId, attachment.rowId, downloadedSize * 100.0 / totalSize);

		updateView(attachment.rowId, attachment.state, attachment.flags,
				downloadedSize, totalSize);
	}

	/**
	 * Sizes are only rewritten when the scale actually changes and the list is editable. Otherwise
	 * only the field is updated.
	 */
	public void setImageScale(int scale) {
		if (imageScale != scale) {
			imageScale = scale;
			if (editable) {
				for (MessageAttachmentValue a : attachments) {
					applyScaledSize(a, scale);
				}
				notifyListenersChanged();
				notifyDataSetChanged();
			}
		}
	}

	public int computeTotalSizeForScale(int scale) {
		int total = 0;
		for (MessageAttachmentValue a : attachments) {
			total += getSizeForScale(a, scale);
		}
		return total;
	}

	public int computeTotalSize() {
		return computeTotalSizeForScale(imageScale);
	}

	/**
	 * The index is the scale: 0 is original, 1 small, 2 medium, 3 large. From
	 * "900000,120000,300000,600000", scale 2 returns 300000. Without sizes, or with an
	 * out-of-range scale, the current size is returned. A non-numeric entry throws
	 * NumberFormatException.
	 */
	protected Long getSizeForScale(MessageAttachmentValue a, int scale) {
		if (a.syncField5 != null && !a.syncField5.isEmpty()) {
			String[] split = a.syncField5.split(",");
			if (scale < split.length && scale > -1) {
				return Long.valueOf(split[scale]);
			}
		}
		return a.size;
	}

	protected Bitmap loadBitmap(Uri source, int samplesize)
			throws IOException {
		return ImageAttachmentUtils.decodeSampledBitmap(mContext,
				source, samplesize);
	}

	/**
	 * This overwrites size, but the original stays recoverable as entry 0 of syncField5. Non-image
	 * attachments and those without a uri are left unchanged.
	 */
	private void applyScaledSize(MessageAttachmentValue a, int scale) {
		if (a.uri == null || a.uri.isEmpty() ||
				!ImageAttachmentUtils.isSupportedImageType(a.mimeType)) {
			return;
		}

		Uri source = Uri.parse(a.uri);
		if (source != null) {
			a.size = getSizeForScale(a, scale);
		}
	}


}
