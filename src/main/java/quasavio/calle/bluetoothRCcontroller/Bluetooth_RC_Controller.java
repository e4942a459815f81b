/*
 * Turns touch zones, phone tilt, a speed seek bar and four toggle buttons into one-character byte
 * commands for a Bluetooth car, written through BluetoothChatService. UI-thread handlers update
 * the shared static command, speed and buttons values. In event mode (dataStream false) each
 * handler writes at once when the leading byte changes; in streaming mode the sendConnected task
 * wakes every sleepTime milliseconds and its UI-thread callback writes the current values. The
 * static mHandler takes connection-state messages from the service and updates the flags, title
 * and status image. onCreate loads settings and starts the worker, onStart creates the service and
 * onResume starts it.
 */
package quasavio.calle.bluetoothRCcontroller;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;

public class Bluetooth_RC_Controller extends Activity implements View.OnTouchListener, SensorEventListener {

	/**
	 * Log tag shared by the activity, the static handler and the worker task.
	 */
	private static final String TAG = "Bluetooth_RC_Controller";
	/**
	 * Gates only the verbose logs in mHandler and onActivityResult; the lifecycle logs are
	 * unconditional.
	 */
	private static final boolean D = true;

	// Intent request codes
	private static final int REQUEST_CONNECT_DEVICE_SECURE = 1;
	/**
	 * Each request code must stay distinct because onActivityResult switches on it; 5 is used only
	 * for the runtime permission request in onStart.
	 */
	private static final int REQUEST_CONNECT_DEVICE_INSECURE = 2;
	private static final int REQUEST_ENABLE_BT = 3;
	private static final int RETRIEVE_SETTINGS = 4;
	private static final int MY_PERMISSIONS_REQUEST_LOCATION = 5;

	// Message types sent from the BluetoothChatService Handler
	public static final int MESSAGE_STATE_CHANGE = 1;
	/**
	 * Values of msg.what that mHandler switches on; any other value is ignored.
	 */
	public static final int MESSAGE_DEVICE_NAME = 4;
	public static final int MESSAGE_TOAST = 5;

	// Key names received from the BluetoothChatService Handler
	public static final String DEVICE_NAME = "device_name";
	/**
	 * Bundle key whose string is shown as a toast and treated as a lost or failed connection.
	 */
	public static final String TOAST = "toast";

	// Car inputs
	static String Stop0 = "S";
	static String Forward0 = "F";
	static String ForwardLeft0 = "G";
	static String ForwardRight0 = "I";
	static String Back0 = "B";
	static String BackLeft0 = "H";
	static String BackRight0 = "J";
	static String Left0 = "L";
	static String Right0 = "R";
	/**
	 * Sent before disconnecting, in onPause, onDestroy and the menu's disconnect entry.
	 */
	static String turnAllOff = "D";
	/**
	 * Eleven speed levels from "0" to "q"; onProgressChanged maps seek bar progress in steps of
	 * ten onto them.
	 */
	static String speed0 = "0";
	static String speed10 = "1";
	static String speed20 = "2";
	static String speed30 = "3";
	static String speed40 = "4";
	static String speed50 = "5";
	static String speed60 = "6";
	static String speed70 = "7";
	static String speed80 = "8";
	static String speed90 = "9";
	static String speed100 = "q";

	/**
	 * Each light, horn and extra toggle uses an uppercase letter for on and the lowercase letter
	 * for off.
	 */
	static String FrontOn = "W";
	static String FrontOff = "w";
	static String BackOn = "U";
	static String BackOff = "u";
	static String HornOn = "V";
	static String HornOff = "v";
	static String ExtraOn = "X";
	static String ExtraOff = "x";

	// Rectangle (Screen) points:
	static double width;
	static double height;
	static double rightXfb0; // Right edge of the forward/back zone
	static double leftXlr0; // Left edge of the left zone
	static double middleXlr0; // Boundary between the left and right zones
	static double middleYfb0; // Boundary between the forward and back zones

	// Accelerometer values:
	static float x, y, z;
	/**
	 * The UP thresholds apply when holding is 1 and compare x for forward/back and y for
	 * left/right; the USER thresholds apply when holding is 2 and compare z and y. Example for
	 * holding 1: x = -2, y = 0 lies inside (-2.5, 2.5) on y with x < -1.5, so the command is
	 * forward.
	 */
	static float accelMapsFwdMinUP = -1.5f;
	static float accelMapsFwdMinUSER = 3.5f;
	static float accelMapsBakMinUP = 1.5f;
	static float accelMapsBakMinUSER = -2.0f;
	static float accelMapsRgtMinUP = 2.5f;
	static float accelMapsRgtMinUSER = 2.5f;
	static float accelMapsLftMinUP = -2.5f;
	static float accelMapsLftMinUSER = -2.5f;

	// Application variables/components:
	private static TextView mTitle;
	/**
	 * connected and connecting are set by mHandler from service state codes and cleared locally
	 * when this class stops the link.
	 */
	static boolean connected = false;
	static boolean connecting = false;
	/**
	 * True means the worker streams commands periodically; false means handlers write only on
	 * change.
	 */
	static boolean dataStream = true;
	static byte[] command = Stop0.getBytes(); // Need to declare outside of
												// function scope for Thread to
												// use it.
	static byte[] speed = speed0.getBytes();
	static byte[] prevSpeed = speed0.getBytes();
	/**
	 * holding selects the tilt mapping (1 flat screen up, 2 screen facing user); streamData 0
	 * selects event mode. otherValue is the default for missing settings extras, so 3 leaves
	 * holding matching neither tilt branch and streamData nonzero.
	 */
	static byte holding = 1, streamData = 1, otherValue = 3;
	private static String mConnectedDeviceName = null; // Name of connected
														// device.
	private static BluetoothChatService mChatService = null; // Member object
																// for the
																// Bluetooth
																// Chat
																// Services
	static Context appsContexto;
	/**
	 * The option menu dialog from customOptionMenu; mHandler dismisses it when a connection
	 * succeeds or fails.
	 */
	static AlertDialog dialog = null;

