package quasavio.calle.bluetoothRCcontroller;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * The serial link to the car over one RFCOMM socket. Each state change goes to the handler as
 * MESSAGE_STATE_CHANGE with arg1 the new state: 0 none, 1 started, 2 connecting, 3 connected.
 */
public class BluetoothChatService {

	private static final String TAG = "BluetoothChatService";

	// Serial port profile
	private static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	private final BluetoothAdapter mAdapter;
	private final Handler mHandler;
	private int mState = 0;
	private BluetoothSocket mSocket; // The socket of the current connect or connection
	private OutputStream mOutStream; // Set only while connected

	public BluetoothChatService(Context context, Handler handler) {
		mAdapter = BluetoothAdapter.getDefaultAdapter();
		mHandler = handler;
	}

	public synchronized int getState() {
		return mState;
	}

	private synchronized void setState(int state) {
		mState = state;
		mHandler.obtainMessage(Bluetooth_RC_Controller.MESSAGE_STATE_CHANGE, state, -1).sendToTarget();
	}

	/** Drops any connect or connection and waits for one to be asked for. */
	public synchronized void start() {
		close();
		setState(1);
	}

	public synchronized void connect(final BluetoothDevice device, boolean secure) {
		// close() runs first, so an older attempt's thread finds mSocket replaced and drops out
		// without a toast.
		close();
		setState(2);
		try {
			mSocket = secure ? device.createRfcommSocketToServiceRecord(SERIAL_PORT)
					: device.createInsecureRfcommSocketToServiceRecord(SERIAL_PORT);
		} catch (IOException e) {
			Log.e(TAG, "socket create failed", e);
			toast("Unable to connect device");
			return;
		}
		// The thread keeps this socket. Comparing it with mSocket later tells whether stop() or a
		// newer connect() has taken over.
		final BluetoothSocket socket = mSocket;
		new Thread() {
			@Override
			public void run() {
				connected(socket, device);
			}
		}.start();
	}

	/** Runs off the UI thread: connects, then reads until the link ends. */
	private void connected(BluetoothSocket socket, BluetoothDevice device) {
		InputStream in;
		try {
			mAdapter.cancelDiscovery(); // Discovery slows a connection down
			// This blocks outside the lock, so stop() can close the socket meanwhile. The connect
			// then throws, and dropped() keeps that quiet.
			socket.connect();
			in = socket.getInputStream();
			// Checked under the lock, so that a close() which ran during the connect is not undone
			// by setting the stream and state 3.
			synchronized (this) {
				if (socket != mSocket)
					return; // stop() or connect() dropped this attempt
				mOutStream = socket.getOutputStream();
				send(Bluetooth_RC_Controller.MESSAGE_DEVICE_NAME, Bluetooth_RC_Controller.DEVICE_NAME, device.getName());
				setState(3);
			}
		} catch (IOException e) {
			if (!dropped(socket))
				toast("Unable to connect device");
			return;
		}
		try {
			// The loop ends on -1, or on an IOException, which also comes when close() shuts the
			// socket.
			while (in.read() != -1) {
				// The car sends nothing that the app uses.
			}
		} catch (IOException e) {
			Log.e(TAG, "read failed", e);
		}
		if (!dropped(socket))
			toast("Device connection was lost");
	}

	private synchronized boolean dropped(BluetoothSocket socket) {
		return socket != mSocket;
	}

	/**
	 * Bytes are dropped without notice unless the state is connected.
	 */
	public void write(byte[] out) {
		OutputStream stream;
		synchronized (this) {
			if (mState != 3)
				return;
			stream = mOutStream;
		}
		// Written outside the lock, so a slow write does not hold up stop(). A write that races
		// close() is only logged.
		try {
			stream.write(out);
		} catch (IOException e) {
			Log.e(TAG, "write failed", e);
		}
	}

	public synchronized void stop() {
		close();
		setState(0);
	}

	/**
	 * Callers hold the lock. Closing also wakes a worker that is blocked in connect or read.
	 */
	private void close() {
		if (mSocket != null) {
			try {
				mSocket.close();
			} catch (IOException e) {
				Log.e(TAG, "close failed", e);
			}
		}
		mSocket = null;
		mOutStream = null;
	}

	private void toast(String text) {
		send(Bluetooth_RC_Controller.MESSAGE_TOAST, Bluetooth_RC_Controller.TOAST, text);
	}

	private void send(int what, String key, String value) {
		Message msg = mHandler.obtainMessage(what);
		Bundle bundle = new Bundle();
		bundle.putString(key, value);
		msg.setData(bundle);
		mHandler.sendMessage(msg);
	}
}
