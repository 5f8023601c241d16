/*
 * Exercises the review flow against the AppHarness server. openReview signs in as alex, selects
 * the Notifications tab, taps the ReviewPost notification for 116 and waits for
 * NotificationDetailFragment in overlayContainer. From there each test removes, publishes or
 * returns the post through its buttons, then checks the server's copy with app.http or app.status
 * under other users' tokens. The overlay helpers return the fragment in overlayContainer only when
 * it has the expected type, so while another screen is up they yield null and the wait conditions
 * stay false. Lists are laid out to a fixed size before their rows are read, because rows exist as
 * child views only after layout.
 */
package com.fenlavo.brandintegrity;

import android.app.Dialog;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.brandintegrity.R;
import com.fenlavo.brandintegrity.activities.BIActivity;
import com.fenlavo.brandintegrity.fragments.notifications.NotificationDetailFragment;
import com.fenlavo.brandintegrity.fragments.notifications.NotificationsFragment;
import com.fenlavo.brandintegrity.fragments.recognition.PostRecognitionDoneFragment;
import com.fenlavo.brandintegrity.fragments.recognition.PublishRecognitionFragment;
import com.fenlavo.brandintegrity.fragments.recognition.ReturnRecognitionFragment;
import com.fenlavo.brandintegrity.models.NotificationModel;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Alex reviews post 116 (sam recognised jordan) from its review notification. */
@RunWith(RobolectricTestRunner.class)
public class ReviewTest {
    /**
     * A fresh harness per test instance, stopped in tearDown.
     */
    private final AppHarness app = new AppHarness();


    @After
    public void tearDown() {
        app.stop();
    }

    @Test
    public void reviewScreenShowsPostAndRowsHelpLinkAndRemoveDeletesThePost() {
        BIActivity a = openReview();
        ListView list = detailList(a);
        // Two adapter items: item 0 is the post (title, delete button) and item 1 is the recipient
        // row with the review buttons.
        assertEquals(2, list.getAdapter().getCount());
        View row = list.getChildAt(1);
        assertEquals("Jordan Lee", text(row, R.id.txtRecipient));
        assertEquals(View.VISIBLE, row.findViewById(R.id.reviewBtnContainer).getVisibility());
        assertEquals("Pairing that unblocked design", text(list.getChildAt(0), R.id.txtPostTitle));

        // the banner's "tap here" opens the help page
        TextView banner = detail(a).getView().findViewById(R.id.txtMessage);
        // The cast to Spanned fails with ClassCastException if the banner holds plain text without
        // spans.
        Spanned spanned = (Spanned) banner.getText();
        ClickableSpan[] links = spanned.getSpans(0, spanned.length(), ClickableSpan.class);
        // links[0] is the first clickable span, and the text it covers must be exactly "tap here".
        assertEquals("tap here", spanned.subSequence(spanned.getSpanStart(links[0]), spanned.getSpanEnd(links[0])).toString());
        // Calling onClick directly stands in for a tap on the span; the started activity must be a
        // VIEW of the help_desk_url string.
        links[0].onClick(banner);
        Intent help = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, help.getAction());
        assertEquals(a.getString(R.string.help_desk_url), help.getDataString());

