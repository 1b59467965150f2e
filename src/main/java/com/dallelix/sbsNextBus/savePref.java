/*
 * Keeps favourites in a list that savePrefAdapter displays. The list is loaded from a private
 * SharedPreferences file when the view is created and written back, sorted, on every pause. A
 * stop-and-bus pair handed over by the host activity arrives in onResume and reveals a name field,
 * and submitting it inserts a new entry at the top. Tapping an entry, or choosing the first
 * context menu option, sends its stop and bus to the activity and switches the pager to page 0.
 * The second option deletes the entry. The host must be a MainScreenActivity.
 */
package com.dallelix.sbsNextBus;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Fragment showing the favourites list. Each entry has the form "name,busStop,busNo", e.g.
 * "Home,12345,99". gotoFav takes the last two fields, so a name may contain a comma.
 */
public class savePref extends Fragment {

	savePrefAdapter listAdapter;
	ListView listView;
	ArrayList<String> list;
	EditText savePoint;
	TextView instructionstxt, noListInstruct;
	Button submitBtn;
	/**
	 * Holds the "busStop,busNo" text from the last updateText call, which is appended after the
	 * typed name when an entry is saved.
	 */
	String addInBusStop;
	SharedPreferences sbsNextBusListv25;
	/**
	 * Name of the preferences file. The keys inside it are "Data 0", "Data 1" and so on, one per
	 * entry.
	 */
	String sbsNextBusv25 = "sbsNextBusv25";

	/**
	 * Context menu item ids, with REMOVE_ITEM taking the next id after GET_TIMING_ITEM.
	 */
	private static final int GET_TIMING_ITEM = Menu.FIRST;
	private static final int REMOVE_ITEM = GET_TIMING_ITEM + 1;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		((MainScreenActivity)getActivity()).setTabFragmentPref(getTag());
		
	    View view = inflater.inflate(R.layout.savedpref, container, false);
	    
	    AdView mAdView = (AdView) view.findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
        
	    instructionstxt = (TextView) view.findViewById(R.id.instructionstxt);
	   	noListInstruct = (TextView) view.findViewById(R.id.noListInstruct);
		savePoint = (EditText) view.findViewById(R.id.savePoint);
	    submitBtn = (Button) view.findViewById(R.id.submitBtn);
	    
		// The name input stays hidden until updateText receives a pair to save.
		savePoint.setVisibility(View.GONE);
	    submitBtn.setVisibility(View.GONE);
		instructionstxt.setVisibility(View.GONE);
	    
	    findExtraInput();
		
	    listView = (ListView) view.findViewById(R.id.ListView01);
		list = new ArrayList<>();
		// Fills list before the adapter is built, so the first draw already shows the stored
		// entries.
		getList();
		
		listAdapter = new savePrefAdapter(getActivity(), R.layout.savaddress, list);
		listView.setAdapter(listAdapter);
		updateFavCount();
		
		listAdapter.notifyDataSetChanged();
		
