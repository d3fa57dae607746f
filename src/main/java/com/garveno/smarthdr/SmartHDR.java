/*
 * Main editing activity: it needs an image_uri extra, loads that image, cropped by an optional
 * ImageRegion, into ImageLib, reads the effect catalogue with FxManager and wires spinners, slider
 * and buttons to it. Choosing a category refills the effect spinner, choosing an effect resets the
 * parameter values, the slider maps its progress into the chosen parameter's range, and releasing
 * it runs a preview. ImageLib holds the edit state across recreation; this class keeps only the
 * selection, the ad manager and session timing.
 */
package com.garveno.smarthdr;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.Spinner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * The main editing screen. It loads the image given by Editor into ImageLib and shows it in
 * FXView; the user picks a category and an effect from the catalogue, the parameter to set and its
 * value, previews and applies the effect, keeps it, undoes and redoes, and opens the export dialog.
 */
public class SmartHDR extends BaseActivity implements View.OnClickListener,
        AdapterView.OnItemSelectedListener, SeekBar.OnSeekBarChangeListener {
    // Values of the landscape layout preference (LandscapeLayoutDialog): the default puts the
    // controls beside the image, the other keeps the portrait layout.
    static final String defaultLayoutPref = "default";
    static final String originalLayoutFlag = "original";

    /**
     * Passed to ImageLib.SetImageFromFile2 as its size argument.
     */
    static final int maxImageDimension = 2048;

    /**
     * Parsed from the image_uri extra in onCreate; set whenever onCreate gets past its early
     * return.
     */
    Uri imageUri = null;
    InterstitialManager adManager = null;
    FxManager fxManager = new FxManager();
    FXView fxView;
    Spinner categoryList, effectList;
    Button paramBtn;
    SeekBar valueBar;
    /**
     * Updated by FXView through onImageKindChanged.
     */
    ImageType imageKind = ImageType.DefaultImage;

    // selected effect, parameter being set and the four parameter values
    int fxId = -1;
    /**
     * Index of the parameter the slider edits, 0 to 3.
     */
    int paramIndex = 0;
    /**
     * Values in each parameter's own range, not slider units; slots beyond the effect's paramCount
     * stay 0.
     */
    float[] paramValues = new float[4];

    /**
     * Time of the last onResume, or 0 while paused; getTotalSessionTime adds the running span only
     * while it is set.
     */
    long sessionStart = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without an image there is nothing to edit, so the user goes back to the splash screen.
        String uri = getIntent().getStringExtra("image_uri");
        if (uri == null) {
            // finish comes before starting the splash screen so this screen does not stay on the
            // back stack.
            finish();
            AppUtils.startSplashScreen(this);
            return;
        }
        imageUri = Uri.parse(uri);

        int layout = R.layout.smarthdr;
        // Only landscape with the preference at its default value uses the side-by-side layout; a
        // missing preference counts as the default.
        if (AppUtils.getOrientation(this) == Orientation.LANDSCAPE && defaultLayoutPref.equals(
                AppUtils.getStringPreference(this, getString(R.string.pref_key_landscape_layout), defaultLayoutPref)))
            layout = R.layout.smarthdr_land;
        setContentView(layout);

        // onResume, onPause and onDestroy check this for null because onCreate can return before
        // creating it.
        adManager = new InterstitialManager(this);
        registerAdProvider();

        fxView = (FXView) findViewById(R.id.FXView);
        fxView.setHdr(this);
        categoryList = (Spinner) findViewById(R.id.fx_category_list);
        effectList = (Spinner) findViewById(R.id.fx_list);
        paramBtn = (Button) findViewById(R.id.fx_param_btn);
        valueBar = (SeekBar) findViewById(R.id.fx_value_bar);
        int[] buttons = { R.id.fx_param_btn, R.id.apply_btn, R.id.keep_btn, R.id.undo_btn, R.id.redo_btn,
                R.id.export_btn, R.id.about_btn };
        for (int id : buttons)
            findViewById(id).setOnClickListener(this);
        valueBar.setOnSeekBarChangeListener(this);
        categoryList.setOnItemSelectedListener(this);
        effectList.setOnItemSelectedListener(this);

        // The catalogue comes from the data set that SmartHDRSetupActivity installed.
        fxManager.load(getFilesDir() + File.separator + getString(R.string.data_folder) + File.separator
                + FxManager.catalogueFile);
        // Categories are listed in the order FxManager first met them, so a spinner position
        // indexes getCategories directly; a failed catalogue load leaves the spinner empty.
        ArrayList<String> labels = new ArrayList<String>();
        for (IntListEntry category : fxManager.getCategories())
            labels.add(category.label);
        categoryList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, labels));

        // After a recreation the image is still loaded in ImageLib.
        if (savedInstanceState == null) {
            ImageLib.InitializeLibrary(this, getCacheDir().getAbsolutePath());
            // The quality preference is stored as text and parsed here; a missing value gives 1.
            ImageLib.SetHDREngineQuality(Integer.valueOf(AppUtils.getStringPreference(this, "pref_hdr_engine_quality", "1")));
            // A null region means the whole image without rotation.
            if (!loadImage((ImageRegion) getIntent().getSerializableExtra("image_transformation")))
                ErrorDialog.showError(this, "Cannot load image", true);
            // Counted only on a fresh start, not when the activity is recreated.
            AppRater.onAppLaunch(this);
        }
        showEffectImage(false);
        fxView.setMode(ImageType.CurrentImage);
        // Runs after the first layout, once FXView has its bitmap.
        fxView.post(new Runnable() {
            @Override
            public void run() {
                fxView.resetTransform();
            }
        });
    }

    /**
     * Decodes the image, cuts the crop out of the unrotated image and hands the result to ImageLib
     * with the rotation.
     */
    boolean loadImage(ImageRegion region) {
        try {
            BitmapFactory.Options o = new BitmapFactory.Options();
            // The first pass reads only the size and type.
            o.inJustDecodeBounds = true;
            InputStream is = getContentResolver().openInputStream(imageUri);
            BitmapFactory.decodeStream(is, null, o);
            is.close();
            // Keeps the photo's resolution: halves the decoded size only while the result stays
            // above the pixel count that ImageLib exports at most.
            o.inSampleSize = 1;
            // The long cast keeps the product from overflowing int. Example with a limit of
            // 10,000,000 pixels: for 8000x6000, 4000x3000 = 12,000,000 is above it, so the size
            // becomes 2; 2000x1500 is not, so it stays 2 and decodes at 4000x3000.
            while ((long) (o.outWidth / (o.inSampleSize * 2)) * (o.outHeight / (o.inSampleSize * 2))
                    > ImageLib.GetMaxImageResolution())
                o.inSampleSize *= 2;
            // The second pass decodes pixels, so the stream is reopened; the first one has been
            // consumed.
            o.inJustDecodeBounds = false;
            is = getContentResolver().openInputStream(imageUri);
            Bitmap bmp = BitmapFactory.decodeStream(is, null, o);
            is.close();
            // null when the content cannot be decoded.
            if (bmp == null)
                return false;

            RectF r = region != null ? region.getRect() : new RectF(0, 0, 1, 1);
            // Fractions become pixels by rounding: left 0.25 of a 4000-pixel width gives x 1000,
            // and right 0.75 gives width 3000 - 1000 = 2000.
            int x = Math.round(r.left * bmp.getWidth()), y = Math.round(r.top * bmp.getHeight());
            Bitmap cropped = Bitmap.createBitmap(bmp, x, y,
                    Math.round(r.right * bmp.getWidth()) - x, Math.round(r.bottom * bmp.getHeight()) - y);

            // PNG stays PNG; every other type is re-encoded as JPEG at quality 100.
            boolean png = "image/png".equals(o.outMimeType);
            File dir = new File(getFilesDir(), getString(R.string.image_cache));
            dir.mkdirs();
            // One copy, replaced on each load.
            File file = new File(dir, "loaded_image");
            FileOutputStream out = new FileOutputStream(file);
            cropped.compress(png ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 100, out);
            out.close();

            // The file written is cropped but not rotated; the rotation goes to ImageLib as an
            // argument.
            return ImageLib.SetImageFromFile2(file.getPath(), png ? "image/png" : "image/jpeg", maxImageDimension,
                    region != null ? region.getOrientation() : 0, 0.0f, 0.0f, 0.0f, 0.0f);
        } catch (IOException e) {
            AppLogger.logInfo("SmartHDR.loadImage()", AppUtils.stackTraceToString(e));
            return false;
        }
    }

    FxManager getFxManager() {
        return fxManager;
    }

    InterstitialManager getAdManager() {
        return adManager;
    }

    /**
     * The AdMob provider serves the export interstitial; its ad starts loading with the screen.
     */
    void registerAdProvider() {
        AdConfig config = new AdConfig();
        config.app = this;
        config.appId = getString(R.string.admob_app_id);
        AdUnit unit = new AdUnit();
        unit.name = getString(R.string.adu_exporting);
        unit.adUnitId = getString(R.string.admob_adu_exporting);
        unit.type = AdUnitType.ADUT_INTERSTITIAL;
        ArrayList<AdUnit> units = new ArrayList<AdUnit>();
        units.add(unit);
        adManager.registerProvider(AdProviderName.ADPN_ADMOB, units, config);
        adManager.loadAll();
    }

    AnalyticsTracker getAnalytics() {
        return ((SmartHDRApp) getApplication()).getAnalytics();
    }

    /**
     * The launch count AppRater keeps.
     */
    long getLaunchCount() {
        // Reads the same apprater preferences file that RateMeDialog writes; 0 before any launch
        // has been counted.
        return getSharedPreferences("apprater", MODE_PRIVATE).getLong("launch_count", 0);
    }

    /**
     * Milliseconds spent in this screen over all sessions, the running one included.
     */
    long getTotalSessionTime() {
        long total = getSharedPreferences("smarthdr_session", MODE_PRIVATE).getLong("total_session_time", 0);
        // Example: 60,000 stored plus a session started 5,000 ms ago gives 65,000.
        if (sessionStart != 0)
            total += System.currentTimeMillis() - sessionStart;
        return total;
    }

    void openProductPage(int index) {
        Intent intent = new Intent();
        intent.putExtra("product_page", index);
        intent.setClass(this, ProductPageActivity.class);
        startActivity(intent);
    }

    /**
     * FXView reports which image it ended up showing.
     */
    void onImageKindChanged(ImageType kind) {
        imageKind = kind;
    }

    /**
     * true while an effect preview is shown: only then can it be kept.
     */
    void showEffectImage(boolean show) {
        findViewById(R.id.keep_btn).setEnabled(show);
    }

    /**
     * EffectParamsDialog passes the label of the parameter the slider is to set.
     */
    void updateParamLabel(String label) {
        EffectParams params = fxManager.getEffectConfig(fxId).params.get(0);
        // Matches the label exactly; an unknown label leaves the selection unchanged.
        for (int i = 0; i < params.paramCount; i++) {
            if (FxManager.getLabel(params, i).equals(label)) {
                selectParam(params, i);
                return;
            }
        }
    }

    void selectParam(EffectParams params, int index) {
        // Set before setProgress, because the progress listener writes into
        // paramValues[paramIndex].
        paramIndex = index;
        paramBtn.setText(FxManager.getLabel(params, index));
        float min = FxManager.getMin(params, index), max = FxManager.getMax(params, index);
        // Maps the value to slider units: range 0..10, value 2.5 and slider max 100 give progress
        // 25. setProgress fires onProgressChanged, which writes the value back rounded to slider
        // steps.
        valueBar.setProgress(Math.round((paramValues[index] - min) * valueBar.getMax() / (max - min)));
    }

    /**
     * A new effect starts with every parameter at the middle of its range.
     */
    void selectEffect(int id) {
        fxId = id;
        EffectParams params = fxManager.getEffectConfig(id).params.get(0);
        for (int i = 0; i < 4; i++)
            paramValues[i] = i < params.paramCount ? (FxManager.getMin(params, i) + FxManager.getMax(params, i)) / 2 : 0;
        selectParam(params, 0);
    }

    /**
     * Runs the selected effect with the current values; the preview has no stop button.
     */
    void runEffect(boolean previewMode) {
        // Nothing runs before an effect has been chosen.
        if (fxId == -1)
            return;
        EffectConfig config = fxManager.getEffectConfig(fxId);
        // All four slots are passed, including the zeros of unused parameters.
        EffectRunningDialog.showDialog(this, EffectArgs.createArguments(config.fxName, config.fxCatName,
                paramValues[0], paramValues[1], paramValues[2], paramValues[3], previewMode));
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        if (parent == categoryList) {
            // A new category rebuilds the effect spinner and selects its first effect;
            // values.get(0) exists because a category is only created together with an effect.
            ArrayList<String> names = new ArrayList<String>();
            for (int fx : fxManager.getCategories().get(position).values)
                names.add(fxManager.getEffectConfig(fx).fxName);
            effectList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, names));
            selectEffect(fxManager.getCategories().get(position).values.get(0));
        } else {
            // The effect spinner's position indexes the selected category's id list, in the same
            // order the names were added.
            selectEffect(fxManager.getCategories().get(categoryList.getSelectedItemPosition()).values.get(position));
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fxId == -1)
            return;
        EffectParams params = fxManager.getEffectConfig(fxId).params.get(0);
        float min = FxManager.getMin(params, paramIndex), max = FxManager.getMax(params, paramIndex);
        // Linear mapping: range 0..10, slider max 100 and progress 40 give 4.0. This also runs for
        // setProgress calls from code, since fromUser is not checked.
        paramValues[paramIndex] = min + (max - min) * progress / seekBar.getMax();
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // The preview runs once the finger lifts, not on every step.
        runEffect(true);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.fx_param_btn) {
            EffectParamsDialog.showParamsDialog(this, fxId);
        } else if (id == R.id.apply_btn) {
            runEffect(false);
        } else if (id == R.id.keep_btn) {
            // The screen switches back only when ImageLib accepts the action; on false nothing
            // changes.
            if (ImageLib.MakeCurrentFXActive()) {
                fxView.setMode(ImageType.CurrentImage);
                showEffectImage(false);
            }
        } else if (id == R.id.undo_btn || id == R.id.redo_btn) {
            // Same rule as keep: the view and the keep button change only when ImageLib reports
            // success.
            if (id == R.id.undo_btn ? ImageLib.Undo() : ImageLib.Redo()) {
                fxView.setMode(ImageType.CurrentImage);
                showEffectImage(false);
            }
        } else if (id == R.id.export_btn) {
            ExportDialogPreview.showDialog(this);
        } else if (id == R.id.about_btn) {
            AboutDialog.showNewInstance(this);
        }
    }

    /**
     * Leaving drops the kept effects, so it is confirmed first.
     */
    @Override
    public void onBackPressed() {
        // With one entry or none, back leaves at once; otherwise finish runs only after OK.
        if (ImageLib.GetImageSequenceSize() > 1) {
            DoubleChoiceDialog.showDoubleChoice(this, getString(R.string.smarthdr_leave_msg))
                    .setOkListener(new DoubleChoiceDialog.ChoiceListener() {
                        @Override
                        public void onChoice() {
                            finish();
                        }
                    });
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Starts a new timed span.
        sessionStart = System.currentTimeMillis();
        if (adManager != null)
            adManager.resumeAll();
    }

    @Override
    protected void onPause() {
        SharedPreferences sp = getSharedPreferences("smarthdr_session", MODE_PRIVATE);
        // The running span is folded into the stored total before sessionStart is cleared, so it
        // is counted once.
        sp.edit().putLong("total_session_time", getTotalSessionTime()).apply();
        sessionStart = 0;
        if (adManager != null)
            adManager.pauseAll();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Null when onCreate returned early for a missing image_uri.
        if (adManager != null)
            adManager.releaseAll();
        super.onDestroy();
    }
}
