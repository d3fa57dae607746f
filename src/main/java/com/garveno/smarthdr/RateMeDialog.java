/*
 * Builds the rating prompt as an AlertDialog inside a DialogFragment. The comments flag travels in
 * the fragment arguments and picks the message text, and the now and never buttons write the
 * apprater preference before anything else happens.
 */
package com.garveno.smarthdr;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;

/**
 * Asks the user to rate the app now, later or never. "Now" opens the store page and, like
 * "never", sets the "dontshowagain" flag AppRater reads; "later" leaves it unset.
 */
public class RateMeDialog extends DialogFragment {

    static void show(FragmentActivity activity, boolean comments) {
        RateMeDialog dialog = new RateMeDialog();
        Bundle data = new Bundle();
        data.putBoolean("comments", comments);
        dialog.setArguments(data);
        // The tag rate_me_dialog identifies the dialog in the fragment manager.
        dialog.show(activity.getSupportFragmentManager(), "rate_me_dialog");
    }

    void setDontShowAgain() {
        // commit writes synchronously, so the flag is on disk before the store activity starts.
        getActivity().getSharedPreferences("apprater", Context.MODE_PRIVATE).edit().putBoolean("dontshowagain", true).commit();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Missing arguments count as comments false.
        boolean comments = getArguments() != null && getArguments().getBoolean("comments");
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.rate_title)
                .setMessage(comments ? R.string.rate_msg_comments : R.string.rate_msg)
                .setPositiveButton(R.string.rate_now, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        setDontShowAgain();
                        // Opens the store listing for this app's own package name through
                        // whichever app handles ACTION_VIEW.
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(
                                "https://play.google.com/store/apps/details?id=" + getActivity().getPackageName())));
                    }
                })
                .setNeutralButton(R.string.rate_later, null)
                .setNegativeButton(R.string.rate_never, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        setDontShowAgain();
                    }
                })
                .create();
    }
}
