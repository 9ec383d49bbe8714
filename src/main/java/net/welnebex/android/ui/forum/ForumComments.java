/*
 * Shows one forum topic with its comments and lets the user post a new comment. onCreate reads the
 * topic from the intent extra, fills the header from it and starts a fetch through refresh(). The
 * fetch task and the post task both report to asyncTaskCompleted, which tells them apart by
 * comparing the sender with the two task fields. Any successful result from either task is a
 * comment list that replaces the adapter. onPause and onResume switch the fetch task's active
 * flag, and onDestroy cancels it; the adapter's image cache is released whenever the adapter is
 * replaced or the activity is destroyed.
 */
package net.welnebex.android.ui.forum;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.markupartist.android.widget.ActionBar;

import java.util.List;

import kankan.wheel.R;

import net.welnebex.android.WelneBex;
import net.welnebex.android.model.ForumComment;
import net.welnebex.android.model.ForumTopic;
import net.welnebex.android.model.User;
import net.welnebex.android.service.GetCommentsTask;
import net.welnebex.android.service.PostCommentTask;
import net.welnebex.android.service.WelneBexAsyncTask;
import net.welnebex.android.ui.Forums;
import net.welnebex.android.ui.ListViewBaseAdapter;
import net.welnebex.android.ui.WelneBexActivity;
import net.welnebex.android.ui.widgets.LinearLayoutEx;
import net.welnebex.android.ui.widgets.ScrollViewEx;

public class ForumComments extends WelneBexActivity implements WelneBexAsyncTask.IWelneBexAsyncTaskListener<List<ForumComment>>
{
	/**
	 * Key of the intent extra holding the ForumTopic; onCreate reads it through getExtras() and
	 * casts it, so the intent must carry extras with a ForumTopic under this key.
	 */
	public static final String EXTRA_TOPIC = "ForumComments_DiscussionId" ;

	private ListView listView;
	private ForumCommentsListViewAdapter adapter;
	private ForumTopic curTopic;
	private TextView emptyCommentTxt;
	private LinearLayout topicHeadView;
	/**
	 * Set by refresh() and set back to null when its own completion arrives or in onDestroy; null
	 * means there is no fetch to pause, resume or cancel.
	 */
	private GetCommentsTask getCommentsTask;
	/**
	 * Replaced on every send; asyncTaskCompleted matches it by identity to choose the
	 * post-specific handling.
	 */
	private PostCommentTask postCommentTask;
	private View ucAddComment;
	private EditText commentEdit;

