/*
 * Shows a full-screen splash, installs a process-wide handler for uncaught exceptions, and after
 * the first layout either starts an install or opens the main SmartHDR activity. With no install
 * needed, the main activity starts after splashDelay. With an install, the launch is left to
 * onPostExecute, which launches at once if the activity is resumed and otherwise sets
 * pendingLaunch for onResume to act on.
 */
package com.garveno.smarthdr;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import java.io.PrintWriter;
import java.io.StringWriter;

public class SmartHDRSplashScreen extends Activity implements SplashListener
{
	private final long splashDelay = 1500; // 1.5 secondi
	
	enum State
	{
		STATE_UNSET,
		STATE_ONRESUME,
		STATE_ONPAUSE
	};
	
	/**
	 * Latest resume or pause, set by onResume and onPause, so onPostExecute can tell whether the
	 * activity is in the foreground; STATE_UNSET until the first onResume.
	 */
	private State state = State.STATE_UNSET;
	
	/**
	 * Set when onPostExecute arrives while the activity is not resumed; the next onResume then
	 * launches the main activity.
	 */
	private boolean pendingLaunch = false;
	
	final Thread.UncaughtExceptionHandler defaultExceptionHandler;
	
	public SmartHDRSplashScreen()
	{
		// Captured at construction, before onCreate installs its own handler, so this holds the
		// handler that was in place earlier and can be chained to.
		defaultExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
	}
        
    /**
     * Uses the application's tracker when the app is a SmartHDRApp, otherwise a tracker created
     * from the default provider name.
     */
    AnalyticsTracker getAnalytics()
    {
    	Application app = getApplication();
    	if( app instanceof SmartHDRApp )
    	{
    		return ((SmartHDRApp)app).getAnalytics();
    	}
    	return AnalyticsProviderFactory.createTracker( AnalyticsProviderName.APN_DEFAULTANALYTICS );
    }            

