/*
 * Gives subclasses a navigation drawer around their own layout: setContentView(int) inflates the
 * drawer shell, places the subclass layout inside its content area and builds the navigation list.
 * The list has a header that closes the drawer, plus six entries. The fully-exit entry is visible
 * only while the dev-mode preference is on, and onResume re-reads that preference each time. A tap
 * closes the drawer and, 250 ms later, starts home, downloads, settings or about; home and
 * downloads replace the current screen, while settings and about stack on top. Subclasses must
 * call setContentView(int) before onResume, since onResume uses the adapter it creates.
 */
package com.zaldetra.oneoneseven.ui.activity;

import android.content.Intent;
import android.os.Handler;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.bumptech.glide.Glide;
import com.zaldetra.oneoneseven.R;
import com.zaldetra.oneoneseven.ui.adapter.NavigationAdapter;
import com.zaldetra.oneoneseven.util.AppLab;
import com.zaldetra.oneoneseven.util.SharedPreferencesUtils;
import com.zaldetra.oneoneseven.util.Utils;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseDrawerActivity extends BaseActivity {
	private DrawerLayout drawerLayout;
	private ListView listNavigation;
	private NavigationAdapter navAdapter;
	/**
	 * Cached copy of the dev-mode preference; it is read in setContentView and refreshed in
	 * setupNavigationItems.
	 */
	private boolean devModeIsEnabled;
	private boolean finishAfterStartNewActivity;

	@Override
	public void setContentView(int layoutResId) {
		devModeIsEnabled = SharedPreferencesUtils.getDevMode(this);
		super.setContentView(R.layout.activity_drawer);
		ViewGroup layoutContent = (ViewGroup) findViewById(R.id.content_root);
		// attachToRoot is true, so the subclass layout becomes a child of content_root inside the
		// drawer shell.
		LayoutInflater.from(this).inflate(layoutResId, layoutContent, true);
		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		listNavigation = (ListView) findViewById(R.id.list_navigation);
		// initDrawer needs the drawer and list views looked up just above.
		initDrawer();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, so a change to the dev-mode preference shows or hides the
		// fully-exit entry when the screen returns.
		setupNavigationItems();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	public boolean devModeIsEnabled() {
		return devModeIsEnabled;
	}

	public void setupNavigationItems() {
		devModeIsEnabled = SharedPreferencesUtils.getDevMode(this);
		if (devModeIsEnabled) {
			navAdapter.setItemVisible(R.id.navigation_item_fully_exit, true);
		} else {
			navAdapter.setItemVisible(R.id.navigation_item_fully_exit, false);
		}
		// notifyDataSetChanged makes the list redraw with the new visibility.
		navAdapter.notifyDataSetChanged();
	}

	private void initDrawer() {
		View headerLayout = LayoutInflater.from(this).inflate(R.layout.navigation_header, null);
		headerLayout.setOnClickListener(new CloseDrawerClickListener());
		// The header is added before setAdapter, which ListView requires on older Android
		// versions; it takes list position 0 and shifts every entry by one.
		listNavigation.addHeaderView(headerLayout);
		List<NavigationAdapter.Item> items = new ArrayList<NavigationAdapter.Item>();
		items.add(new NavigationAdapter.Item(getResources().getString(R.string.home), R.drawable.ic_nav_home,
				R.id.navigation_item_home));
		items.add(new NavigationAdapter.Item(getResources().getString(R.string.downloads), R.drawable.ic_nav_download,
				R.id.navigation_item_download));
		// An entry with a null title and -1 as icon and id sits between downloads and settings.
		items.add(new NavigationAdapter.Item(null, -1, -1));
		items.add(new NavigationAdapter.Item(getResources().getString(R.string.settings), R.drawable.ic_nav_settings,
				R.id.navigation_item_setting));
		items.add(new NavigationAdapter.Item(getResources().getString(R.string.about), R.drawable.ic_nav_about,
				R.id.navigation_item_about));
		items.add(new NavigationAdapter.Item(getResources().getString(R.string.fully_exit), R.drawable.ic_nav_full_exit,
				R.id.navigation_item_fully_exit));
		navAdapter = new NavigationAdapter(this, items);
		listNavigation.setAdapter(navAdapter);
		listNavigation.setOnItemClickListener(new NavigationItemClickListener());
		Utils.setWindowTranslucent(drawerLayout);
	}

	public void selectNavigationItem(int menuId) {
		navAdapter.selectItem(menuId);
	}

	public void lockDrawer() {
		// LOCKED_CLOSED keeps the start drawer shut and stops it opening by swipe; unlockDrawer
		// restores normal opening.
		drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, GravityCompat.START);
	}

	public void unlockDrawer() {
		drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, GravityCompat.START);
	}

	public void openDrawer() {
		drawerLayout.openDrawer(GravityCompat.START);
	}

	public void closeDrawer() {
		drawerLayout.closeDrawer(GravityCompat.START);
	}

	@Override
	public boolean shouldShowMenu(int featureId) {
		return false;
	}

	public DrawerLayout getDrawerLayout() {
		return drawerLayout;
	}

	@Override
	public void onBackPressed() {
		// Back first closes an open drawer; only when the drawer is closed does back leave the
		// screen.
		if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
			closeDrawer();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onDestroy() {
		// Clears Glide's in-memory image cache whenever a drawer screen is destroyed, before the
		// normal teardown.
		Glide.get(this).clearMemory();
		super.onDestroy();
	}

	public abstract void startExitAnimation();

	class CloseDrawerClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			closeDrawer();
		}
	}

	class NavigationItemClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
			// Position 0 is the header view
			if (position != 0) {
				closeDrawer();
				// Subtracting one turns the list position into an adapter index. For example,
				// settings sits at position 4, after the header, home, downloads and the blank
				// entry, so it reads index 3.
				int menuId = navAdapter.getMenuId(position - 1);
				switch (menuId) {
				case R.id.navigation_item_home:// 当前非主页则打开主页，else do nothing
					// Choosing the current screen's own entry does nothing beyond closing the
					// drawer.
					if (!(BaseDrawerActivity.this instanceof HomeActivity)) {
						finishAfterStartNewActivity = true;
						// The entry is highlighted at once, while the new screen starts 250 ms
						// after the drawer began closing. The Handler posts to the looper of the
						// main thread, where item clicks arrive.
						selectNavigationItem(R.id.navigation_item_home);
						new Handler().postDelayed(new StartHomeRunnable(), 250);
					}
					break;
				case R.id.navigation_item_download:
					if (!(BaseDrawerActivity.this instanceof DownloadActivity)) {
						finishAfterStartNewActivity = true;
						selectNavigationItem(R.id.navigation_item_download);
						new Handler().postDelayed(new StartDownloadRunnable(), 250);
					}
					break;
				case R.id.navigation_item_fully_exit:
					// Exit runs at once, with no delay, unlike the other entries.
					AppLab.fullyExit(BaseDrawerActivity.this);
					break;
				case R.id.navigation_item_setting:
					// Settings and about open on top without finishing this screen, so back
					// returns here.
					new Handler().postDelayed(new StartPreferenceRunnable(), 250);
					break;
				case R.id.navigation_item_about:
					new Handler().postDelayed(new StartAboutRunnable(), 250);
					break;
				default:
					break;
				}
			}
		}

		class StartHomeRunnable implements Runnable {
			@Override
			public void run() {
				Intent intent = new Intent(BaseDrawerActivity.this, HomeActivity.class);
				intent.putExtra(HomeActivity.EXTRA_START_ANIMATION, true);
				startActivity(intent);
				// overridePendingTransition(0, 0) suppresses the window transition, and finish
				// removes this screen so that HomeActivity, started with EXTRA_START_ANIMATION set
				// to true, replaces it.
				overridePendingTransition(0, 0);
				finish();
			}
		}

		class StartDownloadRunnable implements Runnable {
			@Override
			public void run() {
				Intent intent = new Intent(BaseDrawerActivity.this, DownloadActivity.class);
				intent.putExtra(DownloadActivity.EXTRA_FROM_NAVIGATION, true);
				startActivity(intent);
				overridePendingTransition(0, 0);
				// Same replace-and-finish pattern as home, passing EXTRA_FROM_NAVIGATION as true
				// to DownloadActivity.
				finish();
			}
		}

		class StartAboutRunnable implements Runnable {

			@Override
			public void run() {
				Intent intent = new Intent(BaseDrawerActivity.this, AboutActivity.class);
				startActivity(intent);
			}

		}

		class StartPreferenceRunnable implements Runnable {

			@Override
			public void run() {
				Intent intent = new Intent(BaseDrawerActivity.this, PreferenceActivity.class);
				startActivity(intent);
			}

		}
	}

}
