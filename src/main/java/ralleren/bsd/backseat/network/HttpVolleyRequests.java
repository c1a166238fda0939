package ralleren.bsd.backseat.network;

import android.content.Context;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import ralleren.bsd.backseat.common.AppConstants;
import ralleren.bsd.backseat.common.StaticFunctions;
import ralleren.bsd.backseat.interfaces.CallbackResponseListener;

/**
 * Posts form requests to the back office and hands the JSON answer to the listener on the main
 * thread: status 1 with the parsed answer on success, status 0 with the error answer (or null when
 * there is none) on failure.
 */
public class HttpVolleyRequests {

    // One request queue for the whole app.
    private static RequestQueue requestQueue;

    private final Context context;
    private final CallbackResponseListener listener;

    public HttpVolleyRequests(Context context, CallbackResponseListener listener) {
        this.context = context;
        this.listener = listener;
    }

    /**
     * @param requestType the back-office method to call (see getMethodName)
     * @param params      form parameters of the POST
     * @param shouldCache whether Volley may answer from its cache
     * @param maxRetries  how many times Volley retries a request that timed out
     */
    public void postHttp(final int requestType, final Map<String, String> params, boolean shouldCache, int maxRetries) {
        try {
            if (requestQueue == null)
                requestQueue = Volley.newRequestQueue(context.getApplicationContext());

            String url = AppConstants.BASE_URL + getMethodName(requestType);
            StringRequest request = new StringRequest(Request.Method.POST, url,
                    response -> {
                        JSONObject json = null;
                        try {
                            json = new JSONObject(response);
                        } catch (Exception e) {
                            String err = "[Exception in HttpVolleyRequests:postHttp:onResponse:" + requestType + "] \n[" + e.getLocalizedMessage() + "]";
                            StaticFunctions.WriteinLogFile("HttpVolleyRequests", err + "\n");
                        }
                        // An answer that is not JSON counts as a failure.
                        listener.callbackResponseReceived(requestType, json, json != null ? 1 : 0);
                    },
                    error -> {
                        String err = "[Error in HttpVolleyRequests:postHttp:onErrorResponse:" + requestType + "] \n[" + error + "]";
                        StaticFunctions.WriteinLogFile("HttpVolleyRequests", err + "\n");
                        JSONObject errorJson = null;
                        try {
                            if (error.networkResponse != null && error.networkResponse.data != null)
                                errorJson = new JSONObject(new String(error.networkResponse.data, StandardCharsets.UTF_8));
                        } catch (Exception e) {
                            errorJson = null;
                        }
                        listener.callbackResponseReceived(requestType, errorJson, 0);
                    }) {
                @Override
                protected Map<String, String> getParams() {
                    return params;
                }
            };
            request.setShouldCache(shouldCache);
            request.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, maxRetries, 0f));
            requestQueue.add(request);
        } catch (Exception e) {
            String err = "[Exception in HttpVolleyRequests:postHttp:" + requestType + "] \n[" + e.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile("HttpVolleyRequests", err + "\n");
        }
    }

    private static String getMethodName(int requestType) {
        switch (requestType) {
            case 11:
                return "GetBackSeatDeviceMediaLinks";
            case 14:
                return "SEND_TRIP_EMAIL_TO_CUSTOMER";
            case 18:
                return "SDUpdateDriverRating";
            case 33:
                return "GetPaymentTypeIconLinks";
            case 34:
                return "UpdateBackSeatMediaViewedStats";
            case 35:
                return "ShareMyLocation";
            case 36:
                return "SavePIMPaymentRecord";
            case 37:
                return "UpdatePIMStatus";
            default:
                throw new IllegalArgumentException("Unknown request type " + requestType);
        }
    }
}
