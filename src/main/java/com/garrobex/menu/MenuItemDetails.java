/*
 * Describes one menu entry as a LabeledIntent plus display and launch settings, can launch it, and
 * can fold two entries with the same menu action into one. An item built without a source package
 * or label gets its label, icon, secondary label and shortcut lazily from
 * MenuServiceResourceCache, the first time a resource getter runs. mergeDetails turns two single
 * entries into a multi-intent entry that targets MultiIntentActivity and carries both entries in
 * an extra. Later merges append to that list or concatenate it with another. All state except the
 * listener dispatcher travels through a Parcel as one Bundle.
 */
package com.garrobex.menu;

import android.content.Context;
import android.content.Intent;
import android.content.pm.LabeledIntent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.garrobex.common.log.Logger;
import com.garrobex.intentrouter.IntentRouter;
import com.garrobex.menu.contract.MenuServiceResourceCache;
import com.garrobex.profile.ProfileManager;
import com.garrobex.profile.ProfileValue;

import java.util.ArrayList;
import java.util.List;

public class MenuItemDetails implements Parcelable {
 
	/**
	 * Holds the target intent together with source package, label and icon. Resolution replaces it
	 * with a new LabeledIntent rather than editing it.
	 */
	private LabeledIntent labeledIntent = null;
     /** The action ID for this menu item. */
	private int menuAction = 0;
	private int secondaryLabelResource = 0;
	private CharSequence secondaryLabel = null;
	private int showAsAction = 0;
	private int menuType = 1;

	private boolean startAsService = false;
	private char alphabeticShortcut = 0;
	/**
	 * Every instance starts with its own dispatcher, including instances built from a Parcel,
	 * because field initializers run before readFromParcel. The copy constructor replaces it with
	 * the source's dispatcher.
	 */
	private MenuItemClickDispatcher listeners = new MenuItemClickDispatcher();
	
	
	public MenuItemDetails(Intent intent, int action) {
		// An empty source package and a zero label leave the item blank, so
		// resolveFromInfrastructure later fills it from the cache keyed by action.
		labeledIntent = new LabeledIntent(intent, "", 0, 0);
		menuAction = action;
		profile = null;
	}
	
	public MenuItemDetails(Intent intent, int action, String sourcePackage, int labelResId, int iconResId) {
		labeledIntent = new LabeledIntent(intent, sourcePackage, labelResId, iconResId);
		menuAction = action;
		profile = null;
	}
	
	public MenuItemDetails(Intent intent, int action, String sourcePackage, CharSequence nonLocalizedLabel, int iconResId) {
		labeledIntent = new LabeledIntent(intent, sourcePackage, nonLocalizedLabel, iconResId);
		menuAction = action;
		profile = null;
	}
	
	protected MenuItemDetails(Parcel in) {
    	readFromParcel(in);
    }
	
	public MenuItemDetails(MenuItemDetails details) {
		// Chooses the LabeledIntent constructor that keeps whichever label form the source uses. A
		// copy of a blank item stays blank and resolves on its own later.
		if (details.getNonLocalizedLabel() == null) {
			labeledIntent = new LabeledIntent(details.labeledIntent, details.labeledIntent.getSourcePackage(), details.labeledIntent.getLabelResource(), details.labeledIntent.getIconResource());
		} else {
			labeledIntent = new LabeledIntent(details.labeledIntent, details.labeledIntent.getSourcePackage(), details.labeledIntent.getNonLocalizedLabel(), details.labeledIntent.getIconResource());
		}

		menuAction = details.menuAction;
		showAsAction = details.showAsAction;
		menuType = details.menuType;
		// The dispatcher is shared, not copied, so addListener on either object clears and
		// replaces the observers of both.
		listeners = details.listeners;
		startAsService = details.startAsService;
		alphabeticShortcut = details.alphabeticShortcut;
		profile = details.profile;
		secondaryLabel = details.secondaryLabel;
		secondaryLabelResource = details.secondaryLabelResource;
		doNotMerge = details.doNotMerge;
	}