	@Override
	public void asyncTaskCompleted(Object sender, List<ForumComment> result, boolean hadError)
	{
		// On success, results from the fetch and the post take the same path, so a post also
		// redraws the list with the comments it returned.
		if(!hadError)
		{
			scrollingContainer.setVisibility(View.GONE);

			// A null or empty list shows the empty-comments text; for example, a result of size 0
			// hides listView and shows emptyCommentTxt.
			if(result != null && result.size() > 0)
			{
				setListViewAdapter(result);
				listView.setVisibility(View.VISIBLE);
				emptyCommentTxt.setVisibility(View.GONE);
			}
			else
			{
				listView.setVisibility(View.GONE);
				emptyCommentTxt.setVisibility(View.VISIBLE);
			}

			scrollingContainer.setVisibility(View.VISIBLE);

			// Only a successful post also clears the input, sets the Forums refresh flag and hides
			// the add-comment panel.
			if(sender == postCommentTask)
			{
				commentEdit.setText("");
				Forums.needRefresh = true;
				Toast.makeText(this, R.string.msg_comment_posted, Toast.LENGTH_SHORT).show();
				ucAddComment.setVisibility(View.GONE);
			}
		}
		else
		{
			// An error from a sender that matches neither field, such as an older fetch replaced
			// by a later refresh(), shows no toast.
			if(sender == getCommentsTask)
			{
				Toast.makeText(this, R.string.error_cant_get_comments, Toast.LENGTH_SHORT).show();
			}
			else if(sender == postCommentTask)
			{
				Toast.makeText(this, R.string.error_cant_post_comment, Toast.LENGTH_SHORT).show();
			}
		}

		// Only the fetch's own completion drops it, so the lifecycle methods stop reaching a
		// finished fetch but still reach one that a post completed beside.
		if(sender == getCommentsTask)
		{
			getCommentsTask = null;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.forum_topic_container);

		// curTopic must be set before refresh() runs below, because refresh() reads its id.
		curTopic = (ForumTopic) getIntent().getExtras().get(ForumComments.EXTRA_TOPIC);

        // Get handles to layout objects
        scrollingContainer = (ScrollViewEx)findViewById(R.id.scrollingSurveyUIContainer);
        nonscrollingContainer = (LinearLayoutEx)findViewById(R.id.nonScrollingSurveyUIContainer);
        ActionBar actionBar = (ActionBar)findViewById(R.id.actionbar);

        LayoutInflater inflater = LayoutInflater.from(this);
		// The contained layout is attached to the scrolling container; every later lookup goes
		// through its containedLinear child, held in lastContainedView.
		lastContainedView = inflater.inflate(R.layout.forum_topic_contained, scrollingContainer, true).findViewById(R.id.containedLinear); // Add contained layout to container

		emptyCommentTxt = (TextView) lastContainedView.findViewById(R.id.txt_empty_comments);
		ucAddComment = lastContainedView.findViewById(R.id.commentNewLinLay);

		scrollingContainer.invalidate();

        listView = ((ListView)lastContainedView.findViewById(R.id.ListView01));
        topicHeadView = (LinearLayout) lastContainedView.findViewById(R.id.topicHeader);
        commentEdit = (EditText) lastContainedView.findViewById(R.id.commentEdit);

        // Set up action bar strings

        actionBar.setTitle(R.string.forum_comments);

		setHomeAction(actionBar);
		
		
		addRefreshButton(actionBar);
		
		// Set up the starter/creator of the topic
		refresh();
		
		((ImageView) lastContainedView.findViewById(R.id.topicStarterIcon)).setImageResource(R.drawable.badge);
		((TextView) lastContainedView.findViewById(R.id.topicStarter)).setTextColor(getResources().getColor(R.color.white));
		((TextView) lastContainedView.findViewById(R.id.topicStarter)).setText(curTopic.getTitle());
		((TextView) lastContainedView.findViewById(R.id.topicBody)).setTextColor(getResources().getColor(R.color.white));
		((TextView) lastContainedView.findViewById(R.id.topicBody)).setText(curTopic.getText());

		((TextView) lastContainedView.findViewById(R.id.topicDate)).setTextColor(getResources().getColor(R.color.gray));
		((TextView) lastContainedView.findViewById(R.id.topicDate)).setText(String.format("created by: %s, created on: %s ", curTopic.getAuthor(), curTopic.getFormatedCreationDate()));
		
		((TextView) lastContainedView.findViewById(R.id.topicComments)).setVisibility(View.GONE);
		
		((ImageView) lastContainedView.findViewById(R.id.topicDetailsIcon)).setVisibility(View.GONE);
	}

