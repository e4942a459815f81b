package quasavio.calle.bluetoothRCcontroller;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.ListView;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PipedInputStream;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The phone for the tests: Robolectric's Bluetooth shadows are its radio, and the car is what
 * reads the bytes from the shadow socket.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	ActivityController<Bluetooth_RC_Controller> main;
	Bluetooth_RC_Controller activity;
	BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
	BluetoothDevice car = adapter.getRemoteDevice("00:11:22:33:44:55");

	@Before
	public void phone() {
		// Each start of the app is a new process on a phone; here the tests share one.
		Bluetooth_RC_Controller.holding = 1;
		Bluetooth_RC_Controller.streamData = 1;
		Bluetooth_RC_Controller.dataStream = true;
		Bluetooth_RC_Controller.command = Bluetooth_RC_Controller.Stop0.getBytes();
		ShadowPausedAsyncTask.overrideExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		shadowOf(adapter).setEnabled(true);
		shadowOf(car).setName("Car");
		shadowOf(adapter).setBondedDevices(Collections.singleton(car));
	}

	@After
	public void leave() {
		if (main != null && !activity.isDestroyed())
			main.pause().stop().destroy();
	}

	/** Starts the app with the settings file holding these two bytes. */
	void start(int holding, int streamData) throws IOException {
		FileOutputStream file = RuntimeEnvironment.getApplication().openFileOutput("setting", 0);
		file.write(new byte[] {(byte) holding, (byte) streamData});
		file.close();
		start();
	}

	void start() {
		main = Robolectric.buildActivity(Bluetooth_RC_Controller.class).setup();
		activity = main.get();
	}

	void menu(int row) {
		activity.findViewById(R.id.toggleSettings).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(row);
	}

	/** Connects to the car through the option menu and the device list. */
	PipedInputStream connect() throws Exception {
		menu(0);
		Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
		main.pause().stop();
		DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class, pick).setup().get();
		shadowOf((ListView) list.findViewById(R.id.devices)).performItemClick(0);
		shadowOf(activity).receiveResult(pick, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
		main.restart().resume();
		await(() -> Bluetooth_RC_Controller.connected);
		return shadowOf(car.createRfcommSocketToServiceRecord(null)).getOutputStreamSink();
	}

	static void await(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.getAsBoolean());
	}

	/** What the car has received since the last call. */
	static String received(PipedInputStream car) throws IOException {
		byte[] bytes = new byte[car.available()];
		car.read(bytes);
		return new String(bytes);
	}
}
