/*
 * Robolectric tests that sign in through AppHarness and drive the actions on a feed post: liking
 * and unliking, opening the likers list and then a profile, opening the detail, and adding,
 * editing and deleting a comment. Sharing, with and without a chosen person, is tested too. Each
 * test checks the views on screen and then asks the server over HTTP with its own token, so both
 * sides must agree. The row helpers scroll a ListView to a position and force a layout pass so
 * that getChildAt returns a real child. Every click then idles the main looper so that posted work
 * and server replies are handled before the next assertion.
 */
package com.fenlavo.brandintegrity;

import android.app.Dialog;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.brandintegrity.R;
import com.fenlavo.brandintegrity.activities.BIActivity;
import com.fenlavo.brandintegrity.fragments.activity.ActivityDetailFragment;
import com.fenlavo.brandintegrity.fragments.activity.ActivityLikesFragment;
import com.fenlavo.brandintegrity.fragments.activity.CommentActionsDialogFragment;
import com.fenlavo.brandintegrity.fragments.activity.ShareModalFragment;
import com.fenlavo.brandintegrity.fragments.profile.ProfileFragment;
import com.fenlavo.brandintegrity.models.ActivityCellModel;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Like, likers, detail, comment, edit/delete own comment, share, from BIActivity signed in as alex. */
@RunWith(RobolectricTestRunner.class)
public class PostActionsTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own harness, and tearDown
     * stops it.
     */
    private final AppHarness app = new AppHarness();

    @After
    public void tearDown() {
        // Because this is an @After method, it runs even when the test fails, so a failed test
        // still stops its harness.
        app.stop();
    }

    @Test
    public void likeThenUnlikeShowsInTheCellAndIsRecordedOnTheServer() {
        BIActivity a = app.signIn("alex", "AlexPass1!");
        ListView feed = feed(a);
        View cell = cell(feed, "102");
        assertEquals("Taylor Brooks likes this", text(cell, R.id.txtPostLikeCount));
        assertEquals("Like", text(cell, R.id.btnLikeTxt));

        // The like goes through btnLike, and click asserts that the control handled the tap.
        click(cell, R.id.btnLike);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700)); // the icon's animation
        // The server is polled until the signed-in user's id, "u1", is among the likers. It is the
        // same id that the saved comment carries in the comment test.
        AppHarness.waitFor("the like on the server", () -> likers("102").contains("u1"));
        // The cell is looked up again rather than reusing the old view, so the text read comes
        // from a freshly laid-out row.
        View liked = cell(feed, "102");
        assertEquals("You and 1 other", text(liked, R.id.txtPostLikeCount));
        assertEquals("Unlike", text(liked, R.id.btnLikeTxt));

        click(liked, R.id.btnLike);
        AppHarness.waitFor("the unlike on the server", () -> !likers("102").contains("u1"));
        View unliked = cell(feed, "102");
        assertEquals("Taylor Brooks likes this", text(unliked, R.id.txtPostLikeCount));
        assertEquals("Like", text(unliked, R.id.btnLikeTxt));
        // After the unlike, the server's count is back to the single liker that was there before.
        assertEquals(1, activity("102").getAsJsonObject("statistics").get("likesCount").getAsInt());
    }

    @Test
    public void likeCountOpensTheLikersAndATapOpensThatPersonsProfile() {
        BIActivity a = app.signIn("alex", "AlexPass1!");
        // Tapping the like-count text, not the like button, opens the list of likers.
        click(cell(feed(a), "103"), R.id.txtPostLikeCount);

        // Pushed screens such as the likers, the detail and a profile live in pushViewContainer,
        // which is the view that pushed() reads.
        ActivityLikesFragment likes = (ActivityLikesFragment) pushed(a);
        assertEquals("People Who Like This", toolbarTitle(a));
        ListView list = likes.getView().findViewById(R.id.listView);
        assertEquals(2, list.getAdapter().getCount());
        View casey = row(list, 0);
        assertEquals("Casey Kim", text(casey, R.id.txtCommentName));
        assertEquals("Dana Fischer", text(row(list, 1), R.id.txtCommentName));

        click(casey, R.id.containerView);
        // Both the fragment type and the shown name are awaited, because the profile can be pushed
        // before its data has loaded.
        AppHarness.waitFor("Casey's profile", () -> pushed(a) instanceof ProfileFragment
                && "Casey Kim".equals(text(pushed(a).getView(), R.id.txtUserName)));
        assertEquals("u3", ((ProfileFragment) pushed(a)).getUserId());
    }

    @Test
    public void titleIconAndCommentCountOpenTheDetailWithItsCommentsAndRefreshReloadsIt() {
        BIActivity a = app.signIn("alex", "AlexPass1!");
        // Each of the three controls in a feed cell must open the same detail. Each pass goes back
        // to the feed and looks the cell up again.
        int[] openers = {R.id.txtPostTitle, R.id.ivPostIcon, R.id.txtPostCommentCount};
        for (int opener : openers) {
            click(cell(feed(a), "106"), opener);
            ListView detail = detailList(a);
            // For post 106 the detail holds 4 rows: row 0 carries the "2 comments" header and row
            // 1 is the first comment.
            AppHarness.waitFor("the detail of 106", () -> detail.getAdapter().getCount() == 4);
            assertEquals("Fantastic result.", text(row(detail, 1), R.id.txtCommentBody));
            assertEquals("2 comments", text(row(detail, 0), R.id.txtPostCommentCount));
            a.onBackPressed();
            AppHarness.idle();
        }

        click(cell(feed(a), "106"), R.id.txtPostTitle);
        ListView detail = detailList(a);
        AppHarness.waitFor("the detail of 106", () -> detail.getAdapter().getCount() == 4);
        JsonObject body = new JsonObject();
        body.addProperty("commentText", "Seen it live, great");
        // A second user comments straight on the server, so the open detail doesn't learn of it
        // until it is reloaded.
        http("jordan", "JordanPass1!", "POST", "v2/Activity/106/Comment", body);
        // This scrolls the list back to its first row before the pull-to-refresh gesture.
        row(detail, 0);
        AppHarness.pullToRefresh(pushed(a).getView().findViewById(R.id.swipeRefreshLayout));
        // After the reload there is one more row. The new comment sits at row 3, after the two
        // earlier comments at rows 1 and 2.
        AppHarness.waitFor("the reloaded detail", () -> detail.getAdapter().getCount() == 5);
        assertEquals("Seen it live, great", text(row(detail, 3), R.id.txtCommentBody));
        assertEquals("3 comments", text(row(detail, 0), R.id.txtPostCommentCount));
    }

    @Test
    public void savedCommentIsStoredShownAndCountedInTheDetailAndTheFeed() {
        BIActivity a = app.signIn("alex", "AlexPass1!");
        click(cell(feed(a), "103"), R.id.txtPostTitle);
        ListView detail = detailList(a);
        AppHarness.waitFor("the detail of 103", () -> detail.getAdapter().getCount() == 3);

        // Tapping the footer shows the input tool. The tool belongs to the activity, not to the
        // pushed fragment, so it is found through a.findViewById.
        click(pushed(a).getView(), R.id.commentContainer);
        View tool = a.findViewById(R.id.inputToolContainer);
        assertEquals(View.VISIBLE, tool.getVisibility());
        ((EditText) tool.findViewById(R.id.txtCommentBody)).setText("Learned a lot from these");
        click(tool, R.id.btnComment);

        // Post 103 starts with one comment on the server, so the new one is the element at index
        // 1.
        AppHarness.waitFor("the comment on the server", () -> comments("103").size() == 2);
        JsonObject saved = comments("103").get(1).getAsJsonObject();
        assertEquals("Learned a lot from these", saved.get("commentText").getAsString());
        assertEquals("u1", saved.getAsJsonObject("user").get("id").getAsString());
        // The detail is polled because its rows change only after the server's reply has been
        // handled.
        AppHarness.waitFor("the saved comment in the detail", () -> detail.getAdapter().getCount() == 4
                && "Learned a lot from these".equals(text(row(detail, 2), R.id.txtCommentBody)));
        assertEquals("2 comments", text(row(detail, 0), R.id.txtPostCommentCount));
        assertEquals("the footer is back", View.VISIBLE, pushed(a).getView().findViewById(R.id.commentContainer).getVisibility());

        // A comment whose text names an error code is saved once, not sent again after a refresh.
        click(pushed(a).getView(), R.id.commentContainer);
        ((EditText) tool.findViewById(R.id.txtCommentBody)).setText("No errorCode since the fix");
        click(tool, R.id.btnComment);
        // The second send must give exactly one more row and one more server comment (3 in all),
        // not a repeat.
        AppHarness.waitFor("the second comment in the detail", () -> detail.getAdapter().getCount() == 5);
        assertEquals(3, comments("103").size());

        a.onBackPressed();
        AppHarness.idle();
        // Back on the feed, the cell's count reflects both new comments.
        assertEquals("3 comments", text(cell(feed(a), "103"), R.id.txtPostCommentCount));
    }

    @Test
    public void ownCommentOpensEditAndDeleteWhileOthersCommentsOpenNothing() {
        BIActivity a = app.signIn("alex", "AlexPass1!");
        click(cell(feed(a), "101"), R.id.txtPostTitle);
        ListView detail = detailList(a);
        AppHarness.waitFor("the detail of 101", () -> detail.getAdapter().getCount() == 4);

        // Row 2 holds another user's comment, and its container has no click listener, so
        // performClick returns false. Afterwards no edit/delete sheet is added.
        assertFalse(row(detail, 2).findViewById(R.id.container).performClick());
        AppHarness.idle();
        assertNull(sheet(a));

        // Row 1 holds the signed-in user's own comment, and tapping it opens the sheet.
        click(row(detail, 1), R.id.container);
        click(sheetView(a), R.id.btnEdit);
        View tool = a.findViewById(R.id.inputToolContainer);
        EditText body = tool.findViewById(R.id.txtCommentBody);
        // Only the first 17 characters are compared, which is exactly the length of "So well
        // deserved.", so any text after it in the field is ignored.
        assertEquals("So well deserved.", body.getText().toString().substring(0, 17));
        body.setText("Edited: well deserved");
        click(tool, R.id.btnSave);
        // Server index 0 is the comment shown at detail row 1, since detail row 0 is the header.
        AppHarness.waitFor("the edit on the server", () -> "Edited: well deserved".equals(
                comments("101").get(0).getAsJsonObject().get("commentText").getAsString()));
        assertEquals("Edited: well deserved", text(row(detail, 1), R.id.txtCommentBody));

        click(row(detail, 1), R.id.container);
        click(sheetView(a), R.id.btnDelete);
        // The confirmation dialog is the latest dialog that Robolectric has recorded.
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals("Are you sure you wish to delete this comment?", text(ask.getWindow().getDecorView(), R.id.msgTextView));
        ask.findViewById(R.id.okBtn).performClick();
        AppHarness.waitFor("the delete on the server", () -> comments("101").size() == 1);
        // After the delete, the detail shrinks from 4 rows to 3, and the singular "1 comment" is
        // shown.
        AppHarness.waitFor("the count lowered", () -> detail.getAdapter().getCount() == 3
                && "1 comment".equals(text(row(detail, 0), R.id.txtPostCommentCount)));
        assertEquals("Great work, Casey!", text(row(detail, 1), R.id.txtCommentBody));
        a.onBackPressed();
        AppHarness.idle();
        assertEquals("1 comment", text(cell(feed(a), "101"), R.id.txtPostCommentCount));
    }

    @Test
    public void shareWithAPersonRecordsTheShareAndNotifiesThem() {
        BIActivity a = app.signIn("alex", "AlexPass1!");
        // The share button opens a modal in topFragmentContainer, not a pushed screen.
        click(cell(feed(a), "110"), R.id.btnShare);
        Fragment modal = a.getSupportFragmentManager().findFragmentById(R.id.topFragmentContainer);
        assertTrue(modal instanceof ShareModalFragment);
        View v = modal.getView();

        ((EditText) v.findViewById(R.id.txtSearchTerm)).setText("Jordan");
        ListView people = v.findViewById(R.id.itemsListView);
        // The looper's clock is moved 100 ms on each poll, so that work queued with a delay after
        // typing gets to run. The wait ends once the list holds more than one row.
        AppHarness.waitFor("the user search's suggestions", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return people.getAdapter().getCount() > 1;
        });
        // The first suggestion row is picked as the share's recipient.
        people.performItemClick(row(people, 0), 0, 0);
        AppHarness.idle();
        ((EditText) v.findViewById(R.id.etShareComment)).setText("You should see this");
        // The Share control is found by its label in the toolbar, and clickText climbs to the view
        // that holds the listener.
        clickText(v.findViewById(R.id.toolbar), "Share");

        AppHarness.waitFor("the share on the server", () ->
                activity("110").getAsJsonObject("statistics").get("sharesCount").getAsInt() == 1);
        // The recipient's notifications are fetched with the recipient's own token, and index 0 is
        // taken as the newest.
        JsonArray notes = http("jordan", "JordanPass1!", "GET", "v2/Notifications?offset=0&limit=10", null)
                .getAsJsonArray("notifications");
        JsonObject note = notes.get(0).getAsJsonObject();
        assertEquals("Alex Morgan shared a post with you", note.get("title").getAsString());
        assertEquals("You should see this", note.get("description").getAsString());
        assertEquals("110", note.get("relatedItemId").getAsString());
        AppHarness.waitFor("the modal closed", () -> !(a.getSupportFragmentManager()
                .findFragmentById(R.id.topFragmentContainer) instanceof ShareModalFragment));
        // The feed cell shows the server's new share count.
        assertEquals("1 share", text(cell(feed(a), "110"), R.id.txtPostShareCount));
    }

    @Test
    public void shareWithNobodyChosenIsRefusedAndTheModalStays() {
        BIActivity a = app.signIn("alex", "AlexPass1!");
        click(cell(feed(a), "110"), R.id.btnShare);
        View v = a.getSupportFragmentManager().findFragmentById(R.id.topFragmentContainer).getView();
        ((EditText) v.findViewById(R.id.etShareComment)).setText("Nobody to send it to");
        clickText(v.findViewById(R.id.toolbar), "Share");

        // With no person chosen, a dialog reports the failure. The modal stays open and the
        // server's sharesCount stays at 0.
        AppHarness.waitFor("the refusal", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertEquals("The post could not be shared. Please try again.",
                text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.msgTextView));
        assertTrue(a.getSupportFragmentManager().findFragmentById(R.id.topFragmentContainer) instanceof ShareModalFragment);
        assertEquals(0, activity("110").getAsJsonObject("statistics").get("sharesCount").getAsInt());
    }

    // ---- screens ----

    private static ListView feed(BIActivity a) {
        // The feed is the listView of whichever tab fragment is active.
        ListView list = ((Fragment) a.getActiveTabFragment()).getView().findViewById(R.id.listView);
        return list;
    }

    private static Fragment pushed(BIActivity a) {
        return a.getSupportFragmentManager().findFragmentById(R.id.pushViewContainer);
    }

    private static ListView detailList(BIActivity a) {
        Fragment f = pushed(a);
        // This fails with a message if anything other than the detail is pushed, so a later
        // findViewById can't return a null list.
        assertTrue("the detail is shown", f instanceof ActivityDetailFragment);
        return f.getView().findViewById(R.id.listView);
    }

    /** The feed cell of a post, scrolled into view once the feed holds it. */
    private static View cell(ListView list, String postId) {
        // A one-element array is used because the lambda can't assign a local. The wait repeats
        // until position finds the post, and the index it found is then reused.
        int[] at = {-1};
        AppHarness.waitFor("post " + postId + " in the list", () -> (at[0] = position(list, postId)) >= 0);
        return row(list, at[0]);
    }

    /**
     * This returns -1 when the adapter isn't set yet or the post isn't loaded. Items that aren't
     * ActivityCellModel, or that carry no post, are skipped.
     */
    private static int position(ListView list, String postId) {
        ListAdapter adapter = list.getAdapter();
        if (adapter == null) return -1;
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof ActivityCellModel && ((ActivityCellModel) item).getAsPost() != null
                    && postId.equals(((ActivityCellModel) item).getAsPost().getId()))
                return i;
        }
        return -1;
    }

    /** The on-screen row at a position: the list is scrolled to it and laid out. */
    private static View row(ListView list, int position) {
        // setSelection scrolls the list, but the ListView creates child views only for visible
        // rows during layout, so the looper is idled and a layout pass is forced first.
        list.setSelection(position);
        AppHarness.idle();
        layout(list);
        // Children are indexed from the first visible row. For example, position 12 with first
        // visible position 10 gives child 2.
        View v = list.getChildAt(position - list.getFirstVisiblePosition());
        assertNotNull("row " + position + " on screen", v);
        return v;
    }

    private static void layout(View v) {
        View root = v.getRootView();
        // The root is measured at its current size with EXACTLY specs and laid out at its current
        // bounds, so a layout pass runs now, without changing the window's size.
        root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.EXACTLY));
        root.layout(root.getLeft(), root.getTop(), root.getRight(), root.getBottom());
    }

    private static String toolbarTitle(BIActivity a) {
        return text(a.findViewById(R.id.toolbar), R.id.txtTitle);
    }

    /**
     * Only a sheet that is currently added counts, and null means none is open. The own-comment
     * test relies on this to prove that a tap opened nothing.
     */
    private static CommentActionsDialogFragment sheet(BIActivity a) {
        for (Fragment f : a.getSupportFragmentManager().getFragments())
            if (f instanceof CommentActionsDialogFragment && f.isAdded()) return (CommentActionsDialogFragment) f;
        return null;
    }

    private static View sheetView(BIActivity a) {
        CommentActionsDialogFragment sheet = sheet(a);
        assertNotNull("the Edit/Delete sheet", sheet);
        // The sheet is a dialog, so its buttons are in the dialog window's decor view, not in the
        // activity's hierarchy.
        return sheet.getDialog().getWindow().getDecorView();
    }

    private static String text(View root, int id) {
        TextView t = root.findViewById(id);
        // This returns null for a missing view instead of throwing, so that waitFor conditions can
        // simply be false.
        return t == null ? null : t.getText().toString();
    }

    private static void click(View root, int id) {
        View v = root.findViewById(id);
        assertNotNull("view to click", v);
        // performClick returns true only when a listener handled the tap, so a control with no
        // handler fails here.
        assertTrue("a control that reacts", v.performClick());
        AppHarness.idle();
    }

    private static void clickText(View root, String text) {
        View v = find(root, text);
        assertNotNull("a control reading " + text, v);
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
        AppHarness.idle();
    }

    /**
     * The search is depth-first and needs an exact text match. The first match in child order
     * wins.
     */
    private static View find(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), text);
                if (f != null) return f;
            }
        return null;
    }

    // ---- the server, asked over HTTP ----

    private JsonObject activity(String id) {
        // Each call fetches the activity again as the signed-in user, so the asserts see the
        // server's current state.
        return http("alex", "AlexPass1!", "GET", "v2/Activity/" + id, null).getAsJsonObject("activity");
    }

    /**
     * This builds a space-separated list of liker ids, for example "u3 u5 ".
     */
    private String likers(String id) {
        StringBuilder s = new StringBuilder();
        for (JsonElement l : activity(id).getAsJsonArray("likes"))
            s.append(l.getAsJsonObject().getAsJsonObject("user").get("id").getAsString()).append(' ');
        return s.toString();
    }

    private JsonArray comments(String id) {
        return activity(id).getAsJsonArray("comments");
    }

    private JsonObject http(String user, String password, String method, String path, JsonObject body) {
        // A token is requested for the given user on every call. A null body is sent as null,
        // otherwise as serialized JSON.
        return app.http(method, path, app.token(user, password), body == null ? null : body.toString());
    }
}
