/*
 * Settings screen where the user opts in or out of application metering and network metering. Only
 * the features enabled by the user's license get a row. Each row's check mark starts from the
 * user's saved choice. Done writes the check marks back to the user, saves the user, enables data
 * collection and closes the screen.
 */
package net.welnebex.android.ui;

import android.content.Context;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.markupartist.android.widget.ActionBar;

import java.util.ArrayList;

import kankan.wheel.R;

import net.welnebex.android.WelneBex;
import net.welnebex.android.model.User;

public class DataCollectOptIn extends WelneBexActivity {
	/**
	 * These ids name the kind of row, not its position, because a row is left out when its feature
	 * is not licensed.
	 */
	private static final int OPTIN_APP_METERING = 0;
	private static final int OPTIN_NET_METERING = 1;


	ListView listView = null;
	OptinAdapter optinAdapter = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The layout and action bar are set up here, and super.onCreate runs only at the end of
		// this method.
		setContentView(R.layout.data_collect_optin);
		ActionBar optinActionbar = (ActionBar)findViewById(R.id.optinActionbar);
		setHomeAction(optinActionbar);
		optinActionbar.addAction(new DoneAction("Done",  R.drawable.btn_ok));
		optinActionbar.setTitle("Settings");
		
		this.listView = (ListView)findViewById(R.id.optinListView);
		listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

		
		User user = WelneBex.UM.getCurrentUser();
		 
		
		ArrayList<OptinItem> optinItems = new ArrayList<DataCollectOptIn.OptinItem>(); 
		// With no current user the list stays empty.
		if(user!=null){
			if(user.getLicense().isApplicationMetering())
				optinItems.add(new OptinItem(OPTIN_APP_METERING, this.getString(R.string.optinAppMeteringMsg)));
			if(user.getLicense().isBandwidthMetering())
				optinItems.add(new OptinItem(OPTIN_NET_METERING, this.getString(R.string.optinNetMeteringMsg)));
		}
		
		OptinItem[] optinItemsArry = new OptinItem[optinItems.size()];
		this.optinAdapter  = new OptinAdapter(this, optinItems.toArray(optinItemsArry));
		this.listView.setAdapter(optinAdapter);
		
		// Maps each row back to its setting by id. For example, if only network metering is
		// licensed, position 0 holds OPTIN_NET_METERING and is checked from isAllowNetMetering.
		for(int i = 0; i< optinAdapter.getCount(); i++) {
            OptinItem item = optinAdapter.getItem(i);
            switch(item.id) {
            case OPTIN_NET_METERING:
            	// The user is non-null here, since rows exist only when a user was found.
            	listView.setItemChecked(i, user.isAllowNetMetering());
            	break;
            case OPTIN_APP_METERING:
            	listView.setItemChecked(i, user.isAllowAppMetering());
            	break;
            }
          }
	
		super.onCreate(savedInstanceState);
	}
	
	private void done() {
		SparseBooleanArray sparseArray = this.listView.getCheckedItemPositions();
		// With no rows the array is empty and nothing is saved. Data collection is still enabled
		// and the screen still closes.
		if (sparseArray != null && sparseArray.size() > 0)
		{
			User user = WelneBex.UM.getCurrentUser();
			for(int i = 0; i< optinAdapter.getCount(); i++) {
				OptinItem item = optinAdapter.getItem(i);
				switch(item.id) {
				case OPTIN_NET_METERING:
					// SparseBooleanArray.get returns false for a position it holds no entry for.
					user.setAllowNetMetering(sparseArray.get(i));
					break;
				case OPTIN_APP_METERING:
					user.setAllowAppMetering(sparseArray.get(i));
					break;
				}
			}
			
			User.saveForContext(user, this);
		}
		
		WelneBexActivity.enableDataCollection(this);		
		finish();
	}
	
	/**
	 * toString supplies the text that ArrayAdapter shows for the row.
	 */
	private class OptinItem{

		private int id;
		private String msg;
		
		public OptinItem(int id, String msg){
			this.id = id;
			this.msg = msg;
		}
		
		@Override
		public String toString(){			
			return msg;			
		}

		
	}

	private class OptinAdapter extends ArrayAdapter<OptinItem>{

		protected OptinAdapter(Context context, OptinItem[] optinMsgs) {
			super(context, R.layout.simple_list_item_multiple_choice_custom, optinMsgs);
		}
		
	}
	
	
	/**
	 * The action bar's Done button, which routes to done().
	 */
	private class DoneAction extends WelneBexAction {

        public DoneAction(Object tag, int drawableId)
        {
            super(tag, drawableId);
        }
        @Override
        public void performAction(android.view.View view)
        {
            DataCollectOptIn.this.done();
        }


	}
}
