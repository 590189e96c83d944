/*
 * Exposes typed accessors for named remote configuration values through one lazily created,
 * process-wide instance. Each getter passes a fixed key to getString or getInt inherited from
 * RemoteConfigImpl. getContests and getFeaturedItems also parse the stored string as a JSON array
 * and return null when the value is absent or cannot be parsed.
 */
package com.first.tailgate.remoteconfig;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Remote configuration class.
 * Can be used to fetch some data dynamically.
 */
public class RemoteConfig extends RemoteConfigImpl {

    /**
     * Volatile so that double-checked locking in getInstance publishes a fully constructed
     * instance to other threads.
     */
    private static volatile RemoteConfig instance;

    /**
     * Gets instance of this {@link RemoteConfig}.
     * @return instance of this class
     */
    public static RemoteConfig getInstance(){
        // The outer check skips locking once the instance exists. The inner check stops two
        // threads that both saw null from each creating an instance.
        if (instance == null){
            synchronized (RemoteConfig.class){
                if (instance == null){
                    instance = new RemoteConfig();
                }
            }
        }

        return instance;
    }

    /**
     * Protected, so outside callers go through getInstance while subclasses can still construct.
     */
    protected RemoteConfig() {
        super();
    }

    /**
     * Each key must match its entry in the configuration source exactly, character for character.
     */
    private static final String DFP_SITE_NAME_KEY = "android.dfp.dfp_site_name";
    private static final String ADMARVEL_SITEID_KEY = "android.admarvel.banner_site_id";
    private static final String ADMARVEL_PARTNERID_KEY = "android.admarvel.partner_id";

    private static final String SPLASH_SPONSOR_LOGO_KEY = "splash_sponsor_logo";
    private static final String HOME_SPONSOR_LOGO_KEY = "home_sponsor_logo";

    private static final String OTHER_APPS_URL_KEY = "android.other_apps_url";
    private static final String RATE_APP_URL_KEY = "android.rate_app_url";

    private static final String NEWS_FEED_URL_KEY = "news_feed_url";
    private static final String VIDEO_FEED_URL_KEY = "video_feed_url";

    private static final String GRUB_FEED_URL_KEY = "grub_feed_url";
    private static final String TOP_PHOTOS_FEED_URL_KEY = "top_photos_feed_url";

    private static final String CONTESTS_FEED_KEY = "contests";
    private static final String FEATURED_ITEMS_KEY = "featured_items";
    private static final String PRIVACY_URL_KEY = "privacy_url";
    private static final String TERMS_URL_KEY = "terms_url";

    /**
     * Read with getInt rather than getString, unlike every other key here.
     */
    private static final String RATE_APP_AFTER_KEY = "rate_app_after";

    private static final String PREGAME_GRUB_FEED_URL_KEY = "pregame_grub_feed_url";
    private static final String TAILGATING_GEAR_FEED_URL_KEY = "tailgating_gear_feed_url";
    private static final String NEARBY_TAILGATES_FEED_URL_KEY = "nearby_tailgates_feed_url";
    private static final String CONTEST_TERMS_URL_KEY = "contests_terms_url";

    public String getDfpSiteName(){
        return getString(DFP_SITE_NAME_KEY);
    }

    public String getPregameGrubFeedUrl(){

        return getString(PREGAME_GRUB_FEED_URL_KEY);
    }

    public String getTailgatingGearFeedUrl(){
        return getString(TAILGATING_GEAR_FEED_URL_KEY);
    }

    public String getNearbyTailgatesFeedUrl(){
        return getString(NEARBY_TAILGATES_FEED_URL_KEY);
    }

    public String getContestTermsUrl(){
        return getString(CONTEST_TERMS_URL_KEY);
    }

    public String getAdmarvelSiteId(){
        return getString(ADMARVEL_SITEID_KEY);
    }

    public String getAdmarvelPartnerId(){
        return getString(ADMARVEL_PARTNERID_KEY);
    }

    /**
     * The splash and home ad URLs come from the sponsor logo keys.
     */
    public String getSplashAdUrl(){
        return getString(SPLASH_SPONSOR_LOGO_KEY);
    }

    public String getHomeAdUrl(){
        return getString(HOME_SPONSOR_LOGO_KEY);
    }

    public int getRateAppAfter(){
        return getInt(RATE_APP_AFTER_KEY);
    }

    public String getTermsUrl(){
        return getString(TERMS_URL_KEY);
    }

    public String getPrivacyUrl(){
        return getString(PRIVACY_URL_KEY);
    }

    /**
     * Reads the other apps URL key.
     */
    public String getOtherCBSUrl(){
        return getString(OTHER_APPS_URL_KEY);
    }

    public String getRateUrl(){
        return getString(RATE_APP_URL_KEY);
    }

    /**
     * The main feed URL is stored under the news feed key.
     */
    public String getMainFeedUrl(){
        return getString(NEWS_FEED_URL_KEY);
    }

    public String getVideosFeedUrl(){
        return getString(VIDEO_FEED_URL_KEY);
    }

    public String getGrubFeedUrl(){
        return getString(GRUB_FEED_URL_KEY);
    }

    public String getTopFanPhotosFeed(){
        return getString(TOP_PHOTOS_FEED_URL_KEY);
    }

    public JSONArray getContests(){
        // A null value short-circuits to a null result without any parsing.
        String data = getString(CONTESTS_FEED_KEY);
        JSONArray contests = null;
        try {
            contests = data == null ? null : new JSONArray(data);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return contests;
    }

    public JSONArray getFeaturedItems(){
        // Same as getContests: null when the value is missing or is not a JSON array.
        String data = getString(FEATURED_ITEMS_KEY);
        JSONArray featuredItems = null;
        try {
            featuredItems = data == null ? null : new JSONArray(data);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return featuredItems;
    }

}
