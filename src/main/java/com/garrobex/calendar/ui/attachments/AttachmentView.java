/*
 * Shows one event attachment as a row with a preview, name, formatted size and state icons, and
 * lets the user open, download or save it. bind formats the size and creates a DownloadListener
 * that watches the attachment through its provider while the view is attached to a window. The
 * listener turns provider state and size changes into setState calls and progress updates.
 * ViewUpdater gathers the attachment, display colour and messaging service from three separate
 * setters and fills in the widgets in onComplete, which reads all three. setState runs
 * onStateChanged only on a real change, and entering the downloading state asks the messaging
 * service to download.
 */
package com.garrobex.calendar.ui.attachments;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.garrobex.attachmentviews.ui.attachment.AttachmentManager;
import com.garrobex.calendar.LogUtils;
import com.garrobex.calendar.Preferences;
import com.garrobex.calendar.R;
import com.garrobex.calendar.ics.MessagingServiceWrapper;
import com.garrobex.calendar.telemetry.AttachmentTelemetry;
import com.garrobex.calendar.ui.viewevent.datasource.PendingIdTracker;
import com.garrobex.common.ui.util.Preconditions;
import com.garrobex.message.observer.MessageObserver;
import com.garrobex.message.service.EventAttachment;
import com.garrobex.profile.ProfileManager;
import com.garrobex.profile.ProfileValue;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class AttachmentView extends FrameLayout {

    private static final String TAG = "AttachmentView";

    /**
     * The state of the attachment view is not yet determined.
     */
    private static final int STATE_UNDETERMINED = 0;

    /**
     * The attachment is not stored locally and must be downloaded for viewing or saving.
     */
    private static final int STATE_READY_REMOTE = 1;

    /**
     * The attachment is stored locally and can be viewed or saved.
     */
    private static final int STATE_READY_LOCAL = 2;

    /**
     * The attachment is currently being downloaded.
     */
    private static final int STATE_DOWNLOADING = 3;

    /**
     * Utility method for attachment views to determine if a network is available.
     *
     * @param context A valid application/activity context
     * @return true if the device has a network connection that can presumably handle IO.
     */
    public static boolean hasConnection(final Context context) {
        // Returns false both when no connectivity service is available and when there is no active
        // network, since activeNetwork yields null in either case.
        final NetworkInfo info = activeNetwork(context);
        return info != null && info.isConnected();
    }

    private static NetworkInfo activeNetwork(final Context context) {
        Preconditions.checkNotNull(context);
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getSystemService may return null, so the manager is checked before asking it for the
        // active network.
        return cm != null ? cm.getActiveNetworkInfo() : null;
    }

    private final ViewGroup root;

    private final AttachmentPreview icon;

    private final TextView titleView;

    private final TextView subtitleView;

    private final View readyIcon;

    private final ImageView remoteIcon;

    private final ProgressBar progressBar;

    private final ImageView saveIcon;

    /**
     * Filter colours for the save icon: the light one while the file is remote or downloading, the
     * dark one once it is local.
     */
    private final int lightIconColour;

    private final int darkIconColour;

    /**
     * Bundles asynchronous update requests before updating the view.
     */
    private final ViewUpdater updater;

    /**
     * A listener that will update the view based on changes to the attachment's provider
     * representation.
     */
    private DownloadListener downloader;

    private BitmapDrawable thumbnail;

    /**
     * Set only through ViewUpdater.setAttachment; the click listeners and onStateChanged read its
     * rowId, profileId, mimeType and size, so a bind must come first.
     */
    private EventAttachment attachment;

    /**
     * Set through ViewUpdater.setMessagingService; onStateChanged calls it when entering
     * STATE_DOWNLOADING, so it must be set before any download starts.
     */
    private MessagingServiceWrapper messagingService;

    /**
     * Formatted in bind and shown as the subtitle by ViewUpdater.onComplete.
     */
    private String sizeText;

    private int displayColour;

    /**
     * Holds one of the STATE_ constants and starts at 0, which is STATE_UNDETERMINED, so both
     * click listeners ignore taps until a first state is applied.
     */
    private int state;

    public AttachmentView(final Context context) {
        this(context, null);
    }

    public AttachmentView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AttachmentView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public AttachmentView(final Context context, final AttributeSet attrs, final int defStyleAttr,
            final int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        updater = new ViewUpdater();

        final LayoutInflater inflater = LayoutInflater.from(context);
        // With attachToRoot true the layout is added under this FrameLayout and this view is
        // returned as root, so the lookups below search inside this view.
        root = (ViewGroup) inflater.inflate(R.layout.attachment_view, this, true);

        final View container = root.findViewById(R.id.attachment_view_file_container);
        icon = (AttachmentPreview) root.findViewById(R.id.attachment_view_file_icon);
        titleView = (TextView) root.findViewById(R.id.attachment_view_file_title);
        subtitleView = (TextView) root.findViewById(R.id.attachment_view_file_subtitle);
        readyIcon = root.findViewById(R.id.attachment_view_ready_icon);
        remoteIcon = (ImageView) root.findViewById(R.id.attachment_view_remote_icon);
        progressBar = (ProgressBar) root.findViewById(R.id.attachment_view_progress_bar);
        final View saveContainer = root.findViewById(R.id.attachment_view_save_container);
        saveIcon = (ImageView) root.findViewById(R.id.attachment_view_save_icon);

        lightIconColour = ContextCompat.getColor(context, R.color.attachment_view_icon_colour_light);
        darkIconColour = ContextCompat.getColor(context, R.color.attachment_view_icon_colour_dark);

        // Each required child is checked, so a layout lacking one is caught at construction with
        // the missing resource named in the message, rather than at first use.
        Preconditions.checkNotNull(root, "AttachmentView: missing R.layout.attachment_view");
        Preconditions.checkNotNull(container, "AttachmentView: missing R.id.attachment_view_file_container");
        Preconditions.checkNotNull(icon, "AttachmentView: missing R.id.attachment_view_file_icon");
        Preconditions.checkNotNull(titleView, "AttachmentView: missing R.id.attachment_view_file_title");
        Preconditions.checkNotNull(subtitleView, "AttachmentView: missing R.id.attachment_view_file_subtitle");
        Preconditions.checkNotNull(readyIcon, "AttachmentView: missing R.id.attachment_view_ready_icon");
        Preconditions.checkNotNull(remoteIcon, "AttachmentView: missing R.id.attachment_view_remote_icon");
        Preconditions.checkNotNull(progressBar, "AttachmentView: missing R.id.attachment_view_progress_bar");
        Preconditions.checkNotNull(saveContainer, "AttachmentView: missing R.id.attachment_view_save_container");
        Preconditions.checkNotNull(saveIcon, "AttachmentView: missing R.id.attachment_view_save_icon");

        // The listeners are field initializers, which run before this constructor body, so they
        // are already non-null here.
        container.setOnClickListener(openClickListener);
        saveContainer.setOnClickListener(saveClickListener);

        // Since state already starts at 0, this call triggers no onStateChanged; the first visible
        // state comes from ViewUpdater.onComplete.
        setState(STATE_UNDETERMINED);
    }

    /**
     * Specifies the attachment displayed by this view.
     *
     * @param attachment An attachment instance from the provider
     */
    public void setAttachment(final EventAttachment attachment) {
        bind(attachment, null);
    }

    /**
     * Specifies the attachment that may be displayed by this view. This method differs from
     * {@link #setAttachment(EventAttachment)} in that a thumbnail can be specified that may be
     * displayed if it applies to this attachment. Because thumbnails from different attachments will
     * share a view, the caller is responsible for ensuring that the cached thumbnail specified by
     * this method applies to the specified attachment.
     *
     * @param attachment An attachment instance from the provider
     * @param thumbnail A cached bitmap drawable that may apply to this attachment.
     */
    public void bind(final EventAttachment attachment, final BitmapDrawable thumbnail) {
        Preconditions.checkNotNull(attachment);

        // The thumbnail may be null; it is only stored here and handed to the preview later in
        // ViewUpdater.onComplete.
        this.thumbnail = thumbnail;

        final Context context = root.getContext();

        // Format the size value by not allowing more than 3 digits before the decimal point
        int unit = R.string.file_size_bytes;
        double value = attachment.size;
        // Each pass divides by 1000 and moves up one unit while the one-decimal text is longer
        // than five characters. For 1234567 bytes, "1234567.0" has 9 characters, giving 1234.567
        // KB; "1234.6" has 6, giving 1.234567 MB; "1.2" fits, so the loop ends. 999 stays in bytes
        // because "999.0" is exactly 5 characters.
        while (String.format(Locale.ROOT, "%.1f", value).length() > 5) {
            value = value / 1000.0;
            switch (unit) {
            case R.string.file_size_bytes:
                unit = R.string.file_size_kilobytes;
                break;
            case R.string.file_size_kilobytes:
                unit = R.string.file_size_megabytes;
                break;
            case R.string.file_size_megabytes:
                unit = R.string.file_size_gigabytes;
                break;
            // Past gigabytes every further pass stays on terabytes, so very large values keep
            // dividing with the same unit.
            default:
                unit = R.string.file_size_terabytes;
                break;
            }
        }

        // The chosen unit string resource receives the scaled double as its format argument.
        sizeText = context.getString(unit, value);
        // new Handler() uses the calling thread's Looper and throws if that thread has none. bind
        // must therefore run on a Looper thread such as the UI thread. The previous attachment's
        // observer is taken off first, and the new one watches only while the view is attached.
        if (downloader != null) {
            downloader.unregisterObserver();
        }
        // Created before updater.setAttachment, because ViewUpdater.onComplete calls
        // downloader.onStateChanged.
        downloader = new DownloadListener(context, attachment, new Handler());
        if (isAttachedToWindow()) {
            downloader.registerObserver();
        }

        // Records the attachment as one of ViewUpdater's pending values; the widgets are refreshed
        // only through its onComplete.
        updater.setAttachment(attachment);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Pairs with the unregister in onDetachedFromWindow, so a view sitting detached, for
        // example in a recycler pool, receives no provider callbacks.
        if (downloader != null) {
            downloader.registerObserver();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Unregistering happens before super, so observer callbacks stop while the view is off
        // screen.
        if (downloader != null) {
            downloader.unregisterObserver();
        }
        super.onDetachedFromWindow();
    }

    /**
     * Sets the base colour of this view.
     *
     * @param displayColour A colour that will dictate most final colours of this view.
     */
    public void setDisplayColour(final int displayColour) {
        // Stored and later applied in ViewUpdater.onComplete to the title, both progress drawables
        // and the remote icon.
        updater.setDisplayColour(displayColour);
    }

    public void setMessagingService(final MessagingServiceWrapper messagingService) {
        // Null is rejected, since onStateChanged calls the service when entering
        // STATE_DOWNLOADING.
        Preconditions.checkNotNull(messagingService);
        updater.setMessagingService(messagingService);
    }

    public EventAttachment getAttachment() {
        return attachment;
    }

    public BitmapDrawable getCachedThumbnail() {
        // Returns the preview's cached bitmap; the adapter saves it before rebinding this view to
        // another attachment, so it can be reused when that attachment is shown again.
        return icon.getCachedThumbnail();
    }

    protected final void setState(final int state) {
        final int oldState = this.state;
        this.state = state;
        // Setting the same state again is ignored, so repeated provider reports of the downloading
        // state do not request the download a second time.
        if (state != oldState) {
            onStateChanged(state, oldState);
        }
    }

    protected void onStateChanged(final int state, final int oldState) {

        switch (state) {
        case STATE_READY_REMOTE:
            LogUtils.debug(TAG, "STATE_READY_REMOTE");
            progressBar.setVisibility(View.INVISIBLE);
            readyIcon.setVisibility(View.INVISIBLE);
            remoteIcon.setVisibility(View.VISIBLE);
            saveIcon.setColorFilter(lightIconColour);
            break;
        case STATE_READY_LOCAL:
            LogUtils.debug(TAG, "STATE_READY_LOCAL");
            // Only a move from an already shown state, such as downloading to local, refreshes the
            // preview layout; the first state applied after construction skips it.
            if (oldState != STATE_UNDETERMINED) {
                icon.updateLayoutParams();
            }
            progressBar.setVisibility(View.INVISIBLE);
            readyIcon.setVisibility(View.VISIBLE);
            remoteIcon.setVisibility(View.INVISIBLE);
            saveIcon.setColorFilter(darkIconColour);
            break;
        case STATE_DOWNLOADING:
            LogUtils.debug(TAG, "STATE_DOWNLOADING");
            progressBar.setVisibility(View.VISIBLE);
            progressBar.setIndeterminate(true);
            readyIcon.setVisibility(View.INVISIBLE);
            remoteIcon.setVisibility(View.VISIBLE);
            saveIcon.setColorFilter(lightIconColour);
            // Every entry into this state requests the download, whether it came from a click
            // through requestDownload or from the provider reporting state 2 through
            // DownloadListener.
            messagingService.downloadAttachment(attachment.rowId);
            break;
        default:
            break;
        }
    }

    /**
     * Tapping the file row downloads a remote attachment or opens a local one in the attachment's
     * own profile; taps in the undetermined or downloading state do nothing.
     */
    private final View.OnClickListener openClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            final Context context = v.getContext();
            switch (state) {
            case STATE_READY_REMOTE:
                requestDownload(context);
                break;
            case STATE_READY_LOCAL:
                final ProfileValue profile = ProfileValue.fromSerialNumber(attachment.profileId);
                AttachmentManager.openAttachment(context, profile, attachment);
                AttachmentTelemetry.reportViewAttachment(context, attachment.mimeType);
                break;
            default:
                break;
            }
        }
    };

    /**
     * Tapping the save area also starts a download for a remote attachment; for a local one it
     * either copies the file or asks for a destination.
     */
    private final View.OnClickListener saveClickListener = new View.OnClickListener() {

        @Override
        public void onClick(final View v) {
            final Context context = v.getContext();
            switch (state) {
            case STATE_READY_REMOTE:
                requestDownload(context);
                break;
            case STATE_READY_LOCAL:
                final long profileSerialNumber = attachment.profileId;
                final String savePath = Preferences.getSharedPreferences(context).getString(
                        "preferences_attachment_save_location", "");

                // With cross-profile enabled or no saved location, AttachmentLocationActivity is
                // started in the attachment's profile to handle the save; otherwise the copy goes
                // straight to the stored path. The save is reported in both cases.
                if (ProfileManager.isCrossProfileEnabled(context) || TextUtils.isEmpty(savePath)) {
                    final Intent intent = new Intent(context, AttachmentLocationActivity.class);
                    intent.putExtra("extra_attachment", (Parcelable) attachment);

                    final ProfileValue currentProfile =
                            ProfileValue.fromSerialNumber(profileSerialNumber);

                    ProfileManager.startActivity(context, currentProfile, intent);
                } else {
                    AttachmentLocationActivity.saveAttachmentCopy(context, attachment, savePath);
                }

                AttachmentTelemetry.reportSave(context, attachment.mimeType, attachment.size);
                break;
            default:
                break;
            }
        }
    };

    /**
     * Without a connection the state stays unchanged and a toast is shown; the download telemetry
     * is reported either way.
     */
    private void requestDownload(final Context context) {
        if (hasConnection(context)) {
            setState(STATE_DOWNLOADING);
        } else {
            Toast.makeText(context, R.string.attachment_view_no_connection_error_toast,
                    Toast.LENGTH_SHORT).show();
        }
        AttachmentTelemetry.reportDownload(context, attachment.mimeType, attachment.size);
    }

    /**
     * Updates the view based on changes to an attachment provider column.
     */
    private class DownloadListener extends MessageObserver {
        /**
         * Observes the given attachment in the profile derived from its profileId, delivering
         * callbacks through the handler passed in from bind.
         */
        public DownloadListener(final Context context, final EventAttachment attachment,
                final Handler handler) {
            super(context, attachment, handler, ProfileValue.fromSerialNumber(attachment.profileId));
        }

        @Override
        public void onStateChanged(final int oldState, final int newState) {
            LogUtils.debug(TAG, "onStateChange: %d -> %d", oldState, newState);
            // Provider state 2 maps to STATE_DOWNLOADING and 3 to STATE_READY_LOCAL; every other
            // value, including 0, shows the attachment as remote.
            switch (newState) {
            case 2:
                setState(STATE_DOWNLOADING);
                break;
            case 3:
                setState(STATE_READY_LOCAL);
                break;
            default:
                setState(STATE_READY_REMOTE);
                break;
            }
        }

        @Override
        public void onFlagsChanged(final int oldFlags, final int newFlags) {
            LogUtils.debug(TAG, "onFlagsChange: %d -> %d", oldFlags, newFlags);
        }

        @Override
        public void onSizeChanged(final long size, final long downloaded, final long completed) {
            LogUtils.debug(TAG, "onDownloadedSizeChange: %d, %d, %d", size, downloaded, completed);
            // A zero total is skipped so there is no division by zero, and the first non-zero
            // total switches the bar from indeterminate to determinate. For downloaded 250 and
            // completed 1000, the ratio is 0.25 and the progress is set to 25.
            if (completed != 0) {
                if (progressBar.isIndeterminate()) {
                    progressBar.setIndeterminate(false);
                }
                final double percent = (double) downloaded / (double) completed;
                progressBar.setProgress((int) (percent * 100.0));
            }
        }
    }

    /**
     * Singular utility to bundle asynchronous {@link android.view.View} update requests.
     */
    private final class ViewUpdater extends PendingIdTracker {

        public void setAttachment(final EventAttachment attachment) {
            AttachmentView.this.attachment = attachment;
            markDone(60);
        }

        public void setDisplayColour(final int displayColor) {
            AttachmentView.this.displayColour = displayColor;
            markDone(5);
        }

        @Override
        protected List<Integer> createPendingIds() {
            // Three ids, one per setter: setAttachment marks 60, setDisplayColour marks 5 and
            // setMessagingService marks 1000. Adding another setter needs a new id here and a
            // matching markDone.
            return Arrays.asList(5, 60, 1000);
        }

        @Override
        protected void onComplete() {
            // Reads the values from all three setters and calls the downloader that bind creates,
            // so it depends on bind, setDisplayColour and setMessagingService all having run.
            AttachmentView.this.titleView.setText(attachment.name);
            AttachmentView.this.subtitleView.setText(sizeText);
            AttachmentView.this.titleView.setTextColor(displayColour);
            AttachmentView.this.icon.bindAttachment(attachment, thumbnail);
            AttachmentView.this.progressBar.getProgressDrawable().setColorFilter(displayColour,
                    PorterDuff.Mode.SRC_IN);
            AttachmentView.this.progressBar.getIndeterminateDrawable().setColorFilter(displayColour,
                    PorterDuff.Mode.SRC_IN);
            AttachmentView.this.remoteIcon.setColorFilter(displayColour);
            // A non-zero stored state goes through the same mapping DownloadListener uses for
            // provider updates; zero shows the attachment as remote.
            final int status = attachment.state;
            if (status != 0) {
                downloader.onStateChanged(0, status);
            } else {
                AttachmentView.this.setState(STATE_READY_REMOTE);
            }
        }

        public void setMessagingService(final MessagingServiceWrapper messagingService) {
            AttachmentView.this.messagingService = messagingService;
            markDone(1000);
        }
    }
}
