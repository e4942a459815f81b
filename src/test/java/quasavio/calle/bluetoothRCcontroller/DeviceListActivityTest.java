/*
 * Tests the device list opened by menu row 0: the paired car listed first, an unpaired device
 * added on ACTION_FOUND, a tap returning that device's address, the none rows when nothing is
 * paired or found, and the main screen's toast when a pick comes back without an intent.
 */
package quasavio.calle.bluetoothRCcontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.widget.ListView;

import java.util.Collections;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class DeviceListActivityTest extends AppTest {

	@Test
	public void listsPairedAndFoundDevicesAndGivesThePickedOne() {
		start();
		menu(0);
		DeviceListActivity list = open(DeviceListActivity.class);
		ListView devices = list.findViewById(R.id.devices);
		// Row 0 is the paired car in the "name\naddress" form that add() builds.
		assertEquals("Car\n00:11:22:33:44:55", devices.getAdapter().getItem(0));

		list.findViewById(R.id.button_scan).performClick();
		// Clicking scan starts discovery on the shadow adapter.
		assertTrue(adapter.isDiscovering());
		BluetoothDevice other = adapter.getRemoteDevice("66:77:88:99:AA:BB");
		shadowOf(other).setName("Other car");
		// Only the car is bonded, so the receiver adds this device below it.
		list.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, other));
		// The broadcast is delivered on the main looper, so that looper is idled before the row is
		// checked.
		shadowOf(list.getMainLooper()).idle();
		assertEquals("Other car\n66:77:88:99:AA:BB", devices.getAdapter().getItem(1));

		shadowOf(devices).performItemClick(1);
		// The tap stops discovery before the screen returns the address.
		assertFalse(adapter.isDiscovering());
		assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
		assertEquals("66:77:88:99:AA:BB", shadowOf(list).getResultIntent().getStringExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS));
	}

	@Test
	public void saysSoWhenNoneIsPairedOrFound() {
		// With nothing bonded, onCreate adds the none-paired row at index 0.
		shadowOf(adapter).setBondedDevices(Collections.emptySet());
		start();
		menu(0);
		DeviceListActivity list = open(DeviceListActivity.class);
		ListView devices = list.findViewById(R.id.devices);
		// With nothing found, DISCOVERY_FINISHED appends the none-found row as row 1.
		list.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		shadowOf(list.getMainLooper()).idle();
		assertEquals("No devices have been paired", devices.getAdapter().getItem(0));
		assertEquals("No devices found", devices.getAdapter().getItem(1));
		// Row 0 has no newline, so the tap returns without a result and the screen stays open.
		shadowOf(devices).performItemClick(0);
		assertFalse(list.isFinishing());
	}

	@Test
	public void mainScreenTellsWhenNoDeviceCameBack() {
		start();
		menu(0);
		Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
		// RESULT_OK with no intent has no address to connect to, and the main screen shows
		// bt_error_device_info.
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, null);
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.bt_error_device_info), ShadowToast.getTextOfLatestToast());
	}
}
