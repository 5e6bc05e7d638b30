// Stand-in for ActionBar-PullToRefresh (served only at 0.5, which lacks addRefreshableView): a
// downward pull on a view scrolled to its top starts one refresh, and no other starts until
// setRefreshComplete.
package uk.co.senab.actionbarpulltorefresh.library;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

public class PullToRefreshAttacher {
    public interface OnRefreshListener {
        void onRefreshStarted(View view);
    }

    private final int _pullDistance;
    private boolean _refreshing;

    public PullToRefreshAttacher(Activity activity) {
        _pullDistance = ViewConfiguration.get(activity).getScaledTouchSlop() * 4;
    }

    public void addRefreshableView(final View view, final OnRefreshListener listener) {
        // Replaces any touch listener the view had and draws nothing, whereas the real attacher
        // shows a progress header over the action bar.
        view.setOnTouchListener(new View.OnTouchListener() {
            private float _startY = -1;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        _startY = v.canScrollVertically(-1) ? -1 : event.getY();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        if (_startY >= 0 && !_refreshing && event.getY() - _startY >= _pullDistance) {
                            _refreshing = true;
                            _startY = -1;
                            listener.onRefreshStarted(v);
                        }
                        break;
                    default:
                        _startY = -1;
                }
                return false;
            }
        });
    }

    public void setRefreshComplete() {
        _refreshing = false;
    }
}
