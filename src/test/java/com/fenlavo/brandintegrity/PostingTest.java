/*
 * Robolectric tests of the posting flows. They cover the post icon offering a sheet or opening the
 * form directly depending on the seeded forms, a recognition with a recipient and categories,
 * photos from the media store and from the camera, recognizing someone from a profile, a
 * shout-out, and resubmitting a returned recognition. signIn must run first in each test, because
 * it sets the activity field `a` and records the reviewer's notification count that
 * newPostToReview compares against. The UI is driven by finding shown views by id or text, tapping
 * the nearest ancestor that has a click listener, and idling the main looper in 20 ms steps.
 * Photos are PNG bytes generated in memory and served through an in-test ContentProvider, so after
 * upload the bytes can be compared exactly.
 */
package com.fenlavo.brandintegrity;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.TextView;

import com.brandintegrity.R;
import com.fenlavo.brandintegrity.activities.BIActivity;
import com.fenlavo.brandintegrity.comms.BIUtil;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import biserver.BIServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The posting jobs, driven from BIActivity against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PostingTest {
    /**
     * This field isn't final because one test swaps in a harness on a server started from an
     * edited seed. tearDown stops whichever harness is current.
     */
    private AppHarness app = new AppHarness();
    /**
     * The signed-in activity, set by signIn and used by almost every helper.
     */
    private BIActivity a;

    @After
    public void tearDown() {
        app.stop();
    }

    /** With a shout-out form (type 7) the Post icon offers a sheet of both kinds. */
    @Test
    public void postIconOffersRecognitionAndShoutOutOnlyWhenAShoutOutFormExists() throws IOException {
        signIn();
        tapPostIcon();
        Dialog sheet = ShadowDialog.getLatestDialog();
        // With both kinds of form present, the Post icon shows a sheet instead of opening a form.
        assertTrue(sheet.isShowing());
        View sheetView = sheet.getWindow().getDecorView();
        assertNotNull(text(sheetView, "Post a Recognition"));
        tap(text(sheetView, "Post a Shout Out"));
        // Choosing an entry closes the sheet, and the chosen form appears in the top modal.
        assertFalse(sheet.isShowing());
        assertNotNull(text(modal(), "Shout Out"));
    }

    /** Without a shout-out form (type 7) the Post icon opens the recognition form straight away. */
    @Test
    public void postIconOpensTheRecognitionFormWhenThereIsNoShoutOutForm() throws IOException {
        // The seed is read from a relative path, every form whose type is 7 is dropped, and the
        // result is written to a temporary file for a new server to load.
        JsonObject seed = json(new String(Files.readAllBytes(new File("stubs/biserver/seed.json").toPath()), StandardCharsets.UTF_8));
        JsonArray forms = new JsonArray();
        for (JsonElement f : seed.getAsJsonArray("forms")) if (f.getAsJsonObject().get("type").getAsInt() != 7) forms.add(f);
        seed.add("forms", forms);
        File noShoutOut = File.createTempFile("seed", ".json");
        noShoutOut.deleteOnExit();
        Files.write(noShoutOut.toPath(), seed.toString().getBytes(StandardCharsets.UTF_8));
        // The harness from the field initializer is stopped before it is replaced. Otherwise
        // tearDown would stop only the new one.
        app.stop();
        app = new AppHarness(BIServer.start(0, noShoutOut));
        signIn();
        tapPostIcon();
        // No dialog was recorded, which shows that the icon went straight to the recognition form.
        assertNull(ShadowDialog.getLatestDialog());
        assertNotNull(text(modal(), "Peer Recognition"));
        assertNotNull(modal().findViewById(R.id.tagControl));
    }

    /** A recognition with a recipient from the user search and categories goes to review; the form's check catches a required group left empty. */
    @Test
    public void recognitionIsStoredForReviewAndThankYouShowsIt() throws IOException {
        signIn();
        openRecognitionForm();
        View form = modal();
        type(form, R.id.txtTitle, "Great onboarding design");
        // tool returns null for a control that isn't shown or has no click listener. Here, Next
        // stays unusable until a description and a recipient are given.
        assertNull("Next waits for the description and a recipient", tool(form, "Next"));
        type(form, R.id.txtDescription, "Sam's new onboarding screens cut the support tickets in half.");
        pickRecipient(form, "sam", "Sam Rivera");
        tap(tool(form, "Next"));

        View cats = modal();
        assertNotNull(text(cats, "(min of 1,max of 2)"));
        // Submit is not yet usable because no category is checked, and the screen's text asks for
        // at least 1 of them.
        assertNull("Submit waits for a required category", tool(cats, "Submit"));
        checkCategory(cats, "Teamwork");
        checkCategory(cats, "Customer Focus");
        tap(tool(cats, "Submit"));
        waitFor("the Thank You screen", () -> textContaining(decor(), "was submitted successfully") != null);
        assertNotNull(text(decor(), "Thank You"));
        assertNotNull(textContaining(decor(), "Your recognition for Sam Rivera was submitted successfully and sent to Dana Fischer for review."));

        // newPostToReview asserts exactly one new review notification for the reviewer since
        // sign-in, then loads its post.
        JsonObject post = newPostToReview("dana");
        assertEquals("Great onboarding design", str(post, "title"));
        JsonObject row = post.getAsJsonArray("recipients").get(0).getAsJsonObject();
        assertEquals("u4", str(row.getAsJsonObject("postRecipient"), "id"));
        assertEquals("u6", str(row.getAsJsonObject("reviewer"), "id"));
        // The recipient row carries status 0, the same value the resubmitted post carries in the
        // returned-post test.
        assertEquals(0, row.get("status").getAsInt());
        assertEquals(2, post.getAsJsonArray("categories").size());
        waitFor("the post on the Thank You screen", () -> text(decor(), "Great onboarding design") != null);
    }

    /** A photo from the device's albums as the body image and a camera shot as the icon, both uploaded and carried by the post. */
    @Test
    public void photosFromTheAlbumsAndTheCameraAreUploadedWithThePost() throws IOException {
        signIn();
        byte[] png = photoInTheAlbums();
        openRecognitionForm();
        View form = modal();
        type(form, R.id.txtTitle, "Offsite photos");
        type(form, R.id.txtDescription, "Taylor organised the whole offsite.");
        pickRecipient(form, "tay", "Taylor Brooks");
        pickBodyPhoto(form);

        // A resolver entry is registered for ACTION_IMAGE_CAPTURE so the package manager reports
        // that a camera app exists for that intent.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "CameraActivity";
        shadowOf(a.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        // Tapping the icon area opens the photo picker, and the grid's cell 0 is the camera entry.
        tap(form.findViewById(R.id.photoContainer));
        View picker2 = modal();
        android.widget.GridView grid2 = picker2.findViewById(R.id.gvGallery);
        waitFor("the grid", () -> grid2.getChildCount() > 0);
        grid2.performItemClick(grid2.getChildAt(0), 0, 0);
        idle();
        // Robolectric records the camera intent instead of starting it, so the test acts as the
        // camera app. It writes the file itself and then delivers the result.
        ShadowActivity.IntentForResult shot = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.intent.getAction());
        Uri out = shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The camera app writes the shot where the FileProvider URI points (external-path ".").
        Files.write(new File(Environment.getExternalStorageDirectory(), out.getPath().substring("/external".length())).toPath(), png);
        // This delivers RESULT_OK for the recorded intent. The app reads the shot from the
        // EXTRA_OUTPUT location where the PNG was just written.
        shadowOf(a).receiveResult(shot.intent, Activity.RESULT_OK, null);
        idle();
        // The icon area being shown is the sign that the camera shot was accepted.
        assertTrue(form.findViewById(R.id.photoContainer).isShown());

        tap(tool(form, "Next"));
        View cats = modal();
        checkCategory(cats, "Integrity");
        tap(tool(cats, "Submit"));
        waitFor("the Thank You screen", () -> textContaining(decor(), "was submitted successfully") != null);

        JsonObject post = newPostToReview("dana");
        assertEquals("Offsite photos", str(post, "title"));
        String body = str(post, "bodyImageUrl"), icon = str(post, "imageUrl");
        // Both images must have been uploaded to the server, and neither may keep a device path.
        assertTrue(body, body.startsWith(app.server.baseUrl() + "images/upload-"));
        assertTrue(icon, icon.startsWith(app.server.baseUrl() + "images/upload-"));
        // The body image's bytes must come back unchanged, identical to the generated PNG.
        assertArrayEquals(png, AppHarness.bytes(body));
        // The server records, for each upload, whether the full-size image is kept. It is kept for
        // the body photo but not for the icon.
        assertEquals("the body photo is kept full size", "true", app.server.keepFullSizeImage(body));
        assertEquals("false", app.server.keepFullSizeImage(icon));
    }

    /** "Recognize <Name>" on a direct report's profile opens the form with that person, and the post goes on as a recognition does. */
    @Test
    @Config(qualifiers = "w360dp-h800dp") // a phone's height: on the default 470dp the profile header leaves its lists none
    public void recognizeFromAProfile() throws IOException {
        signIn();
        // Main tab 1 is the user's profile. Its sub-tabs are awaited until there are 4, and the
        // last one lists direct reports.
        selectTab(a.findViewById(R.id.tabs), 1);
        waitFor("the profile's sub-tabs", () -> a.findViewById(R.id.tabsProfile) != null
                && ((TabLayout) a.findViewById(R.id.tabsProfile)).getTabCount() == 4);
        selectTab(a.findViewById(R.id.tabsProfile), 3);
        waitFor("Jordan among the direct reports", () -> text(decor(), "Jordan Lee") != null);
        tap(text(decor(), "Jordan Lee"));
        waitFor("Jordan's profile", () -> text(decor(), "Recognize Jordan") != null);
        tap(text(decor(), "Recognize Jordan"));

        View form = modal();
        // The form opens with the profile's person already chosen as recipient, so no search is
        // needed before Next.
        assertNotNull(text(form, "Jordan Lee"));
        type(form, R.id.txtTitle, "Backend rescue");
        type(form, R.id.txtDescription, "Jordan fixed the sync bug in a day.");
        tap(tool(form, "Next"));
        View cats = modal();
        checkCategory(cats, "Innovation");
        tap(tool(cats, "Submit"));
        waitFor("the Thank You screen", () -> textContaining(decor(), "Your recognition for Jordan Lee was submitted successfully") != null);

        // This reads the recipient's newest notification, which is the recognition notice, and
        // uses its relatedItemId as the post id.
        JsonObject note = notes("jordan").get(0).getAsJsonObject();
        assertEquals("Alex Morgan has recognized you!", str(note, "title"));
        JsonObject post = get("Post/" + str(note, "relatedItemId"), "alex").getAsJsonObject("post");
        assertEquals("Backend rescue", str(post, "title"));
        assertEquals("u2", str(post.getAsJsonArray("recipients").get(0).getAsJsonObject().getAsJsonObject("postRecipient"), "id"));
    }

    /** A shout-out with text, a recipient and a photo from the albums is stored, published and shown in the feed. */
    @Test
    public void shoutOutIsStoredAndShownInTheFeed() throws IOException {
        signIn();
        tapPostIcon();
        tap(text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Post a Shout Out"));
        View form = modal();
        type(form, R.id.txtDescription, "Thanks Casey for testing the release all weekend!");
        // Post is not yet usable because the shout-out has text but no recipient.
        assertNull(tool(form, "Post"));
        // The spinner row under the suggestions picks no one.
        type(form, R.id.txtSearchTerm, "cas");
        AbsListView suggestions = form.findViewById(R.id.itemsListView);
        waitFor("the suggestion Casey Kim", () -> textContaining(suggestions, "Casey Kim") != null);
        // performItemClick with a null view still calls the item listener at the last position.
        // The tag container staying without the name shows that this row adds nobody.
        suggestions.performItemClick(null, suggestions.getCount() - 1, 0);
        assertNull(text(form.findViewById(R.id.tagContainer), "Casey Kim"));
        pickRecipient(form, "cas", "Casey Kim");
        assertNotNull("Post is ready with text, a recipient and their picture", tool(form, "Post"));
        byte[] png = photoInTheAlbums();
        pickBodyPhoto(form);
        tap(tool(form, "Post"));
        waitFor("the Thank You screen", () -> textContaining(decor(), "Your shout out for Casey Kim was submitted successfully.") != null);

        // The newest activity under filter f1 (limit 1) must be the shout-out, made from form
        // "so1".
        JsonObject newest = get("Activity/Filter/f1?offset=0&limit=1", "alex")
                .getAsJsonArray("activities").get(0).getAsJsonObject();
        assertEquals("so1", str(newest, "formId"));
        assertTrue(newest.toString(), newest.toString().contains("Thanks Casey for testing the release all weekend!"));
        // The full-size image served for the shout-out must be byte-identical to the album photo.
        assertArrayEquals(png, AppHarness.bytes(str(newest.getAsJsonObject("media"), "imageUrlFullSize")));

        // The Activity tool switches to the feed, where the new shout-out must appear.
        tap(tool(decor(), "Activity"));
        waitFor("the shout-out in the feed", () -> textContaining(decor(), "Thanks Casey for testing the release all weekend!") != null);
    }

    /** The returned-post notification opens the post in edit mode; a changed description resubmits it for review. */
    @Test
    public void returnedRecognitionIsResubmittedForReview() throws IOException {
        signIn();
        // Main tab 2 lists notifications, and it holds a seeded returned-post notice.
        selectTab(a.findViewById(R.id.tabs), 2);
        waitFor("the returned-post notification", () -> text(decor(), "Dana Fischer returned your recognition") != null);
        tap(text(decor(), "Dana Fischer returned your recognition"));
        // The wait covers the modal, its "Edit Post" title and the loaded description, because the
        // form fills in after the post is fetched.
        waitFor("the post in the edit form", () -> modal() != null && text(modal(), "Edit Post") != null
                && "Taylor gave a great demo.".equals(edit(modal(), R.id.txtDescription).getText().toString()));
        View form = modal();
        assertEquals("Thanks for the demo", edit(form, R.id.txtTitle).getText().toString());
        assertNotNull(text(form, "Taylor Brooks"));
        type(form, R.id.txtDescription, "Taylor gave a great demo of the new sign-in flow.");
        tap(tool(form, "Next"));
        View cats = modal();
        // When editing, the category screen is titled "Edit Categories", and the existing
        // categories allow Submit without any new checks.
        assertNotNull(text(cats, "Edit Categories"));
        tap(tool(cats, "Submit"));
        waitFor("the Thank You screen", () -> text(decor(), "Thank You") != null);

        JsonObject post = newPostToReview("dana");
        // The resubmission updates the seeded post 117 in place rather than creating a new one,
        // and its recipient is back at status 0.
        assertEquals("117", str(post, "id"));
        assertEquals("Taylor gave a great demo of the new sign-in flow.", str(post, "description"));
        assertEquals(0, post.getAsJsonArray("recipients").get(0).getAsJsonObject().get("status").getAsInt());
    }

    // ---- helpers ----

    private int notesBefore;

    private void signIn() throws IOException {
        // Camera and storage permissions are granted up front, so the photo flows never stop at a
        // permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        a = app.signIn("alex", "AlexPass1!");
        // The app must have loaded its form settings before the Post icon is tapped, because those
        // settings decide between the sheet and the form.
        waitFor("the forms after sign-in", () -> BIUtil.get(a).getFormSettings() != null);
        notesBefore = notes("dana").size();
    }

    private void openRecognitionForm() {
        tapPostIcon();
        tap(text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Post a Recognition"));
    }

    private void tapPostIcon() {
        ViewGroup right = a.getSupportActionBar().getCustomView().findViewById(R.id.rightToolbar);
        // The Post icon is the last child of the custom toolbar's right-hand group.
        tap(right.getChildAt(right.getChildCount() - 1));
    }

    /** The view of the modal on top. */
    private View modal() {
        ViewGroup top = a.findViewById(R.id.topFragmentContainer);
        // Modals stack in topFragmentContainer, so the last child is the one on top. With no
        // child, the result is null.
        return top.getChildCount() == 0 ? null : top.getChildAt(top.getChildCount() - 1);
    }

    private View decor() {
        return a.getWindow().getDecorView();
    }

    private static void selectTab(TabLayout tabs, int i) {
        tabs.getTabAt(i).select();
        idle();
    }

    private void pickRecipient(View form, String query, String name) {
        type(form, R.id.txtSearchTerm, query);
        AbsListView list = form.findViewById(R.id.itemsListView);
        waitFor("the suggestion " + name, () -> textContaining(list, name) != null);
        View row = textContaining(list, name);
        while (row.getParent() != list) row = (View) row.getParent();
        list.performItemClick(row, list.getPositionForView(row), 0);
        idle();
        // A picked person leaves the suggestions and shows as a tag in tagContainer.
        assertNull(textContaining(list, name));
        assertNotNull(text(form.findViewById(R.id.tagContainer), name));
    }

    /** Puts a photo into the device's MediaStore, in the "Camera" album, and gives its bytes. */
    private byte[] photoInTheAlbums() throws IOException {
        byte[] png = png();
        // The file goes in the app's external files dir, and its absolute path is stored as DATA
        // so the app can open it. The provider is registered under the MediaStore authority, so
        // the app's queries reach it.
        File photo = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "beach.png");
        Files.write(photo.toPath(), png);
        Robolectric.setupContentProvider(MediaStoreImages.class, MediaStore.AUTHORITY);
        ContentValues v = new ContentValues();
        v.put(MediaStore.Images.Media.BUCKET_ID, "1");
        v.put(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, "Camera");
        v.put(MediaStore.Images.Media.DATA, photo.getAbsolutePath());
        assertNotNull(a.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v));
        return png;
    }

    /** The add-photo control, the album's photo (the grid's first cell is the camera), Done. */
    private void pickBodyPhoto(View form) {
        tap(form.findViewById(R.id.btnAddBodyPhoto));
        View picker = modal();
        android.widget.GridView grid = picker.findViewById(R.id.gvGallery);
        // The grid must hold 2 cells: the camera entry and the one album photo. The photo is at
        // position 1, and its id is 1 because it is the first row inserted.
        waitFor("the album's photo in the grid", () -> grid.getAdapter().getCount() == 2 && grid.getChildCount() == 2);
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        tap(tool(picker, "Done"));
        assertTrue(form.findViewById(R.id.bodyPhotoContainer).isShown());
    }

    private static void checkCategory(View cats, String name) {
        waitFor("the category " + name, () -> text(cats, name) != null);
        View row = text(cats, name);
        while (row.findViewById(R.id.checkbox) == null) row = (View) row.getParent();
        row.findViewById(R.id.checkbox).performClick();
        idle();
    }

    private static EditText edit(View root, int id) {
        // The search is breadth-first. A missing field fails the test with its id instead of
        // returning null.
        for (View v : all(root)) if (v.getId() == id && v instanceof EditText) return (EditText) v;
        throw new AssertionError("no field " + id);
    }

    private static void type(View root, int id, String s) {
        edit(root, id).setText(s);
        idle();
    }

    /** The shown toolbar tool with this label, or null when it is missing or disabled (takes no taps). */
    private static View tool(View root, String label) {
        // This finds the shown label by its text, then returns its first ancestor that has click
        // listeners. If no ancestor has one, the result is null, so a disabled tool reads as
        // missing.
        for (View v : all(root))
            if (v.getId() == R.id.btnText && v.isShown() && label.equals(((TextView) v).getText().toString())) {
                // The climb stops at the root, whose parent is not a View.
                for (View p = v; p != null; p = p.getParent() instanceof View ? (View) p.getParent() : null)
                    if (p.hasOnClickListeners()) return p;
                return null;
            }
        return null;
    }

    private static void tap(View v) {
        assertNotNull("nothing to tap", v);
        View p = v;
        while (!p.hasOnClickListeners() && p.getParent() instanceof View) p = (View) p.getParent();
        assertTrue("no tap handler for " + v, p.performClick());
        idle();
    }

    private static TextView text(View root, String s) {
        for (View v : all(root))
            if (v instanceof TextView && v.isShown() && s.equals(((TextView) v).getText().toString())) return (TextView) v;
        return null;
    }

    private static TextView textContaining(View root, String s) {
        for (View v : all(root))
            if (v instanceof TextView && v.isShown() && ((TextView) v).getText().toString().contains(s)) return (TextView) v;
        return null;
    }

    /**
     * Breadth-first collection: the list grows while it is read, so an index loop is used instead
     * of an iterator, which would throw once elements are added.
     */
    private static List<View> all(View root) {
        List<View> out = new ArrayList<>();
        if (root == null) return out;
        out.add(root);
        for (int i = 0; i < out.size(); i++)
            if (out.get(i) instanceof ViewGroup) {
                ViewGroup g = (ViewGroup) out.get(i);
                for (int j = 0; j < g.getChildCount(); j++) out.add(g.getChildAt(j));
            }
        return out;
    }

    /** Runs the main looper, with its clock, so posted work, layout passes and server answers are handled. */
    private static void idle() {
        // Each step moves the looper's clock 20 ms, which also lets delayed runnables run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    private static void waitFor(String what, BooleanSupplier condition) {
        // The harness's wait is given this idle as its step, so each poll advances the main
        // looper.
        AppHarness.waitFor(what, PostingTest::idle, condition);
    }

    // ---- the server, asked over HTTP ----

    private JsonArray notes(String user) throws IOException {
        return get("Notifications?offset=0&limit=50", user).getAsJsonArray("notifications");
    }

    /** The post of the newest review notification the reviewer got since sign-in. */
    private JsonObject newPostToReview(String reviewer) throws IOException {
        // Notifications come newest first. Exactly one must be new since signIn, and it must be of
        // type 0.
        JsonArray n = notes(reviewer);
        assertEquals(notesBefore + 1, n.size());
        JsonObject note = n.get(0).getAsJsonObject();
        assertEquals(0, note.get("type").getAsInt());
        return get("Post/" + str(note, "relatedItemId"), "alex").getAsJsonObject("post");
    }

    /** Asks the server as the seeded user (password: Alex -> AlexPass1!). */
    private JsonObject get(String path, String user) {
        // The login's first letter is upper-cased and "Pass1!" is appended, so the login "x" gives
        // "XPass1!".
        String pw = Character.toUpperCase(user.charAt(0)) + user.substring(1) + "Pass1!";
        return app.http("GET", "v2/" + path, app.token(user, pw), null);
    }

    private static JsonObject json(String s) {
        return new Gson().fromJson(s, JsonObject.class);
    }

    private static String str(JsonObject o, String key) {
        // This returns null both for a missing key and for an explicit JSON null.
        return o.get(key) == null || o.get(key).isJsonNull() ? null : o.get(key).getAsString();
    }

    private static byte[] png() throws IOException {
        // This builds a 40×30 RGB image, where red is x*6 and blue is y*8. For example, pixel (10,
        // 5) is 60<<16 | 40. Every value stays below 256, so no channel overflows into the next.
        BufferedImage img = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 40; x++) for (int y = 0; y < 30; y++) img.setRGB(x, y, x * 6 << 16 | y * 8);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    /** The device's image store in tests: the rows put in through ContentResolver.insert, answered to queries. */
    public static class MediaStoreImages extends ContentProvider {
        private final List<ContentValues> rows = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            ContentValues row = new ContentValues(values);
            // _ID and DATE_ADDED both count from 1. The first row gets 1 for each, and the
            // returned URI ends in "/1".
            row.put(MediaStore.Images.Media._ID, rows.size() + 1);
            row.put(MediaStore.Images.Media.DATE_ADDED, rows.size() + 1);
            rows.add(row);
            return Uri.withAppendedPath(uri, String.valueOf(rows.size()));
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Every row is returned whatever the selection, arguments or sort order. A projected
            // column that a row lacks comes back null.
            MatrixCursor c = new MatrixCursor(projection);
            for (ContentValues row : rows) {
                Object[] values = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) values[i] = row.get(projection[i]);
                c.addRow(values);
            }
            return c;
        }

        @Override
        public String getType(Uri uri) {
            // Every URI reports the same generic image type.
            return "image/*";
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            // Deletes remove nothing and report 0 rows affected.
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            // Updates change nothing and report 0 rows affected.
            return 0;
        }
    }
}
