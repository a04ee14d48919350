/*
 * Search pane for tab 1: a view pager of three pages (POI, street address and history) labelled
 * from string resources and bound to a SmartTabLayout. The host BaseActivity, captured in
 * onAttach, calls the refresh and selection methods. Each of these finds the live page by exact
 * class in the activity's fragment manager and forwards the call. Choosing page 2 or pressing back
 * reports out through SearchListener. onAttach must run before onCreateView because setupPager
 * reads baseActivity and activity.
 */
package org.prirerel.mapyourtown.maps;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.util.List;

import resources.ResourceHelper;
import util.DebugLog;

public class SearchFragment extends Fragment implements View.OnClickListener {

	public static final String CLASS_NAME = SearchFragment.class.getName();

	private BaseActivity baseActivity;

	private PoiFragment poiFragment;

	private FragmentManager fragmentManager;

	private DrawerLayout drawerLayout;
	
	private com.ogaclejapan.smarttablayout.SmartTabLayout tabLayout;
	
	private com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItemAdapter pagerAdapter;
	
	public androidx.viewpager.widget.ViewPager pager;
	
	private AddressFragment streetFragment;
	
	private HistorySearchFragment historyFragment;

	private SearchListener listener;

	private Activity activity;

	private RelativeLayout mainLayout;
	
	/**
	 * Pages are registered with the activity's fragment manager and stored in fragmentManager, so
	 * the find-based methods below search that same manager. If a label id is missing, the adapter
	 * stays null.
	 */
	private void setupPager() {
		fragmentManager = baseActivity.getSupportFragmentManager();
		try {
			pagerAdapter = new com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItemAdapter(
					fragmentManager, com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItems.with(activity)
					.add(ResourceHelper.getStringId("SearchPOI"), PoiFragment.class)
					.add(ResourceHelper.getStringId("SearchStreet"), AddressFragment.class)
					.add(ResourceHelper.getStringId("SearchHistory"), HistorySearchFragment.class)
					.create());
		} catch (ResourceHelper.ResourceNotFoundException e) {
			e.printStackTrace();
		}
		try {
			poiFragment = (PoiFragment) pagerAdapter.getPage(0);
    		streetFragment = (AddressFragment) pagerAdapter.getPage(1);
    		historyFragment = (HistorySearchFragment) pagerAdapter.getPage(2);
		}
		catch (ClassCastException ignored) {}
		if (pager!=null && tabLayout!=null) {
			pager.setAdapter(pagerAdapter);
			tabLayout.setViewPager(pager);
			pager.setOnPageChangeListener(new androidx.viewpager.widget.ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageScrollStateChanged(int state) {
			}
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}
			@Override
			public void onPageSelected(int position) {
				pagerAdapter.getPage(position).isVisible();
				
				// Index 2 is the history page, following the add order above; showing it asks the
				// host to reload history.
				if (position==2) listener.showHistoryTab();
			}
			
		});
		}
	}
	
	/**
	 * Does nothing until a PoiFragment has been added to the manager.
	 */
	public void refreshPoiCategories() {
		
		Fragment poiFragment = 
				findFragment(fragmentManager, PoiFragment.class);
		if ( poiFragment !=null )
		((PoiFragment) poiFragment)
				.loadCategories();
	}
	
	public void refreshStreets() {
		
		Fragment streetFragment =  findFragment(fragmentManager, AddressFragment.class);
		if ( streetFragment !=null )
		((AddressFragment) streetFragment )
				.loadInitialState();
	}

    /**
     * Exact runtime-class match over fm's fragments; the first hit wins, and null means no match
     * or an empty list.
     */
    public Fragment findFragment(FragmentManager fm, Object fragmentClass) {
	    List<Fragment> fragments=fm.getFragments();

	    if ( fragments != null && !fragments.isEmpty() ) {
	        for (Fragment f:fragments) {
	            if (f.getClass().equals(fragmentClass)) return f;
            }
        }

	    return null;
    }

	public void resetAddressSelection() {
		Fragment streetFragment =  findFragment(fragmentManager, AddressFragment.class);
		if ( streetFragment !=null )
		((AddressFragment) streetFragment )
				.resetSelection();

	}
	
	/**
	 * Reached through the host's onToMapClicked; does nothing if no AddressFragment is attached.
	 */
	public void confirmAddressSelection() {
		Fragment streetFragment =  findFragment(fragmentManager, AddressFragment.class);
		if (streetFragment != null) ((AddressFragment) streetFragment).confirmSelection();

	}
	
	public void onResumeTab() {
	}
	
	public void refreshHistory() {
		Fragment historyFragment =  
				findFragment(fragmentManager, HistorySearchFragment.class);
		if ( historyFragment!=null )
		((HistorySearchFragment) historyFragment ).reloadHistory();	
	}
	
	@Override
	public void onActivityCreated( Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
	
	/**
	 * The BaseActivity cast runs before the SearchListener check, so a host of another type fails
	 * there with a plain ClassCastException instead of the message below.
	 */
	@Override
	public void onAttach( Activity activity) {
		super.onAttach(activity);
		this.activity = activity;
		this.baseActivity = (BaseActivity) activity;
		try {
			listener = (SearchListener) activity;
	    } catch (ClassCastException e) {
	        throw new ClassCastException(activity.toString()
	                + " must implement SearchFragmentListener");
	    }
	}

	@Override
	public void onClick( View v) {
		
	}
	
	/**
	 * The root view takes focus so its key listener receives back presses. If a resource is
	 * missing, inflation setup stops, but setupPager still runs and the view returned may be null.
	 */
	@Override
	public View onCreateView( LayoutInflater inflater,  ViewGroup container,  Bundle savedInstanceState) {

		View view = null;
		try {
			view = inflater.inflate(ResourceHelper.getLayoutId("search_main"), container, false);
			view.setFocusableInTouchMode(true);
	        view.requestFocus();
	        view.setOnKeyListener( new android.view.View.OnKeyListener() {
				  
				  @Override
				  public boolean onKey( View v, int keyCode, KeyEvent event) {
					  if ( keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN ) {
						  // A null name with the inclusive flag pops every entry; if that empties
						  // the stack, BaseActivity's back-stack listener finishes the activity.
						  getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
							listener.selectMapTab();
						  return true;
					  }
					  return false;
				  }
		});
			drawerLayout = view.findViewById(ResourceHelper.getId("mainDrawer"));
			mainLayout = view.findViewById(ResourceHelper.getId("mainLayout"));
			pager = view.findViewById(ResourceHelper.getId("viewPager"));
			tabLayout = view.findViewById(ResourceHelper.getId("smartTabLayout"));
			// Bound again in setupPager once the adapter exists.
			tabLayout.setViewPager(pager);
		} catch (ResourceHelper.ResourceNotFoundException e) {
			e.printStackTrace();
		}
        setupPager();
		return view;
	}

	@Override
	public void onResume() {
		DebugLog.log("SearchFragment.onResume");
		super.onResume();
	}

	/**
	 * Callbacks the host must provide; BaseActivity implements them by switching to tab 0 and by
	 * reloading history.
	 */
	public interface SearchListener {

		void selectMapTab();

		void showHistoryTab();
	}
}
