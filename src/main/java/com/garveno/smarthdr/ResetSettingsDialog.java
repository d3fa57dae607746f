package com.garveno.smarthdr;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.DialogPreference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;

/**
 *  tratta dell'esecuzione dell'evento di cancellazione delle preferenze. E' innescato
 *  dall'onClick sull'elemento dialog della classe DialogPreference
 */

class ResetSettingsDialog extends DialogPreference {

    public ResetSettingsDialog(Context ctxt, AttributeSet attrs) {
        super(ctxt, attrs);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

        // Any other button leaves the preferences untouched.
        if (which != DialogInterface.BUTTON_POSITIVE) return; // evento non gestito dalla classe

        // declare as final to be available in the anony class
        final MyPreferenceActivity activity;

        // se cancellazione eseguita allora resetta le preferenze a
        // quelle standard controllate dalla configurazione preferences.xml
        SharedPreferences.Editor editor =
                PreferenceManager.getDefaultSharedPreferences(getContext()).edit();

        editor.clear();
        // The clear is committed first, so it does not erase the defaults written next.
        editor.commit();
        // readAgain true makes the defaults in R.xml.preferences apply even if they were applied
        // before.
        PreferenceManager.setDefaultValues(getContext(), R.xml.preferences, true);

        // verifica ed aggiorna la versione system della configurazione
        activity = (MyPreferenceActivity)getContext();

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);

        AppVersion saved_version = AppVersionUtils.loadSavedVersion(activity);
        AppVersion current_version = AppVersionUtils.readInstalledVersion(activity);

        // The stored version keys are rewritten whenever major, minor or versionCode differ from
        // the saved values.
        if (current_version.major != saved_version.major ||
                current_version.minor != saved_version.minor ||
                current_version.versionCode != saved_version.versionCode) {

            SharedPreferences.Editor sharedPrefEditor = prefs.edit();

            sharedPrefEditor.putInt("app_version_minor", current_version.minor);
            sharedPrefEditor.putInt("app_version_major", current_version.major);
            sharedPrefEditor.putInt("app_version_code", current_version.versionCode);
            sharedPrefEditor.commit();
        }

        if (activity != null) {
            // Recreate runs 100 ms later on the main thread, after this click callback returns, so
            // the screen reloads with the reset values.
            new Handler().postDelayed(new Runnable(){
                @Override
                public void run() {
                    activity.recreate();
                }
            }, 100);
        }

    }
}
