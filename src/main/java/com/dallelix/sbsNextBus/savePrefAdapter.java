package com.dallelix.sbsNextBus;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

/**
 * Shows each favourite entry, "name,busStop,busNo", in the given row layout.
 */
public class savePrefAdapter extends ArrayAdapter<String> {

	public savePrefAdapter(Context context, int resource, ArrayList<String> list) {
		super(context, resource, list);
	}
}