	public boolean execute(Context context) {
    	boolean handled = false;
    	
    	if (null != labeledIntent) {
    		// Reports handled as soon as an intent exists, even if the launch below throws,
    		// because the exception is only logged.
    		handled = true;
    		try {
	        	// Service items go through IntentRouter, which itself chooses the profile or plain
	        	// path. Activities use the profile only when one is set. Each call gets a fresh
	        	// copy from getIntent.
	        	if (startAsService) {
		    		IntentRouter.route(context, profile, getIntent());
		        } else if (null == profile) {
		        	context.startActivity(getIntent());
		        } else {
		        	ProfileManager.startActivity(context, profile, getIntent());
		        }
    		} catch (Exception e) {
				Logger.error("MenuService", "failed to execute MenuItem", e);
			}
    	}
    	
    	return handled;
    }
    
    public int getShowAsAction() {
		return showAsAction;
	}

	public void setShowAsAction(int showAsAction) {
		this.showAsAction = showAsAction;
	}

	public boolean isStartAsService() {
		return startAsService;
	}

	public void setStartAsService(boolean startAsService) {
		this.startAsService = startAsService;
	}
	
	public char getAlphabeticShortcut() {
		return alphabeticShortcut;
	}

	public void setAlphabeticShortcut(char alphabeticShortcut) {
		// A '|' shortcut is stored as 0, the same value this class uses to clear the shortcut.
		if (alphabeticShortcut == '|') {
			this.alphabeticShortcut = 0;
		} else {
			this.alphabeticShortcut = alphabeticShortcut;
		}
	}
	
	public boolean isMultiIntent() {
		// A multi-intent entry is recognised only by this action string, which mergeDetails sets
		// on the intent it builds.
		return TextUtils.equals(labeledIntent.getAction(), "com.garrobex.menu.MultiIntent");
	}
	
	private ProfileValue profile = null;
	
	public void setProfile(ProfileValue profile) {
		this.profile = profile;
	}
	
	public ProfileValue getProfile() {
		// Returns what ProfileValue.fromSerialNumber gives for the stored serial number, not the
		// stored instance; null stays null.
		return (null == profile) ? null : ProfileValue.fromSerialNumber(profile.serialNumber);
	}


    public int getMenuAction() {
		return menuAction;
	}
    
    public Intent getIntent() {
    	return new Intent(labeledIntent);
    }
    
    public int getIconResource(Context context) {
    	// The resource getters resolve first, so blank items report the infrastructure's icon,
    	// label and package; getNonLocalizedLabel does not resolve.
    	resolveFromInfrastructure(context);
    	return labeledIntent.getIconResource();
    }
    
    public int getLabelResource(Context context) {
    	resolveFromInfrastructure(context);
    	return labeledIntent.getLabelResource();
    }
    
    public CharSequence getNonLocalizedLabel() {
    	return labeledIntent.getNonLocalizedLabel();
    }
    
    public String getSourcePackage(Context context) {
    	resolveFromInfrastructure(context);
    	return labeledIntent.getSourcePackage();
    }
    
    public Drawable loadIcon(Context context) {
    	resolveFromInfrastructure(context);
    	return labeledIntent.loadIcon(context.getPackageManager());
    }
    
    public CharSequence loadLabel(Context context) {
    	resolveFromInfrastructure(context);
    	return labeledIntent.loadLabel(context.getPackageManager());
    }

	private boolean doNotMerge = false;

	public boolean isDoNotMerge() {
		return doNotMerge;
	}
    
    private boolean isBlank(CharSequence cs) {
        // Null, empty and whitespace-only text count as blank; for example "  " is blank and "a"
        // is not.
        return null == cs || cs.toString().trim().length() == 0;
    }
    
    /** Fills in label, icon and shortcut from the infrastructure when the item has neither source package nor label. */
    private void resolveFromInfrastructure(Context context) {
    	// After the first pass the source package is the infrastructure package, so this test
    	// fails on every later call and the cache is consulted once per item.
    	if (isBlank(labeledIntent.getSourcePackage()) && isBlank(labeledIntent.getNonLocalizedLabel())) {
    		MenuServiceResourceCache cache = MenuServiceResourceCache.getInstance(context);
    		// Label and icon ids come from the cache by menuAction, and the package is set so
    		// loadLabel and loadIcon look those ids up in the infrastructure's resources.
    		labeledIntent = new LabeledIntent(labeledIntent, "com.garrobex.infrastructure", cache.getLabel(context, menuAction), cache.getIcon(context, menuAction));
    		secondaryLabelResource = cache.getSecondaryLabel(context, menuAction);
    		
    		// Translate shortcut
    		Resources res = null;
    		boolean failed = false;
    		// If the infrastructure's resources cannot be loaded, the shortcut is left as it was
    		// rather than cleared.
    		try {
    			res = context.getPackageManager().getResourcesForApplication("com.garrobex.infrastructure");
    		} catch (Exception e) {
    			failed = true;
    		}
    		
    		if (!failed && res != null) {
    			int shortcutRes = cache.getShortcut(context, menuAction);

    			// A positive resource id gives the first character of its text as the shortcut. A
    			// zero or negative id, or empty text, clears it.
    			if (shortcutRes > 0) {
    				CharSequence cs = res.getText(shortcutRes);
    				if (null != cs && cs.length() > 0) {
    					setAlphabeticShortcut(cs.charAt(0));
    				} else {
    					setAlphabeticShortcut((char) 0);
    				}
    			} else {
    				setAlphabeticShortcut((char) 0);
    			}
    		}
    	}
    }
    
