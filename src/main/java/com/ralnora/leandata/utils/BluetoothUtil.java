/*
 * Reports Bluetooth activity: whether any profile or paired device is connected, and whether
 * Bluetooth tethering is on. The constructor gets the adapter and then, through reflection, looks
 * up BluetoothPan and its isTetheringOn method and builds a proxy. If any step fails, the
 * exception is printed and the remaining fields stay null. hasActiveConnection asks the adapter
 * about five profiles first and walks bonded devices only if none is connected.
 */
package com.ralnora.leandata.utils;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;

@TargetApi(14)
public class BluetoothUtil {

	Context context;
	BluetoothAdapter adapter = null;

	// Bluetooth Tethering
	Class<?> panClass = null;
	Constructor<?> panConstructor = null;
	Object panProxy = null;
	Class<?>[] noArgTypes = new Class[] {};
	Method isTetheringOnMethod;


	public BluetoothUtil(Context context) {
		this.context = context;
		adapter = getBluetoothAdapter();
		// Bluetooth Tethering
		try {
			// BluetoothPan is not public API, so the class, the method and the constructor are
			// looked up by name.
			panClass = Class.forName("android.bluetooth.BluetoothPan");
			isTetheringOnMethod = panClass.getDeclaredMethod("isTetheringOn", noArgTypes);
			panConstructor = panClass.getDeclaredConstructor(Context.class, BluetoothProfile.ServiceListener.class);
			panConstructor.setAccessible(true);
			// Building the proxy with this listener starts the profile binding, and the listener
			// only logs when it connects.
			panProxy = panConstructor.newInstance(context, new PanServiceListener(context));
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private boolean isProfileConnected(int proxyType) {
		int state = adapter.getProfileConnectionState(proxyType);
		// A connecting profile already counts as active.
		return (state == BluetoothProfile.STATE_CONNECTED || state == BluetoothProfile.STATE_CONNECTING);
	}

    @SuppressLint("NewApi")
    private BluetoothAdapter getBluetoothAdapter() {
		// Before API 18 there is no BluetoothManager, so the static default adapter is used.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
			return BluetoothAdapter.getDefaultAdapter();
		} else {
			BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
			return bluetoothManager.getAdapter();

		}
	}

	public boolean hasActiveConnection() {

		// If the adapter is null, the check skips straight to the device walk. That walk then
		// fails inside getConnectedDevices, which returns null, so the result is false.
		if (adapter != null
				&& (isProfileConnected(BluetoothProfile.HEADSET)
				|| isProfileConnected(BluetoothProfile.A2DP)
				|| isProfileConnected(BluetoothProfile.HEALTH)
				|| isProfileConnected(BluetoothProfile.GATT_SERVER)
				|| isProfileConnected(BluetoothProfile.GATT))) {
			return true;
		}
		Set<BluetoothDevice> pairedDevices = getConnectedDevices();
		if (pairedDevices == null || pairedDevices.isEmpty()) {
			return false;
		}
		return true;
	}

	public Set<BluetoothDevice> getConnectedDevices() {
		try {

			// isConnected on BluetoothDevice is reached by reflection. Any exception, including
			// one from a null adapter or a null bonded set, is logged and returns null instead of
			// an empty set.
			Class<?> deviceClass = Class.forName("android.bluetooth.BluetoothDevice");
			Method isConnectedMethod = deviceClass.getDeclaredMethod("isConnected");
			isConnectedMethod.setAccessible(true);
			Set<BluetoothDevice> pairedDevices = getPairedDevices();
			Set<BluetoothDevice> connectedDeviceList = new HashSet<BluetoothDevice>();
			for (BluetoothDevice pairedDevice : pairedDevices) {
                DeviceUtils.logInfo("LeanData.BluetoothUtil", "Paired device: " + pairedDevice.getName());
				if ((Boolean) isConnectedMethod.invoke(pairedDevice)) {
                    DeviceUtils.logInfo("LeanData.BluetoothUtil", "Paired BT device " + pairedDevice.getName() + " is connected!");
					connectedDeviceList.add(pairedDevice);
				}
			}
			return connectedDeviceList;
		} catch (Exception e) {
            DeviceUtils.logError("LeanData.BluetoothUtil", "" + e.getMessage());
			return null;
		}
	}

	public Set<BluetoothDevice> getPairedDevices() {
		return adapter.getBondedDevices();
	}

	public BluetoothAdapter getAdapter() {
		return adapter;
	}

	// Bluetooth Tethering
	public boolean isTetheringOn() {
		// Absent or disabled Bluetooth returns false. A failed lookup or a null proxy makes invoke
		// throw, which is caught and also ends in false.
		if (adapter == null || !adapter.isEnabled())
			return false;
		try {
			return (Boolean) isTetheringOnMethod.invoke(panProxy, (Object[]) null);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return false;
	}

	// Bluetooth Tethering
	public class PanServiceListener implements BluetoothProfile.ServiceListener
	{
		private final Context	context;

		public PanServiceListener(Context context) {
			this.context = context;
		}

		@Override
		public void onServiceConnected(int profile, BluetoothProfile proxy) {
            Log.i("LeanData.BluetoothUtil", "BTPan proxy connected");
		}

		@Override
		public void onServiceDisconnected(int profile) {
		}
	}

}
