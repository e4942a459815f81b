package quasavio.calle.bluetoothRCcontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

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
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSensor;

/**
 * The phone for the tests: Robolectric's Bluetooth shadows are its radio, and the car is what
 * reads the bytes from the shadow socket.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	ActivityController<Bluetooth_RC_Controller> main;
	Bluetooth_RC_Controller activity;
	/**
	 * JUnit builds a new instance for each test, so these fields start fresh every time.
	 */
	BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
	BluetoothDevice car = adapter.getRemoteDevice("00:11:22:33:44:55");
	SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
	Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);

	@Before
	public void phone() {
		// Each start of the app is a new process on a phone; here the tests share one.
		Bluetooth_RC_Controller.holding = 1;
		Bluetooth_RC_Controller.streamData = 1;
		Bluetooth_RC_Controller.dataStream = true;
		Bluetooth_RC_Controller.command = Bluetooth_RC_Controller.Stop0.getBytes();
		// So that a start's worker does not queue behind the last test's, which ends a tick later.
		ShadowPausedAsyncTask.overrideExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		shadowOf(adapter).setEnabled(true);
		shadowOf(car).setName("Car");
		// The car is the only paired device, so it is row 0 of the device list.
		shadowOf(adapter).setBondedDevices(Collections.singleton(car));
		shadowOf(sensors).addSensor(accelerometer);
	}

	@After
	public void leave() {
		// Skips tests that never started the app, and those that already destroyed it.
		if (main != null && !activity.isDestroyed())
			main.pause().stop().destroy();
	}

	/** Starts the app with the settings file holding these two bytes. */
	void start(int holding, int streamData) throws IOException {
		// Mode 0 is MODE_PRIVATE: the file is replaced and holds exactly these two bytes.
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

	/** Opens the screen that the main screen started for a result, as the phone would. */
	<T extends Activity> T open(Class<T> screen) {
		// Each call takes the next started intent off the queue, so a second call gives a later
		// one.
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(screen.getName(), started.intent.getComponent().getClassName());
		// Paused and stopped as if the new screen covered the main one; back() restarts it.
		main.pause().stop();
		return Robolectric.buildActivity(screen, started.intent).setup().get();
	}

	/** Hands the result of a screen that open() gave back to the main screen. */
	void back(Activity screen) {
		shadowOf(activity).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(),
				shadowOf(screen).getResultIntent());
		// As on a phone, the result is delivered before the main screen resumes.
		main.restart().resume();
	}

	/** Picks the car in the device list that menu row 0 opens. */
	void pickCar() {
		menu(0);
		DeviceListActivity list = open(DeviceListActivity.class);
		shadowOf((ListView) list.findViewById(R.id.devices)).performItemClick(0);
		back(list);
	}

	/** Connects to the car; gives what the car reads from the link. */
	PipedInputStream connect() throws Exception {
		pickCar();
		// The connect runs on a worker thread, so the flag turns true only after some waiting.
		await(() -> Bluetooth_RC_Controller.connected);
		return socket().getOutputStreamSink();
	}

	/** The car's side of the one socket that the shadow device hands out in a test. */
	ShadowBluetoothSocket socket() throws IOException {
		// Any call, even one made after connecting, reaches the same socket and so the same pipes.
		return shadowOf(car.createRfcommSocketToServiceRecord(null));
	}

	void tilt(float... reading) {
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, reading).build());
	}

	String title() {
		return ((TextView) activity.findViewById(R.id.title_right_text)).getText().toString();
	}

	static void await(BooleanSupplier done) throws InterruptedException {
		// At most 500 rounds of 10 ms, about 5 s. Each round idles the main looper, so messages
		// posted by worker threads get handled.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Fails the test if the condition still does not hold after the wait.
		assertTrue(done.getAsBoolean());
	}

	/** What the car has received since the last call. */
	static String received(PipedInputStream car) {
		try {
			// available() counts only the bytes written so far, so this never waits for more.
			byte[] bytes = new byte[car.available()];
			car.read(bytes);
			return new String(bytes);
		} catch (IOException e) {
			throw new AssertionError(e);
		}
	}
}
