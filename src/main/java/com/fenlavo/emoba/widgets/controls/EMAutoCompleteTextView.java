/*
 * Email entry field with a suggestion dropdown and built-in validation. Each constructor runs
 * init, which reads XML attributes, makes Enter clear focus, and starts a loader on the hosting
 * Activity. The loader queries the device owner's profile for email rows, and onLoadFinished
 * installs them as the dropdown adapter. isValid checks the required flag first; validate then
 * applies the email and length rules, storing any failing message for drawValidationError to show
 * through setError.
 */
package com.fenlavo.emoba.widgets.controls;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.CursorLoader;
import android.content.Loader;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v7.widget.AppCompatAutoCompleteTextView;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.fenlavo.emoba.R;
import com.fenlavo.emoba.utils.EMFontUtils;
import com.fenlavo.emoba.utils.EMValidation;

import java.util.ArrayList;
import java.util.List;

public class EMAutoCompleteTextView extends AppCompatAutoCompleteTextView implements LoaderManager.LoaderCallbacks<Cursor> {

	/* Validation */
	public boolean isRequired = false;
	/**
	 * Prefix for the required and length messages, e.g. "This field is required."
	 */
	private String friendlyFieldName = "This field";
	private Integer minLength = null;
	private Integer maxLength = null;
	private EMEditText.FieldType fieldType = EMEditText.FieldType.Email;
	/**
	 * When false, isValid still returns failures but shows no error.
	 */
	private boolean showValidationError = true;
	private String customValidationErrorMessage = null;
	/**
	 * Holds the last failure message; drawValidationError shows whatever is stored here.
	 */
	private String currentValidationErrorMessage = null;

	public EMAutoCompleteTextView(Context context) {
		super(context);
		init(this, null, 0);
	}

