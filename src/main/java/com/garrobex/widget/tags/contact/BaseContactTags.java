package com.garrobex.widget.tags.contact;

import android.content.Context;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.ListAdapter;

import com.garrobex.profile.ProfileManager;
import com.garrobex.profile.ProfileValue;
import com.garrobex.widget.tags.BaseTags;
import com.garrobex.widget.tags.TagResources;
import com.garrobex.widget.tags.contact.remotesearch.RemoteSearchData;
import com.garrobex.widget.tags.internal.ProfileGateway;
import com.garrobex.widget.tags.internal.activity.ActivityHelper;
import com.garrobex.widget.tags.internal.contacts.ContactDetailsTask;
import com.garrobex.widget.tags.internal.contacts.ContactsHelper;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Base class for contact tag views.
 */
public abstract class BaseContactTags<T extends Contact> extends BaseTags<T> {

  /**
   * MIME types handed to the contact picker; null until a subclass calls setMimeTypes.
   */
  private String[] mimeTypes;
  private ContactsHelper contactsHelper;
  private ContactCompletionsAdapter contactCompletionsAdapter;
  /**
   * Created on the first attach and then reused, so later attach/detach cycles register and
   * unregister the same instance.
   */
  private BaseContactTags<T>.ContactsObserver contactsObserver = null;
  /**
   * Tracks whether the observer is registered, so attach registers only once and detach
   * unregisters only what was registered.
   */
  private boolean observingContacts = false;
  private ActivityHelper activityHelper;
  private ImageButton addContactButton;
  /**
   * -1 means no account has been set; because setAccountId acts only on a change, calling it with
   * -1 first does nothing.
   */
  private long accountId = -1;
  private ProfileValue profileValue;

  /**
   * Applies loaded details to the current tag values, matching them by lookup key.
   */
  private final ContactDetailsTask.ContactDetailsListener detailsCallback = new ContactDetailsTask.ContactDetailsListener() {

    @Override
    public void onContactDetailsLoaded(Map<String, Contact.ContactDetails> details) {
      Collection<String> keys = details.keySet();
      List<Contact> changed = new ArrayList<Contact>();
      // Walks the tags present when the results arrive, so tags removed during the lookup are
      // skipped and keys with no matching tag are ignored.
      for (T contact : getUnsortedTagValues()) {
        String key = contact.getLookupKey();
        if (keys.contains(key)) {
          // A key can map to null; a null detail passes the check below and is still handed to
          // setDetailsOrNew.
          Contact.ContactDetails detail = details.get(key);
          // Details are only applied when their source differs from the contact's current source.
          if (detail == null || TextUtils.isEmpty(detail.getSource()) || !detail.getSource().equals(contact.getSource())) {
            contact.setDetailsOrNew(detail);
            // Only contacts that end up with no lookup key after the update are reported as
            // changed.
            if (!contact.hasLookupKey()) {
              changed.add(contact);
            }
          }
        }
      }
      // Subclasses are never called with an empty collection.
      if (!changed.isEmpty()) {
        onContactsChanged(changed);
      }
    }
  };

  /**
   * Constructor.
   *
   * @param context     The context.
   * @param attrs       Set of attributes.
   * @param tagClass    The class to use for new tags.
   * @param valueClass  The class of the tag values.
   */
  public BaseContactTags(Context context, AttributeSet attrs, Class<? extends ContactTag> tagClass, Class<T> valueClass) {
    this(context, attrs, tagClass, valueClass, false);
  }

  /**
   * Constructor.
   *
   * @param context     The context.
   * @param attrs       Set of attributes.
   * @param tagClass    The class to use for new tags.
   * @param valueClass  The class of the tag values.
   * @param sortValues  True to sort tag values, false otherwise.
   */
  public BaseContactTags(Context context, AttributeSet attrs, Class<? extends ContactTag> tagClass, Class<T> valueClass, boolean sortValues) {
    // The contact tag view layout id goes into the defStyleAttr slot of the int constructor.
    this(context, attrs, TagResources.LayoutResources.tags_contact_tag_view, tagClass, valueClass, sortValues);
  }

  /**
   * Constructor.
   *
   * @param context         The context.
   * @param attrs           Set of attributes.
   * @param defStyleAttr    Default style attribute.
   * @param tagClass        The class to use for new tags.
   * @param valueClass      The class of the tag values.
   */
  public BaseContactTags(Context context, AttributeSet attrs, int defStyleAttr, Class<? extends ContactTag> tagClass, Class<T> valueClass) {
    this(context, attrs, defStyleAttr, tagClass, valueClass, false);
  }

