package net.welnebex.android;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.UUID;

import net.welnebex.android.model.User;

/**
 * The application. It holds the signed-in member (UM) and an in-memory store through which
 * screens hand objects too large for an intent to the screen they open.
 */
public class WelneBex extends Application {

	private static WelneBex instance;
	public static UserManager UM;
	private static HashMap<String, Object> intentParameters = new HashMap<String, Object>();

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		UM = new UserManager(this);
		intentParameters = new HashMap<String, Object>();
	}

	public static Context getContext() {
		return instance;
	}

	public static Object getIntentParameter(String key) {
		return intentParameters.get(key);
	}

	public static void setIntentParameter(String key, Object value) {
		intentParameters.put(key, value);
	}

	public static void removeIntentParameter(String key) {
		intentParameters.remove(key);
	}

	/**
	 * The current member, loaded from what User.saveForContext stored, and this install's id.
	 */
	public static class UserManager {
		private final Context context;
		private User currentUser;

		UserManager(Context context) {
			this.context = context;
			currentUser = User.loadForContext(context);
		}

		/** Null while nobody is signed in. */
		public User getCurrentUser() {
			return currentUser;
		}

		public void setCurrentUser(User user) {
			currentUser = user;
			User.saveForContext(user, context);
		}

		public String getUuid() {
			SharedPreferences prefs = context.getSharedPreferences("install", Context.MODE_PRIVATE);
			String uuid = prefs.getString("uuid", null);
			if (uuid == null) {
				uuid = UUID.randomUUID().toString();
				prefs.edit().putString("uuid", uuid).commit();
			}
			return uuid;
		}
	}
}
