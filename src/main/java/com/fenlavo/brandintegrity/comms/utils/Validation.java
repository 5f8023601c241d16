/*
 * Checks EditText contents and plain strings against patterns. The email, phone and password
 * patterns come from the current context's string resources. The character-class checks use fixed
 * regular expressions. Callers share one instance from get, which replaces the context on every
 * call.
 */
package com.fenlavo.brandintegrity.comms.utils;

import android.content.Context;
import android.widget.EditText;

import com.brandintegrity.R;

public class Validation {
    private static Validation Validation;
    private Context context;

    private Validation(Context context) {
        this.context = context;
    }

    /**
     * Because the context is replaced each time, resource patterns resolve against the most recent
     * caller's context.
     */
    public static Validation get(Context context) {
        if (Validation == null) {
            Validation = new Validation(context);
        }

        Validation.context = context;
        return Validation;
    }

    public boolean fieldHasValue(EditText editText) {

        // Only an empty string fails here, so whitespace-only text such as two spaces counts as a
        // value.
        return (!editText.getText().toString().equals(""));
    }

    public boolean fieldHasValidEmail(EditText editText) {
        // Check it has a value first
        if (fieldHasValue(editText)) {

            // The email is trimmed before matching, so surrounding spaces do not fail the pattern.
            // Whitespace-only input becomes empty and is matched against the pattern as empty
            // text.
            String email = editText.getText().toString().trim();

            return email.matches(context.getString(R.string.emailRegEx));
        }

        return false;
    }

    public boolean fieldHasValidPhoneNumber(EditText editTextPhone) {
        // Check it has a value first
        if (fieldHasValue(editTextPhone)) {

            String phoneNo = editTextPhone.getText().toString().trim();

            return phoneNo.matches(context.getString(R.string.phoneRegex));
        }

        return false;
    }

    public boolean fieldHasValidPassword(EditText editTextPassword) {
        // Check it has a value first
        if (fieldHasValue(editTextPassword)) {

            // The password is not trimmed, so any leading or trailing spaces must be accepted by
            // the pattern itself.
            String password = editTextPassword.getText().toString();

            return password.matches(context.getString(R.string.passwordRegEx));
        }
        return false;
    }

    public boolean isNumeric(String str) {
        // The * quantifier lets the empty string match, so isNumeric("") returns true. The same
        // holds for the other three character checks.
        String regex = "^[0-9]*$";
        if (str.matches(regex)) {
            return true;
        } else {
            return false;
        }
    }

    public boolean isAlphaNumeric(String str) {
        String regex = "^[a-zA-Z0-9]*$";
        if (str.matches(regex)) {
            return true;
        } else {
            return false;
        }
    }

    public boolean isAlphabetic(String str) {
        String regex = "^[a-zA-Z]*$";
        if (str.matches(regex)) {
            return true;
        } else {
            return false;
        }
    }

    public boolean isAlphabeticWithSaces(String str) {
        // \s accepts tabs and line breaks as well as spaces.
        String regex = "^[a-zA-Z\\s]*$";
        if (str.matches(regex)) {
            return true;
        } else {
            return false;
        }
    }
}
