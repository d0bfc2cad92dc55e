/*
 * Plays the stages where a character talks rather than fights, plus the vault of mode 12 and the
 * finale of mode 14, through the running MIDlet. The talk helper takes a character, walks right
 * until the dialog opens, pages through it and returns the sub-state it ended in: 4 for lose lines
 * and 5 for win lines. A second readLines call then pages through those lines, and an @After check
 * fails any test in which a frame printed a fault.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** Job 8 for the talking stages 4 and 6, the vault of mode 12 and the finale of mode 14. */
public class TalkTest {
	@After
	public void noFrameFailed() {
		Phone.assertNoFaults();
	}

	/** Walks the character up to the enemy, reads the dialog, and says how the choice ended. */
	static int talk(final int character) {
		Phone.choose(character);
		Phone.walk(Phone.RIGHT, () -> GameCanvas.dialogOpen);
		Phone.readLines();
		// readLines stops paging when the sub-state changes, so this value is the outcome rather
		// than the dialog's own state.
		return GameCanvas.gameSubState;
	}

	@Test
	public void modeFourSendsAWrongCharacterBackToTheSelectorAndOnlyCharacterTwoWins() {
		Phone.openStage(4);
		assertEquals("lose lines for the wrong one", 4, talk(0));
		Phone.readLines();
		Phone.await("the selector again", () -> GameCanvas.selectorState == 3, 5000);
		// Character 0 was spent on the wrong talk: 15 minus 1 is 14.
		assertEquals("character 0 is used up", 14, GameCanvas.unlockedMask);
		assertEquals("win lines", 5, talk(2));
		Phone.readLines();
		Phone.await("the next intro", () -> GameCanvas.gameMode == 5 && GameCanvas.gameSubState == 100, 5000);
	}

	@Test
	public void modeSixEnemyWalksInAndOnlyCharacterZeroWins() {
		Phone.openStage(6);
		// Sub-state 7 lasts while the enemy walks in to x 64.
		assertEquals(7, GameCanvas.gameSubState);
		Phone.await("the enemy walked in", () -> GameCanvas.gameSubState == 0 && GameCanvas.enemyX <= 64, 10000);
		// Character 3 is already placed without the selector and loses the talk.
		assertEquals(3, GameCanvas.activeChar);
		Phone.walk(Phone.RIGHT, () -> GameCanvas.dialogOpen);
		Phone.readLines();
		assertEquals("lose lines for the wrong one", 4, GameCanvas.gameSubState);
		Phone.readLines();
		Phone.await("the selector after the wrong one", () -> GameCanvas.selectorState == 3, 5000);
		assertEquals("win lines", 5, talk(0));
		Phone.readLines();
		Phone.await("the next intro", () -> GameCanvas.gameMode == 7 && GameCanvas.gameSubState == 100, 5000);
	}

	@Test
	public void modeTwelveCatchesACharacterPastThePhaseLineAndIsWonByAFullMeter() {
		Phone.openStage(12);
		Phone.choose(3);
		// Waits for phase 0 or 1, a wide phase, which leaves time to reach x 60.
		Phone.await("a wide phase", () -> GameCanvas.animStep == 0 || GameCanvas.animStep == 1, 20000);
		Phone.walk(Phone.RIGHT, () -> GameCanvas.charX >= 60);
		// Sets the meter close to full, so holding select wins at once.
		GameCanvas.stageStep = 590;
		Phone.hold(Phone.SELECT);
		Phone.await("the win", () -> GameCanvas.gameSubState == 5, 3000);
		Phone.release(Phone.SELECT);

		Phone.openStage(12);
		Phone.choose(0);
		Phone.walk(Phone.RIGHT, () -> GameCanvas.charX >= 60);
		Phone.await("the alarm in the narrow phase", () -> GameCanvas.gameSubState == 7, 20000);
		// levelData holds ten values per phase with the line in slot 1: an animStep of -2 reads
		// index 21.
		assertTrue("past this phase's line", GameCanvas.charX >= GameCanvas.levelData[Math.abs(GameCanvas.animStep) * 10 + 1]);
		Phone.await("the enemy walks in and the stage is lost", () -> GameCanvas.gameSubState == 4, 10000);
		// The enemy walked to x 113 or nearer before the loss.
		assertTrue(GameCanvas.enemyX <= 113);
		assertSame(GameCanvas.loseScript, GameCanvas.activeScript);
	}

	@Test
	public void modeFourteenRunsThroughItsLineupToTheFinalDrive() {
		Phone.openStage(14);
		assertTrue("the opening dialog", GameCanvas.dialogOpen);
		Phone.readLines();
		Phone.await("the finale", () -> GameCanvas.gameSubState == 8, 3000);
		// The lineup plays with no key pressed and ends at mode 15's intro; 30 seconds allows for
		// its length.
		Phone.await("the lineup's end and the final drive's intro", () -> GameCanvas.gameMode == 15 && GameCanvas.gameSubState == 100, 30000);
	}
}