  /**
   * Constructor.
   *
   * @param context         The context.
   * @param attrs           Set of attributes.
   * @param defStyleAttr    Default style attribute.
   * @param tagClass        The class to use for new tags.
   * @param valueClass      The class of the tag values.
   * @param sortValues      True to sort tag values, false otherwise.
   */
  public BaseContactTags(Context context, AttributeSet attrs, int defStyleAttr, Class<? extends ContactTag> tagClass, Class<T> valueClass, boolean sortValues) {
    super(context, attrs, defStyleAttr, tagClass, valueClass, sortValues);
    // Must be created before setCompletionsAdapter below, because the override passes this helper
    // to the adapter.
    this.contactsHelper = new ContactsHelper(context);
    setCompletionsAdapter(new ContactCompletionsAdapter(context));
    activityHelper = new ActivityHelper();
    // Picked contact URIs are resolved through findContact; URIs that resolve to null are dropped
    // without notice.
    activityHelper.setListener(new ActivityHelper.ResultCallback() {

      @SuppressWarnings({"unchecked", "rawtypes"})
      @Override
      public void deliverUris(Collection<Uri> uris) {
        // Add the picked contacts to the contact tags control
        Collection newContacts = new ArrayList<Contact>(uris.size());
        for (Uri uri : uris) {
          Contact contact = findContact(uri);
          if (contact != null) {
            newContacts.add(contact);
          }
        }
        addTagsInternal(newContacts);
      }
    });

    // Default to the current profile
    if (!isInEditMode()) {
      // Outside the layout editor the profile becomes the current one. In edit mode it stays null,
      // and onAttachedToWindow also skips edit mode, so the null is never dereferenced there.
      setProfileValue(null);
    }

    // The inflated layout must contain this button, because the next lines use it without a null
    // check.
    addContactButton = (ImageButton) findViewById(TagResources.IdResources.ctvAddContactButton);
    if (isDarkTheme()) {
      addContactButton.setImageResource(TagResources.DrawableResources.tags_ic_add_grey_18dp);
    }
    updateAddButton();
    addContactButton.setOnClickListener(new OnClickListener() {

      @Override
      public void onClick(View arg0) {
        // Opens the picker for the current profile and MIME types; the results come back through
        // deliverUris above.
        activityHelper.launch(getContext(),
            profileValue,
            true,
            true,
            mimeTypes);
      }
    });
  }

  /**
   * Only a ContactCompletionsAdapter or null is accepted. Any other type throws before super is
   * called, so the previous adapter stays in place. An accepted adapter shares this view's
   * contacts helper and theme.
   */
  @Override
  public <T extends ListAdapter & Filterable> void setCompletionsAdapter(T adapter) {
    if (adapter == null) {
      contactCompletionsAdapter = null;
    } else {
      if (adapter instanceof ContactCompletionsAdapter) {
        contactCompletionsAdapter = (ContactCompletionsAdapter) adapter;
        contactCompletionsAdapter.setContactsHelper(contactsHelper);
        contactCompletionsAdapter.setDarkTheme(isDarkTheme());
      } else {
        throw new InvalidParameterException("Completions Adapter must extend ContactCompletionsAdapter");
      }
    }

    super.setCompletionsAdapter(adapter);
  }

  /**
   * Register a listener for when contact's email addresses are external.
   *
   * @param listener    Listener to receive a callback when an email address is to be checked for externality.
   */
  public void setOnEmailAddressIsExternalListener(OnEmailAddressIsExternalListener listener) {
    contactsHelper.setOnEmailAddressIsExternalListener(listener);
  }

  /**
   * Returns true if the contact tags will try to get additional email addresses from the contacts data provider, if not specified.
   * @return Returns true if the contact tags will try to get additional email addresses from the contacts data provider, if not specified.
   */
  public boolean getSelectExtraEmailAddresses() {
    return contactsHelper.getSelectExtraEmailAddresses();
  }

  /**
   * Set this property to true to try to get additional email addresses from the contacts data provider, if not specified.
   * @param enabled   True to enable the behavior, false to disable it.
   */
  public void setSelectExtraEmailAddresses(boolean enabled) {
    contactsHelper.setSelectExtraEmailAddresses(enabled);
  }

  /**
   * Returns true if the contact tags will try to get additional phone numbers from the contacts data provider, if not specified.
   * @return Returns true if the contact tags will try to get additional phone numbers from the contacts data provider, if not specified.
   */
  public boolean getSelectExtraPhoneNumbers() {
    return contactsHelper.getSelectExtraPhoneNumbers();
  }

