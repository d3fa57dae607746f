/*
 * Builds a settings entry whose title shows the installed app's version, read from the package
 * manager when the preference is created. The version name is split into major and minor numbers,
 * formatted by AppVersionUtils, and followed by a fixed release credit.
 */
package com.garveno.smarthdr;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;

class AppVersionPreference extends Preference {
  public AppVersionPreference(Context context, AttributeSet attrs) {
    super(context, attrs);
    AppVersion appVersion = new AppVersion();
    try {
      PackageInfo pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
      // A name like "2.5.1" gives major 2 and minor 5; any further parts are ignored.
      String[] names = pinfo.versionName.split("\\.");
      appVersion.major = Integer.valueOf(names[0]);
      appVersion.minor = Integer.valueOf(names[1]);
      appVersion.versionCode = pinfo.versionCode;
    } catch(PackageManager.NameNotFoundException nameNotFound) {
      nameNotFound.printStackTrace();
      // If the package lookup fails, both numbers become -1 and versionCode is left unset.
      appVersion.major = appVersion.minor = -1;
    }
    this.setTitle("Version " + AppVersionUtils.formatVersion(appVersion)+"  -  Release by Sam Doe");
  }
  @Override
  protected void onBindView(View view) {
    super.onBindView(view);
  }
}
