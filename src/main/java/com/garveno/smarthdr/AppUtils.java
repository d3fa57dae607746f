/*
 * Static helpers used across the app: conversions between dp and pixels and from time units to
 * milliseconds, reads and writes of default shared preferences, resource lookup by name, and
 * several routines that turn a Uri into a readable local file path. The Uri routines form one
 * chain: getRealPathFromUri tries plain file paths and then media store queries, and as a last
 * step copies the content into the cache through copyUriToCache and copyStreamToTempFile.
 * convertToSupportedFormat builds on that chain and re-encodes an image as JPEG when queryFileInfo
 * reports a MIME type outside the accepted list. The file cleanup helpers work only on directories
 * the caller passes in.
 */
package com.garveno.smarthdr;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

final public class AppUtils {
    /**
     * Plain holder filled by queryFileInfo. For a file Uri mimeType stays null. For a content Uri
     * size is -1 when the provider reports no size, and path is null when the provider has no
     * "_data" column.
     */
    public static class FileInfo {
        public String name;
        public long size;
        public String path;
        public String mimeType;

        @Override
        public String toString()
        {
            return "name : " + name + " ; size : " + size + " ; path : " + path + " ; mime : " + mimeType;
        }
    }

    public static int dpToPx(Context context, float dp) {
        float density = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the cast rounds non-negative values to the nearest pixel: 10 dp at
        // density 2.625 gives 26.25 + 0.5 = 26.75, which becomes 26.
        return (int) (dp * density + 0.5f);
    }

