/*
 * Drives the Activity tab of a signed-in session under Robolectric and checks what its list shows
 * against the post ids the harness's server holds. Every test signs in through the shared harness,
 * finds the tab's fragment view, and acts through real views: scrolling, clicks and text entry. It
 * then waits with AppHarness.waitFor until the asynchronous loads settle before asserting. Pages
 * hold ten posts, so the feed reads 101 to 110 first and 111 to 115 after scrolling to the end.
 * Small helpers locate the feed page, toolbar tools, list rows and recent-search rows.
 */
package com.fenlavo.brandintegrity;

import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.brandintegrity.R;
import com.fenlavo.brandintegrity.activities.BIActivity;
import com.fenlavo.brandintegrity.comms.BIUtil;
import com.fenlavo.brandintegrity.models.ActivityCellModel;
import com.fenlavo.brandintegrity.models.ActivityFeedItem;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.fenlavo.brandintegrity.AppHarness.shownIds;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Browse, filter, search and see more: the Activity tab against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FeedTest {
    /**
     * JUnit builds a new instance for each test, so each test gets its own harness, which tearDown
     * stops after the test whatever its result.
     */
    private final AppHarness app = new AppHarness();

    @After
    public void tearDown() {
        app.stop();
    }

    @Test
    public void browsePagesNewestFirstRefreshReplacesAndEmptyFeedSaysNoActivity() {
        BIActivity a = app.signIn("alex", "AlexPass1!");
        ListView list = feed(a).findViewById(R.id.listView);
        // waitFor polls until the condition holds; the first page is ten posts, newest first, so
        // the top ten ids read 101 to 110.
        AppHarness.waitFor("the first page", () -> shownIds(list).size() >= 10);
        assertEquals(ids(101, 110), shownIds(list).subList(0, 10));

        // Selecting the last row scrolls to the end of the list, which asks for the next page;
        // five more posts take the count from 10 to 15.
        list.setSelection(list.getCount() - 1);
        AppHarness.waitFor("the next page at the end of the list", () -> shownIds(list).size() == 15);
        assertEquals(ids(101, 115), shownIds(list));

        // The list is scrolled back to its top and left to settle before the pull, the position a
        // refresh is pulled from.
        list.setSelection(0);
        AppHarness.idle();
        AppHarness.pullToRefresh(feed(a).findViewById(R.id.swipeRefreshLayout));
        // Waiting for exactly ten rows shows that the refresh replaced the fifteen loaded rows
        // with a fresh first page rather than adding to them.
        AppHarness.waitFor("the refreshed first page", () -> shownIds(list).size() == 10);
        assertEquals(ids(101, 110), shownIds(list));

        // With no posts left on the server, the refresh must empty the adapter and show the
        // empty-list text instead of keeping the old rows.
        app.server.removeAllPosts();
        list.setSelection(0);
        AppHarness.idle();
        AppHarness.pullToRefresh(feed(a).findViewById(R.id.swipeRefreshLayout));
        TextView empty = feed(a).findViewById(R.id.emptyListViewText);
        AppHarness.waitFor("the empty feed", () -> list.getAdapter().isEmpty());
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals("No Activity", empty.getText().toString());
    }

    @Test
    public void filterPanelShowsTheChosenSavedFilterAndCloseGoesBackToTheDefault() {
        BIActivity a = app.signIn("alex", "AlexPass1!");
        ListView list = feed(a).findViewById(R.id.listView);
        AppHarness.waitFor("the first page", () -> shownIds(list).size() >= 10);

        // Outside search, tool 0 opens the filter panel, and the toolbar title switches to the
        // filtering label.
        tool(a, 0).performClick();
        AppHarness.idle();
        assertEquals(View.VISIBLE, feed(a).findViewById(R.id.containerFilters).getVisibility());
        assertEquals("Filtering Activity", ((TextView) a.findViewById(R.id.txtTitle)).getText().toString());

        feed(a).findViewById(R.id.dropdownSavedFilter).performClick();
        AppHarness.idle();
        // The dropdown opens a dialog; the option is found by its label rather than a fixed
        // position, so the order of the saved filters does not matter.
        ListView options = ShadowDialog.getLatestDialog().findViewById(R.id.listView);
        int mine = indexOf(options.getAdapter(), "My Activity");
        options.performItemClick(null, mine, mine);
        // The choice takes effect only after OK is pressed in the dialog.
        ShadowDialog.getLatestDialog().findViewById(R.id.okBtn).performClick();
        // alex's own posts and the ones recognising alex, newest first
        AppHarness.waitFor("My Activity's posts", () -> shownIds(list).equals(Arrays.asList("103", "105", "107", "108", "109", "111")));
        TextView selection = feed(a).findViewById(R.id.dropdownSavedFilter).findViewById(R.id.selectionText);
        assertEquals("My Activity", selection.getText().toString());

        tool(a, 0).performClick(); // Close
        // The filtered list had six rows, so ten or more rows with 101 on top means the default
        // feed has replaced it.
        AppHarness.waitFor("the default filter again", () -> shownIds(list).size() >= 10 && shownIds(list).get(0).equals("101"));
        assertEquals(ids(101, 110), shownIds(list).subList(0, 10));
        assertEquals(View.GONE, feed(a).findViewById(R.id.containerFilters).getVisibility());
        assertEquals("Activity", ((TextView) a.findViewById(R.id.txtTitle)).getText().toString());
        // Paging from ten to fifteen rows works again for the default filter once the filter panel
        // is closed.
        list.setSelection(list.getCount() - 1);
        AppHarness.waitFor("the default filter's next page", () -> shownIds(list).size() == 15);
        assertEquals(ids(101, 115), shownIds(list));
    }

    @Test
    public void searchShowsMatchesKeepsRecentTermsRerunsClearsAndBackShowsTheWholeFeed() {
        BIActivity a = app.signIn("alex", "AlexPass1!");
        ListView list = feed(a).findViewById(R.id.listView);
        AppHarness.waitFor("the first page", () -> shownIds(list).size() >= 10);
        BIUtil util = BIUtil.get(a);
        for (int i = 1; i <= 10; i++) util.saveRecentSearches("term" + i); // ten older searches, term10 newest

        // Tool 1 opens search: the search field takes the place of the hidden toolbar title.
        tool(a, 1).performClick();
        AppHarness.idle();
        EditText field = a.findViewById(R.id.searchField);
        assertEquals(View.VISIBLE, field.getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.txtTitle).getVisibility());

        // Typing alone runs the search; no submit action is performed.
        field.setText("design");
        AppHarness.waitFor("the matching posts", () -> shownIds(list).equals(Arrays.asList("106", "115")));
        // The recent list held ten terms, and adding design makes eleven; the list stays at ten,
        // so the oldest, term1, drops out.
        AppHarness.waitFor("the term among the recent searches", () -> util.getRecentSearches().get(0).equals("design"));
        assertEquals(10, util.getRecentSearches().size());
        assertTrue(!util.getRecentSearches().contains("term1"));

        // An empty term shows the whole feed again and opens the dropdown of recent searches,
        // newest first.
        field.setText("");
        AppHarness.waitFor("the whole feed for an empty term", () -> shownIds(list).size() >= 10);
        ListView recent = a.findViewById(R.id.dropdownContainer).findViewById(R.id.listView);
        assertEquals(View.VISIBLE, a.findViewById(R.id.dropdownContainer).getVisibility());
        List<String> rows = recentRows(recent);
        assertEquals(10, rows.size());
        assertEquals(Arrays.asList("design", "term10", "term9"), rows.subList(0, 3));

        // Tapping a recent row's container puts its term back into the field and re-runs the
        // search with the same two matches.
        row(recent, 0).findViewById(R.id.containerView).performClick();
        AppHarness.waitFor("the re-run search", () -> shownIds(list).equals(Arrays.asList("106", "115")));
        assertEquals("design", field.getText().toString());

        field.setText("");
        AppHarness.idle();
        // Clear is tapped while the field is empty, so the recent dropdown is showing; it empties
        // both the shown rows and the stored list.
        recent.findViewById(R.id.btnClear).performClick();
        AppHarness.idle();
        assertEquals(0, recentRows(recent).size());
        assertTrue(util.getRecentSearches().isEmpty());

        field.setText("design");
        AppHarness.waitFor("the matching posts again", () -> shownIds(list).equals(Arrays.asList("106", "115")));
        // In search mode tool 0 is back: it hides the field, restores the title and shows the
        // unfiltered feed with its paging.
        tool(a, 0).performClick(); // the toolbar's back button
        AppHarness.waitFor("the whole feed", () -> shownIds(list).size() >= 10);
        assertEquals(ids(101, 110), shownIds(list).subList(0, 10));
        assertEquals(View.GONE, field.getVisibility());
        assertEquals("Activity", ((TextView) a.findViewById(R.id.txtTitle)).getText().toString());
        list.setSelection(list.getCount() - 1);
        AppHarness.waitFor("the next page of the whole feed", () -> shownIds(list).size() == 15);
    }

    @Test
    public void longPostShowsSeeMoreThenTheWholeTextAndSeeLess() {
        // 266 characters: the shortened text ("..." after the last space) is as long as the whole
        String full = "Huge thanks to everyone who stayed late to get the release out. The customers noticed the speed-up on day one,"
                + " support tickets dropped by half, and the board asked who made it happen. The new office plans were signed now"
                + " and the move will start next month. We did it";
        // The post is submitted on the server before sign-in, so it is the newest and loads as row
        // 0 of the first page.
        shoutOut(full);
        BIActivity a = app.signIn("alex", "AlexPass1!");
        ListView list = feed(a).findViewById(R.id.listView);
        AppHarness.waitFor("the first page", () -> shownIds(list).size() >= 10);
        // The adapter item still carries the whole text; only the shown body is shortened.
        assertEquals(full, ((ActivityFeedItem) ((ActivityCellModel) list.getAdapter().getItem(0)).getData()).getDescription());

        View longPost = row(list, 0);
        TextView body = longPost.findViewById(R.id.txtPostBody);
        TextView seeMore = longPost.findViewById(R.id.btnSeeMore);
        assertEquals(View.VISIBLE, seeMore.getVisibility());
        assertEquals("See more", seeMore.getText().toString());
        // The collapsed body ends with the ellipsis and differs from the whole text, so it was cut
        // rather than shown in full.
        assertTrue(body.getText().toString().endsWith("...") && !body.getText().toString().equals(full));

        // Each tap toggles between the whole text and the shortened one, and flips the button
        // label with it.
        seeMore.performClick();
        assertEquals(full, body.getText().toString());
        assertEquals("See less", seeMore.getText().toString());
        seeMore.performClick();
        assertEquals("See more", seeMore.getText().toString());
        assertTrue(body.getText().toString().endsWith("..."));

        // The new post takes row 0, so posts 101 and 102 follow at rows 1 and 2.
        assertEquals(View.GONE, row(list, 2).findViewById(R.id.btnSeeMore).getVisibility()); // 102 is short
    }

    /** Alex shouts out to Jordan straight on the server, as from another phone. */
    private void shoutOut(String text) {
        // Builds the JSON body the submission endpoint reads: a form id, the text and one
        // recipient id in an array. It is posted with a token for the same user the tests sign in
        // as.
        JsonObject body = new JsonObject();
        body.addProperty("formId", "so1");
        body.addProperty("description", text);
        JsonArray to = new JsonArray();
        to.add("u2");
        body.add("recipients", to);
        app.http("POST", "v2/Post/Submission", app.token("alex", "AlexPass1!"), body.toString());
    }

    private static View feed(BIActivity a) {
        // FragmentPagerAdapter tags its pages "android:switcher:<pager id>:<position>", so
        // position 0 gives the Activity page, whose root view holds the tab's list and controls.
        Fragment page = a.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.containerViewPager + ":0");
        return page.getView();
    }

    /** A tool in the left part of the toolbar (0: Filter / Close / Back, 1: Search). */
    private static View tool(BIActivity a, int index) {
        // Children are taken by index, so the order in which the toolbar adds its tools decides
        // which one is clicked.
        return ((ViewGroup) a.findViewById(R.id.leftToolbar)).getChildAt(index);
    }

    /** The row shown at the position: the on-screen child when laid out, else the adapter's. */
    private static View row(ListView list, int position) {
        // getChildAt takes an index among the laid-out children, so the position is shifted by the
        // first visible one: with row 3 on top, position 5 is child 2. An off-screen position
        // gives null, and then the adapter builds a new view for that row with no view to reuse.
        View child = list.getChildAt(position - list.getFirstVisiblePosition());
        return child != null ? child : list.getAdapter().getView(position, null, list);
    }

    private static List<String> recentRows(ListView recent) {
        List<String> rows = new ArrayList<>();
        // Once footer views are added, the ListView's adapter counts them too, so they are
        // subtracted: ten terms plus one footer give eleven, and ten rows are read.
        for (int i = 0; i < recent.getAdapter().getCount() - recent.getFooterViewsCount(); i++)
            rows.add(((TextView) row(recent, i).findViewById(R.id.txtSearchTerm)).getText().toString());
        return rows;
    }

    private static List<String> ids(int from, int to) {
        List<String> ids = new ArrayList<>();
        // Both ends are included: ids(101, 110) gives the ten strings from "101" to "110".
        for (int i = from; i <= to; i++) ids.add(String.valueOf(i));
        return ids;
    }

    private static int indexOf(ListAdapter adapter, String label) {
        // Items are compared with equals against the label, so the adapter's items must be the
        // label strings themselves; no match fails the test.
        for (int i = 0; i < adapter.getCount(); i++) if (label.equals(adapter.getItem(i))) return i;
        throw new AssertionError("no option " + label);
    }
}
