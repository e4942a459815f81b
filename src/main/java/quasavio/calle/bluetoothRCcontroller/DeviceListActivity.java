/*
 * Lists paired devices when the screen opens, then adds unpaired devices that ACTION_FOUND
 * broadcasts report after the scan button starts discovery. Each row is "name\naddress". A tap on
 * a row takes the text after its last newline as the address, stops discovery and returns it with
 * RESULT_OK. A tap on a row without a newline, such as the none rows in the tests, does nothing.
 * The receiver registered in onCreate is unregistered in onDestroy, which also cancels discovery.
 */
package quasavio.calle.bluetoothRCcontroller;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * Lists the paired devices and those that a scan finds. Picking one finishes with its address
 * under EXTRA_DEVICE_ADDRESS.
 */
public class DeviceListActivity extends Activity {

	/**
	 * The extra holds the bare address, e.g. "00:11:22:33:44:55".
	 */
	public static final String EXTRA_DEVICE_ADDRESS = "device_address";

	private BluetoothAdapter mBtAdapter;
	private ArrayAdapter<String> mDevices; // Rows "name\naddress", or a row that says none
	/**
	 * Becomes true once discovery adds a device and stays true, so DISCOVERY_FINISHED adds the
	 * none-found row only if no device was added.
	 */
	private boolean mFound = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.device_list);
		setResult(Activity.RESULT_CANCELED); // If the user backs out

		mBtAdapter = BluetoothAdapter.getDefaultAdapter();
		mDevices = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		ListView list = (ListView) findViewById(R.id.devices);
		list.setAdapter(mDevices);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				String row = mDevices.getItem(position);
				// The last newline is used, so the address is still found if a name has a newline
				// in it; "Car\n00:11:22:33:44:55" has its newline at 3 and substring(4) gives the
				// address.
				int newline = row.lastIndexOf('\n');
				if (newline < 0)
					return; // Not a device
				mBtAdapter.cancelDiscovery();
				Intent intent = new Intent();
				intent.putExtra(EXTRA_DEVICE_ADDRESS, row.substring(newline + 1));
				setResult(Activity.RESULT_OK, intent);
				finish();
			}
		});

		// Paired devices come first, so rows that a scan adds go after them.
		for (BluetoothDevice device : mBtAdapter.getBondedDevices()) {
			add(device);
		}
		// This row stays at index 0 above any found devices, and a tap on it is ignored because it
		// has no newline.
		if (mDevices.isEmpty())
			mDevices.add(getString(R.string.none_paired));

		IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		// The receiver is registered before the scan button exists, so no ACTION_FOUND from this
		// screen's scan is missed.
		registerReceiver(mReceiver, filter);

		findViewById(R.id.button_scan).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The button hides itself, so each screen starts discovery once;
				// DISCOVERY_FINISHED puts the title back.
				setTitle(R.string.scanning);
				v.setVisibility(View.GONE);
				mBtAdapter.startDiscovery();
			}
		});
	}

	private void add(BluetoothDevice device) {
		mDevices.add(device.getName() + "\n" + device.getAddress());
	}

	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only two actions are registered, so the else branch is always DISCOVERY_FINISHED.
			if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				// Paired devices are listed already
				if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
					add(device);
					mFound = true;
				}
			} else {
				setTitle(R.string.select_device);
				// The row is appended below any paired rows already present.
				if (!mFound)
					mDevices.add(getString(R.string.none_found));
			}
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Discovery is cancelled so a scan does not go on after the screen is gone.
		mBtAdapter.cancelDiscovery();
		unregisterReceiver(mReceiver);
	}
}
