package com.evrelio.legoedude;

import android.annotation.TargetApi;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.NavUtils;
import android.view.MenuItem;

import com.evrelio.legoedude.content.AppDetails;

/**
 * An activity representing a single Issue detail screen.
 * <p>
 * This activity is mostly just a 'shell' activity containing nothing more than
 * a {@link IssueDetailFragment}.
 */
public class IssueDetailActivity extends FragmentActivity {

	private IssueDetailFragment fragment = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_issue_detail);
		try {
			// The replace throws if the extra is missing. The fallback then sets the raw extra as
			// the title. The leading space on the normal title is kept deliberately.
			String t = getIntent().getStringExtra(IssueDetailFragment.ARG_ITEM_ID).replace("_", " ");
			setTitle(" " + t);
		} catch (Exception e) {
			setTitle(getIntent().getStringExtra(IssueDetailFragment.ARG_ITEM_ID));
		}
		
		// Show the Up button in the action bar.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			new ActionBarHelper().setBackButton();
        	}

		// savedInstanceState is non-null when there is fragment state
		// saved from previous configurations of this activity.
		// In this case, the fragment will automatically be re-added
		// to its container so we don't need to manually add it.
		if (savedInstanceState == null) {
			// Create the detail fragment and add it to the activity
			// using a fragment transaction.
			Bundle arguments = new Bundle();
			arguments.putString(IssueDetailFragment.ARG_ITEM_ID, getIntent().getStringExtra(IssueDetailFragment.ARG_ITEM_ID));
			if (this.fragment == null) {
				this.fragment = new IssueDetailFragment();
			}

			this.fragment.setArguments(arguments);
			getSupportFragmentManager().beginTransaction()
					.add(R.id.issue_detail_container, this.fragment).commit();
		} else {
			// After recreation, take the fragment the manager restored so that clearWebView acts
			// on the displayed instance.
			this.fragment = (IssueDetailFragment) getSupportFragmentManager().findFragmentById(R.id.issue_detail_container);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// While AppDetails.firstLoad is set, every menu item, including Up, is consumed without
		// navigating.
		if(!AppDetails.firstLoad)
		{
			
			int id = item.getItemId();
			if (id == android.R.id.home) {
				// Replaces the page with about:blank before leaving the screen.
				this.fragment.clearWebView();
				// This ID represents the Home or Up button. Use NavUtils to
				// navigate up one level in the application structure.
	
				NavUtils.navigateUpTo(this, new Intent(this, IssueListActivity.class));
	
				return true;
			}
		return super.onOptionsItemSelected(item);
		} else {
			return true;
		}
	}
	@Override
	public void onBackPressed() {
		// During first load the back press is swallowed, so the activity stays open.
		if (!AppDetails.firstLoad)
		{
			this.fragment.clearWebView();
			super.onBackPressed();
		} 
	}
	
	@Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
	 
	/**
     * Keeps the API 11 action bar call out of code that runs on older versions of Android.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    class ActionBarHelper 
    {
        void setBackButton()
        {
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }
}
