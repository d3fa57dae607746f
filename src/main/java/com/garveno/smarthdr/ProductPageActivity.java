package com.garveno.smarthdr;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.viewpagerindicator.CirclePageIndicator;
import com.viewpagerindicator.PageIndicator;

import java.util.List;

/**
 * Product detail screen. It shows one product page, runs an auto-scrolling image pager on some
 * portrait pages, and hands store purchases to a retained ShopProductFragment, looked up by the
 * tag "ShopProductFragment".
 */
public class ProductPageActivity extends BaseActivity implements View.OnClickListener {

    private String tag = "ProductPageActivity";

    /**
     * When onActivityResult gets this request code with non-null data, it logs the "test_str"
     * extra.
     */
    public static int testRequestCode = 1000;

    private ViewPager pager = null;
    private PageIndicator indicator = null;

    /**
     * Index of the shown product, read from the "product_page" extra in onCreate. It stays -1
     * until then.
     */
    private int productPage = -1;

    /**
     * Price text from the store. Empty means not received yet, and updateBuyButton then shows the
     * progress bar.
     */
    private String price = "";

    /**
     * Headless fragment kept across rotation that owns the AppStoreManager and gets its callbacks.
     * activity is set in onAttach and cleared in onDetach, so it can be null between the two.
     */
    public static class ShopProductFragment extends Fragment implements EffectListener {

        /** riferimento all'attivita' associata o null */
        ProductPageActivity activity = null;


        AppStoreManager helper = null;

        String price = null;

        ProductPageActivity getProductActivity() {
            return this.activity;
        }

        /**
         * Needs helper, which onCreate leaves null when the register is not ready.
         */
        void launchPurchase(String sku) {
            helper.purchaseProduct(getProductActivity(), sku);
        }

        /**
         * Returns without refreshing when result.d() is true. Otherwise it asks the helper for
         * refreshInventory(false).
         */
        @Override
        public void onEffectSelected(org.a.a.a.b.e result) {
            if (result.d()) {
                return;
            }
            // obtains info about store items
            helper.refreshInventory(false);
        }

        @Override
        public void onEffectChanged(org.a.a.a.b.e result, org.a.a.a.b.f inventory) {
            // controlla che non ci siano stati errori
            if (result.d() || inventory == null) {
                return;
            }

            // The register is updated and reloaded before updateBuyButton, so isProductPurchased
            // reads the new owned items. The inventory query for sku and price runs after that.
            RegisterManager.getInstance(getProductActivity()).registerPurchases(inventory);

            RegisterManager.getInstance(getProductActivity()).loadRegister();

            // testo esistenza dell'activity
            if (getProductActivity() != null && !getProductActivity().isFinishing()) {
                getProductActivity().updateBuyButton();
            }

            // run an async inventory query to update products information (sku + price)
            helper.queryInventory();

        }

        /**
         * A verified purchase is handled at once only when the activity is resumed. Otherwise it
         * is parked in pendingPurchase for ProductPageActivity.onResume. Only one is kept, so a
         * second purchase before resume replaces the first.
         */
        @Override
        public void onEffectUpdated(org.a.a.a.b.e result, org.a.a.a.b.g purchase) {

            AppLogger.logInfo("ShopProductFragment", ".onIabPurchaseFinished() - result " + result.toString());
            AppLogger.logInfo("ShopProductFragment", ".onIabPurchaseFinished() - purchase " +
                    (purchase != null ? purchase.toString() : " null") );

            if (!verifyPurchase(result, purchase)) return;

            if (getProductActivity() != null &&
                    getProductActivity().getActivityState() == ActivityState.ASTATE_RESUME) {
                // l'activity c'e' quindi procede
                getProductActivity().handlePurchaseFinished(purchase);
            } else {
                // keeps a copy of purchase task
                this.pendingPurchase = purchase;
            }

        }


        /**
         * Returns the helper's answer. The activity does not use it.
         */
        boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
            AppLogger.logInfo("ShopProductFragment", ".HandleActivityResult() - data=" + (data == null ? "null" : data) );

            return helper.handleActivityResult(requestCode, resultCode, data);
        }

        /**
         * indica se esiste un acquisto in attesa di esecuzione dopo il refresh
         */
        boolean hasPendingPurchase() {
            return this.pendingPurchase != null;
        }

