package se.melrivan.preferencesextension;

import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

@SuppressWarnings("deprecation")
public class SettingsActivity extends PreferenceActivity {
	
	public final static String EXTRA_PREF_NAME = "se.melrivan.preferencesextension.PREF_NAME";
	public final static String EXTRA_PREF_ID = "se.melrivan.preferencesextension.PREF_ID";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Get extras from the starting activity
		String prefName = getIntent().getStringExtra(EXTRA_PREF_NAME);
		// -1 is returned when the starting intent carries no resource id.
		int prefId = getIntent().getIntExtra(EXTRA_PREF_ID, -1);
		
		// Setup shared preferences
		// If name is null, default will be used
		if(prefName != null){
			PreferenceManager pm = getPreferenceManager();
			
			pm.setSharedPreferencesName(prefName);
		}
		// The mode is set after the optional rename, so it applies to whichever preferences file
		// is used: the named one or the default.
		getPreferenceManager().setSharedPreferencesMode(MODE_PRIVATE);
		
		// Add the preference definitions
		addPreferencesFromResource(prefId);
	}

}
