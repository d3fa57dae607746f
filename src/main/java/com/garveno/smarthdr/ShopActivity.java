/*
 * Shows a grid of nine products built from resources named by index, and keeps each card's enabled
 * state and price in step with billing callbacks. onCreate builds the list and adapter, sizes the
 * grid by orientation and then starts an AppStoreManager that reports back through the
 * EffectListener methods. onEffectChanged sets each product's enabled flag from the inventory and
 * then calls queryInventory, and onEffectReset fills in prices. Tapping a card opens a product
 * page for a result. A purchase string returned from that page is added to the purchases list,
 * which becomes this activity's result as JSON and is also saved in the instance state so it
 * survives re-creation.
 */
package com.garveno.smarthdr;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ShopActivity extends AppCompatActivity implements View.OnClickListener, EffectListener {

	public final String TAG = ShopActivity.class.getSimpleName();

	private ProductCardAdapter adapter;
	private RecyclerView recyclerView;
	/**
	 * Null until initBilling runs and again after releaseBilling.
	 */
	private AppStoreManager billingHelper = null;
	private List<ImageSettings> products;
	/**
	 * Collects the purchase strings returned by product pages; onCreate restores it from saved
	 * state.
	 */
	private List<String> purchases = new ArrayList<String>();

	void initBilling() {
		billingHelper = new AppStoreManager(this);
		billingHelper.setListener(this);
		billingHelper.setup();
	}

	int getProductPosition(View view) {
		// The product index comes from the tag on the card's title view; the cast fails unless
		// that tag holds an Integer.
		return ((Integer) (view.findViewById(R.id.product_title).getTag())).intValue();
	}

	/**
	 * When the Application is not a SmartHDRApp, a new default tracker is created on every call.
	 */
	AnalyticsTracker getAnalytics() {
		Application app = this.getApplication();
		if (app instanceof SmartHDRApp) {
			return  ((SmartHDRApp)app).getAnalytics();
		}else {
			return AnalyticsProviderFactory.createTracker(AnalyticsProviderName.APN_DEFAULTANALYTICS);
		}

	}

	void openProductPage(int index) {
		Intent intent = new Intent();
		intent.putExtra("product_page", index);
		intent.setClass(this, ProductPageActivity.class);
		// Request code 10002 sends the result to the matching branch of onActivityResult.
		startActivityForResult(intent, 10002);
	}

	void releaseBilling() {
		if (billingHelper != null) {
			// The listener is cleared before dispose so that no callbacks reach this activity;
			// setting the field to null makes repeated calls do nothing.
			billingHelper.clearListener();
			billingHelper.dispose();
			billingHelper = null;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		AppLogger.logInfo("ShopActivity onActivityResult()", "requestCode " + requestCode + " resultCode " + resultCode);

		if (requestCode == 10002) {

			if (data != null) {
				String value = data.getStringExtra("purchase");

				// A missing or empty purchase string leaves the list and the result unchanged.
				if (value != null && !value.equals("")) {
					purchases.add(value);

					Intent intent = new Intent();
					// The result carries the whole accumulated list as one JSON array each time,
					// not only the newest purchase.
					intent.putExtra("purchases", new Gson().toJson(purchases));
					setResult(RESULT_OK, intent);

					Gson gson = new Gson();
					org.a.a.a.b.g purchase = gson.fromJson(value, org.a.a.a.b.g.class);

					// find the product id from google play sku
					String psName = RegisterManager.getInstance(this).lookupItem(purchase.b()).name;

					// Products whose label has RegisterManager status 2 are enabled and the scan
					// goes on; the first product whose label equals psName is enabled and ends the
					// scan, so products after it are not checked.
					for (int i = 0; i < products.size(); i++) {
						ImageSettings product = products.get(i);

						if (RegisterManager.getInstance(this).getStatusByKey(product.getLabel()) == 2) {
							product.setEnabled(true);
							adapter.notifyItemChanged(i);

						} else if (product.getLabel().equals(psName)) {
							product.setEnabled(true);
							adapter.notifyItemChanged(i);
							break;
						}
					}
				}
			}
		} else {
			AppLogger.logInfo("onActivityResult()", " requestCode " + Integer.toString(requestCode)
					+ " - resultCode " + Integer.toString(resultCode));
			// Any other request code is passed to the superclass.
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * RecyclerView item decoration - give equal margin around grid item
	 */
	public class GridSpacingDecoration extends RecyclerView.ItemDecoration {

		private int spanCount;
		private int spacing;
		private boolean includeEdge;

		public GridSpacingDecoration(int spanCount, int spacing, boolean includeEdge) {
			this.spanCount = spanCount;
			this.spacing = spacing;
			this.includeEdge = includeEdge;
		}

		@Override
		public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
			int position = parent.getChildAdapterPosition(view); // item position
			// With spanCount 2, spacing 10 and includeEdge set, column 0 gets left 10 and right 5,
			// and column 1 gets left 5 and right 10. This makes every gap, inside and around the
			// cards, 10. The integer division truncates when spacing is not a multiple of
			// spanCount.
			int column = position % spanCount; // item column

			if (includeEdge) {
				outRect.left = spacing - column * spacing / spanCount; // spacing - column * ((1f / spanCount) * spacing)
				outRect.right = (column + 1) * spacing / spanCount; // (column + 1) * ((1f / spanCount) * spacing)

				// The top spacing applies only to the first row, and every row gets bottom
				// spacing, so vertical gaps also equal spacing.
				if (position < spanCount) { // top edge
					outRect.top = spacing;
				}
				outRect.bottom = spacing; // item bottom
			} else {
				// Without edges, the outer sides get 0 and the inner gap is split: with two
				// columns, column 0 gets left 0 and right 5, and column 1 gets left 5 and right 0.
				outRect.left = column * spacing / spanCount; // column * ((1f / spanCount) * spacing)
				outRect.right = spacing - (column + 1) * spacing / spanCount; // spacing - (column + 1) * ((1f /    spanCount) * spacing)
				if (position >= spanCount) {
					outRect.top = spacing; // item top
				}
			}
		}
	}


	private int dpToPx(int dp) {
		Resources r = getResources();
		// Converts dp to pixels with the display density and rounds to the nearest pixel.
		return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics()));
	}

	private String getStringByName(String resName) {
		String packageName = getPackageName();
		// getIdentifier returns 0 for an unknown name, and getString then throws
		// Resources.NotFoundException.
		int resId = this.getResources().getIdentifier(resName, "string", packageName);

		return getString(resId);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.shop_activity);

		getAnalytics().trackEvent("ae_shop");

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		setupToolbar();

		recyclerView = (RecyclerView) findViewById(R.id.recycler_view);

		recyclerView.setItemAnimator(null);

		products = new ArrayList<ImageSettings>();
		adapter = new ProductCardAdapter(this, products);

		// One column in portrait and two in landscape; the same count is passed to the decoration
		// so its column arithmetic matches the grid.
		int spanCount = 1;
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			spanCount = 2;
		}

		recyclerView.setLayoutManager(new GridLayoutManager(this, spanCount));
		recyclerView.addItemDecoration(new GridSpacingDecoration(spanCount, dpToPx(10), true));
		recyclerView.setItemAnimator(new DefaultItemAnimator());
		recyclerView.setAdapter(adapter);

		// read in 9 images and descriptions and product info
		populateProducts();

		// A failure to set the backdrop image is printed and ignored, so the shop still opens.
		try {
			ImageView imageview = (ImageView) findViewById(R.id.backdrop);
			imageview.setImageResource(R.drawable.cover);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// set the billing flow
		initBilling();

		// After re-creation, restores the purchases list and sets the result again on the new
		// instance.
		if (savedInstanceState != null) {
			String purchasesJson = savedInstanceState.getString("purchases");

			if (purchasesJson != null) {
				Intent intent = new Intent();
				intent.putExtra("purchases", purchasesJson);

				Gson gson = new Gson();
				purchases = gson.fromJson(purchasesJson, ArrayList.class);
				setResult(RESULT_OK, intent);
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		releaseBilling();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		// The saved state and the result receive the same JSON string.
		String purchasesJson = new Gson().toJson(purchases);
		savedInstanceState.putString("purchases", purchasesJson);

		Intent intent = new Intent();
		intent.putExtra("purchases", purchasesJson);
		setResult(RESULT_OK, intent);
	}

	private void setupToolbar() {

		final CollapsingToolbarLayout collapsingToolbar =
			(CollapsingToolbarLayout) findViewById(R.id.collapsing_toolbar);
		collapsingToolbar.setTitle(" ");

		AppBarLayout appBarLayout = (AppBarLayout) findViewById(R.id.appbar);
		appBarLayout.setExpanded(true);

		if (AppUtils.getOrientation(this) == Orientation.LANDSCAPE) {
			// In landscape the app bar starts collapsed.
			appBarLayout.setExpanded(false);
		}
		// hiding & showing the title when toolbar expanded & collapsed
		appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
			boolean isShow = false;
			int scrollRange = -1;

			@Override
			public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
				// The scroll range is read at the first offset change and then cached.
				if (scrollRange == -1) {
					scrollRange = appBarLayout.getTotalScrollRange();
				}
				// The bar is fully collapsed when the offset equals the negative scroll range; the
				// title is shown then. isShow makes the blank title be set only once on leaving
				// the collapsed state, not on every offset change.
				if (scrollRange + verticalOffset == 0) {
					collapsingToolbar.setTitle("Shop");

					collapsingToolbar.setBackgroundColor(
						getResources().getColor(R.color.collapsing_toolbar_background));

					collapsingToolbar.setCollapsedTitleTextColor(
						getResources().getColor(R.color.collapsing_toolbar_title));

					isShow = true;
				} else if (isShow) {
					collapsingToolbar.setTitle(" ");
					isShow = false;
				}
			}
		});
	}

	/**
	 * Adds Product data to the list
	 */
	void addProduct(List list, int position) {

		// product title
		String title = "product" + position + "_title";

		// product description
		String desc = "product" + position + "_contentdesc";

		// product banner
		String image = "product" + position + "_banner";

		// For position 3 this looks up the strings product3_title and product3_contentdesc and the
		// drawable product3_banner.
		ImageSettings ims = new ImageSettings();
		ims.setLabel(getStringByName(title));
		ims.setDescription(getStringByName(desc));
		// The thumbnail stores the drawable id, which the billing callbacks later pass to
		// RegisterManager.registerItem.
		ims.setThumbnail(getDrawableId(image));
		ims.setIndex(position);

		list.add(ims);
	}

	private int getDrawableId(String Name) {
		String packageName = getPackageName();
		return getResources().getIdentifier(Name, "drawable", packageName);
	}

	/**
	 * Adds the products to the list
	 */
	private void populateProducts() {
		// The fixed count of nine uses indexes 0 to 8, and matching resources must exist for each.
		for (int i = 0; i < 9; i++) {
			addProduct(products, i);
		}

		adapter.notifyDataSetChanged();
	}

	@Override
	public void onClick(View view) {
		int position = getProductPosition(view);

		openProductPage(position);
	}

	@Override
	public void onEffectSelected(org.a.a.a.b.e result) {
		if (!result.d()) {
			billingHelper.refreshInventory(false);
		}
	}

	@Override
	public void onEffectUpdated(org.a.a.a.b.e result, org.a.a.a.b.g purchase) {
		// not used
	}

	@Override
	public void onEffectReset(org.a.a.a.b.e result, org.a.a.a.b.f inventory) {
		// Ignored once the activity is finishing, so a closing screen's adapter is not updated.
		if (isFinishing()) {
			return;
		}

		if (result.d() || inventory == null) {
			return;
		}

		// Each product's price is looked up by the id that registerItem returns for its thumbnail;
		// a single range notification after the loop refreshes every card.
		Map<String, org.a.a.a.b.i> details = inventory.c();

		for (ImageSettings prod : products) {
			RegisterManager register = RegisterManager.getInstance(null);
			ShopDatabase.ShopItem item = register.registerItem(prod.getThumbnail());
			org.a.a.a.b.i detail = details.get(item.getId());
			String price = detail.b();
			prod.setPrice(price);
		}
		adapter.notifyItemRangeChanged(0, adapter.getItemCount());
	}

	@Override
	public void onEffectChanged(org.a.a.a.b.e result, org.a.a.a.b.f inventory) {
		if (result.c() && inventory != null) {

			// inventory check for purchased items
			List<org.a.a.a.b.g> purchases = inventory.b();
			for (ImageSettings prod : products) {
				RegisterManager register = RegisterManager.getInstance((Context) null);
				ShopDatabase.ShopItem item = register.registerItem(prod.getThumbnail());
				// Each product is first disabled, then enabled again if any entry of inventory.b()
				// has b() equal to the item's id or to the premium id, which enables every
				// product.
				prod.setEnabled(false);

				Iterator Iter;
				for (Iter = purchases.iterator(); Iter.hasNext(); ) {
					org.a.a.a.b.g purchase = (org.a.a.a.b.g) Iter.next();
					if (purchase.b().equals(item.getId())) {
						prod.setEnabled(true);
						break;
					}

					if (purchase.b().equals("com.garveno.smarthdr.premium")) {
						prod.setEnabled(true);
						break;
					}
				}
			}
		}
		// queryInventory runs whether or not the check above ran.
		billingHelper.queryInventory();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
}
