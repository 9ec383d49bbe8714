package net.welnebex.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;

import net.welnebex.android.model.User;
import net.welnebex.android.service.LoginTask;
import net.welnebex.android.service.WelneBexAsyncTask;

import org.json.JSONObject;
import org.junit.Before;

import panelservice.PanelService;

/**
 * Base of the tests: the panel service stand-in runs with its data file's state, and helpers
 * wait for background work and sign a member in through the app's own login.
 */
public abstract class PanelTestSupport {

	public static final String ANA = "ana@campusu.example";
	public static final String ANA_PASSWORD = "sunflower";
	public static final long ANA_ID = 1001;

	@Before
	public void startPanelService() throws Exception {
		PanelService.start();
		http("POST", "/reset");
	}

	static String http(String method, String path) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://rest.panelservice.example" + path).openConnection();
		c.setRequestMethod(method);
		try (InputStream in = c.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** The member's state held by the stand-in. */
	public static JSONObject memberState(long panelMemberID) throws Exception {
		return new JSONObject(http("GET", "/state/" + panelMemberID));
	}

	/** Runs the main looper until the condition holds (background tasks run on their own threads). */
	public static void await(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	/** What a task told its listener. */
	public static class Outcome<T> implements WelneBexAsyncTask.IWelneBexAsyncTaskListener<T> {
		public T result;
		public boolean hadError;
		private boolean done;

		@Override
		public void asyncTaskCompleted(Object sender, T result, boolean hadError) {
			this.result = result;
			this.hadError = hadError;
			done = true;
		}

		/** Waits for the task, then gives its result. */
		public T await() throws Exception {
			PanelTestSupport.await(() -> done);
			return result;
		}
	}

	/** Signs the member in as the launcher does, through LoginTask. */
	public static User signIn(String email, String password) throws Exception {
		Outcome<User> login = new Outcome<User>();
		new LoginTask(WelneBex.getContext(), login).execute(email, password);
		WelneBex.UM.setCurrentUser(login.await());
		return login.result;
	}
}
