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

	/** Signs the member in as the launcher does, through LoginTask. */
	public static User signIn(String email, String password) throws Exception {
		final User[] user = new User[1];
		final boolean[] done = new boolean[1];
		new LoginTask(WelneBex.getContext(), (sender, result, hadError) -> {
			user[0] = result;
			done[0] = true;
		}).execute(email, password);
		await(() -> done[0]);
		WelneBex.UM.setCurrentUser(user[0]);
		return user[0];
	}
}
