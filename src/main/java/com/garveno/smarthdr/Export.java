/*
 * Shows the processed export image with its resolution and format, and offers a grid of buttons to
 * save it to a public picture album or to send it to other apps. onCreate reads the source Uri
 * from the launching intent and builds the grid, and onResume fills the thumbnail once, or closes
 * the screen and opens the splash screen when ImageLib has no export image. Saving and sharing
 * both name the output after the source file through getCurrentFilename and createUniqueFilePath,
 * and both write it through ImageLib.SaveExportImage. Shared copies go to a private cache folder
 * and are handed out as FileProvider content Uris with read grants. Analytics event names depend
 * on isPremiumUnlocked.
 */
package com.garveno.smarthdr;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.design.widget.Snackbar;
import android.support.v4.content.FileProvider;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.ListIterator;
import java.util.UUID;

public class Export extends BaseActivity implements View.OnClickListener
{

    Bitmap previewBitmap = null;
    /**
     * Set by onResume after the first successful thumbnail load, so later resumes keep the
     * existing bitmap instead of building a new one.
     */
    boolean thumbnailLoaded = false;
    /**
     * Data Uri of the launching intent, read in onCreate; stays null when the intent carries none,
     * and getCurrentFilename derives the output name from it.
     */
    Uri sourceUri = null;

    /**
     * Matched as substrings of lower-cased package names in populateSharingTable; the array order
     * sets the order of the preferred buttons, so an app matching the keyword at index 0 comes
     * before one matching index 8.
     */
    static String[] sharingPackageKeywords = {"instagram", "facebook", "twitter", "com.google.android.apps.plus", "tumblr", "flickr", "com.google.android.apps.photos", "picasa", "whatsapp", "pininterest", "wechat", "snapchat", "messenger"};

