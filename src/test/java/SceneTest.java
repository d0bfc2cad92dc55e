/*
 * Plays the stage scenes of the running MIDlet: starting a new game, the character selector, the
 * meter stage of mode 0, wins and losses with their saves, pause, leaving and continuing, a key
 * code typed in a stage, and the palette patch of a PNG. Stages are opened through
 * Phone.openStage, which saves the wanted mode and continues it after a restart. Characters are
 * taken with Phone.choose and moved with Phone.walk, each waiting on GameCanvas statics that the
 * frames change. Some tests call winScene or failScene on the event thread to reach an ending at
 * once, and an @After check fails any test during which a frame printed a fault.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.zip.CRC32;

import org.junit.After;
import org.junit.Test;

/** Jobs 7, 8 (the selector, mode 0), 10, 11 and 13 in the scenes, played through the running MIDlet. */
public class SceneTest {
	@After
	public void noFrameFailed() {
		Phone.assertNoFaults();
	}

	@Test
	public void newGameShowsTheFirstIntroThenLeavesOrStarts() {
		Phone.restart();
		// With no save, entry 0 is new game and opens the intro of mode 0.
		Phone.openMenuEntry(0);
		Phone.await("the intro", () -> GameCanvas.screenState == 10 && GameCanvas.gameSubState == 100 && !GameCanvas.redrawAll, 5000);
		assertEquals(0, GameCanvas.gameMode);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.awaitMenu();
		// After leaving the intro, entry 1 also leads to the intro of mode 0, as the asserts below
		// check.
		Phone.openMenuEntry(1);
		Phone.await("the intro", () -> GameCanvas.screenState == 10 && GameCanvas.gameSubState == 100 && !GameCanvas.redrawAll, 5000);
		// the left soft key sets sub-state 90, whose frame draws the loading box
		final int[] subState = new int[1];
		// The key and the read share one event-thread callback, so no frame can move the sub-state
		// past 90 before it is read.
		Phone.onEventThread(() -> {
			GameCanvas.instance.keyPressed(Phone.LEFT_SOFT);
			subState[0] = GameCanvas.gameSubState;
		});
		Phone.release(Phone.LEFT_SOFT);
		assertEquals("the loading box", 90, subState[0]);
		Phone.await("the selector", () -> GameCanvas.selectorState == 3, 5000);
		assertEquals(0, GameCanvas.gameMode);
	}

	@Test
	public void theSelectorOffersTheFreeCharactersAndWalkingOffTheLeftGivesOneBack() {
		Phone.openStage(0);
		Phone.await("the selector", () -> GameCanvas.selectorState == 3, 5000);
		assertEquals(0, GameCanvas.selectedChar);
		Phone.press(Phone.UP);
		// Up from 0 wraps to 3, the last of four.
		assertEquals("up from the first wraps to the last", 3, GameCanvas.selectedChar);
		Phone.press(Phone.DOWN);
		assertEquals(0, GameCanvas.selectedChar);
		Phone.choose(2);
		// Bit 2 is cleared: 15 minus 4 is 11.
		assertEquals("the chosen one is no longer free", 11, GameCanvas.unlockedMask);
		final int start = GameCanvas.charX;
		Phone.walk(Phone.RIGHT, () -> GameCanvas.charX >= start + 10);
		Phone.walk(Phone.LEFT, () -> GameCanvas.activeChar == -1);
		// Walking off the left hands character 2 back, setting all four bits again: 15.
		assertEquals(15, GameCanvas.unlockedMask);
		Phone.await("the selector again", () -> GameCanvas.selectorState == 3, 5000);
		// The selector opens on the character that was just handed back.
		assertEquals(2, GameCanvas.selectedChar);
		Phone.press(Phone.DOWN);
		assertEquals(3, GameCanvas.selectedChar);
	}

