package com.fenlavo.emoba.utils;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

public final class JSONUtils {

	/** Private constructor for JSONUtils */
	private JSONUtils() {
		// This class is non-instantiatable...
	}

    // Reuse Gson object.
	private static final Gson gson = new Gson();
	/**
	 * Null or empty input makes Gson return null without throwing, so it reports true.
	 */
	public static boolean isJSONValid(String jsonInString ) {
		try {
			gson.fromJson(jsonInString, Object.class);
			return true;
		} catch(JsonSyntaxException ex) {
			return false;
		}
	}
}
