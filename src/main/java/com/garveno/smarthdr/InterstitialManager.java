/*
 * Decides whether an interstitial ad may be shown and, if so, which registered provider shows it.
 * registerProvider builds a provider through the factory, gives it its ad units and records one
 * placement entry per unit name. showInterstitial first checks canShow, then collects the
 * providers that report a ready ad for the placement, shuffles them, sorts them by show count and
 * asks the first one to show. The global gates are the enabled flag, a minimum app launch count
 * and a cooldown since the last successful show, and each placement record has its own cooldown as
 * well. The mute flag and the start, pause, resume and release calls are passed on to every
 * provider in the map.
 */
package com.garveno.smarthdr;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

class InterstitialManager {
	/**
	 * The default global cooldown is four minutes, converted by AppUtils; the constructor and
	 * resetCooldown apply it.
	 */
	public static final long DEFAULT_COOLDOWN  = AppUtils.minutesToMillis(4);
	/**
	 * The launch count the app must reach before canShow allows any interstitial.
	 */
	public static final long DEFAULT_MIN_LAUNCHES = 30;

	private long cooldownMillis;
	/**
	 * Holds the time of the last successful show across all placements, in
	 * System.currentTimeMillis units; 0 means no show yet, so the first global cooldown check
	 * passes.
	 */
	private long lastShownTime;
	private long minLaunches;
	private boolean muted;
	private boolean enabled;

	/**
	 * Keyed by provider name, so registerProvider rejects a second provider under a name already
	 * present.
	 */
	Map<AdProviderName, AdProviderBase> providers = new HashMap<AdProviderName, AdProviderBase>();

	/**
	 * Holds the show state of one placement. cooldownMillis starts at 0 and has no setter here, so
	 * the per-placement check in canShow passes for every record unless that field is changed.
	 */
	class PlacementRecord {
		long lastShownTime;
		long cooldownMillis;
		String placement;

		PlacementRecord(String placement) {
			this.placement = placement;
			lastShownTime = 0;
			cooldownMillis = 0;
		}

		long getCooldownMillis() {
			return cooldownMillis;
		}

		void setLastShownTime(long time) {
			lastShownTime = time;
		}

		long getLastShownTime() {
			return lastShownTime;
		}
	}

	/**
	 * Holds one record per ad-unit name seen in registerProvider; a unit name shared by several
	 * providers uses a single record.
	 */
	private Map<String, PlacementRecord> lastShownByPlacement = new HashMap<String, PlacementRecord>();
	SmartHDR app = null;

	/**
	 * Construct interstitial manager
	 */
	public InterstitialManager(SmartHDR app) {
		enabled = true;
		muted = false;
		this.app = app;
		resetCooldown();
		resetMinLaunches();
		lastShownTime = 0;
	}

	/**
	 * Keeps only the providers whose isInterstitialReady is true for the placement, in HashMap
	 * order, and returns an empty list when none are ready.
	 */
	private ArrayList<AdProviderBase> getProvidersFor(String placement) {

		ArrayList<AdProviderBase> result = new ArrayList<AdProviderBase>();

		for (Map.Entry<AdProviderName, AdProviderBase> entry : providers.entrySet()) {
			AdProviderBase provider = entry.getValue();
			if (provider.isInterstitialReady(placement)) {
				result.add(provider);
			}
		}

		return result;
	}

	/**
	 * Start loading ads in all providers
	 */
	public void loadAll() {
		for (Map.Entry<AdProviderName, AdProviderBase> entry : providers.entrySet()) {
			for (Map.Entry<AdProviderName, AdProviderBase> providerEntry : providers.entrySet()) {
				AdProviderBase provider = providerEntry.getValue();
				provider.load();
			}
		}
	}

	/**
	 * set cooldown length for all interstitials
	 * @param millis cooldown length in milliseconds
	 */
	public void setCooldownMillis(long millis) {
		// A negative value is clamped to 0, which turns the global cooldown off.
		cooldownMillis = millis < 0 ? 0 : millis;
	}

	/**
	 * set enabled status
	 * @param enable enable status
	 */
	public void setEnabled(boolean enable) {
		enabled = enable;
	}

	/**
	 * Register a new provider.
	 *
	 * @param name the provider name
	 * @param ids placements
	 * @param config the configuration information
	 * @return true for success
	 */
	public boolean registerProvider(AdProviderName name, ArrayList<AdUnit> ids, AdConfig config) {
		// Registration is refused while the manager is disabled, and a refused provider is not
		// added later if the manager is enabled again.
		if (!isEnabled()) {
			return false;
		}

		// A duplicate name returns false and leaves the existing provider untouched.
		if (providers.containsKey(name)) {
			return false;
		}

		// create the provider
		AdProviderBase provider = AdProviderFactory.createProvider(name, config);
		if (provider == null) {
			return false;
		}

		// The new provider takes the current mute state, because setMuted only reaches providers
		// that are already in the map.
		provider.setMuted(isMuted());

		// create intersitial ad units
		provider.loadUnits(ids);

		// add the provider object to the list
		providers.put(name, provider);

		// register the placements associated with the provider
		for (AdUnit unit : ids) {
			// A record is created only when absent, so a placement's last show time survives when
			// another provider registers the same unit name.
			PlacementRecord record = lastShownByPlacement.get(unit.name);
			if (record == null) {
				record = new PlacementRecord(unit.name);
				lastShownByPlacement.put(unit.name, record);
			}
		}
		return true;
	}

