package net.welnebex.android.service;

import org.json.JSONObject;

/**
 * The outcome of a request: the service's own status object, or the HTTP status when there is
 * none. Code 200 is success.
 */
public class RequestStatus {
	private final int responseCode;
	private final String method;
	private final String message;

	public RequestStatus(int responseCode, String method, String message) {
		this.responseCode = responseCode;
		this.method = method;
		this.message = message;
	}

	public int getResponseCode() {
		return responseCode;
	}

	public String getMethod() {
		return method;
	}

	public String getMessage() {
		return message;
	}

	/** Reads the service's status object: code, method and message. */
	public static RequestStatus createFromJSON(JSONObject status) {
		return new RequestStatus(status.optInt("code"), status.optString("method"), status.optString("message"));
	}
}
