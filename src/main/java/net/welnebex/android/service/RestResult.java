package net.welnebex.android.service;

import kankan.wheel.R;

import net.welnebex.android.WelneBex;
import net.welnebex.android.Utils;
import net.welnebex.android.model.User;

import org.apache.http.HttpStatus;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This class is of the response of the rest API. It holds the response as a
 * JSON object or a JSON array together with the request status. They are
 * filled by the RestRequest class.
 * It also contains a method to determine if the response has some errors and 
 * also has a method to get the error message back.
 * 
 */
public class RestResult {
    private RequestStatus status;
    private JSONObject response;
    private JSONArray responseArray;
    private UserRecordUpdates updates = new UserRecordUpdates();
    
    public void setStatus(RequestStatus stat) {
        status = stat;
    }
    
    public RequestStatus getStatus() {
        return status;
    }

    public void setResponse(JSONObject response) {
        this.response = response;
        
        if (this.response != null) {
            User.parseUserUpdates(response, updates);
        }
    }
    
    public void setArrayResponse(JSONArray response) {
        this.responseArray = response;
    }
    
    public JSONArray getArrayResponse() {
        return responseArray;
    }
    
    public UserRecordUpdates getUserRecordUpdates() {
        return updates;
    }
    
    public JSONObject getResponse() {
        return this.response;
    }    
    
    public boolean hasError() {
        return (status == null || status.getResponseCode() != HttpStatus.SC_OK);
    }
    
    public String getErrorText() {
        // Use the status message if there is one, otherwise a generic error
        String msg = null;
        if (this.hasError()) {
            String temp = null;
            msg = WelneBex.getContext().getString(R.string.error_performing_operation);

            if (status != null) {
                temp = status.getMessage();
                
                if (!Utils.stringIsNullOrEmpty(temp)) {
                    msg = temp;
                }
            }
        }

        return msg;
    }    
    
}