    public interface MenuItemObserver {
    	
    }
    
    public void addListener(MenuItemObserver listener) {
    	// Because the list is cleared first, the item keeps only this observer plus any merged in
    	// later.
    	listeners.clearObservers();
    	listeners.addObserver(listener);
    }
    
    void mergeListeners(List<MenuItemObserver> toMerge) {
    	for (MenuItemObserver listener : toMerge) {
    		// contains compares with equals, so an observer already present is not added twice,
    		// and merging an item's own list into itself adds nothing.
    		if (!listeners.getObservers().contains(listener)) {
    			listeners.addObserver(listener);
    		}
    	}
    }
    
    public List<MenuItemObserver> getListeners() {
    	return listeners.getObservers();
    }
    
    public static MenuItemDetails merge(Context context, MenuItemDetails server1, MenuItemDetails details) {
    	// Passes a null sourcePackage, so mergeDetails derives the merged label from the two items
    	// themselves.
    	return mergeDetails(context, server1, details, null, 0, 0);
    }
    
    public static MenuItemDetails mergeDetails(Context context, MenuItemDetails server1, MenuItemDetails details, String sourcePackage, int labelResource, int iconResource) {
    	MenuItemDetails merged = null;
    	
    	// Items with different menu actions do not merge, and the result is then null.
    	if (server1.getMenuAction() == details.getMenuAction()) {
    		if (!server1.isMultiIntent() && !details.isMultiIntent()) {
    			// For two single items, a new intent aimed at MultiIntentActivity holds both
    			// originals in the multiselect extra. It is kept out of recents, since that
    			// activity only launches the entries and finishes.
    			Intent multi = new Intent("com.garrobex.menu.MultiIntent");
    			multi.setClass(context, MultiIntentActivity.class);
    			multi.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
    			
    			ArrayList<MenuItemDetails> parcelables = new ArrayList<MenuItemDetails>();
    			parcelables.add(server1);
    			parcelables.add(details);
    			multi.putParcelableArrayListExtra("com.garrobex.menu.service.multiselect", parcelables);
    			
    			CharSequence label = null;
				// label is always null here, so when sourcePackage is given the merged item uses
				// labelResource.
				merged = createMergedDetails(context, server1, details, sourcePackage, labelResource, label, iconResource, multi);
				
				// Merge in listeners
				mergeInto(merged, server1, details);
    		} else {
    			// When at least one side is already a multi intent, that item is extended in place
    			// and returned, and no new item is created.
    			merged = combine(server1, details);
    		}
    		
    		
    	}
    	
    	return merged;
    }

	private static MenuItemDetails createMergedDetails(Context context, MenuItemDetails server1, MenuItemDetails details, String sourcePackage, int labelResource, CharSequence label, int iconResource,	Intent multi) {
		MenuItemDetails merged;
		// An explicit source package wins. Otherwise, two items with the same source package and
		// MIME type keep server1's package, icon and label, using the text label if both share it
		// and the label resource if those match. In every other case the item stays blank and
		// later resolves from the infrastructure by action.
		if (null != sourcePackage) {
			if (null != label) {
				merged = new MenuItemDetails(multi, server1.getMenuAction(), sourcePackage, label, iconResource);
			} else {
				merged = new MenuItemDetails(multi, server1.getMenuAction(), sourcePackage, labelResource, iconResource);
			}
			
		} else if (MenuItemHelper.hasSameSourceAndType(context, server1, details)) {
			if (MenuItemHelper.hasSameNonLocalizedLabel(server1, details)) {
				merged = new MenuItemDetails(multi, server1.getMenuAction(), server1.getSourcePackage(context), server1.getNonLocalizedLabel(), server1.getIconResource(context));
			} else if (MenuItemHelper.hasSameLabelResource(context, server1, details)) {
				merged = new MenuItemDetails(multi, server1.getMenuAction(), server1.getSourcePackage(context), server1.getLabelResource(context), server1.getIconResource(context));
			} else {
				merged = new MenuItemDetails(multi, server1.getMenuAction());
			}
		} else {
			merged = new MenuItemDetails(multi, server1.getMenuAction());
		}
		return merged;
	}

