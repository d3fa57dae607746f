/*
 * Ad networks that can be named to AdProviderFactory; only ADPN_ADMOB yields a provider there.
 */
package com.garveno.smarthdr;

enum AdProviderName {
	ADPN_ADMOB,
	ADPN_FLURRY,
	ADPN_TAPFORTAP,
	ADPN_VUNGLE,
	ADPN_STARTAPP,
	ADPN_INMOBI
}
