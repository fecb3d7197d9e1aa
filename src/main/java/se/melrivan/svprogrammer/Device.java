package se.melrivan.svprogrammer;

import android.content.Context;
import android.os.Build;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import se.melrivan.svprogrammer.loconet.service.bluetooth.BluetoothDevice;
import se.melrivan.svprogrammer.loconet.service.usb.SerialDevice;

/**
 * This is the base class for all devices. It handles the 
 * initialization of all supported connections and 
 * returns all active ones as a list of {@link Device}s.
 */
public abstract class Device {

	/**
	 * All device classes must be added here for the
	 * {@link #init(Context)} method to find them.
	 */
	private static ArrayList<Class<? extends Device>> classes;
	
	static {
		classes = new ArrayList<Class<? extends Device>>(0);
		classes.add(BluetoothDevice.class);
		// SerialDevice is registered only on API level 12 or higher, so older systems never list
		// or initialise serial devices.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1)
			classes.add(SerialDevice.class);
	}
	
	/**
	 * Initialization method. Calls the static init method of every
	 * class in {@link #classes}
	 */
	public static void init(Context context){
		for(Class<? extends Device> c : classes){
			try{
				// Every failure is swallowed per class. A class without a public static
				// init(Context), or one whose init throws, is skipped, and the remaining classes
				// are still initialised.
				Method m = c.getMethod("init", Context.class);
				m.invoke(null, context);
			} catch (NoSuchMethodException e){
				
			} catch (IllegalAccessException e){
				
			} catch (IllegalArgumentException e){
				
			} catch (InvocationTargetException e){
				
			}
		}
	}
	
	/**
	 * Lists all avalible devices.
	 */
	@SuppressWarnings("unchecked")
	public static ArrayList<Device> getDevices(){
		ArrayList<Device> out = new ArrayList<Device>(0);
		
		for(Class<? extends Device> c : classes){
			try{
				Method m = c.getMethod("getAvalibleDevices");
				
				Object returned = m.invoke(null);
				
				// A result that is not a List is ignored. Its elements are assumed to be Devices
				// without a check.
				if(returned instanceof List<?>){
					List<? extends Device> list = (List<? extends Device>) m.invoke(null);
					out.addAll(list);
				}
			} catch (NoSuchMethodException e){
				
			} catch (IllegalAccessException e){
				
			} catch (IllegalArgumentException e){
				
			} catch (InvocationTargetException e){
				
			}
		}
		return out;
	}
	
	/**
	 * Returns the Handler
	 */
	public abstract Handler getHandler();

	/**
	 * True if the device is active (e.g bluetooth device connected)
	 */
	public abstract boolean isActive();
	
}