	@Test
	public void modeZeroIsWonByAFullMeterAndLostOnARedLightOrADrainedMeter() {
		Phone.openStage(0);
		Phone.choose(3);
		// Waits for a green light with at least 10 still on the countdown, so the walk can finish
		// before the light turns.
		Phone.await("a green light", () -> GameCanvas.animStep == 0 && GameCanvas.countdown >= 10, 15000);
		Phone.walk(Phone.RIGHT, () -> GameCanvas.charX >= 68);
		// x 68 is the goal, where the character stops and acts.
		assertTrue("the character stops at the goal", GameCanvas.acting);
		final int before = GameCanvas.stageStep;
		Phone.hold(Phone.SELECT);
		Phone.frames(3);
		assertTrue("the meter fills while fire is held", GameCanvas.stageStep > before);
		// Sets the meter close to full, so a few more held frames win.
		GameCanvas.stageStep = 590;
		Phone.await("the win", () -> GameCanvas.gameSubState == 5, 3000);
		Phone.release(Phone.SELECT);
		assertSame(GameCanvas.winScript, GameCanvas.activeScript);

		Phone.openStage(0);
		Phone.choose(0);
		// Either the walk reaches 62 or the stage is lost on the way.
		Phone.walk(Phone.RIGHT, () -> GameCanvas.charX >= 62 || GameCanvas.gameSubState == 4);
		Phone.await("the red light", () -> GameCanvas.animStep == 3 || GameCanvas.gameSubState == 4, 15000);
		// A red light (animStep 3) with the character out in the open ends the stage within a
		// second.
		Phone.await("the loss", () -> GameCanvas.gameSubState == 4, 1000);
		assertSame(GameCanvas.loseScript, GameCanvas.activeScript);

		Phone.openStage(0);
		Phone.choose(1);
		Phone.await("a green light", () -> GameCanvas.animStep == 0 && GameCanvas.countdown >= 10, 15000);
		Phone.walk(Phone.RIGHT, () -> GameCanvas.charX >= 62);
		Phone.hold(Phone.SELECT);
		Phone.await("the drained meter", () -> GameCanvas.gameSubState == 4, 3000);
		Phone.release(Phone.SELECT);
		// Holding select at x 62, short of the goal, drained the meter to -608 or below.
		assertTrue(GameCanvas.stageStep <= -608);
	}

	@Test
	public void aWinShowsItsLinesSavesAndOpensTheNextIntro() {
		Phone.openStage(0);
		Phone.choose(0);
		// winScene runs on the event thread, so the play itself is skipped.
		Phone.onEventThread(GameCanvas::winScene);
		assertTrue(GameCanvas.dialogOpen);
		Phone.readLines();
		Phone.await("the next intro", () -> GameCanvas.gameMode == 1 && GameCanvas.gameSubState == 100, 5000);
		// Phone.savedMode reads the stored save back through loadGame.
		assertEquals("the save holds the next stage", 1, Phone.savedMode());
	}

	@Test
	public void threeLostTriesEndInGameOverWhoseRightSoftKeyGoesToTheMenu() {
		Phone.openStage(0);
		// Three tries, and each loss in this loop uses one.
		for (int tries = 3; tries > 0; tries--) {
			assertEquals(tries, GameCanvas.attemptsLeft);
			Phone.choose(1);
			Phone.onEventThread(GameCanvas::failScene);
			Phone.readLines();
			// After the last try the intro does not come back.
			if (tries > 1) {
				Phone.await("the intro again", () -> GameCanvas.gameSubState == 100 && !GameCanvas.redrawAll, 5000);
				Phone.press(Phone.LEFT_SOFT);
			}
		}
		Phone.await("game over", () -> GameCanvas.gameSubState == 80 && !GameCanvas.redrawAll, 5000);
		// Game over deletes the save record "SG", so the menu offers new game first (97).
		assertFalse("no save is left", GameCanvas.recordExists("SG"));
		Phone.press(Phone.RIGHT_SOFT);
		Phone.awaitMenu();
		assertEquals(97, GameCanvas.menuBase);
	}