    public static int getIntPreference(Context context, String pref, int defaultVal) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(pref, defaultVal);
    }

    static public long daysToMillis(long days){
        // Days become hours here, then minutes, then milliseconds: 1 day gives 24 h, 1440 min and
        // 86,400,000 ms. Very large inputs overflow the long silently.
        return hoursToMillis(days * 24);
    }

    /**
     * Returns the uri it was given when the file info cannot be read, when the type is in the
     * list, when the cache folder cannot be made, when the image cannot be decoded, or when
     * anything throws. Otherwise it returns a file Uri to a new quality-100 JPEG. MIME types are
     * compared without case. A null MIME type, as file Uris produce, and an empty list both lead
     * to a conversion attempt.
     */
    public static Uri convertToSupportedFormat(Activity activity, Uri uri, String[] supportedThumbSourceTypes){
        FileInfo fileInfo = AppUtils.queryFileInfo(activity, uri);
        if (fileInfo != null){
            boolean conversionNeeded = true;
            for (String mime : supportedThumbSourceTypes){
                if (mime.equalsIgnoreCase(fileInfo.mimeType)){
                    conversionNeeded = false;
                    break;
                }
            }
            if (conversionNeeded) {
                // This may be a path to a cache copy, or "" when copying failed. In that case
                // decodeFile returns null and no conversion happens.
                String selectedImagePath = AppUtils.getRealPathFromUri(activity, uri);
                // create cache dir if it does not exist
                File dir = new File( activity.getFilesDir() + File.separator + activity.getString(R.string.image_cache) + File.separator);
                boolean dirExists = true;
                if (!dir.exists()) {
                    // mkdir creates only this last folder, which sits directly under the app's
                    // files directory.
                    dirExists = dir.mkdir();
                }
                if (dirExists) {
                    Bitmap bm;
                    try {
                        // The timestamp plus a random UUID makes each converted file name
                        // distinct, so earlier conversions are not overwritten.
                        File converted = new File(dir + File.separator + generateTempFileName("jpg"));
                        bm = BitmapFactory.decodeFile(selectedImagePath);
                        if (bm != null){
                            FileOutputStream out = new FileOutputStream(converted);
                            bm.compress(Bitmap.CompressFormat.JPEG, 100, out);
                            out.close();
                            uri = Uri.fromFile(converted);
                        }
                    } catch (Exception e) {
                        // A failure is logged and sent as an analytics event with the source MIME
                        // type. The method then falls through and returns the original uri.
                        AppLogger.logInfo("CUtil.onActivityResult()", "exception while converting file type: " + AppUtils.stackTraceToString(e));
                        ((SmartHDRApp)activity.getApplication()).getAnalytics().trackEventWithParams("ae_import_fileconversion_failed", new ParamMap().with("mime_type", fileInfo.mimeType));
                    }
                }
            }
        }
        return uri;
    }

    public static void startSplashScreen(Context context){
        Intent splash_screen = new Intent( context, SplashScreen.class );
        context.startActivity(splash_screen);
    }

    /**
     * A "file" Uri is answered from the File alone; a missing file reports size 0. Any other
     * scheme goes through the ContentResolver. The result is null when the cursor is null, has no
     * rows, or reading a column throws. The finally block always closes the cursor.
     */
    static public FileInfo queryFileInfo(Context context, Uri uri){
        FileInfo fileInfo = new FileInfo();
        if ("file".equalsIgnoreCase(uri.getScheme())){
            File file = new File(uri.getPath());
            fileInfo.name = file.getName();
            fileInfo.size = file.length();
            fileInfo.path = file.getPath();
            return fileInfo;
        }

        ContentResolver cR = context.getContentResolver();
        Cursor cursor = cR.query(uri, null, null, null, null);
        fileInfo.mimeType = cR.getType(uri);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                int sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE);
                fileInfo.name = cursor.getString(
                        cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                if (!cursor.isNull(sizeIndex)) {
                    fileInfo.size = cursor.getLong(sizeIndex);
                } else {
                    // -1 marks an unknown size, as distinct from a real size of 0.
                    fileInfo.size = -1;
                }
                // Not every provider exposes "_data". When it is absent, the throw is swallowed
                // and the other fields are still returned with path left null.
                try {
                    fileInfo.path = cursor.getString(
                            cursor.getColumnIndexOrThrow("_data")
                    );
                } catch (Exception e){}
                return fileInfo;
            }
            return null;
        } catch (Exception e) {
            AppLogger.logInfo("CUtil", AppUtils.stackTraceToString(e));
            return null;
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Any orientation other than landscape, including an undefined one, is reported as PORTRAIT.
     */
    static public Orientation getOrientation(Context context) {
        if (context.getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE) {
            return Orientation.LANDSCAPE;
        } else {
            return Orientation.PORTRAIT;
        }
    }

    public static long minutesToMillis(long minutes) {
        return minutes * 60 * 1000;
    }

    /**
     * Runs two queries. The first reads column 0 of the first row of imageUri and keeps the text
     * after the last ':', so "image:42" becomes "42"; with no colon, lastIndexOf gives -1 and the
     * whole string is kept. The second looks up that _ID in the external images table and returns
     * its DATA column. It throws when a cursor is null or empty, and getRealPathFromUri catches
     * that.
     */
    static public String getMediaPathFromId(Activity activity, Uri imageUri){
        Cursor cursor = activity.getContentResolver().query(imageUri, null, null, null, null);
        String document_id;
        try {
            cursor.moveToFirst();
            document_id = cursor.getString(0);
        } finally {
            cursor.close();
        }
        document_id = document_id.substring(document_id.lastIndexOf(":") + 1);

        cursor = activity.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, MediaStore.Images.Media._ID + " = ? ", new String[]{document_id}, null);
        String path;
        try {
            cursor.moveToFirst();
            path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
        } finally {
            cursor.close();
        }

        return path;
    }

    /**
     * Every call writes to the same "tmp_file" in the cache directory, so each copy replaces the
     * previous one. Callers must use the result before copying again. The input stream is not
     * closed here. Returns the absolute path, or null for a null stream or any failure.
     */
    static public String copyStreamToTempFile(Activity activity, InputStream inputStream){
        if (inputStream == null){
            return null;
        }
        OutputStream output = null;
        try {
            File tmpFile = new File(activity.getCacheDir(), "tmp_file");
            if (tmpFile.exists()) {
                tmpFile.delete();
            }
            output = new FileOutputStream(tmpFile);

            byte[] buffer = new byte[16 * 1024];
            int read;

            while ((read = inputStream.read(buffer)) != -1) {
                output.write(buffer, 0, read);
            }

            output.flush();
            output.close();
            return tmpFile.getAbsolutePath();
        }
        catch (Exception e){
            // On failure only the output stream is closed, and a partly written file can be left
            // behind.
            if (output != null){
                try {
                    output.close();
                }
                catch (IOException e2){
                }
            }
        }
        return null;
    }

    /**
     * Returns "" when the stream cannot be opened or an exception occurs. A null from
     * copyStreamToTempFile is passed through as null.
     */
    static public String copyUriToCache(Activity activity, Uri uri){
        try {
            ContentResolver cr = activity.getContentResolver();
            InputStream in = cr.openInputStream(uri);

            if (in == null)
                return "";

            String path = AppUtils.copyStreamToTempFile(activity, in);
            in.close();
            return path;
        }
        catch(Exception e){
            return "";
        }
    }

    /**
     * Tries its fallbacks in order, and the first path that points to an existing file wins. The
     * order is: the whole Uri string as a path, uri.getPath(), the Uri string with a leading
     * "/file:" removed, the media store lookup by document id, a direct DATA column query, and
     * finally a copy into the cache. A null uri gives "".
     */
    static public String getRealPathFromUri(Activity activity, Uri uri) {
        if (uri == null){
            return "";
        }

        String check = uri.toString();
        if ( check != null ) {
            File file = new File( check );
            if ( file.exists() ){
                return file.getAbsolutePath();
            }
        }

        String path = uri.getPath();
        if ( path != null ){
            File file = new File( path );
            if ( file.exists() ){
                return file.getAbsolutePath();
            }
        }

        String checkUri = uri.toString();        
        if ( checkUri != null ) {
            File file = new File( checkUri );
            // The Uri text is resolved as a path. When the result starts with "/file:", those six
            // characters are cut off, so "/file:/sdcard/a.jpg" becomes "/sdcard/a.jpg".
            path = file.getAbsolutePath();
            if ( path.startsWith( "/file:" ) ) {
                if ( path.length() >= 6)
                    path = path.substring( 6 );
                if ( path != null ) {
                    file = new File( path );
                    if ( file.exists() ){
                        return path;
                    }                        
                }
            }
        }

        try {
            // Errors here are logged with a "1" prefix, and the search moves on to the next
            // fallback.
            path = getMediaPathFromId(activity, uri);
            if (path != null ){
                File file = new File(path);
                if (file.exists()){
                    return path;
                }
            }            
        } catch (Exception e){
            AppLogger.logInfo("SmartHDR.getRealPathFromURI()", "1" + stackTraceToString(e));
        }

        try {
            // Queries the DATA column directly on the uri. Errors are logged with a "2" prefix.
            Cursor cursor = activity.managedQuery(uri, new String[] { MediaStore.Images.Media.DATA }, null, null, null);
            if(cursor != null)
            {
                int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                cursor.moveToFirst();
                path = cursor.getString(column_index);
                if ( path != null ) {
                    File file = new File(path);
                    if (file.exists()){
                        return path;
                    }  
                }
            }            
        }
        catch (Exception e) {
            AppLogger.logInfo("SmartHDR.getRealPathFromURI()", "2" + stackTraceToString(e));
        }
        // This last resort returns a cache copy path that is reused by the next copy, or "" or
        // null when copying fails.
        return copyUriToCache(activity, uri);
    }

    /**
     * Grants read and write access on uri to every package with an activity that resolves intent
     * as a default. Any exception stops the loop silently, so the later packages may not be
     * granted access.
     */
    static public void grantUriPermissionToIntentApps(Context context, Intent intent, Uri uri){
        try {
            PackageManager pm = context.getPackageManager();
            List<ResolveInfo> apps = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            for (ResolveInfo app : apps){
                context.grantUriPermission(app.activityInfo.packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION|Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            }
        }
        catch (Exception e){
        }
    }

    /**
     * Appends "\n" after every line, the last one included, so "\r\n" endings become "\n". Any
     * exception discards the text read so far and returns "". Bytes are decoded with the platform
     * default charset, and the stream is left open.
     */
    static public String readStreamAsString(InputStream inputStream)
    {
        StringBuilder sb = new StringBuilder();
        try {
            BufferedReader r = new BufferedReader(new InputStreamReader(inputStream));
            String line;
            while ((line = r.readLine()) != null)
                sb.append(line+"\n");
        }
        catch (Exception e){
            AppLogger.logInfo("CUtil.InputStreamToString()", AppUtils.stackTraceToString(e));
            return "";
        }
        return sb.toString();
    }

    /**
     * Captures the full printed trace, causes included, in memory instead of on stderr.
     */
    static public String stackTraceToString(Exception e) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        PrintStream ps = new PrintStream(baos);
        e.printStackTrace(ps);
        ps.close();
        return baos.toString();
    }

    static public String generateTempFileName(String ext){
        // There is no separator between the millisecond timestamp and the UUID, giving a form like
        // "temp_<millis><uuid>.jpg".
        return "temp_" + new Date().getTime() + UUID.randomUUID() + "." + ext;
    }

    /**
     * Each of the listed characters is replaced by '_', so "a/b:c?.jpg" becomes "a_b_c_.jpg". A
     * null filename throws.
     */
    static public String sanitizeFileName(String filename){
        String toReplace = "|\\?*<\":>+[]/'";
        for (int i = 0; i < toReplace.length(); i++) {
            filename = filename.replace(toReplace.substring(i, i + 1), "_");
        }

        return filename;
    }

    public static String getStringByName(Context context, String stringName) {
        String packageName = context.getPackageName();
        // getIdentifier returns 0 for an unknown name, and getString(0) then throws
        // Resources.NotFoundException.
        int resId = context.getResources().getIdentifier(stringName,"string", packageName);
        return context.getString(resId);
    }

    public static int getDrawableIdByName(Context context, String drawableName) {
        String packageName = context.getPackageName();
        // Returns 0 when no drawable has that name.
        return context.getResources().getIdentifier(drawableName,"drawable", packageName);
    }


    /**
     * Cuts at the last '.', so "a.b.jpg" gives "a.b" and ".hidden" gives "". A name with no dot is
     * returned unchanged. The dot is not limited to the last path segment: "dir.x/file" gives
     * "dir".
     */
    static public String stripFileExtension(String s){
        if (s == null)
            return "";
        for (int i = s.length() - 1; i >= 0; i --){
            if (s.charAt(i) == '.'){
                return s.substring(0,i);
            }
        }
        return s;
    }

    public static long hoursToMillis(long hours) {
        return minutesToMillis(hours * 60);
    }

    public static long secondsToMillis(long seconds) {
        return seconds * 1000;
    }

    public static void putStringPreference(Context context, String pref, String val) {
        // commit writes synchronously, so the caller waits for the disk write. The same applies to
        // the other put helpers.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(pref, val).commit();
    }

    public static String getStringPreference(Context context, String pref, String defaultVal) {
        // String.valueOf turns a null default into the four-letter text "null", not a null result.
        return PreferenceManager.getDefaultSharedPreferences(context).getString(pref, String.valueOf(defaultVal));
    }

    public static void putBooleanPreference(Context context, String pref, boolean val) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(pref, val).commit();
    }

    public static boolean getBooleanPreference(Context context, String pref, boolean defaultVal) {
        return PreferenceManager
                .getDefaultSharedPreferences(context)
                .getBoolean(pref, defaultVal);
    }

    /**
     * Deletes the direct entries of cacheDir whose last-modified time is more than
     * maxFileDurationSeconds old, and logs each result. It does not recurse into subfolders. Age
     * is truncated to whole seconds, so 59.9 s counts as 59. A file dated in the future has a
     * negative age and is kept.
     */
    public static void clearOldCacheFiles(File cacheDir, int maxFileDurationSeconds){
        if (cacheDir == null){
            return;
        }
        File[] files = cacheDir.listFiles();
        if (files == null)
            return;

        Date now = new Date();
        for (File file : files){
            Date lastModified = new Date(file.lastModified());
            long diff = now.getTime() - lastModified.getTime();
            if (TimeUnit.MILLISECONDS.toSeconds(diff) > maxFileDurationSeconds){
                boolean deleted = file.delete();
                AppLogger.logInfo("Cache manager", "Erasing file " + file.getAbsolutePath() + " with result " + deleted);
            }
        }
    }

    /**
     * Deletes children before their parent, because a directory can only be deleted once it is
     * empty. Delete results are ignored.
     */
    public static void deleteRecursively(File dir){
        if (dir.isDirectory()) {
            for (File child : dir.listFiles()) {
                deleteRecursively(child);
            }
        }
        dir.delete();
    }

    public static void putIntPreference(Context context, String pref, int val) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(pref, val).commit();
    }

    public static float pxToDp(Context context, float px) {
        float density = context.getResources().getDisplayMetrics().density;
        // Reverses dpToPx without rounding: 27 px at density 2.625 gives about 10.29 dp.
        return px/density;
    }

    /**
     * Returns true when a request was started, with the answer arriving in the activity's
     * permission callback under requestReference. Returns false when permissionId is already
     * granted. Only permissionId is checked, but MANAGE_DOCUMENTS is requested alongside it.
     */
    public static boolean requestStoragePermission(AppCompatActivity activity, String permissionId, int requestReference){
        if (ContextCompat.checkSelfPermission(activity, permissionId)
                != PackageManager.PERMISSION_GRANTED) {

            ActivityCompat.requestPermissions(activity,
                    new String[]{
                            permissionId,
                            Manifest.permission.MANAGE_DOCUMENTS
                    },
                    requestReference);
            return true;
        } else {
            return false;
        }
    }

}