	private static MenuItemDetails copyOf(MenuItemDetails details) {
		// The copy keeps only intent, action, profile and the service flag. Labels, shortcut and
		// listeners start from their defaults.
		MenuItemDetails copy = new MenuItemDetails(details.getIntent(), details.getMenuAction());
		copy.setProfile(details.getProfile());
		copy.setStartAsService(details.isStartAsService());
		
		return copy;
	}

	private static MenuItemDetails combine(MenuItemDetails server1, MenuItemDetails details) {
		MenuItemDetails merged = null;
		
		// Example: merging an entry holding A and B with an entry holding C and D leaves server1
		// holding A, B, C and D and returns it. A single entry E merged with either kind is
		// appended as a copy.
		if (server1.isMultiIntent() && details.isMultiIntent()) {
			concatMultiIntents(server1, details);
			mergeInto(server1, server1, details);
			merged = server1;
		} else if (server1.isMultiIntent()) {
			appendToMultiIntent(server1, details);
			mergeInto(server1, server1, details);
			merged = server1;
		} else if (details.isMultiIntent()) {
			appendToMultiIntent(details, server1);
			mergeInto(details, server1, details);
			merged = details;
		}
		
		return merged;
	}

	private static void appendToMultiIntent(MenuItemDetails multi, MenuItemDetails item) {
		// The class loader must be set so that the MenuItemDetails objects in the extra can be
		// created when the list is read.
		multi.labeledIntent.setExtrasClassLoader(MenuItemDetails.class.getClassLoader());
		ArrayList<MenuItemDetails> sourceList = multi.labeledIntent.getParcelableArrayListExtra("com.garrobex.menu.service.multiselect");
		sourceList.add(copyOf(item));
		// The list is written back under the same key so that the stored intent carries the added
		// entry.
		multi.labeledIntent.removeExtra("com.garrobex.menu.service.multiselect");
		multi.labeledIntent.putExtra("com.garrobex.menu.service.multiselect", (ArrayList<? extends Parcelable>) sourceList);
	}

	private static void concatMultiIntents(MenuItemDetails server1, MenuItemDetails details) {
		server1.labeledIntent.setExtrasClassLoader(MenuItemDetails.class.getClassLoader());
		details.labeledIntent.setExtrasClassLoader(MenuItemDetails.class.getClassLoader());
		
		ArrayList<MenuItemDetails> sourceList = server1.labeledIntent.getParcelableArrayListExtra("com.garrobex.menu.service.multiselect");
		ArrayList<MenuItemDetails> targetList = details.labeledIntent.getParcelableArrayListExtra("com.garrobex.menu.service.multiselect");
		// The entries from details follow those from server1, and the intent of details is not
		// changed.
		sourceList.addAll(targetList);
		
		server1.labeledIntent.removeExtra("com.garrobex.menu.service.multiselect");
		server1.labeledIntent.putExtra("com.garrobex.menu.service.multiselect", (ArrayList<? extends Parcelable>) sourceList);
	}

    
    private static void mergeInto(MenuItemDetails target, MenuItemDetails server1, MenuItemDetails second) {
    	target.mergeListeners(server1.getListeners());
    	target.mergeListeners(second.getListeners());
		// Show-as-action always comes from server1. The shortcut survives only when both items
		// agree: 'a' with 'a' keeps 'a', while 'a' with 'b' gives 0.
		target.setShowAsAction(server1.getShowAsAction());
		if (server1.getAlphabeticShortcut() == second.getAlphabeticShortcut()) {
			target.setAlphabeticShortcut(server1.getAlphabeticShortcut());
		} else {
			target.setAlphabeticShortcut((char) 0);
		}
    }

