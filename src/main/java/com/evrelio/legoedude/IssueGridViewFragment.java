/*
 * Shows the issues of one publication in a grid and reports taps to the host activity.
 * onViewCreated looks the publication up by the item_id argument in AppDetails.publicationMap. It
 * falls back to AppDetails.currentPublication when that fails and otherwise makes the found
 * publication current. It then puts a shared IssueAdapter into AppDetails.issueAdapter. Column
 * counts follow device class and orientation, and the adapter gets a weak reference to the grid.
 * onAttach requires the activity to implement Callbacks, and onDetach swaps in a no-op.
 */
package com.evrelio.legoedude;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;

import com.evrelio.legoedude.content.AppDetails;
import com.evrelio.legoedude.content.Issue;
import com.evrelio.legoedude.content.Publication;
import com.evrelio.legoedude.helper.IssueAdapter;
import com.evrelio.legoedude.helper.MyGridView;

import java.lang.ref.WeakReference;

/*
*  Description: Provides a grid of selectable Issues. 
*/
public class IssueGridViewFragment extends Fragment{
	
	public static final String ARG_ITEM_ID = "item_id";

	/**
	 * Implemented by the host activity, which receives the Issue at the tapped grid position.
	 */
	public interface Callbacks {

		public void onItemSelected(Issue issue);
	}

	/**
	 * No-op used before attach and after detach so mCallbacks always has a target.
	 */
	private static Callbacks sDummyCallbacks = new Callbacks() {
		@Override
		public void onItemSelected(Issue issue) {
		}
	};

	private Callbacks mCallbacks = sDummyCallbacks;
	private MyGridView mGridview;
	private Publication mItem;
	
	private static final String STATE_ACTIVATED_POSITION = "activated_position";
	/**
	 * Stays INVALID_POSITION until setActivatedPosition is called; only a valid value is written
	 * to the saved state.
	 */
	private int mActivatedPosition = AdapterView.INVALID_POSITION;
	GradientDrawable div;
	int[] colors = { 0x37, 0x37, 0x37 };

	public IssueGridViewFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.activity_issue_grid, container, false);

		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstancestate) {
		super.onViewCreated(view, savedInstancestate);
		this.mGridview = (MyGridView) view.findViewById(R.id.grid_view);
		
		// used to pull the publication clicked.
		if (getArguments().containsKey(ARG_ITEM_ID)) {
			this.mItem = AppDetails.publicationMap.get(getArguments().getString(ARG_ITEM_ID));
			// Sometimes we have saved our current publication as the one to use
			if (this.mItem == null) {
				this.mItem = AppDetails.currentPublication;
			} else {
				AppDetails.currentPublication = this.mItem;
			}
			// If neither lookup gives a publication, or it has no issue list, no adapter is set
			// here and AppDetails.issueAdapter keeps any earlier adapter.
			if(this.mItem != null){
	  			if (this.mItem.getIssueList() != null) {
					AppDetails.issueAdapter = new IssueAdapter(getActivity(), this.mItem.getIssueList());
	  				this.mGridview.setAdapter(AppDetails.issueAdapter);
	  			}
			}
		}
		
		// Need to set after adapter.
		final Configuration config = getResources().getConfiguration();
		
		// Tablet is checked first, so a device flagged as both tablet and Kindle gets 4 columns in
		// landscape and 3 in portrait. Kindle alone gets 3 or 2, and anything else 2 or 1.
		if(AppDetails.isTablet)
		{
			if (config.orientation == Configuration.ORIENTATION_LANDSCAPE)
			{
				this.mGridview.setNumColumns(4);
			} else {
				this.mGridview.setNumColumns(3);
			}
		} else if (AppDetails.isKindle) {
			if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
				this.mGridview.setNumColumns(3);
			} else {
				this.mGridview.setNumColumns(2);
			}
		} else {
			if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
				this.mGridview.setNumColumns(2);
			} else {
				this.mGridview.setNumColumns(1);
			}
		}

		this.mGridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				onGridItemClick((MyGridView) parent, view, position, id);
			}
		});
		
		if (this.mGridview != null && AppDetails.issueAdapter != null) {
			// A weak reference lets the shared adapter reach the grid without keeping it alive
			// once this view is gone.
			AppDetails.issueAdapter.gridView = new WeakReference<>(this.mGridview);
			
		}

	}

	/**
	 * Handled by the callback of the activity.
	 */
	public void onGridItemClick(MyGridView g, View v, int position, long id) {
		Activity activity = getActivity();
		if (activity != null) {
			// position indexes the same issue list the adapter was built from, so tapping the
			// third cell (position 2) passes getIssueList().get(2).
			this.mCallbacks.onItemSelected(this.mItem.getIssueList().get(position));
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if (!(activity instanceof Callbacks)) {
			throw new IllegalStateException("Activity must implement fragment's callbacks.");
		}
		this.mCallbacks = (Callbacks) activity;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		this.mCallbacks = sDummyCallbacks;// Make sure not registering callbacks to dead activity
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (this.mActivatedPosition != AdapterView.INVALID_POSITION) {
			// Serialize and persist the activated item position.
			outState.putInt(STATE_ACTIVATED_POSITION, this.mActivatedPosition);
		}
	}

	/**
	 * Treats the fragment's root view as an AbsListView and switches it between single choice and
	 * no choice.
	 */
	@SuppressLint("NewApi")
	public void setActivateOnItemClick(boolean activateOnItemClick) {

		((AbsListView) getView()).setChoiceMode(activateOnItemClick ? AbsListView.CHOICE_MODE_SINGLE : AbsListView.CHOICE_MODE_NONE);
	}

	@SuppressLint("NewApi")
	public void setActivatedPosition(int position) {
		// INVALID_POSITION unchecks the previously activated item instead of checking one; either
		// way the new position is remembered for saving.
		if (position == AdapterView.INVALID_POSITION) {
			((AbsListView) getView()).setItemChecked(this.mActivatedPosition, false);
		} else {
			((AbsListView) getView()).setItemChecked(position, true);
		}
		this.mActivatedPosition = position;
	}
	
}
