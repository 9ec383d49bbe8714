/*
 * Collects optional changes to a user record and applies only the ones that were set. Each value
 * is stored next to a "set" flag that its setter raises. updateUser later copies only the flagged
 * values onto a User, so every other field of that user keeps its current value. The license and
 * the license-changed flag are stored here and read back through getters, but updateUser does not
 * apply them.
 */
package net.welnebex.android.service;

import net.welnebex.android.model.WelneBexLicense;
import net.welnebex.android.model.User;
import net.welnebex.android.model.UserLanguage;

public class UserRecordUpdates {

	/**
	 * Each value below is paired with a flag. The flag records that the value was given, so a
	 * value of 0 or false is not mistaken for "not set".
	 */
	private int currentQPointValue;
	private boolean currentQPointValueSet;
	private boolean needsProfileUpdate;
	private boolean needsProfileUpdateSet;
	private WelneBexLicense license;
	private boolean licenseSet;
	private boolean defaultLangSet = false;
	private int defaultLangId;

	public void setNeedsProfileUpdate(boolean needsProfileUpdate) {
		this.needsProfileUpdate = needsProfileUpdate;
		this.needsProfileUpdateSet = true;
	}
	
	public void setCurrentQPointValue(int currentQPointValue) {
		this.currentQPointValueSet = true;
		this.currentQPointValue = currentQPointValue;
	}

	/**
	 * Applies the point value, the profile-update flag, the default language and the token URL,
	 * each only when its flag is raised. A fresh instance with nothing set leaves the user
	 * unchanged.
	 */
	public void updateUser(User user) {
		if (currentQPointValueSet) {
			user.setCurrentQPoint(currentQPointValue);
		}
		if (needsProfileUpdateSet) {
			user.setNeedsProfileUpdate(needsProfileUpdate);
		}
		if(defaultLangSet){
			// The stored id is turned into a language through UserLanguage.getLangFrom before it
			// is assigned.
			user.setDefaultLanguage(UserLanguage.getLangFrom(this.getDefaultLangId()));
		}
		if(IdeaScaleTokenUrlSet){
			user.setIdeaScaleTokenUrl(IdeaScaleTokenUrl);
		}
		
	}
	
	public void setLicense(WelneBexLicense license) {
		this.license = license;
		this.licenseSet = true;
	}
	
	public WelneBexLicense getLicense() {
		return this.license;
	}

	private boolean licenseChanged = false;
	public void setLicenseChanged(boolean licenChanged) {
		this.licenseChanged  = licenChanged;
	}
	
	public boolean isLicenseChanged() {
		return this.licenseChanged;
	}

	public void setDefaultLangId(int defaultLangId) {
		this.defaultLangId = defaultLangId;
		defaultLangSet = true;
	}

	public int getDefaultLangId() {
		return defaultLangId;
	}

	private String IdeaScaleTokenUrl;
	private boolean IdeaScaleTokenUrlSet;
	

	public void setIdeaScaleTokenUrl(String ideaScaleTokenUrl) {
		this.IdeaScaleTokenUrl = ideaScaleTokenUrl;
		this.IdeaScaleTokenUrlSet = true;
	}

	public String getIdeaScaleTokenUrl() {
		return IdeaScaleTokenUrl;
	}

	/**
	 * Lets a caller lower the flag without touching the stored URL, so updateUser then skips the
	 * URL.
	 */
	public void setIdeaScaleTokenUrlSet(boolean IdeaScaleTokenUrlSet) {
		this.IdeaScaleTokenUrlSet = IdeaScaleTokenUrlSet;
	}

	public boolean isIdeaScaleTokenUrlSet() {
		return IdeaScaleTokenUrlSet;
	}

}