  /**
   * Set this property to true to try to get additional phone numbers from the contacts data provider.
   * @param enabled   True to enable the behavior, false to disable it.
   */
  public void setSelectExtraPhoneNumbers(boolean enabled) {
    contactsHelper.setSelectExtraPhoneNumbers(enabled);
  }

  /**
   * Get the MIME types we're showing in the picker.
   * @return Get the MIME types we're showing in the picker.
   */
  protected String[] getMimeTypes() {
    return mimeTypes;
  }

  /**
   * Set the MIME types we'll show in the picker.
   * @param mimeTypes   The desired MIME types.
   */
  protected void setMimeTypes(String[] mimeTypes) {
    this.mimeTypes = mimeTypes;
  }

  /**
   * Get the helper for finding and loading contacts.
   * @return Get the helper for finding and loading contacts.
   */
  protected ContactsHelper getContactsHelper() {
    return contactsHelper;
  }

  /**
   * Find a contact by Uri.
   * @param uri   Uri of the contact.
   * @return  The found contact, or null.
   */
  protected Contact findContact(Uri uri) {
    return contactsHelper.getContactByUri(uri);
  }

  /**
   * Update add button to reflect current state
   */
  void updateAddButton() {
    // Guarded because the button is assigned only partway through the constructor.
    if (addContactButton != null) {
      if (isReadOnly()) {
        addContactButton.setVisibility(View.GONE);
      } else {
        addContactButton.setVisibility(View.VISIBLE);
      }
    }
  }

  @Override
  public void setReadOnly(boolean value) {
    super.setReadOnly(value);
    updateAddButton();
  }

  /**
   * Sets the Account Id.  Tag values are automatically reloaded.
   *
   * @param id  The account Id.
   */
  public void setAccountId(long id) {
    // Does nothing when the id is unchanged, which avoids reloading the related tags.
    if (accountId != id) {
      accountId = id;
      contactsHelper.setAccountId(id);
      notifyRelatedTagsChanged();
    }
  }

  /**
   * Returns the target profile, typically {@link ProfileManager#getCurrentProfile(Context)}
   */
  public ProfileValue getProfileValue() {
    return profileValue;
  }

  /**
   * Sets the target profile.  A value of null indicates the current profile.  Tag values are reloaded.
   *
   * @param newProfileValue   The profile.
   */
  public void setProfileValue(ProfileValue newProfileValue) {
    // Null stands for the current profile, so after this call profileValue is never null.
    if (newProfileValue == null) {
      newProfileValue = ProfileManager.getCurrentProfile(getContext());
    }
    // equals is called on the new value because profileValue is still null on the first call. Tags
    // are reloaded and details requested only when the profile actually changes.
    if (!newProfileValue.equals(profileValue)) {
      profileValue = newProfileValue;
      contactsHelper.setProfileValue(profileValue);
      notifyRelatedTagsChanged();
      requestContactDetails();
    }
  }


  /**
   * Returns the Account Id.
   */
  public long getAccountId() {
    return accountId;
  }