	/**
	 * Pointer IDs stay stable across events while indices may shift, so the reference finger is
	 * tracked by ID and looked up with findPointerIndex.
	 */
	private static final int INVALID_POINTER_ID = -1;
	private int firstFingerID = INVALID_POINTER_ID;
	private int secondFingerID = INVALID_POINTER_ID;
	/**
	 * X0/Y0 are the reference finger's position and X1/Y1 the second finger's, in the touched
	 * layout's coordinates.
	 */
	static float X0;
	static float Y0; // Screen Coordinate 1
	static float X1;
	static float Y1; // Screen Coordinate 2
	/**
	 * Static, so its body touches only static fields; msg.arg1 carries the service state, with 3,
	 * 2 and 0 handled as connected, connecting and not connected.
	 */
	private static final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {

			case MESSAGE_STATE_CHANGE:
				if (D)
					Log.i(TAG, "MESSAGE_STATE_CHANGE: " + msg.arg1);
				switch (msg.arg1) {
				case 3: // connected
					connecting = false;
					connected = true;
					// Reset to stop on a fresh connection so streaming doesn't resend a direction
					// left from before.
					command = Stop0.getBytes();
					if (dialog.isShowing())
						dialog.dismiss();
					mTitle.setText(R.string.title_connected_to);
					mTitle.append(mConnectedDeviceName);
					img.setBackgroundResource(R.drawable.connected);
					break;
				case 2: // connecting
					connecting = true;
					mTitle.setText(R.string.title_connecting);
					break;
				case 0: // not connected
					connecting = false;
					mTitle.setText(R.string.title_not_connected);
					// Restarts the disconnected animation on the status image.
					gif();
					break;
				}
				break;

			case MESSAGE_DEVICE_NAME:
				// save the connected device's name
				mConnectedDeviceName = msg.getData().getString(DEVICE_NAME);
				Toast.makeText(appsContexto,
						"Connected to " + mConnectedDeviceName,
						Toast.LENGTH_SHORT).show();
				break;

			// A toast message is treated as a failure: the link is marked down, the service
			// stopped and the animation restarted.
			case MESSAGE_TOAST:
				Toast.makeText(appsContexto,
						msg.getData().getString(TOAST), Toast.LENGTH_SHORT)
						.show();

				connected = false;
				if (dialog.isShowing())
					dialog.dismiss();
				mChatService.stop();
				gif();
				break;
			}
		}
	};

	// Views:
	ToggleButton front, back, settings, horn, extra;
	LinearLayout linLay;
	ImageView accel1, accel0;
	static ImageView img;
	SeekBar seekBar1;
	AnimationDrawable frameAnimation;

	// Pic Drawables:
	static Drawable picDefault, picForward, picBack, picLeft, picRight,
			picForwardLeft, picForwardRight, picBackLeft, picBackRight,
			picFrontOff, picFrontOn, picBackOff, picBackOn, picHornOff,
			picHornOn, picExtraOff, picExtraOn, picSettings0, picSettings1;

	/**
	 * 0 means multi-touch zone control, 1 means accelerometer control; onTouch and onSensorChanged
	 * each act only in their mode.
	 */
	int controlMethod = 0;
	private Sensor mAccelerometer;
	private SensorManager mSensorManager;

	// Screen Location Variables:
	boolean firstOutBound = false, firstForward = false, firstBack = false, firstLeft = false,
			firstRight = false;
	boolean secondOutBound = false, secondForward = false, secondBack = false, secondLeft = false,
			secondRight = false;
	/**
	 * Snapshot of command taken before a handler changes it; only the first bytes are compared to
	 * decide whether to write.
	 */
	byte[] prevCommand = turnAllOff.getBytes();
	/**
	 * Set by the seek bar and toggles, consumed and cleared by the worker's streaming tick.
	 */
	boolean speedChng = false;
	/**
	 * Holds only the last toggle command, so two toggles pressed within one streaming period send
	 * just the later one.
	 */
	byte[] buttons = FrontOff.getBytes();
	boolean buttonChng = false;
	boolean pausedWithoutEnableRequest = false;
	/**
	 * True while the enable-Bluetooth activity launched from onStart is open; onActivityResult
	 * clears it.
	 */
	boolean enableRequestPending = false;

	// Settings File:
	String savedSettings = "setting";
	FileInputStream inputStream;
	FileOutputStream outputStream;

	// Class Functionalities:
	private BluetoothAdapter mBluetoothAdapter = null;
	/**
	 * Started once in onCreate with a 50 ms period and stopped in onDestroy.
	 */
	sendConnected worker = new sendConnected();

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.e(TAG, "---------- onCreate() ----------");
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.main);
		DisplayMetrics displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		height = displayMetrics.heightPixels;
		width = displayMetrics.widthPixels;

		// HEIGHT MUST ALWAYS BE THE SMALL VALUE:
		if (height > width) {
			double temp = height;
			height = width;
			width = temp;
		}

		// Set capture details:
		rightXfb0 = width * 0.26875;
		leftXlr0 = width * 0.54375;
		middleXlr0 = width * 0.76875;
		middleYfb0 = height * 0.34538;

		Log.e(TAG, "H=" + height + " W=" + width + " RxFB=" + rightXfb0
				+ " LxLR=" + leftXlr0 + " MxLR=" + middleXlr0 + " MYFB="
				+ middleYfb0);

		// The worker starts at 50 ms; the settings read below may change its period.
		worker.execute(50); // Start worker thread

		// Must be set before the toasts below and before any handler message arrives.
		appsContexto = this;

		mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		mAccelerometer = mSensorManager
				.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

		img = (ImageView) findViewById(R.id.imageView3);
		img.setBackgroundResource(R.drawable.disconnected_animation);
		// The animation is started in onWindowFocusChanged once the window has focus, not here.
		frameAnimation = (AnimationDrawable) img.getBackground();

		// Handles window title (Customizable Title):
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.custom_title);

		// onTouch receives this layout's events, so touch coordinates are relative to it, not to
		// the full screen.
		findViewById(R.id.linearLayout2).setOnTouchListener(this);

		// mTitle briefly points at the left title text to set the app name, then is reassigned to
		// the right text, which mHandler updates with connection status.
		mTitle = (TextView) findViewById(R.id.title_left_text);
		mTitle.setText(R.string.app_name);
		mTitle = (TextView) findViewById(R.id.title_right_text);

		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

		// Without an adapter the activity finishes and returns, so no drawables, buttons or
		// listeners below are set up.
		if (mBluetoothAdapter == null) {
			Toast.makeText(appsContexto, "Bluetooth is not available",
					Toast.LENGTH_LONG).show();
			finish();
			return;
		}

		// Lines are concatenated and the first two characters cast back to bytes. A file shorter
		// than two characters throws in charAt, shows "Error reading" and keeps the defaults.
		if (getBaseContext().getFileStreamPath(savedSettings).exists()) {
			try {
				inputStream = openFileInput(savedSettings);

				// Read settings from file:
				InputStreamReader reader = new InputStreamReader(inputStream);
				BufferedReader buffRead = new BufferedReader(reader);
				String line;
				StringBuilder saveThis = new StringBuilder();

				while ((line = buffRead.readLine()) != null) {
					saveThis.append(line);
				}
				buffRead.close();

				holding = (byte) saveThis.charAt(0);
				streamData = (byte) saveThis.charAt(1);

				// Event mode needs no periodic resend, so the worker slows to 5 s; streaming mode
				// runs at 50 ms.
				if (streamData == 0) {
					dataStream = false;
					worker.sleepTime(5000);
				} else {
					dataStream = true;
					worker.sleepTime(50);
				}

			} catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(appsContexto, "Error reading", Toast.LENGTH_SHORT)
						.show();
			}
		} else {
			// writing to new file
			try {
				// First run: store the defaults 1 and 1 (flat holding, streaming on) as raw bytes.
				outputStream = openFileOutput(savedSettings, Context.MODE_PRIVATE);
				outputStream.write(holding);
				outputStream.write(streamData);
				outputStream.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// Must run before linLay and the toggle buttons use the pic drawables below.
		populateDrawables();
		linLay = (LinearLayout) findViewById(R.id.linearLayout5);
		linLay.setBackground(picDefault);

		accel1 = (ImageView) findViewById(R.id.imageView1);
		accel0 = (ImageView) findViewById(R.id.imageView2);
		seekBar1 = (SeekBar) findViewById(R.id.seekBar1);

		seekBar1.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {

				// Progress maps in tens: 0 gives "0", 1–10 gives "1", 35 gives "4", anything above
				// 90 gives "q".
				prevSpeed = speed;

				if (progress == 0) {
					speed = speed0.getBytes();
				} else if (progress <= 10) {
					speed = speed10.getBytes();
				} else if (progress <= 20) {
					speed = speed20.getBytes();
				} else if (progress <= 30) {
					speed = speed30.getBytes();
				} else if (progress <= 40) {
					speed = speed40.getBytes();
				} else if (progress <= 50) {
					speed = speed50.getBytes();
				} else if (progress <= 60) {
					speed = speed60.getBytes();
				} else if (progress <= 70) {
					speed = speed70.getBytes();
				} else if (progress <= 80) {
					speed = speed80.getBytes();
				} else if (progress <= 90) {
					speed = speed90.getBytes();
				} else {
					speed = speed100.getBytes();
				}

				// Set in both modes; in streaming mode the next worker tick sends the speed and
				// clears the flag.
				speedChng = true;

				// Event mode writes only when the level really changes, e.g. progress 31 to 38
				// stays "4" and writes nothing.
				if (!dataStream && connected) {
					if (prevSpeed[0] != speed[0]) {
						mChatService.write(speed);
					}
				}
			}
		});

		front = (ToggleButton) findViewById(R.id.frontLights);
		front.setBackgroundDrawable(null);
		front.setBackgroundDrawable(picFrontOff);

		// Each toggle sets buttons and buttonChng in both modes; in event mode it also writes at
		// once, and the flag waits for a streaming tick to consume it.
		front.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				front.setBackgroundDrawable(null);

				if (front.isChecked()) {
					if (!dataStream && connected) {
						buttons = FrontOn.getBytes();
						mChatService.write(buttons);
					}
					buttons = FrontOn.getBytes();
					front.setBackgroundDrawable(picFrontOn);
				} else {
					if (!dataStream && connected) {
						buttons = FrontOff.getBytes();
						mChatService.write(buttons);
					}
					buttons = FrontOff.getBytes();
					front.setBackgroundDrawable(picFrontOff);
				}

				buttonChng = true;
			}
		});

		back = (ToggleButton) findViewById(R.id.backLights);
		back.setBackgroundDrawable(null);
		back.setBackgroundDrawable(picBackOff);

		back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				back.setBackgroundDrawable(null);

				if (back.isChecked()) {
					if (!dataStream && connected) {
						buttons = BackOn.getBytes();
						mChatService.write(buttons);
					}
					buttons = BackOn.getBytes();
					back.setBackgroundDrawable(picBackOn);
				} else {
					if (!dataStream && connected) {
						buttons = BackOff.getBytes();
						mChatService.write(buttons);
					}
					buttons = BackOff.getBytes();
					back.setBackgroundDrawable(picBackOff);
				}

				buttonChng = true;
			}
		});

		horn = (ToggleButton) findViewById(R.id.toggleHorn);
		horn.setBackgroundDrawable(null);
		horn.setBackgroundDrawable(picHornOff);

		horn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				horn.setBackgroundDrawable(null);

				if (horn.isChecked()) {
					if (!dataStream && connected) {
						buttons = HornOn.getBytes();
						mChatService.write(buttons);
					}
					buttons = HornOn.getBytes();
					horn.setBackgroundDrawable(picHornOn);
				} else {
					if (!dataStream && connected) {
						buttons = HornOff.getBytes();
						mChatService.write(buttons);
					}
					buttons = HornOff.getBytes();
					horn.setBackgroundDrawable(picHornOff);
				}

				buttonChng = true;
			}
		});

		extra = (ToggleButton) findViewById(R.id.toggleExtra);
		extra.setBackgroundDrawable(null);
		extra.setBackgroundDrawable(picExtraOff);

		extra.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				extra.setBackgroundDrawable(null);

				if (extra.isChecked()) {
					if (!dataStream && connected) {
						buttons = ExtraOn.getBytes();
						mChatService.write(buttons);
					}
					buttons = ExtraOn.getBytes();
					extra.setBackgroundDrawable(picExtraOn);
				} else {
					if (!dataStream && connected) {
						buttons = ExtraOff.getBytes();
						mChatService.write(buttons);
					}
					buttons = ExtraOff.getBytes();
					extra.setBackgroundDrawable(picExtraOff);
				}

				buttonChng = true;
			}
		});

		settings = (ToggleButton) findViewById(R.id.toggleSettings);
		settings.setBackgroundDrawable(null);
		settings.setBackgroundDrawable(picSettings0);

		// Opens the option menu unless the activity is closing, then swaps the settings icon to
		// match the toggle state.
		settings.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (!isFinishing()) {
					customOptionMenu();
				}
				settings.setBackgroundDrawable(null);

				if (settings.isChecked()) {
					settings.setBackgroundDrawable(picSettings1);
				} else
					settings.setBackgroundDrawable(picSettings0);
			}
		});
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		Log.e(TAG, "---------- onWindowFocusChanged() ----------");

		// Starting the frame animation here, after the window has focus, is what makes it actually
		// run.
		if (hasFocus) {
			frameAnimation.start();
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		Log.e(TAG, "---------- onStart() ----------");

		// Check run-time permission (required for Android 6.0 and Higher)
		if (ContextCompat.checkSelfPermission(appsContexto, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			// Runs on every onStart while the permission is missing; the result isn't handled
			// since no permission callback is overridden.
			ActivityCompat.requestPermissions(Bluetooth_RC_Controller.this,
					new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
					MY_PERMISSIONS_REQUEST_LOCATION);
		}

		// If BT is not on, request that it be enabled.
		// setupChat() will then be called during onActivityResult
		if (!mBluetoothAdapter.isEnabled()) {
			// The flag stops onPause, which fires while the enable dialog is shown, from setting
			// pausedWithoutEnableRequest.
			Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
			enableRequestPending = true;
		}
		// Otherwise, setup the session
		else {
			// The service is created only once; later onStart calls reuse it.
			if (mChatService == null)
				setupChat();
		}
	}

	@Override
	public synchronized void onResume() {
		super.onResume();
		Log.e(TAG, "---------- onResume() ----------");

		// Performing this check in onResume() covers the case in which BT was
		// not enabled during onStart(), so we were paused to enable it...
		// onResume() will be called when ACTION_REQUEST_ENABLE activity
		// returns.
		if (mChatService != null) {
			// Only if the state is none (0), do we know that we haven't
			// started already
			if (mChatService.getState() == 0) {
				// Start the Bluetooth chat services
				mChatService.start();
			}
		}

		// Re-registers the accelerometer listener that onPause removed, but only in tilt mode.
		if (controlMethod == 1) {
			mSensorManager.registerListener(this, mAccelerometer,
					SensorManager.SENSOR_DELAY_NORMAL);
		}
	}

	/**
	 * Creates the service with the static handler, so state changes come back through mHandler;
	 * onStart and an accepted enable request call it.
	 */
	private void setupChat() {
		Log.d(TAG, "---------- setupChat() ----------");

		// Initialize the BluetoothChatService to perform bluetooth connections
		mChatService = new BluetoothChatService(appsContexto, mHandler);
	}

	@Override
	public synchronized void onPause() {
		super.onPause();
		Log.d(TAG, "---------- onPause() ----------");

		if (!enableRequestPending)
			pausedWithoutEnableRequest = true;

		// "D" is written before dropping the link so the car turns everything off rather than
		// keeping the last command.
		if (connected) {
			command = turnAllOff.getBytes();
			mChatService.write(command);
			connected = false;
		}
		// Only do if no connection attempt is in progress
		if (mChatService != null && !connecting)
			mChatService.stop();

		// Unregistering in tilt mode only matches onResume, which registers only in that mode.
		if (controlMethod == 1)
			mSensorManager.unregisterListener(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		Log.d(TAG, "---------- onStop() ----------");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d(TAG, "---------- onDestroy() ----------");

		// Sets the worker's done flag; its loop exits after the current sleep and publish.
		worker.killer(); // Destroy worker thread

		if (connected) {
			command = turnAllOff.getBytes();
			mChatService.write(command);
			connected = false;
		}

		// Stop the Bluetooth chat services
		if (mChatService != null)
			mChatService.stop();
	}

	/**
	 * Static so mHandler can call it; resets the image to the animated drawable and starts it,
	 * which also replaces the connected image.
	 */
	private static void gif() {
		img.setBackgroundResource(R.drawable.disconnected_animation);
		((AnimationDrawable) img.getBackground()).start();
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		// Ignored in touch mode. Branches are tried in order and all comparisons are strict, so a
		// value exactly on a threshold (e.g. y = -2.5) matches none, and command keeps its
		// previous value.
		if (controlMethod == 1) {
			x = event.values[0];
			y = event.values[1];
			z = event.values[2];

			if (holding == 1) // If phone held flat with screen up
			{
				prevCommand = command;

				// Example: x = -3, y = 3 fails the straight forward, back, left and right tests,
				// fails forward-left, and matches forward-right because y > 2.5 and x < -1.5,
				// giving "I".
				if (y > accelMapsLftMinUP && y < accelMapsRgtMinUP
						&& x < accelMapsFwdMinUP) {
					command = Forward0.getBytes();
					linLay.setBackground(picForward);
				} else if (y > accelMapsLftMinUP && y < accelMapsRgtMinUP
						&& x > accelMapsBakMinUP) {
					command = Back0.getBytes();
					linLay.setBackground(picBack);
				} else if (y < accelMapsLftMinUP && x < accelMapsBakMinUP
						&& x > accelMapsFwdMinUP) {
					command = Left0.getBytes();
					linLay.setBackground(picLeft);
				} else if (y > accelMapsRgtMinUP && x < accelMapsBakMinUP
						&& x > accelMapsFwdMinUP) {
					command = Right0.getBytes();
					linLay.setBackground(picRight);
				} else if (y < accelMapsLftMinUP && x < accelMapsFwdMinUP) {
					command = ForwardLeft0.getBytes();
					linLay.setBackground(picForwardLeft);
				} else if (y > accelMapsRgtMinUP && x < accelMapsFwdMinUP)
				{
					command = ForwardRight0.getBytes();
					linLay.setBackground(picForwardRight);
				} else if (y < accelMapsLftMinUP && x > accelMapsBakMinUP)
				{
					command = BackLeft0.getBytes();
					linLay.setBackground(picBackLeft);
				} else if (y > accelMapsRgtMinUP && x > accelMapsBakMinUP)
				{
					command = BackRight0.getBytes();
					linLay.setBackground(picBackRight);
				} else if (y > accelMapsLftMinUP && y < accelMapsRgtMinUP
						&& x < accelMapsBakMinUP && x > accelMapsFwdMinUP) {
					command = Stop0.getBytes();
					linLay.setBackground(picDefault);
				}

				// Comparing only the first byte means a repeated tilt in the same direction writes
				// nothing in event mode.
				if (!dataStream && connected) {
					if (prevCommand[0] != command[0])
						mChatService.write(command);
				}
			}

			else if (holding == 2) // If phone held screen facing user
			{
				prevCommand = command;

				// With the screen facing the user z drives forward/back: z > 3.5 is forward, z <
				// -2.0 is back, and between them with |y| < 2.5 is stop. Any holding value other
				// than 1 or 2 leaves command unchanged.
				if (y > accelMapsLftMinUSER && y < accelMapsRgtMinUSER
						&& z > accelMapsFwdMinUSER) {
					command = Forward0.getBytes();
					linLay.setBackground(picForward);
				} else if (y > accelMapsLftMinUSER && y < accelMapsRgtMinUSER
						&& z < accelMapsBakMinUSER) {
					command = Back0.getBytes();
					linLay.setBackground(picBack);
				} else if (y < accelMapsLftMinUSER && z > accelMapsBakMinUSER
						&& z < accelMapsFwdMinUSER) {
					command = Left0.getBytes();
					linLay.setBackground(picLeft);
				} else if (y > accelMapsRgtMinUSER && z > accelMapsBakMinUSER
						&& z < accelMapsFwdMinUSER) {
					command = Right0.getBytes();
					linLay.setBackground(picRight);
				} else if (y < accelMapsLftMinUSER && z > accelMapsFwdMinUSER) {
					command = ForwardLeft0.getBytes();
					linLay.setBackground(picForwardLeft);
				} else if (y > accelMapsRgtMinUSER && z > accelMapsFwdMinUSER)
				{
					command = ForwardRight0.getBytes();
					linLay.setBackground(picForwardRight);
				} else if (y < accelMapsLftMinUSER && z < accelMapsBakMinUSER)
				{
					command = BackLeft0.getBytes();
					linLay.setBackground(picBackLeft);
				} else if (y > accelMapsRgtMinUSER && z < accelMapsBakMinUSER)
				{
					command = BackRight0.getBytes();
					linLay.setBackground(picBackRight);
				} else if (y > accelMapsLftMinUSER && y < accelMapsRgtMinUSER
						&& z < accelMapsFwdMinUSER && z > accelMapsBakMinUSER) {
					command = Stop0.getBytes();
					linLay.setBackground(picDefault);
				}

				if (!dataStream && connected) {
					if (prevCommand[0] != command[0])
						mChatService.write(command);
				}
			}
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Forwarding to performClick keeps click and accessibility handling on the layout.
		v.performClick();

		final int action = event.getAction();

		// Only in touch mode; returning true below in every case keeps the gesture's later events
		// coming to this listener.
		if (controlMethod == 0) // Allow function only when !controlMethod;
		{
			// The 'X' value represents along the horizontal-axis
			prevCommand = command;

			// ACTION_MASK strips the pointer index bits so pointer down/up events reach their
			// cases. ACTION_MOVE isn't handled, so sliding a finger into another zone changes
			// nothing until a finger goes down or up.
			switch (action & MotionEvent.ACTION_MASK) {

			case MotionEvent.ACTION_DOWN: { // Initial touch
				Log.e(TAG, "---------- ACTION_DOWN ----------");
				firstFingerID = event.getPointerId(0);
				final int pointerIndex0 = event.findPointerIndex(firstFingerID);

				X0 = event.getX(pointerIndex0);
				Y0 = event.getY(pointerIndex0); // Get reference coordinate

				firstOutBound = false;
				firstForward = false;
				firstBack = false;
				firstLeft = false;
				firstRight = false;

				// Process the Reference Coordinate
				if ((X0 < rightXfb0) && (X0 > 0) && (Y0 < middleYfb0)) {
					firstForward = true;
					command = Forward0.getBytes();
					linLay.setBackground(picForward);
				} else if ((X0 < rightXfb0) && (Y0 > middleYfb0)) {
					firstBack = true;
					command = Back0.getBytes();
					linLay.setBackground(picBack);
				} else if ((X0 > leftXlr0) && (X0 < middleXlr0)) {
					firstLeft = true;
					command = Left0.getBytes();
					linLay.setBackground(picLeft);
				} else if (X0 > middleXlr0) {
					firstRight = true;
					command = Right0.getBytes();
					linLay.setBackground(picRight);
				} else {
					firstOutBound = true;
					command = Stop0.getBytes();
					linLay.setBackground(picDefault);
				}

				if (!dataStream && connected) {
					if (prevCommand[0] != command[0])
						mChatService.write(command);
				}

				break;
			}
			case MotionEvent.ACTION_UP:
				Log.e(TAG, "---------- ACTION_UP ----------");

				// Lifting the last finger clears all coordinates and always returns to stop.
				X0 = 0;
				Y0 = 0;
				X1 = 0;
				Y1 = 0;

				command = Stop0.getBytes();

				if (!dataStream && connected) {
					if (prevCommand[0] != command[0])
						mChatService.write(command);
				}
				linLay.setBackground(picDefault);
				break;
			case MotionEvent.ACTION_POINTER_DOWN: { // Another finger touche
													// (second)
				secondOutBound = false;
				secondForward = false;
				secondBack = false;
				secondLeft = false;
				secondRight = false;

				Log.e(TAG, "---------- ACTION_POINTER_DOWN ----------");

				// The index of the finger that just went down is packed into the action's upper
				// bits and shifted down here.
				final int pointerIndex1 = (action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;

				secondFingerID = event.getPointerId(pointerIndex1);

				X1 = event.getX(pointerIndex1);
				Y1 = event.getY(pointerIndex1);

				// The second finger is combined with the zone held by the
				// first finger; it only counts in a zone the first one
				// doesn't already cover.
				if ((X1 < rightXfb0) && (X1 > 0) && (Y1 < middleYfb0)
						&& (!firstForward) && (!firstBack)) {
					// Example: first finger right (X0 = 1600), second at (300, 100) gives
					// forward-right "I". The final else only runs when the first finger is left,
					// since forward/back were excluded.
					secondForward = true;

					if (firstOutBound) // E.g. first finger placed outside
										// action zones
					{
						command = Forward0.getBytes();
						linLay.setBackground(picForward);
					} else if (firstRight) {
						command = ForwardRight0.getBytes();
						linLay.setBackground(picForwardRight);
					} else {
						command = ForwardLeft0.getBytes();
						linLay.setBackground(picForwardLeft);
					}
				} else if ((X1 < rightXfb0) && (Y1 > middleYfb0)
						&& (!firstBack) && (!firstForward)) {
					secondBack = true;
					if (firstOutBound) {
						command = Back0.getBytes();
						linLay.setBackground(picBack);
					} else if (firstRight) {
						command = BackRight0.getBytes();
						linLay.setBackground(picBackRight);
					} else {
						command = BackLeft0.getBytes();
						linLay.setBackground(picBackLeft);
					}
				} else if ((X1 > leftXlr0) && (X1 < middleXlr0)
						&& (!firstLeft) && (!firstRight)) {
					secondLeft = true;
					if (firstOutBound) {
						command = Left0.getBytes();
						linLay.setBackground(picLeft);
					} else if (firstForward) {
						command = ForwardLeft0.getBytes();
						linLay.setBackground(picForwardLeft);
					} else {
						command = BackLeft0.getBytes();
						linLay.setBackground(picBackLeft);
					}
				} else if ((X1 > middleXlr0) && (!firstRight) && (!firstLeft)) {
					secondRight = true;
					if (firstOutBound) {
						command = Right0.getBytes();
						linLay.setBackground(picRight);
					} else if (firstForward) {
						command = ForwardRight0.getBytes();
						linLay.setBackground(picForwardRight);
					} else {
						command = BackRight0.getBytes();
						linLay.setBackground(picBackRight);
					}
				} else {
					// A second finger in the dead zone or in the first finger's own axis leaves
					// the first finger's command in place.
					secondOutBound = true;
				}

				if (!dataStream && connected) {
					if (prevCommand[0] != command[0])
						mChatService.write(command);
				}

				break;
			}
			case MotionEvent.ACTION_POINTER_UP: { // Another finger lifted
													// (second?)
				Log.e(TAG, "---------- ACTION_POINTER_UP ----------");

				// The lifted finger's index is decoded the same way as for pointer down.
				final int pointerIndex2 = (event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;

				final int ID2 = event.getPointerId(pointerIndex2);

				// Flags are cleared and rebuilt from whichever finger remains, so the command
				// drops back to a single-zone one.
				firstOutBound = false;
				firstForward = false;
				firstBack = false;
				firstLeft = false;
				firstRight = false;

				if (ID2 == firstFingerID) // If the finger lifted = finger
											// reference point
				{
					// With two fingers the remaining one is the other index, e.g. lifting index 0
					// makes index 1 the new reference.
					final int newPointerIndex = (pointerIndex2 == 0 ? 1 : 0);

					X0 = event.getX(newPointerIndex);
					Y0 = event.getY(newPointerIndex); // Get new reference
														// coordinate

					firstFingerID = event.getPointerId(newPointerIndex);
					secondFingerID = INVALID_POINTER_ID;

					// Process the New Reference Coordinate
					if ((X0 < rightXfb0) && (X0 > 0) && (Y0 < middleYfb0)) {
						firstForward = true;
						command = Forward0.getBytes();
						linLay.setBackground(picForward);
					} else if ((X0 < rightXfb0) && (Y0 > (middleYfb0))) {
						firstBack = true;
						command = Back0.getBytes();
						linLay.setBackground(picBack);
					} else if ((X0 > leftXlr0) && (X0 < middleXlr0)) {
						firstLeft = true;
						command = Left0.getBytes();
						linLay.setBackground(picLeft);
					} else if (X0 > middleXlr0) {
						firstRight = true;
						command = Right0.getBytes();
						linLay.setBackground(picRight);
					} else {
						firstOutBound = true;
						command = Stop0.getBytes();
						linLay.setBackground(picDefault);
					}
				} else
				{
					// The second finger was lifted, so the reference finger's current position is
					// re-read, picking up any movement since it touched down.
					final int pointerIndex3 = event.findPointerIndex(firstFingerID);

					X0 = event.getX(pointerIndex3);
					Y0 = event.getY(pointerIndex3); // Get reference coordinate

					secondFingerID = INVALID_POINTER_ID;

					// Process the Reference Coordinate
					if ((X0 < rightXfb0) && (X0 > 0) && (Y0 < middleYfb0)) {
						firstForward = true;
						command = Forward0.getBytes();
						linLay.setBackground(picForward);
					} else if ((X0 < rightXfb0) && (Y0 > (middleYfb0))) {
						firstBack = true;
						command = Back0.getBytes();
						linLay.setBackground(picBack);
					} else if ((X0 > leftXlr0) && (X0 < middleXlr0)) {
						firstLeft = true;
						command = Left0.getBytes();
						linLay.setBackground(picLeft);
					} else if (X0 > middleXlr0) {
						firstRight = true;
						command = Right0.getBytes();
						linLay.setBackground(picRight);
					} else {
						firstOutBound = true;
						command = Stop0.getBytes();
						linLay.setBackground(picDefault);
					}
				}

				// Once the finger has been re-read, the event-mode write happens only when the
				// resulting command byte differs.
				if (!dataStream && connected) {
					if (prevCommand[0] != command[0])
						mChatService.write(command);
				}
				break;
			}

			}

		}
		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (D)
			Log.d(TAG, "onActivityResult " + resultCode);
		switch (requestCode) {
		case REQUEST_CONNECT_DEVICE_SECURE:
			// When DeviceListActivity returns with a device to connect
			if (resultCode == Activity.RESULT_OK) {
				// Bluetooth may have been turned off while the device list was open, so connecting
				// is skipped with a toast.
				if (!mBluetoothAdapter.isEnabled()) {
					Toast.makeText(appsContexto, R.string.bt_not_enabled, Toast.LENGTH_LONG).show();
				} else if (data != null) {
					connectDevice(data, true);
				} else {
					Toast.makeText(appsContexto, R.string.bt_error_device_info, Toast.LENGTH_LONG).show();
				}
			}
			break;

		case REQUEST_CONNECT_DEVICE_INSECURE:
			if (resultCode == Activity.RESULT_OK) {
				connectDevice(data, false);
			}
			break;

		case REQUEST_ENABLE_BT:
			// Cleared whatever the result, so later pauses count as ordinary pauses again.
			enableRequestPending = false;
			if (resultCode == Activity.RESULT_OK) {
				// Each accepted enable request creates a new service instance through setupChat.
				setupChat(); // Bluetooth is now enabled--set up session.
			}
			else {
				Log.d(TAG, "BT not enabled"); // User did not enable Bluetooth or an error occurred
				Toast.makeText(appsContexto, R.string.bt_not_enabled, Toast.LENGTH_LONG).show();
			}
			break;

		case RETRIEVE_SETTINGS:
			// When 'info' ends with settings:
			if (resultCode == Activity.RESULT_OK) {
				// Missing extras fall back to otherValue (3). The stream value picks the worker
				// period exactly as the file settings do in onCreate.
				holding = data.getByteExtra("Holding", otherValue);
				streamData = data.getByteExtra("Stream", otherValue);

				if (streamData == 0) {
					dataStream = false;
					worker.sleepTime(5000);
				} else {
					dataStream = true;
					worker.sleepTime(50);
				}
				Log.d(TAG, "holding = " + holding);
				Log.d(TAG, "stream = " + streamData);
			}
			break;
		}
	}

	// Helper function for Intent return
	private void connectDevice(Intent data, boolean secure) {
		// Get the device MAC address
		String address = data.getExtras().getString(
				DeviceListActivity.EXTRA_DEVICE_ADDRESS);
		// Get the BluetoothDevice object
		BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
		// Attempt to connect to the device
		mChatService.connect(device, secure);
	}

	/**
	 * Loads every icon once into the static fields that the touch, tilt and toggle code swap
	 * between.
	 */
	private void populateDrawables() {
		Resources res = getResources();
		picDefault = res.getDrawable(R.drawable.default_direction);
		picForward = res.getDrawable(R.drawable.directional_forward);
		picBack = res.getDrawable(R.drawable.directional_back);
		picLeft = res.getDrawable(R.drawable.directional_left);
		picRight = res.getDrawable(R.drawable.directional_right);
		picForwardLeft = res.getDrawable(R.drawable.directional_fl);
		picForwardRight = res.getDrawable(R.drawable.directional_fr);
		picBackLeft = res.getDrawable(R.drawable.directional_bl);
		picBackRight = res.getDrawable(R.drawable.directional_br);
		picFrontOn = res.getDrawable(R.drawable.btn_front_on);
		picFrontOff = res.getDrawable(R.drawable.btn_front_off);
		picBackOn = res.getDrawable(R.drawable.btn_back_on);
		picBackOff = res.getDrawable(R.drawable.btn_back_off);
		picHornOn = res.getDrawable(R.drawable.hornon);
		picHornOff = res.getDrawable(R.drawable.hornoff);
		picExtraOn = res.getDrawable(R.drawable.extraon);
		picExtraOff = res.getDrawable(R.drawable.extraoff);
		picSettings0 = res.getDrawable(R.drawable.settings0);
		picSettings1 = res.getDrawable(R.drawable.settings1);
	}

	/**
	 * Builds the menu fresh on each open, so the first two entries reflect connected and
	 * controlMethod at that moment.
	 */
	private void customOptionMenu() {
		// Text (String) List for AlertDialog
		String[] text = new String[4];
		if (!connected)
			text[0] = "Connect to car";
		else
			text[0] = "Disconnect from car";
		if (controlMethod == 1)
			text[1] = "Gesture control";
		else
			text[1] = "Accelerometer control";
		text[2] = "Settings";
		text[3] = "Close app";

		// Adapter Object for AlertDialog ListView
		Integer[] pic = new Integer[5];
		if (!connected)
			pic[0] = R.drawable.ic_connect;
		else
			pic[0] = R.drawable.ic_disconnect;
		if (controlMethod == 1)
			pic[1] = R.drawable.ic_accelerometer;
		else
			pic[1] = R.drawable.ic_gesture;
		pic[2] = R.drawable.ic_settings0;
		pic[3] = R.drawable.ic_close;

		// The adapter pairs text[i] with pic[i] for each dialog row.
		ArrayAdapterTextPic adapter = new ArrayAdapterTextPic(appsContexto, text, pic);

		// Add to ListView of AlertDialog
		dialog = new AlertDialog.Builder(appsContexto)
				.setTitle("Option Menu")
				.setAdapter(adapter, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// which = Index value of the List View starting at 0
						switch (which) {
						// Toggles are switched off before connecting so the car doesn't pick up
						// stale light or horn states; while a connection is in progress this entry
						// does nothing.
						case 0:
							// If not currently connected or connecting via socket
							if (!connected && !connecting) {
								// Make sure car doesn't turn LED's on after connected
								if (front.isChecked()) {
									front.setChecked(false);
									front.setBackground(null);
									front.setBackground(picFrontOff);
								}
								if (back.isChecked()) {
									back.setChecked(false);
									back.setBackground(null);
									back.setBackground(picBackOff);
								}
								if (horn.isChecked()) {
									horn.setChecked(false);
									horn.setBackground(null);
									horn.setBackground(picHornOff);
								}
								if (extra.isChecked()) {
									extra.setChecked(false);
									extra.setBackground(null);
									extra.setBackground(picExtraOff);
								}

								// With Bluetooth off, the enable request's result goes to
								// onActivityResult, which sets up the service; otherwise the
								// device list opens and its result starts a secure connection.
								if (!mBluetoothAdapter.isEnabled()) {
									//Ask for BT to be enabled
									Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
									startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
								}
								else {
									Intent serverIntent = new Intent(appsContexto, DeviceListActivity.class);
									startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE_SECURE);
								}
							}
							else if (connected) {
								// Disconnect sends "D" first so the car stops, then stops the
								// service.
								command = turnAllOff.getBytes();
								mChatService.write(command);
								connected = false;
								mChatService.stop();
							}
							break;
						case 1:
							linLay.setBackground(null);
							// Switching modes always resets command to stop; event mode writes it
							// at once, streaming sends it on the next tick.
							if (controlMethod == 1) {
								mSensorManager.unregisterListener(Bluetooth_RC_Controller.this);
								controlMethod = 0;
								command = Stop0.getBytes();

								if (!dataStream && connected) {
									command = Stop0.getBytes();
									mChatService.write(command);
								}

								accel0.setVisibility(View.VISIBLE);
								accel1.setVisibility(View.VISIBLE);
								linLay.setBackground(picDefault);
							}
							// Accel on
							else {
								mSensorManager
										.registerListener(
												Bluetooth_RC_Controller.this, mAccelerometer,
												SensorManager.SENSOR_DELAY_NORMAL);
								controlMethod = 1;

								command = Stop0.getBytes();

								if (!dataStream && connected) {
									command = Stop0.getBytes();
									mChatService.write(command);
								}
								// Tells the user which phone orientation means stop for the saved
								// holding mode.
								if (holding == 1)
									Toast.makeText(appsContexto,
											"Face screen UP to stop car.",
											Toast.LENGTH_LONG).show();
								else if (holding == 2)
									Toast.makeText(appsContexto,
											"Face screen towards USER to stop car.",
											Toast.LENGTH_LONG).show();

								// The accel0 and accel1 images are hidden in tilt mode and shown
								// again in touch mode.
								accel0.setVisibility(View.INVISIBLE);
								accel1.setVisibility(View.INVISIBLE);
								linLay.setBackground(picDefault);
							}
							break;
						case 2:
							// The settings screen returns Holding and Stream bytes, handled under
							// RETRIEVE_SETTINGS.
							Intent info = new Intent(appsContexto, InfoActivity.class);
							startActivityForResult(info, RETRIEVE_SETTINGS);
							break;
						case 3:
							finish(); // Shuts down app
							break;
						default:
							break;
						}
					}
				}).show();

	}

	/**
	 * Periodic sender: the background thread only sleeps and calls publishProgress, so every
	 * Bluetooth write happens in onProgressUpdate on the UI thread alongside the handlers that
	 * change the shared values.
	 */
	private class sendConnected extends AsyncTask<Integer, String, String> {
		private boolean done = false;
		private int sleepTime = 0;

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected String doInBackground(Integer... params) {
			// The sleepTime field is read again on every loop, so sleepTime(int) changes the
			// period from the next sleep.
			sleepTime = params[0];

			// done is checked once per cycle, so after killer() at most one more sleep and publish
			// can occur.
			while (!done) {
				try {
					Thread.sleep(sleepTime);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				Log.e(TAG, "Just slept for a while");
				publishProgress(""); // publish to onProgressUpdate
			}
			return "False";
		}

		/**
		 * This callback is ran on UI thread and is used to interact with and
		 * touch the UI directly from the worker thread on background.
		 */
		@Override
		protected void onProgressUpdate(String... textToShow) {
			// Nothing is sent in event mode or while disconnected. Example tick after a speed
			// change while driving forward: "F", then "5", then "F" again, so the direction byte
			// is always the last one sent.
			if (dataStream && connected) {
				mChatService.write(command);

				if (buttonChng) {
					mChatService.write(buttons);
					buttonChng = false;
				}
				if (speedChng) {
					mChatService.write(speed);
					speedChng = false;
				}
				mChatService.write(command);
				Log.e(TAG, "Sent connected");
			}
		}

		/**
		 * Ends the loop; the task then returns and onPostExecute logs.
		 */
		public void killer() {
			done = true;
		}

		/**
		 * Called with 5000 for event mode and 50 for streaming.
		 */
		public void sleepTime(int time) {
			sleepTime = time;
		}

		@Override
		protected void onPostExecute(String result) {
			Log.e(TAG, "Killed worker thread");
		}

	} // End of sendConnected class

	/**
	 * Accuracy changes don't affect the tilt mapping, so nothing is done here.
	 */
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
}
