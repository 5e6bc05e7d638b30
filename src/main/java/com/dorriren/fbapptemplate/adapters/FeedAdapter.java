/*
 * Holds the feed items shown in the feed list and fills them from FBFeedGetter, starting a first
 * load in the constructor. loadFeed(false) refreshes and loadFeed(true) fetches the next page.
 * Each result is handled on the UI thread: it is merged into the adapter, announced with a toast,
 * and then reported to the Listener. A refresh into a non-empty adapter drops items whose _id is
 * already present and puts the rest on top; other loads append the items as given.
 */
package com.dorriren.fbapptemplate.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import com.dorriren.fbapptemplate.R;
import com.dorriren.fbapptemplate.model.FeedItem;
import com.dorriren.fbapptemplate.network.FBFeedGetter;
import com.dorriren.fbapptemplate.view.FeedView;

import java.util.List;

/**
 * Our feed fb photo adapter. Loads initial items from fb using {@link FeedAdapter#loadFeed(boolean)}
 * 
 */
public class FeedAdapter extends ArrayAdapter<FeedItem> {

   private LayoutInflater _inflater;
   private Listener _listener;
   private Activity _activity;
   private FBFeedGetter _feedGetter;

   /**
    * Called on the UI thread after the adapter has been updated; onFeedError fires when the getter
    * hands back a null feed.
    */
   public interface Listener {
      public void onFeedSuccess(boolean isNext);
      public void onFeedError();
   }

   public FeedAdapter(Activity activity, Listener listener) {
      // This row resource is not used for drawing, because getView is overridden to inflate
      // FeedView rows.
      super(activity, android.R.layout.simple_list_item_2);
      _inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      _activity = activity;
      _listener = listener;
      _feedGetter = new FBFeedGetter(activity);
      // Loading starts during construction, so the listener can be called soon after the adapter
      // is created.
      loadFeed(false);
   }

   public void loadFeed(final boolean loadNext) {
      _feedGetter.getFeed(loadNext, false, new FBFeedGetter.Listener() {

         @Override
         public void onFeedGet(final List<FeedItem> feed) {
            if (feed != null) {
               // Adapter changes and toasts are posted to the UI thread, because the getter's
               // callback may arrive on another thread.
               _activity.runOnUiThread(new Runnable() {

                  @Override
                  public void run() {
                     // size counts the items actually added and drives the toast text; on a
                     // refresh it is also the insert position. Example: adapter [C, D] and feed
                     // [A, B, C] give [A, B, C, D] with size 2.
                     int size = 0;
                     // on refresh, skip items that are already in the adapter and put the new
                     // ones on top, newest first, as the feed gives them
                     if (getCount() > 0 && !loadNext) {
                        for (FeedItem item : feed) {
                           if (!isItemAlreadyInAdapter(item)) {
                              insert(item, size);
                              ++size;
                           }
                        }
                     } else {
                        // First load or next page: every item is appended with no duplicate check.
                        for (FeedItem item : feed) {
                           add(item);
                           ++size;
                        }
                     }

                     // Zero added means the end of the feed on a next load, or nothing new on a
                     // refresh.
                     if (size > 0) {
                        if (loadNext) {
                           Toast.makeText(_activity,
                                          String.format("Next %s items loaded", size),
                                          Toast.LENGTH_SHORT).show();
                        } else {
                           Toast.makeText(_activity,
                                          String.format("%s items loaded", size),
                                          Toast.LENGTH_SHORT).show();
                        }
                     } else {
                        if (loadNext) {
                           Toast.makeText(_activity,
                                          "You have reached end of feed", Toast.LENGTH_SHORT)
                              .show();
                        } else {
                           Toast.makeText(_activity,
                                          "There is no new items", Toast.LENGTH_SHORT)
                              .show();
                        }
                     }
                     // The listener is told only after the adapter holds the new items, so it can
                     // read getItem(0).
                     _listener.onFeedSuccess(loadNext);
                  }
               });
            } else {
               _activity.runOnUiThread(new Runnable() {

                  @Override
                  public void run() {
                     _listener.onFeedError();
                  }
               });
            }

         }
      }, !loadNext);

   }

   /**
    * Compares _id against every current item, so a refresh costs feed size times adapter size
    * checks; stored items need a non-null _id, because equals is called on it.
    */
   protected boolean isItemAlreadyInAdapter(FeedItem item) {
      boolean contains = false;
      for (int i = 0; i < getCount(); i++) {
         FeedItem oldItem = getItem(i);
         if (oldItem._id.equals(item._id)) {
            contains = true;
            break;
         }
      }
      return contains;
   }

   @Override
   public View getView(int position, View convertView, ViewGroup parent) {
      FeedView fv;
      // Recycled rows are reused, so the list_fb_feed layout's root must be a FeedView for either
      // cast to hold.
      if (convertView == null) {
         fv = (FeedView) _inflater.inflate(R.layout.list_fb_feed, parent, false);
      } else {
         fv = (FeedView) convertView;
      }
      FeedItem item = getItem(position);
      fv.showFeed(item, position);

      return fv;
   }

}
