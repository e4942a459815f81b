/*
 * Tests the main screen end to end, with the car's side of the shadow socket reading what is sent.
 * The tests cover the startup and settings file, the Bluetooth enable request, the option menu,
 * touch zones, tilt in both holdings, the speed bar, the four toggles, streaming and closing. Most
 * driving tests connect first and then compare the exact characters that the car got. This fixes
 * the letters: F, B, L and R for the four directions, S when released, and G, I, H and J for
 * forward-left, forward-right, back-left and back-right.
 */
package quasavio.calle.bluetoothRCcontroller;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.PipedInputStream;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class Bluetooth_RC_ControllerTest extends AppTest {

	@Test
	public void startShowsTheMainScreenAndKeepsTheSettings() throws Exception {
		start();
		main.windowFocusChanged(true);
		assertEquals("Bluetooth RC Controller", ((TextView) activity.findViewById(R.id.title_left_text)).getText().toString());
		assertEquals(R.drawable.default_direction, resId(R.id.linearLayout5));
		assertTrue(((AnimationDrawable) activity.findViewById(R.id.imageView3).getBackground()).isRunning());
		assertArrayEquals(new String[] {Manifest.permission.ACCESS_COARSE_LOCATION},
				shadowOf(activity).getLastRequestedPermission().requestedPermissions);
		// When the test wrote no settings, the file is left holding 1 and 1, the values that
		// phone() put in the static fields.
		assertArrayEquals(new byte[] {1, 1}, RuntimeEnvironment.getApplication().openFileInput("setting").readAllBytes());

		main.pause().stop().destroy();
		// Restarting with bytes 2 and 0 must load them into the static fields: upright holding and
		// streaming off.
		start(2, 0);
		assertEquals(2, Bluetooth_RC_Controller.holding);
		assertFalse(Bluetooth_RC_Controller.dataStream);
	}

	@Test
	public void bluetoothOffIsAskedToBeSwitchedOn() throws Exception {
		shadowOf(adapter).setEnabled(false);
		start();
		// With the adapter off, startup asks for Bluetooth to be switched on, and menu row 0 asks
		// again rather than opening the device list; declining gives the toast.
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
		menu(0);
		Intent enable = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.getAction());
		shadowOf(activity).receiveResult(enable, Activity.RESULT_CANCELED, null);
		assertEquals("Bluetooth was not enabled", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void optionMenuHasFourRowsWithIcons() {
		start();
		activity.findViewById(R.id.toggleSettings).performClick();
		assertEquals("Option Menu", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		ListAdapter rows = ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter();
		// There are four rows, each with its icon as the left compound drawable that
		// ArrayAdapterTextPic sets.
		assertEquals(4, rows.getCount());
		String[] texts = {"Connect to car", "Accelerometer control", "Settings", "Close app"};
		int[] icons = {R.drawable.ic_connect, R.drawable.ic_gesture, R.drawable.ic_settings0, R.drawable.ic_close};
		for (int i = 0; i < 4; i++) {
			TextView row = (TextView) rows.getView(i, null, null);
			assertEquals(texts[i], row.getText().toString());
			assertEquals(icons[i], shadowOf(row.getCompoundDrawables()[0]).getCreatedFromResId());
		}
	}

	@Test
	public void touchZonesDriveWithOneOrTwoFingers() throws Exception {
		start(1, 0);
		PipedInputStream car = connect();
		float w = (float) Bluetooth_RC_Controller.width, h = (float) Bluetooth_RC_Controller.height;
		// Points are fractions of the static width and height: forward and back at the top and
		// bottom of the left column, left at 0.6 and right at 0.9 across the middle, and 0.4
		// across the middle in no zone.
		float[] forward = {0.1f * w, 0.1f * h}, back = {0.1f * w, 0.9f * h}, left = {0.6f * w, 0.5f * h},
				right = {0.9f * w, 0.5f * h}, none = {0.4f * w, 0.5f * h};
		float[][][] fingers = {{forward}, {back}, {left}, {right}, {none}, {forward, left}, {back, right},
				{right, forward}, {left, back}};
		// A single finger sends its letter on down and S on up, e.g. forward gives FS, and the
		// middle point sends nothing. With two fingers the second adds the diagonal, lifting it
		// returns to the first finger's letter, and then S follows: forward plus left gives F, G,
		// F, S.
		String[] sent = {"FS", "BS", "LS", "RS", "", "FGFS", "BJBS", "RIRS", "LHLS"};
		for (int i = 0; i < fingers.length; i++) {
			touch(MotionEvent.ACTION_DOWN, fingers[i][0]);
			if (fingers[i].length == 2) {
				// The 1 in the action's pointer index bits makes the second finger the one that
				// goes down and up.
				touch(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, fingers[i]);
				touch(MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, fingers[i]);
			}
			touch(MotionEvent.ACTION_UP, fingers[i][0]);
			assertEquals(sent[i], received(car));
		}
		// The first finger lifts first: the second one leads.
		touch(MotionEvent.ACTION_DOWN, forward);
		touch(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, forward, right);
		assertEquals(R.drawable.directional_fr, resId(R.id.linearLayout5));
		// Without index bits ACTION_POINTER_UP lifts pointer 0, the first finger, so the command
		// and the arrow image switch to the second finger's right.
		touch(MotionEvent.ACTION_POINTER_UP, forward, right);
		assertEquals("FIR", received(car));
		assertEquals(R.drawable.directional_right, resId(R.id.linearLayout5));
	}

	@Test
	public void tiltDrivesWhenHeldFlat() throws Exception {
		// Held flat, x -3 drives forward and x 3 back, y -4 left and y 4 right, pairs give the
		// diagonals and 0,0 stops; the leading S comes from switching to tilt.
		assertEquals("SFBLRGIHJS", driveByTilt(1, new float[][] {{-3, 0, 9}, {3, 0, 9}, {0, -4, 9}, {0, 4, 9}, {-3, -4, 9},
				{-3, 4, 9}, {3, -4, 9}, {3, 4, 9}, {0, 0, 9}}));
		assertEquals("Face screen UP to stop car.", ShadowToast.getTextOfLatestToast());
		// While tilt drives, imageView1 and imageView2 are both hidden.
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.imageView1).getVisibility());
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.imageView2).getVisibility());
	}

	@Test
	public void tiltDrivesWhenHeldUprightUntilTouchIsBack() throws Exception {
		// Held upright, z takes the place of x with the opposite sign, z 5 forward and z -3 back,
		// y still steers, and all zeros stop.
		assertEquals("SFBLRGIHJS", driveByTilt(2, new float[][] {{0, 0, 5}, {0, 0, -3}, {0, -4, 0}, {0, 4, 0}, {0, -4, 5},
				{0, 4, 5}, {0, -4, -3}, {0, 4, -3}, {0, 0, 0}}));
		PipedInputStream car = socket().getOutputStreamSink();
		// Row 1 again leaves tilt: it sends S and shows imageView1 again, and a touch in the
		// forward zone then sends F at once.
		menu(1);
		assertEquals("S", received(car));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.imageView1).getVisibility());
		// y 1 is at the very top of the left column, inside the forward zone.
		touch(MotionEvent.ACTION_DOWN, new float[] {0.1f * (float) Bluetooth_RC_Controller.width, 1});
		assertEquals("F", received(car));
	}

	@Test
	public void speedBarSendsTheSpeedStep() throws Exception {
		start(1, 0);
		PipedInputStream car = connect();
		SeekBar speed = activity.findViewById(R.id.seekBar1);
		for (int progress : new int[] {35, 100, 0, 11, 20, 10})
			speed.setProgress(progress);
		// In this on-change mode the test expects these five characters in all from the six
		// settings.
		assertEquals("4q021", received(car));
	}

	@Test
	public void togglesSwitchTheCarsFunctions() throws Exception {
		start(1, 0);
		PipedInputStream car = connect();
		int[] toggles = {R.id.frontLights, R.id.backLights, R.id.toggleHorn, R.id.toggleExtra};
		int[] on = {R.drawable.btn_front_on, R.drawable.btn_back_on, R.drawable.hornon, R.drawable.extraon};
		int[] off = {R.drawable.btn_front_off, R.drawable.btn_back_off, R.drawable.hornoff, R.drawable.extraoff};
		for (int i = 0; i < 4; i++) {
			activity.findViewById(toggles[i]).performClick();
			assertEquals(on[i], resId(toggles[i]));
		}
		for (int i = 0; i < 4; i++) {
			activity.findViewById(toggles[i]).performClick();
			assertEquals(off[i], resId(toggles[i]));
		}
		// Switching on sends W, U, V and X for front lights, back lights, horn and extra;
		// switching off sends the same letters in lower case.
		assertEquals("WUVXwuvx", received(car));
	}

	@Test
	public void streamingResendsTheCommandEveryTick() throws Exception {
		start();
		PipedInputStream car = connect();
		// Drops what the connect sent so that only later bytes count.
		received(car);
		activity.findViewById(R.id.frontLights).performClick();
		((SeekBar) activity.findViewById(R.id.seekBar1)).setProgress(50);
		assertEquals("", received(car)); // Nothing until the worker's next tick
		StringBuilder stream = new StringBuilder();
		// Polls until S, W, 5 and five more S arrive in that order: the toggle and speed go out on
		// ticks, and the stop command is sent again on each tick.
		await(() -> stream.append(received(car)).indexOf("SW5SSSSS") >= 0);
		// W appears once, so the toggle goes out on a single tick, unlike the stop command.
		assertEquals(stream.indexOf("W"), stream.lastIndexOf("W"));
	}

	@Test
	public void closeAppSwitchesTheCarOff() throws Exception {
		start(1, 0);
		PipedInputStream car = connect();
		// Row 3 only finishes the activity; the D and the dropped link are checked after destroy.
		menu(3);
		assertTrue(activity.isFinishing());
		main.pause().stop().destroy();
		assertEquals("D", received(car));
		assertFalse(Bluetooth_RC_Controller.connected);
	}

	/** Connects with this holding in on-change mode, switches to tilt and gives what the car gets. */
	String driveByTilt(int holding, float[][] readings) throws Exception {
		start(holding, 0);
		PipedInputStream car = connect();
		menu(1);
		// Starts with whatever the connect and the switch to tilt sent, which gives the leading S.
		StringBuilder sent = new StringBuilder(received(car));
		for (float[] reading : readings) {
			tilt(reading);
			sent.append(received(car));
		}
		return sent.toString();
	}

	/**
	 * Fingers get pointer ids 0, 1 in order, with their x and y as the pointer coordinates.
	 */
	void touch(int action, float[]... fingers) {
		int[] ids = new int[fingers.length];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[fingers.length];
		for (int i = 0; i < fingers.length; i++) {
			ids[i] = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = fingers[i][0];
			coords[i].y = fingers[i][1];
		}
		// Events go to linearLayout2, the touch area these tests drive.
		activity.findViewById(R.id.linearLayout2).dispatchTouchEvent(
				MotionEvent.obtain(0, 0, action, fingers.length, ids, coords, 0, 1, 1, 0, 0, 0, 0));
	}

	/**
	 * Gives the resource id that the view's background was created from, so the tests can tell
	 * which image is shown.
	 */
	int resId(int view) {
		return shadowOf(activity.findViewById(view).getBackground()).getCreatedFromResId();
	}
}
