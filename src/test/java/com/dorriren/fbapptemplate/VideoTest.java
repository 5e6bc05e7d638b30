/*
 * Checks that a video row's play button leads to the video playing in a web view. For each post
 * id, the test finds the row whose _id ends with it, clicks its play button and waits for the
 * activity that gets started. The started intent must name VideoViewActivity and carry the source
 * URL under VIDEO_ID. The test then builds that activity from the intent and checks its WebView
 * loaded the URL and that its WebViewClient takes over loading of that URL.
 */
package com.dorriren.fbapptemplate;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.ListView;
import com.dorriren.fbapptemplate.activities.MainActivity;
import com.dorriren.fbapptemplate.activities.VideoViewActivity;
import com.dorriren.fbapptemplate.model.FeedItem;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import static com.dorriren.fbapptemplate.TestUtil.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VideoTest {
    @Rule
    public final TestUtil.Backend backend = new TestUtil.Backend();

    /** Each video row's play opens its backend source in a web view keeping links. */
    @Test
    public void playButtonOfVideoRowsLoadsEachSourceInWebView() throws Exception {
        MainActivity main = startMain();
        ListView list = feedList(main);
        for (String id : new String[]{"1018", "1013"}) {
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                // Matching on the "_" + id suffix picks exactly one row per id, whatever its
                // position in the list.
                if (((FeedItem) list.getAdapter().getItem(i))._id.endsWith("_" + id)) {
                    // A fresh row view from getView lets the play button be pressed even when the
                    // row is off screen.
                    list.getAdapter().getView(i, null, list).findViewById(R.id.btn_play).performClick();
                }
            }
            // The start may come later than the click, so the test waits. peek leaves the intent
            // in place for the get on the next line.
            waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
            Intent started = shadowOf(main).getNextStartedActivity();
            String source = "http://localhost:8087/videos/40000000000" + id + ".mp4";
            assertEquals(VideoViewActivity.class.getName(), started.getComponent().getClassName());
            assertEquals(source, started.getStringExtra(VideoViewActivity.VIDEO_ID));
            WebView web = Robolectric.buildActivity(VideoViewActivity.class, started).setup().get()
                    .findViewById(R.id.web_view);
            assertEquals(source, shadowOf(web).getLastLoadedUrl());
            // A true return tells the WebView not to load the URL itself, so the app's client
            // handles it.
            assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, source));
        }
    }
}
