/*
 * Handles a pick in the POI-type list. It maps the clicked label back to that POI type's rank and
 * loads POIs near the map centre for that rank.
 */
package org.prirerel.mapyourtown;

import android.content.DialogInterface;

class PoiSelectListener implements DialogInterface.OnClickListener {
	final SearchOptionListener optionListener;
	final String[] labels;

	PoiSelectListener(SearchOptionListener optionListener, String[] labels) {
		this.optionListener = optionListener;
		this.labels = labels;
	}

	public void onClick(DialogInterface dialog, int which) {
		if (optionListener.mainActivity.poiTypes != null) {
			String label = labels[which];
			int rank = 0;
			// The scan does not stop at the first hit, so if several types share a label, the last
			// match's rank is used.
			for (int i = 0; i<optionListener.mainActivity.poiTypes.size(); i++) {
				if (optionListener.mainActivity.poiTypes.get(i).label.equals(label)) rank = optionListener.mainActivity.poiTypes.get(i).rank;
			}
			// A rank of 0 means no type matched the label, so nothing is loaded.
			if (rank != 0) {
				optionListener.mainActivity.loadPoisNearCenter(rank);
			}
		}
	}
}
