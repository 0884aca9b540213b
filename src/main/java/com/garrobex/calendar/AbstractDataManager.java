/*
 * Keeps a Bundle of keyed values for a UI component, records which keys change, and passes those
 * changes to onDataReady callbacks across parent and child managers. Each typed setter goes
 * through recordIfChanged, which adds the key to changedKeys only when the stored value differs,
 * and then writes the Bundle and updates the compound rules. A manager built with a parent
 * registers itself as that parent's child and copies its rules into the parent, so writes on
 * either side can complete them. refresh later delivers the collected keys to the parent, the
 * siblings, this manager and its children, and then clears them.
 */
package com.garrobex.calendar;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;

import com.garrobex.common.ui.util.Preconditions;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A simple data manager that holds data requested by the UI layer(Activity,
 * Fragment, etc), and hides the details of data access.
 */
public abstract class AbstractDataManager {
	private static final String LOG_TAG = "AbstractDataManager";

	/**
	 * Null at the root. refresh reads the parent's changedKeys and managedKeys and calls its
	 * onDataReady.
	 */
	private final AbstractDataManager parent;
	/**
	 * Filled by each child's constructor. refresh walks it to send this manager's changes to its
	 * children, or, when called from a child, to that child's siblings.
	 */
	private final List<AbstractDataManager> childManagers = new ArrayList<AbstractDataManager>();

	private final Bundle data;
	/**
	 * Copy of the constructor's key list. Only forced refreshes use it, to build the key set
	 * passed to onDataReady.
	 */
	private final Set<String> managedKeys;
	/**
	 * Keys changed since the last refresh. Parent and child managers read and clear each other's
	 * sets directly.
	 */
	protected final Set<String> changedKeys = new HashSet<String>();
	private final List<CompoundRule> compoundRules = new ArrayList<CompoundRule>();
	/**
	 * Set while a refresh runs, so a nested refresh on the same manager is logged and returns
	 * false instead of recursing.
	 */
	private boolean refreshing;

	public static interface RuleListener {
		public void onRuleSatisfied();
	}

	/**
	 * Fires its listener once every key in ruleKeys has been written or was already present.
	 * pendingKeys only shrinks and is never refilled.
	 */
	public static class CompoundRule {
		private final List<String> pendingKeys = new ArrayList<String>();
		public final RuleListener listener;
		private final List<String> ruleKeys;

		public CompoundRule(final List<String> keys, final RuleListener listener) {
			this.listener = listener;
			this.ruleKeys = keys;
			pendingKeys.addAll(keys);
		}

		public boolean isSatisfied() {
			return pendingKeys.isEmpty();
		}
	}

	/**
	 * Returns a new list holding the elements of every given list in order, and leaves the inputs
	 * unchanged.
	 */
	@SafeVarargs
	public static <T> List<T> concat(final List<T>... lists) {
		final List<T> result = new ArrayList<T>();
		return concat(result, lists);
	}

	/**
	 * Unlike the overload above, this appends into firstList itself and returns that same list, so
	 * the caller's list is modified.
	 */
	@SafeVarargs
	public static <T> List<T> concat(final List<T> firstList, final List<T>... otherLists) {
		Preconditions.checkNotNull(firstList);
		Preconditions.checkNotNull(otherLists);
		for (final List<T> list : otherLists) {
			firstList.addAll(list);
		}
		return firstList;
	}

	public AbstractDataManager(Context context, List<String> currentKeys, AbstractDataManager parent) {
		Preconditions.checkNotNull(currentKeys);

		// createData runs from the superclass constructor, so subclass fields are not yet
		// initialised when it is called. It must not return null.
		data = createData(context);
		Preconditions.checkNotNull(data);

		// Every initial key counts as changed, so the first refresh delivers the whole starting
		// data set.
		changedKeys.addAll(data.keySet());

		this.managedKeys = new HashSet<String>(currentKeys);

		// First, create compound rule of this manager, the rules belong to
		// parent manager if this manager is not at the root in the hierarchy
		final List<CompoundRule> mRules = createCompoundRules();
		if (mRules != null) {
			compoundRules.addAll(mRules);
		}

		this.parent = parent;

		// Second, register with the parent if it exists and share the rules with it
		if (this.parent != null) {
			this.parent.childManagers.add( this);
			if(!this.compoundRules.isEmpty()) {
				// Sharing the same rule objects lets the parent's setters also remove pending keys
				// from the child's rules.
				this.parent.compoundRules.addAll(this.compoundRules);
			}
		}

		LogUtils.debug(LOG_TAG, "Created Data (%s) with %d managed keys, %d compound rules", this.getClass().getName(), currentKeys.size(), this.compoundRules.size());

		// Keys already present in this manager's or the parent's data count as delivered. A rule
		// whose keys are all present fires here, during construction, before the subclass
		// constructor body runs.
		for (final CompoundRule rule : this.compoundRules) {
			rule.pendingKeys.removeAll(this.data.keySet());
			if( this.parent != null) {
				rule.pendingKeys.removeAll(this.parent.data.keySet());
			}

			if (rule.isSatisfied()) {
				rule.listener.onRuleSatisfied();
			}
		}
	}

