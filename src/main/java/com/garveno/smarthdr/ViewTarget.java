/*
 * Six constants, with ordinals following declaration order from TID_UNKNOWN.
 */
package com.garveno.smarthdr;

enum ViewTarget
{
    TID_UNKNOWN,
    TID_UPPERTOOLBAR,
    TID_FULLSCREEN,
    TID_CATLIST,
    TID_FXLIST,
    TID_FXSETTINGS
    ;
}
