/*
 * Tells whether a string is well-formed JSON, reusing one Gson instance across calls.
 */
package com.fenlavo.emoba.utils;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.stream.JsonReader;

import java.io.IOException;
import java.io.StringReader;

public final class JSONUtils {

	/** Private constructor for JSONUtils */
	private JSONUtils() {
		// This class is non-instantiatable...
	}

    // Reuse Gson object.
	private static final Gson gson = new Gson();
	public static boolean isJSONValid(String jsonInString ) {
		try {
			Object parsed = gson.fromJson(jsonInString, Object.class);
			// A second pass with a non-lenient reader rejects input the first, lenient parse
			// accepted; a null first result skips it and counts as valid.
			if (parsed != null) {
				JsonReader reader = new JsonReader(new StringReader(jsonInString));
				reader.setLenient(false);
				gson.getAdapter(Object.class).read(reader);
			}
			return true;
		} catch(JsonSyntaxException ex) {
			return false;
		} catch(IOException ex) {
			return false;
		}
	}
}
