/*
 * Home screen that lets the user pick a photo from the gallery or take one with a camera app, then
 * opens the Editor activity with the image Uri in the "image_uri" extra; the shop and settings
 * buttons just start their activities. onClick starts the picker under request code 1 or the
 * camera under code 2, and onActivityResult routes each result. For the camera, tempImageFile is
 * the shared state: createImageFile sets it, openEditorWithTempImage consumes and clears it, and a
 * cancelled capture deletes it. onSaveInstanceState and onCreate carry it across activity
 * re-creation so onResume can still open it.
 */
package com.garveno.smarthdr;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.widget.Toast;

import com.google.ads.consent.ConsentForm;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Import extends BaseActivity implements View.OnClickListener {

    /**
     * Pending camera output file; non-null from createImageFile until the editor is opened for it
     * or the capture is cancelled, and onResume treats a non-null value as a photo waiting to be
     * edited.
     */
    private File tempImageFile = null;
    /**
     * Absolute path of tempImageFile, kept for the media scan in openEditorWithTempImage.
     */
    private String tempImagePath = null;
    private Uri imageUri = null;

    private int pendingCode = 0;

    ConsentForm consentForm = null;

    //====================================================================================
    // Method for forcing a new photo to be visible in the device gallery
    //====================================================================================
    private void scanMediaFile(String path) {
        Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri contentUri = Uri.fromFile(new File(path));
        scanIntent.setData(contentUri);
        sendBroadcast(scanIntent);
    }

    //====================================================================================
    // Gets the album directory inside the public Pictures folder.
    //====================================================================================
    private File getImageDirectory() {
        //================================
        // Create the directory if it doesn't exist
        //================================
        final File imageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), AppUtils.getStringPreference(this, "pref_album_name", getString(R.string.default_album_name)));
        // The album folder sits under the public Pictures folder and is named by "pref_album_name"
        // with the string-resource default; mkdirs also creates missing parents, and null on
        // failure is what callers treat as storage not available.
        if (!imageDir.exists()) {
            AppLogger.logInfo("GetImageDirectory()", "Directory " + imageDir.getAbsolutePath() + " does not exist: trying to create it...");
            if (imageDir.mkdirs() == false) {
                AppLogger.logInfo("SmartHDR.GetImageDirectory()", "cannot create directory " + imageDir.getAbsolutePath());
                return null;
            }
        }

        return imageDir;
    }

    //====================================================================================
    // Method for creating an image temporary file
    //====================================================================================
    private File createImageFile() {
        // The prefix is "JPEG_", then the yyyyMMdd_HHmmss timestamp, then "_"; createTempFile
        // appends a generated number and ".jpg", so two captures in the same second still get
        // distinct names.
        final String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        final String imageFileName = "JPEG_" + timeStamp + "_";
        final File storageDir = getImageDirectory();
        if (storageDir == null) {
            return null;
        }

        try {
            // createTempFile creates the empty file on disk right away, and both fields are set so
            // later steps share it; on IOException neither field is assigned and null is returned.
            tempImageFile = File.createTempFile(imageFileName /* prefix */, ".jpg" /* suffix */, storageDir /* directory */);
            tempImagePath = tempImageFile.getAbsolutePath();
        } catch (IOException e) {
            return null;
        }
        return tempImageFile;
    }

    //====================================================================================
    // Open the captured camera image in the editor.
    //====================================================================================
    void openEditorWithTempImage() {
        // Does nothing when no capture is pending, so whichever of onActivityResult and onResume
        // runs second finds the field already cleared.
        if (tempImageFile != null) {
            imageUri = Uri.fromFile(tempImageFile);
            //========================================================================================================
            // Force the new photo to be visible in the device gallery
            //========================================================================================================
            try {
                // Scan failures are swallowed so a scanner problem does not stop the editor from
                // opening.
                scanMediaFile(tempImagePath);
            } catch (Exception ex) {
            }
            Intent i = new Intent();
            i.putExtra("image_uri", imageUri.toString());
            i.setClass(Import.this, Editor.class);
            startActivity(i);
            // Clearing the field marks the photo as handled, so onResume does not open the editor
            // again and onSaveInstanceState stops saving it.
            tempImageFile = null;
        }
    }

    /**
     * Analytics tracker held by the SmartHDRApp application object; used below to report camera
     * setup failures.
     */
    AnalyticsTracker getAnalytics() {
        return ((SmartHDRApp) getApplication()).getAnalytics();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        AppLogger.logInfo("com.garveno.smarthdr.Import.onActivityResult()", "requestCode " + requestCode + " resultCode " + resultCode);

        //========================================================================================================
        // If we are coming from the Gallery..
        //========================================================================================================
        if (requestCode == 1 && resultCode == RESULT_OK) {
            // With RESULT_OK the returned Intent is expected to be present; the picked item's Uri
            // is in its data field.
            Uri pickedUri = data.getData();
            if (pickedUri == null) {
                InfoDialog.showInfo(Import.this, "No available image file. Please, retry again");
                return;
            } else {
                //================================
                // Check if the image format is supported and eventually convert it
                //================================
                Uri convertedUri = AppUtils.convertToSupportedFormat(Import.this, pickedUri, ImageLib.mimeTypes);
                Intent i = new Intent();
                i.putExtra("image_uri", convertedUri.toString());
                i.setClass(Import.this, Editor.class);
                startActivity(i);
            }
        } else if (requestCode == 2) {
            //========================================================================================================
            // If we are coming from the Camera..
            //========================================================================================================
            if (resultCode == RESULT_OK) {
                openEditorWithTempImage();
            } else {
                // A cancelled or failed capture leaves the empty temp file made by
                // createImageFile; it is deleted and the field cleared so onResume does not open
                // it.
                if (tempImageFile != null) {
                    tempImageFile.delete();
                }
                tempImageFile = null;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();
        if (id == R.id.import_gallery) {
            final String[] mimeTypes = {"image/jpeg", "image/png"};
            Intent galleryIntent = new Intent(Intent.ACTION_PICK);
            galleryIntent.setType("image/*");
            galleryIntent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
            startActivityForResult(galleryIntent, 1);
        } else if (id == R.id.import_camera) {
            //================================
            // Check if there is a Camera App that we can use...
            // If not, just return
            //================================
            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // resolveActivity returns null when no installed app handles image capture; the button
            // then does nothing.
            if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
                //================================
                // Create a temporary file where to put the image
                //================================
                File imageFile = createImageFile();
                // null here means the album directory could not be created or the temp file could
                // not be made.
                if (imageFile != null) {
                    Uri photoURI = null;
                    try {
                        // The authority string must match the FileProvider declared for the app;
                        // getUriForFile throws IllegalArgumentException when the file lies outside
                        // the paths that provider shares, which is why the album name is sent with
                        // the error.
                        photoURI = FileProvider.getUriForFile(this, "com.garveno.smarthdr.fileprovider", imageFile);
                    } catch (IllegalArgumentException e) {
                        InfoDialog.showInfo(Import.this, "Cannot create a temporary file.");
                        String album_name = AppUtils.getStringPreference(Import.this, "pref_album_name", getString(R.string.default_album_name));
                        getAnalytics().logError("ae_err_import_fileprovider", "album_name = " + album_name + " - ex=" + AppUtils.stackTraceToString(e), e);
                        return;
                    }
                    // With EXTRA_OUTPUT the camera app writes the full-size photo to this content
                    // Uri instead of returning a thumbnail in the result.
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                    AppUtils.grantUriPermissionToIntentApps(Import.this, takePictureIntent, photoURI);
                    // The outcome comes back to onActivityResult under request code 2.
                    startActivityForResult(takePictureIntent, 2);
                } else {
                    InfoDialog.showInfo(Import.this, "Cannot access external storage directory.");
                    String album_name = AppUtils.getStringPreference(Import.this, "pref_album_name", getString(R.string.default_album_name));
                    // The album name is logged because the directory that could not be used comes
                    // from that preference.
                    getAnalytics().trackEventWithParams("ae_err_import_camerasetupfile", new ParamMap().with("album_dir", album_name));
                }
            }
        } else if (id == R.id.import_shop) {
            Intent i = new Intent();
            i.setClass(Import.this, ShopActivity.class);
            startActivity(i);
        } else if (id == R.id.import_settings) {
            startActivity(new Intent(getBaseContext(), MyPreferenceActivity.class));
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_import2);

        //========================================================================================================
        // Get storage permissions
        //========================================================================================================
        if (AppUtils.requestStoragePermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE, 2)) {
            return;
        } else {
            String tempImageFileStr = null;
            if (savedInstanceState != null) {
                // The key must match onSaveInstanceState; the File stored as Gson JSON is rebuilt
                // here, restoring a capture that was pending when the system destroyed the
                // activity, such as while another app was in front.
                if ((tempImageFileStr = savedInstanceState.getString("camera_temp_image_file_str", null)) != null) {
                    tempImageFile = new com.google.gson.Gson().fromJson(tempImageFileStr, File.class);
                    tempImagePath = tempImageFile.getAbsolutePath();
                }
            }
        }

        //========================================================================================================
        // Debug: show the display density and size in dp
        //========================================================================================================
        if (BuildConfigUtil.isDebug()) {
            Display display = getWindowManager().getDefaultDisplay();
            DisplayMetrics outMetrics = new DisplayMetrics();
            display.getMetrics(outMetrics);

            float density = getResources().getDisplayMetrics().density;
            // dp is pixels divided by density; for example 1080 px wide at density 3.0 gives 360
            // dp.
            float dpHeight = outMetrics.heightPixels / density;
            float dpWidth = outMetrics.widthPixels / density;

            // Known density buckets get a label; any other dpi value is shown as its raw number.
            switch (getResources().getDisplayMetrics().densityDpi) {
                case DisplayMetrics.DENSITY_LOW:
                    Toast.makeText(this, "ldpi - dpWidth " + dpWidth + "  dpHeight " + dpHeight, Toast.LENGTH_LONG).show();
                    break;
                case DisplayMetrics.DENSITY_MEDIUM:
                    Toast.makeText(this, "mdpi - dpWidth " + dpWidth + "  dpHeight " + dpHeight, Toast.LENGTH_LONG).show();
                    break;
                case DisplayMetrics.DENSITY_HIGH:
                    Toast.makeText(this, "hdpi - dpWidth " + dpWidth + "  dpHeight " + dpHeight, Toast.LENGTH_LONG).show();
                    break;
                case DisplayMetrics.DENSITY_XHIGH:
                    Toast.makeText(this, "xhdpi - dpWidth " + dpWidth + "  dpHeight " + dpHeight, Toast.LENGTH_LONG).show();
                    break;
                case DisplayMetrics.DENSITY_XXHIGH:
                    Toast.makeText(this, "xxdpi - dpWidth " + dpWidth + "  dpHeight " + dpHeight, Toast.LENGTH_LONG).show();
                    break;
                case DisplayMetrics.DENSITY_XXXHIGH:
                    Toast.makeText(this, "xxxdpi - dpWidth " + dpWidth + "  dpHeight " + dpHeight, Toast.LENGTH_LONG).show();
                    break;
                default:
                    Toast.makeText(this, "dpi " + getResources().getDisplayMetrics().densityDpi + " - dpWidth " + dpWidth + "  dpHeight " + dpHeight, Toast.LENGTH_LONG).show();
                    break;
            }
        }
        AppLogger.logInfo("com.garveno.smarthdr.Import.onCreate()", "onCreate()");
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    public void onPostResume() {
        super.onPostResume();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case 2:
                // Request code 2 matches the storage permission request in onCreate; an empty
                // grantResults array, which the system delivers when the request is interrupted,
                // counts as a denial.
                if (grantResults.length <= 0 || grantResults[0] != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                    final Import activity = this;
                    // The dialog is posted to run after this callback returns rather than shown
                    // inside it, and pressing OK finishes the activity.
                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {
                            InfoDialog.showInfoWithListener(activity, "Smart HDR needs permission to read external storage to properly load image file!", new InfoDialog.OnOkListener() {
                                @Override
                                public void onOk() {
                                    activity.finish();
                                }
                            }, false);
                        }
                    });
                }
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Opens the editor for a capture still pending at resume; openEditorWithTempImage clears
        // the field, so this runs once per photo.
        if (tempImageFile != null) {
            openEditorWithTempImage();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        AppLogger.logInfo("com.garveno.smarthdr.Import.onSaveInstanceState()", "");

        // Only a pending capture is saved, serialized with Gson under the key onCreate reads back.
        if (tempImageFile != null) {
            String tempImageFileStr = new com.google.gson.Gson().toJson(tempImageFile);
            outState.putString("camera_temp_image_file_str", tempImageFileStr);
        }
    }
}
