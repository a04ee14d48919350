/*
 * Hosts the app's two-tab screen, with the map fragment at tab 0 and the search fragment at tab 1,
 * both found by id in the layout inflated during onCreate. It implements the listener interfaces
 * of its fragments and the location overlay, and most of its methods just forward each callback to
 * the right fragment. It also owns a billing client that queries, acknowledges and launches the
 * single in-app item PURCHASED_KEY. The result is kept as adsDisabled in OfflineMapSettings, and
 * the activity is recreated whenever that flag flips. onCreate must finish before any forwarding
 * method runs, because the fragment fields stay null until then.
 */
package org.prirerel.mapyourtown.maps;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.SkuDetailsParams;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import app.geosearch.OfflineMapSettings;
import app.geosearch.SearchResult;

import listeners.OnMapListener;
import resources.RandomString;
import resources.ResourceHelper;
import util.DebugLog;
import util.ScreenSize;

import callbacks.Callback;

import location.overlay.LocationOverlay;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.prirerel.mapyourtown.TownMapApplication;
import org.prirerel.view.BannerView;
import org.prirerel.view.DxTabHost;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.android.graphics.AndroidResourceBitmap;
import org.mapsforge.map.model.IMapViewPosition;

import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.SkuDetailsResponseListener;

@SuppressLint("NewApi")
public class BaseActivity extends AppCompatActivity implements org.prirerel.view.DxTabHost.OnTabChangedListener, SearchFragment.SearchListener,
		PoiFragment.SearchFragmentListener, AddressFragment.AddressFragmentListener,
		HistorySearchFragment.HistorySearchListener, ImprovedMapFragment.MapFragmentListener, LocationOverlay.LocationOverlayListener, Callback, OnMapListener {
	/**
	 * Product id of the only in-app item; it is built from the application package, so each
	 * package checks its own item.
	 */
	static final String PURCHASED_KEY = TownMapApplication.getAppPackage()+".purchased";

	/**
	 * Settings holder for adsDisabled and downloadPath, fetched lazily with a null check wherever
	 * it is read.
	 */
	private OfflineMapSettings purchaseStore;


	private String storagePath;

	private String purchaseToken;


	private boolean useActionBar;

	private SearchFragment searchFragment;

	private ImprovedMapFragment mapFragment;

	DxTabHost tabHost;

	private FragmentManager fragmentManager;

	private com.android.billingclient.api.BillingClient billingClient;

	private AdView adView = null;

	private boolean adsShown = false;

	private boolean initialized = false;


	/**
	 * Threshold for trimMemoryIfLow: cleanup runs only when at most 5 percent of the heap limit is
	 * left unreserved.
	 */
	private final float lowMemoryPercent = 5.0f;

	private BannerView banner = null;
	String mapLanguage = "";
	public boolean hasPendingRefresh = false;
	SearchResult currentMap = null;

	ArrayList<IMapViewPosition> recentPositions = null;


	private void clearBitmapCache() {
		AndroidGraphicFactory.clearResourceMemoryCache();
	}

	/**
	 * Free share is 1 minus reserved heap (totalMemory) over the heap limit (maxMemory). For
	 * example, 243 MB of 256 MB gives about 5.1 percent, so nothing happens; at 244 MB it is about
	 * 4.7 percent, so GC is requested and the bitmap cache is cleared.
	 */
	private void trimMemoryIfLow() {
		final float freeMemoryPercent = 100f *
				(1f - ((float) Runtime.getRuntime().totalMemory() / Runtime.getRuntime().maxMemory()));
		if (freeMemoryPercent <= lowMemoryPercent) {
			System.gc();
			clearBitmapCache();
		}
	}




	/**
	 * Builds the client with a listener for purchases made while the screen is open, then
	 * connects. Once connected, it queries owned in-app items so the stored adsDisabled flag
	 * matches what the store reports.
	 */
	private void setupBilling() {
		billingClient = com.android.billingclient.api.BillingClient.newBuilder(this)
				.setListener(new com.android.billingclient.api.PurchasesUpdatedListener() {
					@Override
					public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
						// Only result code 0 with a non-null list is examined. The first purchase
						// in state 1 that lists PURCHASED_KEY saves adsDisabled and recreates the
						// activity, and break stops a second recreate for the same batch.
						if (billingResult.getResponseCode() == 0 && list != null) {
							for (Purchase purchase : list) {
								if (purchase != null && purchase.getPurchaseState() == 1
										&& purchase.getSkus() != null && purchase.getSkus().contains(PURCHASED_KEY)) {
									if (purchaseStore == null) purchaseStore = OfflineMapSettings.getInstance(BaseActivity.this);
									purchaseStore.adsDisabled = true;
									purchaseStore.saveAdsDisabled(BaseActivity.this);
									recreateActivity(BaseActivity.this);
									break;
								}
							}
						}
					}
				})
				.enablePendingPurchases()
				.build();
		billingClient.startConnection(new com.android.billingclient.api.BillingClientStateListener() {
			@Override
			public void onBillingSetupFinished(BillingResult billingResult) {

				// Owned items are queried only when setup returns code 0; with any other code the
				// stored flag is left as it is.
				if(billingResult.getResponseCode() == 0) {
					billingClient.queryPurchasesAsync("inapp", new PurchasesResponseListener() {
						@Override
						public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
							if (purchaseStore==null) purchaseStore = OfflineMapSettings.getInstance(BaseActivity.this);
							// An empty owned list while adsDisabled is true turns the flag back
							// off, saves it and rebuilds the screen so ads return.
							if (purchases.size() == 0 && purchaseStore.adsDisabled) {
								purchaseStore.adsDisabled = false;
								purchaseStore.saveAdsDisabled(BaseActivity.this);
								recreateActivity(BaseActivity.this);
							}

                            // Each owned purchase is acknowledged if still unacknowledged. Any
                            // state-1 purchase listing PURCHASED_KEY sets adsDisabled, and the
                            // !adsDisabled guard limits recreation to an actual change. This
                            // matters because recreate reruns onCreate and this same query.
                            for (int i=0;i<purchases.size();i++) {
                                // The acknowledgement result is ignored, so a failed
                                // acknowledgement is only retried the next time this query runs.
                                com.android.billingclient.api.AcknowledgePurchaseResponseListener purchaseListener = new com.android.billingclient.api.AcknowledgePurchaseResponseListener() {
                                    @Override
                                    public void onAcknowledgePurchaseResponse(BillingResult billingResult) {

                                    }

                                };

                                // Acknowledge purchased items that are not acknowledged yet
                                if (purchases.get(i).getPurchaseState() == 1) {
                                    if (!purchases.get(i).isAcknowledged()) {
                                        com.android.billingclient.api.AcknowledgePurchaseParams acknowledgePurchaseParams =
                                                com.android.billingclient.api.AcknowledgePurchaseParams
                                                        .newBuilder()
                                                        .setPurchaseToken(purchases.get(i).getPurchaseToken())
                                                        .build();
                                        billingClient.acknowledgePurchase(acknowledgePurchaseParams, purchaseListener);
                                    }

                                }

                                ArrayList<String> skus = purchases.get(i).getSkus();
                                for (int j = 0; j < skus.size(); j++) {
                                    if (purchases.get(i).getPurchaseState() == 1 && TextUtils.equals(PURCHASED_KEY, skus.get(j) ) ) {
                                        if (!purchaseStore.adsDisabled) {
                                            purchaseStore.adsDisabled = true;
                                            purchaseStore.saveAdsDisabled(BaseActivity.this);
                                            recreateActivity(BaseActivity.this);
                                        }
                                    }
                                }
                            }

						}

					});

				}
			}
			
			@Override
			public void onBillingServiceDisconnected() {

			}
		});
	}

	/**
	 * Static so the billing callbacks can pass the outer activity. recreate rebuilds it, rerunning
	 * onCreate and therefore setupBilling.
	 */
	@SuppressLint("NewApi")
	public static final void recreateActivity(Activity activity) {
		activity.recreate();
	}

	/**
	 * Index 0 is the map and index 1 the search pane, matching refreshTabs. On large screens the
	 * support action bar is shown before switching.
	 */
	@SuppressLint("NewApi")
	private void selectTab(int pos) {
		if (useActionBar) {
			androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
			if (actionBar != null) actionBar.show();
		}
		tabHost.setCurrentTab(pos);
	}

	@Override
	public void selectMapTab() {
		selectTab(0);
	}

	@Override
	public void showSearchTab() {
		selectTab(1);
	}

	/**
	 * Launches the purchase only while ads are still enabled, storing a fresh 36-character random
	 * token in purchaseToken first.
	 */
	void startPurchaseIfNeeded() {
		if (purchaseStore==null) purchaseStore = OfflineMapSettings.getInstance(this);
		if (!purchaseStore.adsDisabled) {
			purchaseToken = new RandomString(36).generate();
			launchPurchase(PURCHASED_KEY);
		}
	}

	@Override
	public void onToMapClicked() {
		searchFragment.confirmAddressSelection();
	}

	@Override
	public void onAddressSelected() {
		selectMapTab();
	}

	@Override
	public void setPositions(ArrayList<IMapViewPosition> recentPositions) {
		this.recentPositions = recentPositions;
	}

    /**
     * Returns the first fragment in fm whose runtime class equals fragmentClass exactly, so
     * subclasses never match; returns null when nothing matches or nothing is attached.
     */
    public Fragment findFragmentByClass(FragmentManager fm, Object fragmentClass) {
	    List<Fragment> fragments=fm.getFragments();

	    if ( fragments != null && !fragments.isEmpty() ) {
	        for (Fragment f:fragments) {
	            if (f.getClass().equals(fragmentClass)) return f;
            }
        }

	    return null;
    }

	public final File getStorageDir() {
		if (purchaseStore ==null) purchaseStore = OfflineMapSettings.getInstance(this);
		storagePath = String.valueOf(purchaseStore.downloadPath);
		return new File(storagePath);
	}

	/**
	 * Keeps the manager's order and only fragments whose isVisible is true; returns an immutable
	 * empty list when nothing is attached.
	 */
	public List<Fragment> getVisibleFragments( FragmentManager fragmentManager )
	{
		List<Fragment> allFragments = fragmentManager.getFragments() ;
		if ( allFragments == null || allFragments.isEmpty() ) //If no fragments are added
			return Collections.emptyList() ;

		List<Fragment> visibleFragments = new ArrayList<Fragment>() ;
		for ( Fragment fragment : allFragments ) {

			if ( fragment.isVisible() ) {
				visibleFragments.add( fragment ) ;
			}
		}

		return visibleFragments ;
	}

	@Override
	public void onMapSelected(SearchResult currentMap) {
		this.currentMap = currentMap;
	}

	/**
	 * Requests store details for the single id key, then opens the billing flow for the first
	 * detail returned. The outcome arrives later in the PurchasesUpdatedListener set up in
	 * setupBilling. A null or empty details list ends silently, and exceptions thrown while
	 * building or sending the query are swallowed.
	 */
	public void launchPurchase(String key) {
		try {

			List<String> skuList = new ArrayList<> ();
			skuList.add(key);
			SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();

			params.setSkusList(skuList).setType("inapp");
			billingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
				@Override
				public void onSkuDetailsResponse(BillingResult billingResult,
											   List<SkuDetails> skuDetailsList) {
					if (skuDetailsList == null || skuDetailsList.isEmpty()) {
						return;
					}

					com.android.billingclient.api.BillingFlowParams billingFlowParams = com.android.billingclient.api.BillingFlowParams.newBuilder()
							.setSkuDetails(skuDetailsList.get(0))
							.build();
					billingClient.launchBillingFlow(BaseActivity.this, billingFlowParams).getResponseCode();


				}
			});

		}
		catch (Exception ignored) {}


	}

	@Override
	public void showLocation(String name, double latitude, double longitude) {
		mapFragment.showPlaceMarker(name, latitude, longitude);
	}
	/**
	 * Refreshes whichever tab is current: 0 resets the map, 1 resumes search, and any other index
	 * does nothing. Called from onResume and on every real tab change.
	 */
	public void refreshTabs() {
		int selectedTab = tabHost.getCurrentTab();
		switch(selectedTab) {
		case 0:{
			mapFragment.onMapReset();
			break;
		}
		case 1:{
			searchFragment.onResumeTab();
			break;
		}
		default:break;
		}
	}

	@Override
	public void showHistoryTab() {
		searchFragment.refreshHistory();
	}



	@Override
	public void refreshPoiSearch() {
		searchFragment.refreshPoiCategories();

	}



	@Override
	public void onGpsStateChanged() { mapFragment.onGpsStatusChange(); }

	@Override
	public void onSatelliteInfoChanged() { mapFragment.onSatelliteUpdate(); }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d("BaseActivity", "onActivityResult("+requestCode+","+resultCode+","+data);
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	@SuppressLint("NewApi")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		fragmentManager = getSupportFragmentManager();
		useActionBar = ScreenSize.isLargeScreen();
		MobileAds.initialize(this, new OnInitializationCompleteListener() {
			@Override
			public void onInitializationComplete(InitializationStatus initializationStatus) {
			}
		});

		// finish does not return early, so the rest of onCreate still runs for a duplicate
		// instance.
		if (!isTaskRoot()) {
			// Android launched another instance of the root activity into an existing task
			//  so just quietly finish and go away, dropping the user back into the activity
			//  at the top of the stack (ie: the last state of this task)
			Intent intent = getIntent();
			String action = intent.getAction();
			if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) && action != null
					&& action.equals(Intent.ACTION_MAIN)) {
				finish();
			}
		}

		// The map graphics factory is created before setContentView inflates the map fragment,
		// since that fragment draws through it.
		AndroidGraphicFactory.createInstance(this.getApplication());

		if (purchaseStore==null) purchaseStore = OfflineMapSettings.getInstance(this);
		// Layout and ids are looked up by name. If any is missing, the remaining setup, billing
		// included, is skipped and the exception is only printed.
		try {
			int layoutId = ResourceHelper.getLayoutId("fragment_activity_main");
			setContentView(layoutId);
			tabHost = findViewById( ResourceHelper.getId("tabs") );
			String[] tabLabels = this.getResources().getStringArray(ResourceHelper.getArrayId("tabs"));
			if (tabLabels != null) {
				tabHost.setLabels(tabLabels);
				tabHost.setOnTabChangedListener(this);
			}
			searchFragment = (SearchFragment) fragmentManager.findFragmentById( ResourceHelper.getId("searchFragment") );

			mapFragment = (ImprovedMapFragment) fragmentManager.findFragmentById( ResourceHelper.getId("mapFragment") );
			// Whenever a pop leaves the back stack empty, the activity finishes. The listener
			// fires only on changes, so a stack that starts empty does not close the screen.
			fragmentManager.addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
				@Override
				public void onBackStackChanged() {
					if (fragmentManager.getBackStackEntryCount() == 0) {
						finish();
					}
				}
			});
			// The tab strip is hidden, so tabs change only through selectTab, starting on the map.
			tabHost.setShowTabs(false);
			selectTab(0);

			this.getResources().getString(ResourceHelper.getStringId("codedPublicKey"));
			DebugLog.log("MainActivity.onCreate","Creating IAB helper");
			setupBilling();
		}
		catch (ResourceHelper.ResourceNotFoundException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onDestroy() {
		AndroidResourceBitmap.clearResourceBitmaps();
		System.out.println("onDestroy() called");
		super.onDestroy();
		Log.d("BaseActivity", "Destroying helper.");
	}

	/**
	 * Back with no repeat is routed by the first visible fragment. On search, PoiFragment's nested
	 * layouts are stepped back, or else the map tab is shown, and the key is consumed. On the map
	 * the activity finishes. Home also finishes. Keys that are not consumed still reach the
	 * superclass.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		event.getAction();
		int repeatCount = event.getRepeatCount();
		if (keyCode == KeyEvent.KEYCODE_BACK && repeatCount == 0)
		{
			FragmentManager fm = fragmentManager;
			if (fm!=null) {
				List<Fragment> visibleFragments = getVisibleFragments(fm);
				boolean isMapVisible = false;
				boolean isSearchVisible = false;
				if (visibleFragments.get(0)!=null) {

					Class visibleClass = visibleFragments.get(0).getClass();
					if (visibleClass.equals(ImprovedMapFragment.class)) isMapVisible = true;
					else if (visibleClass.equals(SearchFragment.class)) {
						isSearchVisible = true;
					}
				}
				if (isSearchVisible) {
					Fragment fPoi = findFragmentByClass(fm, PoiFragment.class);
					if (fPoi!=null) {
						PoiFragment poiFragment = (PoiFragment) fPoi;
						boolean poiVisible = poiFragment.isPoiLayoutVisible();
						boolean poiDataVisible = poiFragment.isPoiDataLayoutVisible();
						boolean allDataVisible = poiFragment.isAllDataLayoutVisible();
						// POI layout hidden and data shown: go back to the POI list, or to the map
						// if an item is selected. POI layout and all-data shown: go back to the
						// type list. Any other combination: show the map.
						if (!poiVisible && poiDataVisible) {
							if (!poiFragment.isItemSelected()) {
								poiFragment.showPoiList();
								return true;
							}
							else {
								selectMapTab();
								return true;
							}
						}
						else if (poiVisible && allDataVisible) {
							poiFragment.showTypeList();
							return true;
						}
						else {
							selectMapTab();
							return true;
						}
					}
					else {
						selectMapTab();
						return true;
					}
				}
				if (isMapVisible) finish();
			}
			else {
				finish();
			}
		}
		else if (keyCode == KeyEvent.KEYCODE_HOME)
		{
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onLocationChanged(Location location) {
		mapFragment.onLocationChanged(location);
	}

	/**
	 * Even on a system low-memory signal, cleanup happens only if this process's own heap is
	 * within the 5 percent threshold.
	 */
	@Override
	public void onLowMemory() {
		super.onLowMemory();
		trimMemoryIfLow();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		final int itemId = item.getItemId();
		if (itemId == android.R.id.home) {
			selectTab(0);
			return true;
		}
		else return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void onProviderDisabled(String provider) {
		mapFragment.onProviderDisabled(provider);
	}

	@Override
	public void onProviderEnabled(String provider) {
		mapFragment.onProviderEnabled(provider);
	}

	/**
	 * The map fragment gets the permission result first, then the superclass dispatches it as
	 * usual.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		mapFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	/**
	 * Every resume refreshes the current tab, so coming back resets the map or resumes search.
	 */
	@Override
	protected void onResume() {
		DebugLog.log("BaseActivity.onResume");
		super.onResume();
		refreshTabs();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	public void setViewport(SearchResult region, SearchResult city, SearchResult street, SearchResult building) {
		mapFragment.showSearchResult(region,  city,  street,  building);
	}

	@Override
	public void refreshAddressSearch() {
		searchFragment.refreshStreets();
	}
	
	/**
	 * Reselecting the same tab does nothing. On large screens the options menu is rebuilt for the
	 * new tab before it is refreshed.
	 */
	@SuppressLint("NewApi")
	@Override
	public void onTabChanged(int oldTab, int newTab) {
		if (oldTab != newTab) {
			if (ScreenSize.isLargeScreen()) {
				invalidateOptionsMenu();
			}
			refreshTabs();
		}
	}

	@Override
	public void onClearClicked() {
		searchFragment.resetAddressSelection();
	}
	
	/**
	 * Fallback mode reaches the map as a visibility change.
	 */
	@Override
	public void setFallbackMode(boolean isOn) {
		mapFragment.onMapVisibilityChanged(isOn);
	}

}
