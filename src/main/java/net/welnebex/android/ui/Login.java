/*
 * Signs the member in with LoginTask and then opens Home in place of this screen. If WelneBex.UM
 * already holds a member, the form is never shown. The email is trimmed and both fields must be
 * non-empty before a task starts. Only one login runs at a time: loginTask is set when the task
 * starts and cleared when it reports back.
 */
package net.welnebex.android.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.markupartist.android.widget.ActionBar;

import kankan.wheel.R;

import net.welnebex.android.WelneBex;
import net.welnebex.android.model.User;
import net.welnebex.android.service.LoginTask;
import net.welnebex.android.service.WelneBexAsyncTask;

/**
 * The launcher: signs the member in with the panel service and goes on to the survey list. A
 * member already signed in goes straight on.
 */
public class Login extends WelneBexActivity implements WelneBexAsyncTask.IWelneBexAsyncTaskListener<User> {

	private LoginTask loginTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The return keeps a finishing activity from setting the login layout.
		if (WelneBex.UM.getCurrentUser() != null) {
			goToSurveys();
			return;
		}
		setContentView(R.layout.login);
		((ActionBar) findViewById(R.id.loginActionbar)).setTitle(R.string.login);
		findViewById(R.id.button_login).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				login();
			}
		});
	}

	private void login() {
		String email = ((EditText) findViewById(R.id.login_email)).getText().toString().trim();
		String password = ((EditText) findViewById(R.id.login_password)).getText().toString();
		if (email.length() == 0) {
			Toast.makeText(this, R.string.register_validEmail, Toast.LENGTH_SHORT).show();
		} else if (password.length() == 0) {
			Toast.makeText(this, R.string.register_validPassword, Toast.LENGTH_SHORT).show();
		} else if (loginTask == null) {
			loginTask = new LoginTask(this, this);
			loginTask.execute(email, password);
		}
	}

	@Override
	public void asyncTaskCompleted(Object sender, User result, boolean hadError) {
		loginTask = null;
		// On an error or a null user the form stays up for another attempt; the task reports no
		// message here.
		if (!hadError && result != null) {
			WelneBex.UM.setCurrentUser(result);
			goToSurveys();
		}
	}

	private void goToSurveys() {
		startActivity(new Intent(this, Home.class));
		// finish drops this screen, so Back from Home does not return to the login.
		finish();
	}
}
