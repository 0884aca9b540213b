package com.garrobex.common.ui.participanttags;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.garrobex.common.ui.UiResources;
import com.garrobex.common.utils.Logger;

/**
 * A dialog that shows the details associated with a particular {@link TagEntity}.
 */
public class TagDetailsFragment extends DialogFragment {

  /**
   * Tag used only for log output; the fragment manager tag is the separate constant below.
   */
  private static final String TAG = "TagDetailsFragment";

  /**
   * Only one details dialog is found and reused per fragment manager, because every show call adds
   * it under this tag.
   */
  private static final String TAG_DETAILS_FRAGMENT_TAG = "TagDetailsFragment";

  /**
   * Shared by every instance. Replacing it through show changes the layout and ids used by any
   * dialog whose view is created afterwards, including one recreated after a configuration change.
   */
  private static TagDetailsStyle style = new TagDetailsStyle() {

    @Override
    public int getLayoutResource() {
      return UiResources.layout.commonui_participanttags_legacy_tag_details_fragment;
    }

    @Override
    public int getCardContainerId() {
      return UiResources.id.legacy_tag_details_fragment_card_container;
    }

    @Override
    public int getCardTouchSinkId() {
      return UiResources.id.legacy_tag_details_fragment_card_touch_sink;
    }

    @Override
    public int getCardTitleId() {
      return UiResources.id.legacy_tag_details_fragment_card_title;
    }

    @Override
    public int getCardEmailId() {
      return UiResources.id.legacy_tag_details_fragment_card_email;
    }

    @Override
    public int getCardPhotoId() {
      return UiResources.id.legacy_tag_details_fragment_card_photo;
    }

    @Override
    public BitmapDrawable loadPhoto(Context context, Uri photoUri) {
      Resources resources = context.getResources();
      // The pixel dimension is truncated, for example 40.7 px becomes a 40 px photo.
      int dimension = (int) resources.getDimension(
          UiResources.dimen.commonui_participanttags_legacy_tag_details_fragment_card_photo_dimension);
      Bitmap photoBitmap = BitmapLoader.loadPhotoBitmap(context, photoUri, dimension);
      return BitmapLoader.makeCircularDrawable(context, photoBitmap, true);
    }

    @Override
    public int getPrimaryActionButtonId() {
      return UiResources.id.legacy_tag_details_fragment_primary_action_button;
    }

    @Override
    public int getSecondaryActionButtonId() {
      return UiResources.id.legacy_tag_details_fragment_secondary_action_button;
    }

    @Override
    public String getPrimaryActionLabel(Context context, TagEntity tagEntity) {
      return context.getString(
          UiResources.string.commonui_participanttags_legacy_tag_details_fragment_view_action_label);
    }

    @Override
    public int getPrimaryActionIconResId() {
      return UiResources.drawable.commonui_ic_person_black_24dp;
    }

    @Override
    public String getAddActionLabel(Context context, TagEntity tagEntity) {
      return context.getString(
          UiResources.string.commonui_participanttags_legacy_tag_details_fragment_add_action_label);
    }

    @Override
    public int getAddActionIconResId() {
      return UiResources.drawable.commonui_ic_person_add_black_24dp;
    }

    @Override
    public String getEmailActionLabel(Context context, TagEntity tagEntity) {
      // Passing true blanks calendar group addresses, so this label is empty and the email button
      // is hidden for them.
      String email = tagEntity.getDisplayEmail(true);
      String emailActionLabel = null;
      if (!TextUtils.isEmpty(email)) {
        emailActionLabel = context.getString(
            UiResources.string.commonui_participanttags_legacy_tag_details_fragment_email_action_label,
            email);
      } else {
        emailActionLabel = "";
      }
      return emailActionLabel;
    }

    @Override
    public int getEmailActionIconResId() {
      return UiResources.drawable.commonui_ic_email_black_24dp;
    }
  };

  protected TagEntity tagEntity;

  protected Integer themeColour;

