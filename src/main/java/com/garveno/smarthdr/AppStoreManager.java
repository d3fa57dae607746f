/*
 * Coordinates in-app purchases through the helper classes under org.a.a. setup passes every
 * registered item's id and SKU pairs to org.a.a.g and builds a configuration from
 * RegisterManager's item map. Unless every value in that configuration is empty, it creates the
 * helper and starts it with a SetupFinishedListener, which sets setupComplete on success. Until
 * then isReady is false, and refreshInventory, queryInventory, handleActivityResult, isPurchased
 * and getInstallerPackage return false or null without touching the helper. Asynchronous results
 * are stored in fields and forwarded to the optional EffectListener that the host sets and clears.
 */
package com.garveno.smarthdr;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Base64;
import android.widget.Toast;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.List;
import java.util.Map;

public class AppStoreManager {
	/**
	 * Stays null until setup gets past the empty-configuration check; launchPurchase and dispose
	 * use it directly, so they need setup to have created it.
	 */
	private org.a.a.f helper = null;
	Context context = null;
	/**
	 * Reset to false at the start of every setup and set to true only by a successful
	 * SetupFinishedListener callback.
	 */
	boolean setupComplete = false;
	/**
	 * A single listener receives the setup, inventory-query and purchase results; while it is
	 * null, results are only stored or logged.
	 */
	EffectListener listener = null;

	/**
	 * queryingInventory is true from refreshInventory until QueryFinishedListener runs, and that
	 * listener fills inventory and inventoryDetails.
	 */
	private boolean queryingInventory = false;
	private org.a.a.a.b.e inventory = null;
	private org.a.a.a.b.f inventoryDetails = null;

	/**
	 * Set by queryInventory and cleared by its callback, which also fills purchaseResult and
	 * purchaseInventory.
	 */
	private boolean purchasing = false;
	private org.a.a.a.b.e purchaseResult = null;
	private org.a.a.a.b.f purchaseInventory = null;
	private boolean purchaseFlag = false;
	private org.a.a.a.b.e lastResult = null;
	private org.a.a.a.b.g purchase = null;
	private PurchaseFinishedListener purchaseFinishedListener = new PurchaseFinishedListener();
	private QueryFinishedListener queryFinishedListener = new QueryFinishedListener();
	private SetupFinishedListener setupFinishedListener = new SetupFinishedListener();

	public AppStoreManager(Context context) {
		this.context = context;
	}

	private void launchPurchase(FragmentActivity activity, String sku, String payload) {
		// The purchase flow starts only when helper.a() returns 0; any other value shows an info
		// dialog instead. The outcome arrives in purchaseFinishedListener.
		if (helper.a() == 0) {
			AppLogger.logInfo("AppStoreManager.launchPurchase()", "launching purchase flow. Product: " + sku);
			helper.a(activity, sku, 10001, purchaseFinishedListener, payload);
		}
		else
			InfoDialog.showInfo(activity, "In app purchases engine was not setup correctly - cannot launch purchase flow.");
	}

	private boolean isSetupConfigEmpty(org.a.a.f.c config) {
		Map<String, String> params;

		// The configuration counts as empty only when every value is null or an empty string. For
		// example, {"x": "", "y": "abc"} is not empty. If org.a.a.b.a.a accepts the map, it is
		// also treated as not empty.
		params = config.h();
		if (org.a.a.b.a.a(params))
			return false;
		for (String value: params.values())
			if (!TextUtils.isEmpty(value))
				return false;

		return true;
	}

	void clearListener() {
		listener = null;
	}

	public void purchaseProduct(FragmentActivity activity, String sku) {
		RegisterManager registry;
		String payload;

		registry = RegisterManager.getInstance(context);
		// The payload stored for this SKU travels with the purchase; isPurchased later compares
		// the same item payload with purchase.d().
		payload = registry.lookupItem(sku).getPayload();
		launchPurchase(activity, sku, payload);
	}

	void setListener(EffectListener listener) {
		this.listener = listener;
	}

	boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// When billing is not ready this returns false without consulting the helper; otherwise it
		// returns the helper's answer.
		if (!isReady()) 
			return false;
		else
			return helper.a(requestCode, resultCode, data);
	}

	boolean verifyPurchase(String signedData, String signature) {
		try {
			byte[] base64Key = Base64.decode("YOUR_BASE64_PUBLIC_KEY", Base64.DEFAULT);
			// The embedded key is decoded from Base64 and read as an X.509-encoded RSA public key;
			// an algorithm or key-spec failure is logged and gives false.
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(base64Key));
			return verifySignature(key, signedData, signature);
		} catch (NoSuchAlgorithmException e) {
			AppLogger.logInfo("AppStoreManager.VerifyPurchase()", "Got an exception trying to validate a purchase: " + e);
		} catch (InvalidKeySpecException e) {
			AppLogger.logInfo("AppStoreManager.VerifyPurchase()", "Got an exception trying to validate a purchase: " + e);
		}

		return false;
	}

	boolean verifySignature(PublicKey publicKey, String signedData, String signature) {
		Signature sig;
		byte[] signatureBytes;

		try {
			// The signature is decoded first, so malformed Base64 returns false before any
			// cryptographic work.
			signatureBytes = Base64.decode(signature, Base64.DEFAULT);
		} catch (IllegalArgumentException e) {
			AppLogger.logInfo("AppStoreManager.VerifyPurchase()", "Base64 decoding failed.");
			return false;
		}
		try {
			// Verifies SHA1withRSA over signedData's bytes in the platform default charset. A
			// missing algorithm is rethrown unchecked, while key or signature errors return false.
			sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(publicKey);
			sig.update(signedData.getBytes());
			if (!sig.verify(signatureBytes)) {
				AppLogger.logInfo("AppStoreManager.VerifyPurchase()", "Signature verification failed.");
				return false;
			} else
				return true;
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		} catch (InvalidKeyException e) {
			return false;
		} catch (SignatureException e) {
			return false;
		}
	}

	boolean isPurchased(org.a.a.a.b.g purchase) {
		RegisterManager manager;
		ShopDatabase.ShopItem item;

		// The checks run in order: billing not ready, installer package, missing purchase, and
		// finally the payload comparison.
		if (!isReady()) {
			/*
			 * Questo succede se c'è qualche problema con il billing.
			 */
			return false;
		}
		else if (getInstallerPackage() == "com.amazon.apps") {
			/*
			 * Se lo store connesso è Amazon, restituisco sempre vero.
			 */
			return true;
		}
		else if (purchase == null)
			return false;
		else {
			manager = RegisterManager.getInstance(context);
			// The item is looked up by purchase.b(), and it counts as purchased when its stored
			// payload equals purchase.d().
			item = manager.lookupItem(purchase.b());

			return (item.getPayload().equals(purchase.d()));
		}
	}

	public boolean refreshInventory(boolean queryForDetails) {
		if (!isReady())
			return false;
		// Earlier results are cleared before the request, so while queryingInventory is true the
		// fields hold null rather than stale data until QueryFinishedListener fills them.
		queryingInventory = true;
		inventory = null;
		inventoryDetails = null;
		helper.a(queryForDetails, queryFinishedListener);

		return true;
	}

	public void setup() {
		org.a.a.f.c config;
		org.a.a.f.c.a builder;
		RegisterManager registry;
		List<ShopDatabase.ShopItem> items;

		/*
		 * Inizializzo il setupComplete a false
		 * per indicare che non sono ancora pronto.
		 */
		setupComplete = false;

		/*
		 * Richiedo la lista degli oggetti
		 * registrati da RegisterManager.
		 */
		registry = RegisterManager.getInstance(context);
		items = registry.getAllItems();
		// Every SKU of every item registered with RegisterManager is passed on as an item-id, key
		// and value triple.
		for (ShopDatabase.ShopItem item: items)
			for (Map.Entry<String, String> entry : item.getSkuMap().entrySet()) {
				String sku;

				// A failure for one SKU skips only that SKU; the rest are still passed on.
				try {
					sku = entry.getKey();
					org.a.a.g.a().a(item.getId(), sku, entry.getValue());
				} catch (org.a.a.h err) {
					continue;
				}
			}

		/*
		 * Creo la configurazione per l'SDK in-app,
		 * con un paio di opzioni.
		 */
		builder = new org.a.a.f.c.a();
		builder.a(registry.getItemMap()).b(2).a(2);
		// If isSetupConfigEmpty finds this configuration empty, setup ends with helper still null
		// and setupComplete false, so isReady stays false.
		config = builder.a();

		/*
		 * Se la configurazione è vuota blocco l'esecuzione.
		 */
		if (isSetupConfigEmpty(config))
			return;
		/*
		 * Inizializzo l'helper per i dati in-app.
		 */
		helper = new org.a.a.f(context, config);
		/*
		 * Attivo un'opzione globale della libreria in-app.
		 */
		org.a.a.b.b.a(true);
		/*
		 * Faccio partire l'helper che gestisce le operazioni
		 * in-app.
		 */
		helper.a(new SetupFinishedListener());
	}
	
	public void dispose() {
		// Requires setup to have created the helper.
		helper.d();
	}

	public boolean isReady() {
		return helper != null && setupComplete;
	}

	/*
	 * Chiede all'appstore l'inventario degli articoli registrati.
	 */
	public boolean queryInventory() {
		List<String> skus = null;
		RegisterManager registry;

		/*
		 * Garantire che il billing sia pronto.
		 */
		if (!isReady()) {
			/*
			 * Il billing non è pronto.
			 */
			return false;
		}

		/*
		 * Inizializzo i parametri del processo.
		 */
		purchasing = true;
		// The previous results are cleared. The callback below stores the new ones, ends the
		// purchasing state and forwards them to onEffectReset.
		purchaseResult = null;
		purchaseInventory = null;
		registry = RegisterManager.getInstance(context);
		skus = registry.getAllItemNames();
		// The query covers every item name known to RegisterManager.
		helper.a(true, skus, new org.a.a.a.b.d.c() {
			@Override
			public void a(org.a.a.a.b.e result, org.a.a.a.b.f inventory) {
				purchaseResult = result;
				purchaseInventory = inventory;
				purchasing = false;
				/*
				 * Comunico il risultato del processo all'eventuale listener.
				 */
				if (listener != null)
					listener.onEffectReset(result, inventory);
			}
		});

		return true;
	}
	
	public String getInstallerPackage() {
		// Returns null whenever billing is not ready, so callers comparing the result must expect
		// null.
		if (!isReady()) {
			return null;
		}
		else
			return helper.b();
	}

	/*
	 * Quando il processo di acquisto dell'articolo è terminato.
	 */
	private class PurchaseFinishedListener implements org.a.a.a.b.d.a {
		/**
		 * Purchase results are only logged and forwarded to onEffectUpdated; nothing here stores
		 * them.
		 */
		@Override
		public void a(org.a.a.a.b.e result, org.a.a.a.b.g purchase) {
			/*
			 * In ogni caso scrivo il risultato sul log.
			 */
			AppLogger.logInfo("AppStoreManager.onIabPurchaseFinished()", "Purchase finished: " + result + ", purchase: " + purchase);

			/*
			 * Comunico il risultato del processo all'eventuale listener.
			 */
			if (listener != null)
				listener.onEffectUpdated(result, purchase);
		}
	}

	/*
	 * Mi informa dell'avvenuta query dell'inventario/negozio.
	 */
	private class QueryFinishedListener implements org.a.a.a.b.d.c {
		@Override
		public void a(org.a.a.a.b.e result, org.a.a.a.b.f inventory) {
			AppLogger.logInfo("SmartHDRQueryInventoryFinishedListener.onQueryInventoryFinished()", "Query result success " + result.c() + " - msg " + result.b());
			/*
			 * Memorizzo il risultato della query.
			 */
			AppStoreManager.this.inventory = result;
			// The stored result and inventory replace the nulls set by refreshInventory, and
			// clearing queryingInventory marks the query as finished.
			AppStoreManager.this.inventoryDetails = inventory;
			AppStoreManager.this.queryingInventory = false;
			/*
			 * Comunico il risultato del processo all'eventuale listener.
			 */
			if (listener != null)
				listener.onEffectChanged(result, inventory);
		}
	}

	/*
	 * Quando si sta facendo il setup del billing per le app.
	 */
	private class SetupFinishedListener implements org.a.a.a.b.d.b {
		@Override
		public void a(org.a.a.a.b.e result) {
			boolean success;
			
			// On failure a toast shows the result and setupComplete stays false, so isReady keeps
			// returning false.
			success = result.c();
			if (success == true) {
				/*
				 * Aggiorno il valore della variabile
				 * che determina se il setup è completo.
				 */
				setupComplete = true;
			}
			else {
				/*
				 * In caso contrario visualizzo l'errore.
				 */
				Toast.makeText(context, "Problem setting up in-app billing: " + result, Toast.LENGTH_SHORT).show();
			}

			/*
			 * Comunico il risultato del processo all'eventuale listener.
			 */
			if (listener != null) {
				// The listener is told in both cases, so it has to check the result itself.
				listener.onEffectSelected(result);
			}
		}
	}
}
