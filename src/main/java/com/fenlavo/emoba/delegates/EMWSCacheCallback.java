package com.fenlavo.emoba.delegates;

/**
 * Storage for EMWebService's cached responses, keyed by route.
 */
public interface EMWSCacheCallback {
    /**
     * @return whether the response was stored
     */
    boolean cacheRouteResponse(String route, String response);

    /**
     * @return the cached response, or "" when there is none
     */
    String getCachedResponseForRoute(String route);
}