	/**
	 * check if interstitial allowed
	 * @param placement ad placement
	 * @return true if allowed
	 */
	public boolean canShow(String placement) {
		if (!isEnabled()) {
			return false;
		}

		// With the default of 30 and a launch count of 29, the call returns false.
		if (app.getLaunchCount() < getMinLaunches()) {
			return false;
		}

		// With the default 240000 ms cooldown and a last show at time t, a call at t+100000 gives
		// 100000 < 240000 and is refused.
		if ((System.currentTimeMillis() - lastShownTime) < getCooldownMillis()) {
			return false;
		}

		PlacementRecord record = lastShownByPlacement.get(placement);

		// A placement with no record skips this check and is allowed.
		if ((record != null) && (System.currentTimeMillis() - record.getLastShownTime()) < record.getCooldownMillis()) {
			return false;
		}

		return true;
	}

	/**
	 * Shows an interstitial for the placement
	 * @param placement the interstitial placement
	 * @param callback the interstitial callback
	 * @return true if can show
	 */
	public boolean showInterstitial(final String placement, final Callback callback) {

		// check if ok to show
		if (!canShow(placement)) {
			return false;
		}

		final ArrayList<AdProviderBase> list = getProvidersFor(placement);

		// When no provider is ready, nothing is shown and no timestamps change.
		if (list.size() == 0) {
			return false;
		}

		// shuffle list
		Collections.shuffle(list, new Random());
		// Orders providers by the showCount of the PendingRequest each returns for the placement,
		// lowest first, and treats a pair as equal if either request is null. Collections.sort is
		// stable, so ties keep the shuffled order and the pick among equally used providers is
		// random.
		class ProviderComparator implements Comparator {

			public int compare(Object a, Object b) {
				return compareProviders((AdProviderBase) a, (AdProviderBase) b);
			}

			public int compareProviders(AdProviderBase first, AdProviderBase second) {
				int result = 0;
				PendingRequest firstRequest = first.getAd(placement);
				PendingRequest secondRequest = second.getAd(placement);

				if ((firstRequest == null) || (secondRequest == null)) {
					result = 0;

				} else if (firstRequest.showCount < secondRequest.showCount) {
					result = -1;
				} else if (firstRequest.showCount > secondRequest.showCount) {
					result = 1;
				}

				return result;
			}
		}

		// sort the list
		Collections.sort(list, new ProviderComparator());

		// get first
		AdProviderBase provider = list.get(0);

		// Only a true result updates the timestamps and sends analytics; on false the cooldowns
		// stay as they were.
		boolean result = provider.showInterstitial(placement, callback);

		if (result == true) {
			lastShownTime = System.currentTimeMillis();
			// The placement record gets the same timestamp as the global cooldown.
			lastShownByPlacement.get(placement).setLastShownTime(lastShownTime);

			// Sends the chosen provider's name both as an event parameter and as a separate event
			// named after the provider.
			app.getAnalytics().trackEventWithParams("ae_ads_show_interstitial",
													new ParamMap().with("provider_name", list.get(0).getProviderName()));

			app.getAnalytics().trackEvent(list.get(0).getProviderName() + "_interstitial");
		}

		return result;
	}

	public void pauseAll() {
		for (Map.Entry<AdProviderName, AdProviderBase> entry : providers.entrySet()) {
			AdProviderBase provider = entry.getValue();
			provider.onPause();
		}
	}

	/*
	 * set minimum launches after which interstitials can appear
	 */
	public void setMinLaunches(long count) {
		// A negative count is clamped to 0, which allows interstitials from the first launch.
		minLaunches = count < 0 ? 0 : count;
	}

	/**
	 * The stored flag is also applied to providers registered later.
	 */
	public void setMuted(boolean status) {
		muted = status;

		for (Map.Entry<AdProviderName, AdProviderBase> entry : providers.entrySet()) {
			AdProviderBase provider = entry.getValue();
			provider.setMuted(status);
		}
	}

	public void resumeAll() {
		for (Map.Entry<AdProviderName, AdProviderBase> entry : providers.entrySet()) {
			AdProviderBase provider = entry.getValue();
			provider.onResume();
		}
	}

	public void startAll() {
		for (Map.Entry<AdProviderName, AdProviderBase> entry : providers.entrySet()) {
			AdProviderBase provider = entry.getValue();
			provider.onStart();
		}
	}

	public void releaseAll() {
		for (Map.Entry<AdProviderName, AdProviderBase> entry : providers.entrySet()) {
			AdProviderBase provider = entry.getValue();
			provider.destroy();
		}
		// Each provider is destroyed before the map is cleared, so later lifecycle calls reach no
		// provider; placement records are kept.
		providers.clear();
	}

	public long getCooldownMillis() {
		return cooldownMillis;
	}

	public void resetCooldown() {
		cooldownMillis = DEFAULT_COOLDOWN;
	}

	public long getMinLaunches() {
		return minLaunches;
	}

	public void resetMinLaunches() {
		minLaunches = DEFAULT_MIN_LAUNCHES;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public boolean isMuted() {
		return muted;
	}
}
