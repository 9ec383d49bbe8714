/*
 * Lists the forum's topics for the current member and opens ForumComments with the tapped topic as
 * an extra. Each refresh starts a new GetTopicsTask and keeps it in getTopicsTask, and the
 * callback fills the adapter only when it comes from that latest task without an error, so a
 * slower earlier load cannot overwrite a newer one. The static needRefresh flag makes the next
 * onResume reload once, and it is cleared before that load.
 */
package net.welnebex.android.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.markupartist.android.widget.ActionBar;

import java.util.List;

import kankan.wheel.R;

import net.welnebex.android.WelneBex;
import net.welnebex.android.model.ForumTopic;
import net.welnebex.android.service.GetTopicsTask;
import net.welnebex.android.service.WelneBexAsyncTask;
import net.welnebex.android.ui.forum.ForumComments;

/**
 * The forum's topics; a tap opens the topic's comments. Reloads on return when a comment was
 * posted (needRefresh).
 */
public class Forums extends WelneBexActivity implements WelneBexAsyncTask.IWelneBexAsyncTaskListener<List<ForumTopic>> {

	/**
	 * Public and static, so it can be set without a reference to this activity.
	 */
	public static boolean needRefresh = false;

	private TopicListAdapter adapter;
	private GetTopicsTask getTopicsTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.forums);
		ActionBar actionBar = (ActionBar) findViewById(R.id.actionbar);
		actionBar.setTitle(R.string.forums);
		setHomeAction(actionBar);
		addRefreshButton(actionBar);

		adapter = new TopicListAdapter(this);
		ListView listView = (ListView) findViewById(R.id.ListView01);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				startActivity(new Intent(Forums.this, ForumComments.class)
						.putExtra(ForumComments.EXTRA_TOPIC, adapter.getItem(position)));
			}
		});
		// Cleared because onCreate already loads, so the onResume that follows does not load a
		// second time.
		needRefresh = false;
		refresh();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (needRefresh) {
			needRefresh = false;
			refresh();
		}
	}

	@Override
	protected void refresh() {
		getTopicsTask = new GetTopicsTask(this, this);
		getTopicsTask.execute(WelneBex.UM.getCurrentUser());
	}

	@Override
	public void asyncTaskCompleted(Object sender, List<ForumTopic> result, boolean hadError) {
		// On an error the list keeps its previous rows; the base task has already shown the error
		// text.
		if (sender == getTopicsTask && !hadError) {
			adapter.setItems(result);
		}
	}

	/** A topic per row: title, text, author and date. */
	private static class TopicListAdapter extends ListViewBaseAdapter<ForumTopic> {

		TopicListAdapter(Forums forums) {
			super(forums);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.forum_list_item, parent, false);
				// Views are hidden and the icon is set only when a row is first inflated; recycled
				// rows keep these settings, so only the texts are set on every call.
				convertView.findViewById(R.id.topicComments).setVisibility(View.GONE);
				convertView.findViewById(R.id.topicDetailsIcon).setVisibility(View.GONE);
				((ImageView) convertView.findViewById(R.id.topicStarterIcon)).setImageResource(R.drawable.badge);
			}
			// The last line of the row joins the author and the creation time, formatted as
			// year-month-day hours:minutes, with a comma between them.
			ForumTopic topic = getItem(position);
			((TextView) convertView.findViewById(R.id.topicStarter)).setText(topic.getTitle());
			((TextView) convertView.findViewById(R.id.topicBody)).setText(topic.getText());
			((TextView) convertView.findViewById(R.id.topicDate)).setText(topic.getAuthor() + ", " + topic.getFormatedCreationDate());
			return convertView;
		}
	}
}
