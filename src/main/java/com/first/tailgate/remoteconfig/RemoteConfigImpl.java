package com.first.tailgate.remoteconfig;

import com.first.tailgate.utils.SystemUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the remote configuration, a flat JSON object read from the config URL, and answers
 * its values by key.
 */
public class RemoteConfigImpl {

    private volatile JSONObject mData = new JSONObject();

    /**
     * Fetches the configuration from the given URL. Must run off the main thread.
     * @param url address of the JSON configuration
     * @return true if the configuration was read
     */
    public boolean load(String url) {
        try {
            mData = new JSONObject(SystemUtils.readJSONFeedString(url, null));
            return true;
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * @param key key as written in the configuration
     * @return the value as text (a JSON array comes back as its JSON text), null if missing
     */
    protected String getString(String key) {
        return mData.isNull(key) ? null : mData.optString(key);
    }

    protected int getInt(String key) {
        return mData.optInt(key);
    }
}