	@Override
    public void onCreate(Bundle savedInstanceState)
    {
		AppLogger.logInfo( "SmartHDRSplashScreen.onCreate()", "onCreate()");

        super.onCreate(savedInstanceState);
        
        AppLogger.logInfo( "SmartHDRSplashScreen.onCreate()", "super.onCreate() called");

		final SmartHDRSplashScreen splashScreen = this;
	    
    	final Thread.UncaughtExceptionHandler uncaughtExceptionHandler = new Thread.UncaughtExceptionHandler() {
    		 
    	    public void uncaughtException(Thread thread, Throwable ex) {
    	    	
    	    	StringWriter sw = new StringWriter();
    	    	ex.printStackTrace(new PrintWriter( sw ) );    			

    	    	String callStack = sw.toString();

    			splashScreen.getAnalytics().logError( "exception", "Exception : " + ex.toString(),  ex);

    	        // Exceptions on threads whose name starts with AdWorker are logged and then
    	        // dropped: the earlier handler is not called for them.
    	        if( thread.getName().startsWith("AdWorker") )
    	        {
    	        	Log.w( "ADMOB", "AdWorker thread thrown an exception.", ex );
    	        	
	    			FileLog.append( "sdcard/smarthdr_splashscreen_log_exception.txt", "ADMOB - AdWorker thread thrown an exception: " + ex.toString() + " - stack trace: " + callStack);
    	        } 
    	        else 
    	        {	    	    	
    	        	if( defaultExceptionHandler == null )
    	        	{
    	    			FileLog.append( "sdcard/smarthdr_splashscreen_log_exception.txt", "No default handler - Exception: " + ex.toString() + " - stack trace: " + callStack);

    	    			// With no earlier handler to delegate to, the exception is rethrown
    	    			// wrapped in a RuntimeException.
    	    			throw new RuntimeException( "No default uncaught exception handler.", ex);
    	        	} 
    	        	else 
    	        	{
    	        		
	    	    		FileLog.append( "sdcard/smarthdr_splashscreen_log_exception.txt", "Exception: " + ex.toString() + " - stack trace: " + callStack);

    	        		defaultExceptionHandler.uncaughtException(thread, ex);
    	        	}
    	        }
    	    }
    	};
    	
    	Thread.setDefaultUncaughtExceptionHandler( uncaughtExceptionHandler );        		

        AppLogger.logInfo("SmartHDRSplashScreen.onCreate()", "Setting windows features");
        
		//
		// hide title bar
		//
		requestWindowFeature( Window.FEATURE_NO_TITLE );
		// requestWindowFeature must be called before setContentView, which is why both window
		// changes come first.
		getWindow().setFlags(
		    WindowManager.LayoutParams.FLAG_FULLSCREEN, 
		    WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		setContentView(R.layout.splashscreen);

		AppLogger.logInfo("SmartHDRSplashScreen.onCreate()", "setting font");
		//
		// setting font
		//
		TextView logo_text_view = (TextView) findViewById(R.id.smarthdr_logo_text );
		Typeface trench_font = Typeface.createFromAsset(getAssets(), "smarthdr_data/trench500nv.ttf");
		logo_text_view.setTypeface( trench_font );
        
		final View view = findViewById( R.id.splash_screen_id );
		
		ViewTreeObserver vto = view.getViewTreeObserver();
		// The listener fires once the splash view has been laid out, so the install check and the
		// delay begin only after layout.
		if (vto.isAlive()) {
		    vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
		        @SuppressWarnings("deprecation")
				@Override
		        public void onGlobalLayout() {

					AppLogger.logInfo("SmartHDRSplashScreen view.onGlobalLayout()", "");	
					
					// Removes itself on the first call so the check and launch run once;
					// removeOnGlobalLayoutListener exists only from Jelly Bean, so older versions
					// use the deprecated name.
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
					{
			            view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
					}
		            else
					{
		            	view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
					}
		            
		            SmartHdrSetup installChecker = new SmartHdrSetup(splashScreen);
		            installChecker.showAppVersion();
		            
		            AppVersion app_version = AppVersionUtils.readInstalledVersion( splashScreen );

		            AppLogger.logInfo("SmartHDRSplashScreen view.onGlobalLayout()", "app version " + app_version.major + "." + app_version.minor + "." + app_version.versionCode );

		            // needsUpdate picks the path: install with the installing text shown and the
		            // version hidden, or show the version and launch after splashDelay.
		            if ( installChecker.needsUpdate() )
		            {
		            	AppLogger.logInfo("SmartHDRSplashScreen view.onGlobalLayout()", "installing...");
		            	
		                TextView tvInstalling = (TextView)findViewById( R.id.tv_installing );            
		                tvInstalling.setVisibility( View.VISIBLE );

						TextView version_text_view = (TextView) findViewById(R.id.tv_version);
						version_text_view.setVisibility( View.GONE );

						/*
						 *  Cancello eventuali preferenze precedenti a causa di una reinstallazione.
						 */
						boolean registrationCleared = RegistrationCleaner.clear( splashScreen );

						AppLogger.logInfo( "SmartHDRSplashScreen.onCreate()", "Registro cancellato causa re-installazione: " + (registrationCleared? "true" : "false" ) );

		            	// No launch is scheduled on this path; only onPostExecute, or onResume
		            	// with pendingLaunch set, calls launchMainActivity.
		            	new InstallTask(splashScreen, installChecker).execute();
		            }
		            else
		            {
		            	AppLogger.logInfo("SmartHDRSplashScreen view.onGlobalLayout()", "no need to install");

						TextView version_text_view = (TextView) findViewById(R.id.tv_version);
						version_text_view.setText("Version " + AppVersionUtils.formatVersion( AppVersionUtils.readInstalledVersion( splashScreen ) ));
						
			            Handler handler = new Handler();
						// Finishes the splash and starts SmartHDR after splashDelay, regardless of
						// the activity's resumed state at that moment.
						handler.postDelayed(new Runnable()
						{

							@Override
							public void run()
							{
								SmartHDRSplashScreen.this.finish();

								Intent mainIntent = new Intent().setClass(SmartHDRSplashScreen.this, SmartHDR.class);
								startActivity(mainIntent);

								AppLogger.logInfo("SmartHDRSplashScreen view.onGlobalLayout()", "splash scren finished, activity started...");
							}

						}, splashDelay /* delay */);            	
		            }
		        }
		    });
		}
    	
		AppLogger.logInfo( "SmartHDRSplashScreen.onCreate()", "end");
    }
	
	@Override
	protected void onPause()
	{
		super.onPause();
		state = State.STATE_ONPAUSE;
	}

	
	@Override
	protected void onResume()
	{
		AppLogger.logInfo( "SmartHDRSplashScreen.onResume()", "" );
		
		super.onResume();

		state = State.STATE_ONRESUME;
		
		// Completes a launch that onPostExecute deferred because the activity was paused or not
		// yet resumed.
		if( pendingLaunch )
		{
			AppLogger.logInfo( "SmartHDRSplashScreen.onResume()", "launching Smart HDR" );
			launchMainActivity();
		}		
	}
	
	 
    /**
     * Not calling super keeps the back key from finishing the splash.
     */
    @Override
    public void onBackPressed()
    {
        // il tasto back viene ignorato durante lo splash
    }


	/**
	 * SplashListener callback: launches now only if the last lifecycle event was a resume;
	 * otherwise the launch waits for the next onResume.
	 */
	@Override
	public void onPostExecute()
	{
		if( getState() == State.STATE_ONRESUME )
		{
			AppLogger.logInfo( "SmartHDRSplashScreen.PostExecute()", "launching Smart HDR" );
			launchMainActivity();
		}
		else
		{
			pendingLaunch = true;
		}
	}

	private State getState()
	{
		return state;
	}
	
	/**
	 * Finishes the splash before starting SmartHDR so it leaves the back stack and back from
	 * SmartHDR does not return here.
	 */
	private void launchMainActivity()
	{
		finish();

		Intent mainIntent = new Intent().setClass(SmartHDRSplashScreen.this, SmartHDR.class);
		startActivity(mainIntent);		
	}

}
