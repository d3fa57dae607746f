/*
 * Shows a dialog that promotes another app, with a portrait or landscape layout chosen in
 * onCreate. It keeps the provider and adu_name extras it was started with. Both buttons return
 * RESULT_OK with those two values and finish. The open-app button first launches the store page
 * and logs an analytics event.
 */
package com.garveno.smarthdr;

import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

public class GarveNoAdsActivity extends BaseActivity implements View.OnClickListener{
	
	private String provider = "";
	private String adu_name = "";
	
	AnalyticsTracker getAnalytics()
	{
		// The application object must be a SmartHDRApp, or this cast throws ClassCastException.
		return ( (SmartHDRApp) getApplication() ).getAnalytics();
	}

	//we get if phone is in portrait or landscape
	Orientation getScreenOrientation()
	{ 
		Orientation orientation;
		
 		Configuration cfg = getResources().getConfiguration();

 		// Any orientation other than landscape, including undefined or square, is treated as
 		// portrait.
 		if(cfg.orientation == Configuration.ORIENTATION_LANDSCAPE)
 			orientation = Orientation.LANDSCAPE;
 		else
 			orientation = Orientation.PORTRAIT;
 		
 		return orientation;
	}
	
	@Override
    public void onClick(View v) {
		int v_id = v.getId();
		
		// User clicks "Close"
		if (v_id == R.id.CloseButton)
		{
		    // The two values received in onCreate are sent back to the caller.
		    Intent results = new Intent();			    
		    results.putExtra("provider", provider);
		    results.putExtra("adu_name", adu_name);
		    
		    setResult(RESULT_OK, results);
		    finish();
		}
		else
		// User clicks "LOW POLY OPEN APP"
		if(v_id == R.id.LowPolyOpenApp)
		{
			Intent lowpolyIntent = new Intent(Intent.ACTION_VIEW);
			lowpolyIntent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.garveno.lowpolycamera"));
			lowpolyIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        	startActivity(lowpolyIntent);

            // The event is logged after the store activity is started and before this screen
            // finishes.
            getAnalytics().trackEventWithParams( "ae_playpixads_open_app_page", new ParamMap().with( "app_name", "LowPoly" ) );

            Intent lowpolyResults = new Intent();  
            lowpolyResults.putExtra("provider", provider);
            lowpolyResults.putExtra("adu_name", adu_name);
            
		    setResult(RESULT_OK, lowpolyResults);
		    finish();
		}
    }

	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
    {
		super.onCreate(savedInstanceState);
		
		Intent intent = getIntent();
		if(intent != null)
			if(intent.getExtras() != null)
			{
				// Bundle.getString returns null for a missing key, so these fields can become null
				// despite their "" initializers.
				provider = intent.getExtras().getString("provider");
				adu_name = intent.getExtras().getString("adu_name");
			}
		
		// Only the portrait branch logs an orientation event.
		if( getScreenOrientation() == Orientation.PORTRAIT )
		{
			setContentView(R.layout.playpixads_dialog_portrait);
			getAnalytics().trackEvent("ae_smarthdr_orientation_portrait");
		}
		else
			setContentView(R.layout.playpixads_dialog_landscape);

		// The shown event is logged for either layout.
		getAnalytics().trackEventWithParams("ae_playpixads_showed", new ParamMap().with("app_name", "LowPoly") );
    }
}
