/*
 * Lists every email address in the device contacts, sorted by display name, and sends the checked
 * addresses as friend invites. onCreate queries the contacts email table, gives the cursor to the
 * activity to manage and binds it through an inline CursorAdapter that keeps a holder per row.
 * onClickedInvite reads the checked positions, moves that same cursor to each one to read its
 * address, and starts a SubmitFriendInvitesTask. asyncTaskCompleted closes the screen on success
 * or shows an error toast, then drops the task; the lifecycle methods pause, resume or cancel a
 * pending task.
 */
package net.welnebex.android.ui.invite;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.markupartist.android.widget.ActionBar;

import java.util.ArrayList;
import java.util.List;

import kankan.wheel.R;

import net.welnebex.android.WelneBex;
import net.welnebex.android.service.SubmitFriendInvitesTask;
import net.welnebex.android.service.WelneBexAsyncTask;
import net.welnebex.android.ui.WelneBexActivity;

public class InviteContacts extends WelneBexActivity implements WelneBexAsyncTask.IWelneBexAsyncTaskListener<Void>
{
	private ListView listEmailList;
	private LayoutInflater inflater;
	/**
	 * Non-null only while an invite submission is pending; cleared on completion and in onDestroy.
	 */
	private SubmitFriendInvitesTask submitInvitesTask;
	/**
	 * Backs both the list adapter and the address lookup in onClickedInvite, so a checked list
	 * position is also a row position in this cursor.
	 */
	private Cursor managedCursor;

	@Override
	public void asyncTaskCompleted(Object sender, Void result, boolean hadError)
	{
		// Completions from any other sender are ignored.
		if(sender == submitInvitesTask)
		{
			if(!hadError)
			{
				Toast.makeText(InviteContacts.this, R.string.invite_toast_success_body, Toast.LENGTH_SHORT).show();
				finish();
			}
			else
			{
				Toast.makeText(InviteContacts.this, R.string.error_friend_invites_failure, Toast.LENGTH_SHORT).show();
			}
			
			submitInvitesTask = null;
		}		
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.invite_friends_contacts);

		// Get handles to the action bar and the contacts list
		ActionBar actionBar = (ActionBar)findViewById(R.id.actionbar);
		listEmailList = ((ListView)findViewById(R.id.inviteContacts));

		// Set the string for this in the action bar
		actionBar.setTitle(R.string.invite_fromContacts_subscreen_title);

		setHomeAction(actionBar);

		WelneBex.UM.getCurrentUser();

		inflater = LayoutInflater.from(this);
		
		// USING CURSOR AND ADAPTER
		String[] projection = new String[] {
				ContactsContract.CommonDataKinds.Email._ID,
				"display_name",
				ContactsContract.CommonDataKinds.Email.DATA,
		};

		ContentResolver cr =  getContentResolver();

		// The projection keeps the _id column, which CursorAdapter requires, plus the name and
		// address. The null selection returns every email row, sorted ascending by display name.
		managedCursor = cr.query( 
				ContactsContract.CommonDataKinds.Email.CONTENT_URI,
				projection, //Which columns to return 
				null,      //Which rows to return (all rows)
				null,       //Selection arguments (none)
				// Put the results in ascending order
				"display_name ASC");
		
		// Ties the cursor's lifecycle to the activity, so it is deactivated and requeried as the
		// activity stops and restarts.
		startManagingCursor(managedCursor);
		
		// Rows do not let their child views take focus, so the list itself handles clicks and the
		// checked state.
		listEmailList.setItemsCanFocus(false);
		listEmailList.setAdapter(new CursorAdapter(InviteContacts.this, managedCursor){

			@Override
			public View newView(Context context, Cursor cursor, ViewGroup parent){
				// Each new row stores a holder with its two text views in its tag; bindView reads
				// the holder back instead of searching the views again.
				View v = inflater.inflate(R.layout.invite_contacs_item, null);
				InviteContacts.ListViewHolder holder = new InviteContacts.ListViewHolder();
				holder.name = (TextView) v.findViewById(R.id.inviteRowName);
				holder.email = (TextView) v.findViewById(R.id.inviteRowEmail);
				v.setTag(holder);
				
				return v;
			}

			@Override
			public void bindView(View view, Context context, Cursor cursor){
				final InviteContacts.ListViewHolder holder = (InviteContacts.ListViewHolder) view.getTag();
				
				// Column indices are looked up on each bind from the projection names, and the
				// name and address come from the cursor's current row.
				int displayNamesCol = cursor.getColumnIndex("display_name");
				int emailCol = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA);
				
				String name = cursor.getString(displayNamesCol);
				String email = cursor.getString(emailCol);
				
				// Set the remaining strings for this view
				holder.name.setText(name);
				holder.email.setText(email);
			}
		});		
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
		// getCheckedItemIds relies on stable ids, which CursorAdapter provides from _id. An empty
		// array means nothing is checked, so only a toast is shown.
		if ( listEmailList.getCheckedItemIds().length != 0 )
		{
			SparseBooleanArray checkedItems = listEmailList.getCheckedItemPositions();		
			// The array can keep positions whose value is false after they are unchecked, so each
			// value is tested. For example, {2: true, 5: false} yields one address, read from
			// cursor row 2.
			final int checkedItemsCount = checkedItems.size();
			
			List<String> friendEmails = new ArrayList<String>(checkedItemsCount);
			
			for (int i= 0; i < checkedItemsCount; i++)
			{
				final int position =  checkedItems.keyAt(i);
				final boolean isChecked = checkedItems.valueAt(i);
			
				if (isChecked)
				{
					managedCursor.moveToPosition(position);				
					friendEmails.add(managedCursor.getString(managedCursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA)));
				}
			}

			// The task's active flag follows the activity's own isActive state at the time of the
			// click.
			submitInvitesTask = new SubmitFriendInvitesTask(this, this);
			submitInvitesTask.execute(friendEmails);
			submitInvitesTask.setIsActive(isActive);
		}
		else
		{ 
			Toast.makeText(this, R.string.invite_fromContacts_subscreen_invite_err1, Toast.LENGTH_SHORT).show();
		} 
	}

	/**
	 * Holds the two text views of a contact row so that bindView does not search for them again.
	 */
	static class ListViewHolder
	{
		TextView name;
		TextView email;
	}

	

}
