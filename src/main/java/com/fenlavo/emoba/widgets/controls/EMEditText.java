/*
 * EditText subclass that applies a custom typeface from XML and validates its own trimmed text,
 * showing the result as an error popup, optional right-hand icons and a recoloured border. init
 * reads the styled attributes, derives a FieldType from the input type and installs key, text,
 * touch, focus and editor listeners; several of these call isValid, so validation runs on touch,
 * when focus is lost and, if enabled, after each edit. isValid runs an optional caller-supplied
 * callback and the required check, then hands over to validate for the type, length,
 * character-class and regex rules. The combined message lives in currentValidationErrorMessage,
 * which both the validation and the drawing methods read and write.
 */
package com.fenlavo.emoba.widgets.controls;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatEditText;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.fenlavo.emoba.R;
import com.fenlavo.emoba.delegates.Callback;
import com.fenlavo.emoba.delegates.ValidationCallback;
import com.fenlavo.emoba.utils.EMDrawingUtils;
import com.fenlavo.emoba.utils.EMFontUtils;
import com.fenlavo.emoba.utils.EMValidation;

import java.util.ArrayList;

public class EMEditText extends AppCompatEditText {

    /**
     * Process-wide override: when non-null it replaces the XML typeface for every EMEditText
     * inflated afterwards, since init reads it once per instance.
     */
    public static String typefaceOverride = null;
    /**
     * When non-empty, replaces the built-in password rule text that follows the friendly field
     * name in the Password message.
     */
    public static String passValOverrideMsg = "";

    public boolean isRequired = false;
    /**
     * Matches when the trimmed text contains two consecutive asterisks or bullets anywhere, not
     * only when the whole value is masked.
     */
    public boolean ignoreValidationForMaskedValue = false; //for validation, ignore a value like **********
    public boolean isNumeric = false;
    public boolean isAlphaNumeric = false;
    public boolean isAlphabetic = false;
    public boolean isAlphabeticWithSpaces = false;

    /**
     * Null means no limit; init maps an XML value of 0 to null, so a limit of 0 is treated the
     * same as no limit.
     */
    private Integer minLength = null;
    private Integer maxLength = null;
    /**
     * Drives the Email and Password checks in validate and the Enter-key behaviour; init derives
     * it from the input type, so Password or Custom can only come from setFieldType.
     */
    private FieldType fieldType = FieldType.Text;
    private Context context;
    /**
     * Prefix of most validation messages, e.g. "This field is required.".
     */
    private String friendlyFieldName = "This field";
    private Callback onFocusChangedCallback;
    private Callback keyboardDismissalAction;
    private boolean showValidationError = true;
    private String customValidationErrorMessage = null;
    /**
     * Shared by isValid, validate and drawValidationError; isValid resets it to an empty string,
     * so it is null only until the first validation or setValidationMessage.
     */
    private String currentValidationErrorMessage = null;
    private boolean usingCustomBackgroundWithStrokeBorder = false;
    private boolean usingBorderErrorIndication = false;
    private Drawable icon_error = null;
    private Drawable icon_valid = null;
    private boolean validateOnTextChange = false;
    private String customValidationCallbackErrorMessage = "";
    private ValidationCallback customValidationCallback;
    /**
     * An empty string disables the regex check; a non-empty pattern must match the whole trimmed
     * text because String.matches is used.
     */
    private String customValidationRegex = "";
    private String customValidationRegexErrorMessage = "";
    private boolean synergizeCustomValidation = false; //also runs the built-in validations after the custom callback (if true)

    public EMEditText(Context context) {
        super(context);
        init(this, context, null, 0);
    }

