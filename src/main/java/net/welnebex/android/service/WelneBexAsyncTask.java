/*
 * Subclasses build a payload in doInBackground and pass the reply to checkNoErrors, which records
 * any error for the UI thread and merges member updates into the stored user. The status goes from
 * not started to loading in onPreExecute, then to finished or cancelled, and each change reruns
 * updateProgress, which shows or dismisses the single dialog. onPostExecute calls handleSuccess or
 * handleError before the listener; onCancelled tells the listener with hadError true and calls
 * neither hook.
 */
package net.welnebex.android.service;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.widget.Toast;

import net.welnebex.android.WelneBex;
import net.welnebex.android.model.User;

import org.json.JSONObject;

/**
 * Base of the service calls. While it runs and its activity is active it shows a progress dialog
 * with getProgressMessageId (none for 0); an error shows its text. When done it tells the
 * listener, with hadError true on an error or a cancel.
 */
public abstract class WelneBexAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

	public interface IWelneBexAsyncTaskListener<T> {
		void asyncTaskCompleted(Object sender, T result, boolean hadError);
	}

	private final Context context;
	private final IWelneBexAsyncTaskListener<Result> listener;
	/**
	 * Stays "?" when the package cannot be found; the login and survey submit payloads send it.
	 */
	protected String appVersion = "?";
	/**
	 * Set on the background thread in checkNoErrors and read afterwards in onPostExecute on the UI
	 * thread.
	 */
	private boolean error = false;
	private String errorText;
	private boolean showProgress = true;
	private boolean isActive = true;
	private ProgressDialog progressDialog;
	private WelneBexAsyncTaskStatus taskStatus = WelneBexAsyncTaskStatus.StateNotStarted;

	public WelneBexAsyncTask(Context context, IWelneBexAsyncTaskListener<Result> listener) {
		this.context = context;
		this.listener = listener;
		try {
			appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
	}

	protected abstract void handleSuccess(Result result);

	protected abstract void handleError(Result result);

	protected abstract int getProgressMessageId();

	/**
	 * Records an error and its text, or applies the member fields the response carried to the
	 * current user and saves the user.
	 */
	protected boolean checkNoErrors(RestResult result) {
		if (result.hasError()) {
			error = true;
			errorText = result.getErrorText();
			return false;
		}
		User user = WelneBex.UM.getCurrentUser();
		if (user != null) {
			UserRecordUpdates updates = result.getUserRecordUpdates();
			updates.updateUser(user);
			// The license is copied only when the reply carries one, so a reply without it keeps
			// the user's current license.
			if (updates.getLicense() != null) {
				user.setLicense(updates.getLicense());
			}
			// Saved after every successful call, even when nothing changed, so the stored member
			// matches the one in memory.
			User.saveForContext(user, context);
		}
		return true;
	}

	/** Posts the payload to the panel service's method. */
	protected static RestResult post(String methodName, JSONObject payload) {
		RestRequest request = new RestRequest();
		request.setAction(RestAction.POST);
		request.setPayload(payload.toString());
		request.setObjectPath(methodName);
		// The cast passes a null array to the varargs call instead of an array holding one null.
		return request.getData((String[]) null);
	}

	public boolean hasError() {
		return error;
	}

	public void setShowProgress(boolean showProgress) {
		this.showProgress = showProgress;
	}

	public void setIsActive(boolean isActive) {
		this.isActive = isActive;
		updateProgress();
	}

	public WelneBexAsyncTaskStatus getTaskStatus() {
		return taskStatus;
	}

	public void cancelTask() {
		cancel(true);
		taskStatus = WelneBexAsyncTaskStatus.StateCancelled;
		updateProgress();
	}

	private void updateProgress() {
		// The dialog shows only while loading, when progress is wanted, the screen is active, a
		// message id is set and the context is an activity that is not finishing; a task built
		// with a non-activity context, such as the application, never shows one.
		boolean show = taskStatus == WelneBexAsyncTaskStatus.StateLoading && showProgress && isActive
				&& getProgressMessageId() != 0 && context instanceof Activity && !((Activity) context).isFinishing();
		// Checking the field keeps repeated calls from stacking dialogs or dismissing one twice.
		if (show && progressDialog == null) {
			progressDialog = ProgressDialog.show(context, null, context.getString(getProgressMessageId()), true);
		} else if (!show && progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	@Override
	protected void onPreExecute() {
		taskStatus = WelneBexAsyncTaskStatus.StateLoading;
		updateProgress();
	}

	@Override
	protected void onPostExecute(Result result) {
		taskStatus = WelneBexAsyncTaskStatus.StateFinished;
		updateProgress();
		if (error) {
			Toast.makeText(context, errorText, Toast.LENGTH_LONG).show();
			handleError(result);
		} else {
			handleSuccess(result);
		}
		if (listener != null) {
			listener.asyncTaskCompleted(this, result, error);
		}
	}

	@Override
	protected void onCancelled(Result result) {
		taskStatus = WelneBexAsyncTaskStatus.StateCancelled;
		updateProgress();
		if (listener != null) {
			listener.asyncTaskCompleted(this, result, true);
		}
	}
}
