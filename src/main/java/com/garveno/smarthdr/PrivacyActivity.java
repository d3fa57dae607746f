/*
 * Shows the bundled privacy policy HTML in a zoomable WebView. Launched normally it offers accept
 * and decline: accepting stores "privacy_accepted" as true, starts Import and closes this screen,
 * while declining just closes it. With the extra "show_buttons" false, as sent from settings, only
 * an OK button that closes the screen is shown.
 */
package com.garveno.smarthdr;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

public class PrivacyActivity extends BaseActivity implements View.OnClickListener {

    private String tag = "PrivacyActivity";

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.accept_btn) {
            AppUtils.putBooleanPreference(this, "privacy_accepted", true);
            Intent intent = new Intent();
            intent.setClass(PrivacyActivity.this, Import.class);
            startActivity(intent);
            finish();
        } else if (id == R.id.decline_btn) {
            finish();
        } else if (id == R.id.ok_btn) {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy);

        //============================================================================================================
        if (getIntent() != null) {
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                // Defaults to true, so an intent without this extra keeps accept and decline
                // visible.
                boolean showButtons = extras.getBoolean("show_buttons", true);
                if (!showButtons) {
                    findViewById(R.id.buttons).setVisibility(View.GONE);
                    findViewById(R.id.ok_btn).setVisibility(View.VISIBLE);
                }
            }
        }
        //============================================================================================================

        AppLogger.logInfo("ProductPageActivity.onCreate()", "");

        WebView privacyView = (WebView) findViewById(R.id.privacy_policy_view);
        privacyView.getSettings().setBuiltInZoomControls(true);
        // The page is read from the app's assets folder, so it loads without a network connection.
        privacyView.loadUrl("file:///android_asset/smart_hdr_privacy_policy.html");
    }
}
