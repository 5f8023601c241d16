package com.fenlavo.emoba.models.cache;

import java.util.Date;

/**
 * A cached web service response body and when it was fetched.
 */
public class WSCacheResponse {
    public String json;
    public Date lastFetchDate;

    public WSCacheResponse(String json, Date lastFetchDate) {
        this.json = json;
        this.lastFetchDate = lastFetchDate;
    }
}