	public boolean refresh() {
		return refreshInternal(false);
	}

	protected abstract void onDataReady(final Set<String> requestedKeys);

	/**
	 * Example: the parent sets "date", so parent.changedKeys is {date}. Child A.refresh() sees the
	 * pending change and adds date to its own set. It then calls parent.onDataReady({date}), gives
	 * each sibling its own keys plus date and clears them, and clears the parent's set. Next it
	 * calls A.onDataReady and then A's children, and returns true. The sets passed to onDataReady
	 * are cleared afterwards, so an implementation must copy any set it keeps.
	 */
	public boolean refreshInternal( boolean forceParentOnly) {
		boolean rc = false;

		LogUtils.debug(LOG_TAG, "(%s) refresh forceParentOnly=%b", this.getClass().getName(), forceParentOnly);

		if (refreshing) {
			LogUtils.error(LOG_TAG, "caught a refresh() loop: did you call refresh() internally in a DataManager family?");
		} else {
			refreshing = true;
			if (forceParentOnly || hasPendingChanges()) {
				boolean hasParent = parent != null;
				Set<String> parentChangedKeys = null;
				boolean parentChanged = parent != null ? !(parentChangedKeys=parent.changedKeys).isEmpty() : false;

				LogUtils.debug(LOG_TAG, "(%s) hasParent=%b, parentChanged=%b", this.getClass().getName(), hasParent, parentChanged);

				if( parentChanged) {
					LogUtils.debug(LOG_TAG, "(%s) refresh() detected parent change siblingCount=%d", this.getClass().getName(), parent.childManagers.size());
					changedKeys.addAll(parentChangedKeys);
				}

				// For a forced refresh, the key set starts from the parent's managed keys. It then
				// gains this manager's managed keys and each child's changed keys in turn, so
				// later children also receive earlier children's keys.
				Set<String> cummulativeKeys = forceParentOnly && hasParent ? new HashSet<String>(parent.managedKeys) : new HashSet<String>();

				if( !forceParentOnly && hasParent && parentChanged) {
					LogUtils.debug(LOG_TAG, "(%s) refresh() calling parent's onDataReady", this.getClass().getName());
					parent.onDataReady(parentChangedKeys);

					for( AbstractDataManager siblingManager : parent.childManagers) {
						if( siblingManager != this) {
							LogUtils.debug(LOG_TAG, "(%s) refresh() calling sibling's (%s) onDataReady", this.getClass().getName(), siblingManager.getClass().getName());

							Set<String> localChangedKeys = siblingManager.changedKeys;
							localChangedKeys.addAll(parentChangedKeys);

							siblingManager.onDataReady(localChangedKeys);

							localChangedKeys.clear();
						}
					}
					parentChangedKeys.clear();
				}

				LogUtils.debug(LOG_TAG, "(%s) refresh() calling self onDataReady", this.getClass().getName());

				if( forceParentOnly) {
					cummulativeKeys.addAll(this.managedKeys);
					onDataReady(cummulativeKeys);
				} else {
					onDataReady(changedKeys);
				}

				for( AbstractDataManager childManager : childManagers) {
					LogUtils.debug(LOG_TAG, "(%s) refresh() calling child's (%s) onDataReady", this.getClass().getName(), childManager.getClass().getName());
					Set<String> childChangedKeys = childManager.changedKeys;
					// Children inherit this manager's changes, including any parent keys merged in
					// above.
					childChangedKeys.addAll(changedKeys);

					if( forceParentOnly) {
						cummulativeKeys.addAll(childChangedKeys);
						childManager.onDataReady(cummulativeKeys);
					} else {
						childManager.onDataReady(childChangedKeys);
					}

					childChangedKeys.clear();
				}

				changedKeys.clear();
				refreshing = false;
				rc = true;
			} else {
				refreshing = false;
				LogUtils.debug(LOG_TAG, "(%s) refresh() called with no pending change, quit", this.getClass().getName());
			}
		}
		return rc;
	}

