package quasavio.calle.bluetoothRCcontroller;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioButton;
import android.widget.Toast;

import java.io.FileOutputStream;

/**
 * Settings: how the phone is held for tilt steering and how commands are sent. Saving stores
 * both in the settings file and returns them as the byte extras "Holding" and "Stream".
 */
public class InfoActivity extends Activity {

	RadioButton flat, upright, streaming, onChange;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.info);
		setResult(Activity.RESULT_CANCELED); // If the user backs out

		flat = (RadioButton) findViewById(R.id.holding_flat);
		upright = (RadioButton) findViewById(R.id.holding_upright);
		streaming = (RadioButton) findViewById(R.id.stream_all);
		onChange = (RadioButton) findViewById(R.id.stream_change);
		// Values other than 1 and 2 leave both holding buttons unchecked; saving then stores flat.
		flat.setChecked(Bluetooth_RC_Controller.holding == 1);
		upright.setChecked(Bluetooth_RC_Controller.holding == 2);
		// Any non-zero value counts as streaming and is saved back as 1.
		streaming.setChecked(Bluetooth_RC_Controller.streamData != 0);
		onChange.setChecked(Bluetooth_RC_Controller.streamData == 0);

		findViewById(R.id.button_save).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				byte holding = (byte) (upright.isChecked() ? 2 : 1);
				byte streamData = (byte) (onChange.isChecked() ? 0 : 1);

				// Same two raw bytes that Bluetooth_RC_Controller reads at its start
				try {
					// MODE_PRIVATE replaces the file, so it holds just these two bytes.
					FileOutputStream outputStream = openFileOutput("setting", Context.MODE_PRIVATE);
					outputStream.write(holding);
					outputStream.write(streamData);
					outputStream.close();
				} catch (Exception e) {
					// On failure the choice is still returned, but it is not stored.
					e.printStackTrace();
					Toast.makeText(InfoActivity.this, "Error writing", Toast.LENGTH_SHORT).show();
				}

				Intent result = new Intent();
				// These are byte extras, so the reader has to get them as bytes.
				result.putExtra("Holding", holding);
				result.putExtra("Stream", streamData);
				setResult(Activity.RESULT_OK, result);
				finish();
			}
		});
	}
}
