/*
 * Shows the currently available devices in a list preference and refreshes them from
 * Device.getDevices each time the dialog opens. The setEntries and setEntryValues overrides ignore
 * their arguments and push the computed list. Entry values equal the labels, so the stored value
 * is a device's toString text.
 */
package se.melrivan.svprogrammer.preferences;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;

import java.util.ArrayList;
import java.util.Arrays;

import se.melrivan.svprogrammer.Device;

public class DevicePreference extends ListPreference {

	ArrayList<Device> devices = new ArrayList<Device>(0);
	
	public DevicePreference(Context context) {
		super(context);
	}
	public DevicePreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	protected void onClick() {
		devices = Device.getDevices();
        setEntries(null);
        setEntryValues(null);
		super.onClick();
	};
	
	@Override
	public CharSequence[] getEntries() {
		ArrayList<CharSequence> out = new ArrayList<CharSequence>(devices.size());
		for (Device d : devices) {
			out.add(d.toString());
		}
		// Keeps the saved choice listed even when its device is gone; a null or empty value is
		// added here and stripped on the next line.
		if(!out.contains(getEntry())) {
			out.add(getEntry());
		}
        out.removeAll(Arrays.asList(null, ""));
		return out.toArray(new CharSequence[out.size()]);
	}
	@Override
	public CharSequence[] getEntryValues() {
		return getEntries();
	}
    @Override
    public void setEntries(CharSequence[] arr) {
        super.setEntries(getEntries());
    }
    @Override
    public void setEntries(int resId) {
        super.setEntries(getEntries());
    }
	@Override
	public void setEntryValues(CharSequence[] arr) {
		super.setEntryValues(getEntryValues());
	}
    @Override
    public void setEntryValues(int resId) {
        super.setEntryValues(getEntryValues());
    }
    @Override
    public String getEntry() {
        return getValue();
    }
}