        // Remove, confirmed, deletes the post on the server, closes the screen and shows the toast
        list.getChildAt(0).findViewById(R.id.btnDeletePost).performClick();
        // Idles so the confirm dialog is showing before getLatestDialog reads it.
        AppHarness.idle();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals("Remove", ((TextView) confirm.findViewById(R.id.okBtn)).getText().toString());
        confirm.findViewById(R.id.okBtn).performClick();
        AppHarness.waitFor("the review screen to close", () -> detail(a) == null);
        // Checked with sam's token, a 404 shows the post is gone on the server.
        assertEquals(404, app.status("GET", "v2/Post/116", app.token("sam", "SamPass1!"), null));
        // Once the overlay has closed, the active tab is expected to be NotificationsFragment, and
        // the success toast is read from its view.
        View notifications = ((NotificationsFragment) a.getActiveTabFragment()).getView();
        assertEquals("Post has been successfully removed.", text(notifications, R.id.txtToastMsg));
    }

    @Test
    public void publishMakesThePostPublicAndTheFeedShowsIt() {
        BIActivity a = openReview();
        // Publish is on the recipient row, child 1 of the laid-out list.
        detailList(a).getChildAt(1).findViewById(R.id.btnPublish).performClick();
        AppHarness.idle();
        // Waits until the Publish screen is in the overlay and its postContainer holds at least
        // one child, meaning the post has been inflated into it.
        AppHarness.waitFor("the post on the Publish screen", () -> publish(a) != null
                && ((ViewGroup) publish(a).getView().findViewById(R.id.postContainer)).getChildCount() > 0);
        View form = publish(a).getView();
        type(form, R.id.txtCommentsAuthor, "Lovely to see this.");
        type(form, R.id.txtCommentsRecipient, "Thank you for helping Sam.");
        tickReviewCategory(form, "Above and Beyond");
        clickRightTool(a, "Publish");
        AppHarness.waitFor("the Thank You screen", () -> done(a) != null && done(a).getView() != null
                && done(a).getView().findViewById(R.id.txtToastMsg) != null);
        assertEquals("Thank You", text(a.findViewById(R.id.toolbar), R.id.txtTitle));
        assertEquals("This post has been successfully reviewed.", text(done(a).getView(), R.id.txtToastMsg));

        // Status 1 is checked as the published state. Categories are compared as an ordered JSON
        // array of ids, so both the set and its order matter.
        JsonObject post = app.http("GET", "v2/Post/116", app.token("sam", "SamPass1!"), null).getAsJsonObject("post");
        assertEquals(1, post.get("status").getAsInt());
        assertEquals("[\"c1\",\"c5\"]", ids(post.getAsJsonArray("categories")));
        assertEquals("Thank you for helping Sam.", post.getAsJsonArray("recipients").get(0).getAsJsonObject().get("reviewerCommentToRecipient").getAsString());
        // A 200 under riley's token shows another user can now read the activity.
        assertEquals(200, app.status("GET", "v2/Activity/116", app.token("riley", "RileyPass1!"), null));

        // back to the tabs; the Activity tab shows the published post
        ((ViewGroup) a.findViewById(R.id.leftToolbar)).getChildAt(0).performClick();
        AppHarness.idle();
        ((TabLayout) a.findViewById(R.id.tabs)).getTabAt(0).select();
        AppHarness.waitFor("post 116 in the feed", () -> feedIds(a).contains("116"));
        // 116 must head the feed. The HashSet size equals the list size only when no id repeats.
        assertEquals("116", feedIds(a).get(0));
        assertEquals("no post twice", new java.util.HashSet<>(feedIds(a)).size(), feedIds(a).size());
    }

    @Test
    public void returnSendsThePostBackAndTheAuthorIsNotified() {
        BIActivity a = openReview();
        // Return is also on the recipient row, child 1.
        detailList(a).getChildAt(1).findViewById(R.id.btnReturn).performClick();
        AppHarness.idle();
        AppHarness.waitFor("the post on the Return screen", () -> returnScreen(a) != null
                && ((ViewGroup) returnScreen(a).getView().findViewById(R.id.postContainer)).getChildCount() > 0);
        type(returnScreen(a).getView(), R.id.txtComments, "Please say what the pairing changed.");
        clickRightTool(a, "Return");
        AppHarness.waitFor("the Thank You screen", () -> done(a) != null && done(a).getView() != null
                && done(a).getView().findViewById(R.id.txtToastMsg) != null);
        assertEquals("Thank You", text(a.findViewById(R.id.toolbar), R.id.txtTitle));
        assertTrue(text(done(a).getView(), R.id.txtToastMsg).startsWith("The post was returned to the author."));

        String sam = app.token("sam", "SamPass1!");
        JsonObject post = app.http("GET", "v2/Post/116", sam, null).getAsJsonObject("post");
        // Status 2 is checked as the returned state.
        assertEquals(2, post.get("status").getAsInt());
        // Sam's first notification is taken as the newest. It must be of type 2, point at 116 and
        // carry the reviewer's comment as its description.
        JsonObject note = app.http("GET", "v2/Notifications", sam, null).getAsJsonArray("notifications").get(0).getAsJsonObject();
        assertEquals(2, note.get("type").getAsInt());
        assertEquals("116", note.get("relatedItemId").getAsString());
        assertEquals("Please say what the pairing changed.", note.get("description").getAsString());
    }

    // ---- helpers ----

    /** Signs in as alex, opens the Notifications tab and taps the review notification of post 116. */
    private BIActivity openReview() {
        BIActivity a = app.signIn("alex", "AlexPass1!");
        ((TabLayout) a.findViewById(R.id.tabs)).getTabAt(2).select();
        AppHarness.waitFor("the notifications", () -> notificationRow(a) != null);
        notificationRow(a).findViewById(R.id.bgView).performClick();
        AppHarness.idle();
        // At least two laid-out children means both the post row and the recipient row exist
        // before the tests index them.
        AppHarness.waitFor("the review screen with its rows", () -> detail(a) != null && detailList(a) != null
                && detailList(a).getChildCount() >= 2);
        return a;
    }

    private static View notificationRow(BIActivity a) {
        // Returns null until the Notifications tab is active and has a view, so waitFor keeps
        // checking.
        if (!(a.getActiveTabFragment() instanceof NotificationsFragment) || a.getActiveTabFragment().getView() == null) return null;
        ListView lv = laidOut(a.getActiveTabFragment().getView().findViewById(R.id.lvNotifications));
        for (int i = 0; i < lv.getChildCount(); i++) {
            // getItemAtPosition takes adapter positions, so the first visible position is added to
            // the child index to pair each row view with its model.
            Object item = lv.getItemAtPosition(lv.getFirstVisiblePosition() + i);
            if (item instanceof NotificationModel && ((NotificationModel) item).getType() == NotificationModel.NotificationType.ReviewPost
                    && "116".equals(((NotificationModel) item).getRelatedItemId())) return lv.getChildAt(i);
        }
        return null;
    }

    /** Lays the list out on a phone-sized area so its rows exist as views to tap. */
    private static ListView laidOut(ListView lv) {
        // Exact 1080 by 4000 specs; the 4000-pixel height leaves room for many rows to be created
        // in one pass.
        lv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        lv.layout(0, 0, 1080, 4000);
        return lv;
    }

    /**
     * Fragment currently in overlayContainer, or null; the four typed helpers below narrow it by
     * instanceof.
     */
    private static Fragment overlay(BIActivity a) {
        return a.getSupportFragmentManager().findFragmentById(R.id.overlayContainer);
    }

    private static NotificationDetailFragment detail(BIActivity a) {
        return overlay(a) instanceof NotificationDetailFragment ? (NotificationDetailFragment) overlay(a) : null;
    }

    private static PublishRecognitionFragment publish(BIActivity a) {
        return overlay(a) instanceof PublishRecognitionFragment ? (PublishRecognitionFragment) overlay(a) : null;
    }

    private static ReturnRecognitionFragment returnScreen(BIActivity a) {
        return overlay(a) instanceof ReturnRecognitionFragment ? (ReturnRecognitionFragment) overlay(a) : null;
    }

    private static PostRecognitionDoneFragment done(BIActivity a) {
        return overlay(a) instanceof PostRecognitionDoneFragment ? (PostRecognitionDoneFragment) overlay(a) : null;
    }

    private static ListView detailList(BIActivity a) {
        // Null while no review screen or view exists, which keeps the waits in openReview false.
        View v = detail(a) == null ? null : detail(a).getView();
        if (v == null) return null;
        return laidOut(v.findViewById(R.id.listView));
    }

    private static java.util.List<String> feedIds(BIActivity a) {
        View v = a.getActiveTabFragment() == null ? null : a.getActiveTabFragment().getView();
        ListView lv = v == null ? null : v.findViewById(R.id.listView);
        // Returns an empty list rather than null when there is no tab, view or list, so contains
        // can be called directly.
        return lv == null ? new java.util.ArrayList<>() : AppHarness.shownIds(lv);
    }

    private static void tickReviewCategory(View form, String name) {
        // Only rows with a checkbox are candidates; the first whose txtTitle equals the name has
        // its checkbox clicked, and no match raises AssertionError.
        ListView lv = laidOut(form.findViewById(R.id.lvRecTypes));
        for (int i = 0; i < lv.getChildCount(); i++) {
            View row = lv.getChildAt(i);
            if (row.findViewById(R.id.checkbox) != null && name.equals(text(row, R.id.txtTitle))) {
                row.findViewById(R.id.checkbox).performClick();
                AppHarness.idle();
                return;
            }
        }
        throw new AssertionError("no review category " + name);
    }

    /**
     * Copies only each element's id into a new array, so ids and order compare as one string such
     * as ["c1","c5"].
     */
    private static String ids(com.google.gson.JsonArray a) {
        com.google.gson.JsonArray out = new com.google.gson.JsonArray();
        for (JsonElement e : a) out.add(e.getAsJsonObject().get("id"));
        return out.toString();
    }

    private static void clickRightTool(BIActivity a, String label) {
        ViewGroup tools = a.findViewById(R.id.rightToolbar);
        View tool = tools.getChildAt(0);
        // The label is asserted before clicking, so a different first tool fails the test instead
        // of being pressed.
        assertEquals(label, text(tool, R.id.btnText));
        tool.performClick();
        AppHarness.idle();
    }

    private static void type(View root, int id, String s) {
        ((EditText) root.findViewById(id)).setText(s);
        // Idling after setText lets any work posted in response run before the next step.
        AppHarness.idle();
    }

    private static String text(View root, int id) {
        TextView t = root.findViewById(id);
        // A missing view fails as an assertion, not as a NullPointerException on the next line.
        assertNotNull(t);
        return t.getText().toString();
    }
}
