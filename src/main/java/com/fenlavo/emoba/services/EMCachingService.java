/*
 * Treats the EMDatabase cache table as a time-limited store of web-service responses keyed by URL
 * and parameter string. Readers pass a maximum age in minutes. Writers store the body with the
 * current time, so saving again restarts its age.
 */
package com.fenlavo.emoba.services;

import android.content.Context;

import com.fenlavo.emoba.models.cache.WSCacheResponse;
import com.fenlavo.emoba.utils.EMDateUtils;

import java.util.Date;

public class EMCachingService {

    private static final EMCachingService instance = new EMCachingService();
    private static final String TAG = "EMCachingService";

    public static EMCachingService getInstance(){
        return instance;
    }

    /**
     * Get the cached response for a url & params if it was fetched less than
     * maxAgeMins minutes ago, otherwise null.
     */
    public String getWSResponseFromCache(Context context, String url, String params, int maxAgeMins){
        WSCacheResponse response = EMDatabase.get(context).getCachedResponseForUrl(url, params);
        if(response != null && response.lastFetchDate != null){
            Date now = new Date();
            // Age is the minute difference from the stored fetch time to now, and the check is
            // strict: with maxAgeMins 10, a response fetched 9 minutes ago is returned and one
            // fetched 10 minutes ago gives null. A maxAgeMins of 0 rejects any age of zero or
            // more.
            long mins = (long) EMDateUtils.getTimeDifferenceInMins(response.lastFetchDate, now);
            if(mins < maxAgeMins){
                return response.json;
            }
        }

        return null;
    }
    /**
     * True exactly when getWSResponseFromCache returns a body for the same arguments.
     */
    public boolean checkWSResponseCacheValid(Context context, String url, String params, int maxAgeMins){
        return getWSResponseFromCache(context, url, params, maxAgeMins) != null;
    }

    public void saveWSResponseToCache(Context context, String url, String params, String body){
        EMDatabase.get(context).cacheResponseForUrl(url, params, body);
    }

    public void clearAllCache(Context context){
        EMDatabase.get(context).clearAllCache();
    }

    /**
     * Removes every entry for the URL, whatever its parameters.
     */
    public void clearCacheForUrl(Context context, String url){
        EMDatabase.get(context).clearCacheForUrl(url);
    }
}