        /**
         * Hands out the parked purchase once and clears it. Returns null when none is parked.
         */
        org.a.a.a.b.g  takePendingPurchase() {
            // remove on get
            org.a.a.a.b.g  response = this.pendingPurchase;
            this.pendingPurchase = null;
            return response;
        }

        /**
         * checks the purchase result, its payload and its signature
         */
        boolean verifyPurchase(org.a.a.a.b.e result, org.a.a.a.b.g purchase) {
            if (result == null || purchase == null || result.d()) {

                if (result != null && getProductActivity() != null) {
                    // track the error
                    getProductActivity().getAnalytics().trackEventWithParams("ae_purchase_failed",
                            new ParamMap().with("response", Integer.toString(result.a()) ).
                                    with("message", result.b()).
                                    with("purchase", purchase != null ? purchase.toString() : "null"));
                }

                return false;
            }

            // verifica correttezza del payload
            if (!helper.isPurchased(purchase)) {
                if (getProductActivity() != null) {
                    // track the error
                    getProductActivity().getAnalytics().trackEventWithParams("ae_purchase_payload_error",
                            new ParamMap().with("purchase", purchase != null ? purchase.toString() : "null"));
                }
                return false;
            }

            // verifica della transazione (signature)
            if (!helper.verifyPurchase(purchase.f(), purchase.g())) {
                AppLogger.logInfo("ShopProductFragment", "Got a purchase: " + purchase + "; but signature is bad. Skipping...");
                if (getProductActivity() != null) {
                    // track the error
                    getProductActivity().getAnalytics().trackEventWithParams("ae_purchase_bad_signature",
                            new ParamMap().with("purchase", purchase != null ? purchase.toString() : "null"));
                }
                return false;
            }

            return true;
        }

        String getPrice() {
            return this.price;
        }

        /**
         * Returns early when result.d() is true, inventory is null or the fragment is detached (as
         * during rotation). Otherwise it looks up the current page's register sku in inventory.c()
         * and keeps the entry's b() value, which the activity shows on the buy button; an
         * inventory without that sku leaves it unknown.
         */
        @Override
        public void onEffectReset(org.a.a.a.b.e result, org.a.a.a.b.f inventory) {
            if (result.d() || inventory == null || getProductActivity() == null) {
                return;
            }

            // reads the store details of the sku of the current product page
            org.a.a.a.b.i details = (org.a.a.a.b.i) inventory.c().get(
                    RegisterManager.getInstance(null).getItemAt(getProductActivity().getProductPage()).getId());
            if (details == null) {
                return;
            }
            this.price = details.b();

            if (getProductActivity() != null && !getProductActivity().isFinishing()) {
                getProductActivity().setPrice(this.price);
                getProductActivity().updateBuyButton();
            }
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {

            super.onActivityCreated(savedInstanceState);
            AppLogger.logInfo("ShopProductFragment.onActivityCreated()", "");

            // analyticsSent lives in the retained instance, so "ae_shop_page_selected" fires once
            // per fragment and not again after each rotation.
            if(!analyticsSent) {
                analyticsSent = true;

                ProductPageActivity activity = getProductActivity();
                RegisterManager registerMng = RegisterManager.getInstance(activity);

                String page_item = registerMng.getItemAt(activity.getProductPage()).getName();

                activity.getAnalytics().trackEventWithParams("ae_shop_page_selected",
                        new ParamMap().with("page_item", page_item));
            }

        }

        /**
         * Called when a fragment is first attached to its context. onCreate(Bundle) will be called after this.
         */

        @Override
        public void onAttach(Context context) {
            super.onAttach(context);
            // Only a ProductPageActivity host is kept. Any other context leaves activity null.
            if (context instanceof ProductPageActivity) {
                this.activity = (ProductPageActivity)context;
            }
        }

        /**
         * Retains the fragment across activity re-creation and sets up the store helper.
         */
        @Override
        public void onCreate(Bundle savedInstanceState) {

            AppLogger.logInfo("ShopProductFragment.onCreate()", "");
            super.onCreate(savedInstanceState);

            // importante perche consente la rotazione del device
            setRetainInstance(true);

            // With no ready register, no helper is created and helper stays null for this
            // fragment's life.
            RegisterManager registerMng = RegisterManager.getInstance(getActivity());
            if (registerMng == null || !registerMng.isReady()) {
                return;
            }

            // Create the helper, passing it our context
            helper = new AppStoreManager(getContext());

            // associo il listener
            helper.setListener(this);

            // carica il modulo
            helper.setup();

        }


        @Override
        public void onDestroy() {
            AppLogger.logInfo("ShopProductFragment.onDestroy()", "");
            super.onDestroy();

            // The listener is removed before dispose, so no store callback reaches a destroyed
            // fragment.
            if (helper != null) {
                // deregister the callback listener
                helper.setListener(null);
                helper.dispose();
            }
        }

        /**
         * Called when the fragment is no longer attached to its context
         */
        @Override
        public void onDetach() {
            super.onDetach();
            AppLogger.logInfo("ShopProductFragment.onDetach()", "effetto completato");
            // Cleared so callbacks that arrive while detached, as during rotation, find null
            // instead of a dead activity.
            this.activity = null;
        }

        /**
         * called when a fragment is visible to the user and actively running
         */
        @Override
        public void onResume() {

            super.onResume();

        }

        boolean analyticsSent = false;

        org.a.a.a.b.g  pendingPurchase; // purchase finished task waiting to be executed

    }


