/*
 * Settings dialog that chooses between two landscape layouts with a pair of radio buttons and
 * stores the choice in the landscape layout string preference. onBindDialogView checks one button
 * from the stored value and wires the two buttons to uncheck each other; onClick writes the
 * preference only when the positive button is pressed.
 */
package com.garveno.smarthdr;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.DialogPreference;
import android.support.v7.widget.AppCompatRadioButton;
import android.util.AttributeSet;
import android.view.View;
import android.view.Window;
import android.widget.CompoundButton;

class LandscapeLayoutDialog extends DialogPreference {

  public LandscapeLayoutDialog(Context context, AttributeSet attrs) {
    super(context, attrs);
    setDialogLayoutResource(R.layout.landscape_mode_chooser_dialog);
    setDialogMessage("CIAO");
  }

  @Override
  protected void onBindDialogView(View view) {
    super.onBindDialogView(view);

    final AppCompatRadioButton originalBtn = (AppCompatRadioButton) view.findViewById(R.id.radio_btn_original);
    final AppCompatRadioButton alternativeBtn = (AppCompatRadioButton) view.findViewById(R.id.radio_btn_alternative);

    String pref = AppUtils.getStringPreference(getContext(), getContext().getString(R.string.pref_key_landscape_layout), SmartHDR.defaultLayoutPref);
    // A stored value equal to SmartHDR.defaultLayoutPref, or no stored value since that is also
    // the fallback, checks the original button; any other value checks the alternative one.
    if (SmartHDR.defaultLayoutPref.equals(pref)) {
      originalBtn.setChecked(true);
      alternativeBtn.setChecked(false);
    } else {
      originalBtn.setChecked(false);
      alternativeBtn.setChecked(true);
    }

    // Each listener unchecks the other button when its own becomes checked, so exactly one stays
    // selected.
    originalBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
          alternativeBtn.setChecked(false);
        }
      }
    });

    alternativeBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
          originalBtn.setChecked(false);
        }
      }
    });
  }

  @Override
  public void onDialogClosed(boolean positiveResult) {
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    // Only the positive button saves; any other button leaves the preference untouched.
    if (which == DialogInterface.BUTTON_POSITIVE) {
      final Dialog dialogWindowOwner = getDialog();
      final Window window = dialogWindowOwner != null ? dialogWindowOwner.getWindow() : null;
      // The radio button is found through the dialog's window; if the dialog, window or view is
      // missing, nothing is saved.
      final View v = window != null ? window.getDecorView() : null;
      final AppCompatRadioButton btn = v != null ? (AppCompatRadioButton) v.findViewById(R.id.radio_btn_original) : null;
      if (btn != null) {
        // Original maps to defaultLayoutPref and the alternative to originalLayoutFlag, matching
        // how onBindDialogView reads them back.
        if (btn.isChecked()) {
          AppUtils.putStringPreference(getContext(), getContext().getString(R.string.pref_key_landscape_layout), SmartHDR.defaultLayoutPref);
        } else {
          AppUtils.putStringPreference(getContext(), getContext().getString(R.string.pref_key_landscape_layout), SmartHDR.originalLayoutFlag);
        }
      }
    }
  }
}
