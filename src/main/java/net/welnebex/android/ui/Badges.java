/*
 * Shows the current user's badges in a list. The list is loaded by a GetBadgesTask whose result
 * comes back to asyncTaskCompleted, which then builds a fresh adapter. The task's active flag
 * follows onResume and onPause. onDestroy cancels the task and frees the adapter's image cache.
 * The refresh menu item replaces the task unless one is still loading.
 */
package net.welnebex.android.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.markupartist.android.widget.ActionBar;

import java.util.List;

import kankan.wheel.R;

import net.welnebex.android.WelneBex;
import net.welnebex.android.model.Badge;
import net.welnebex.android.model.User;
import net.welnebex.android.service.GetBadgesTask;
import net.welnebex.android.service.WelneBexAsyncTask;
import net.welnebex.android.service.WelneBexAsyncTaskStatus;

public class Badges extends WelneBexActivity implements WelneBexAsyncTask.IWelneBexAsyncTaskListener<List<Badge>> {
	
	private ListView listView;
	private BadgeListViewAdapter adapter;
	private GetBadgesTask getBadgesTask;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		
		setContentView(R.layout.badges);
		listView = (ListView)findViewById(R.id.ListView01);
		listView.setChoiceMode(android.widget.ListView.CHOICE_MODE_SINGLE);
		// Shows an empty list until the badges arrive.
		setListViewAdapter(null);
		
		ActionBar actionBar = (ActionBar)findViewById(R.id.actionbar);
		setHomeAction(actionBar);
		
		User user = WelneBex.UM.getCurrentUser();
		getBadgesTask = new GetBadgesTask(this, this);
		// Because this activity is passed as the listener, the result is delivered to
		// asyncTaskCompleted.
		getBadgesTask.execute(user);
		
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (getBadgesTask != null) {
			getBadgesTask.cancelTask();
			getBadgesTask = null;
		}
		cleanupAdapter();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if (getBadgesTask != null) {
			getBadgesTask.setIsActive(true);
		}
	}
	@Override
	protected void onPause() {
		super.onPause();
		if (getBadgesTask != null) {
			getBadgesTask.setIsActive(false);
		}
	}
	public static class BadgeListViewAdapter extends ListViewBaseAdapter<Badge> {
		
		
		public BadgeListViewAdapter(Context context) 
        {
            super(context);
        }
		 
		@Override
	        public View getView(int position, View convertView, ViewGroup parent) {
	            ViewHolder holder;
	            // A new row gets a fresh holder, and a recycled row reuses the holder stored in
	            // its tag. The views are looked up again in both cases and the tag is written
	            // back.
	            if (convertView == null) {
	                convertView = inflater.inflate(R.layout.badge_list_item, null);
	                holder = new ViewHolder();            
	            }
	            else {
	                holder = (ViewHolder) convertView.getTag();
	            }
	            
	            holder.text = (TextView) convertView.findViewById(R.id.badgeHeader);
	            holder.text2 = (TextView) convertView.findViewById(R.id.badgeSubtitle);
	            holder.image = (ImageView) convertView.findViewById(R.id.badgeIcon);
	            convertView.setTag(holder);
	            
	            Badge badge = getItem(position);
	            holder.text.setText(badge.getName());
	            holder.text2.setText(badge.getDescription());
	            String url = badge.getImageUrl();
	            // A cached bitmap is shown at once. Otherwise a download is requested for this
	            // position, and no image is set on the view here.
	            Bitmap image = getImageForUrl(url);
	            if (image != null)
	            {
	                holder.image.setImageBitmap(image);
	            }
	            else
	            {
	                downloadImageForListItem(url, position);
	            }
	            return convertView;
	        }
		 
    }
	
	@Override
	public void asyncTaskCompleted(Object sender, List<Badge> result,
			boolean isCancelled) {
		// The sender check drops callbacks from a task that refreshBadges has already replaced.
		if (sender == getBadgesTask) {
			if (!isCancelled) {
				setListViewAdapter(result);
			}
			// Clearing the reference lets a later refresh start a new task without cancelling this
			// finished one.
			getBadgesTask = null;
		}
		
	}
	
	@Override
	public boolean onCreateOptionsMenu(android.view.Menu menu) {
		MenuItem item = menu.add(R.string.menu_refresh);
		item.setIcon(R.drawable.refresh);	
		return super.onCreateOptionsMenu(menu);
	};
	
	@Override
	public boolean onOptionsItemSelected(android.view.MenuItem item) {
		// The refresh item is added without an id, so it is recognised by comparing its title with
		// the same string resource.
		String title = item.getTitle().toString();
		if (title.equals(getString(R.string.menu_refresh))) {
			refreshBadges();
		}
		return super.onOptionsItemSelected(item);
	}
	private void cleanupAdapter()
	{
		if (adapter != null)
		{
            adapter.cleanupImageCache();
            adapter = null;
		}
	}
	/**
	 * The old adapter's image cache is released before it is replaced. A null item list gives an
	 * empty list.
	 */
	private void setListViewAdapter(List<Badge> items)
    {
        cleanupAdapter();
        adapter = new BadgeListViewAdapter(this);
        if (items != null)
        {
        	adapter.setItems(items);
        }
        
        listView.setAdapter(adapter);
    }
	
	private void refreshBadges() {
		if (getBadgesTask != null) {
			// A request already in progress is left alone, and the refresh is dropped. A task in
			// any other state is cancelled and replaced.
			if (getBadgesTask.getTaskStatus() == WelneBexAsyncTaskStatus.StateLoading)
			{
				return;
			}
			getBadgesTask.cancelTask();
			getBadgesTask = null;
		}

		getBadgesTask = new GetBadgesTask(this, this);
		// The new task takes the activity's current isActive value, so a refresh started while
		// paused begins inactive.
		getBadgesTask.setIsActive(isActive);
		User loggedInUser = WelneBex.UM.getCurrentUser();
		getBadgesTask.execute(loggedInUser);
	}

}
