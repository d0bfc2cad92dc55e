import static org.junit.Assert.assertNotSame;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Job 6: exit ends the MIDlet (the emulator shows its launcher after it). */
public class ExitTest {
	@Test
	public void exitEndsTheMidlet() {
		Phone.start();
		Phone.press(Phone.LEFT);
		// Left from the first menu entry wraps to exit, entry 4; this waits until the slide has
		// stopped there.
		Phone.await("exit, the last entry", () -> GameCanvas.lastIndex == 4, 3000);
		// the MIDlet ends before the key is released
		Phone.hold(Phone.SELECT);
		Phone.await("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != MainMidlet.midlet, 5000);
		assertNotSame(MainMidlet.midlet, MIDletBridge.getCurrentMIDlet());
	}
}