    public EMEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(this, context, attrs, 0);

    }

    public EMEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(this, context, attrs, defStyleAttr);
    }

    /**
     * The constructors pass this as obj. Attributes are read only when the view is inflated from
     * XML, so a field built in code keeps the defaults and gets no typeface here, though the
     * listeners are installed either way.
     */
    protected void init(final TextView obj, Context context, AttributeSet attrs, int defStyle) {
        this.context = context;
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.EMEditText, defStyle, 0);

            String typeface = a.getString(R.styleable.EMEditText_typeface);
            isRequired = a.getBoolean(R.styleable.EMEditText_isRequired, false);
            isAlphaNumeric = a.getBoolean(R.styleable.EMEditText_isAlphaNumeric, false);
            isNumeric = a.getBoolean(R.styleable.EMEditText_isNumeric, false);
            isAlphabetic = a.getBoolean(R.styleable.EMEditText_isAlphabetic, false);
            isAlphabeticWithSpaces = a.getBoolean(R.styleable.EMEditText_isAlphabeticWithSpaces, false);
            // If the attribute is absent, getString returns null, and the "This field" default is
            // kept.
            String friendlyName = a.getString(R.styleable.EMEditText_friendlyFieldName);
            if (friendlyName != null) {
                friendlyFieldName = friendlyName;
            }
            validateOnTextChange = a.getBoolean(R.styleable.EMEditText_validateOnTextChange, false);

            // Example: app:minLength="0" and a missing attribute both end up as null, i.e. no
            // minimum.
            minLength = a.getInteger(R.styleable.EMEditText_minLength, 0);
            if (minLength == 0) {
                minLength = null;
            }
            maxLength = a.getInteger(R.styleable.EMEditText_maxLength, 0);
            if (maxLength == 0) {
                maxLength = null;
            }

            // textStyle is read from the raw AttributeSet below, so the TypedArray is no longer
            // needed at this point.
            a.recycle();

            // Reads android:textStyle directly so the custom typeface keeps bold or italic; it
            // falls back to Typeface.NORMAL when the attribute is absent.
            int textStyle = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android", "textStyle", Typeface.NORMAL);
            String typefaceName = typefaceOverride != null ? typefaceOverride : typeface;
            EMFontUtils.setTypeface(obj, typefaceName, textStyle);
        }

        // find out field type from input type
        int inputType = getInputType();

        // Compares the whole input type, so a value with any extra flag, e.g. email plus a
        // capitalisation flag, matches no case and falls back to Text.
        switch (inputType) {
            case InputType.TYPE_CLASS_PHONE:
                fieldType = FieldType.Phone;
                break;
            case InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS:
                fieldType = FieldType.Email;
                break;
            case InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE:
                fieldType = FieldType.MultiLine;
                break;
            default:
                fieldType = FieldType.Text;
        }

        //when 'enter' is pressed on a single-line field, clear focus
        setOnKeyListener(new OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Returning true consumes Enter, so a single-line field never inserts a newline
                // and loses focus instead; multi-line fields let the key through.
                if (fieldType != FieldType.MultiLine) {
                    if (keyCode == KeyEvent.KEYCODE_ENTER) {
                        clearFocus();
                        return true;
                    }
                }
                return false;
            }
        });

        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs only when validateOnTextChange is set, which init reads from XML and
                // setValidateOnTextChange changes at runtime.
                if (isValidateOnTextChange()) {
                    if (isValid()) {
                        clearValidationError();
                    } else {
                        if (currentValidationErrorMessage != null && !currentValidationErrorMessage.isEmpty()) {
                            drawValidationError();
                        }
                    }
                }
            }
        });

        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Validates on every touch event but returns false, so the normal touch handling
                // such as focusing and cursor placement still happens.
                isValid();
                return false;
            }
        });

        setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Validation runs only when focus leaves the field, while the callback receives
                // both gaining and losing focus.
                if (!hasFocus) {
                    isValid();
                }
                if (onFocusChangedCallback != null) {
                    onFocusChangedCallback.callback(hasFocus);
                }
            }
        });

        setOnEditorActionListener(new OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Hides the soft keyboard and drops focus on Done; returning false still lets the
                // default editor action handling run.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    InputMethodManager imm;
                    imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(EMEditText.this.getWindowToken(), 0);
                    clearFocus();

                }
                return false;
            }
        });


    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // On Back while the input method is active, the event is first dispatched through this
        // view's own key handling and then keyboardDismissalAction runs with null. Returning false
        // leaves the event unconsumed, so it continues on to the input method.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {

            dispatchKeyEvent(event);
            if (keyboardDismissalAction != null) {
                keyboardDismissalAction.callback(null);
            }

            return false;
        }

        return super.onKeyPreIme(keyCode, event);
    }

    /**
     * Copy of every watcher added through addTextChangedListener, including the validation watcher
     * from init, kept so that clearTextChangedListeners can remove them all.
     */
    private ArrayList<TextWatcher> mListeners = null;

    @Override
    public void addTextChangedListener(TextWatcher watcher) {
        if (mListeners == null) {
            mListeners = new ArrayList<>();
        }

        mListeners.add(watcher);

        super.addTextChangedListener(watcher);
    }

    @Override
    public void removeTextChangedListener(TextWatcher watcher) {
        if (mListeners != null) {
            // Removes only the first matching entry, which pairs with one add per watcher.
            int i = mListeners.indexOf(watcher);

            if (i >= 0) {
                mListeners.remove(i);
            }
        }

        super.removeTextChangedListener(watcher);
    }

    /**
     * This also removes the internal watcher installed by init, so validation on text change stops
     * working after this call.
     */
    public void clearTextChangedListeners() {
        if (mListeners != null) {
            for (TextWatcher watcher : mListeners) {
                super.removeTextChangedListener(watcher);
            }

            mListeners.clear();
            mListeners = null;
        }
    }

    public void setupFromBuilder(EditTextOptionsBuilder builderParam) {
    }

    public void setFieldType(FieldType fieldType) {
        this.fieldType = fieldType;
    }

    /**
     * Unlike the framework method, this keeps the existing background drawable and does nothing
     * when there is none. LightingColorFilter multiplies each channel by black (zero) and then
     * adds color, so every pixel takes exactly the given color while the drawable's shape and
     * alpha remain; mutate keeps the tint from reaching other views that share the same drawable
     * state.
     */
    @Override
    public void setBackgroundColor(int color) {
        // tint the existing background with a color filter
        if (getBackground() != null) {
            Drawable bgDrawable = getBackground();
            ColorFilter filter = new LightingColorFilter(Color.BLACK, color);
            bgDrawable.mutate().setColorFilter(filter);
            setBackground(bgDrawable);
        }
    }

    public void setBorderColor(int color) {

        // Both branches act on the background layer with id fieldBorder: the first sets a stroke
        // of width 1, the second its color. With neither flag set, the call changes nothing.
        if (usingCustomBackgroundWithStrokeBorder) {
            EMDrawingUtils.setDrawableLayerStroke(getBackground(), R.id.fieldBorder, 1, color);
        } else if (usingBorderErrorIndication) {
            EMDrawingUtils.setDrawableLayerColor(getBackground(), R.id.fieldBorder, color);
        }
    }

    /**
     * Email and Password trigger extra checks in validate, and MultiLine stops Enter from clearing
     * focus; the other values get no special handling in this class.
     */
    public enum FieldType {
        Text,
        Email,
        Password,
        Phone,
        Custom,
        MultiLine
    }

    public void setTypeface(String typefaceName) {
        EMFontUtils.setTypeface(this, typefaceName);
    }

    /**
     * Plain holder of options for setupFromBuilder. Because it is an inner, non-static class, an
     * instance needs an enclosing field, e.g. field.new EditTextOptionsBuilder().
     */
    public class EditTextOptionsBuilder {
        private String fieldName;
        private InputFilter[] inputFilters;
        private Integer inputType;
        private FieldType fieldType;
        private TextWatcher textWatcher;
        private boolean validateOnTextChange = false;
        private Drawable errorIcon;
        private Drawable validIcon;

        public void setFieldName(String fieldName) {
            this.fieldName = fieldName;
        }

        public void setInputFilters(InputFilter[] inputFilters) {
            this.inputFilters = inputFilters;
        }

        public void setInputType(Integer inputType) {
            this.inputType = inputType;
        }

        public void setFieldType(FieldType fieldType) {
            this.fieldType = fieldType;
        }

        public void setValidateOnTextChange(boolean validateOnTextChange) {
            this.validateOnTextChange = validateOnTextChange;
        }

        public void setValidIcon(Drawable validIcon) {
            this.validIcon = validIcon;
        }

        public void setErrorIcon(Drawable errorIcon) {
            this.errorIcon = errorIcon;
        }

        public void setTextWatcher(TextWatcher textWatcher) {
            this.textWatcher = textWatcher;
        }
    }

    /**
     * Returns true for masked values and the combined result otherwise. Order matters: the custom
     * callback runs first and sets the starting message, the required check appends to it, and
     * validate runs only if both passed because validate resets the message. Example: with a
     * callback and synergize false, an empty required field fails with only the callback and
     * required messages and no type or length checks; with synergize true and a passing callback,
     * validate runs as well.
     */
    public boolean isValid() {
        // Clears any earlier error display first, so a masked value that returns early leaves the
        // field looking valid.
        dismissValidationError();
        currentValidationErrorMessage = "";

        //ignore validation if we have a masked value i.e. ***
        if (ignoreValidationForMaskedValue && (val().contains("**") || val().contains("••"))) {
            return true;
        }

        boolean validationPassed = true;
        boolean skipDefaultValidation = false;

        if (customValidationCallback != null) {
            validationPassed = customValidationCallback.callback(val());
            if (!synergizeCustomValidation) {
                skipDefaultValidation = true;
            }
            // The callback message is stored only when the callback failed.
            currentValidationErrorMessage = validationPassed ? "" : customValidationCallbackErrorMessage;
        }

        // let's do our own validations
        if (isRequired) {
            if (!EMValidation.getInstance().fieldHasValue(this)) {

                // A failed callback's message comes first, separated by a newline, e.g. "Invalid
                // code\nThis field is required.".
                currentValidationErrorMessage = (currentValidationErrorMessage.length() > 0 ? (currentValidationErrorMessage + "\n") : "") + friendlyFieldName + " is required.";
                validationPassed = false;
            }
        }

        // built-in validations run only without a custom callback, or when synergized, and only if nothing failed yet
        if (!skipDefaultValidation) {
            if (validationPassed) {
                validationPassed = validate();
            }
        }

        if (validationPassed) {
            clearValidationError();
        } else {
            // When showValidationError is false, a failure still returns false but the field is
            // drawn as valid.
            if (showValidationError) {
                drawValidationError();
            } else {
                clearValidationError();
            }
        }

        return validationPassed;
    }

    /**
     * Resets the error popup and sets the border to the edit_text_dk_border color. The valid icon
     * is shown only if one was set; when icon_valid is null, whatever right-hand icon was shown
     * before stays in place.
     */
    public void clearValidationError() {
        setError(null);
        if (icon_valid != null) {
            setCompoundDrawables(null, null, icon_valid, null);
        }
        int errorBorderColor = getResources().getColor(R.color.edit_text_dk_border);
        setBorderColor(errorBorderColor);
    }

    /**
     * Shows the error icon without a popup message and leaves the border unchanged.
     */
    public void displayValidationErrorIcon() {
        //remove any error message
        setError(null);

        if (icon_error != null) {
            setCompoundDrawables(null, null, icon_error, null);
        }
    }

    /**
     * With an icon, setError shows it instead of the default error indicator; either way the
     * border turns red if one of the border modes is enabled.
     */
    private void drawValidationError() {
        if (icon_error != null) {
            setError(currentValidationErrorMessage, icon_error);
        } else {
            setError(currentValidationErrorMessage);
        }

        setBorderColor(Color.RED);
    }

    /**
     * Rules in order: field-type checks, then, unless the field is optional and empty, the length
     * limits (only if the type check passed) and the character-class and regex checks, each
     * failing rule adding a message line. Example: isNumeric with minLength 3 on the text "ab"
     * gives "... must be at least 3 characters." followed by "... must only contain numbers.".
     */
    private boolean validate() {

        currentValidationErrorMessage = "";

        Boolean validationPassed = true;

        // custom field type validation
        switch (fieldType) {
            case Email:
                if (!EMValidation.getInstance().fieldHasValidEmail(this)) {
                    currentValidationErrorMessage += (currentValidationErrorMessage.length() > 0 ? "\n" : "") +
                            "Email address is not valid.";
                    validationPassed = false;
                }
                break;
            case Password:
                if (!EMValidation.getInstance().fieldHasValidPassword(this)) {
                    String replacementMessage = " must be at least 7 characters long and include at least 1 of each of the following: upper case, number, special character";
                    if (passValOverrideMsg != null && !passValOverrideMsg.isEmpty()) {
                        replacementMessage = passValOverrideMsg;
                    }

                    currentValidationErrorMessage += (currentValidationErrorMessage.length() > 0 ? "\n" : "") +
                            friendlyFieldName + replacementMessage;
                    validationPassed = false;
                }
                break;
        }

        // Counts the trimmed text, so "  ab " has length 2.
        int characterCount = val().length();

        String stringToValidate = this.val();

        // An empty optional field skips the length, character and regex checks, so only the
        // field-type result above applies.
        if (!isRequired && characterCount <= 0) {
            Log.d("FormField Validate", "Not required and No text to validate");
        } else {

            if (validationPassed && (minLength != null || maxLength != null)) {

                // With both limits set, one combined message covers either violation; e.g. min 3,
                // max 10 and 12 characters gives "must be between 3 and 10 characters.".
                if (minLength != null && maxLength != null && (characterCount < minLength || characterCount > maxLength)) {
                    currentValidationErrorMessage = (currentValidationErrorMessage.length() > 0 ? "\n" : "") +
                            friendlyFieldName + " must be between " + minLength + " and " + maxLength + " characters.";
                    validationPassed = false;

                } else if (minLength != null && characterCount < minLength) {
                    currentValidationErrorMessage = (currentValidationErrorMessage.length() > 0 ? "\n" : "") +
                            friendlyFieldName + " must be at least " + minLength + " characters.";
                    validationPassed = false;

                } else if (maxLength != null && characterCount > maxLength) {
                    currentValidationErrorMessage = (currentValidationErrorMessage.length() > 0 ? "\n" : "") +
                            friendlyFieldName + " must be at most " + maxLength + " characters.";
                    validationPassed = false;
                }
            }

            // if field is alpha
            if (isAlphabetic && !EMValidation.getInstance().isAlphabetic(stringToValidate)) {
                currentValidationErrorMessage += (currentValidationErrorMessage.length() > 0 ? "\n" : "") +
                        friendlyFieldName + " must only contain letters.";
                validationPassed = false;
            }
            // if field is AlphabeticWithSpaces
            if (isAlphabeticWithSpaces && !EMValidation.getInstance().isAlphabeticWithSaces(stringToValidate)) {
                currentValidationErrorMessage += (currentValidationErrorMessage.length() > 0 ? "\n" : "") +
                        friendlyFieldName + " must only contain letters and spaces.";
                validationPassed = false;
            }
            // if field is alphanumeric....
            if (isAlphaNumeric && !EMValidation.getInstance().isAlphaNumeric(stringToValidate)) {
                currentValidationErrorMessage += (currentValidationErrorMessage.length() > 0 ? "\n" : "") +
                        friendlyFieldName + " must only contain letters and numbers.";
                validationPassed = false;
            }
            // if field must be numeric
            if (isNumeric && !EMValidation.getInstance().isNumeric(stringToValidate)) {
                currentValidationErrorMessage += (currentValidationErrorMessage.length() > 0 ? "\n" : "") +
                        friendlyFieldName + " must only contain numbers.";
                validationPassed = false;
            }

            // if custom regex validation has been provided
            if (!customValidationRegex.equals("")) {
                // The message is appended after the friendly name and a space, e.g. "Code must be
                // 6 digits".
                if (!stringToValidate.matches(customValidationRegex)) {
                    currentValidationErrorMessage += (currentValidationErrorMessage.length() > 0 ? "\n" : "") +
                            friendlyFieldName + " " + customValidationRegexErrorMessage;
                    validationPassed = false;
                }
            }
        }

        return validationPassed;
    }

    /**
     * Every check and every numeric getter uses this trimmed value, so leading and trailing
     * whitespace never counts.
     */
    public String val() {
        return getText().toString().trim();
    }

    /**
     * Throws NumberFormatException when the trimmed text is empty or not an integer; valAsDouble
     * and valAsFloat behave the same way for their types.
     */
    public Integer valAsInt() {

        return Integer.parseInt(val());
    }

    public Double valAsDouble() {

        return Double.parseDouble(val());
    }

    public Float valAsFloat() {

        return Float.parseFloat(val());
    }

    /**
     * Shows the given message and the red border directly, without running validation and
     * regardless of showValidationError; the next isValid call clears it.
     */
    public void setValidationMessage(String errorMessage) {
        currentValidationErrorMessage = errorMessage;
        drawValidationError();
    }

    public void dismissValidationError() {
        clearValidationError();
    }

    public Drawable getErrorIcon() {
        return icon_error;
    }

    public void setErrorIcon(Drawable icon) {
        this.icon_error = icon;
    }

    public Drawable getValidIcon() {
        return icon_valid;
    }

    /**
     * setCompoundDrawables draws with the drawable's current bounds, so the icon needs its bounds
     * set before it is shown.
     */
    public void setValidIcon(Drawable icon) {
        this.icon_valid = icon;
    }

    public boolean isValidateOnTextChange() {
        return validateOnTextChange;
    }

    public void setValidateOnTextChange(boolean validateOnTextChange) {
        this.validateOnTextChange = validateOnTextChange;
    }

    public void setFriendlyFieldName(String friendlyFieldName) {
        this.friendlyFieldName = friendlyFieldName;
    }

    public String getFriendlyFieldName() {
        return this.friendlyFieldName;
    }

    public String getCurrentValidationErrorMessage() {
        return currentValidationErrorMessage;
    }

    public void setUsingCustomBackgroundWithStrokeBorder(boolean usingCustomBackgroundWithStrokeBorder) {
        this.usingCustomBackgroundWithStrokeBorder = usingCustomBackgroundWithStrokeBorder;
    }

    /**
     * With synergize false, the callback replaces the type, length, character and regex checks,
     * although the required check still runs; with true, those checks also run whenever the
     * callback passes.
     */
    public void setCustomValidationCallback(ValidationCallback validationCallback, String errorMessage, boolean synergize) {

        customValidationCallback = validationCallback;
        customValidationCallbackErrorMessage = errorMessage;
        synergizeCustomValidation = synergize;
    }

    public void setCustomValidationCallbackErrorMessage(String errorMessage) {

        customValidationCallbackErrorMessage = errorMessage;
    }

    /**
     * Pass an empty regex to turn the check off; errorMessage is shown after the friendly name.
     */
    public void setCustomValidationRegex(String regex, String errorMessage) {
        customValidationRegex = regex;
        customValidationRegexErrorMessage = errorMessage;
    }

    public void setOnFocusChangeCallback(Callback focusCallback) {
        onFocusChangedCallback = focusCallback;
    }

    /**
     * Called with null when Back is pressed while the input method is active; see onKeyPreIme.
     */
    public void setKeyboardDismissalAction(Callback action) {
        keyboardDismissalAction = action;
    }

    public Callback getKeyboardDismissalAction() {
        return keyboardDismissalAction;
    }

}