		// Lets a long press on a row open the menu built in onCreateContextMenu.
		registerForContextMenu(listView);
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView parent, View v,
					int index, long id) {
					gotoFav(index);
			}
		});
		
		submitBtn.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Stores the name, a comma and addInBusStop, so "Home" with "12345,99" gives
				// "Home,12345,99". Index 0 puts the entry at the top until the next pause sorts
				// the list. Duplicate and empty names are accepted.
				list.add(0, savePoint.getText().toString()+","+addInBusStop);
				Toast.makeText(getActivity(), savePoint.getText().toString() + " saved to Fav List", Toast.LENGTH_SHORT).show();
				savePoint.setText("");
				listAdapter.notifyDataSetChanged();
				savePoint.setVisibility(View.GONE);
			    submitBtn.setVisibility(View.GONE);
				instructionstxt.setVisibility(View.GONE);
				updateFavCount();
			}
		});
		
		savePoint.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				
				// Acts only on ACTION_DOWN, so one Enter press adds one entry rather than a second
				// one on key up. Returning true consumes the key, so the EditText does not handle
				// it as well.
				if ((event.getAction() == KeyEvent.ACTION_DOWN) && ((keyCode == KeyEvent.KEYCODE_ENTER) || (keyCode == KeyEvent.KEYCODE_DPAD_CENTER))) {
					// Perform action on Enter key press

					list.add(0, savePoint.getText().toString()+","+addInBusStop);
					Toast.makeText(getActivity(), savePoint.getText().toString() + " saved to Fav List", Toast.LENGTH_SHORT).show();
					savePoint.setText("");
					listAdapter.notifyDataSetChanged();
					savePoint.setVisibility(View.GONE);
				    submitBtn.setVisibility(View.GONE);
					instructionstxt.setVisibility(View.GONE);
					updateFavCount();
					
				    return true;
				}
				return false;
			}
		});

	    return view;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// The activity's pending pair. Null means there is nothing to add, and updateText ignores
		// an empty string.
		String t = ((MainScreenActivity)getActivity()).getSaveForPref();
		Log.d("t", t+".");
		if (t!=null) updateText(t);
		
	}
	
	public String getFragmentTag() {
		return this.getTag();
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.setHeaderTitle("Options");
		menu.add(0, GET_TIMING_ITEM, 0, "Get Bus Arrival Time");
		menu.add(0, REMOVE_ITEM, 0, "Remove From Fav List");
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean processed = false;
		super.onContextItemSelected(item);
		AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo)item
		                .getMenuInfo();
		// position is the long-pressed row, which indexes list directly because the adapter is
		// built on the same list.
		int index = menuInfo.position;
	
		switch (item.getItemId()) {
		case GET_TIMING_ITEM:
			gotoFav(index);
			processed = true;
		    break;
		case REMOVE_ITEM:
			removeFav(index);
			processed = true;
			break;
		default:
		    // Returning false leaves ids this fragment did not add to other handlers.
		    processed = false;
		    break;
		}
		return processed;
	}

	public void gotoFav(int index){
		
		Log.d("gotoFav", list.get(index));
		
		// The last two comma-separated parts are the stop and the bus number. For example,
		// "Home,12345,99" and "Home, Mum's,12345,99" both send "12345,99".
		String[] entry = list.get(index).split(",");
		// An entry needs at least one comma here, or entry.length-2 is -1 and the lookup throws.
		// Entries added through updateText have two.
		String output = entry[entry.length-2] +","+ entry[entry.length-1];
		
		((MainScreenActivity)getActivity()).getTabFragmentTiming();
		
		GetTimingActivity fragmentTiming = (GetTimingActivity) getActivity().getSupportFragmentManager().
				findFragmentById(R.id.bustimingpanel);
		if (fragmentTiming==null) {
			((MainScreenActivity)getActivity()).putSaveForTiming(output);
		} else {
			((MainScreenActivity)getActivity()).putSaveForTiming(output);
		}
		
		((MainScreenActivity)getActivity()).getPager().setCurrentItem(0);
		
		// Page 0 of the activity's pager is shown only after putSaveForTiming has handed over the
		// pair.
		listAdapter.notifyDataSetChanged();
		
	}
	
	public void updateFavCount() {
		// The text depends on the count: zero shows usage instructions, one uses the singular, and
		// 3 gives "There are 3 Fav locations."
		if (list.size()==0) {
			noListInstruct.setText("There is nothing in your Fav List now.\nFeel free to add new entries by clicking on the button after you made a request of the bus timings.");
		} else if (list.size()==1) {
			noListInstruct.setText("There is 1 Fav location.");
		} else {
			noListInstruct.setText("There are "+list.size()+ " Fav locations.");
		}
	}

	/**
	 * Changes only the in-memory list. The file is rewritten on the next onPause.
	 */
	public void removeFav(int index) {
		list.remove(index);
		listAdapter.notifyDataSetChanged();
		updateFavCount();
	}
	
	public void findExtraInput(){
    }

	/**
	 * t must hold at least one comma. For example, "12345,99" shows Bus Stop:12345 Bus No:99, and
	 * without a comma showInfo[1] throws ArrayIndexOutOfBoundsException. An empty t leaves the
	 * name input hidden.
	 */
	public void updateText(String t) {
		if (t.length()>0) {

			savePoint.setVisibility(View.VISIBLE);
		    submitBtn.setVisibility(View.VISIBLE);
			instructionstxt.setVisibility(View.VISIBLE);
			
			addInBusStop = t;
			String[] showInfo = addInBusStop.split(",");
			instructionstxt.setText("Fill in a name for easy reference for:\nBus Stop:"+showInfo[0]+" Bus No:"+showInfo[1]);
		}
	}
	
	public void updateDetail() {
		Toast.makeText(getActivity(), "A Mtd in ScreenA", Toast.LENGTH_SHORT).show();
	}

	/**
	 * Reads as many "Data i" keys as the file holds entries, in index order, and appends them to
	 * list. A missing key adds an empty string.
	 */
	public void getList() {
		
		sbsNextBusListv25 = getActivity().getSharedPreferences(sbsNextBusv25, Context.MODE_PRIVATE);
		
		for (int i=0; i<sbsNextBusListv25.getAll().size(); i++) {
			String data = sbsNextBusListv25.getString("Data "+i, "");
			list.add(data);
		}
		
	}
      
    @Override
    public void onPause() {
    	super.onPause();
    	
    	sbsNextBusListv25 = getActivity().getSharedPreferences(sbsNextBusv25, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sbsNextBusListv25.edit();
		// Clearing first drops keys past the new size. Going from 3 entries to 2 would otherwise
		// leave "Data 2" behind to be read back on the next load.
		editor.clear();
		
		// Sorts the in-memory list itself in natural String order, which is case-sensitive, so
		// "Zoo" comes before "apple". The keys are then numbered in that sorted order.
		Collections.sort(list);

		for (int i=0; i<list.size(); i++) {
			String savedPrefPoint = list.get(i);
			editor.putString("Data "+i, savedPrefPoint);
		}

		// commit writes synchronously, so the file is updated before onPause returns.
		editor.commit();
    	
    }
    
}