  /**
   * A flag indicating whether or not there is a pending request to dismiss the dialog. This is
   * set when a request to dismiss the dialog is made when the fragment is not resumed.
   * The request to dismiss the dialog is then honoured when the fragment is resumed.
   */
  private boolean dismissPending;

  public static TagDetailsFragment show(FragmentManager fragmentManager, TagEntity tagEntity,
                                        Integer themeColour) {
    return show(fragmentManager, tagEntity, themeColour, null);
  }

  /**
   * Shows this fragment, reusing an instance already attached to the fragment manager if there
   * is one.
   * 
   * @param fragmentManager A fragment manager used to show this fragment.
   * @param tagEntity The recipient details to show.
   * @param themeColour The theme colour to apply, or {@code null} for none.
   * @param style The style, or {@code null} to keep the current style.
   * @return The fragment.
   */
  public static TagDetailsFragment show(FragmentManager fragmentManager, TagEntity tagEntity,
                                        Integer themeColour,
                                        TagDetailsStyle style) {
    // An attached instance is reused so repeated calls do not stack dialogs; its entity and colour
    // are overwritten below, and it is shown only if it is not already added.
    TagDetailsFragment fragment = findFragment(fragmentManager);
    if (fragment == null) {
      fragment = new TagDetailsFragment();
    }

    // A null style leaves the shared style from any earlier call in place.
    if (style != null) {
      TagDetailsFragment.style = style;
    }

    // Both fields must be set before show, since onCreateView reads them when the view is built.
    fragment.tagEntity = tagEntity;
    fragment.themeColour = themeColour;
    if (!fragment.isAdded()) {
      fragment.show(fragmentManager, TAG_DETAILS_FRAGMENT_TAG);
    }
    return fragment;
  }

  /**
   * Returns the active {@link TagDetailsFragment} instance currently attached to the given
   * fragment manager, or {@code null} if no instance could be found.
   * 
   * @param fragmentManager A fragment manager used to find this fragment.
   */
  public static TagDetailsFragment findFragment(FragmentManager fragmentManager) {
    TagDetailsFragment fragment = null;
    Fragment findFragmentByTag =
        fragmentManager.findFragmentByTag(TAG_DETAILS_FRAGMENT_TAG);
    if (findFragmentByTag instanceof TagDetailsFragment) {
      fragment = (TagDetailsFragment) findFragmentByTag;
    }
    return fragment;
  }