    // indica se e' disponibile un aquisto da elaborare
    boolean purchaseAvailable = false;
    /**
     * Last finished purchase. onSaveInstanceState stores it as JSON and onCreate restores it.
     */
    org.a.a.a.b.g purchase = null;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Pass on the activity result to the helper for handling
        AppLogger.logInfo("AppStoreManager.onActivityResult()", "requestCode " + requestCode + " resultCode " + resultCode);

        // The fragment sees every result before the test-code check. super runs last.
        ShopProductFragment fragment = getShopFragment();
        if (fragment != null) {
            fragment.handleActivityResult(requestCode, resultCode, data);
        }

        if (requestCode == testRequestCode && data != null) {
            String test_str = data.getStringExtra("test_str");
            AppLogger.logInfo(tag, ".onActivityResult() - test_str " + test_str );
        }

        super.onActivityResult(requestCode, resultCode, data);

    }

    // metodo di intervento sull'acquisto specifico ------------------------------

    /**
     * esegue la gestione specifica della fine dell'acquisto
     * @param purchase - oggetto purchase restituito dall'elaborazione
     */

    void handlePurchaseFinished(org.a.a.a.b.g purchase) {

        AppLogger.logInfo(tag, ".onIabPurchaseFinished() - purchase " +
                (purchase != null ? purchase.toString() : " null") );

        // registra il prodotto acquistato
        RegisterManager.getInstance(this).registerItem(purchase.b());
        RegisterManager.getInstance(this).loadRegister();

        Intent data = new Intent();
        data.putExtra("purchase", new Gson().toJson(purchase));
        setResult(10002, data);

        purchaseAvailable = true;
        this.purchase = purchase;

        // MediaPlayer.create returns null when the sound cannot be prepared. The sound is then
        // skipped.
        MediaPlayer audio_notification = MediaPlayer.create(this, R.raw.purchase);
        if (audio_notification != null) {
            // The player is released once the sound has played.
            audio_notification.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer player) {
                    player.release();
                }
            });
            audio_notification.start();
        }

        List<String> items = RegisterManager.getInstance(this).getRegisteredItems();
        // "Votaci!" is shown only when the register holds exactly one item after this
        // registration.
        if (items != null && items.size() == 1) {
            InfoDialog.showInfo(this, "Votaci!");
        } else {
            InfoDialog.showInfo(this, getString(R.string.purchase_ok));
        }

        // setta il bottone di acquisto
        setBuyButtonState(getString(R.string.product_activity_purchased), false, false);

        // track effected purchase
        getAnalytics().trackEventWithParams("ae_purchase_completed",
                new ParamMap().with("app_store", purchase.h()).
                        with("sku", purchase.b()).
                        with("time", Long.toString(purchase.c())).
                        with("purchase", purchase.toString()));

    }

    AnalyticsTracker getAnalytics() {
        Application application = getApplication();
        // Any application that is not a SmartHDRApp gets a default tracker instead.
        if (application instanceof SmartHDRApp) {
            return ((SmartHDRApp) application).getAnalytics();
        }
        return AnalyticsProviderFactory.createTracker(AnalyticsProviderName.APN_DEFAULTANALYTICS);
    }

    boolean isProductPurchased() {
        RegisterManager rmng = RegisterManager.getInstance(this);
        String sku = rmng.getItemAt(this.productPage).getId();

        // verifica il register
        int status = RegisterManager.getInstance(this).getStatus(sku);

        // Counts as purchased only when the register status of the page's sku is 2.
        return status == 2;
    }

    int getProductPage() {
        return this.productPage;
    }

    /**
     * Three states. Purchased: label shown, button disabled. Price unknown (""): progress bar shown,
     * button enabled. Price known: "buy" text plus the price, button enabled.
     */
    void updateBuyButton() {
        if (isProductPurchased())
            setBuyButtonState(getString(R.string.product_activity_purchased), false, false);
        else {
            String price = getPrice();
            if (price.equals(""))
                setBuyButtonState("", true, true);
            else
                setBuyButtonState(getString(R.string.product_activity_buy) + " " + getPrice(), false, true);
        }
    }

    String getPrice() {
        return this.price;
    }

    ShopProductFragment getShopFragment() {
         return (ShopProductFragment)getSupportFragmentManager().findFragmentByTag("ShopProductFragment");
    }

    // store the price of the product
    void setPrice(String price) {
        // Null becomes "" so updateBuyButton's equals check never sees null.
        this.price = price == null ? "" : price;
    }

    // change button state
    void setBuyButtonState(String text, boolean enable_progress_bar, boolean enable_button) {

        Button button = (Button)findViewById(R.id.buy_now);
        button.setText(text);
        if (enable_button) {
            button.setClickable(true);
            button.setEnabled(true);
        }
        else {
            button.setClickable(false); // disabilita qualsiasi reazione se cliccato
            button.setEnabled(false);
        }
        // The progress bar is visible only when enable_progress_bar is true.
        findViewById(R.id.buy_now_progress_bar).setVisibility(!enable_progress_bar ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onClick(View v) {

        if (v.getId() == R.id.buy_now) {
            // avvia l'acquisto dello sku del prodotto
            RegisterManager rmng = RegisterManager.getInstance(this);
            String sku = rmng.getItemAt(this.productPage).getId();

            ShopProductFragment fragment = getShopFragment();
            fragment.launchPurchase(sku);
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        AppLogger.logInfo("ProductPageActivity.onCreate()", "");

        if (getIntent() == null) {
            finish();
            return;
        }

        Bundle extras = getIntent().getExtras();
        if (extras == null) {
            finish();
            return;
        }

        this.productPage = extras.getInt("product_page");
        int orientation = getResources().getConfiguration().orientation;

        // Portrait pages 0 and 1 (and the default -1 never applies, since getInt gives 0 for a
        // missing key) use the simple layout with one image. Other portrait pages get the pager.
        // Landscape always shows one "_land" image. Resource names are built from the page, e.g.
        // page 3 gives "product3_title" and "product3_s0_land".
        if (orientation == Configuration.ORIENTATION_PORTRAIT &&
                this.productPage <= 1) {
            setContentView(R.layout.product_page_simple);

            ((TextView)findViewById(R.id.product_title)).setText(
                    AppUtils.getStringByName(this, "product" + this.productPage + "_title"));

            ((TextView)findViewById(R.id.product_desc)).setText(
                    AppUtils.getStringByName(this, "product" + this.productPage + "_desc"));

            ((ImageView)findViewById(R.id.product_image)).setImageResource(
                    AppUtils.getDrawableIdByName(this, "product" + this.productPage + "_s0"));
        }
        else {
            setContentView(R.layout.product_page);

            ((TextView)findViewById(R.id.product_title)).setText(
                    AppUtils.getStringByName(this, "product" + this.productPage + "_title"));

            ((TextView)findViewById(R.id.product_desc)).setText(
                    AppUtils.getStringByName(this, "product" + this.productPage + "_desc"));

            if (orientation == Configuration.ORIENTATION_PORTRAIT) {

                this.pager = (ViewPager) findViewById(R.id.product_pager);
                FragmentManager fm = getSupportFragmentManager();
                ProductPagerAdapter adapter = new ProductPagerAdapter(fm, this.productPage);

                this.pager.setAdapter(adapter);
                this.pager.setCurrentItem(0, true);

                this.indicator= (CirclePageIndicator) findViewById(R.id.product_pager_indicator);
                this.indicator.setViewPager(this.pager);

                this.handler = new Handler();
                ViewPager.OnPageChangeListener pageListener = new ViewPager.OnPageChangeListener() {
                    @Override
                    public void onPageScrollStateChanged(int state) { }
                    @Override
                    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }
                    @Override
                    public void onPageSelected(int selectedItem) {
                        currentPage = selectedItem;

                        // Removing before posting keeps a single pending scroll, so a manual swipe
                        // restarts the delay instead of stacking timers.
                        handler.removeCallbacks(autoScroller);
                        // delay di auto-scroll
                        handler.postDelayed(autoScroller, autoScrollDelay);
                    }
                };
                this.pager.addOnPageChangeListener(pageListener);
                // Called directly once to set currentPage to 0 and schedule the first auto-scroll.
                pageListener.onPageSelected(0);

            }
            else {
                ((ImageView)findViewById(R.id.product_image)).setImageResource(
                        AppUtils.getDrawableIdByName(this, "product" + this.productPage + "_s0_land"));
            }
        }

        // The purchase and result code 10002 are restored so the caller still receives the
        // purchase after re-creation.
        if (savedInstanceState != null) {
            // restore previously acquired purchase
            String purchase_jvalue = savedInstanceState.getString("purchase");
            if (purchase_jvalue != null) {
                Intent data = new Intent();
                data.putExtra("purchase", purchase_jvalue);
                this.purchase = new Gson().fromJson(purchase_jvalue, org.a.a.a.b.g.class);
                setResult(10002, data);
            }
            this.purchaseAvailable = savedInstanceState.getBoolean("purchase_available", false);
        }

        // The button starts disabled with the progress bar visible until onResume calls
        // updateBuyButton.
        setBuyButtonState("", true, false);

        // verifica il register (deve essere presente)
        ensureRegistered();

        // The retained fragment survives rotation and is found again by tag. Adding another would
        // create a second helper and listener.
        if (getSupportFragmentManager().findFragmentByTag("ShopProductFragment") == null)
            getSupportFragmentManager().beginTransaction().add(new ShopProductFragment(), "ShopProductFragment").commit();

    }

    /**
     * Delay in milliseconds between automatic page changes.
     */
    private int autoScrollDelay = 3500;
    private Handler handler = null;
    private int currentPage = 0;

    /**
     * A register that fails to load gets a new file. A missing or not-ready register finishes the
     * activity.
     */
    private void ensureRegistered() {
        RegisterManager rmng = RegisterManager.getInstance(this);
        if (rmng != null && rmng.isReady()) {
            if (!rmng.loadRegister())
                rmng.createRegisterFile();
        } else {
            Toast.makeText(this, "Internal register error", Toast.LENGTH_LONG).show();
            finish();
        }

    }

    /**
     * scorre automaticamente le pagine del prodotto
     */

    Runnable autoScroller = new Runnable() {
        @Override
        public void run() {
            if (pager == null) return;

            if (pager.getAdapter().getCount() == currentPage + 1)
                currentPage = 0;
            else
                currentPage += 1;

            pager.setCurrentItem(currentPage, false);
            handler.postDelayed(this, autoScrollDelay);
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        AppLogger.logInfo("ProductPageActivity.onDestroy()", "");
    }

    @Override
    public void onPause() {
        super.onPause();
        AppLogger.logInfo("ProductPageActivity.onPause()", "");

        // toglie il ciclo di scorrimento foto
        if (this.handler != null)
            this.handler.removeCallbacks(autoScroller);

    }



    /**
     * if a purchase activity is executing while orientation changes then fragment could be null
     */

    @Override
    public void onResume() {
        super.onResume();
        AppLogger.logInfo("ProductPageActivity.onResume()", "");

        // abilita la schermata di scorrimento pagine prodotto
        if (this.handler != null)
            this.handler.postDelayed(autoScroller, autoScrollDelay);

        updateBuyButton();

        // A new activity instance after rotation takes the price kept by the retained fragment
        // before refreshing the button.
        ShopProductFragment fragment = getShopFragment();
        if (fragment != null) {
            // stores the price obtained by the fragment
            setPrice(fragment.getPrice());

            // if a purchase has been completed while restoring an instance then executes it now
            if (fragment.hasPendingPurchase())
                handlePurchaseFinished(fragment.takePendingPurchase());
            else
                updateBuyButton();

        }

    }

    // saves the completed purchase, if any
    @Override
    public void onSaveInstanceState (Bundle outState) {

        super.onSaveInstanceState(outState);
        AppLogger.logInfo("ProductPageActivity.onSaveInstanceState()", "");

        // purchase_available is saved only with a purchase. Without one, onCreate restores it as
        // false.
        if (this.purchase != null) {
            outState.putString("purchase", new Gson().toJson(this.purchase));
            outState.putBoolean("purchase_available", this.purchaseAvailable);
        }

    }

}
