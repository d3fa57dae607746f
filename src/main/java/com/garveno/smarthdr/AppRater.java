/*
 * Counts app launches and records the first-launch time in the "apprater" preferences. It offers
 * the rating dialog once the app has been launched at least 30 times and a week has passed since
 * the first launch, unless "dontshowagain" is set. showRatingDialog can also be called directly,
 * with the flag check made optional.
 */
package com.garveno.smarthdr;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.app.FragmentActivity;

public class AppRater {
	public static void onAppLaunch(FragmentActivity activity) {
		SharedPreferences sp = activity.getSharedPreferences("apprater", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		Long launch_count = sp.getLong("launch_count", 0) + 1;
		editor.putLong("launch_count", launch_count);
		
		// Lascio impostato il valore della prima volta che è stata aperta l'app
		Long date_firstLaunch = sp.getLong("date_firstlaunch", 0);
		if (date_firstLaunch == 0) {
			date_firstLaunch = System.currentTimeMillis();
			editor.putLong("date_firstlaunch", date_firstLaunch);
		}
		
		// The count and the first-launch time are committed before the early return, so they are
		// saved even when the prompt is suppressed.
		editor.commit();

		if (sp.getBoolean("dontshowagain", false))
			return;
		
		if (launch_count >= 30) {
			// For example, a 30th launch on day 5 after the first launch shows nothing. From day 7
			// on, the dialog appears on every launch while "dontshowagain" stays unset.
			if (System.currentTimeMillis() >= date_firstLaunch + AppUtils.daysToMillis(7))
				showRatingDialog(activity, true, false);
		}
	}
	
	public static void showRatingDialog(FragmentActivity activity, boolean commenti, boolean checkDontShowAgain) {
		// Passing false skips the preference check and always shows the dialog.
		if (checkDontShowAgain)
			if (isDontShowAgain(activity))
				return;
		
		RateMeDialog.show(activity, commenti);
	}
	
	public static boolean isDontShowAgain(Context context) {
		SharedPreferences sp = context.getSharedPreferences("apprater", Context.MODE_PRIVATE);
		if (sp.getBoolean("dontshowagain", false))
			return true;
		
		return false;
	}
}