  /**
   * Loads the given drawable, casts it to a {@link BitmapDrawable}, applies the correct
   * density, and scales it to the correct size.
   * 
   * @param context The context.
   * @param actionIconDrawableResId The drawable resource identifier.
   * @return The scaled {@link Drawable}.
   */
  private static Drawable loadScaledActionIcon(Context context, int actionIconDrawableResId) {
    Resources resources = context.getResources();

    Drawable icon = android.support.v4.content.ContextCompat.getDrawable(context, actionIconDrawableResId);
    // The resource must decode to a BitmapDrawable; any other drawable type makes this cast throw
    // ClassCastException.
    Bitmap iconBitmap = ((BitmapDrawable) icon).getBitmap();

    float dimension = resources.getDimension(
        UiResources.dimen.commonui_participanttags_tag_details_fragment_action_icon_size);
    // With filtering off, the bitmap is scaled without smoothing. The size is truncated, for
    // example a 24dp icon at density 1.5 gives 36 px square.
    Bitmap largeIconBitmap = Bitmap.createScaledBitmap(iconBitmap, (int) dimension,
        (int) dimension, false);
    return new BitmapDrawable(resources, largeIconBitmap);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // On a fresh show the fields come from show instead. If no entity was saved, the Parcelable
    // constructor yields one with null text and -1 codes.
    if (savedInstanceState != null) {
      tagEntity =
          new TagEntity(savedInstanceState.getParcelable(
              TagEntity.TAG_ENTITY_STATE));
      // The key is checked because getInt would return 0, a real colour, where null (no theme
      // colour) is meant.
      if (savedInstanceState.containsKey(TagEntity.THEME_COLOUR_STATE)) {
        themeColour =
            savedInstanceState.getInt(TagEntity.THEME_COLOUR_STATE);
      }
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    super.onCreateView(inflater, container, savedInstanceState);

    Context context = inflater.getContext();

    int layoutResId = style.getLayoutResource();
    View view = inflater.inflate(layoutResId, container, false);

    // Customise the theme colour
    View cardContainer = view.findViewById(style.getCardContainerId());
    // With no theme colour, the layout's own background is kept.
    if (themeColour != null) {
      cardContainer.setBackgroundColor(themeColour);
    }

    // Populate the UI elements
    ((TextView) view.findViewById(style.getCardTitleId())).setText(
        tagEntity.getDisplayName());
    ((TextView) view.findViewById(style.getCardEmailId())).setText(
        tagEntity.getDisplayEmail(true));

    ImageView photoView = (ImageView) view.findViewById(style.getCardPhotoId());
    Uri photoUri = tagEntity.getPhotoUri();
    BitmapDrawable photoDrawable = style.loadPhoto(context, photoUri);
    photoView.setImageDrawable(photoDrawable);

    // Add actions
    int iconResId = -1;
    View.OnClickListener clickListener = null;
    View cardTouchSink = view.findViewById(style.getCardTouchSinkId());
    TextView primaryActionButton =
        (TextView) view.findViewById(style.getPrimaryActionButtonId());
    // An empty lookup key counts as no match. The button and the card touch sink share one
    // listener, so tapping anywhere on the card does the same as the button.
    if (tagEntity.hasContactLookupKey()) {
      // Matched contact, offer to view Contact card on contacts app.
      primaryActionButton.setText(style.getPrimaryActionLabel(context, tagEntity));
      iconResId = style.getPrimaryActionIconResId();
      clickListener = onContactClickListener;
      primaryActionButton.setOnClickListener(clickListener);
      cardTouchSink.setOnClickListener(clickListener);
    } else {
      // Unmatched contact, offer to add Contact card on contacts app.
      primaryActionButton.setText(style.getAddActionLabel(context, tagEntity));
      iconResId = style.getAddActionIconResId();
      clickListener = onAddContactClickListener;
      primaryActionButton.setOnClickListener(clickListener);
      cardTouchSink.setOnClickListener(clickListener);
    }
    // Both branches set iconResId, so the initial -1 never reaches loadScaledActionIcon.
    primaryActionButton.setCompoundDrawablesWithIntrinsicBounds(
        loadScaledActionIcon(context, iconResId),
        null, null, null);

    TextView secondaryActionButton =
        (TextView) view.findViewById(style.getSecondaryActionButtonId());
    String emailActionLabel = style.getEmailActionLabel(context, tagEntity);
    // An empty label means no usable address; the button is removed from the layout rather than
    // left blank.
    if (!TextUtils.isEmpty(emailActionLabel)) {
      secondaryActionButton.setText(emailActionLabel);
      secondaryActionButton.setCompoundDrawablesWithIntrinsicBounds(
          loadScaledActionIcon(context, style.getEmailActionIconResId()),
          null, null, null);
      secondaryActionButton.setOnClickListener(onEmailClickListener);
    } else {
      secondaryActionButton.setVisibility(View.GONE);
    }
    return view;
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    Dialog dialog = super.onCreateDialog(savedInstanceState);
    // Turn off the default dialog title
    dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
    return dialog;
  }

  @Override
  public void onResume() {
    super.onResume();
    // Honour a dismiss request that was made while the fragment was not resumed.
    if (dismissPending) {
      dismissPending = false;
      // Calls super directly because the fragment is now resumed and the pending check in dismiss
      // is not needed.
      super.dismiss();
    }
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // State is written only while the dialog is visible; otherwise onCreate restores an entity
    // with null text and -1 codes.
    if (isVisible()) {
      outState.putParcelable(TagEntity.TAG_ENTITY_STATE, tagEntity.onSaveInstanceState());
      if (themeColour != null) {
        outState.putInt(TagEntity.THEME_COLOUR_STATE, themeColour);
      }
    }
  }

  @Override
  public void dismiss() {
    // A dismiss made while paused is deferred to onResume instead of committing a fragment
    // transaction while the fragment is not resumed.
    if (isResumed()) {
      // onResume has already run. ok to dismiss
      super.dismiss();
    } else {
      // The fragment is not resumed, the dismiss request is pending
      dismissPending = true;
    }
  }

  /**
   * A listener for when the user clicks on the contact or contact summary view.
   */
  private final View.OnClickListener onContactClickListener = new View.OnClickListener() {

    @Override
    public void onClick(View view) {
      // View Contact
      Uri contactUri =
          Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI,
              tagEntity.getContactLookupKey());
      Intent intent = new Intent(Intent.ACTION_VIEW, contactUri);

      // The activity is used as the context both to start the contacts app and to show the toast.
      Context context = getActivity();
      try {
        context.startActivity(intent);
      } catch (ActivityNotFoundException anfe) {
        Logger.log(TAG, "No contact application is available");
        Toast.makeText(context,
            UiResources.string.commonui_participanttags_tag_details_fragment_no_contacts_app_warning,
            Toast.LENGTH_SHORT).show();
      }
    }
  };

