/*
 * Shows the preference screen built from the "preferences" XML resource. When the pref_storage
 * entry is tapped, it opens StorageActivity.
 */
package org.prirerel.mapyourtown;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import resources.ResourceHelper;

@SuppressWarnings("deprecation")
public class QuickPrefsActivity extends PreferenceActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// If the XML lookup fails, no preferences are added, findPreference then finds nothing,
		// and the storage listener is never attached.
		try {
			addPreferencesFromResource(ResourceHelper.getXmlId("preferences"));
		} catch (ResourceHelper.ResourceNotFoundException e) {
			e.printStackTrace();
		}
		Preference button = findPreference("pref_storage");
		if (button != null) {
			button.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					startActivity(new Intent(getApplicationContext(), StorageActivity.class));
					// Returning true tells the framework the click was handled.
					return true;
				}
			});
		}
	}
}
