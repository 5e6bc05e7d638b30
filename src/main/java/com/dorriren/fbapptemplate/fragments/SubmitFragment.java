/*
 * Lets the user pick a photo from the gallery or take one with the camera, previews it, and posts
 * it through FBSocialActions when upload is pressed. A camera shot is written to a new file under
 * the public Pictures folder. onActivityResult then tries a series of crop activities, and a
 * returned cropped bitmap overwrites that file. Every successful path ends in onPhotoAcquired,
 * which copies _imageUri into _imageUriForUpload and shows it. Upload reads only
 * _imageUriForUpload and clears it once the post finishes; button presses and resumes are also
 * reported to the analytics tracker.
 */
package com.dorriren.fbapptemplate.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.dorriren.fbapptemplate.FBAppTemplateApplication;
import com.dorriren.fbapptemplate.R;
import com.dorriren.fbapptemplate.activities.MainActivity;
import com.dorriren.fbapptemplate.network.FBSocialActions;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class SubmitFragment extends Fragment {

   /**
    * The current camera file or picked image: written by onCamera and the gallery result, and read
    * by the crop steps and onPhotoAcquired.
    */
   private Uri _imageUri;
   private MainActivity _activity;
   private FBAppTemplateApplication _app;
   private ImageView _ivPhotoForUpload;
   /**
    * Null until a photo is acquired and again after an upload finishes; onUpload will not post
    * while it is null.
    */
   private Uri _imageUriForUpload;
   private static final String TAG = SubmitFragment.class.getSimpleName();

   private static final String SCREEN_LABEL = "Submit Screen";
   private static final String PHOTO_FOLDER_NAME = "ILoveFunnyDogs";
   /**
    * The three request codes differ so that onActivityResult can tell camera, crop and gallery
    * results apart.
    */
   private static final int CAMERA_REQ_CODE = 1001;
   private static final int CAMERA_REQ_CROP_CODE = 1002;
   private static final int SELECT_PHOTO = 1003;

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
      View v = inflater.inflate(R.layout.fragment_submit, container, false);

      // set button listeners
      v.findViewById(R.id.ib_gallery).setOnClickListener(new View.OnClickListener() {

         @Override
         public void onClick(View v) {
            onGallery();
         }
      });
      v.findViewById(R.id.ib_upload).setOnClickListener(new View.OnClickListener() {

         @Override
         public void onClick(View v) {
            onUpload();
         }
      });
      v.findViewById(R.id.ib_camera).setOnClickListener(new View.OnClickListener() {

         @Override
         public void onClick(View v) {
            onCamera();
         }
      });

      _ivPhotoForUpload = (ImageView) v.findViewById(R.id.iv_photo_for_upload);

      return v;
   }

   @Override
   public void onActivityCreated(Bundle savedInstanceState) {
      super.onActivityCreated(savedInstanceState);
      _activity = (MainActivity) getActivity();
      // Kept for analytics; onResume and the button handlers use it, so they rely on this having
      // run.
      _app = (FBAppTemplateApplication) _activity.getApplication();
      // set screen name in ga
      _app.getGaTracker()
          .set(Fields.SCREEN_NAME, SCREEN_LABEL);
   }

   @Override
   public void onResume() {
      super.onResume();
      // set screen name in ga
      Tracker gaTracker = _app.getGaTracker();
      gaTracker.set(Fields.SCREEN_NAME, SCREEN_LABEL);
      gaTracker.send(MapBuilder
            .createAppView()
            .build());
   }

   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent data) {

      if (resultCode == Activity.RESULT_OK) {
         if (requestCode == CAMERA_REQ_CODE) {

            // Tries the known crop activities one after another by explicit component name, using
            // the intent that returns the bitmap in the result.
            Intent intent = getCropIntent(false);

            boolean errorMode = false;
            try {
               intent.setClassName("com.android.camera", "com.android.camera.CropImage");
               startActivityForResult(intent, CAMERA_REQ_CROP_CODE);
            } catch (ActivityNotFoundException e) {
               try {
                  intent.setClassName("com.android.gallery", "com.android.camera.CropImage");
                  startActivityForResult(intent, CAMERA_REQ_CROP_CODE);
               } catch (ActivityNotFoundException e2) {
                  try {
                     intent.setClassName("com.android.gallery3d",
                                         "com.android.gallery3d.app.CropImage");
                     startActivityForResult(intent, CAMERA_REQ_CROP_CODE);
                  } catch (ActivityNotFoundException e3) {
                     // none of the known crop activities found
                     errorMode = true;
                  }
               }
            }

            // The generic intent also sets the image type and asks for no returned bitmap, so its
            // result lands in the no-data case of the crop branch and the camera file is used as
            // it stands.
            if (errorMode) {
               // fall back to a generic crop intent
               intent = getCropIntent(true);

               try {
                  startActivityForResult(intent, CAMERA_REQ_CROP_CODE);
               } catch (ActivityNotFoundException e2) {
                  // crop not supported, use the photo as taken
                  onPhotoAcquired();
               }
            }
         } else if (requestCode == CAMERA_REQ_CROP_CODE) {
            // A returned bitmap replaces the original file at the same path, so _imageUri still
            // points at the photo to upload.
            if (data != null && data.getParcelableExtra("data") != null) {
               // get cropped image
               // Delete the original file
               File f = new File(_imageUri.getPath());
               if (f.exists()) {
                  f.delete();
               }

               Bundle extras = data.getExtras();
               if (extras != null) {
                  Bitmap photo = extras.getParcelable("data");
                  FileOutputStream out = null;

                  try {
                     out = new FileOutputStream(_imageUri.getPath());
                     // Saved as JPEG at quality 90; the crop request asked for 1024 by 1024
                     // output.
                     photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
                     out.flush();
                     out.close();
                     onPhotoAcquired();
                  } catch (FileNotFoundException e) {
                     onErrorTakingPhoto();
                  } catch (IOException e) {
                     // The stream is open at this point, because a failed open throws
                     // FileNotFoundException, which the branch above catches.
                     try {
                        out.close();
                     } catch (IOException e2) {
                     }
                     onErrorTakingPhoto();
                  }
               }
            } else {
               // no cropped bitmap returned, use the photo as taken
               onPhotoAcquired();
            }
         } else if (requestCode == SELECT_PHOTO) {
            // resolve the file path of the picked image
            Uri selectedImage = data.getData();
            // The DATA column holds the file path of the picked item.
            String[] filePathColumn = { MediaStore.MediaColumns.DATA };

            Cursor cursor = getActivity().getContentResolver()
                                         .query(selectedImage,
                                                filePathColumn,
                                                null,
                                                null,
                                                null);
            if (cursor == null) {
               onErrorTakingPhoto();
               return;
            }
            cursor.moveToFirst();

            int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
            String filePath = cursor.getString(columnIndex);
            cursor.close();
            if (filePath == null) {
               // the provider gives no file path, such as for cloud storage
               onErrorTakingPhoto();
               return;
            }
            // A bare path parsed as a Uri has no scheme, and its path is the file path.
            _imageUri = Uri.parse(filePath);

            onPhotoAcquired();
         } else {
            super.onActivityResult(requestCode, resultCode, data);
         }
      } else if (requestCode != SELECT_PHOTO) {
         // only use camera image if was not from select from gallery
         // for canceled image, but image was created anyway (camera dump)
         File f = new File(_imageUri.getPath());
         if (f.exists()) {
            // even if camera was canceled, photo still may be created
            onPhotoAcquired();
         }
      }
   }

   /**
    * Builds a square 1:1 crop request for _imageUri, scaled to 1024 by 1024. With errorMode false
    * it sets only the data and asks for the bitmap back; with true it also sets the image type and
    * asks for no bitmap.
    */
   private Intent getCropIntent(boolean errorMode) {
      Intent intent;
      if (errorMode == false) {
         intent = new Intent("com.android.camera.action.CROP");
         intent.setData(_imageUri);
         intent.putExtra("outputX", 1024);
         intent.putExtra("outputY", 1024);
         intent.putExtra("aspectX", 1);
         intent.putExtra("aspectY", 1);
         intent.putExtra("scale", true);
         intent.putExtra("return-data", true);
      } else {
         intent = new Intent("com.android.camera.action.CROP");
         intent.setDataAndType(_imageUri, "image/*");
         intent.putExtra("outputX", 1024);
         intent.putExtra("outputY", 1024);
         intent.putExtra("aspectX", 1);
         intent.putExtra("aspectY", 1);
         intent.putExtra("scale", true);
         intent.putExtra("return-data", false);
      }
      return intent;
   }

   /**
    * The common end of every successful path: marks the current image for upload and previews it.
    */
   private void onPhotoAcquired() {
      _imageUriForUpload = _imageUri;
      _ivPhotoForUpload.setImageURI(_imageUri);
   }

   protected void onGallery() {
      // track GA event
      _app.gaTrackButtonClick("button_gallery");

      Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
      photoPickerIntent.setType("image/*");
      startActivityForResult(photoPickerIntent, SELECT_PHOTO);
   }

   protected void onUpload() {
      // No photo has been acquired yet, or the last one was already uploaded.
      if (_imageUriForUpload == null) {
         Toast.makeText(_activity,
                        "Please select photo for upload",
                        Toast.LENGTH_SHORT).show();
      } else {
         // track GA event
         _app.gaTrackButtonClick("button_upload");

         // track picture upload in ga
         _app.gaTrackButtonClick2("click picture upload");

         FBSocialActions fbsa = new FBSocialActions(_activity, null);

         fbsa.postPhoto(_imageUriForUpload, new FBSocialActions.PhotoUploadCallback() {

            @Override
            public void onPhotoUploaded() {
               // Clearing the upload uri after a post stops the same photo from being posted
               // twice, and the preview goes back to the placeholder.
               _imageUriForUpload = null;
               _ivPhotoForUpload.setImageResource(R.drawable.dog_camera);
            }
         });
      }
   }

   protected void onCamera() {
      // track GA event
      _app.gaTrackButtonClick("button_camera");

      Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
      // Each capture gets a new file, so earlier shots are not overwritten.
      File photoFile = getOutputMediaFile();
      if (photoFile == null) {
         // the Pictures folder could not be made, as when external storage is unavailable
         onErrorTakingPhoto();
         return;
      }
      _imageUri = Uri.fromFile(photoFile);
      // The camera writes its full output to this file, and the result branches read it from
      // _imageUri.
      intent.putExtra(MediaStore.EXTRA_OUTPUT, _imageUri);
      // The capture result goes to the camera branch, which then tries a crop.
      startActivityForResult(intent, CAMERA_REQ_CODE);
   }

   private void onErrorTakingPhoto() {
      Toast.makeText(_activity, "Error while taking photo", Toast.LENGTH_SHORT).show();
   }

   /** Returns the output file for camera */
   @SuppressLint("SimpleDateFormat")
   public static File getOutputMediaFile() {
      // The folder sits under the shared Pictures directory on external storage and is created on
      // first use.
      File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(
               Environment.DIRECTORY_PICTURES), PHOTO_FOLDER_NAME);

      // Create the storage directory if it does not exist
      File file;
      // Returns null only when the folder is missing and cannot be created, so callers must check
      // for it.
      if (!mediaStorageDir.exists() && !mediaStorageDir.mkdirs()) {
         Log.d(TAG, "failed to create directory");
         file = null;
      } else {
         // Create a media file name
         String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
         // The millisecond clock keeps names apart for shots taken within the same second, giving
         // IMG_ followed by the formatted time, the millis and .jpg.
         long timeNow = System.currentTimeMillis();
         file = new File(mediaStorageDir.getPath() + File.separator +
                         "IMG_" + timeStamp + "_" + timeNow + ".jpg");
      }
      return file;
   }
}
