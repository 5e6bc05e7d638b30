/*
 * Binds one FeedItem to the row's views in showFeed, and wires the row's buttons once in
 * onFinishInflate. The listeners read the current _item, so a row reused for another item acts on
 * that item. Like, comment and share go to FBSocialActions; play asks FBVideoItemRequest for a URL
 * and opens VideoViewActivity. Each image is cleared first, then fetched on a new thread and
 * posted back to the view.
 */
package com.dorriren.fbapptemplate.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorriren.fbapptemplate.R;
import com.dorriren.fbapptemplate.activities.MainActivity;
import com.dorriren.fbapptemplate.activities.VideoViewActivity;
import com.dorriren.fbapptemplate.model.FeedItem;
import com.dorriren.fbapptemplate.network.FBSocialActions;
import com.dorriren.fbapptemplate.network.FBVideoItemRequest;
import com.dorriren.fbapptemplate.network.Network;

/**
 * One row of the feed list (the root of list_fb_feed). Pictures load on their own threads and are
 * set only while the row still shows the item they were loaded for.
 */
public class FeedView extends LinearLayout {

    /**
     * The item now shown; listeners and image callbacks compare against it, which is why showFeed
     * sets it first.
     */
    private FeedItem _item;
    private ImageView _ivProfileImage;
    private ImageView _ivFeedImage;
    private TextView _tvProfileName;
    private TextView _tvMessage;
    private TextView _tvLinkDescription;
    private TextView _tvLikes;
    private TextView _tvComments;
    private View _btnPlay;
    private View _btnComments;

    public FeedView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        _ivProfileImage = (ImageView) findViewById(R.id.iv_profile_image);
        _ivFeedImage = (ImageView) findViewById(R.id.iv_feed_image);
        _tvProfileName = (TextView) findViewById(R.id.tv_profile_name);
        _tvMessage = (TextView) findViewById(R.id.tv_message);
        _tvLinkDescription = (TextView) findViewById(R.id.tv_link_description);
        _tvLikes = (TextView) findViewById(R.id.tv_likes);
        _tvComments = (TextView) findViewById(R.id.tv_comments);
        _btnPlay = findViewById(R.id.btn_play);
        _btnComments = findViewById(R.id.btn_comments);

        // Makes link spans in the description respond to taps.
        _tvLinkDescription.setMovementMethod(LinkMovementMethod.getInstance());
        _tvMessage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A cut status shows its whole message.
                _tvMessage.setText(_item._message);
            }
        });
        _btnComments.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Kept on the item, so a reused row shows the item's own choice.
                _item._commentsVisibility = (_item._commentsVisibility == View.VISIBLE) ? View.GONE : View.VISIBLE;
                _tvComments.setVisibility(_item._commentsVisibility);
            }
        });
        findViewById(R.id.btn_like).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The cast requires the row to sit inside MainActivity.
                new FBSocialActions((MainActivity) getContext(), _item).like();
            }
        });
        findViewById(R.id.btn_comment).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                new FBSocialActions((MainActivity) getContext(), _item).comment();
            }
        });
        findViewById(R.id.btn_share).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                new FBSocialActions((MainActivity) getContext(), _item).shareViaChooser();
            }
        });
        _btnPlay.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                new FBVideoItemRequest(_item, getContext()).getItem(new FBVideoItemRequest.Listener() {
                    @Override
                    public void onVideoUrlGet(String url) {
                        // A null URL starts nothing.
                        if (url != null) {
                            Intent intent = new Intent(getContext(), VideoViewActivity.class);
                            intent.putExtra(VideoViewActivity.VIDEO_ID, url);
                            getContext().startActivity(intent);
                        }
                    }
                });
            }
        });
    }

    public void showFeed(FeedItem item, int position) {
        _item = item;
        _tvProfileName.setText(item._profileName);
        _tvMessage.setText(item.getShortMessage());
        // Set on every bind, since the row may still be clickable from the item it showed before.
        _tvMessage.setClickable(item.isTitleClickable());
        // For example, 152 gives "152 likes".
        _tvLikes.setText(item._likesNo + " likes");
        _tvLinkDescription.setText(item.getFeedDescriptionForLink());
        _tvLinkDescription.setVisibility(item.getFeedDescriptionVisibility());
        _btnPlay.setVisibility(item.getPlayIconVisibility());

        String comments = item.getCommentsString();
        // The comments string is rendered as HTML; the toggle button hides when the string is
        // empty.
        _tvComments.setText(Html.fromHtml(comments));
        _tvComments.setVisibility(item._commentsVisibility);
        _btnComments.setVisibility(TextUtils.isEmpty(comments) ? View.GONE : View.VISIBLE);

        loadImage(_ivProfileImage, item._profileImage);
        loadImage(_ivFeedImage, item.getFeedImage());
    }

    private void loadImage(final ImageView imageView, final String url) {
        // Captured now so the callback can tell whether the row was rebound in the meantime.
        final FeedItem item = _item;
        // Cleared at once so a reused row never shows the previous item's picture while the new
        // one loads.
        imageView.setImageDrawable(null);
        imageView.setVisibility(url == null ? View.GONE : View.VISIBLE);
        if (url == null) {
            return;
        }
        new Thread() {
            @Override
            public void run() {
                final Bitmap bitmap = Network.getBitmapFromUrl(url);
                post(new Runnable() {
                    @Override
                    public void run() {
                        // Runs on the view's thread through post; a null bitmap leaves the image
                        // empty.
                        if (_item == item && bitmap != null) {
                            imageView.setImageBitmap(bitmap);
                        }
                    }
                });
            }
        }.start();
    }
}
