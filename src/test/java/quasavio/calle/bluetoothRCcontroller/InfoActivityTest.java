/*
 * Sets upright holding and on-change mode on the settings screen, saves them and checks that the
 * file holds 2 and 0. It then checks that they apply in the main screen: a toggle is sent at once,
 * and an upright tilt with z 5 drives forward.
 */
package quasavio.calle.bluetoothRCcontroller;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.RadioButton;

import java.io.PipedInputStream;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class InfoActivityTest extends AppTest {

	@Test
	public void chosenSettingsApplyAndAreStored() throws Exception {
		start();
		menu(2);
		InfoActivity info = open(InfoActivity.class);
		// The fields that phone() set to 1 and 1 show as flat and stream all.
		assertTrue(((RadioButton) info.findViewById(R.id.holding_flat)).isChecked());
		assertTrue(((RadioButton) info.findViewById(R.id.stream_all)).isChecked());
		info.findViewById(R.id.holding_upright).performClick();
		info.findViewById(R.id.stream_change).performClick();
		info.findViewById(R.id.button_save).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(info).getResultCode());
		back(info);
		// Holding comes first, 2 for upright, then 0 for on change, the order in which
		// InfoActivity writes them.
		assertArrayEquals(new byte[] {2, 0}, RuntimeEnvironment.getApplication().openFileInput("setting").readAllBytes());

		PipedInputStream car = connect();
		activity.findViewById(R.id.frontLights).performClick();
		assertEquals("W", received(car)); // At once: on-change mode
		menu(1);
		// Row 1 switches to tilt, which sends the S that comes before the F.
		tilt(0, 0, 5);
		assertEquals("SF", received(car)); // Upright: z is forward
	}
}