	@Override
	protected void refresh()
	{
		// Each call replaces the field with a new task without cancelling the previous one. If the
		// earlier fetch later succeeds, it still fills the list, but it no longer matches
		// getCommentsTask and is not dropped by the completion handler.
		getCommentsTask =new GetCommentsTask(this, this);
		getCommentsTask.setIsActive(true);

		User loggedInUser = WelneBex.UM.getCurrentUser();
		// The server call receives the current user and the topic id, boxed as an Integer.
		getCommentsTask.execute(loggedInUser, Integer.valueOf(curTopic.getId()));
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		// A pending fetch is cancelled and dropped before the adapter's image cache is released.
		if(getCommentsTask != null)
		{
			getCommentsTask.cancelTask();
			getCommentsTask = null;
		}

		cleanupAdapter();
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// Null-checked because the field is cleared once the fetch completes.
		if(getCommentsTask != null)
		{
			getCommentsTask.setIsActive(true);
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		if(getCommentsTask != null)
		{
			getCommentsTask.setIsActive(false);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// The item gets no id, so onOptionsItemSelected recognizes it by its title.
		menu.add(R.string.menu_refresh).setIcon(R.drawable.refresh);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// If it's the refresh option
		if( item.getTitle().toString().equals( getString(R.string.menu_refresh) ) ){
			// Matched by comparing the item's title text with the same string resource used when
			// it was added.
			refreshComments();
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Releases the old adapter's image cache before dropping it; runs before every new adapter is
	 * created and on destroy, and does nothing when there is no adapter.
	 */
	private void cleanupAdapter()
	{
		if(adapter != null)
		{
			adapter.cleanupImageCache();
			adapter = null;
		}
	}

	/**
	 * Builds a new adapter for each result instead of updating the existing one; with null items
	 * the list is given an empty adapter.
	 */
	private void setListViewAdapter(List<ForumComment> items)
	{
		cleanupAdapter();

		adapter = new ForumCommentsListViewAdapter(this);

		if(items != null)
		{
			adapter.setItems(items);
		}

		listView.setAdapter(adapter);
	}

	private void refreshComments()
	{
		refresh();
	}

	public void onAddCommentClicked(View target)
	{
		// Toggles the add-comment panel: GONE becomes VISIBLE, and any other state becomes GONE.
		if (ucAddComment.getVisibility() == View.GONE){
			ucAddComment.setVisibility(View.VISIBLE);
		}else{
			ucAddComment.setVisibility(View.GONE);
		}		
	}

	public void onClickedComment(View target)
	{
		// Handles both the send and clear buttons; the keyboard is hidden for either button, but
		// not after the empty-comment check returns early.
		if (target.getId() == R.id.commentSend){
			String comment = commentEdit.getText().toString().trim();
			
			// The input is trimmed first, so a comment of only spaces, such as "   ", becomes ""
			// and is rejected.
			if("".equals(comment))
			{
				Toast.makeText(this, R.string.validation_enter_comment, 3000).show();
				return;
			}

			postCommentTask = new PostCommentTask(this, this);

			User loggedInUser = WelneBex.UM.getCurrentUser();
			postCommentTask.execute(loggedInUser, Integer.valueOf(curTopic.getId()), comment);
			postCommentTask.setIsActive(true);
		}else if (target.getId() == R.id.commentClear){
			((EditText) findViewById(R.id.commentEdit)).setText("");
			// Clearing also hides the panel, which is the same result as a successful post.
			ucAddComment.setVisibility(View.GONE);
		}
		
		// Hide the keyboard from the user
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
	    imm.hideSoftInputFromWindow(commentEdit.getWindowToken(), 0);		
	}

	@Override
	public void onSoftKeyboard(boolean keyboardActivated)
	{
		// When the keyboard opens, the container scrolls to the bottom, where the comment field
		// is, and the field takes focus again.
		if(keyboardActivated)
		{
			scrollingContainer.fullScroll(View.FOCUS_DOWN);

			lastContainedView.findViewById(R.id.commentEdit).requestFocus();
		}
	}

	/**
	 * Renders each comment in the same row layout used for topics, hiding the comment-count text
	 * and the details icon.
	 */
	public static class ForumCommentsListViewAdapter extends ListViewBaseAdapter<ForumComment>
	{
		public ForumCommentsListViewAdapter(Context context)
		{
			super(context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			ViewHolder holder;

			// New rows look up their child views once and store them in a ViewHolder tag; recycled
			// rows read that holder back instead of searching again.
			if (convertView == null)
			{
				convertView = inflater.inflate(R.layout.forum_list_item, null);
				holder = new ViewHolder();
				holder.text = (TextView) convertView.findViewById(R.id.topicStarter);
				holder.text2 = (TextView) convertView.findViewById(R.id.topicBody);
				holder.text3 = (TextView) convertView.findViewById(R.id.topicComments);
				holder.text4 = (TextView) convertView.findViewById(R.id.topicDate);
				holder.image = (ImageView) convertView.findViewById(R.id.topicStarterIcon);
				holder.image2 = (ImageView) convertView.findViewById(R.id.topicDetailsIcon);
				convertView.setTag(holder);
			}
			else
			{
				holder = (ViewHolder) convertView.getTag();
			}

			ForumComment comment = getItem(position);
			
			holder.text.setText(comment.getSourceName());
			holder.text2.setText(comment.getText());
			// These are set on every bind, like the text fields, because a recycled row keeps
			// whatever state it had before.
			holder.text3.setVisibility(View.GONE);
			holder.text4.setText(comment.getFormatedCreationDate());
			holder.image.setImageResource(R.drawable.invite_friend);	
			holder.image2.setVisibility(View.GONE);

			return convertView;
		}
		

	}
}