    public static final Parcelable.Creator<MenuItemDetails> CREATOR = new Parcelable.Creator<MenuItemDetails>() {

            public MenuItemDetails createFromParcel(Parcel in) {
            	MenuItemDetails details = new MenuItemDetails(in);
                    return details;
            }

            public MenuItemDetails[] newArray(int size) {
                    return new MenuItemDetails[size];
            }
    };
    	
    /* Profile related info */
    private static final String HAS_PROFILE = "HAS_PROFILE";
    private static final String PROFILE = "PROFILE";
    private static final String MENU_INTENT = "MENU_INTENT";
    private static final String MENU_ACTION = "MENU_ACTION";
    private static final String SHOW_AS_ACTION = "SHOW_AS_ACTION";
    private static final String MTYPE = "MTYPE";
    private static final String SECONDARY_LABEL_RESOURCE = "SECONDARY_LABEL_RESOURCE";
    private static final String HAS_SECONDARY_LABEL = "HAS_SECONDARY_LABEL";
    private static final String SECONDARY_LABEL = "SECONDARY_LABEL";
	private static final String M_START_AS_SERVICE = "M_START_AS_SERVICE";
	private static final String M_ALPHABETIC_SHORTCUT = "M_ALPHABETIC_SHORTCUT";
	private static final String DO_NOT_MERGE = "DO_NOT_MERGE";
    
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
        // All fields go into one Bundle, so readFromParcel reads them by key. Optional values are
        // written only when they are set.
        Bundle bundle = new Bundle();
        bundle.putInt(SHOW_AS_ACTION, showAsAction);
        bundle.putInt(MENU_ACTION, menuAction);
        bundle.putParcelable(MENU_INTENT, labeledIntent);
        bundle.putInt(MTYPE, menuType);
        bundle.putBoolean(M_START_AS_SERVICE, startAsService);
        bundle.putChar(M_ALPHABETIC_SHORTCUT, alphabeticShortcut);
        
        // HAS_PROFILE is written alongside PROFILE, but reading checks for the PROFILE key itself;
        // when it is absent the profile is null.
        if(null != profile) {
            bundle.putBoolean(HAS_PROFILE, true);
            bundle.putLong(PROFILE, profile.serialNumber);
        }
        
        // A zero resource id is left out and read back with default 0, so it round-trips
        // unchanged.
        if(secondaryLabelResource != 0) {
        	bundle.putInt(SECONDARY_LABEL_RESOURCE, secondaryLabelResource);
        }
        
        if (null != secondaryLabel) {
        	bundle.putBoolean(HAS_SECONDARY_LABEL, true);
        	bundle.putCharSequence(SECONDARY_LABEL, secondaryLabel);
        }

	    if (doNotMerge) {
			bundle.putBoolean(DO_NOT_MERGE, true);
		}

        dest.writeBundle(bundle); 
	}
	
    public void readFromParcel(Parcel in) {
        // The class loader is passed so that the LabeledIntent in the bundle can be created. The
        // dispatcher is not parcelled, so an item read here has an empty one.
        Bundle bundle = in.readBundle(getClass().getClassLoader());
        labeledIntent = bundle.getParcelable(MENU_INTENT);
        menuAction = bundle.getInt(MENU_ACTION);
        showAsAction = bundle.getInt(SHOW_AS_ACTION);
        menuType = bundle.getInt(MTYPE);
        startAsService = bundle.getBoolean(M_START_AS_SERVICE);
        alphabeticShortcut = bundle.getChar(M_ALPHABETIC_SHORTCUT);
        
        if (bundle.containsKey(PROFILE)) {
            profile = ProfileValue.fromSerialNumber(bundle.getLong(PROFILE, 0));
        } else {
        	profile = null;
        }

        secondaryLabelResource = bundle.getInt(SECONDARY_LABEL_RESOURCE, 0);
        secondaryLabel = bundle.getCharSequence(SECONDARY_LABEL, null);
	    doNotMerge = bundle.getBoolean(DO_NOT_MERGE, false);
    }

	public Intent setClass(Context packageContext, Class<?> cls) {
		// Changes the component of the stored intent directly, unlike getIntent, which returns a
		// copy.
		return labeledIntent.setClass(packageContext, cls);
	}

	public void setExtrasClassLoader(ClassLoader loader) {
		labeledIntent.setExtrasClassLoader(loader);
	}

}
