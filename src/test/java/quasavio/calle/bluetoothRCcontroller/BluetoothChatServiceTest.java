package quasavio.calle.bluetoothRCcontroller;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import java.io.PipedInputStream;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class BluetoothChatServiceTest extends AppTest {

	@Test
	public void connectsToThePickedCar() throws Exception {
		start(1, 0);
		PipedInputStream car = connect();
		assertEquals("connected to Car", ((TextView) activity.findViewById(R.id.title_right_text)).getText().toString());
		assertEquals("Connected to Car", ShadowToast.getTextOfLatestToast());
		activity.findViewById(R.id.frontLights).performClick();
		assertEquals("W", received(car));
	}
}
