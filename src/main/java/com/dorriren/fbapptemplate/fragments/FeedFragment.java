/*
 * Shows the feed as a list that stays hidden until the first load succeeds. Pull-to-refresh
 * fetches new items, and the next page loads automatically near the end. onActivityCreated wires
 * this up: it hooks refresh to loadFeed(false), creates the FeedAdapter (which starts the first
 * load), and sets a scroll listener that calls loadFeed(true). The adapter's callbacks hide the
 * progress indicator, end the refresh, show the list and store the newest item's id in the
 * application. A failed load logs the user out, and each resume sends a screen view to the
 * analytics tracker.
 */
package com.dorriren.fbapptemplate.fragments;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.Toast;

import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.dorriren.fbapptemplate.FBAppTemplateApplication;
import com.dorriren.fbapptemplate.R;
import com.dorriren.fbapptemplate.activities.MainActivity;
import com.dorriren.fbapptemplate.adapters.FeedAdapter;

import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshAttacher;

public class FeedFragment extends ListFragment {

   private static final String SCREEN_LABEL = "Feed Screen";
   /**
    * Set in onActivityCreated; the adapter callbacks and onResume depend on it and run afterwards.
    */
   private MainActivity _activity;
   private FeedAdapter _adapter;
   private PullToRefreshAttacher _pullToRefreshAttacher;
   private ListView _listView;

   @Override
   public void onActivityCreated(Bundle savedInstanceState) {
      super.onActivityCreated(savedInstanceState);

      // onCreateView has already run here, so _listView is set; the host activity must be a
      // MainActivity.
      _activity = (MainActivity) getActivity();

      _pullToRefreshAttacher = _activity.getPullToRefreshAttacher();

      // Refresh is wired only when the activity supplies an attacher.
      if (_pullToRefreshAttacher != null && _listView != null) {
         _pullToRefreshAttacher.addRefreshableView(_listView, new PullToRefreshAttacher.OnRefreshListener() {

            @Override
            public void onRefreshStarted(View view) {
               _activity.setProgressVisible(true);
               _adapter.loadFeed(false);
            }
         });
      }

      _activity.setProgressVisible(true);
      _adapter = new FeedAdapter(_activity, new FeedAdapter.Listener() {

         @Override
         public void onFeedSuccess(boolean isNext) {
            // The first load also reports isNext as false, so it ends the refresh indicator too.
            if (isNext == false) {
               _pullToRefreshAttacher.setRefreshComplete();
            }
            _listView.setVisibility(View.VISIBLE);
            _activity.setProgressVisible(false);

            // remember the id of the newest photo in the feed
            if (_adapter.getCount() > 0) {
               ((FBAppTemplateApplication) _activity.getApplication())
                     .setLastPhotoId(_adapter.getItem(0)._id);
            }
         }

         @Override
         public void onFeedError() {
            _activity.setProgressVisible(false);
            Toast.makeText(_activity,
                           R.string.ERROR_PLEASE_LOG_IN,
                           Toast.LENGTH_SHORT)
                 .show();
            // Any load error is treated as a lost login.
            _activity.logOut();
         }
      });
      setListAdapter(_adapter);

      // Set only after the adapter exists, because the scroll listener calls loadFeed on it.
      _listView.setOnScrollListener(new EndlessScrollListener());

   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
      _listView = (ListView) inflater.inflate(R.layout.fragment_feed, container, false);
      // Stays hidden until onFeedSuccess shows it, so the list does not appear empty before the
      // first load.
      _listView.setVisibility(View.GONE);
      return _listView;
   }

   @Override
   public void onResume() {
      super.onResume();
      // set screen name in ga
      Tracker gaTracker = ((FBAppTemplateApplication) _activity.getApplication())
            .getGaTracker();
      gaTracker.set(Fields.SCREEN_NAME, SCREEN_LABEL);
      gaTracker.send(MapBuilder
            .createAppView()
            .build());
   }

   /**
    * Starts a next-page load when the user nears the bottom, and allows one such load at a time.
    */
   public class EndlessScrollListener implements AbsListView.OnScrollListener {

      // The minimum amount of items to have below your current scroll position
      // before loading more.
      private int _visibleThreshold = 4;
      // The total number of items in the dataset after the last load
      private int _previousTotal = 0;
      // True if we are still waiting for the last set of data to load
      private boolean _loading = true;

      public EndlessScrollListener() {
      }

      public EndlessScrollListener(int visibleThreshold) {
         this._visibleThreshold = visibleThreshold;
      }

      @Override
      public void onScroll(AbsListView view, int firstVisibleItem,
               int visibleItemCount, int totalItemCount) {
         // If its still loading, we check to see if the dataset count has
         // changed, if so we conclude it has finished loading
         if (_loading) {
            // A growing count ends the wait; the first call with any items clears the initial true
            // value.
            if (totalItemCount > _previousTotal) {
               _loading = false;
               _previousTotal = totalItemCount;
            }
         }
         // Example with the default threshold of 4: 20 items, 6 visible and first visible 10 give
         // 14 <= 14, so a load starts. A list of exactly one item never triggers. If a next load
         // adds nothing, the count does not rise and _loading stays true until some other change,
         // such as a refresh, adds items.
         if (!_loading && totalItemCount != 1
               && (totalItemCount - visibleItemCount) <= (firstVisibleItem + _visibleThreshold)) {
            _activity.setProgressVisible(true);
            _adapter.loadFeed(true);
            _loading = true;
         }
      }

      @Override
      public void onScrollStateChanged(AbsListView view, int scrollState) {
      }
   }

}
