/*
 * Drives the main menu and its screens in the running MIDlet, using GameCanvas's screenState to
 * tell where it is: 8 is the menu, 11 options, 12 help, 13 about and 10 a stage. Each test starts
 * at the menu through the @Before step. Tests that change stored settings or saves put them back,
 * because the emulator's record store lives in memory for the whole test JVM. Watcher threads
 * sample the statics while Phone.restart builds a fresh canvas.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.BitSet;

import org.junit.Before;
import org.junit.Test;

/** Jobs 1-5 and 12 of the menu screens, played through the running MIDlet. */
public class MenuTest {
	/**
	 * Phone.start runs the MIDlet only once per JVM, so a test may find another screen still open,
	 * and the right soft key backs out of it.
	 */
	@Before
	public void atTheMenu() {
		Phone.start();
		if (GameCanvas.screenState != 8) {
			Phone.press(Phone.RIGHT_SOFT);
		}
		Phone.awaitMenu();
	}

	@Test
	public void startShowsTheSplashThenFillsTheLoadingBarThenOpensTheMenu() {
		final BitSet seen = new BitSet();
		final Thread watcher = new Thread(() -> {
			// Records every screen state seen, polling every 5 ms, until the menu is open with the
			// bar full at 26.
			while (GameCanvas.screenState != 8 || GameCanvas.loadProgress < 26) {
				seen.set(GameCanvas.screenState);
				Phone.sleep(5);
			}
		});
		// Without this reset the loop would end at once, because the menu is already open with the
		// bar full.
		GameCanvas.screenState = 0;
		watcher.start();
		Phone.restart();
		assertTrue("splash", seen.get(2));
		assertTrue("loading bar", seen.get(5));
		assertEquals(26, GameCanvas.loadProgress);
		assertNotNull("menu background", GameCanvas.logoImage);
		// menuBase is 97 when there is no save and 96 once a save puts continue first.
		assertEquals("new game first without a save", 97, GameCanvas.menuBase);
	}

	@Test
	public void menuSlidesBothWaysAndWraps() {
		assertEquals(0, GameCanvas.menuIndex);
		Phone.press(Phone.LEFT);
		// lastIndex catches up with menuIndex when a slide ends.
		Phone.await("the slide", () -> GameCanvas.lastIndex == GameCanvas.menuIndex, 3000);
		assertEquals("left from the first entry wraps to exit", 4, GameCanvas.menuIndex);
		Phone.press(Phone.RIGHT);
		Phone.await("the slide", () -> GameCanvas.lastIndex == GameCanvas.menuIndex, 3000);
		assertEquals(0, GameCanvas.menuIndex);
		Phone.press(Phone.RIGHT);
		Phone.await("the slide", () -> GameCanvas.lastIndex == GameCanvas.menuIndex, 3000);
		assertEquals(1, GameCanvas.menuIndex);
		Phone.press(Phone.LEFT_SOFT);
		Phone.await("options opened by the left soft key", () -> GameCanvas.screenState == 11, 3000);
	}

	@Test
	public void optionsFlipAndTheSavedChoiceIsReadAtTheNextStart() {
		Phone.openMenuEntry(1);
		Phone.await("options", () -> GameCanvas.screenState == 11, 3000);
		Phone.frames(2);
		// Select flips the first option, music.
		Phone.press(Phone.SELECT);
		assertFalse(GameCanvas.musicEnabled);
		Phone.frames(2);
		Phone.press(Phone.DOWN);
		assertEquals(1, GameCanvas.optionIndex);
		Phone.frames(2);
		// On the second option, the left soft key flips vibrate.
		Phone.press(Phone.LEFT_SOFT);
		assertFalse(GameCanvas.vibrateEnabled);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.await("back to the menu", () -> GameCanvas.screenState == 8, 3000);
		// the menu music is played as the loading bar opens the menu: the settings must be read by then
		final boolean[] musicAtMenu = {true};
		final Thread watcher = new Thread(() -> {
			// Samples the music flag at the first moment the bar is full.
			while (GameCanvas.loadProgress < 26) {
				Phone.sleep(1);
			}
			musicAtMenu[0] = GameCanvas.musicEnabled;
		});
		// The reset comes first so that the watcher cannot see the 26 left over from the previous
		// run.
		GameCanvas.loadProgress = 0;
		watcher.start();
		Phone.restart();
		Phone.await("the watcher", () -> !watcher.isAlive(), 3000);
		// Phone.restart set musicEnabled to true before the new canvas, so a false here can only
		// come from the stored settings.
		assertFalse("music saved off stays off from the start", musicAtMenu[0]);
		assertFalse(GameCanvas.vibrateEnabled);
		// Restores the defaults in the store, which later tests share.
		GameCanvas.musicEnabled = true;
		GameCanvas.vibrateEnabled = true;
		GameCanvas.saveSettings();
	}

	@Test
	public void helpWrapsItsTextIntoThePanelAndScrolls() {
		Phone.openMenuEntry(2);
		Phone.await("help", () -> GameCanvas.screenState == 12 && GameCanvas.textLines != null, 3000);
		for (final byte[] line : GameCanvas.textLines) {
			// Each wrapped line, measured with the game's own widths, leaves at least two pixels
			// of the panel free.
			assertTrue("a line fits the panel", GameCanvas.measureSpan(line, 0, line.length) <= GameCanvas.panelWidth - 2);
		}
		assertTrue("the help text is longer than the panel", GameCanvas.scrollMax > 0);
		Phone.press(Phone.DOWN);
		Phone.await("a line down", () -> GameCanvas.scrollOffset == 1, 3000);
		Phone.press(Phone.UP);
		Phone.await("back up", () -> GameCanvas.scrollOffset == 0, 3000);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.await("the menu", () -> GameCanvas.screenState == 8, 3000);
	}

	@Test
	public void aboutOpensAndGoesBack() {
		Phone.openMenuEntry(3);
		Phone.await("about", () -> GameCanvas.screenState == 13, 3000);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.await("the menu", () -> GameCanvas.screenState == 8, 3000);
	}

	@Test
	public void aSavedGameAddsContinueAtTheNextStartAndOpensTheSavedStage() {
		GameCanvas.gameMode = 2;
		// Writes the save record that the next start reads.
		GameCanvas.saveGame();
		Phone.restart();
		assertEquals("continue is the first entry", 96, GameCanvas.menuBase);
		assertEquals(5, GameCanvas.menuMax);
		Phone.press(Phone.SELECT);
		Phone.await("the saved stage's intro", () -> GameCanvas.screenState == 10 && GameCanvas.gameSubState == 100, 5000);
		assertEquals(2, GameCanvas.gameMode);
		// Drops the save so that later starts offer new game first again.
		GameCanvas.deleteRecord("SG");
		Phone.press(Phone.RIGHT_SOFT);
		Phone.await("the confirm box, then the menu", () -> GameCanvas.screenState == 8, 5000);
		GameCanvas.paused = GameCanvas.leftAtIntro = GameCanvas.saveExists = false;
		GameCanvas.menuIndex = 0;
		// Clearing the flags and asking for state 8 again rebuilds the menu without the save;
		// nextState going back to 0 shows that the switch has run.
		GameCanvas.nextState = 8;
		Phone.await("the menu", () -> GameCanvas.screenState == 8 && GameCanvas.nextState == 0, 3000);
	}
}