	@Test
	public void pauseResumesAndLeavingForTheMenuContinuesInPlace() {
		Phone.openStage(0);
		Phone.choose(0);
		Phone.press(Phone.LEFT_SOFT);
		assertTrue("paused", GameCanvas.paused);
		Phone.hold(Phone.RIGHT);
		Phone.frames(4);
		Phone.release(Phone.RIGHT);
		// 20, the starting x, is unchanged.
		assertEquals("nothing moves while paused", 20, GameCanvas.charX);
		Phone.press(Phone.LEFT_SOFT);
		assertFalse(GameCanvas.paused);
		Phone.walk(Phone.RIGHT, () -> GameCanvas.charX >= 40);
		final int x = GameCanvas.charX;
		Phone.press(Phone.RIGHT_SOFT);
		Phone.awaitMenu();
		// Leaving a running stage saves it, so continue (96) comes first.
		assertEquals("continue is offered", 96, GameCanvas.menuBase);
		Phone.press(Phone.SELECT);
		Phone.await("the stage again", () -> GameCanvas.screenState == 10, 5000);
		// The stage reopens where it was left: same x and same character.
		assertEquals(x, GameCanvas.charX);
		assertEquals(0, GameCanvas.activeChar);
		// The left soft key again, then a walk past x, shows that play goes on from that spot.
		Phone.press(Phone.LEFT_SOFT);
		Phone.walk(Phone.RIGHT, () -> GameCanvas.charX > x);
	}

	/** A PNG chunk: length, type, data and the CRC of type and data. */
	static byte[] chunk(final String type, final byte[] data) {
		// The chunk is twelve bytes longer than its data: 4 for the length, 4 for the type and 4
		// for the CRC.
		final ByteBuffer chunk = ByteBuffer.allocate(data.length + 12).putInt(data.length).put(type.getBytes()).put(data);
		final CRC32 crc = new CRC32();
		// The CRC covers only the type and the data, starting at offset 4: for 6 data bytes that
		// is 10 bytes.
		crc.update(chunk.array(), 4, data.length + 4);
		return chunk.putInt((int) crc.getValue()).array();
	}

	@Test
	public void theSecondFontsPaletteIsFoundPastTheChunksBeforeIt() {
		// the CRC table is filled by the canvas
		Phone.start();
		// 13 data bytes make a 25-byte chunk, the text's 12 bytes make 24 and the 6-byte palette
		// makes 18, so the file is 8 + 25 + 24 + 18 = 75 bytes.
		final byte[] header = chunk("IHDR", new byte[13]);
		final byte[] text = chunk("tEXt", "Comment\0font".getBytes());
		final byte[] png = ByteBuffer.allocate(8 + header.length + text.length + 18).put(new byte[] {-119, 'P', 'N', 'G', 13, 10, 26, 10})
				.put(header).put(text).put(chunk("PLTE", new byte[] {1, 2, 3, 4, 5, 6})).array();
		// patchChunk has to step past IHDR and tEXt by their lengths to reach PLTE, then rewrite
		// its data and CRC in place.
		GameCanvas.patchChunk(png, new byte[] {-1, -1, -1, 0, 0, 0});
		// Offset 57: the signature's 8 bytes, then the header's 25 and the text's 24.
		final int palette = 8 + header.length + text.length;
		assertArrayEquals("the text chunk as it was", text, Arrays.copyOfRange(png, 8 + header.length, palette));
		assertArrayEquals("the new palette with its CRC", chunk("PLTE", new byte[] {-1, -1, -1, 0, 0, 0}), Arrays.copyOfRange(png, palette, png.length));
	}

	@Test
	public void typingTheCodeClearsTheStage() {
		Phone.openStage(0);
		Phone.choose(0);
		// Typing these keys in a stage counts as clearing it, so play moves on to mode 1.
		Phone.type('1', '3', '9', '7', '9', '7');
		Phone.await("the next intro", () -> GameCanvas.gameMode == 1 && GameCanvas.gameSubState == 100, 5000);
	}

	@Test
	public void clearingStageTwelveSavesStageFourteen() {
		// Clearing stage 12 moves on to 14, not 13.
		Phone.openStage(12);
		Phone.choose(0);
		Phone.type('1', '3', '9', '7', '9', '7');
		Phone.await("the next intro", () -> GameCanvas.gameMode == 14 && GameCanvas.gameSubState == 100, 5000);
		assertEquals(14, Phone.savedMode());
	}
}
