/*
 * Drives the Notifications tab of a signed-in session under Robolectric and checks the list, the
 * unread badge on the tab, marking and deleting in edit mode, swipe-to-delete and the settings
 * modal. Each test opens the tab through openNotifications and acts through real views and touch
 * events. It then uses AppHarness.waitFor to let asynchronous loads and server calls settle. What
 * the list shows is compared with what the harness's server returns for the same user, fetched
 * through app.http by server and the helpers built on it. The screen is reached by walking up from
 * the notifications list through its parents, so the tests depend on that view nesting.
 */
package com.fenlavo.brandintegrity;

import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.brandintegrity.R;
import com.fenlavo.brandintegrity.activities.BIActivity;
import com.fenlavo.brandintegrity.comms.BIAppState;
import com.fenlavo.brandintegrity.fragments.activity.ActivityDetailFragment;
import com.fenlavo.brandintegrity.fragments.notifications.NotificationSettingsModalFragment;
import com.fenlavo.brandintegrity.models.NotificationModel;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The Notifications tab for alex (14 notifications, 5 unread) against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
    /**
     * JUnit builds a new instance for each test, so each test gets a fresh harness, which tearDown
     * stops.
     */
    private final AppHarness app = new AppHarness();

    @After
    public void tearDown() {
        app.stop();
    }

    @Test
    public void listShowsNewestFirstLoadsMoreRefreshesAndBadgesTheUnread() throws Exception {
        BIActivity a = openNotifications();
        // The badge shows the unread count, five at the start.
        assertEquals("5", badge(a));
        assertEquals("You have a new recognition to review!", title(list(a).getChildAt(0)));

        // Row 9 is the last of a ten-row first page; reaching it requests the second page, which
        // brings the total to fourteen.
        list(a).setSelection(9);   // scroll to the end of the first page
        AppHarness.waitFor("the second page", () -> items(a).size() == 14);
        List<NotificationModel> shown = items(a);
        // No date may be after the one above it, so the list runs newest first, with equal dates
        // allowed.
        for (int i = 1; i < shown.size(); i++)
            assertFalse(shown.get(i).getDate().after(shown.get(i - 1).getDate()));
        // The shown order must match the server's order title by title.
        assertEquals(serverTitles(), titlesOf(shown));

        // Someone comments on alex's post meanwhile; a pull to refresh shows it on top.
        app.http("POST", "v2/Activity/111/Comment", app.token("jordan", "JordanPass1!"), "{\"commentText\":\"Well planned\"}");
        // The new notification from the posted comment reaches the list only through this refresh;
        // the list goes back to its top first.
        list(a).setSelection(0);
        AppHarness.idle();
        // The SwipeRefreshLayout is the list's grandparent, so this cast depends on that layout
        // nesting.
        AppHarness.pullToRefresh((SwipeRefreshLayout) list(a).getParent().getParent());
        AppHarness.waitFor("the refreshed list", () -> items(a).get(0).getTitle().equals("Jordan Lee commented on your post"));
        // The refresh reloads only the first page, so the end of it is reached again to load the
        // rest: fourteen plus the new one makes fifteen.
        list(a).setSelection(9);
        AppHarness.waitFor("the refreshed list's second page", () -> items(a).size() == 15);
        assertEquals(serverTitles(), titlesOf(items(a)));
        // The new notification is unread, which raises the badge from five to six.
        assertEquals("6", badge(a));
    }

    @Test
    public void openingOneMarksItReadLowersTheBadgeAndRoutesToItsScreen() throws Exception {
        BIActivity a = openNotifications();
        list(a).setSelection(9);
        AppHarness.waitFor("the second page", () -> items(a).size() == 14);
        // Clicking a row that is already read leaves the badge at five.
        row(a, "Casey Kim shared a post with you").findViewById(R.id.bgView).performClick(); // read already, no route
        AppHarness.idle();
        assertEquals("5", badge(a));

        row(a, "Jordan Lee has recognized you!").findViewById(R.id.bgView).performClick();
        // The server's isNew flag for this notification turns false, and then the badge falls from
        // five to four.
        AppHarness.waitFor("the server marking it read", () -> !serverNote("Jordan Lee has recognized you!").get("isNew").getAsBoolean());
        AppHarness.waitFor("the badge at 4", () -> "4".equals(badge(a)));
        Fragment pushed = a.getSupportFragmentManager().findFragmentById(R.id.pushViewContainer);
        // This notification opens the post's detail screen in the push container; the fragment's
        // text goes into the failure message.
        assertTrue(String.valueOf(pushed), pushed instanceof ActivityDetailFragment);

        a.onBackPressed();
        AppHarness.idle();
        // After going back, the tab is selected again and its list reloaded before the row is
        // checked.
        selectNotificationsTab(a);
        AppHarness.waitFor("the list again", () -> items(a).size() > 0);
        // A read row's background takes the separator color resource.
        assertEquals(a.getResources().getColor(R.color.separator_color_lt),
                ((ColorDrawable) row(a, "Jordan Lee has recognized you!").findViewById(R.id.bgView).getBackground()).getColor());
    }

    @Test
    public void editMarksTheChosenReadOrAllOfThem() throws Exception {
        BIActivity a = openNotifications();
        // Edit shows the bottom toolbar and swaps each row's arrow for a checkbox.
        clickText(a.findViewById(R.id.rightToolbar), "Edit");
        assertEquals(View.VISIBLE, screen(a).findViewById(R.id.bottomToolbar).getVisibility());
        View row = row(a, "Casey Kim liked your post");
        assertEquals(View.VISIBLE, row.findViewById(R.id.checkbox).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.ivArrow).getVisibility());
        row.findViewById(R.id.checkbox).performClick();
        AppHarness.idle();
        // Mark Read applies only to the checked row: the server's unread count drops from five to
        // four, and edit mode ends.
        clickText(screen(a).findViewById(R.id.bottomToolbar), "Mark Read");
        AppHarness.waitFor("the chosen one read", () -> unread().size() == 4);
        assertFalse(unread().contains("Casey Kim liked your post"));
        assertEquals(View.GONE, screen(a).findViewById(R.id.bottomToolbar).getVisibility());
        AppHarness.waitFor("the badge at 4", () -> "4".equals(badge(a)));

        clickText(a.findViewById(R.id.rightToolbar), "Edit");
        // Mark All Read needs no selection; afterwards nothing is unread, and badge returns the
        // empty string because the badge view is hidden.
        clickText(screen(a).findViewById(R.id.bottomToolbar), "Mark All Read");
        AppHarness.waitFor("all read", () -> unread().isEmpty());
        AppHarness.waitFor("the badge at none", () -> "".equals(badge(a)));
    }

    @Test
    public void deleteRemovesTheChosenOrAllAndSwipeDeletesOne() throws Exception {
        BIActivity a = openNotifications();
        list(a).setSelection(9);
        AppHarness.waitFor("the second page", () -> items(a).size() == 14);
        // The second page is loaded first so that the swiped row is among the list's items.
        swipeLeftAndTapDelete(a, row(a, "Jordan Lee commented on your post"));
        AppHarness.waitFor("the swiped one deleted", () -> server().size() == 13);
        assertFalse(serverTitles().contains("Jordan Lee commented on your post"));
        // A single delete shows the singular message.
        assertEquals("Post has been successfully removed.", toast(a));
        // The shown list must come to match the server's remaining titles, in order.
        AppHarness.waitFor("the list to match the server", () -> serverTitles().equals(titlesOf(items(a))));

        clickText(a.findViewById(R.id.rightToolbar), "Edit");
        row(a, "Casey Kim liked your post").findViewById(R.id.checkbox).performClick();
        row(a, "Jordan Lee has recognized you!").findViewById(R.id.checkbox).performClick();
        AppHarness.idle();
        clickText(screen(a).findViewById(R.id.bottomToolbar), "Delete");
        // Two checked rows take the server from thirteen to eleven notifications and show the
        // plural message.
        AppHarness.waitFor("the chosen two deleted", () -> server().size() == 11);
        assertFalse(serverTitles().contains("Casey Kim liked your post"));
        assertEquals("Posts have been successfully removed.", toast(a));
        AppHarness.idle();
        AppHarness.waitFor("the list to match the server", () -> serverTitles().equals(titlesOf(items(a))));

        clickText(a.findViewById(R.id.rightToolbar), "Edit");
        clickText(screen(a).findViewById(R.id.bottomToolbar), "Delete All");
        // Delete All needs no selection; the list then has no items, and its empty view is shown.
        AppHarness.waitFor("all deleted", () -> server().size() == 0);
        assertEquals(0, items(a).size());
        assertTrue(screen(a).findViewById(R.id.emptyView).isShown());
    }

    @Test
    public void gearOpensSettingsThatAreKeptAfterARestart() {
        BIActivity a = openNotifications();
        // On this tab the first left toolbar tool is the settings gear.
        View gear = ((ViewGroup) a.findViewById(R.id.leftToolbar)).getChildAt(0);
        assertTrue(gear.isShown());
        gear.performClick();
        AppHarness.idle();
        assertTrue(modal(a) instanceof NotificationSettingsModalFragment);
        View modal = modal(a).getView();
        ((EditText) modal.findViewById(R.id.etEmail)).setText("alex@work.example");
        ((EditText) modal.findViewById(R.id.etPhone)).setText("5551234567");
        // Clicking the switch toggles it; the check after the restart expects it on.
        modal.findViewById(R.id.swSMSToggle).performClick();
        AppHarness.idle();
        clickText(modal.findViewById(R.id.toolbar), "Save");
        // Save closes the modal, so the top container no longer holds the settings fragment.
        assertFalse(modal(a) instanceof NotificationSettingsModalFragment);

        // The activity goes through pause, stop and destroy before a new one is launched, so the
        // values read later can only come from what was stored.
        app.controller.pause().stop().destroy();
        BIAppState.getInstance().notificationSettings = null;   // the process ends: only the device keeps them
        BIActivity b = app.launch();
        AppHarness.waitFor("the tabs after a restart", () -> AppHarness.tabsShown(b));
        selectNotificationsTab(b);
        ((ViewGroup) b.findViewById(R.id.leftToolbar)).getChildAt(0).performClick();
        AppHarness.idle();
        // The reopened modal must show the saved email, phone and switch.
        View again = modal(b).getView();
        assertEquals("alex@work.example", ((EditText) again.findViewById(R.id.etEmail)).getText().toString());
        // Every non-digit is stripped before comparing, so any formatting the phone field adds is
        // ignored.
        assertTrue(((EditText) again.findViewById(R.id.etPhone)).getText().toString().replaceAll("\\D", "").equals("5551234567"));
        assertTrue(((Switch) again.findViewById(R.id.swSMSToggle)).isChecked());
    }

    // ---- driving the screens ----

    private BIActivity openNotifications() {
        // Signs in, switches to the tab and waits until at least a first page of ten rows has
        // loaded.
        BIActivity a = app.signIn("alex", "AlexPass1!");
        selectNotificationsTab(a);
        AppHarness.waitFor("the first page", () -> items(a).size() >= 10);
        return a;
    }

    private static void selectNotificationsTab(BIActivity a) {
        // The TabLayout's first child is the strip holding the tab views; child 2 is the third
        // tab, the same index badge reads, and clicking it selects the tab.
        TabLayout tabs = a.findViewById(R.id.tabs);
        ((ViewGroup) tabs.getChildAt(0)).getChildAt(2).performClick();
        AppHarness.idle();
    }

    private static ListView list(BIActivity a) {
        return a.findViewById(R.id.lvNotifications);
    }

    /** The Notifications screen (other tabs' screens use some of the same ids). */
    private static View screen(BIActivity a) {
        // The screen root sits three levels above the list, so a change in that nesting changes
        // what this returns.
        return (View) list(a).getParent().getParent().getParent();
    }

    private static List<NotificationModel> items(BIActivity a) {
        // The list is null before the tab's screen exists; an empty result then lets waitFor keep
        // polling.
        ListView lv = list(a);
        List<NotificationModel> out = new ArrayList<>();
        if (lv == null) return out;
        // Only NotificationModel items are kept, so adapter rows of any other type are not
        // counted.
        for (int i = 0; i < lv.getAdapter().getCount(); i++)
            if (lv.getAdapter().getItem(i) instanceof NotificationModel) out.add((NotificationModel) lv.getAdapter().getItem(i));
        return out;
    }

    private static List<String> titlesOf(List<NotificationModel> items) {
        List<String> out = new ArrayList<>();
        for (NotificationModel n : items) out.add(n.getTitle());
        return out;
    }

    private static String title(View row) {
        return ((TextView) row.findViewById(R.id.txtItemTitle)).getText().toString();
    }

    /** Scrolls the list to the row with this title, as a person would, and returns its view. */
    private static View row(BIActivity a, String title) {
        ListView lv = list(a);
        // setSelection scrolls the titled row into view; only laid-out children are then searched,
        // and views without a title text are passed over. A title that is never shown fails the
        // test.
        lv.setSelection(titlesOf(items(a)).indexOf(title));
        AppHarness.idle();
        for (int i = 0; i < lv.getChildCount(); i++) {
            View v = lv.getChildAt(i);
            if (v.findViewById(R.id.txtItemTitle) != null && title.equals(title(v))) return v;
        }
        throw new AssertionError("no row " + title);
    }

    private static String badge(BIActivity a) {
        TabLayout tabs = a.findViewById(R.id.tabs);
        // Each tab's custom view is kept as its tag; the badge text counts only while it is
        // visible, and otherwise the empty string is returned.
        TextView b = ((View) tabs.getTabAt(2).getTag()).findViewById(R.id.txtBadgeDisplay);
        return b.getVisibility() == View.VISIBLE ? b.getText().toString() : "";
    }

    private static String toast(BIActivity a) {
        TextView t = screen(a).findViewById(R.id.txtToastMsg);
        // Null means the screen holds no toast view.
        return t == null ? null : t.getText().toString();
    }

    private static Fragment modal(BIActivity a) {
        // Modals go into the top fragment container, so this returns whatever fragment sits there
        // now, or null.
        return a.getSupportFragmentManager().findFragmentById(R.id.topFragmentContainer);
    }

    /** Taps the shown text under root: the tap lands on the nearest view that takes clicks. */
    private static void clickText(View root, String text) {
        View v = findText(root, text);
        if (v == null) throw new AssertionError("no \"" + text + "\" shown");
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        // The loop above moves from the matched text view to its nearest ancestor with a click
        // listener, since the text view itself may take no clicks.
        v.performClick();
        AppHarness.idle();
    }

    private static View findText(View v, String text) {
        // A view that is not shown hides its whole subtree, so the search stops there; matching is
        // depth-first and returns the first shown TextView whose text equals the string.
        if (!v.isShown()) return null;
        // contentEquals compares characters, so styled text matches as well as plain strings.
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = findText(((ViewGroup) v).getChildAt(i), text);
                if (f != null) return f;
            }
        return null;
    }

    /** Drags the row's surface fully left, then taps where its Delete was revealed. */
    private static void swipeLeftAndTapDelete(BIActivity a, View row) {
        // Both drags run along the row's middle: the first goes slowly from near the right edge to
        // x 10, and the second is a tap 20 px in from the right edge, where Delete has been
        // revealed.
        float y = row.getHeight() / 2f;
        drag(row, row.getWidth() - 10, y, 10, y, true);
        AppHarness.idle();
        drag(row, row.getWidth() - 20, y, row.getWidth() - 20, y, false);
        AppHarness.idle();
    }

    private static void drag(View v, float x0, float y0, float x1, float y1, boolean slow) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        // A slow drag sends twenty moves; with zero steps only the down and up events are sent,
        // which makes a tap.
        int steps = slow ? 20 : 0;
        // Each move is 50 ms after the last and covers an equal share of the way: with 20 steps,
        // step 10 is halfway between start and end.
        for (int i = 1; i <= steps; i++)
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 50, MotionEvent.ACTION_MOVE,
                    x0 + (x1 - x0) * i / steps, y0 + (y1 - y0) * i / steps, 0));
        // The up event comes a second after the last move: at 2000 ms for a slow drag and at 1000
        // ms for a tap.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + steps * 50 + 1000, MotionEvent.ACTION_UP, x1, y1, 0));
    }

    // ---- what the server holds ----

    private List<JsonObject> server() {
        // One request with limit 100 reads up to a hundred notifications in the server's order.
        JsonArray arr = app.http("GET", "v2/Notifications?offset=0&limit=100", app.token("alex", "AlexPass1!"), null)
                .getAsJsonArray("notifications");
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : arr) out.add(e.getAsJsonObject());
        return out;
    }

    private List<String> serverTitles() {
        List<String> out = new ArrayList<>();
        for (JsonObject n : server()) out.add(n.get("title").getAsString());
        return out;
    }

    private List<String> unread() {
        List<String> out = new ArrayList<>();
        // A notification counts as unread when the server's isNew flag is true.
        for (JsonObject n : server()) if (n.get("isNew").getAsBoolean()) out.add(n.get("title").getAsString());
        return out;
    }

    private JsonObject serverNote(String title) {
        // Returns the first notification with exactly this title; if none has it, the test fails.
        for (JsonObject n : server()) if (n.get("title").getAsString().equals(title)) return n;
        throw new AssertionError("no notification " + title);
    }
}
