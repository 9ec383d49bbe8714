package net.welnebex.android.model;

/**
 * A language of the panel service, known by the service's id for it.
 */
public class UserLanguage {

	private final int languageId;

	private UserLanguage(int languageId) {
		this.languageId = languageId;
	}

	public int getLanguageId() {
		return languageId;
	}

	public static UserLanguage getLangFrom(int languageId) {
		return new UserLanguage(languageId);
	}
}