	public EMAutoCompleteTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(this, attrs, 0);
	}

	public EMAutoCompleteTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(this, attrs, defStyle);
	}

	protected void init(TextView v, AttributeSet attrs, int defStyle) {
		// Load attributes
		if (attrs != null) {
			TypedArray a = getContext().obtainStyledAttributes(
					attrs, R.styleable.EMAutoCompleteTextView, defStyle, 0);

			String typefaceName = a.getString(R.styleable.EMAutoCompleteTextView_typeface);
			isRequired = a.getBoolean(R.styleable.EMAutoCompleteTextView_isRequired, false);
			// Overrides the "This field" default when the attribute is set.
			if (a.hasValue(R.styleable.EMAutoCompleteTextView_friendlyFieldName))
				friendlyFieldName = a.getString(R.styleable.EMAutoCompleteTextView_friendlyFieldName);
			// A value of 0, whether set or defaulted, means no limit, so it becomes null.
			minLength = a.getInteger(R.styleable.EMAutoCompleteTextView_minLength, 0);
			if (minLength == 0)
				minLength = null;
			maxLength = a.getInteger(R.styleable.EMAutoCompleteTextView_maxLength, 0);
			if (maxLength == 0)
				maxLength = null;

			// The typeface name has already been copied out, so the TypedArray can be recycled
			// before the font is applied.
			a.recycle();

			EMFontUtils.setTypeface(v, typefaceName);
		}

		// disable auto advancing of keyboard focus
		this.setOnKeyListener(new OnKeyListener() {
			@Override
			public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
				// Enter clears focus and consumes the key; any other key returns false so normal
				// handling continues. No key action is checked, so both the down and up events of
				// Enter are consumed.
				switch (keyCode) {
					case KeyEvent.KEYCODE_ENTER:
						clearFocus();
						return true;
					default:
						break;
				}
				return false;
			}
		});

        // Starts or reuses loader 0 on the Activity's LoaderManager, with this view receiving the
        // callbacks.
        findActivity(getContext()).getLoaderManager().initLoader(0, null, this);
	}

	private static Activity findActivity(Context context) {
		// Unwraps ContextWrapper layers until it reaches an Activity or a context that is not a
		// wrapper.
		while (context instanceof ContextWrapper && !(context instanceof Activity))
			context = ((ContextWrapper) context).getBaseContext();
		return (Activity) context;
	}

	@Override
	public void setBackgroundColor(int color) {
		if (getBackground() != null) {
			Drawable mDrawable = getBackground();
			// Multiplying by 0xFF000000 zeroes each RGB channel before the color is added, so
			// every pixel takes the given color's RGB. mutate keeps the tint off other views that
			// share the same drawable state.
			LightingColorFilter mPorterColorFilter = new LightingColorFilter(0xFF000000, color);
			mDrawable.mutate().setColorFilter(mPorterColorFilter);
			this.setBackground(mDrawable);
		}
	}

	public void setTypeface(String typefaceName) {
		EMFontUtils.setTypeface(this, typefaceName);
	}

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Uri uri = Uri.withAppendedPath(ContactsContract.Profile.CONTENT_URI,
                ContactsContract.Contacts.Data.CONTENT_DIRECTORY);
        // Selects only email-type data rows from the profile's data directory, with primary
        // addresses first.
        return new CursorLoader(getContext(), uri, ProfileQuery.PROJECTION, ContactsContract.Contacts.Data.MIMETYPE + " = ?", new String[] {ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE}, ContactsContract.Contacts.Data.IS_PRIMARY + " DESC");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
        List<String> emails = new ArrayList<String>();
        // Copies each address in cursor order, so primary ones lead the suggestions; each load
        // replaces the previous adapter with a new one.
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            emails.add(cursor.getString(ProfileQuery.ADDRESS));
            cursor.moveToNext();
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_dropdown_item_1line, emails);
        this.setAdapter(adapter);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader) {

    }

    private interface ProfileQuery {
        String[] PROJECTION = {
                ContactsContract.CommonDataKinds.Email.ADDRESS,
                ContactsContract.CommonDataKinds.Email.IS_PRIMARY,
        };

        /**
         * Column indexes into PROJECTION; they must match its order.
         */
        int ADDRESS = 0;
        int IS_PRIMARY = 1;
    }

    public boolean isValid() {
		// Remove focus from this edit text and dismiss any errors, validate and show error if necessary
		clearFocus();
		dismissValidationError();
		boolean isValid = true;
		// A required but empty field fails here and skips validate, so the email and length rules
		// run only after the required check passes.
		if (isRequired && !EMValidation.getInstance().fieldHasValue(this)) {
			isValid = false;
			currentValidationErrorMessage = friendlyFieldName + " is required.";
		} else {
			isValid = validate();
		}
		if (isValid || !showValidationError) {
			clearValidationError();
		} else {
			drawValidationError();
		}
		return isValid;
	}

	private void clearValidationError() {
		setError(null);
	}

	private void drawValidationError() {
		setError(currentValidationErrorMessage);
	}

	private boolean validate() {
		boolean isValid = true;
		switch (fieldType) {
			case Email:
				isValid = EMValidation.getInstance().fieldHasValidEmail(this);
				if (!isValid)
					currentValidationErrorMessage = "This is not a valid e-mail address.";
				break;
			default:
				break;
		}

		if (isValid) {
			// Example: with min 3, max 10 and text "ab", this sets "... must be between 3 and 10
			// characters." With only a minimum set, the next branch reports instead. Length checks
			// run only after the type check passes.
			if (minLength != null && maxLength != null && (getText().length() < minLength || getText().length() > maxLength)) {
				isValid = false;
				currentValidationErrorMessage = friendlyFieldName + " must be between " + minLength + " and " + maxLength + " characters.";
			} else if (minLength != null && getText().length() < minLength) {
				isValid = false;
				currentValidationErrorMessage = friendlyFieldName + " must be greater than " + minLength + " characters.";
			} else if (maxLength != null && getText().length() > maxLength) {
				isValid = false;
				currentValidationErrorMessage = friendlyFieldName + " must be less than " + maxLength + " characters.";
			}
		}

		return isValid;
	}

	/**
	 * Shows the message at once, regardless of showValidationError.
	 */
	public void setValidationMessage(String message) {
		currentValidationErrorMessage = message;
		drawValidationError();
	}

	public void dismissValidationError() {
		clearValidationError();
	}

}
