package net.welnebex.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import kankan.wheel.R;

import net.welnebex.android.PanelTestSupport;
import net.welnebex.android.WelneBex;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends PanelTestSupport {

	@Test
	public void signInShowsTheMembersSurveys() throws Exception {
		Login login = Robolectric.buildActivity(Login.class).setup().get();
		((EditText) login.findViewById(R.id.login_email)).setText(ANA);
		((EditText) login.findViewById(R.id.login_password)).setText(ANA_PASSWORD);
		login.findViewById(R.id.button_login).performClick();
		await(() -> login.isFinishing());

		Intent next = shadowOf(login).getNextStartedActivity();
		assertEquals(Home.class.getName(), next.getComponent().getClassName());
		assertEquals(ANA_ID, WelneBex.UM.getCurrentUser().getPanelMemberID());

		Home home = Robolectric.buildActivity(Home.class, next).setup().get();
		ListView list = home.findViewById(R.id.ListView01);
		await(() -> list.getAdapter().getCount() == 5);
		assertEquals("Campus life", ((net.welnebex.android.model.Survey) list.getAdapter().getItem(0)).getTitle());
		assertEquals("120 points", ((TextView) home.findViewById(R.id.pointTotal)).getText().toString());
	}
}
