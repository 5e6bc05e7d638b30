/*
 * Robolectric tests of the feed against a local BackendServer: the first page, pull to refresh,
 * paging to the end, the kill switch, failure without a backend, and how one row is rebound.
 * startWithBackend starts the server before MainActivity, and stopBackend stops it after each
 * test. Helpers read a row's text and visibility, wait for a toast, and fake a pull with a down
 * touch followed by a move.
 */
package com.dorriren.fbapptemplate;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dorriren.fbapptemplate.activities.MainActivity;
import com.dorriren.fbapptemplate.adapters.FeedAdapter;
import com.dorriren.fbapptemplate.model.FeedItem;
import com.facebook.Session;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;

import static com.dorriren.fbapptemplate.TestUtil.*;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class FeedTest {
    /**
     * Application used by the kill switch test; only its guid differs, and the backend answers it
     * with a stop message.
     */
    public static class KilledApp extends FBApplication {
        @Override
        public String getApplicationGuid() {
            return "99999999-9999-9999-9999-999999999999";
        }
    }

    private BackendServer backend;

    @After
    public void stopBackend() {
        // Null when a test ran without a backend, as feedFailureAsksToLogInAndLogsOut does.
        if (backend != null) {
            backend.stop();
        }
    }

    private MainActivity startWithBackend() throws Exception {
        backend = startBackend();
        return startMain();
    }

    private static FeedAdapter adapter(MainActivity activity) {
        return (FeedAdapter) feedList(activity).getAdapter();
    }

    private static void waitForToast(String text) throws Exception {
        // Waits until the latest toast has exactly this text; earlier toasts do not count.
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static int shown(View row, int id) {
        return row.findViewById(id).getVisibility();
    }

    private static void pull(ListView list) {
        long t = SystemClock.uptimeMillis();
        // A down at y=10 and then a move to y=310, both at x=50, make a 300 px downward drag that
        // the attacher treats as a pull.
        for (int[] step : new int[][]{{MotionEvent.ACTION_DOWN, 10}, {MotionEvent.ACTION_MOVE, 310}}) {
            MotionEvent event = MotionEvent.obtain(t, t, step[0], 50, step[1], 0);
            list.dispatchTouchEvent(event);
            event.recycle();
        }
    }

    /** The first backend page is shown as 15 rows and the newest post id is stored. */
    @Test
    public void readingTheFeedShowsTheFirstPageAsRows() throws Exception {
        MainActivity activity = startWithBackend();
        ListView list = feedList(activity);
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(15, list.getAdapter().getCount());
        assertEquals("15 items loaded", ShadowToast.getTextOfLatestToast());
        // The stored id is the id of the first, newest item.
        assertEquals("200000000000002_1020", app().getLastPhotoId());
        // Rows are laid out after the adapter fills, so the test waits for a first child.
        waitFor(() -> list.getChildCount() > 0);
        View row = list.getChildAt(0);
        assertEquals("I love funny dogs", text(row, R.id.tv_profile_name));
        assertEquals("Monday mood", text(row, R.id.tv_message));
        assertEquals("152 likes", text(row, R.id.tv_likes));
        // The separator is a no-break space, not a plain space.
        assertTrue(text(row, R.id.tv_comments).contains("Anna:\u00a0So cute!"));
        assertEquals(View.VISIBLE, shown(row, R.id.iv_feed_image));
        ImageView profile = (ImageView) row.findViewById(R.id.iv_profile_image);
        waitFor(() -> profile.getDrawable() != null);
    }

    /** A pull on the list adds only the newest post, missing from it, on top and stores its id. */
    @Test
    public void pullingTheListAddsOnlyUnseenPostsOnTop() throws Exception {
        MainActivity activity = startWithBackend();
        FeedAdapter adapter = adapter(activity);
        FeedItem removed = adapter.getItem(0);
        // Removing the newest row makes that post unseen, so the pull must bring back exactly that
        // one.
        adapter.remove(removed);
        pull(feedList(activity));
        waitForToast("1 items loaded");
        // Back to 15 rows: the 14 kept plus the returned post on top.
        assertEquals(15, adapter.getCount());
        assertEquals(removed._id, adapter.getItem(0)._id);
        assertEquals(removed._id, app().getLastPhotoId());
    }

    /** After a pull with nothing new, scrolling near the end still loads the stored next page, then reports the end. */
    @Test
    public void scrollingNearTheEndLoadsTheNextPageAlsoAfterAPull() throws Exception {
        MainActivity activity = startWithBackend();
        FeedAdapter adapter = adapter(activity);
        pull(feedList(activity));
        // A pull that finds no unseen post adds nothing but must keep the stored next page.
        waitForToast("There is no new items");
        assertEquals(15, adapter.getCount());
        // Selecting row 14 of 15 is close enough to the end to ask for the next page.
        feedList(activity).setSelection(14);
        // Near the end of the 19 rows, the list asks once more and hears the feed has ended.
        waitForToast("You have reached end of feed");
        // The next page has 4 items, giving 19 rows; showedToast checks every toast, not just the
        // latest.
        assertTrue(ShadowToast.showedToast("Next 4 items loaded"));
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.you_have_reached_end_of_photo_feed)));
        for (int i = 0; i < 4; i++) {
            // Appended in order, with ids ending in 1005 for i=0 down to 1002 for i=3.
            assertEquals("200000000000002_100" + (5 - i), adapter.getItem(15 + i)._id);
        }
        assertEquals(19, adapter.getCount());
    }

    /** A killed app guid shows the backend's message and loads nothing. */
    @Test
    @Config(application = FeedTest.KilledApp.class)
    public void killedAppShowsTheBackendMessageAndLoadsNothing() throws Exception {
        backend = startBackend();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitForToast("This version of the app is no longer supported");
        assertEquals(0, adapter(activity).getCount());
        // The list stays hidden when nothing was loaded.
        assertEquals(View.GONE, feedList(activity).getVisibility());
    }

    /** Without a backend the user is asked to log in and the Facebook session is closed. */
    @Test
    public void feedFailureAsksToLogInAndLogsOut() throws Exception {
        // No active session and no backend started, so loading fails.
        Session.setActiveSession(null);
        MainActivity activity = startMain();
        assertEquals(activity.getString(R.string.ERROR_PLEASE_LOG_IN), ShadowToast.getTextOfLatestToast());
        // The session that is active after start ends up closed.
        assertTrue(Session.getActiveSession().isClosed());
        assertEquals(View.GONE, feedList(activity).getVisibility());
    }

    /** A row cuts long statuses, toggles comments per item and shows play and link parts by type. */
    @Test
    public void rowShowsEachItemsOwnTextCommentsAndParts() throws Exception {
        MainActivity activity = startWithBackend();
        ListView list = feedList(activity);
        FeedAdapter adapter = adapter(activity);
        View row = adapter.getView(1, null, list);
        String whole = adapter.getItem(1)._message;
        // A long status is cut to its first 200 characters followed by " ... Read more!".
        assertEquals(whole.substring(0, 200) + " ... Read more!", text(row, R.id.tv_message));
        row.findViewById(R.id.tv_message).performClick();
        // Tapping the message swaps in the whole text.
        assertEquals(whole, text(row, R.id.tv_message));
        assertEquals(View.GONE, shown(row, R.id.tv_comments));
        row.findViewById(R.id.btn_comments).performClick();
        assertEquals(View.VISIBLE, shown(row, R.id.tv_comments));
        assertTrue(text(row, R.id.tv_comments).contains("Carla:\u00a0Good boy Max"));
        // getView reuses the row it is passed rather than inflating a new one.
        assertSame(row, adapter.getView(2, row, list));
        // Item 2 keeps its own hidden comments, although item 1's were opened on this same row.
        assertEquals(View.GONE, shown(row, R.id.tv_comments));
        // Item 2 shows the play button and no link text.
        assertEquals(View.VISIBLE, shown(row, R.id.btn_play));
        assertEquals(View.GONE, shown(row, R.id.tv_link_description));
        adapter.getView(3, row, list);
        assertEquals(View.GONE, shown(row, R.id.btn_play));
        // Item 3 has no comments, so the toggle itself is hidden, and it shows link text.
        assertEquals(View.GONE, shown(row, R.id.btn_comments));
        assertEquals(View.VISIBLE, shown(row, R.id.tv_link_description));
        assertTrue(text(row, R.id.tv_link_description).contains("Ten tricks to teach your dog"));
        adapter.getView(1, row, list);
        // Rebinding item 1 brings back its opened comments, since that state lives on the item.
        assertEquals(View.VISIBLE, shown(row, R.id.tv_comments));
        assertEquals(View.VISIBLE, shown(row, R.id.btn_comments));
        assertEquals(View.GONE, shown(row, R.id.tv_link_description));
        row.findViewById(R.id.btn_comments).performClick();
        // A second tap closes them again.
        assertEquals(View.GONE, shown(row, R.id.tv_comments));
    }
}
