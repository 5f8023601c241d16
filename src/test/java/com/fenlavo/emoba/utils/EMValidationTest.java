/*
 * Runs the EMValidation singleton against EditText fields built on Robolectric's application
 * context, and against plain strings for the character-class rules, with examples on both sides of
 * each rule. passRegexOverride is a static that one test sets; tearDown resets it after every test
 * so the default password rule applies elsewhere.
 */
package com.fenlavo.emoba.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The checks EMEditText runs: required fields, email and password fields (patterns from the
 * emailRegEx and passwordRegEx strings), phone numbers and the character-class rules.
 */
@RunWith(RobolectricTestRunner.class)
public class EMValidationTest {

    /**
     * A shared singleton, so the static password override affects it until it is reset.
     */
    private final EMValidation validation = EMValidation.getInstance();

    /**
     * An EditText needs a Context, which is why this class runs under Robolectric.
     */
    private static EditText field(String text) {
        EditText editText = new EditText(RuntimeEnvironment.getApplication());
        editText.setText(text);
        return editText;
    }

    @After
    public void tearDown() {
        // Static state lasts across tests in the same JVM, so it is cleared here whatever the test
        // outcome.
        EMValidation.passRegexOverride = null;
    }

    @Test
    public void blankFieldHasNoValue() {
        assertFalse(validation.fieldHasValue(field("")));
        // A value of only whitespace counts as empty, while text with spaces around it counts as
        // filled.
        assertFalse(validation.fieldHasValue(field("   ")));
        assertTrue(validation.fieldHasValue(field(" jo ")));
    }

    @Test
    public void emailMustBeAnAddress() {
        // Spaces around the address are accepted, while an address without a dot after the domain
        // fails.
        assertTrue(validation.fieldHasValidEmail(field(" pat.lee@example.com ")));
        assertFalse(validation.fieldHasValidEmail(field("pat.lee@example")));
        assertFalse(validation.fieldHasValidEmail(field("pat.lee")));
        assertFalse(validation.fieldHasValidEmail(field("")));
    }

    @Test
    public void passwordNeedsLengthUpperCaseNumberAndSpecialCharacter() {
        assertTrue(validation.fieldHasValidPassword(field("Secret1!")));
        // Each false case drops one requirement from the passing "Secret1!": no upper case, no
        // digit, no special character, and finally only four characters.
        assertFalse(validation.fieldHasValidPassword(field("secret1!")));
        assertFalse(validation.fieldHasValidPassword(field("Secret!!")));
        assertFalse(validation.fieldHasValidPassword(field("Secret12")));
        assertFalse(validation.fieldHasValidPassword(field("Se1!")));
    }

    @Test
    public void passwordOverrideReplacesTheRule() {
        // With this override only four digits pass, and the otherwise valid "Secret1!" fails, so
        // the override replaces the default rule rather than adding to it.
        EMValidation.passRegexOverride = "^\\d{4}$";
        assertTrue(validation.fieldHasValidPassword(field("1234")));
        assertFalse(validation.fieldHasValidPassword(field("Secret1!")));
    }

    @Test
    public void phoneNeedsTenDigits() {
        // Brackets, spaces and hyphens are ignored, but both nine digits and eleven digits (a
        // leading country code) fail, so exactly ten are required.
        assertTrue(validation.fieldHasValidPhone(field("(555) 123-4567")));
        assertFalse(validation.fieldHasValidPhone(field("555 123 456")));
        assertFalse(validation.fieldHasValidPhone(field("+1 555 123 4567")));
    }

    @Test
    public void characterClassRules() {
        assertTrue(validation.isNumeric("0123"));
        assertFalse(validation.isNumeric("12a"));
        // A leading minus sign is accepted, but a trailing dot with no digits after it is not.
        assertTrue(validation.isDecimal("-3.25"));
        assertFalse(validation.isDecimal("5."));
        assertTrue(validation.isAlphaNumeric("abc123"));
        assertFalse(validation.isAlphaNumeric("abc 123"));
        assertTrue(validation.isAlphabetic("Abc"));
        assertFalse(validation.isAlphabetic("Ab1"));
        // Spaces are allowed between letters, a hyphen is not.
        assertTrue(validation.isAlphabeticWithSaces("Pat Lee"));
        assertFalse(validation.isAlphabeticWithSaces("Pat-Lee"));
    }
}