	protected abstract Bundle createData(Context context);

	public void setInt(final String key, final int value) {
		beforeAccess(key);
		if (recordIfChanged(key, value)) {
			data.putInt(key, value);
			notifyCompoundRules(key);
		}
	}

	public void setIntArray(final String key, final int[] value) {
		beforeAccess(key);
		if (recordIfChanged(key, value)) {
			data.putIntArray(key, value);
			notifyCompoundRules(key);
		}
	}

	public void setString(final String key, final String value) {
		beforeAccess(key);
		if (recordIfChanged(key, value)) {
			data.putString(key, value);
			notifyCompoundRules(key);
		}
	}

	public void setBoolean(final String key, final boolean value) {
		beforeAccess(key);
		if (recordIfChanged(key, value)) {
			data.putBoolean(key, value);
			notifyCompoundRules(key);
		}
	}

	public void setFloat(final String key, final float value) {
		beforeAccess(key);
		if (recordIfChanged(key, value)) {
			data.putFloat(key, value);
			notifyCompoundRules(key);
		}
	}

	public void setLong(final String key, final long value) {
		beforeAccess(key);
		if (recordIfChanged(key, value)) {
			data.putLong(key, value);
			notifyCompoundRules(key);
		}
	}

	public void setParcelable(final String key, final Parcelable value) {
		beforeAccess(key);
		if (recordIfChanged(key, value)) {
			data.putParcelable(key, value);
			notifyCompoundRules(key);
		}
	}

	public void setParcelableList(final String key, final ArrayList<? extends Parcelable> list) {
		beforeAccess(key);
		if (recordIfChanged(key, list)) {
			data.putParcelableArrayList(key, list);
			notifyCompoundRules(key);
		}
	}

	public int getInt(final String key) {
		beforeAccess(key);
		return data.getInt(key);
	}

	public int[] getIntArray(final String key) {
		beforeAccess(key);
		return data.getIntArray(key);
	}

	public String getString(final String key) {
		beforeAccess(key);
		return data.getString(key);
	}

	public boolean getBoolean(final String key) {
		beforeAccess(key);
		return data.getBoolean(key);
	}

	public float getFloat(final String key) {
		beforeAccess(key);
		return data.getFloat(key);
	}

	public Parcelable getParcelable(final String key) {
		return data.getParcelable(key);
	}

	/**
	 * Returns the live Bundle. Writing to it directly skips change tracking and rule notification.
	 */
	public Bundle getData() {
		return data;
	}

	protected void beforeAccess(final String key) {
	}

	/**
	 * Compares with the stored value through equals, so setting the same int again is ignored. An
	 * int[] is compared by identity, so a new array always counts as changed, and a missing or
	 * null stored value also always counts as changed.
	 */
	protected boolean recordIfChanged(final String key, final Object value) {
		final Object originalValue = data.get(key);
		boolean changed = false;
		if (originalValue == null || !originalValue.equals(value)) {
			changedKeys.add(key);
			changed = true;
		}
		return changed;
	}

	public boolean hasPendingChanges() {
		// Also true when only the parent has changed, so a child's refresh picks up its parent's
		// writes.
		return !changedKeys.isEmpty() || parent != null && !parent.changedKeys.isEmpty();
	}

	public boolean hasKey(String key) {
		return data.containsKey(key);
	}

	/**
	 * A rule fires when the changed key is one of its own and nothing is pending. Once satisfied,
	 * it fires again on each later change to any of its keys.
	 */
	protected void notifyCompoundRules(final String changedKey) {
		if (!compoundRules.isEmpty()) {
			for (CompoundRule rule : compoundRules) {
				rule.pendingKeys.remove(changedKey);
				if (rule.ruleKeys.contains(changedKey) && rule.isSatisfied()) {
					rule.listener.onRuleSatisfied();
				}
			}
		}
	}

	protected abstract List<CompoundRule> createCompoundRules();
}
