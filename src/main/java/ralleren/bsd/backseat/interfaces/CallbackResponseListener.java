package ralleren.bsd.backseat.interfaces;

import org.json.JSONObject;

/**
 * Answer of a back office request; status above 0 means success.
 */
public interface CallbackResponseListener {
    void callbackResponseReceived(int requestType, JSONObject jsonObject, int status);
}
