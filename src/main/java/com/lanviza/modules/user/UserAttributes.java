package com.lanviza.modules.user;

import android.content.Context;
import android.util.Log;

import com.lanviza.Constants;
import com.lanviza.core.Module;
import com.lanviza.core.SdkContext;
import com.lanviza.library.api.ServerApi;
import com.lanviza.library.http.RequestParams;
import com.lanviza.library.http.ResponseCallback;
import com.lanviza.utils.Keys;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the user id and attributes the app sets. They go to the session when it starts and again
 * on every change while it is active. Safe to call from any thread.
 */
public class UserAttributes extends Module {

    private final SdkContext sdk;
    private final Object lock = new Object();
    private String userId;
    private final JSONObject attributes = new JSONObject();

    public UserAttributes(SdkContext sdk) {
        this.sdk = sdk;
    }

    @Override
    public void onSessionStarted(Context context, JSONObject response) {
        // Sent at every session start, so a new session gets values set before or between
        // sessions.
        sendUserData();
    }

    public void setUserId(String userId) {
        synchronized (lock) {
            this.userId = userId;
        }
        // Sent outside the lock. sendUserData reads the current id and attributes again through
        // getIdentity.
        sendIfActive();
    }

    public String getUserId() {
        synchronized (lock) {
            return userId;
        }
    }

    /**
     * A null value removes the attribute. Returns false, changing nothing, for a null or empty key.
     */
    public boolean addAttribute(String key, String value) {
        if (key == null || key.length() == 0) {
            return false;
        }
        try {
            synchronized (lock) {
                // org.json removes the key when the value is null.
                attributes.put(key, value);
            }
        } catch (JSONException e) {
            Log.e(Constants.TAG, "Could not add user attribute " + Keys.firstLine(key), e);
            return false;
        }
        // Each change sends the whole identity, not just the changed key.
        sendIfActive();
        return true;
    }

    /**
     * Stores the map as a JSON object under key; a null map removes the key.
     */
    public void addAttributes(String key, Map<String, Object> values) {
        if (key == null || key.length() == 0) {
            Log.w(Constants.TAG, "Ignoring user attributes without a key");
            return;
        }
        try {
            synchronized (lock) {
                // The map is converted when added, so later changes to the caller's map are not
                // stored.
                attributes.put(key, values == null ? null : new JSONObject(values));
            }
        } catch (JSONException | RuntimeException e) {
            // new JSONObject(Map) throws NullPointerException for a null key in the map.
            Log.e(Constants.TAG, "Could not add user attributes " + Keys.firstLine(key), e);
            return;
        }
        sendIfActive();
    }

    /**
     * A deep copy, so callers can't change the stored attributes.
     */
    public JSONObject getAttributes() {
        synchronized (lock) {
            // Copied under the lock so the snapshot is consistent with concurrent puts.
            return copy(attributes);
        }
    }

    /**
     * The user id and attributes as JSON text, e.g. {"userId":"u1","attributes":{"plan":"pro"}}.
     * The user id is left out while unset.
     */
    public String getIdentity() {
        JSONObject identity = new JSONObject();
        synchronized (lock) {
            try {
                // put with a null userId removes the key, which is why an unset id is left out.
                identity.put("userId", userId);
                identity.put("attributes", copy(attributes));
            } catch (JSONException e) {
                Log.e(Constants.TAG, "Could not build the user identity", e);
            }
        }
        return identity.toString();
    }

    private void sendIfActive() {
        if (sdk.isSessionActive()) {
            sendUserData();
        }
    }

    private void sendUserData() {
        ServerApi sender = sdk.getSession().getSender();
        // Without a sender nothing is sent and nothing is queued for retry.
        if (sender == null) {
            return;
        }

        RequestParams params = new RequestParams();
        params.put("sessionToken", sdk.getSession().getTester());
        params.put(Keys.IDENTITY, getIdentity());
        sender.sendUserData(params, new ResponseCallback() {
            @Override
            public void onFailure(Throwable error, String response) {
                Log.e(Constants.TAG, "Could not send user data: " + Keys.firstLine(response), error);
            }
        });
    }

    private static JSONObject copy(JSONObject source) {
        try {
            // Round-tripping through text copies nested objects too. On a parse failure an empty
            // object is returned.
            return new JSONObject(source.toString());
        } catch (JSONException e) {
            return new JSONObject();
        }
    }
}
