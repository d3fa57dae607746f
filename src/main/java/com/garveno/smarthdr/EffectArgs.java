/*
 * Packs an effect's name, category, four float parameters and preview flag into a Bundle under the
 * keys that EffectRunningDialog.onCreateView reads back.
 */
package com.garveno.smarthdr;

import android.os.Bundle;

class EffectArgs {
    static Bundle createArguments(
        String fxName, String fxCatName, float param1, float param2, float param3,
        float param4, boolean previewMode
    ) {
        // Either string missing yields null, and EffectRunningDialog.showDialog then refuses to
        // show and returns false.
        if ( fxName == null || fxCatName == null )
            return null;

        Bundle arguments = new Bundle();

        arguments.putString("fx_name", fxName);                 // name
        arguments.putString("fx_cat_name", fxCatName);          // category
        arguments.putFloat("fx_param1", param1);                // param1
        arguments.putFloat("fx_param2", param2);                // param2
        arguments.putFloat("fx_param3", param3);
        arguments.putFloat("fx_param4", param4);
        arguments.putBoolean("preview_mode", previewMode);

        return arguments;
    }
}
