/*
 * Checks the Like, Comment and Share buttons of a feed row with and without an open Facebook
 * session. Without a session each action must start LoginActivity. With one, requests run as
 * AsyncTasks on a PausedExecutorService, so a test decides when they run and can count them. The
 * static helpers take the activity as an argument because SubmitTest reuses them through a static
 * import. setUp and tearDown both close the session, so a session left by one test cannot switch
 * another test onto the logged-in path.
 */
package com.dorriren.fbapptemplate;

import android.app.*;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.*;
import com.dorriren.fbapptemplate.activities.MainActivity;
import com.dorriren.fbapptemplate.model.FeedItem;
import com.dorriren.fbapptemplate.network.FBSocialActions;
import com.facebook.*;
import com.facebook.widget.WebDialog;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.*;
import java.util.Arrays;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SocialActionsTest {
    /**
     * This is the expected shared text for the row at list position 1: a newline followed by that
     * post's Facebook URL.
     */
    private static final String BODY = "\nhttp://www.facebook.com/200000000000002_1019";
    @Rule
    public final TestUtil.Backend backend = new TestUtil.Backend();
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        closeSession();
        activity = TestUtil.startMain();
    }

    @After
    public void tearDown() {
        closeSession();
    }

    /**
     * closeAndClearTokenInformation also drops the cached token, so the next test truly starts
     * logged out. setActiveSession(null) clears the reference even when no session was open.
     */
    static void closeSession() {
        Session session = Session.getActiveSession();
        if (session != null) {
            session.closeAndClearTokenInformation();
        }
        Session.setActiveSession(null);
    }

    /**
     * Opens a session from a made-up token that carries publish permissions, so the actions send
     * requests instead of starting login. The executor override must be in place before an action
     * starts its task, or the task would run unseen.
     */
    static PausedExecutorService openSession(Activity activity) {
        Session.openActiveSessionWithAccessToken(activity, AccessToken.createFromExistingAccessToken("token", null, null,
                AccessTokenSource.TEST_USER, Arrays.asList("publish_actions", "publish_stream")), null);
        PausedExecutorService requests = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(requests);
        return requests;
    }

    static int progress(Activity activity) {
        return activity.findViewById(R.id.progress).getVisibility();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * The latest dialog's title is checked first. A null text presses the negative button; any
     * other text, even an empty one, is typed and then confirmed with the positive button. idle()
     * then runs the work the click posted.
     */
    static void answer(Activity activity, int title, String text) {
        assertEquals(activity.getString(title), shadowOf(dialog()).getTitle());
        if (text != null) {
            ((EditText) shadowOf(dialog()).getView()).setText(text);
        }
        // Whether the negative or the positive button is pressed depends only on whether text is
        // null, not on whether it is empty.
        dialog().getButton(text == null ? Dialog.BUTTON_NEGATIVE : Dialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * runAll returns how many queued tasks it ran, so sent means exactly one request. When a
     * request is sent, the test expects it to fail with an "Error occured" toast. Resetting first
     * keeps an older toast from counting. String.valueOf turns "no toast" into "null", so the
     * check fails instead of throwing. In both cases the progress view must end up hidden.
     */
    static void assertSent(Activity activity, PausedExecutorService requests, boolean sent) {
        ShadowToast.reset();
        assertEquals(sent ? 1 : 0, requests.runAll());
        idle();
        assertEquals(sent, String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Error occured"));
        assertEquals(View.GONE, progress(activity));
    }

    /**
     * Registers two apps that answer ACTION_SEND with text/plain, so Share shows a chooser. The
     * tests rely on item 0 being the mail app and item 1 the Facebook app.
     */
    private void addShareApps() {
        for (String app : new String[] {"com.example.mail", "com.facebook.katana"}) {
            shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"),
                    ShadowResolveInfo.newResolveInfo(app, app, app));
        }
    }

    /**
     * setSelection(1) plus idle() scrolls so that position 1 is the first visible row. getChildAt
     * counts only visible children, so child 0 is that row.
     */
    private void click(int button) {
        ListView list = TestUtil.feedList(activity);
        list.setSelection(1);
        idle();
        list.getChildAt(0).findViewById(button).performClick();
    }

    private void share(int app) {
        click(R.id.btn_share);
        shadowOf(dialog()).clickOnItem(app);
    }

    private Intent assertLoginStarted() {
        Intent login = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        return login;
    }

    /** No session: each action starts Facebook's login; Share offers the text apps first. */
    @Test
    public void likeCommentAndShareWithoutSessionStartFacebookLogin() {
        addShareApps();
        click(R.id.btn_like);
        // A cancelled login result returns the screen to its starting state before the next button
        // is tried.
        shadowOf(activity).receiveResult(assertLoginStarted(), Activity.RESULT_CANCELED, null);
        click(R.id.btn_comment);
        shadowOf(activity).receiveResult(assertLoginStarted(), Activity.RESULT_CANCELED, null);
        // Item 0 sends the text straight to the mail app without login; item 1, the Facebook app,
        // needs a session and so starts login.
        share(0);
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.example.mail", sent.getComponent().getPackageName());
        assertEquals(BODY, sent.getStringExtra(Intent.EXTRA_TEXT));
        share(1);
        assertLoginStarted();
    }

    /** Like sends at once, Comment only a text, Share all but a cancel; a cancel hides the progress. */
    @Test
    public void withSessionRequestsAreSentAndFailuresShown() {
        addShareApps();
        PausedExecutorService requests = openSession(activity);
        // Like sends its request at once, without asking for text.
        click(R.id.btn_like);
        assertSent(activity, requests, true);
        // null cancels and "" is confirmed empty; neither sends anything. Only "Good dog" sends a
        // request.
        for (String text : new String[] {null, "", "Good dog"}) {
            click(R.id.btn_comment);
            answer(activity, R.string.WRITE_YOUR_COMMENT, text);
            assertSent(activity, requests, "Good dog".equals(text));
        }
        click(R.id.btn_comment);
        // Cancelling through the back key, not a button, must also hide the progress view.
        dialog().cancel(); // back key
        idle();
        assertEquals(View.GONE, progress(activity));
        // Unlike Comment, Share sends an empty text; only a cancel keeps it from sending.
        for (String text : new String[] {null, ""}) {
            share(1);
            answer(activity, R.string.WRITE_SOMETHING, text);
            assertSent(activity, requests, text != null);
        }
    }

    /** shareByEmail sends the body or says no app is found; shareWithFeedDialog shows the feed dialog. */
    @Test
    public void emailShareSendsTheBodyAndFeedDialogShareOpensTheDialog() {
        // Builds the actions directly for the item at position 1, so this test needs neither the
        // buttons nor a chooser.
        FBSocialActions actions = new FBSocialActions(activity, (FeedItem) TestUtil.feedList(activity).getItemAtPosition(1));
        actions.shareByEmail();
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals(BODY, sent.getStringExtra(Intent.EXTRA_TEXT));
        // No share apps are registered here, so with this switch on, starting ACTION_SEND finds no
        // activity. shareByEmail must then show a toast instead of crashing.
        shadowOf(activity.getApplication()).checkActivities(true);
        actions.shareByEmail();
        assertEquals("Application not found", ShadowToast.getTextOfLatestToast());
        // The feed dialog needs a session, so one is opened first.
        openSession(activity);
        actions.shareWithFeedDialog();
        Dialog feed = ShadowDialog.getLatestDialog();
        assertTrue(feed instanceof WebDialog);
        // The progress view stays visible while the WebDialog is shown and must be hidden once the
        // dialog is cancelled.
        assertEquals(View.VISIBLE, progress(activity));
        feed.cancel();
        idle();
        assertEquals(View.GONE, progress(activity));
    }
}
