/*
 * Checks text against format rules through one shared instance from getInstance. The EditText
 * methods read the field's current text. Email and password match the whole trimmed text against
 * regular expressions stored as string resources of the field's context. The String methods each
 * match one whole-string pattern after trimming, and all but isDecimal use * and so accept blank
 * text.
 */
package com.fenlavo.emoba.utils;

import android.widget.EditText;

import com.fenlavo.emoba.R;

public class EMValidation {
    private static EMValidation instance;

    /**
     * When non-null, every later fieldHasValidPassword call matches against it instead of the
     * passwordRegEx resource; setting it back to null restores the resource.
     */
    public static String passRegexOverride;

    public static EMValidation getInstance(){
        if (instance == null) instance = new EMValidation();
        return instance;
    }

    public boolean fieldHasValue(EditText e){
        return !e.getText().toString().trim().equals("");
    }
    public boolean fieldHasValidEmail(EditText e){
        if (fieldHasValue(e))
            return e.getText().toString().trim().matches(e.getContext().getString(R.string.emailRegEx));
        else
            return false;
    }
    public boolean fieldHasValidPassword(EditText e){
        if (fieldHasValue(e))
            if (passRegexOverride != null)
                return e.getText().toString().trim().matches(passRegexOverride);
            else
                return e.getText().toString().trim().matches(e.getContext().getString(R.string.passwordRegEx));
        else
            return false;
    }

    public boolean fieldHasValidPhone(EditText e){

        String str = (e.getText().toString());

        // Removes every non-digit, so "(555) 123-4567" becomes ten digits and passes; separators
        // and their positions are never checked.
        str = str.replaceAll("[^\\d]", "");

        if(str.length() != 10){
            return false;
        }

        str = "+".concat(str);

        return true;
    }
    public boolean isNumeric(String text){
        if (text.trim().matches("^[0-9]*$"))
            return true;
        else
            return false;
    }
    public boolean isDecimal(String text){
        // Optional sign, then optional digits with a point, then at least one digit: "-.5" and "3"
        // match, "3." does not.
        if (text.trim().matches("^[+-]?(\\d*\\.)?\\d+$"))
            return true;
        else
            return false;
    }

    public boolean isAlphaNumeric(String text){
        if (text.trim().matches("^[a-zA-Z0-9]*$"))
            return true;
        else
            return false;
    }
    public boolean isAlphabetic(String text){
        if (text.trim().matches("^[a-zA-Z]*$"))
            return true;
        else
            return false;
    }
    public boolean isAlphabeticWithSaces(String text){
        if (text.trim().matches("^[a-zA-Z\\s]*$"))
            return true;
        else
            return false;
    }
}
