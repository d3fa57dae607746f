/*
 * Shows a title-less About dialog with the installed app version and a close button, and keeps
 * only one copy on screen at a time. Callers go through showNewInstance, which looks for a
 * fragment tagged "about_dialog" before showing a new one. onCreate sets the style before the
 * dialog is built. onCreateView inflates the layout, makes the button dismiss the dialog, fills in
 * the version text and stops the window from dimming the activity behind it.
 */
package com.garveno.smarthdr;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

public class AboutDialog extends DialogFragment {
	/*
	 * Metodo per la creazione di un
	 * nuovo oggetto del tipo AboutDialog.
	 */
	static AboutDialog newInstance() {
		return new AboutDialog();
	}

	/*
	 * Metodo per la creazione di un
	 * nuovo oggetto del tipo AboutDialog
	 * e la sua visualizzazione.
	 */
	static boolean showNewInstance(FragmentActivity activity) {
		AboutDialog dialog;
		android.support.v4.app.Fragment fragment;
		
		// The tag lookup stops repeated calls, such as a double tap, from stacking a second
		// dialog: if a fragment with this tag is already attached, nothing is shown and false is
		// returned.
		fragment = activity.getSupportFragmentManager().findFragmentByTag("about_dialog");
		if (fragment != null)
			return false;
		else {
			dialog = newInstance();
			// show throws IllegalStateException when the activity has already saved its state; the
			// exception is logged and false is returned instead of letting it crash the app.
			try {
				dialog.show(activity.getSupportFragmentManager(), "about_dialog");

				return true;
			} catch (IllegalStateException e) {
				AppLogger.logInfo("AboutDialog.showNewInstance()", "Eccezione: " + AppUtils.stackTraceToString(e));

				return false;
			}
		}
	}

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		
		// The style has to be set here in onCreate, before onCreateDialog builds the Dialog, or it
		// is not applied.
		setStyle(DialogFragment.STYLE_NO_TITLE, getTheme());
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return super.onCreateDialog(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.about_dlg, container, false);
		Button btn = (Button)view.findViewById(R.id.close_btn);

		btn.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		
		AppVersion appVersion = AppVersionUtils.readInstalledVersion(this.getContext());
		TextView text;
		
		text = (TextView)view.findViewById(R.id.app_version);
		// For example, major 2, minor 1 and versionCode 35 give "version 2.1.35"; the third number
		// is the version code, not a patch number.
		text.setText("version " + appVersion.major + "." + appVersion.minor + "." + appVersion.versionCode);

		// Clearing the dim flag leaves the activity behind the dialog at full brightness.
		getDialog().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		
		return view;
	}
}
