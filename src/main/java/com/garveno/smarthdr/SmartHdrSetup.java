/*
 * Prepares the app's data folder when the packaged app version is newer than the version saved in
 * preferences. setupData recreates the folder under the app's files directory, copies
 * smarthdr_data.zip from the asset root into it, extracts it with ImageLib.DecodeAssets and
 * deletes the zip. It then stores the packaged major, minor and version code in the default shared
 * preferences, so the next needsUpdate check sees no change. Every failure returns false without
 * saving the version, so the next call tries again; all of them except a failed extraction also
 * show a toast.
 */
package com.garveno.smarthdr;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SmartHdrSetup
{
	/**
	 * Absolute path ending in a separator, or "" when the files directory is not writable.
	 */
	private String dataDir;
	private Activity activity;
	
	public SmartHdrSetup(Activity activity)
	{
		this.activity = activity;
		File dir = activity.getFilesDir();
		if(dir.canWrite())
		{
			setDataDir( dir.getAbsolutePath() + File.separator + activity.getResources().getString(R.string.data_folder) + File.separator);
		}
		else
			setDataDir("");
	}
	
    /**
     * Copies until read returns -1 and leaves both streams open for the caller to close; the
     * buffer is passed in so one allocation serves every file.
     */
    private void copyStream(InputStream input, OutputStream output, byte[] buffer) throws IOException
    {
    	int read;
    	read = 0;
        while ((read = input.read(buffer)) != -1)
        {
            output.write(buffer, 0, read);
        }
    }
    
    /**
     * Same comparison as the instance method, for callers that have only a Context.
     */
    public static boolean needsUpdate(Context context)
    {
        AppVersion installed = AppVersionUtils.loadSavedVersion(context);
        AppVersion packaged = AppVersionUtils.readInstalledVersion(context);

        return packaged.isNewerThan(installed, true);
    }
    
    private boolean copyAssets(String toDir)
    {
        AssetManager assetManager = activity.getAssets();

        String[] files = null;
        try
        {
            // Lists only the asset root, and only smarthdr_data.zip is copied. The method returns
            // false when the listing or the copy fails.
            files = assetManager.list("");
        }
        catch (IOException e)
        {
            Log.e("tag", "Failed to get asset file list.", e);
            return false;
        }
        // toDir must end with a separator, because the file name is appended to it directly.
        byte[] buffer = new byte[2048];
        for(String filename : files)
        {
        	if(filename.equals("smarthdr_data.zip"))
        	{
	        	AppLogger.logInfo("asset file ", filename);
	            InputStream in = null;
	            OutputStream out = null;
	            try
	            {
	              in = assetManager.open(filename);
	              // FileOutputStream replaces any existing file with the same name.
	              out = new FileOutputStream(toDir + filename);
	              copyStream(in, out, buffer);
	              in.close();
	              in = null;
	              out.flush();
	              out.close();
	              out = null;
	            }
	            catch(IOException e)
	            {
	            	AppLogger.logInfo("copyAssetsToDirectory3", "Failed to copy asset file: " + filename + " exception : " + AppUtils.stackTraceToString(e));
	            	// Closes whichever streams are still open before reporting the failure.
	            	try
	            	{
	            		if(in != null) in.close();
	            		if(out != null) out.close();
	            	}
	            	catch(IOException ignored)
	            	{
	            	}
	            	return false;
	            }
	            
	            AppLogger.logInfo("copyAssetsToDirectory3", " file " +  filename + " copied");
        	}
        }
        // Also returns true when the asset root has no smarthdr_data.zip, in which case nothing
        // was copied.
        return true;
    }
	
	/**
	 * setupData may run on a worker thread, so the message is shown from the main thread.
	 */
	private void showError(final String message)
	{
		activity.runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
			}
		});
	}

	private void setDataDir(String path)
	{
		dataDir = path;
	}
	public String getDataDir()
	{
		return dataDir;
	}
	
	public boolean needsUpdate()
	{
        AppVersion installed = AppVersionUtils.loadSavedVersion(activity);
        AppVersion packaged = AppVersionUtils.readInstalledVersion(activity);

        return packaged.isNewerThan(installed, true);
    }
	
	/**
	 * Only logs both versions and changes nothing.
	 */
	void showAppVersion()
	{
        AppVersion installed = AppVersionUtils.loadSavedVersion(activity);
        AppVersion packaged = AppVersionUtils.readInstalledVersion(activity);

        AppLogger.logInfo("SmartHDRSetup.ShowAppVersion()", "installed major " + installed.major + " installed minor " + installed.minor +
                " installed version code " + installed.versionCode);
        AppLogger.logInfo("SmartHDRSetup.ShowAppVersion()", "pkg app major " + packaged.major + " pkg app minor " + packaged.minor +
                " pkg version code " + packaged.versionCode);
    }
	
	public boolean setupData()
	{
		// When no update is needed the existing folder is used as it is.
		if(!needsUpdate() )
		{
			return true;
		}
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);

        File dir = activity.getFilesDir();
        boolean result;
        if(dir.canWrite())
        {
            result = true;
            // The path is recomputed here, so getDataDir is current even if the files directory
            // was not writable when the object was built.
            setDataDir( dir.getAbsolutePath() + File.separator + activity.getResources().getString(R.string.data_folder) + File.separator);
        }
        else
            result = false;
        if(!result)
        {
            showError("Error copying assets (2) - " + getDataDir());
            return false;
        }

        File prev = new File( getDataDir() );
		
		if(!prev.exists())
		{
            result = prev.mkdirs();
		}
		else
		{
			// An existing folder is deleted and recreated, so files from an earlier version do not
			// survive; a failed mkdirs shows error (1).
			AppUtils.deleteRecursively(prev);
            result = prev.mkdirs();
		}
		
		if(result)
		{
	        if( !copyAssets(getDataDir()) )
	        {
	        	showError("Error copying assets (0) - " + getDataDir());
	        	return false;
	        }
	        
	        //unzip data; a failed extraction leaves the version unsaved
	        if( !ImageLib.DecodeAssets(getDataDir(), "smarthdr_data.zip", getDataDir()) )
	        	return false;
	        //the zip file has already been unzipped, so it's safe to remove it
	        AppUtils.deleteRecursively(new File(getDataDir() + File.separator + "smarthdr_data.zip") );
	        
	        AppVersion installed = AppVersionUtils.loadSavedVersion(activity);
	        AppVersion packaged = AppVersionUtils.readInstalledVersion(activity);
	        // All three fields are compared, so a version that differs in any one of them is
	        // written.
	        if(packaged.major != installed.major || packaged.minor != installed.minor ||  packaged.versionCode != installed.versionCode )
	        {
	        	//remember the version the data was set up for
				SharedPreferences.Editor editor = prefs.edit();
                editor.putInt("app_version_minor", packaged.minor);
                editor.putInt("app_version_major", packaged.major);
                editor.putInt("app_version_code", packaged.versionCode);

				// commit writes synchronously, so the version is stored before true is returned.
				editor.commit();
	        }
	        return true;
		}
		else
		{
			showError("Error copying assets (1) - " + getDataDir());
			return false;
		}
	}
}
