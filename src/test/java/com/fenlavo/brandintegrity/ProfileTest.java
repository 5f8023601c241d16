/*
 * Robolectric tests drive the profile screens through their views and check what they show against
 * answers fetched from the test server as the same user. Each test signs in through the shared
 * harness, moves through tabs, toolbars, lists and dialogs, and waits on conditions rather than on
 * fixed delays; settle adds a bounded number of idle rounds for late answers. Helpers find the
 * profile or settings fragment in front by scanning the fragment manager, flatten rows into " |
 * "-joined text, and reach sub-tab pages through the ViewPager's fragment tag. The harness is
 * stopped after every test, and the time-zone test restores the default zone itself.
 */
package com.fenlavo.brandintegrity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fenlavo.brandintegrity.activities.BIActivity;
import com.fenlavo.brandintegrity.comms.BIDateUtils;
import com.fenlavo.brandintegrity.fragments.profile.ProfileAchievementEarnersFragment;
import com.fenlavo.brandintegrity.fragments.profile.ProfileFragment;
import com.fenlavo.brandintegrity.fragments.profile.ProfileSettingsFragment;
import com.fenlavo.brandintegrityandroid.R;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Profiles, achievements, edit profile, password, photo, logout and the catalog. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own harness, which tearDown
     * stops.
     */
    private final AppHarness app = new AppHarness();

    @After
    public void tearDown() {
        // Runs after a failing test too, so a stuck harness does not leak into the next one.
        app.stop();
    }

    /** Own profile header from the server, and the four sub-tabs; a direct report opens that person's profile. */
    @Test
    public void ownProfileShowsHeaderAndSubTabs() throws Exception {
        BIActivity a = app.signIn("alex", "AlexPass1!");
        ProfileFragment p = openOwnProfile(a);
        // The expected post and like counts and image URL come from the server rather than being
        // fixed in the test, so only the wiring from answer to view is checked.
        JsonObject server = get("Profile/u1", "alex", "AlexPass1!");

        assertEquals("Alex Morgan", text(p.getView(), R.id.txtUserName));
        assertEquals("Team Lead", text(p.getView(), R.id.txtTitle));
        assertEquals("1250", text(p.getView(), R.id.txtPoints));
        assertEquals("400", text(p.getView(), R.id.txtPointsToRedeem));
        assertEquals(server.get("PostsWritten").getAsString(), stat(p, R.id.sbPosts));
        assertEquals(server.get("PostsLiked").getAsString(), stat(p, R.id.sbLikes));
        assertEquals(server.get("ProfileImageUrl").getAsString(), shownImage(p.getView().findViewById(R.id.ivProfileIcon)));
        assertEquals("My Profile", barTitle(a));

        // Activity: the user's own entries, newest first, each once
        List<String> activity = rows(subTab(p, 0));
        // A limit of 100 fetches one page that carries totalCount; the drawn rows must match it,
        // so a duplicated or dropped entry fails the test.
        int total = get("Profile/u1/Activity?offset=0&limit=100", "alex", "AlexPass1!").get("totalCount").getAsInt();
        assertEquals(total, activity.size());
        assertTrue(activity.get(0), activity.get(0).startsWith("Alex Morgan commented on Jordan Lee's post"));
        // Achievements, straight from Activity: discretionary first, then newest earned, then by progress, each once
        List<String> ach = rows(subTab(p, 2));
        assertEquals(5, ach.size());
        String[] order = {"Spot Award", "Team Player", "First Recognition", "Rising Star", "Mentor"};
        // Rows carry progress or dates after the name, so each position is checked by prefix only.
        for (int i = 0; i < order.length; i++) assertTrue(ach.toString(), ach.get(i).startsWith(order[i]));
        // About: the attributes
        List<String> about = rows(subTab(p, 1));
        // allText joins a row's label and value with " | ", which is why the expected strings take
        // that form.
        assertTrue(about.toString(), about.contains("Location | Boston") && about.contains("Email | alex.morgan@example.com"));
        // Direct reports: jordan and casey; a tap opens Jordan's profile
        ListView reports = subTab(p, 3);
        // Sub-tab 3 rows are name, title and points, joined in view order.
        assertEquals(Arrays.asList("Jordan Lee | Software Engineer | 830 Points", "Casey Kim | QA Analyst | 640 Points"), rows(reports));
        tapRow(reports, 0);
        ProfileFragment jordan = waitForProfile(a, "Jordan Lee");
        assertEquals("Recognize Jordan", text(jordan.getView(), R.id.btnRecognize));
    }

    /** The server's UTC times show in the device's time zone, in the activity and the achievements. */
    @Test
    public void profileDatesFollowTheDevicesTimeZone() throws Exception {
        // The old default is kept so the finally block can restore it; other tests in the same JVM
        // would otherwise run in the shifted zone.
        TimeZone utc = TimeZone.getTimeZone("UTC"), before = TimeZone.getDefault();
        // 12 hours off UTC, on the side where the day differs now
        TimeZone.setDefault(TimeZone.getTimeZone(Calendar.getInstance(utc).get(Calendar.HOUR_OF_DAY) < 12 ? "Etc/GMT+12" : "Etc/GMT-12"));
        try {
            BIActivity a = app.signIn("alex", "AlexPass1!");
            ProfileFragment p = openOwnProfile(a);
            // The server's times are read as UTC; only the first 19 characters are parsed, which
            // drops any fractional seconds or zone suffix.
            SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH);
            iso.setTimeZone(utc);

            String first = get("Profile/u1/Activity?offset=0&limit=1", "alex", "AlexPass1!").getAsJsonArray("activity").get(0).getAsJsonObject().get("date").getAsString();
            String shown = rows(subTab(p, 0)).get(0);
            // The row must end with the text the app's own date helper makes from that same
            // instant.
            assertTrue(shown, shown.endsWith(" | " + BIDateUtils.getCellDateString(iso.parse(first.substring(0, 19)))));

            String earned = null;
            // Leaves earned null if no achievement of that name exists, which then fails at the
            // parse below.
            for (com.google.gson.JsonElement e : get("Profile/u1/Achievements", "alex", "AlexPass1!").getAsJsonArray("achievements"))
                if ("Team Player".equals(e.getAsJsonObject().get("name").getAsString())) earned = e.getAsJsonObject().get("lastEarned").getAsString();
            // Index 1 is the second achievement, which the first test pins to this name.
            String team = rows(subTab(p, 2)).get(1);
            // This formatter has no zone set, so it formats in the shifted default zone; the
            // expected date is the local day, not the UTC one.
            assertTrue(team, team.startsWith("Team Player") && team.endsWith(" | " + new SimpleDateFormat("MM/dd/yyyy", Locale.ENGLISH).format(iso.parse(earned.substring(0, 19)))));
        } finally {
            // Restores the zone even when an assertion above fails.
            TimeZone.setDefault(before);
        }
    }

    /** Another person's profile, reached from a name in the feed, with "Recognize <Name>". */
    @Test
    public void anotherPersonsProfileFromANameInTheFeed() {
        BIActivity a = app.signIn("alex", "AlexPass1!");
        // The feed's list is looked up inside the main view pager, since other lists in the
        // activity share the listView id.
        ListView feed = a.findViewById(R.id.containerViewPager).findViewById(R.id.listView);
        // Waits for more than one row, not just an adapter, before building row 0.
        AppHarness.waitFor("the feed", () -> feed.getAdapter() != null && feed.getAdapter().getCount() > 1);
        // Builds row 0 afresh from the adapter instead of reading the on-screen child; the line
        // must match the whole text exactly.
        TextView line = findText(feed.getAdapter().getView(0, null, feed), "Jordan Lee recognized Casey Kim");
        // Fires the link's own onClick, as a tap on the name inside the text would.
        clickSpan(line, "Casey Kim");

        ProfileFragment casey = waitForProfile(a, "Casey Kim");
        View v = casey.getView();
        assertEquals("QA Analyst", text(v, R.id.txtTitle));
        assertEquals("640", text(v, R.id.txtPoints));
        assertTrue(v.findViewById(R.id.btnRecognize).isShown());
        assertEquals("Recognize Casey", text(v, R.id.btnRecognize));
        // The section for one's own profile must be hidden when viewing someone else.
        assertFalse(v.findViewById(R.id.containerMyProfile).isShown());
        assertEquals("Casey's Profile", barTitle(a));
        List<String> about = rows(subTab(casey, 1));
        assertTrue(about.toString(), about.contains("Location | Chicago"));
    }

    /** An achievement's earners come from the server; a tap opens that person's profile. */
    @Test
    public void achievementEarnersOpenTheirProfiles() throws Exception {
        BIActivity a = app.signIn("alex", "AlexPass1!");
        ProfileFragment p = openOwnProfile(a);
        ListView ach = subTab(p, 2);
        // Position 1 in the achievement order is the one named in the comment.
        tapRow(ach, 1); // Team Player

        // earners(a) is asked twice because the fragment may not exist yet, and its view comes
        // later still.
        AppHarness.waitFor("the earners screen", () -> earners(a) != null && earners(a).getView() != null);
        ListView list = earners(a).getView().findViewById(R.id.listView);
        AppHarness.waitFor("the earners", () -> list.getAdapter().getCount() > 0);
        settle();
        assertEquals("Team Player", barTitle(a));
        List<String> names = new ArrayList<>();
        // The achievement id is fixed; the server's earner names are read in their listed order.
        for (com.google.gson.JsonElement e : get("Achievement/ach2/Earners", "alex", "AlexPass1!").getAsJsonArray("earners"))
            names.add(e.getAsJsonObject().get("displayName").getAsString());
        // The first check pins the server data; the second checks that each row shows only the
        // name, in the same order.
        assertEquals(Arrays.asList("Alex Morgan", "Casey Kim"), names);
        assertEquals(names, rows(list));

        tapRow(list, 1);
        ProfileFragment casey = waitForProfile(a, "Casey Kim");
        assertEquals("Recognize Casey", text(casey.getView(), R.id.btnRecognize));
    }

    /** Edit Profile, a changed attribute and Save: stored on the server, the profile reloads, "Profile Updated". */
    @Test
    public void editProfileStoresTheAttribute() throws Exception {
        BIActivity a = app.signIn("alex", "AlexPass1!");
        ProfileFragment p = openOwnProfile(a);
        // The gear first opens the Edit Profile modal.
        Fragment settings = openSettings(a);
        assertEquals("Edit Profile", modalTitle(settings));
        // typeInRow scrolls the row into view before typing, so the real on-screen field is
        // changed.
        typeInRow(settings, "Location", "Seattle");
        modalTool(settings, "Save").performClick();

        // Waits on the title of the latest dialog while it is showing.
        AppHarness.waitFor("Profile Updated", () -> "Profile Updated".equals(dialogTitle()));
        JsonObject attrs = get("Profile/u1/Attributes", "alex", "AlexPass1!");
        String location = null;
        // Finds the attribute by its definition name; if none matches, location stays null and the
        // check fails.
        for (com.google.gson.JsonElement e : attrs.getAsJsonArray("Attributes"))
            if ("Location".equals(e.getAsJsonObject().get("AttributeDefinitionName").getAsString()))
                location = e.getAsJsonObject().get("Value").getAsString();
        assertEquals("Seattle", location);
        // The fragment's user data holds the new value only once the reload has arrived.
        AppHarness.waitFor("the reloaded profile", () -> "Seattle".equals(p.getUserData().getLocation().getValue()));
        // its Activity sub-tab, as the reload left it, shows each entry once
        settle();
        int total = get("Profile/u1/Activity?offset=0&limit=100", "alex", "AlexPass1!").get("totalCount").getAsInt();
        // pageList reads the page as the reload left it, without selecting the tab or waiting for
        // rows as subTab would.
        assertEquals(total, rows(pageList(p, 0)).size());
    }

    /** A wrong current password shows the error; the right one stores the new password, which then signs in. */
    @Test
    public void changePasswordChecksTheCurrentOne() throws Exception {
        BIActivity a = app.signIn("alex", "AlexPass1!");
        openOwnProfile(a);
        Fragment settings = openSettings(a);
        // tapRowOf climbs from the label to the first ancestor with a click listener.
        tapRowOf(settings, "Change Password");
        // The password form is a second settings fragment added after the first, so lastModal must
        // differ from settings.
        AppHarness.waitFor("the password form", () -> lastModal(a) != settings && lastModal(a).getView() != null);
        Fragment pw = lastModal(a);
        assertEquals("Change Password", modalTitle(pw));

        typeInRow(pw, "Current Password", "Wrong1!");
        typeInRow(pw, "New Password", "NewPass2!");
        typeInRow(pw, "Confirm Password", "NewPass2!");
        modalTool(pw, "Save").performClick();
        AppHarness.waitFor("the error", () -> "Error!".equals(dialogTitle()));
        // Dismisses the error before the next attempt so the next dialog title can be read.
        ShadowDialog.getLatestDialog().findViewById(R.id.okBtn).performClick();
        AppHarness.idle();
        // The failed save must not have changed anything: signing in with the new password is
        // refused with 400.
        assertEquals(400, app.status("POST", "v2/Authentication", null, signInBody("alex", "NewPass2!")));

        // Only the current password is retyped; the new and confirm fields keep what was typed
        // before.
        typeInRow(pw, "Current Password", "AlexPass1!");
        modalTool(pw, "Save").performClick();
        AppHarness.waitFor("Password Updated", () -> "Password Updated".equals(dialogTitle()));
        // After the change the old password is refused and the new one is accepted.
        assertEquals(400, app.status("POST", "v2/Authentication", null, signInBody("alex", "AlexPass1!")));
        assertEquals(200, app.status("POST", "v2/Authentication", null, signInBody("alex", "NewPass2!")));
    }

    /** The own photo, then the camera: the shot is compressed, uploaded, and the profile shows the new photo. */
    @Test
    public void changeProfilePhotoWithTheCamera() throws Exception {
        // Granting these up front keeps a runtime permission prompt from standing in front of the
        // photo sheet.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        BIActivity a = app.signIn("alex", "AlexPass1!");
        ProfileFragment p = openOwnProfile(a);
        String before = get("Profile/u1", "alex", "AlexPass1!").get("ProfileImageUrl").getAsString();
        // Registers a handler for each intent so the chooser sheet lists both choices under these
        // labels.
        app(a, new Intent(Intent.ACTION_PICK), "Gallery");
        app(a, new Intent(MediaStore.ACTION_IMAGE_CAPTURE), "Camera");

        p.getView().findViewById(R.id.ivProfileIcon).performClick();
        AppHarness.idle();
        View sheet = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertNotNull(findText(sheet, "Select Photo using"));
        findText(sheet, "Camera").performClick();
        AppHarness.idle();
        // Robolectric records the camera start instead of running it; the test plays the camera
        // from here.
        ShadowActivity.IntentForResult shot = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.intent.getAction());
        Uri out = shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Writes a 2000×1500 PNG to the file the app named in EXTRA_OUTPUT, which is where a
        // camera app would save the shot.
        Files.write(new File(out.getPath()).toPath(), png(2000, 1500));
        // The result carries no data, so the app must read the photo from its own output file.
        shadowOf(a).receiveResult(shot.intent, Activity.RESULT_OK, null);

        // Polls until the profile URL differs from the one read before; checked exceptions become
        // assertion errors since the lambda cannot throw them.
        AppHarness.waitFor("the new photo on the server", () -> {
            try {
                return !before.equals(get("Profile/u1", "alex", "AlexPass1!").get("ProfileImageUrl").getAsString());
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        String url = get("Profile/u1", "alex", "AlexPass1!").get("ProfileImageUrl").getAsString();
        byte[] img = AppHarness.bytes(url);
        // A JPEG starts with bytes 0xFF 0xD8, while the shot was a PNG, so this shows the upload
        // was re-encoded; & 0xff turns each signed byte into 0–255 so 0xff compares equal.
        assertTrue("a JPEG", (img[0] & 0xff) == 0xff && (img[1] & 0xff) == 0xd8);
        AppHarness.waitFor("the new photo on the profile", () -> url.equals(shownImage(p.getView().findViewById(R.id.ivProfileIcon))));
    }

    /** Logout deletes the push registration, clears the sign-in and shows the activation screen, also after a restart. */
    @Test
    public void logoutSignsOutForGood() throws Exception {
        BIActivity a = app.signIn("alex", "AlexPass1!");
        // At least one registration must exist first, so the zero count after logout shows it was
        // removed.
        AppHarness.waitFor("the push registration", () -> pushOf("u1") > 0);
        openOwnProfile(a);
        Fragment settings = openSettings(a);
        tapRowOf(settings, "Logout");
        // Confirms the logout dialog with its OK button.
        ShadowDialog.getLatestDialog().findViewById(R.id.okBtn).performClick();

        AppHarness.waitFor("the activation screen", () -> {
            View u = a.findViewById(R.id.etUsername);
            return u != null && u.isShown();
        });
        assertEquals(0, pushOf("u1"));
        // A fresh launch stands for a restart; it must come up signed out rather than reusing the
        // old sign-in.
        BIActivity again = app.launch();
        settle();
        assertFalse(AppHarness.tabsShown(again));
        assertTrue(again.findViewById(R.id.etUsername).isShown());
    }

    /** View Catalog opens the Redeem tabs with the listed cards; the info icon shows its tooltip. */
    @Test
    public void catalogShowsTheRedeemTabsAndTooltip() {
        BIActivity a = app.signIn("alex", "AlexPass1!");
        ProfileFragment p = openOwnProfile(a);
        p.getView().findViewById(R.id.btnViewCatalog).performClick();
        // Waits for the redeem tab bar and all four of its tabs, which may be added after the bar.
        AppHarness.waitFor("the redeem tabs", () -> {
            TabLayout t = a.findViewById(R.id.tabsRedeem);
            return t != null && t.getTabCount() == 4;
        });
        settle();
        assertEquals("Redeem Points", barTitle(a));
        TabLayout tabs = a.findViewById(R.id.tabsRedeem);
        List<String> titles = new ArrayList<>();
        // Tab titles live in each tab's custom view, so they are read through allText.
        for (int i = 0; i < 4; i++) titles.add(allText(tabs.getTabAt(i).getCustomView()));
        assertEquals(Arrays.asList("US Gift Cards", "Canadian Gift Cards", "BI Specific", "Charity Cards"), titles);
        ListView cards = a.findViewById(R.id.containerViewPagerRedeem).findViewById(R.id.listView);
        // Each row of the first tab's list is its visible amounts joined by allText.
        assertEquals(Arrays.asList("$10 | $25 | $50 | $100", "$10 | $25 | $50", "$10 | $25", "$10"), rows(cards));

        ViewGroup right = a.getSupportActionBar().getCustomView().findViewById(R.id.rightToolbar);
        // The first child of the right toolbar is the info icon.
        right.getChildAt(0).performClick();
        settle();
        // The tooltip's text is searched for in the whole window, by prefix only.
        assertNotNull(findTextStarting(a.getWindow().getDecorView(), "Lorem ipsum"));
    }

    // ---- helpers ----

    private static ProfileFragment openOwnProfile(BIActivity a) {
        TabLayout tabs = a.findViewById(R.id.tabs);
        // Tab 1 of the main tab bar holds the profile.
        tabs.getTabAt(1).select();
        AppHarness.idle();
        return waitForProfile(a, "Alex Morgan");
    }

    /** Waits for the profile screen in front to show the person's name and attributes. */
    private static ProfileFragment waitForProfile(BIActivity a, String name) {
        AppHarness.waitFor("the profile of " + name, () -> {
            ProfileFragment p = topProfile(a);
            // The name alone could match a fragment whose data has not loaded yet, so the user
            // data must also be present.
            return p != null && p.getView() != null && name.equals(text(p.getView(), R.id.txtUserName)) && p.getUserData() != null;
        });
        settle();
        // Asks again after settle, since a later profile may have come to the front while waiting.
        return topProfile(a);
    }

    /** The profile screen in front: the last one added that is visible. */
    private static ProfileFragment topProfile(BIActivity a) {
        ProfileFragment found = null;
        for (Fragment f : a.getSupportFragmentManager().getFragments())
            if (f instanceof ProfileFragment && f.isVisible()) found = (ProfileFragment) f;
        return found;
    }

    private static ProfileAchievementEarnersFragment earners(BIActivity a) {
        // The first earners fragment in the manager, or null when none has been added.
        for (Fragment f : a.getSupportFragmentManager().getFragments())
            if (f instanceof ProfileAchievementEarnersFragment) return (ProfileAchievementEarnersFragment) f;
        return null;
    }

    /** The settings modal in front (Edit Profile, Change Password). */
    private static Fragment lastModal(BIActivity a) {
        Fragment found = null;
        // Uses isAdded rather than isVisible and keeps the last match, so the newest modal is
        // returned even while it is still being shown.
        for (Fragment f : a.getSupportFragmentManager().getFragments())
            if (f instanceof ProfileSettingsFragment && f.isAdded()) found = f;
        return found;
    }

    /** The gear on the own profile's toolbar: Edit Profile. */
    private static Fragment openSettings(BIActivity a) {
        ViewGroup left = a.getSupportActionBar().getCustomView().findViewById(R.id.leftToolbar);
        // The gear is the first child of the left toolbar.
        left.getChildAt(0).performClick();
        AppHarness.waitFor("Edit Profile", () -> lastModal(a) != null && lastModal(a).getView() != null);
        settle();
        return lastModal(a);
    }

    private static String barTitle(BIActivity a) {
        // Empty when the bar has no title view, as text returns "" for a missing id.
        return text(a.getSupportActionBar().getCustomView(), R.id.txtTitle);
    }

    private static String modalTitle(Fragment f) {
        return text(f.getView().findViewById(R.id.toolbar), R.id.txtTitle);
    }

    /** A text button on the modal's own toolbar. */
    private static View modalTool(Fragment f, String label) {
        ViewGroup right = f.getView().findViewById(R.id.toolbar).findViewById(R.id.rightToolbar);
        for (int i = 0; i < right.getChildCount(); i++)
            if (label.equals(allText(right.getChildAt(i)))) return right.getChildAt(i);
        throw new AssertionError("no " + label + " on the toolbar: " + allText(right));
    }

    /** Types into the form row with the given label, scrolled into view as a person would. */
    private static void typeInRow(Fragment f, String label, String value) {
        EditText et = rowOf(f, label).findViewById(R.id.etValue);
        // Sets the text directly; the idle lets any listeners on the field run before the next
        // step.
        et.setText(value);
        AppHarness.idle();
    }

    /** Taps the form row (a link) that shows the text. */
    private static void tapRowOf(Fragment f, String label) {
        View v = findText(rowOf(f, label), label);
        while (!v.hasOnClickListeners() && v.getParent() instanceof View) v = (View) v.getParent();
        v.performClick();
        AppHarness.idle();
    }

    /** The on-screen row of the modal's list that shows the text, scrolled to. */
    private static View rowOf(Fragment f, String label) {
        ListView lv = f.getView().findViewById(R.id.listView);
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            // A detached row built by the adapter only tests whether position i holds the label;
            // it is never shown.
            if (findText(lv.getAdapter().getView(i, null, lv), label) == null) continue;
            // A row outside the visible range, or a list with no children yet, has no on-screen
            // view to return.
            if (i < lv.getFirstVisiblePosition() || i > lv.getLastVisiblePosition() || lv.getChildCount() == 0) {
                lv.setSelection(i);
                AppHarness.idle();
                // Measures and lays out the list at its own size so it makes child views for the
                // new scroll position.
                lv.measure(View.MeasureSpec.makeMeasureSpec(lv.getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(lv.getHeight(), View.MeasureSpec.EXACTLY));
                lv.layout(lv.getLeft(), lv.getTop(), lv.getRight(), lv.getBottom());
            }
            // On-screen children are indexed from the first visible position: with i = 7 and first
            // visible 5, the row is child 2.
            View row = lv.getChildAt(i - lv.getFirstVisiblePosition());
            assertNotNull(findText(row, label));
            return row;
        }
        // When no position holds the label, every visible text of the list goes into the message.
        throw new AssertionError("no row " + label + ": " + allText(lv));
    }

    private static void tapRow(ListView l, int i) {
        // Clicks a freshly built row, reaching a click listener set on the row view itself rather
        // than the list's item click.
        l.getAdapter().getView(i, null, l).performClick();
        AppHarness.idle();
    }

    private static String dialogTitle() {
        android.app.Dialog d = ShadowDialog.getLatestDialog();
        // Null when no dialog was shown or the latest one is already dismissed.
        if (d == null || !d.isShowing()) return null;
        TextView t = d.findViewById(R.id.titleTextView);
        return t == null ? null : t.getText().toString();
    }

    /** Selects sub-tab i and gives its list once its rows have arrived. */
    private static ListView subTab(ProfileFragment p, int i) {
        TabLayout tabs = p.getView().findViewById(R.id.tabsProfile);
        // Waits for all four sub-tabs before selecting one.
        AppHarness.waitFor("profile sub-tabs", () -> tabs.getTabCount() == 4);
        tabs.getTabAt(i).select();
        AppHarness.idle();
        // A one-slot array lets the lambda hand the found list back out.
        ListView[] lv = new ListView[1];
        AppHarness.waitFor("rows of sub-tab " + i, () -> {
            ViewPager pager = p.getView().findViewById(R.id.containerViewPagerProfile);
            ListView l = pageList(p, i);
            // The pager must be on page i and the list must have more items than its headers and
            // footers, so at least one data row.
            if (pager.getCurrentItem() == i && l != null && l.getAdapter() != null
                    && l.getAdapter().getCount() > l.getHeaderViewsCount() + l.getFooterViewsCount()) {
                lv[0] = l;
                return true;
            }
            return false;
        });
        settle();
        return lv[0];
    }

    /** The list of sub-tab i's page, as it stands. */
    private static ListView pageList(ProfileFragment p, int i) {
        ViewPager pager = p.getView().findViewById(R.id.containerViewPagerProfile);
        // FragmentPagerAdapter tags each page with this pattern of pager id and item id, and the
        // default item id is the position.
        Fragment page = p.getChildFragmentManager().findFragmentByTag("android:switcher:" + pager.getId() + ":" + i);
        View v = page == null ? null : page.getView();
        // Null while the page fragment or its view does not exist yet.
        return v == null ? null : v.findViewById(R.id.listView);
    }

    private static TextView findText(View root, String exact) {
        return find(root, t -> t.equals(exact));
    }

    private static TextView findTextStarting(View root, String prefix) {
        return find(root, t -> t.startsWith(prefix));
    }

    private static TextView find(View v, java.util.function.Predicate<String> match) {
        // Depth-first and parent before children; the first TextView whose text matches is
        // returned.
        if (v instanceof TextView && match.test(((TextView) v).getText().toString())) return (TextView) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView t = find(((ViewGroup) v).getChildAt(i), match);
                if (t != null) return t;
            }
        return null;
    }

    /** Taps the name in a line of text, as a person taps a link. */
    private static void clickSpan(TextView t, String word) {
        // Casting assumes the line holds styled text; a plain string would throw here.
        Spanned sp = (Spanned) t.getText();
        for (ClickableSpan c : sp.getSpans(0, sp.length(), ClickableSpan.class))
            if (word.equals(sp.subSequence(sp.getSpanStart(c), sp.getSpanEnd(c)).toString())) {
                c.onClick(t);
                AppHarness.idle();
                return;
            }
        throw new AssertionError("no link " + word + " in " + sp);
    }

    /** The URL of the image Glide was asked to show in the view. */
    private static String shownImage(ImageView v) {
        // Idles first so a pending image request is set on the view before its tag is read.
        AppHarness.idle();
        Object request = v.getTag();
        if (request == null) return null;
        try {
            // Reads the request's private model field by reflection; a missing field fails the
            // test instead of returning null.
            java.lang.reflect.Field f = request.getClass().getDeclaredField("model");
            f.setAccessible(true);
            return String.valueOf(f.get(request));
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Installs an app that handles the intent, under the label the chooser shows. */
    private static void app(BIActivity a, Intent intent, String label) {
        // A minimal ResolveInfo: the package name is made from the label and the label is set as
        // fixed text, which the chooser shows.
        ResolveInfo ri = new ResolveInfo();
        ri.activityInfo = new ActivityInfo();
        ri.activityInfo.packageName = "com.example." + label.toLowerCase();
        ri.activityInfo.name = label + "Activity";
        ri.activityInfo.applicationInfo = new ApplicationInfo();
        ri.activityInfo.applicationInfo.packageName = ri.activityInfo.packageName;
        ri.nonLocalizedLabel = label;
        shadowOf(a.getPackageManager()).addResolveInfoForIntent(intent, ri);
    }

    private static byte[] png(int w, int h) throws Exception {
        // The size is what matters; the image is far larger than a profile photo needs, so the app
        // has reason to shrink it.
        java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(w, h, java.awt.image.BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        javax.imageio.ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    private int pushOf(String userId) {
        int n = 0;
        // Counts registrations whose first field equals the user id.
        for (String[] reg : app.server.pushRegistrations().values()) if (reg[0].equals(userId)) n++;
        return n;
    }

    /** Lets late answers of the server arrive and show. */
    private static void settle() {
        // Fifteen rounds of idling and 40 ms sleeps, at least 600 ms in all, give background
        // answers time to arrive; a last idle shows what the final sleep let in.
        for (int i = 0; i < 15; i++) {
            AppHarness.idle();
            try {
                Thread.sleep(40);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        AppHarness.idle();
    }

    /** The texts of each row of a list, as the adapter draws them. */
    private static List<String> rows(ListView l) {
        List<String> out = new ArrayList<>();
        android.widget.ListAdapter ad = l.getAdapter();
        for (int i = 0; i < ad.getCount(); i++) {
            // Header and footer positions report a negative view type and are skipped.
            if (ad.getItemViewType(i) < 0) continue; // header or footer
            out.add(allText(ad.getView(i, null, l)));
        }
        return out;
    }

    /**
     * A TextView gives its text; a ViewGroup joins the non-empty text of its visible children with
     * " | ", so children "A", a hidden "X" and "B" give "A | B"; any other view gives "".
     */
    private static String allText(View v) {
        if (v instanceof TextView) return ((TextView) v).getText().toString();
        StringBuilder sb = new StringBuilder();
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (((ViewGroup) v).getChildAt(i).getVisibility() != View.VISIBLE) continue;
                String t = allText(((ViewGroup) v).getChildAt(i));
                if (!t.isEmpty()) sb.append(sb.length() > 0 ? " | " : "").append(t);
            }
        return sb.toString();
    }

    private static String text(View root, int id) {
        TextView t = root.findViewById(id);
        // An empty string stands for a missing view, so a check against a real text fails instead
        // of throwing.
        return t == null ? "" : t.getText().toString();
    }

    private static String stat(ProfileFragment p, int id) {
        // The text is the first child of the stat block with the given id.
        return ((TextView) ((ViewGroup) p.getView().findViewById(id)).getChildAt(0)).getText().toString();
    }

    /** Asks the server as the given user. */
    private JsonObject get(String path, String user, String pw) {
        // Each call signs in again for a token, so server checks run as that user and do not
        // depend on the app's sign-in.
        return app.http("GET", "v2/" + path, app.token(user, pw), null);
    }

    private static String signInBody(String user, String pw) {
        // The sign-in body is a JSON object with username and password fields, sent to the
        // authentication endpoint.
        JsonObject b = new JsonObject();
        b.addProperty("username", user);
        b.addProperty("password", pw);
        return b.toString();
    }
}