    /**
     * Grants read access on the Uri to each package that resolves the intent, in addition to the
     * grant flags set on the intent itself.
     */
    private void grantUriPermissionToApps(Intent fileShareIntent, Uri photoUri) {
        try {
            PackageManager pm = getPackageManager();
            // MATCH_DEFAULT_ONLY limits the result to activities that accept the default category,
            // which are the ones startActivity can reach.
            List<ResolveInfo> resolvedIntentInfoList = pm.queryIntentActivities(fileShareIntent, PackageManager.MATCH_DEFAULT_ONLY);
            for (ResolveInfo info : resolvedIntentInfoList) {
                String packageName = info.activityInfo.packageName;
                grantUriPermission(packageName, photoUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
        } catch (Exception e) {
            // fail silently
        }
    }

    /**
     * Writes a fresh copy of the export image into a cache folder under the app's private files
     * directory and returns a FileProvider content Uri for it, or null when the write or the Uri
     * lookup fails; type only picks the file extension.
     */
    private Uri createShareUri(int type)
    {
        File outFile;
        File root = getFilesDir();
        File image_cache_dir = new File(root, getString(R.string.image_cache));

        // mkdir creates only the last folder level, which is enough because getFilesDir already
        // exists; its result is not checked, so a failure shows up when the image is written.
        if(!image_cache_dir.exists()) {
            //if the directory is not there , create it
            image_cache_dir.mkdir();
        }


        String imageFileName = AppUtils.stripFileExtension(getCurrentFilename());

        int imageOutputType = type; // 0:jpeg, as the callers pass and the file is written below
        String imageExtension = imageOutputType==0 ? ".jpg" : ".png";

        // Example: a source named beach.jpg becomes beach, and the path ends in beach_000.jpg, or
        // beach_001.jpg when that one already exists.
        imageFileName = createUniqueFilePath(image_cache_dir.toString(), imageFileName, imageExtension);

        outFile = new File(imageFileName);
        if(ImageLib.SaveExportImage(outFile.getAbsolutePath(), 0))
        {
            Uri contentUri = null;
            try
            {
                // The authority has to match the FileProvider declared by the app; getUriForFile
                // throws IllegalArgumentException when the file lies outside the provider's
                // configured paths.
                contentUri = FileProvider.getUriForFile(this, "com.garveno.smarthdr.fileprovider", outFile);
            }
            catch (IllegalArgumentException e)
            {
                AppLogger.logInfo("CreateTempImageForSharing()", "Error creating uri from file - ex: " + AppUtils.stackTraceToString(e));
                return null;
            }
            return contentUri;
        }

        return null;
    }

    /**
     * Returns the image folder
     */
    private File getImageDirectory()
    {
        // The album is a subfolder of the shared Pictures directory, named by the pref_album_name
        // preference or the default string.
        File sharedDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);

        // put image in custom folder
        String album_name = AppUtils.getStringPreference(this, "pref_album_name", getString(R.string.default_album_name));
        File imageDirFile = new File(sharedDir, album_name);
        if(!imageDirFile.exists())
        {
            // try to create directory
            AppLogger.logInfo("GetImageDirectory()", "Directory " + imageDirFile.getAbsolutePath() + " does not exist: trying to create it...");
            // A failure to create the folder is only logged; the path is still returned and the
            // later write decides whether saving succeeds.
            if(!imageDirFile.mkdirs())
                AppLogger.logInfo("SmartHDR.GetImageDirectory()", "cannot create directory " + imageDirFile.getAbsolutePath());
        }

        return imageDirFile;

    }

    /**
     * Greedily packs space-separated words into at most lines lines of at most
     * max(maxCharsPerLine, 3) characters, cutting words longer than that into chunks and ending
     * with "..." when the text does not fit. Example with 2 lines of 15: "Alpha Bravo Charlie
     * Delta Echo" becomes "Alpha Bravo\nCharlie Delt...". An empty string or runs of spaces yield
     * empty tokens, which give no chunks and are skipped.
     */
    String wrapText(String txt, int lines, int maxCharsPerLine)
    {
        String resultString = "";
        String accString = "";
        String[] inTokens= txt.split(" ");
        int tokenIndex = 0;
        int lineIndex = 0;
        boolean firstTokenOfLine = true;
        boolean done = false;

        // The floor of 3 keeps the substring end used for the "..." cut from going negative.
        int maxSingleWordLen = Math.max(maxCharsPerLine,3);

        while(!done)
        {
            if(tokenIndex<inTokens.length)
            {
                String token = inTokens[tokenIndex++];
                String accStringNew;
                // chunks of the same word are joined without a space
                String separator = " ";
                ArrayList<String> tokenSpanList = splitIntoChunks(token, maxSingleWordLen);
                for(String tokenSpan : tokenSpanList)
                {
                    if(firstTokenOfLine)
                    {
                        accStringNew = tokenSpan;
                    } else
                    {
                        accStringNew = accString + separator + tokenSpan;
                    }


                    // A chunk that fits is appended to the current line; after the first chunk the
                    // separator is empty, so the next chunk of the same word attaches directly.
                    if(accStringNew.length()<=maxSingleWordLen)
                    {
                        firstTokenOfLine = false;
                        accString = accStringNew;
                        separator = "";
                    } else
                    {
                        // Only the last allowed line truncates; any earlier line is closed and the
                        // chunk that did not fit starts the next line.
                        if (lineIndex == lines - 1)
                        {
                            // The line is cut to limit minus 3 characters plus "...", so it stays
                            // exactly at the limit, and all remaining tokens are dropped.
                            resultString = resultString + accStringNew.substring(0, maxSingleWordLen - 3) + "...";
                            accString = "";
                            done = true;
                            break;
                        } else
                        {
                            resultString = resultString + accString + "\n";
                            accString = tokenSpan;
                            lineIndex++;
                            separator = "";
                        }
                    }
                }
            }

            else
            {
                done = true;
            }

        }

        // accString holds the unfinished last line; it is empty after truncation, so nothing is
        // appended twice.
        resultString = resultString + accString;
        return resultString;
    }

    /**
     * Builds baseFileName_<epoch millis><random UUID> plus extension, which brings its own dot
     * (".jpg", as createUniqueFilePath passes it). The UUID keeps two names apart
     * even within the same millisecond.
     */
    public String buildImageFileName(String baseFileName, String extension)
    {
        String out = "";
        out = out + baseFileName + "_";

        Date date = new Date();
        out = out + date.getTime() + UUID.randomUUID() + extension;
        return out;
    }

    /**
     * Cuts the string into consecutive pieces of chunkSize characters, the last one possibly
     * shorter; "abcdefgh" with 3 gives "abc", "def", "gh". chunkSize must be positive, since with
     * 0 i would never advance; wrapText always passes at least 3.
     */
    ArrayList<String> splitIntoChunks(String in, int chunkSize)
    {
       ArrayList<String> out = new ArrayList<>();
        int i = 0;

        while(i<in.length() )
        {
            int j = i+chunkSize;
            if(j>in.length())
                j=in.length();

            String chunk = in.substring(i,j);
            if(chunk.length()>0)
                out.add(chunk);

            i+=chunkSize;
        }



        return out;
    }

    /**
     * Opens the system chooser so the user can send the image to any app, used by the "More..."
     * button.
     */
    public void shareImage(int type)
    {
        Uri uri = createShareUri(type);

        if(uri!=null)
        {
            String mime = "image/jpeg";
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType(mime);
            shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
            shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.post_text));
            shareIntent.putExtra(Intent.EXTRA_TITLE, getString(R.string.post_title));
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.post_subject));

            // setFlags replaces all flags on the intent; the grant flags let the chosen target
            // open the content Uri.
            shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION |
                    Intent.FLAG_GRANT_WRITE_URI_PERMISSION |
                    Intent.FLAG_ACTIVITY_CLEAR_TOP |
                    Intent.FLAG_ACTIVITY_SINGLE_TOP);

            grantUriPermissionToApps(shareIntent, uri);

            AppLogger.logInfo("SmartHDR.ShareImage()", "starting activity for result");

            Intent chooser = Intent.createChooser(shareIntent, "Share image using:");
            if (chooser != null)
                startActivity(chooser);

            else
            {
                InfoDialog.showInfo(this, "There are no external app to handle image sharing");

            }

            // The chooser does not report which app was picked, so package and app name are logged
            // as "unknown".
            if (isPremiumUnlocked(this))
            {
                ParamMap params = new ParamMap().with("package_name", "unknown");
                params = params.with("app_name", "unknown");
                getTracker().trackEventWithParams("ae_share_image", params);
            } else
            {

                ParamMap params = new ParamMap().with("package_name", "unknown");
                params = params.with("app_name", "unknown");
                getTracker().trackEventWithParams("ae_share_image2", params);
            }
        }
        else
        {
            // Reached when createShareUri returned null because the image could not be written or
            // mapped to a Uri.
            InfoDialog.showInfo(this, "Sharing failed, please try again.");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Greys the view to half opacity and stops further clicks; used after a successful save.
     */
    void disableView(View v)
    {
        v.setEnabled(false);
        v.setAlpha(0.5f);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.export2);

        // The seq_size parameter is the selected image slot reported by ImageLib, sent as a
        // string.
        getTracker().trackEventWithParams("ae_fx_export", new ParamMap().with("seq_size", Integer.toString(ImageLib.GetSelectedImageSlot())));

        Intent data = getIntent();
        if(data!=null)
        {
            sourceUri = data.getData();
        }

        populateSharingTable();
    }

    /**
     * Builds a two-line TextView with the icon drawn above the text; the tag carries the data the
     * click listener reads back.
     */
    void addSharingButton(TableRow row, String tag, String text, Drawable drawable, View.OnClickListener onClickListener)
    {
        TextView btn = new TextView(this);

        btn.setSingleLine(false);
        // A fixed two lines matches the two lines wrapText allows, so labels of different lengths
        // keep the buttons the same height.
        btn.setLines(2);
        btn.setGravity(Gravity.CENTER_HORIZONTAL);
        btn.setTextColor(Color.BLACK);
        btn.setTextSize(12);
        btn.setText(text);
        btn.setTag(tag);
        TableRow.LayoutParams params = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);

        // Set a margin to the params
        int pad = AppUtils.dpToPx(this, 10);
        // Only the top and bottom margins change, to 10dp each; the left and right margins keep
        // their defaults.
        params.setMargins(params.leftMargin, pad,params.rightMargin, pad);

        btn.setClickable(true);
        btn.setOnClickListener(onClickListener);

        // The icon goes into the top slot, index 1 of getCompoundDrawables, which the layout
        // listener in populateSharingTable reads and replaces.
        btn.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);

        btn.setCompoundDrawablePadding(AppUtils.dpToPx(this, 6));

        row.addView(btn, params);
    }

    /**
     * Sends a fresh jpeg copy straight to one package without a chooser; activityName is logged as
     * the app name, and appname is not used here.
     */
    void shareWithApp(String packageName, String activityName, String appname)
    {
        try
        {
            Uri uri = createShareUri(0);
            // Without a written image there is nothing to share: the catch below shows the failure.
            if (uri == null)
                throw new IllegalStateException("no image to share");

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            // setPackage limits resolution to that package, so startActivity throws when it has no
            // matching activity, and the catch below shows the failure message.
            shareIntent.setPackage(packageName);

            String mime = "image/jpeg";
            shareIntent.setType(mime);
            shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
            shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.post_text));
            shareIntent.putExtra(Intent.EXTRA_TITLE, getString(R.string.post_title));
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.post_subject));
            shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION |
                    Intent.FLAG_ACTIVITY_CLEAR_TOP |
                    Intent.FLAG_ACTIVITY_SINGLE_TOP);

            grantUriPermissionToApps(shareIntent, uri);

            startActivity(shareIntent);

            if (isPremiumUnlocked(this))
            {
                ParamMap params = new ParamMap().with("package_name", packageName);
                params = params.with("app_name", activityName);
                getTracker().trackEventWithParams("ae_share_image", params);
            } else
            {

                ParamMap params = new ParamMap().with("package_name", packageName);
                params = params.with("app_name", activityName);
                getTracker().trackEventWithParams("ae_share_image2", params);
            }
        } catch (Exception e)
        {
            AppLogger.logInfo("ExportDialogPreview.ShareImageWithApp()", AppUtils.stackTraceToString(e));
            InfoDialog.showInfo(this, "Sharing failed, please try again.");
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Uses the analytics instance of SmartHDRApp when the application is of that class; otherwise
     * it creates a default tracker on each call.
     */
    AnalyticsTracker getTracker()
    {
        AnalyticsTracker tracker = null;

        Application app = this.getApplication();

        if( app instanceof SmartHDRApp) {
            SmartHDRApp smartHDRApp = (SmartHDRApp) getApplication();
            tracker = smartHDRApp.getAnalytics();
        }
        else
        {
            tracker = AnalyticsProviderFactory.createTracker(AnalyticsProviderName.APN_DEFAULTANALYTICS);
        }

        return tracker;

    }

    /**
     * Tries filename_000 to filename_999 plus extension in dir and returns the first path that
     * does not exist yet; when all 1000 are taken, it falls back to a timestamp and UUID name from
     * buildImageFileName. A null or empty dir gives a path without a folder.
     */
    public String createUniqueFilePath(String dir, String filename, String extension)
    {
        int count = 0;
        String buffer = "";

        filename = AppUtils.sanitizeFileName(filename);

        while(count<1000)
        {
            if (dir!=null && !dir.equals(""))
            {
                // Example: with beach_000.jpg and beach_001.jpg present, the loop returns
                // dir/beach_002.jpg at count 2.
                buffer = dir + File.separator + filename + "_" + String.format("%03d", count) + extension;
            }
            else
            {
                buffer = filename + "_" + String.format("%03d", count) + extension;
            }

            File f = new File(buffer);
            if(!f.exists())
                return buffer;

            count++;
        }

        // invent new filename
        if (dir!=null && !dir.equals(""))
        {
            buffer = dir + File.separator + buildImageFileName(filename, extension);
        }
        else
        {
            buffer = buildImageFileName(filename, extension);
        }

        return buffer;
    }

    /**
     * Returns the display name that AppUtils.queryFileInfo finds for sourceUri, or "tmp" when
     * there is no info or the name is empty; callers strip the extension.
     */
    public String getCurrentFilename()
    {
        AppUtils.FileInfo fileInfo = AppUtils.queryFileInfo(this, sourceUri);
        if (fileInfo ==null)
        {
            return "tmp";
        } else if (fileInfo.name.length()==0)
        {
            return "tmp";
        } else
        {
            return fileInfo.name;
        }
    }


    /**
     * Fills the sharing table: a Save button first, then up to seven apps that accept a jpeg,
     * preferred apps first, then "More..." when apps were left out. It also schedules icon scaling
     * after the first layout and shows the export resolution and format.
     */
    void populateSharingTable()
    {
        int _sharingButtonSize_maxWidth, _sharingButtonSize_minWidth;


        // holds available apps for sharing an image
        ArrayList<ResolveInfo> appList = new ArrayList<ResolveInfo>();

        PackageManager packageManager = getPackageManager();

        Intent shareIntent = new Intent(Intent.ACTION_SEND, null);

        // like this, the Intent resolver will find all the android apps that can accept jpeg image from an activity
        String mime = "image/jpeg";
        shareIntent.setType(mime);

        // Lists every activity that can receive an ACTION_SEND with type image/jpeg.
        List<ResolveInfo> resInfoList = packageManager.queryIntentActivities(shareIntent, 0);
        // move the preferred apps to the front of the list
        for (int j = 0; j < sharingPackageKeywords.length; j++)
        {
            for (ListIterator<ResolveInfo> it = resInfoList.listIterator(); it.hasNext(); )
            {
                ResolveInfo r = it.next();
                // load the label of this resolveInfo that is the visual name you would see in the chooser dialog
                String label = r.loadLabel(packageManager).toString();
                if (r.activityInfo.packageName.toLowerCase().contains(sharingPackageKeywords[j]))
                {
                    boolean found = false;

                    // Only the first activity of each package is kept, so a package that offers
                    // several share activities gets a single button.
                    for (ListIterator<ResolveInfo> it2 = appList.listIterator(); it2.hasNext(); )
                    {
                        ResolveInfo r2 = it2.next();
                        if (r2.activityInfo.packageName.equals(r.activityInfo.packageName))
                        {
                            found = true;
                            break;
                        }
                    }
                    if (!found)
                    {
                        appList.add(r);
                    }

                    it.remove();
                }
            }
        }

        // All other apps follow in the order the resolver returned them, again one per package.
        for (ResolveInfo r2 : resInfoList)
        {
            boolean found = false;

            for (ListIterator<ResolveInfo> it = appList.listIterator(); it.hasNext(); )
            {
                ResolveInfo r = it.next();
                if (r2.activityInfo.packageName.equals(r.activityInfo.packageName))
                {
                    found = true;
                    break;
                }
            }
            if (!found)
            {
                appList.add(r2);
            }
        }


        TableLayout table = (TableLayout)findViewById(R.id.sharing_table);
        table.setStretchAllColumns(true);

        TableRow row = new TableRow(this);

        View.OnClickListener saveListener = new View.OnClickListener() {

            @Override
            public void onClick(final View v)
            {
                // The button is disabled after saving so this screen does not write the same
                // export twice. Every save creates a new numbered file. A failed save shows its
                // own message and leaves the button for a retry.
                if (saveImage()) {
                    disableView(v);
                    Snackbar.make(findViewById(android.R.id.content), getString(R.string.image_saved), 1500).show();
                }
            }
        };


        // i counts placed buttons, including Save, and drives both the three-per-row layout and
        // the cap.
        int i = 0;

        _sharingButtonSize_minWidth = 100000000;
        _sharingButtonSize_maxWidth = 0;
        int _totWidth = 0;
        int _totHeight = 0;

        // save button
        addSharingButton(row, "", "Save", getResources().getDrawable(R.drawable.baseline_save_black_48), saveListener);

        // Intrinsic icon sizes are summed so the layout listener can scale every icon to the
        // average width.
        _totWidth += getResources().getDrawable(R.drawable.baseline_save_black_48).getIntrinsicWidth();
        _totHeight += getResources().getDrawable(R.drawable.baseline_save_black_48).getIntrinsicHeight();


        i++;
        final Context ctx = this;

        int _sharingButtonSize_minHeight = 100000000;
        int _sharingButtonSize_maxHeight = 0;

        for (final ResolveInfo info : appList)
        {
            ActivityInfo activityInfo = info.activityInfo;
            ApplicationInfo appInfo = activityInfo.applicationInfo;
            // The label and icon come from the application, not from the activity.
            String name = appInfo.loadLabel(packageManager).toString();

            String pkgName = appInfo.packageName;
            String className = appInfo.className;
            Drawable icon = appInfo.loadIcon(packageManager);
            _totWidth+=icon.getIntrinsicWidth();
            _totHeight+=icon.getIntrinsicHeight();

            // The tag has the form package;class;label and is split back by the click listener
            // below.
            String tag = pkgName + ";" + className + ";" + name;

            // Two lines of 15 characters fit the two-line buttons, for example "Alpha
            // Bravo\nCharlie Delt...".
            String wrappedText = wrapText(name, 2, 15);

            addSharingButton(row, tag, wrappedText, icon, new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    String packageName, className, appname;
                    String s = (String) v.getTag();
                    packageName = s.split(";")[0];
                    className = s.split(";")[1];
                    appname = s.split(";")[2];
                    shareWithApp(packageName, className, appname);
                }
            });

            _sharingButtonSize_minWidth = Math.min(_sharingButtonSize_minWidth, icon.getIntrinsicWidth());
            _sharingButtonSize_minHeight = Math.min(_sharingButtonSize_minHeight, icon.getIntrinsicHeight());
            _sharingButtonSize_maxWidth = Math.max(_sharingButtonSize_maxWidth, icon.getIntrinsicWidth());
            _sharingButtonSize_maxHeight = Math.max(_sharingButtonSize_maxHeight, icon.getIntrinsicHeight());

            i++;

            // A row is added after each third button; Save plus two apps makes i 3 and closes the
            // first row.
            if(i%3==0)
            {
                table.addView(row);
                row = new TableRow(this);

            }

            // At i equal to 8 the grid holds Save and seven apps in rows of 3, 3 and 2, leaving
            // the third row's last cell for "More...".
            if(i==8)
                break;
        }

        // More than seven apps means at least one got no button, so the chooser button is added.
        if(appList.size()>7)
        {
            addSharingButton(row, "", "More...", getResources().getDrawable(R.drawable.baseline_more_horiz_black_48), new View.OnClickListener()
            {
                @Override
                public void onClick(final View v) {
                    int imageOutputType = 0;
                    shareImage(imageOutputType);

                }
            });
        }

        // The last row is added even when the loop just closed a full row, in which case it is
        // empty.
        table.addView(row);

        // The more icon is always counted, and the divisor i + 1 includes it. Example: save 144,
        // two apps at 192 each, more 144 give a total of 672 over 4, so buttonWidth is 168.
        Drawable moreDrawable = getResources().getDrawable(R.drawable.baseline_more_horiz_black_48);

        _totWidth+=moreDrawable.getIntrinsicWidth();
        _totHeight+=moreDrawable.getIntrinsicHeight();

        int buttonWidth = _totWidth/(i+1);
        int buttonHeight = _totHeight/(i+1);

        ViewTreeObserver vto = table.getViewTreeObserver();
        if(vto.isAlive())
        {
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
            {
                @Override
                public void onGlobalLayout()
                {
                    // Removing the listener first makes the scaling run once; otherwise it would
                    // run on every later layout pass, including the one requested at the end.
                    table.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                    for(int r=0;r<table.getChildCount();r++)
                    {
                        TableRow tableRow = (TableRow)table.getChildAt(r);

                        for (int w=0;w<tableRow.getChildCount();w++) {
                            // Every child is a TextView because all buttons come from
                            // addSharingButton.
                            TextView sharingBtn = (TextView) tableRow.getChildAt(w);
                            Drawable btnDrawable = sharingBtn.getCompoundDrawables()[1];
                            int width = (int) (buttonWidth * 0.8f);
                            // Each icon gets 80 percent of the average width, keeping its aspect
                            // ratio; with 168 the width is 134, so a 192 by 192 icon becomes 134
                            // by 134.
                            int height = (int) (width * ((float)btnDrawable.getIntrinsicHeight() / (float)btnDrawable.getIntrinsicWidth()));

                            sharingBtn.setCompoundDrawablesWithIntrinsicBounds(null, ImageUtils.scaleDrawable(ctx, btnDrawable, width, height), null, null);
                        }
                    }

                    table.requestLayout();
                }
            });
        }


        TextView resolutionTxt = (TextView)findViewById(R.id.export_image_resolution);
        resolutionTxt.setText("Resolution: " + ImageLib.GetExportedImageWidth() + " x " + ImageLib.GetExportedImageHeight());

        TextView fmtTxt = (TextView)findViewById(R.id.export_image_type);

        // Any value other than 0 is shown as png; a preference that is not a number makes
        // Integer.valueOf throw.
        int imageOutputType = Integer.valueOf(AppUtils.getStringPreference(this, "pref_image_output_type", "0")); // 0:jpeg, 1:png
        String formatName = imageOutputType==0 ? "jpeg" : "png";
        fmtTxt.setText("Format: rgb 24-bit " + formatName);
    }

    /** Returns true when the image file was written into the album. */
    public boolean saveImage()
    {
        SmartHDRApp app = (SmartHDRApp) getApplication();

        // A null name or unmounted external storage ends the save with a failure event and a
        // message.
        String current_filename = AppUtils.stripFileExtension(getCurrentFilename());
        if(current_filename==null)
        {
            AppLogger.logInfo("com.garveno.smarthdr.Export.SaveImage()", "current_filename nullo");
        }
        if(!Environment.getExternalStorageState().equalsIgnoreCase(Environment.MEDIA_MOUNTED))
        {
            AppLogger.logInfo("com.garveno.smarthdr.Export.SaveImage()", "media not mounted");
        }

        if (current_filename == null || !Environment.getExternalStorageState().equalsIgnoreCase(Environment.MEDIA_MOUNTED))
        {
            // With a file name present, the only remaining cause is unmounted storage, which picks
            // the event name.
            if(current_filename!=null)
                app.getAnalytics().trackEvent("ae_save_image_failed_unmounted");
            else
                app.getAnalytics().trackEvent("ae_save_image_failed_nofilename");

            InfoDialog.showInfo(this, "Failed saving image. Check if there is enough space or if the external storage is mounted and available.");

            return false;
        }

        int imageOutputType = Integer.valueOf(AppUtils.getStringPreference(this, "pref_image_output_type", "0")); // 0:jpeg, 1:png

        String imageExtension = imageOutputType==0 ? ".jpg" : ".png";

        String imageDirectoryPath = getImageDirectory().toString();

        // The file gets a numbered name in the album folder, so earlier saves are never
        // overwritten.
        String imagePath = createUniqueFilePath(imageDirectoryPath, current_filename, imageExtension);

        AppLogger.logInfo("com.garveno.smarthdr.Export.SaveImage()", "current_filename " + imagePath + " - iff " + imageOutputType);

        // The output type tells ImageLib which format to write, 0 for jpeg and otherwise png,
        // matching the extension chosen above.
        if(!ImageLib.SaveExportImage(imagePath, imageOutputType)) {

            AppLogger.logInfo("com.garveno.smarthdr.Export.SaveImage()", "ImageLib.SaveExportImage() failed!");
            app.getAnalytics().trackEvent("ae_save_image_failed");

            int exportImageWidth = ImageLib.GetExportedImageWidth();
            int exportImageHeight = ImageLib.GetExportedImageHeight();
            boolean exportImageAvailable = ImageLib.IsExportImageAvailable();

            // The message includes the path, the type and ImageLib's export state, to show why the
            // write failed.
            InfoDialog.showInfo(this, "ImageLib.SaveExportImage() non riesce a salvare il file: " + imagePath + " - tipo " + imageOutputType + " - export_available=" + exportImageAvailable + " - width=" + exportImageWidth + " height=" + exportImageHeight);
            return false;
        }
        else
        {

            AppLogger.logInfo("com.garveno.smarthdr.Export.SaveImage()", "ImageLib.SaveExportImage() ok!");

            // Registers the written file in the MediaStore so gallery apps list it; DATA holds the
            // absolute path, and SIZE is read after the write.
            ContentValues values = new ContentValues(7);
            values.put(MediaStore.Images.Media.TITLE, getResources().getString(R.string.app_name));
            values.put(MediaStore.Images.Media.DISPLAY_NAME, current_filename);
            values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, System.currentTimeMillis());
            if (imageOutputType == 0)
                values.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/jpeg");
            else
                values.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/png");
            values.put(MediaStore.Images.ImageColumns.ORIENTATION, 0);
            values.put(MediaStore.Images.ImageColumns.DATA, imagePath);

            values.put(MediaStore.Images.Media.SIZE, new File(imagePath).length());

            try
            {
                // If the insert throws, only a message is shown and the method still returns true,
                // because the file is already on disk.
                getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

                if (isPremiumUnlocked(this))
                    app.getAnalytics().trackEvent("ae_save_image");
                else
                    app.getAnalytics().trackEvent("ae_save_image2");

            }
            catch (Exception e){
                InfoDialog.showInfo(this, "Something went wrong adding image to content resolver...");
            }

        }

        return true;
    }

    /**
     * True when RegisterManager reports status 2 for either of the two product ids.
     */
    static boolean isPremiumUnlocked(Context context)
    {
        RegisterManager regMgr = RegisterManager.getInstance(context);
        boolean isPremiumUnlocked = regMgr.getStatus("com.garveno.smarthdr.unlock_app") == 2 || regMgr.getStatus("com.garveno.smarthdr.premium") == 2;

        return isPremiumUnlocked;
    }

    @Override
    public void onClick(View v) {
        AppLogger.logInfo("com.garveno.smarthdr.Export.onClick()", "");

        // The back arrow closes the screen; the save view is disabled only after a successful
        // save, so a failed one can be retried.
        switch (v.getId())
        {

            case R.id.export_back_arrow:
                finish();
                break;

            case R.id.save:
                if (saveImage())
                    disableView(v);
                break;
        }

    }

    @Override
    protected void onResume()
    {
        super.onResume();



        // Without an initialized ImageLib holding an export image there is nothing to show, so the
        // screen closes and the splash screen starts.
        if(ImageLib.IsInitialized() && ImageLib.IsExportImageAvailable())
        {
            if(!thumbnailLoaded)
            {
                // The bitmap is sized from ImageLib's thumbnail dimensions and then filled in by
                // GetSelectedImageThumbnail.
                Bitmap thumbnail = Bitmap.createBitmap(ImageLib.GetSelectedImageThumbnailWidth(),ImageLib.GetSelectedImageThumbnailHeight(), Bitmap.Config.ARGB_8888);
                ImageLib.GetSelectedImageThumbnail(thumbnail);
                ImageView thumb_img = (ImageView) findViewById(R.id.export_image_view);
                thumb_img.setImageBitmap(thumbnail);
                thumbnailLoaded = true;
            }
        }
        else
        {
            finish();
            AppUtils.startSplashScreen(this);
        }
    }
}