  /**
   * Called when the host activity's configuration has changed due to configuration bits such as screen rotation or size change.
   */
  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);

    // A picker result still pending when the configuration changes is delivered now, under its own
    // UUID.
    if (activityHelper.isPending()) {
      activityHelper.deliverPendingResult(activityHelper.getUuid());
    }
  }

  /**
   * The state is wrapped in a Bundle. Super's state goes under one key, and the picker UUID goes
   * under another only while a result is pending.
   */
  @Override
  protected Parcelable onSaveInstanceState() {
    final Parcelable superState = super.onSaveInstanceState();
    final Bundle state = new Bundle();
    state.putParcelable("BaseContactTags:BaseTagsSavedState", superState);
    if (activityHelper.isPending()) {
      state.putString("BaseContactTags:ActivityHelperUUID", activityHelper.getUuid());
    }
    return state;
  }

  @Override
  protected void onRestoreInstanceState(Parcelable state) {
    // Assumes the Parcelable came from onSaveInstanceState above; any other type throws
    // ClassCastException.
    final Bundle bstate = (Bundle) state;
    final Parcelable superState = bstate.getParcelable("BaseContactTags:BaseTagsSavedState");

    // Restored values need the contacts helper again
    final Object[] values = getTagsFromState(superState).toArray();
    for(final Object o : values) {
      if(o instanceof Contact) {
        ((Contact)o).setContactsHelper(contactsHelper);
      } else if (o instanceof RemoteSearchData) {
        ((RemoteSearchData)o).setSearcher(contactsHelper);
      }
    }

    // Runs after the helper has been reattached, so super gets values that are already bound.
    super.onRestoreInstanceState(superState);

    // This key is present only if a picker result was pending at save time. The result is
    // delivered under the UUID saved with the state.
    final String oldPendingIntentKey = bstate.getString("BaseContactTags:ActivityHelperUUID");
    if (oldPendingIntentKey != null) {
      activityHelper.deliverPendingResult(oldPendingIntentKey);
    }
  }

  /**
   * Called from onAttachedToWindow, where getHandler returns the view's handler instead of null.
   */
  BaseContactTags<T>.ContactsObserver createContactsObserver() {
    return new ContactsObserver(getHandler());
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    // Skipped in the layout editor; the flag prevents registering twice.
    if (!isInEditMode() && !observingContacts) {
      if (contactsObserver == null) {
        contactsObserver = createContactsObserver();
      }
      // Needs a non-null profileValue, which the constructor guarantees outside edit mode.
      ProfileGateway.getInstance().registerObserver(getContext(), profileValue.serialNumber, ContactsContract.Contacts.CONTENT_URI, true, contactsObserver);
      observingContacts = true;

      // Contact changes made while detached were not observed, so details are refreshed on every
      // attach.
      requestContactDetails();
    }
  }

  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    if (observingContacts) {
      ProfileGateway.getInstance().unregisterObserver(getContext(), profileValue.serialNumber, contactsObserver);
      observingContacts = false;
    }
  }

  /**
   * Collects the distinct lookup keys of tags that are not directory contacts; the HashSet removes
   * duplicates. No lookup starts when there are no keys.
   */
  protected void requestContactDetails() {
    Set<String> lookupKeys = new HashSet<String>();
    for (T contact : getUnsortedTagValues()) {
      if (contact.hasLookupKey() && !contact.isDirectory()) {
        lookupKeys.add(contact.getLookupKey());
      }
    }
    if (!lookupKeys.isEmpty()) {
      contactsHelper.startContactLookup(lookupKeys, detailsCallback, true);
    }
  }

  /**
   * Called with a non-empty collection of contacts whose details were replaced and which no longer
   * have a lookup key.
   */
  protected abstract void onContactsChanged(Collection<Contact> changed);

  /**
   * Any change under the contacts URI starts a full detail lookup; the Uri is ignored.
   */
  class ContactsObserver extends ContentObserver {

    public ContactsObserver(Handler handler) {
      super(handler);
    }

    @Override
    public void onChange(boolean selfChange) {
      // Sends the older callback to the Uri overload so both paths start a lookup.
      onChange(selfChange, null);
    }

    @Override
    public void onChange(boolean selfChange, Uri uri) {
      requestContactDetails();
    }
  }

  /**
   * Decisions supplied by the host app, installed through setOnEmailAddressIsExternalListener.
   */
  public interface OnEmailAddressIsExternalListener {

    /**
     * Returns true if the tag should be shown as an external email address per the host application's logic.
     * Example Android implementation (where hostDomain is the host application's domain):
     *
     * return email.contains("@") && !(email.endsWith("@" + hostDomain) ||
     *                       email.endsWith(hostDomain) ||
     *                       email.endsWith("." + hostDomain));
     *
     * @param email           The email address that should be tested for externality.
     * @return                True if the tag should be shown as an external email address per the host application's logic.
     */
    public boolean isExternalEmailAddress(String email);

    /**
     * Return {@code true} if the tag for {@code rawPhoneNumber} should be shown as external.
     *
     * @param rawPhoneNumber A non-null String of the phone number that
     *                       is to be tested for externality. This String is
     *                       exactly what appears on the tag, no alterations.
     * @return {@code true} if the tag for {@code rawPhoneNumber} should be
     *         shown as external, and {@code false} otherwise.
     */
    public boolean isExternalPhoneNumber(String rawPhoneNumber);

    /**
     * Return {@code true} if the default email address of {@code contact} should
     * be swapped with {@code defaultEmail} and {@code false} otherwise.
     *
     * @param contact The Contact whose Email Addresses are being considered.
     * @param defaultEmail The EmailAddress that will be set as the contact's
     *                     default Email Address if this method evaluates to
     *                     {@code true}.
     * @return {@code true} if the default email address of {@code contact} should
     * be swapped with {@code defaultEmail} and {@code false} otherwise.
     */
    public boolean onEmailAddressSelected(Contact contact, Contact.EmailAddress defaultEmail);
  }
}
