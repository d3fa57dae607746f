/*
 * Receives an image through its own "image_uri" extra or through a view, edit or send intent,
 * shows it in a crop tool view, and hands the chosen crop and rotation on to the SmartHDR
 * activity. Loading runs from onCreate or onNewIntent when read storage permission is already in
 * place, or from the permission callback after the user grants it. The image URI field is the
 * shared state: the loaders set it, launchSmartHDR passes it on, and onResume closes the editor
 * while it is still null. Pressing continue first goes through the setup activity when setup
 * reports that an update is needed, and that activity's result decides whether processing starts
 * or the editor finishes.
 */
package com.garveno.smarthdr;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class Editor extends BaseActivity implements View.OnClickListener {

    private File imageFile = null;
    private String imagePath = null;
    private Uri imageUri = null;
    private int status = 0;

    /**
     * Reads the URI from a view or edit intent's data, or from a send intent's stream extra, and
     * stores it in imageUri. The result is whatever ImageUtils.verifyUri reports, and a missing or
     * any other action gives false.
     */
    boolean loadFromIntentAction(Intent intent) {
        if( intent==null ) return false;

        String action = intent.getAction();
        if( action==null ) return false;

        if( Intent.ACTION_VIEW.equals(action) || Intent.ACTION_EDIT.equals(action) ) {
            imageUri = intent.getData();
            return ImageUtils.verifyUri(this, imageUri);
        } else if( Intent.ACTION_SEND.equals(action) ) {
            try {imageUri = (Uri)intent.getParcelableExtra(Intent.EXTRA_STREAM);}
            catch (Exception ex) {
                // A stream extra that is not a Uri throws on the cast, so the URI is cleared and
                // false is returned.
                AppLogger.logInfo("CheckIntent()", "Cast exception su getParcelableExtra()");
                imageUri = null;
                return false;
            }
            return ImageUtils.verifyUri(this, imageUri);
        }
        return false;
    }

    void loadBitmapIntoView() {
        // Extras are tried first, then the intent action. The error dialog shows and loading stops
        // only when both fail. Each loader writes imageUri, so the action path overwrites whatever
        // the extras path parsed.
        if( !loadFromIntentExtras(getIntent()) )
            if( !loadFromIntentAction(getIntent()) ) {
                ErrorDialog.showError(this, "Cannot load image", true);
                return;
            }

        if( imageUri != null ) {
            // The URI is replaced by the one convertToSupportedFormat returns, so both the decode
            // and a later SmartHDR launch use the converted URI.
            imageUri = AppUtils.convertToSupportedFormat(this, imageUri, ImageLib.mimeTypes);
            CropToolView v = (CropToolView)findViewById(R.id.crop_tool_view);
            BitmapDrawable cropDrawable = null;
            try {
                InputStream is = getContentResolver().openInputStream(imageUri);
                BitmapFactory.Options options = new BitmapFactory.Options();
                // The first pass decodes only the bounds, filling outWidth and outHeight without
                // allocating pixels.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeStream(is, null, options);
                is.close();
                // Images above one million pixels are decoded at half size on each side. For
                // example, 1200x900 is 1,080,000 pixels, so inSampleSize 2 gives 600x450. Exactly
                // 1000x1000 is not above the limit and stays full size.
                if( options.outWidth*options.outHeight > 1000000 )
                    options.inSampleSize = 2;
                else
                    options.inSampleSize = 1;
                options.inJustDecodeBounds = false;

                // The bounds pass has already consumed the first stream, so a fresh one is opened
                // for the real decode.
                InputStream is2 = getContentResolver()
                        .openInputStream(imageUri);
                Bitmap bitmap = BitmapFactory.decodeStream(is2, null, options);
                is2.close();
                cropDrawable = new BitmapDrawable(getResources(), bitmap);
            } catch (IOException e) {

            }
            // On an IOException the drawable stays null and the crop view is left unchanged.
            if( cropDrawable != null ) {
                v.setVisibility(View.VISIBLE);
                v.setCropDrawable(cropDrawable);
            }
        }
    }

    /**
     * Accepts the "image_uri" string extra, the same key launchSmartHDR sends, parses it into
     * imageUri and returns the verifyUri result. No extras, or no such key, gives false.
     */
    boolean loadFromIntentExtras(Intent intent) {
        if( intent == null ) return false;
        Bundle extras = intent.getExtras();
        if( extras == null ) return false;
        String uri = extras.getString("image_uri");
        if( uri == null ) return false;
        this.imageUri = Uri.parse(uri);
        return ImageUtils.verifyUri(this, this.imageUri);
    }

    void launchSmartHDR() {
        // While the library is still running an effect or exporting, only an info dialog shows and
        // nothing is launched.
        if( ImageLib.IsEffectRunning() || ImageLib.IsExporting() ) {
            InfoDialog.showInfo(this,"Smart HDR is busy processing an image. Please, retry later...");
            return;
        }
        CropToolView v = (CropToolView)findViewById(R.id.crop_tool_view);
        ImageRegion region = new ImageRegion();
        RectF cropRect = new RectF(v.getCropRect());
        // The view's image matrix is copied before being inverted in place, so the view's own
        // matrix is not altered. The inverse maps the on-screen crop rectangle back into drawable
        // pixels.
        Matrix inverseMatrix = new Matrix(v.getImageMatrix());
        inverseMatrix.invert(inverseMatrix);
        inverseMatrix.mapRect(cropRect);
        int w = v.getDrawable().getIntrinsicWidth();
        int h = v.getDrawable().getIntrinsicHeight();
        // Dividing by the drawable size turns the rectangle into fractions of the image. With a
        // 2000x1000 drawable, left 500 and right 1500 become 0.25 and 0.75, and top 250 becomes
        // 0.25.
        cropRect.left /= w;
        cropRect.right /= w;
        cropRect.top /= h;
        cropRect.bottom /= h;
        region.setRect(cropRect);
        region.setOrientation(v.getRotationDegrees());
        // This view stays visible until onResume hides it again.
        findViewById(R.id.going_to_smarthdr).setVisibility(View.VISIBLE);
        Intent intent = new Intent();
        intent.putExtra("image_transformation", region);
        intent.putExtra("image_uri", imageUri.toString());
        intent.setClass(Editor.this, SmartHDR.class);
        grantUriPermission(getPackageName(), imageUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(intent);
    }

    boolean needToInstall() {
        SmartHdrSetup setup = new SmartHdrSetup(this);
        AppLogger.logInfo("com.garveno.smarthdr.Editor.NeedToInstall()", "app version");
        setup.showAppVersion();
        // True when setup reports that an update is needed, in which case onClick opens the setup
        // activity instead of launching directly.
        return setup.needsUpdate();
    }

    void openSetupActivity() {
        Intent intent = new Intent();
        intent.setClass(this, SmartHDRSetupActivity.class);
        // Request code 7 is the one onActivityResult checks to resume after setup.
        startActivityForResult(intent, 7);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        AppLogger.logInfo("com.garveno.smarthdr.Editor.onActivityResult()", "requestCode "+requestCode+" resultCode "+resultCode);
        if( requestCode == 7 ) {
            // A successful setup continues straight into SmartHDR, and any other result closes the
            // editor.
            if( resultCode == RESULT_OK ) {
                launchSmartHDR();
            } else finish();
        }
    }

    @Override
    public void onBackPressed() {
        AppLogger.logInfo("Editor.onBackPressed()","");
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        // The checks are separate ifs rather than an else chain, each matching its own view ids.
        // Each id with the tw suffix triggers the same action as its plain counterpart.
        int viewId = v.getId();

        if( viewId == R.id.continue_to_smarthdr ) {
            if( needToInstall() )
                openSetupActivity();
            else launchSmartHDR();
        }
        if( viewId == R.id.crop || viewId == R.id.crop_tw ) {
            View crop_tools = findViewById(R.id.crop_tool_actions);

            // The crop button toggles the ratio actions between gone and visible.
            if( crop_tools.getVisibility() == View.GONE ) {
                crop_tools.setVisibility(View.VISIBLE);
            } else {
                crop_tools.setVisibility(View.GONE);
            }
        }
        // Rotation goes in 90-degree steps, negative for counterclockwise.
        if( viewId == R.id.rotate_ccw || viewId == R.id.rotate_ccw_tw ) {
            ((CropToolView)findViewById(R.id.crop_tool_view)).rotateBy(-90,true);
        }
        if( viewId == R.id.rotate_cw || viewId == R.id.rotate_cw_tw ) {
            ((CropToolView)findViewById(R.id.crop_tool_view)).rotateBy(90,true);
        }
        if( viewId == R.id.crop_original )
            ((CropToolView)findViewById(R.id.crop_tool_view)).resetCropToImage();
        if( viewId == R.id.crop_3_2 )
            ((CropToolView)findViewById(R.id.crop_tool_view)).applyRatio3To2();
        if( viewId == R.id.crop_5_4 )
            ((CropToolView)findViewById(R.id.crop_tool_view)).applyRatio5To4();
        if( viewId == R.id.crop_square )
            ((CropToolView)findViewById(R.id.crop_tool_view)).applyRatio1To1();
        if( viewId == R.id.crop_landscape )
            ((CropToolView)findViewById(R.id.crop_tool_view)).applyRatio16To9();
        if( viewId == R.id.crop_portrait )
            ((CropToolView)findViewById(R.id.crop_tool_view)).applyRatio9To16();
        if( viewId == R.id.home_button ) {
            onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppLogger.logInfo("com.garveno.smarthdr.Editor.onCreate()","onCreate()");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.editor);

        // the result is not used, so the splash screen branch below never runs
        AppUtils.getBooleanPreference(this, "privacy_accepted", true);

        if( false ) {
            Intent splashIntent = new Intent();
            splashIntent.setClass(this,SplashScreen.class);
            startActivity(splashIntent);
            finish();
            return;
        }

        // When requestStoragePermission returns true, loading is left to
        // onRequestPermissionsResult with request code 0. Otherwise the image loads immediately.
        if( AppUtils.requestStoragePermission(this, Manifest.permission.READ_EXTERNAL_STORAGE,0) ) {
        } else loadBitmapIntoView();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // loadBitmapIntoView reads getIntent(), so without setIntent the old intent would be
        // loaded again.
        this.setIntent(intent);
        if( AppUtils.requestStoragePermission(this, Manifest.permission.READ_EXTERNAL_STORAGE,0) ) {
        } else loadBitmapIntoView();
    }

    @Override
    public void onPostResume() {
        super.onPostResume();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch( requestCode ) {
            case 0: {
                // An empty result array is treated like a denial, and the dialog's OK closes the
                // editor.
                if( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
                    loadBitmapIntoView();
                } else
                    InfoDialog.showInfoWithListener(this, "Smart HDR needs permission to read external storage to properly load image file!", new InfoDialog.OnOkListener(){
                        @Override
                        public void onOk() {
                            finish();
                        }
                    },false);
            } break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Without an image URI there is nothing to edit, so the user goes back to the splash
        // screen. While storage permission is still being asked, its answer loads the image or
        // explains and closes.
        if(this.imageUri == null && ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {

            this.finish();
            AppUtils.startSplashScreen(this);
            return;
        }
        // Hides the view that launchSmartHDR shows, so it is gone when the user comes back from
        // SmartHDR.
        findViewById(R.id.going_to_smarthdr).setVisibility(View.GONE);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        CropToolView v = (CropToolView)findViewById(R.id.crop_tool_view);
        com.google.gson.Gson gson = new com.google.gson.Gson();
        // The crop rectangle is stored as Gson JSON under "crop_rect", and the rotation in degrees
        // under "rotation_angle".
        String cropRectJson = gson.toJson(v.getCropRect());
        outState.putString("crop_rect",cropRectJson);
        outState.putInt("rotation_angle", v.getRotationDegrees());
    }
}
