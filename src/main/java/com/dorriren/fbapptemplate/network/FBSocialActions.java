/*
 * Runs the Facebook actions on one feed item (like, comment, share, photo upload) and the
 * non-Facebook sharing options for it. Each publishing action first shows progress and checks for
 * an open active session. It then checks that the session holds both publish permissions, and only
 * then opens a text dialog and sends an asynchronous Graph request. With no open session it starts
 * a login and keeps a listener, which sessionStatusCallback runs once to retry the action. With
 * missing permissions it sets a pending flag and asks for them, and FB_session_callback replays
 * the action when the token is updated. Every request ends in getRequestCallBack, which shows a
 * toast, hides progress, detaches FB_session_callback and logs an event.
 */
package com.dorriren.fbapptemplate.network;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.Toast;

import com.facebook.AppEventsLogger;
import com.facebook.FacebookException;
import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.RequestAsyncTask;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.widget.FacebookDialog;
import com.facebook.widget.LoginButton;
import com.facebook.widget.WebDialog;
import com.dorriren.fbapptemplate.FBAppTemplateApplication;
import com.dorriren.fbapptemplate.R;
import com.dorriren.fbapptemplate.activities.MainActivity;
import com.dorriren.fbapptemplate.model.FeedItem;
import com.dorriren.fbapptemplate.util.ShareHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class FBSocialActions
{
	
	/**
	 * Event names that getRequestCallBack passes to the AppEventsLogger once a request finishes.
	 */
	private static String LOG_FB_LIKE = "Like";
	private static String LOG_FB_COMMENT = "Comment";
	private static String LOG_FB_SHARE = "Share";
	private static String LOG_FB_PHOTO_UPLOAD = "Photo upload";
	/**
	 * Both permissions must be granted before like, comment, share or photo upload will post, as
	 * checked by isSubsetOf.
	 */
	private static final List<String> PERMISSIONS = Arrays.asList("publish_actions", "publish_stream");

	/**
	 * Pending flags mark which action was waiting on a permission request, so FB_session_callback
	 * can replay it once the token is updated.
	 */
	private boolean _pendingShareReauthorization = false;
	private boolean _pendingPhotoUploadReauthorization = false;
	private boolean _pendingLikeReauthorization = false;
	private boolean _pendingCommentReauthorization = false;
	/**
	 * Kept so that postPhoto can be replayed with the same arguments after reauthorization.
	 */
	private Uri _photoUploadUri;
	private PhotoUploadCallback _photoUploadCallback;

	private FeedItem _item;
	private MainActivity _activity;
	private Session _session;
	private FBAppTemplateApplication _app;
	private AppEventsLogger _fbLogger;

	/**
	 * Set by showFacebookLogIn and cleared by sessionStatusCallback after a single success or
	 * failure, so each login retries the action once.
	 */
	private FBLoginListener _loginListener;


	/**
	 * Attached to the session only while a permission request is outstanding, and removed again in
	 * the request callback. The checks run in a fixed order (share, like, comment, photo), and one
	 * token update replays only the first pending action found.
	 */
	private Session.StatusCallback FB_session_callback = new Session.StatusCallback()
	{
		@Override
		public void call(Session session, SessionState state, Exception exception)
		{
			if (state.equals(SessionState.OPENED_TOKEN_UPDATED))
			{
				if (_pendingShareReauthorization)
				{
					_pendingShareReauthorization = false;
					share();
				}
				else if(_pendingLikeReauthorization)
				{
					_pendingLikeReauthorization = false;
					like();
				}
				else if(_pendingCommentReauthorization)
				{
					_pendingCommentReauthorization = false;
					comment();
				}
				else if(_pendingPhotoUploadReauthorization)
				{
					_pendingPhotoUploadReauthorization = false;
					postPhoto(_photoUploadUri, _photoUploadCallback);
				}
			}
		}
	};

	public FBSocialActions(MainActivity activity, FeedItem item)
	{
		_item = item;
		_activity = activity;
		_app = (FBAppTemplateApplication) _activity.getApplication();

		_fbLogger = AppEventsLogger.newLogger(_activity);

		// Routes the activity's session status changes into sessionStatusCallback, which is how a
		// login started by showFacebookLogIn reports back here.
		_activity.setFBSessionStatusCallback(new Session.StatusCallback()
		{

			@Override
			public void call(Session session, SessionState state, Exception exception)
			{
				sessionStatusCallback(session, state, exception);

			}
		});

	}

	/**
	 * Checks whether the Facebook app is installed by its package name; a NameNotFoundException
	 * means it is absent.
	 */
	private boolean isFBAppInstalled()
	{
		boolean appExists = false;
		try
		{
			_activity.getPackageManager().getPackageInfo("com.facebook.katana", 0);
			appExists = true;
		}
        catch (PackageManager.NameNotFoundException e)
        {

        }
		return appExists;
	}
	
	/**
	 * Posts a like to "<item id>/likes" with no parameters. The same three-way branch (logged out,
	 * lacking permissions, ready) is used by comment, share and postPhoto.
	 */
	public void like()
	{
		_activity.setProgressVisible(true);
		if (_session == null)
		{
			// The session is cached on first use only; checkFBSession tests the active session,
			// not this cached one.
			_session = Session.getActiveSession();
		}
		if (checkFBSession())
		{
			List<String> permissions = _session.getPermissions();
			// If a permission is missing, nothing is posted now. The pending flag and the callback
			// make FB_session_callback call like() again once the new token arrives.
			if (!isSubsetOf(PERMISSIONS, permissions))
			{
				_pendingLikeReauthorization = true;
				Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest(_activity, PERMISSIONS);
				_session.addCallback(FB_session_callback);
				_session.requestNewPublishPermissions(newPermissionsRequest);
				// Progress is hidden here because the permission prompt runs outside this call,
				// and the retried call will show it again.
				_activity.setProgressVisible(false);
			}
			else
			{
				String graphPath = String.format("%s/likes", _item._id);
				Request request = new Request(_session, graphPath, null, HttpMethod.POST, getRequestCallBack(R.string.LIKE_SUCCESS, LOG_FB_LIKE));
				RequestAsyncTask task = new RequestAsyncTask(request);
				task.execute();
			}
		}
		else
		{
			// If login succeeds, like() runs again from the top and now finds an open session.
			showFacebookLogIn(PERMISSIONS, new FBLoginListener()
			{
				@Override
				public void onLoginSuccess()
				{
					like();
				}
				
				@Override
				public void onLoginFail()
				{
					_activity.setProgressVisible(false);
				}
			});
			_activity.setProgressVisible(false);
		}
	}
	
	/**
	 * Asks for comment text and posts it as "message" to "<item id>/comments".
	 */
	public void comment()
	{
		_activity.setProgressVisible(true);
		if (_session == null)
		{
			_session = Session.getActiveSession();
		}
		if (checkFBSession())
		{
			List<String> permissions = _session.getPermissions();
			if (!isSubsetOf(PERMISSIONS, permissions))
			{
				_pendingCommentReauthorization = true;
				Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest(_activity, PERMISSIONS);
				_session.addCallback(FB_session_callback);
				_session.requestNewPublishPermissions(newPermissionsRequest);
				_activity.setProgressVisible(false);
			}
			else
			{
				getComment(R.string.WRITE_YOUR_COMMENT, new CommentCallback()
				{
					@Override
					public void commentReceived(String message)
					{
						// Covers both a cancelled dialog (null) and an empty entry; in either case
						// nothing is posted.
						if (TextUtils.isEmpty(message))
						{
							_activity.setProgressVisible(false);
						}
						else
						{
							Bundle postParams = new Bundle();
							postParams.putString("message", message);

							String graphPath = String.format("%s/comments", _item._id);
							Request request = new Request(_session, graphPath, postParams, HttpMethod.POST, getRequestCallBack(R.string.COMMENT_SUCCESS, LOG_FB_COMMENT));

							RequestAsyncTask task = new RequestAsyncTask(request);
							task.execute();
						}
					}
				});
			}
		}
		else
		{
			showFacebookLogIn(PERMISSIONS, new FBLoginListener()
			{
				@Override
				public void onLoginSuccess()
				{
					comment();
				}
				
				@Override
				public void onLoginFail()
				{
					_activity.setProgressVisible(false);
				}
			});

			_activity.setProgressVisible(false);
		}
	}
	
	/**
	 * When the Facebook app is installed, it handles the share through its own dialog and the
	 * session and permission checks below are skipped. Otherwise a link post is made to "me/feed".
	 */
	public void share()
	{
		if(isFBAppInstalled())
		{
			shareWithFBApp();
		}
		else
		{
			_activity.setProgressVisible(true);
			if (_session == null)
			{
				_session = Session.getActiveSession();
			}
			if (checkFBSession())
			{
				List<String> permissions = _session.getPermissions();
				if (!isSubsetOf(PERMISSIONS, permissions))
				{
					_pendingShareReauthorization = true;
					Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest(_activity, PERMISSIONS);
					_session.addCallback(FB_session_callback);
					_session.requestNewPublishPermissions(newPermissionsRequest);
					_activity.setProgressVisible(false);
				}
				else
				{
					getComment(R.string.WRITE_SOMETHING, new CommentCallback()
					{
						@Override
						public void commentReceived(String comment)
						{
							// Only a cancel (null) stops the share; an empty text is still posted,
							// with the link and the item message as caption and description.
							if (comment == null)
							{
								_activity.setProgressVisible(false);
							}
							else
							{
								Bundle postParams = new Bundle();
								postParams.putString("name", _activity.getString(R.string.app_name));
								postParams.putString("caption", _item._message);
								postParams.putString("description", _item._message);
								postParams.putString("message", comment);
								postParams.putString("link", _item._itemLink);

								Request request = new Request(_session, "me/feed", postParams, HttpMethod.POST, getRequestCallBack(R.string.SHARE_SUCCESS, LOG_FB_SHARE));

								RequestAsyncTask task = new RequestAsyncTask(request);
								task.execute();
							}
						}
					});
				}
			}
			else
			{
				showFacebookLogIn(PERMISSIONS, new FBLoginListener()
				{
					@Override
					public void onLoginSuccess()
					{
						share();
					}
					
					@Override
					public void onLoginFail()
					{
						_activity.setProgressVisible(false);
					}
				});

				_activity.setProgressVisible(false);
			}
		}
	}
	
	/**
	 * Opens the web feed dialog for the item link. Progress is hidden when the dialog completes,
	 * whatever the result or error.
	 */
	public void shareWithFeedDialog()
	{
		_activity.setProgressVisible(true);

		Bundle postParams = new Bundle();
		postParams.putString("name", _activity.getString(R.string.app_name));  
		postParams.putString("link", _item._itemLink);
		
		WebDialog feedDialog = (new WebDialog.FeedDialogBuilder(_activity, Session.getActiveSession(), postParams)).setOnCompleteListener(new WebDialog.OnCompleteListener()
		{
			@Override
			public void onComplete(Bundle values, FacebookException error)
			{
				_activity.setProgressVisible(false);
			}
		}).build();
		
		feedDialog.show();
	}

	/**
	 * Hands the link to the Facebook app's share dialog, so there is no progress, session check or
	 * result toast on this path.
	 */
	private void shareWithFBApp()
	{
		FacebookDialog shareDialog = new FacebookDialog.ShareDialogBuilder(_activity)
		.setLink(_item._itemLink)
		.build();
		shareDialog.present();	
	}
	
	
	/**
	 * Any failure to start an activity for the send intent, such as no matching app, ends in a
	 * short toast.
	 */
	public void shareByEmail()
	{
		try
		{
			Intent emailIntent = new Intent(Intent.ACTION_SEND);
			emailIntent.setType("text/plain");
			emailIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
			emailIntent.putExtra(Intent.EXTRA_SUBJECT, "");
			emailIntent.putExtra(Intent.EXTRA_TEXT, getEmailBody(_item));
			emailIntent.putExtra("_item", _item);
			_activity.startActivity(emailIntent);
		}
		catch (Exception e)
		{
			Toast.makeText(_activity, "Application not found", Toast.LENGTH_SHORT).show();
		}
	}

	public void shareViaChooser()
	{
		// Sends the same text as the email body to a chooser; if Facebook is picked, the post goes
		// through share().
		new ShareHelper(_activity, "", getEmailBody(_item), new ShareHelper.FBIntentListener() {

			@Override
			public void onFBShareSelected() {
				share();
			}
		}).share();
	}
	
	protected String getEmailBody(FeedItem item)
	{
		StringBuilder sb = new StringBuilder();
		sb.append("\n");
		if (item._type.equals("photo"))
		{
			sb.append(item._itemLink);
		}
		else
		{
			sb.append("http://www.facebook.com/").append(item._id);
		}

		return sb.toString();
	}
	
	/**
	 * Uploads a local photo with a caption to the app's Facebook page. The URI and callback are
	 * stored first so that a permission replay from FB_session_callback can reuse them.
	 */
	public void postPhoto(final Uri photoUri, final PhotoUploadCallback photoCallback)
	{
		_activity.setProgressVisible(true);
		_photoUploadUri = photoUri;
		_photoUploadCallback = photoCallback;
		if (_session == null)
		{
			_session = Session.getActiveSession();
		}
		if (checkFBSession())
		{
			List<String> permissions = _session.getPermissions();
			if (!isSubsetOf(PERMISSIONS, permissions))
			{
				_pendingPhotoUploadReauthorization = true;
				Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest(_activity, PERMISSIONS);
				_session.addCallback(FB_session_callback);
				_session.requestNewPublishPermissions(newPermissionsRequest);
				_activity.setProgressVisible(false);
			}
			else
			{
				getComment(R.string.WRITE_YOUR_COMMENT, new CommentCallback()
				{
					@Override
					public void commentReceived(String message)
					{
						if (TextUtils.isEmpty(message))
						{
							_activity.setProgressVisible(false);
						}
						else
						{
							try
							{
								// Only the URI's path is used, read as a file path. A path with no
								// file behind it fails when the file is opened and is reported in
								// the catch below.
								String photoUriString = photoUri.getPath();
								File file = new File(photoUriString);

								// The request goes to the page ID from the application rather than
								// to the user's feed. The photo callback is passed on so it runs
								// after a successful upload.
								Request request = getUploadPhotoRequestToPage(_app.getFBPageID(), _session, message, file, getRequestCallBack(R.string.PHOTO_UPLOAD_SUCCESS, photoCallback, LOG_FB_PHOTO_UPLOAD));

								RequestAsyncTask task = new RequestAsyncTask(request);
								task.execute();
							}
							catch (FileNotFoundException e)
							{
								Toast.makeText(_activity, "Can not find photo for upload.", Toast.LENGTH_SHORT).show();
								_activity.setProgressVisible(false);
							}
						}
					}
				});
			}
		}
		else
		{
			showFacebookLogIn(PERMISSIONS, new FBLoginListener()
			{
				@Override
				public void onLoginSuccess()
				{
					postPhoto(photoUri, photoCallback);
				}
				
				@Override
				public void onLoginFail()
				{
					_activity.setProgressVisible(false);
				}
			});
			_activity.setProgressVisible(false);
		}
	}
	
	/**
	 * True when every element of subset is in superset, and so also true for an empty subset.
	 */
	private boolean isSubsetOf(Collection<String> subset, Collection<String> superset)
	{
		for (String string : subset)
		{
			if (!superset.contains(string))
			{
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Shows a dialog with one text field and reports the result through the callback exactly once:
	 * the text (possibly empty) on Ok, or null on cancel.
	 */
	private void getComment(int titleResId, final CommentCallback callback)
	{
		AlertDialog.Builder alert = new AlertDialog.Builder(_activity);
		alert.setTitle(titleResId);
		final EditText input = new EditText(_activity);

		alert.setView(input);

		alert.setPositiveButton("Ok", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{
				String value = input.getText().toString();
				if (value == null)
				{
					value = "";
				}
				callback.commentReceived(value);
			}
		});

		// A null comment signals that the dialog was cancelled, by its button, the back key or a
		// tap outside
		alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{
				callback.commentReceived(null);
			}
		});
		alert.setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			public void onCancel(DialogInterface dialog)
			{
				callback.commentReceived(null);
			}
		});

		alert.show();
	}

	private interface CommentCallback
	{
		void commentReceived(String message);
	}
	
	/**
	 * Opens the file read-only and sends its descriptor as "picture" along with "message" to
	 * "<page id>/photos". FileNotFoundException is thrown when the file can't be opened, before
	 * any request exists.
	 */
	public static Request getUploadPhotoRequestToPage(String fbPageId, Session session, String message, File file, Request.Callback callback) throws FileNotFoundException
	{
		ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);

		Bundle parameters = new Bundle(2);
		parameters.putParcelable("picture", descriptor);
		parameters.putString("message", message);

		return new Request(session, fbPageId + "/photos", parameters, HttpMethod.POST, callback);
	}

	private Request.Callback getRequestCallBack(int successStringId, String eventName)
	{
		return getRequestCallBack(successStringId, null, eventName);
	}

	/**
	 * Shared completion handler: it shows an error or success toast, detaches the reauthorization
	 * callback, hides progress, then runs the photo callback if there is one and logs the event.
	 */
	private Request.Callback getRequestCallBack(final int successStringId, final PhotoUploadCallback photoCallback, final String eventName)
	{

		return new Request.Callback()
		{
			@Override
			public void onCompleted(Response response)
			{
				FacebookRequestError error = response.getError();
				if (error != null)
				{
					// The generic text stays in place if reading the error message throws.
					String errorMessage = "Error occured";
					try
					{
						errorMessage = "Error occured: " + error.getErrorMessage();
					}
					catch (Exception e)
					{
					}
					Toast.makeText(_activity.getApplicationContext(), errorMessage, Toast.LENGTH_SHORT).show();
				}
				else
				{
					Toast.makeText(_activity.getApplicationContext(), _activity.getString(successStringId), Toast.LENGTH_LONG).show();
				}

				// Detaching here means a later token update no longer replays actions through this
				// object.
				_session.removeCallback(FB_session_callback);
				_activity.setProgressVisible(false);

				// The photo callback runs after a success only; the event is logged in both cases.
				if (error == null && photoCallback != null)
				{
					photoCallback.onPhotoUploaded();
				}

				_fbLogger.logEvent(eventName);
			}
		};
	}

	/**
	 * Stores the listener and clicks a newly built LoginButton to start the login. The result
	 * comes back through sessionStatusCallback, not through a return value.
	 */
	private void showFacebookLogIn(List<String> publishPermissions, FBLoginListener loginListener)
	{
		_loginListener = loginListener;

		LoginButton authButton = new LoginButton(_activity);

		authButton.performClick();
	}

	/**
	 * When the session is open, it is cached and the waiting action is retried. When the session
	 * is not open and an exception was given, the listener is told the login failed. Any other
	 * state leaves the listener in place.
	 */
	protected void sessionStatusCallback(Session session, SessionState state, Exception exception)
	{
		if (state.isOpened())
		{
			_session = session;

			if (_loginListener != null)
			{
				_loginListener.onLoginSuccess();
				_loginListener = null;
			}

		}
		else if (exception != null)
		{
			if (_loginListener != null)
			{
				_loginListener.onLoginFail();
				_loginListener = null;
			}
		}
	}

	/**
	 * True only when an active session exists and is open.
	 */
	private boolean checkFBSession()
	{
		boolean fbLoggedIn = false;
		Session session = Session.getActiveSession();
		if (session != null && session.isOpened())
		{
			fbLoggedIn = true;
		}
		return fbLoggedIn;
	}

	public interface PhotoUploadCallback
	{
		void onPhotoUploaded();
	}

	public interface FBLoginListener
	{
		void onLoginSuccess();

		void onLoginFail();
	}


}
