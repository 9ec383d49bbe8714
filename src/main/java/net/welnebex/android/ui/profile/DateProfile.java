/*
 * Edits a date-valued profile with a DatePicker. load parses the stored value as yyyy-MM-dd in GMT
 * and shows it on the picker, falling back to January 1, 1970 when the value is empty or cannot be
 * parsed. save reads year, month and day from the picker and writes them back as MM-dd-yyyy text
 * in the default time zone. The view is inflated once and reused, and save needs an earlier load
 * to have created it.
 */
package net.welnebex.android.ui.profile;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import kankan.wheel.R;

import net.welnebex.android.Utils;
import net.welnebex.android.model.Profile;

public class DateProfile implements IProfileEditor {
	

	private View view;
	private final static String TAG = "DateProfile";
	/**
	 * Format that load expects for stored values; they are parsed as GMT.
	 */
	public static final String RECEIVED_DATE_FORMAT = "yyyy-MM-dd";
	/**
	 * Format that save writes, using the device's default time zone.
	 */
	public static final String DATE_FORMAT = "MM-dd-yyyy";
	
	@Override
	public View load(final ViewGroup root,Context context, Profile prof) {
		
		if (view == null) {
				LayoutInflater inflater = LayoutInflater.from(context);
				view = inflater.inflate(R.layout.date_profile_editor, root, false);
		}
		
		ImageView profileTypeIcon = (ImageView) view.findViewById(R.id.profileTypeIcon);
		TextView question = (TextView) view.findViewById(R.id.profileQuestion);
		DatePicker datePicker = (DatePicker) view.findViewById(R.id.datePicker);
		
		profileTypeIcon.setImageDrawable(context.getResources().getDrawable(prof.getImageResourceId()));
		question.setText(prof.getName());

		// current stays null when the value is empty or fails to parse; cal.setTime(null) then
		// throws inside the try below, which sends control to the default date.
		Date current = null;
		Calendar cal = Calendar.getInstance();
		
		if(!Utils.stringIsNullOrEmpty(prof.getValue())){
			Log.i(TAG, "Current profile date value: " + prof.getValue());
			DateFormat format = new SimpleDateFormat(RECEIVED_DATE_FORMAT);
			TimeZone timeZone = TimeZone.getTimeZone("GMT");
			format.setTimeZone(timeZone);
			try {
				current = format.parse(prof.getValue());
			} catch (ParseException e) {
				current = null;
				Log.e(TAG, e.toString());
			}
		}
		
		try{
			// The calendar reads fields in GMT, like the parser, so 2024-03-15 parsed as GMT
			// midnight gives year 2024, month 2 (zero-based) and day 15, with no shift to the
			// previous day in a zone west of GMT.
			cal.setTimeZone(TimeZone.getTimeZone("GMT"));
			cal.setTime(current);
			datePicker.updateDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE));
		}catch(Exception e){
			//May be no date fed for display, fall back to a default
			datePicker.updateDate(1970, 0, 1); //Default date: January 1, 1970
		}
		
		return view;
		
	}

	@Override
	public void save(Profile prof) {
		
		DatePicker datePicker = (DatePicker) view.findViewById(R.id.datePicker);
		datePicker.clearFocus();
		
		DateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT);
		// The calendar starts at the current instant and only year, month and day are replaced;
		// the format then drops the time of day, so picker values 2024, 2, 15 are saved as
		// "03-15-2024".
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.YEAR, datePicker.getYear());
		calendar.set(Calendar.MONTH,datePicker.getMonth());
		calendar.set(Calendar.DAY_OF_MONTH,datePicker.getDayOfMonth());
		
		prof.setValue(dateFormat.format(calendar.getTime()));
		Utils.hideSoftKeyboard(datePicker);
		Log.i(TAG, "ProfileDate set to " + prof.getValue());
	}

}
