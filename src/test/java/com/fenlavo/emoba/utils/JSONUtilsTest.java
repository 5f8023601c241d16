package com.fenlavo.emoba.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * EMWebService sends a result to the success handler only when isJSONValid says it is JSON, and
 * an error message (such as an exception's) to the error handler.
 */
public class JSONUtilsTest {

    @Test
    public void jsonBodiesAreValid() {
        assertTrue(JSONUtils.isJSONValid("{\"success\":true,\"id\":5}"));
        assertTrue(JSONUtils.isJSONValid("[{\"id\":1},{\"id\":2}]"));
    }

    @Test
    public void errorMessagesAndBrokenJsonAreNot() {
        assertFalse(JSONUtils.isJSONValid("Page not found"));
        assertFalse(JSONUtils.isJSONValid("{\"success\":"));
        assertFalse(JSONUtils.isJSONValid("{\"a\":1}}"));
    }
}
