/*
 * Shows a web page in a WebView with JavaScript, zoom and DOM storage enabled, plus a progress bar
 * that follows loading. onCreate reads the url from the intent's KEY_URL extra, replaces a
 * placeholder value with the current user's token url, and loads it only when it is non-empty. The
 * custom clients keep link navigation inside the same view and hide the bar when loading reaches
 * 100.
 */
package net.welnebex.android.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import kankan.wheel.R;

import net.welnebex.android.WelneBex;
import net.welnebex.android.model.User;
import net.welnebex.android.service.WelneBexAsyncTask;

public class WebViewActivity extends WelneBexActivity
							 implements WelneBexAsyncTask.IWelneBexAsyncTaskListener<Void> {

	private WebView wvTakeSurvey;
	
	public static final String KEY_URL = "url";
	private ProgressBar mProgressBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.take_survey_web);
		Intent i = getIntent();
		String url = "";
		   wvTakeSurvey = (WebView) findViewById(R.id.wvTakeSurvey);
		   wvTakeSurvey.setHorizontalScrollBarEnabled(true);
		   wvTakeSurvey.setVerticalScrollBarEnabled(true);
		   wvTakeSurvey.getSettings().setJavaScriptEnabled(true);
		   wvTakeSurvey.getSettings().setBuiltInZoomControls(true);
		   wvTakeSurvey.getSettings().setDomStorageEnabled(true);	
		   wvTakeSurvey.getSettings().setUseWideViewPort(true);
		   wvTakeSurvey.setWebViewClient(new CustomWebViewClient());
		   wvTakeSurvey.setWebChromeClient(new CustomWebChromeClient());
		   mProgressBar = (ProgressBar) findViewById(R.id.progressBar1);
		   mProgressBar.setIndeterminate(false);
			// A missing extra leaves url empty, so nothing is loaded.
			try {
				url = i.getExtras().get(KEY_URL).toString();
			} catch (Exception ex) {
				
			}
			// placeholder value meaning the url is taken from the current user
			if (url.equals("GET_IDEASCALE_URL_FROM_USER")) {
				User u = WelneBex.UM.getCurrentUser();
				if (u != null) {
					// The null check below also skips a null token url.
					url = u.getIdeaScaleTokenUrl();
				}
			}
			if (url != null && !url.equals(""))
				wvTakeSurvey.loadUrl(url);
		
	}
	    
	    /**
	     * Opens every followed link in this view, not in another app, by loading it here and
	     * returning true.
	     */
	    private class CustomWebViewClient extends WebViewClient {
	    	
	    		@Override
	    	   	public boolean shouldOverrideUrlLoading(WebView view, String url) {
	    			view.loadUrl(url);
	    					return true;
	    			}
	    	    	
    	    	@Override
    	    	public void onFormResubmission (WebView view, Message dontResend, Message resend) {
    	    		super.onFormResubmission(view, dontResend, resend);
    	    	}
	    } 	
	    
	    
	    
	    private class CustomWebChromeClient extends WebChromeClient {
	    	@Override
	    	public void onProgressChanged(WebView view, int newProgress) {
	    		super.onProgressChanged(view, newProgress);
	    		// At 100 the bar is hidden; any lower value shows it again, so a new page load
	    		// brings it back.
	    		if(newProgress == 100)
	    		{
	    			mProgressBar.setVisibility(View.GONE);
	    		} else {
	    			mProgressBar.setVisibility(View.VISIBLE);
	    			mProgressBar.setProgress(newProgress);
	    		}
	    	}
	    }
	    
	    	
		/**
		 * Required by the listener interface; completions are ignored.
		 */
		@Override
		public void asyncTaskCompleted(Object sender,
				Void result, boolean hadError) {
		}
		
}
