/*
 * Drives BluetoothChatService through the main screen by picking the car from the device list. It
 * checks the title, the toasts, the static connected flag and the status image for four cases: a
 * connect, a user disconnect, a connect that fails and a link that the car ends. The outcomes that
 * come from the service's own thread are polled with await.
 */
package quasavio.calle.bluetoothRCcontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.AnimationDrawable;

import java.io.PipedInputStream;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class BluetoothChatServiceTest extends AppTest {

	@Test
	public void connectsToThePickedCar() throws Exception {
		start(1, 0);
		connect();
		// The title uses the name "Car" that phone() gave the shadow device.
		assertEquals("connected to Car", title());
		assertEquals("Connected to Car", ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.connected, shadowOf(activity.findViewById(R.id.imageView3).getBackground()).getCreatedFromResId());
	}

	@Test
	public void disconnectSwitchesTheCarOffAndEndsTheLink() throws Exception {
		start(1, 0);
		PipedInputStream car = connect();
		menu(0);
		assertEquals("Disconnect from car", ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter().getItem(0));
		// Once connected, menu row 0 reads "Disconnect from car", and picking it sends "D" before
		// the link is dropped.
		assertEquals("D", received(car));
		await(() -> "not connected".equals(title()));
		assertFalse(Bluetooth_RC_Controller.connected);
		assertTrue(((AnimationDrawable) activity.findViewById(R.id.imageView3).getBackground()).isRunning());
	}

	@Test
	public void failedConnectShowsWhyAndStaysDisconnected() throws Exception {
		start();
		// Closing the shadow device's one socket first makes the service's connect attempt fail.
		car.createRfcommSocketToServiceRecord(null).close(); // The car does not answer
		pickCar();
		await(() -> "Unable to connect device".equals(ShadowToast.getTextOfLatestToast()));
		await(() -> "not connected".equals(title()));
		assertFalse(Bluetooth_RC_Controller.connected);
	}

	@Test
	public void carGoingAwayShowsTheLinkWasLost() throws Exception {
		start();
		connect();
		// Ending the stream that the service's read loop reads leaves the loop while the socket is
		// still current, so the lost-link toast shows.
		socket().getInputStreamFeeder().close();
		await(() -> "Device connection was lost".equals(ShadowToast.getTextOfLatestToast()));
		await(() -> "not connected".equals(title()));
		assertFalse(Bluetooth_RC_Controller.connected);
	}
}
