package com.garlenix.abdurrahmanalussi;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the subclass's layout, makes its R.id.toolbar the action bar
 * (with an up arrow when a parent screen is reachable) and offers hooks the subclasses override.
 */
public class AndromoActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();
		if (isToolbarEnabled()) {
			Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
			if (toolbar != null) {
				setSupportActionBar(toolbar);
				ActionBar actionBar = getSupportActionBar();
				if (actionBar != null && isParentReachable()) {
					actionBar.setDisplayHomeAsUpEnabled(true);
				}
			}
		}
	}

	/**
	 * Runs after the subclass's onCreate, so its views exist when the swatch hook runs. No
	 * colour is extracted here, so the hook gets -1 for both colours.
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		onToolbarSwatchReady(-1, -1);
	}

	/**
	 * Sets the layout; the subclass calls setContentView(int) here with a layout that holds
	 * R.id.toolbar when isToolbarEnabled().
	 */
	protected void setContentView() {
	}

	protected void setToolbarTitle(int titleId) {
		setTitle(titleId);
	}

	/**
	 * @param color the toolbar colour, -1 when none is known
	 * @param textColor the colour contrasting with it, -1 when none is known
	 */
	protected void onToolbarSwatchReady(int color, int textColor) {
	}

	protected boolean isDetailActivity() {
		return false;
	}

	protected boolean isToolbarEnabled() {
		return true;
	}

	protected boolean isParentReachable() {
		return false;
	}

	/** Class names (relative to the package) of the screens that lead to this one. */
	public String[] getParentClassNamesArray() {
		return new String[0];
	}

	/**
	 * Finishes menu creation for a subclass that has inflated its own items.
	 *
	 * @param show whether the menu is shown
	 */
	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean show) {
		return super.onCreateOptionsMenu(menu) && show;
	}

	/** Called when an ad may be loaded later than onCreate; the base loads none. */
	public void onDelayedAdLoad() {
	}

	/**
	 * Home brings back the parent declared in the manifest (the running one, if any) and closes
	 * this screen.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			Intent upIntent = NavUtils.getParentActivityIntent(this);
			if (upIntent != null) {
				upIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(upIntent);
			}
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Tells whether a screen has a parent screen in this app.
	 */
	static class ParentChecker {
		/**
		 * True when one of the activity's parent class names is an activity of this app.
		 *
		 * @param style the style of navigation asked for; every style is treated alike
		 */
		boolean isReachable(Activity activity, String style) {
			if (activity instanceof AndromoActivity) {
				String packagePrefix = activity.getPackageName() + ".";
				for (String name : ((AndromoActivity) activity).getParentClassNamesArray()) {
					try {
						activity.getPackageManager().getActivityInfo(
								new ComponentName(activity, packagePrefix + name), 0);
						return true;
					} catch (PackageManager.NameNotFoundException e) {
						// not one of this app's activities: try the next name
					}
				}
			}
			return false;
		}
	}
}
