/*
 * Launches system actions through implicit intents: composing email through a chooser, the phone
 * dialer, group SMS, map and web pages, this app's store listing, a calendar event editor and an
 * image picker. The email, dial, SMS and map launches catch ActivityNotFoundException and show an
 * alert through EMModal instead. showURL, openCalendar and showImagePicker let that exception
 * propagate. makeAutoLink ties a view's click to one of these launchers.
 */
package com.fenlavo.emoba.utils;

import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;

import com.fenlavo.emoba.widgets.modals.EMModal;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class EMIntentUtils {

	/**
	 * Request code for showImagePicker; the picked image comes back to the fragment's
	 * onActivityResult under this code.
	 */
	private static final int SELECT_PHOTO = 1;

    public static enum AutoLinkType {
        URL, PHONE, MAP, EMAIL
    }

    /**
     * value is inserted as given after "FREQ=" in the calendar recurrence rule.
     */
    public static enum CalendarFrequency {
        Daily("Daily"),
        Weekly("Weekly"),
        Monthly("Monthly");

        public String value;

        CalendarFrequency(String value) {
            this.value = value;
        }
    }

    /**
     * The listener captures text and type when it is set up; each click checks the text again and
     * ignores null or empty values.
     */
    public static void makeAutoLink(final Context context, View view, final String text, final AutoLinkType type) {

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (text == null || text.equals("")) return;

                switch (type) {
                    case MAP:
                        EMIntentUtils.showMap(context, text);
                        break;
                    case PHONE:
                        EMIntentUtils.showPhone(context, text);
                        break;
                    case EMAIL:
                        // "Send Email" becomes both the subject and the chooser title, and the
                        // body is empty.
                        EMIntentUtils.showEmail(context, "Send Email", "", text);
                        break;
                    case URL:
                    default:
                }
            }
        });
    }

    public static void showEmail(final Context context, String subject, String text, String recipient) {
        EMIntentUtils.showEmail(context, subject, text, null, null, recipient);
    }

    public static void showEmail(final Context context, String messageBody) {
        EMIntentUtils.showEmail(context, "Send Email", messageBody, null, null, "");
    }

    /**
     * The subject serves as both EXTRA_SUBJECT and the chooser title. NEW_TASK allows the launch
     * from a context that is not an Activity.
     */
    public static void showEmail(final Context context, String subject, String messageBody, Uri attachment, String[] cc, String recipient) {

        //Create a new send intent
        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("plain/text");

        //CC
        if (cc != null) {
            i.putExtra(android.content.Intent.EXTRA_CC, cc);
        }

        //Attachment
        if(attachment != null) {
            i.putExtra(Intent.EXTRA_STREAM, attachment);
            // Lets the receiving app read the attachment URI without holding its own permission.
            i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }

        // EXTRA_EMAIL expects an array even for a single address.
        i.putExtra(Intent.EXTRA_EMAIL, new String[]{recipient});
        i.putExtra(Intent.EXTRA_SUBJECT, subject);
        i.putExtra(Intent.EXTRA_TEXT, messageBody);

        try {
            context.startActivity(Intent.createChooser(i, subject).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            EMIntentUtils.showUnsupportedActionModal(context);
        }
    }

    public static void showUnsupportedActionModal(Context context) {
        EMModal.showAlert(context, "Unsupported Action", "Cannot perform this action on this device.");
    }

    public static void showPhone(final Context context, String recipient) {
        Intent i = new Intent(Intent.ACTION_DIAL);
        i.setData(Uri.parse("tel:" + recipient));
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(i);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            EMIntentUtils.showUnsupportedActionModal(context);
        }
    }

    public static void sendGroupText(final Context context, List<String> recipients) {
        // Recipients are joined with semicolons into one smsto URI, so A and B become "smsto:A;B";
        // sms_body starts the message empty.
        Intent i = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + TextUtils.join(";", recipients)));
        i.putExtra("sms_body", "");
        try {
            context.startActivity(i);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            EMIntentUtils.showUnsupportedActionModal(context);
        }
    }

    public static void showMap(final Context context, String address) {

        // The address is appended as given to the Google Maps place URL, and ACTION_VIEW opens it
        // in any app that handles the link.
        Uri gmmIntentUri = Uri.parse("https://www.google.com/maps/place/" + address);
        Intent i = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
        try {
            context.startActivity(i);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            EMIntentUtils.showUnsupportedActionModal(context);
        }
    }

    /**
     * There is no catch here, so a device with no handler for the URL throws
     * ActivityNotFoundException to the caller.
     */
    public static void showURL(final Context context, String url) {
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(i);
    }

    /**
     * Instance method. It tries the market URI for this package first; if no app handles it, it
     * falls back to the web listing, and that second launch is not caught.
     */
    public void openAppStore(Context context) {

        Uri uri = Uri.parse("market://details?id=" + context.getPackageName());
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET | Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        try {
            context.startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            context.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=" + context.getPackageName())));
        }
    }

    public static void addCalendarEvent(Context context, String title, Date date, boolean repeat, CalendarFrequency frequency) {
        EMIntentUtils.openCalendar(context, title, date, true, repeat, frequency);
    }

    /**
     * The event starts at the given date, or now when date is null, and ends one hour later
     * (3,600,000 ms). With repeat set, frequency must not be null; Weekly adds the rrule
     * "FREQ=Weekly".
     */
    public static void openCalendar(final Context context, String title, Date date, boolean allDay, boolean repeat, CalendarFrequency frequency) {
        //Get the calendar
        Calendar cal = Calendar.getInstance();

        if (date != null) {
            cal.setTime(date);
        }

        Intent intent = new Intent(Intent.ACTION_EDIT);
        intent.setType("vnd.android.cursor.item/event");
        intent.putExtra("beginTime", cal.getTimeInMillis());
        intent.putExtra("allDay", allDay);
        if (repeat) {
            intent.putExtra("rrule", "FREQ=" + frequency.value);
        }
        intent.putExtra("endTime", cal.getTimeInMillis() + 60 * 60 * 1000);
        intent.putExtra("title", title);

        context.startActivity(intent);
    }

    /**
     * Starts the picker from the fragment with request code SELECT_PHOTO and returns the same
     * intent; the chosen item arrives later in the fragment's onActivityResult.
     */
    public static Intent showImagePicker(Fragment context, String mimeType) {
        //Prompt for photo
        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
        photoPickerIntent.setType(mimeType);
        context.startActivityForResult(photoPickerIntent, SELECT_PHOTO);
        return photoPickerIntent;
    }
}
