package com.garrobex.widget.tags.internal.contacts;

import com.garrobex.widget.tags.contact.Contact;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A list class that will interact with ContactDataItem semantics
 *
 * @param <E> the type of the contact items
 */
@SuppressWarnings("unused")
public class ContactList<E extends Contact.ContactDataItem> extends ArrayList<E> {

  /**
   * May be null, in which case attaching and detaching do nothing.
   */
  private final Contact.ContactDataItem.ContactDataItemListener observer;

  /**
   * Each mutating override routes through attach or detach, so every element held has the observer
   * and every element dropped loses it.
   */
  @Override
  public void add(int index, E contact) {
    insertContact(index, contact);
  }

  @Override
  public boolean add(E contact) {
    return addContact(contact);
  }

  @Override
  public E remove(int index) {
    return removeContactAt(index);
  }

  @Override
  public E set(int index, E contact) {
    return setContact(index, contact);
  }

  public ContactList(Contact.ContactDataItem.ContactDataItemListener observer) {
    this.observer = observer;
  }

  public boolean addContact(E contact) {
    boolean added = super.add(contact);
    attachContact(contact);
    return added;
  }

  public void insertContact(int index, E contact) {
    super.add(index, contact);
    attachContact(contact);
  }

  /**
   * Calls {@link ArrayList#addAll(Collection)} and attaches the observer to each of the contacts in the
   * collection.
   *
   * @param collection contains the contacts to add
   * @return added successfully
   */
  @Override
  public boolean addAll(Collection<? extends E> collection) {
    boolean added = super.addAll(collection);
    // Attaches every element of the collection whatever super returned; super returns false only
    // for an empty collection.
    for (E contact : collection) {
      attachContact(contact);
    }
    return added;
  }

  /**
   * Calls addAll(int, Collection) and attaches the observer to each of the contacts in the
   * collection.
   *
   * @param collection contains the contacts to add
   * @return added successfully
   */
  @Override
  public boolean addAll(int i, Collection<? extends E> collection) {
    boolean added = super.addAll(i, collection);
    for (E contact : collection) {
      attachContact(contact);
    }
    return added;
  }

  @Override
  public void clear() {
    // Detach before clearing, since the elements are unreachable afterwards.
    for (E contact : this) {
      detachContact(contact);
    }
    super.clear();
  }

  public E removeContactAt(int index) {
    E removed = super.remove(index);
    detachContact(removed);
    return removed;
  }

  /**
   * Removes the contact from the list and detaches it
   *
   * @param contact the contact to remove from the list
   * @return whether the contact was found and removed
   */
  @Override
  public boolean remove(Object contact) {
    //Look up the element first so that the removed instance can be detached.
    int index = indexOf(contact);
    if (index < 0) {
      return false;
    } else {
      // The stored instance, which may differ from an equal argument, is the one that gets
      // detached.
      E removed = get(index);
      boolean wasRemoved = super.remove(contact);
      if (wasRemoved) {
        detachContact(removed);
      }
      return wasRemoved;
    }
  }

  /**
   * Removes all contacts in this range and and detaches them
   *
   * @param start the start of the range
   * @param end   the end of the range, exclusive
   */
  @Override
  protected void removeRange(int start, int end) {
    //We need to save a reference to the removed contacts so that
    //we can detach the listeners.
    List<E> removedContacts = new ArrayList<>(subList(start, end));
    // subList is a view, so the copy above must be taken before the range is removed.
    super.removeRange(start, end);
    //Now detach each removed element
    for (E removed : removedContacts) {
      detachContact(removed);
    }
  }

  public E setContact(int index, E contact) {
    // Detach comes before attach, so setting the same instance again leaves it attached.
    E oldContact = super.set(index, contact);
    detachContact(oldContact);
    attachContact(contact);
    return oldContact;
  }

  /**
   * Detaches the contacts of this list that are in the collection and then calls
   * super.removeAll.
   *
   * @param collection of objects to match for the contacts remove from list
   * @return whether the contact collection was removed
   */
  @Override
  public boolean removeAll(Collection<?> collection) {
    //we are going to detach all contacts in list that will be removed by super
    //first we iterate across the list and call detach contacts that match on collection
    for (E contact : this) {
      //we need to detach the event handler from any contacts that will be removed
      if (collection.contains(contact)) {
        detachContact(contact);
      }
    }
    return super.removeAll(collection);
  }

  /**
   * Detaches all the contacts that is not in the collection
   *
   * @param collection of objects that tells this list whether to keep the contact or not
   * @return whether the collection was modified
   */
  @Override
  public boolean retainAll(Collection<?> collection) {
    //we are going to detach all contacts in list that will be removed by super
    //So we call detachContact on each contact that do not exist in the collection
    for (E contact : this) {
      if (!collection.contains(contact)) {
        detachContact(contact);
      }
    }
    return super.retainAll(collection);
  }

  void detachContact(Contact.ContactDataItem contact) {
    if (observer != null && contact != null) {
      contact.removeListener(observer);
    }
  }

  /**
   * Null contacts are skipped here and in detachContact, so nulls may be stored in the list.
   */
  void attachContact(Contact.ContactDataItem contact) {
    if (observer != null && contact != null) {
      contact.addListener(observer);
    }
  }
}
