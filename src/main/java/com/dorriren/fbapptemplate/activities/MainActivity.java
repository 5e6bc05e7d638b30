/*
 * Hosts the two tab containers from activity_main and switches between them by toggling
 * visibility. It owns the pull-to-refresh attacher and the progress view, which child views reach
 * through public methods. Facebook session changes reach one fixed callback in UiLifecycleHelper,
 * which forwards them to whichever callback was registered last, or drops them if none was. Every
 * lifecycle method passes through to the helper so the session is restored and saved along with
 * the activity. Analytics tracking starts in onStart and stops in onStop.
 */
package com.dorriren.fbapptemplate.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.google.analytics.tracking.android.EasyTracker;
import com.dorriren.fbapptemplate.R;

import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshAttacher;

/**
 * Holds the feed and the submit screen as two tabs, with a progress indicator. It follows the
 * Facebook session and passes each change to the callback set last.
 */
public class MainActivity extends FragmentActivity {

    private PullToRefreshAttacher _pullToRefreshAttacher;
    private UiLifecycleHelper _uiHelper;
    /**
     * Replaced, not added to, by each setFBSessionStatusCallback; null until a caller registers
     * one.
     */
    private Session.StatusCallback _fbSessionStatusCallback;
    private View _progress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created before the layout attaches the fragments, which ask for it.
        _pullToRefreshAttacher = new PullToRefreshAttacher(this);
        _uiHelper = new UiLifecycleHelper(this, new Session.StatusCallback() {
            @Override
            public void call(Session session, SessionState state, Exception exception) {
                // Read at each change, so a callback registered after onCreate still receives
                // later updates.
                if (_fbSessionStatusCallback != null) {
                    _fbSessionStatusCallback.call(session, state, exception);
                }
            }
        });
        // Given the saved state so that a session held across recreation is restored.
        _uiHelper.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);
        _progress = findViewById(R.id.progress);
        findViewById(R.id.btn_tab_feed).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTab(true);
            }
        });
        findViewById(R.id.btn_tab_submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTab(false);
            }
        });
        // The feed tab is shown at every creation, including after recreation.
        showTab(true);
    }

    private void showTab(boolean feed) {
        findViewById(R.id.tab_feed).setVisibility(feed ? View.VISIBLE : View.GONE);
        // Exactly one container is visible at a time; GONE also removes the hidden one from the
        // layout.
        findViewById(R.id.tab_submit).setVisibility(feed ? View.GONE : View.VISIBLE);
    }

    public PullToRefreshAttacher getPullToRefreshAttacher() {
        return _pullToRefreshAttacher;
    }

    public void setProgressVisible(boolean visible) {
        _progress.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setFBSessionStatusCallback(Session.StatusCallback callback) {
        _fbSessionStatusCallback = callback;
    }

    public void logOut() {
        Session session = Session.getActiveSession();
        if (session != null) {
            // Also clears the cached token, so the next session has to log in again.
            session.closeAndClearTokenInformation();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        EasyTracker.getInstance(this).activityStart(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        _uiHelper.onResume();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Lets the helper finish a Facebook login or dialog that was started from this activity.
        _uiHelper.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        _uiHelper.onSaveInstanceState(outState);
    }

    @Override
    protected void onPause() {
        super.onPause();
        _uiHelper.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        _uiHelper.onStop();
        EasyTracker.getInstance(this).activityStop(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        _uiHelper.onDestroy();
    }
}
