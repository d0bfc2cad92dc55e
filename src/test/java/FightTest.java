/*
 * Plays stages 2, 8 and 10 through the running MIDlet, sending keys on the event thread and
 * checking GameCanvas's fight fields between frames. Each test opens its stage with
 * Phone.openStage and pages the dialogs with readLines. To reach the end in seconds, the tests
 * write health fields directly rather than fighting to the last hit. The shared strike helper
 * lands one blow, and an @After check fails any test during which a frame printed a missing image
 * or an exception.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** Job 8 for the fights of modes 2, 8 and 10, played through the running MIDlet. */
public class FightTest {
	/**
	 * Runs after every test, so a fault printed by any frame fails the test in which it appeared.
	 */
	@After
	public void noFrameFailed() {
		Phone.assertNoFaults();
	}

	/** Strikes once the enemy is within reach, until a strike lands. */
	static void strike() {
		// The health before the blow: the loop ends as soon as it changes, so one landed strike
		// stops it, as do ten misses.
		final int health = GameCanvas.enemyHealth;
		for (int i = 0; i < 10 && GameCanvas.enemyHealth == health; i++) {
			Phone.await("the enemy in reach", () -> GameCanvas.enemyX - GameCanvas.charX <= 20, 10000);
			// held for a frame or two, as a player does: the release clears the strike
			Phone.hold(Phone.SELECT);
			// Two frames are about 260 ms, since Phone.frames waits 130 ms per frame.
			Phone.frames(2);
			Phone.release(Phone.SELECT);
			// Gives the hit time to register before the health is compared again.
			Phone.sleep(400);
		}
	}

	@Test
	public void modeTwoTalksThenFightsWithHealthFiguresUntilTheLastEnemyFalls() {
		Phone.openStage(2);
		assertTrue("the opening dialog", GameCanvas.dialogOpen);
		assertEquals(1, GameCanvas.activeChar);
		Phone.readLines();
		Phone.await("the fight", () -> GameCanvas.gameSubState == 1 && GameCanvas.charState == 2, 3000);
		strike();
		// One strike takes 11 off the enemy's 100, leaving 89.
		Phone.await("the strike", () -> GameCanvas.enemyHealth == 100 - 11, 3000);
		Phone.await("the enemy's strike", () -> GameCanvas.charHealth < 100, 10000);
		// The enemy's hit takes 5 off the character's 100.
		assertEquals("the enemy's damage from d", 95, GameCanvas.charHealth);
		// With 5 left, the next 11-point strike leaves -6 and ends the fight.
		GameCanvas.enemyHealth = 5;
		strike();
		Phone.await("the win", () -> GameCanvas.gameSubState == 5, 3000);
		assertSame(GameCanvas.winScript, GameCanvas.activeScript);
	}

	@Test
	public void eachFallenCharacterIsReplacedUntilNoneIsLeft() {
		Phone.openStage(2);
		Phone.readLines();
		// Four characters fall in turn; left counts those still free after each fall.
		for (int left = 3; left >= 0; left--) {
			Phone.await("a character in the fight", () -> GameCanvas.charState == 2 && GameCanvas.activeChar >= 0, 10000);
			// One health point left, so the enemy's next hit is a fall.
			GameCanvas.charHealth = 1;
			Phone.await("the fall", () -> GameCanvas.gameSubState == 4, 15000);
			// The lose script plays while a character is left, and the other lose script plays for
			// the last fall.
			assertSame(left > 0 ? GameCanvas.loseScript : GameCanvas.altLoseScript, GameCanvas.activeScript);
			Phone.readLines();
			// the last one left comes in without the selector
			if (left > 1) {
				Phone.await("the selector", () -> GameCanvas.selectorState == 3, 5000);
				Phone.choose(GameCanvas.selectedChar);
			}
		}
		Phone.await("the stage's intro for another try", () -> GameCanvas.gameSubState == 100, 5000);
		// Losing every character costs one try and reopens the intro with 2 tries left.
		assertEquals(2, GameCanvas.attemptsLeft);
	}

	@Test
	public void modeTwoSpecialMoveOfCharacterTwoWins() {
		Phone.openStage(2);
		Phone.readLines();
		Phone.await("the fight", () -> GameCanvas.charState == 2, 3000);
		// Walking off the left edge hands character 1 back to the selector.
		Phone.walk(Phone.LEFT, () -> GameCanvas.activeChar == -1);
		Phone.choose(2);
		// Choosing 2 clears its bit: 15 minus 4 is 11.
		assertEquals(11, GameCanvas.unlockedMask);
		// Health is set to 80 so that the special move (charState 3) follows with no key pressed.
		GameCanvas.charHealth = 80;
		Phone.await("the special move", () -> GameCanvas.charState == 3, 3000);
		Phone.await("the win", () -> GameCanvas.gameSubState == 5, 5000);
	}

	@Test
	public void modeEightIsTalkedThroughByCharacterOneOrFoughtEnemyByEnemy() {
		Phone.openStage(8);
		// Character 1 talks this stage through, while character 0 in the second run must fight.
		Phone.choose(1);
		Phone.walk(Phone.RIGHT, () -> GameCanvas.dialogOpen);
		Phone.readLines();
		Phone.await("the win at once", () -> GameCanvas.gameSubState == 5, 3000);
		assertSame(GameCanvas.winScript, GameCanvas.activeScript);

		Phone.openStage(8);
		Phone.choose(0);
		Phone.walk(Phone.RIGHT, () -> GameCanvas.dialogOpen);
		Phone.readLines();
		Phone.await("the fight", () -> GameCanvas.gameSubState == 1 && GameCanvas.charState == 2, 3000);
		GameCanvas.enemyHealth = 5;
		strike();
		Phone.await("the first enemy down", () -> GameCanvas.enemyHealth <= 0, 3000);
		// Sub-state 1 is still the fight: one fallen enemy does not end the stage.
		assertEquals("one enemy down is no win yet", 1, GameCanvas.gameSubState);
		// The second enemy comes in at full health, 100.
		Phone.await("the next enemy", () -> GameCanvas.enemyIndex == 2 && GameCanvas.enemyHealth == 100, 5000);
		GameCanvas.enemyHealth = 5;
		strike();
		Phone.await("the win", () -> GameCanvas.gameSubState == 5, 5000);
	}

	@Test
	public void modeTenTalksOnWalkingUpAndCharacterZeroHasTheSpecialMove() {
		Phone.openStage(10);
		assertEquals(1, GameCanvas.activeChar);
		Phone.walk(Phone.LEFT, () -> GameCanvas.activeChar == -1);
		Phone.choose(0);
		Phone.walk(Phone.RIGHT, () -> GameCanvas.dialogOpen);
		Phone.readLines();
		Phone.await("the fight", () -> GameCanvas.gameSubState == 1 && GameCanvas.charState == 2, 3000);
		// Character 0 was taken: 15 minus 1 is 14.
		assertEquals(14, GameCanvas.unlockedMask);
		GameCanvas.charHealth = 80;
		Phone.await("the win by the special move", () -> GameCanvas.gameSubState == 5, 5000);
	}
}
