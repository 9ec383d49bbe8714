package net.welnebex.android.ui.invite;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.markupartist.android.widget.ActionBar;

import java.util.Arrays;
import java.util.List;

import kankan.wheel.R;

import net.welnebex.android.service.SubmitFriendInvitesTask;
import net.welnebex.android.service.WelneBexAsyncTask;
import net.welnebex.android.ui.WelneBexActivity;

/**
 * Sends invites to addresses typed one per line.
 */
public class InviteTextual extends WelneBexActivity implements WelneBexAsyncTask.IWelneBexAsyncTaskListener<Void>
{
	private EditText editEmailInput;
	private SubmitFriendInvitesTask submitInvitesTask;

	@Override
	public void asyncTaskCompleted(Object sender, Void result, boolean hadError)
	{
		if(sender == submitInvitesTask)
		{
			if(!hadError)
			{
				Toast.makeText(InviteTextual.this, R.string.invite_toast_success_body, Toast.LENGTH_SHORT).show();
				finish();
			}
			else
			{
				Toast.makeText(InviteTextual.this, R.string.error_friend_invites_failure, Toast.LENGTH_SHORT).show();
			}
			
			// Cleared so the lifecycle methods stop reaching a finished task.
			submitInvitesTask = null;
		}		
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.invite_friends_textual);

		// Get a handle to the action bar
		ActionBar actionBar = (ActionBar)findViewById(R.id.actionbar);

		// Set the string for this in the action bar
		actionBar.setTitle(R.string.invite_textualLst_subscreen_title);

		setHomeAction(actionBar);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		if(submitInvitesTask != null)
		{
			submitInvitesTask.cancelTask();
			submitInvitesTask = null;
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		if(submitInvitesTask != null)
		{
			submitInvitesTask.setIsActive(true);
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		if(submitInvitesTask != null)
		{
			submitInvitesTask.setIsActive(false);
		}
	}

	public void onClickedInvite(View target)
	{
		// Get a handle to the email inputs screen
		editEmailInput = (EditText) findViewById(R.id.emailsInput);

		// If the input is empty or only spaces, display an error message
		if (editEmailInput.getText().toString().trim().equals("")){
			Toast.makeText(this, R.string.invite_textualLst_subscreen_invite_err1, Toast.LENGTH_SHORT).show();
		}else{
			// Create an array of email strings from this; blank lines and spaces around lines go
			String[] emailAddresses= editEmailInput.getText().toString().trim().split("\\s*\n\\s*");
			// A fixed-size list backed by the array.
			List<String> friendsEmails = Arrays.asList(emailAddresses);
			
			submitInvitesTask = new SubmitFriendInvitesTask(this, this);
			submitInvitesTask.execute(friendsEmails);
			submitInvitesTask.setIsActive(isActive);
		}		
	}

}