  /**
   * A listener for when the user clicks on the email button.
   */
  private final View.OnClickListener onEmailClickListener = new View.OnClickListener() {

    @Override
    public void onClick(View view) {
      // Unlike the label, the raw address is used here, so a calendar group address is not
      // blanked.
      Uri emailUri = Uri.parse("mailto:" + tagEntity.getDisplayEmail(false));
      Intent intent = new Intent(Intent.ACTION_SENDTO, emailUri);

      Context context = getActivity();
      try {
        context.startActivity(intent);
      } catch (ActivityNotFoundException anfe) {
        Logger.log(TAG, "No email application is available");
        Toast.makeText(context,
            UiResources.string.commonui_participanttags_tag_details_fragment_no_email_app_warning,
            Toast.LENGTH_SHORT).show();
      }
    }
  };

  /**
   * A listener for when the user clicks on the add contact button.
   */
  private final View.OnClickListener onAddContactClickListener = new View.OnClickListener() {

    @Override
    public void onClick(View view) {
      // Add a new Contact
      Intent intent = new Intent(Intent.ACTION_INSERT);
      intent.setType(ContactsContract.Contacts.CONTENT_TYPE);
      intent.putExtra(ContactsContract.Intents.Insert.NAME, tagEntity.getDisplayName());
      // The raw address is used so the new contact gets the full email even when the display form
      // would be blank.
      intent.putExtra(ContactsContract.Intents.Insert.EMAIL, tagEntity.getDisplayEmail(false));

      Context context = getActivity();
      try {
        context.startActivity(intent);
      } catch (ActivityNotFoundException anfe) {
        Logger.log(TAG, "No contact application is available");
        Toast.makeText(context,
            UiResources.string.commonui_participanttags_tag_details_fragment_no_contacts_app_warning,
            Toast.LENGTH_SHORT).show();
      }
    }
  };

  public interface TagDetailsStyle {

    int getLayoutResource();

    int getCardContainerId();

    int getCardTouchSinkId();

    int getCardTitleId();

    int getCardEmailId();

    int getCardPhotoId();

    BitmapDrawable loadPhoto(Context context, Uri photoUri);

    int getPrimaryActionButtonId();

    int getSecondaryActionButtonId();

    String getPrimaryActionLabel(Context context, TagEntity tagEntity);

    int getPrimaryActionIconResId();

    String getAddActionLabel(Context context, TagEntity tagEntity);

    int getAddActionIconResId();

    String getEmailActionLabel(Context context, TagEntity tagEntity);

    int getEmailActionIconResId();
  }
}
