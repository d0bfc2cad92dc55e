/*
 * Plays the drive stages through the running game with the Phone helpers: each test opens a stage,
 * presses or holds keys, waits frames, and asserts on GameCanvas static fields. Where waiting
 * would take too long, a test writes a field directly (distance, countdown, lives, a rival's
 * health) to force the win, loss or hit it wants to see. Changes that touch several fields at
 * once, such as adding a car and placing it, are made inside Phone.onEventThread. Each Phone.await
 * names what it waits for and gives up after its own time limit.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** Jobs 9-13 for the drives, played through the running MIDlet. */
public class DriveTest {
	@After
	public void noFrameFailed() {
		// Runs after every test, so the Phone fault check applies to each one whatever its
		// assertions found.
		Phone.assertNoFaults();
	}

	/** The car with a rival kind, if one is on the road. */
	static int[] rival() {
		// The null test sits in the loop condition, so the method returns null before any opponent
		// list exists. The first car in list order whose element 8 is above zero is returned.
		for (int i = 0; GameCanvas.opponents != null && i < GameCanvas.opponents.size(); i++) {
			final int[] car = (int[]) GameCanvas.opponents.elementAt(i);
			if (car[8] > 0) {
				return car;
			}
		}
		return null;
	}

	static void awaitRival() {
		// Requires substate 1 too, so a rival present in any other substate does not end the wait.
		Phone.await("the rival", () -> GameCanvas.gameSubState == 1 && rival() != null, 10000);
	}

	/** Waits for the result lines (each shows 3 s) to end, in the next stage's intro or another try. */
	static void awaitLinesEnd() {
		// Accepts substate 100 or 79..80; the tests below treat 80 as game over and 79 as the
		// ending.
		Phone.await("the end of the result lines", () -> GameCanvas.gameSubState == 100 || GameCanvas.gameSubState >= 79 && GameCanvas.gameSubState <= 80, 15000);
	}

	@Test
	public void driveOneAnswersTheKeysOnACurvingRoadWithTraffic() {
		Phone.openStage(1);
		// Both the up and the down checks compare against this one reading, so braking must bring
		// the speed below where it started, not just below the accelerated speed.
		final int speed = GameCanvas.speed;
		Phone.hold(Phone.UP);
		Phone.frames(4);
		assertTrue("up accelerates", GameCanvas.speed > speed);
		Phone.release(Phone.UP);
		Phone.hold(Phone.DOWN);
		Phone.frames(4);
		assertTrue("down brakes", GameCanvas.speed < speed);
		Phone.release(Phone.DOWN);
		// Steering left raises roadOffset and steering right lowers it, as the two checks expect.
		int offset = GameCanvas.roadOffset;
		Phone.hold(Phone.LEFT);
		Phone.frames(3);
		Phone.release(Phone.LEFT);
		assertTrue("left moves the car left on the road", GameCanvas.roadOffset > offset);
		offset = GameCanvas.roadOffset;
		Phone.hold(Phone.RIGHT);
		Phone.frames(3);
		Phone.release(Phone.RIGHT);
		assertTrue("right moves it right", GameCanvas.roadOffset < offset);
		final int slow = GameCanvas.speed;
		offset = GameCanvas.roadOffset;
		// Key 1 accelerates and steers left at once; both effects are checked against the values
		// left by the right turn.
		Phone.hold('1');
		Phone.frames(3);
		Phone.release('1');
		assertTrue("1 accelerates while steering left", GameCanvas.speed > slow && GameCanvas.roadOffset > offset);
		Phone.await("a curve", () -> GameCanvas.curvingLeft || GameCanvas.curvingRight, 20000);
		assertFalse("roadside traffic", GameCanvas.traffic.isEmpty());
		assertFalse("cars", GameCanvas.opponents.isEmpty());
		assertTrue("the clock runs", GameCanvas.countdown < 60);
	}

	@Test
	public void driveOneIsWonByTheDistanceInTimeAndLostThreeTimesWhenTheClockRunsOut() {
		Phone.openStage(1);
		// A large distance first brings the braking substate 2, then the win 5; after the result
		// lines the game mode must have moved on to 2.
		GameCanvas.distance = 70000;
		Phone.await("braking to a stop", () -> GameCanvas.gameSubState == 2, 3000);
		Phone.await("the win", () -> GameCanvas.gameSubState == 5, 10000);
		awaitLinesEnd();
		assertEquals(2, GameCanvas.gameMode);

		Phone.openStage(1);
		// attemptsLeft must read 3, 2, 1 in turn; countdown 1 forces each loss. Only after the
		// third loss is game over expected, so the replay is skipped then.
		for (int tries = 3; tries > 0; tries--) {
			assertEquals(tries, GameCanvas.attemptsLeft);
			GameCanvas.countdown = 1;
			Phone.await("the loss", () -> GameCanvas.gameSubState == 4, 3000);
			awaitLinesEnd();
			if (tries > 1) {
				// The soft key is pressed only once the intro has been drawn.
				Phone.await("the intro drawn", () -> !GameCanvas.redrawAll, 3000);
				Phone.press(Phone.LEFT_SOFT);
				Phone.await("the drive again", () -> GameCanvas.gameSubState == 0, 5000);
				assertEquals("a new try starts with the full clock", 60, GameCanvas.countdown, 1);
			}
		}
		assertEquals("game over", 80, GameCanvas.gameSubState);
		Phone.await("the screen drawn", () -> !GameCanvas.redrawAll, 3000);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.awaitMenu();
	}

	@Test
	public void aCollisionCostsLivesAndNoLivesLeftLosesTheDrive() {
		Phone.openStage(5);
		awaitRival();
		Phone.frames(4);
		assertEquals("the chase runs while lives are left", 1, GameCanvas.gameSubState);
		// a slower car in the player's lane, just ahead of it at top speed
		Phone.onEventThread(() -> {
			// The car goes carLength + 4 rows ahead of the player. Its lateral fields 6 and 7 undo
			// the perspective: (rightRoadX at its row - 64) * 1000 / perspective(row, 1000).
			// 15728640 is 240 << 16, the speed in the 16.16 units that car[3] >> 16 also shows.
			GameCanvas.addOpponent(0, GameCanvas.playerY - GameCanvas.carLength - 4, 0, 0, 0);
			final int[] car = (int[]) GameCanvas.opponents.lastElement();
			car[6] = car[7] = (GameCanvas.rightRoadX(car[3] >> 16) - 64) * 1000 / GameCanvas.perspective(car[3], 1000);
			GameCanvas.speed = 15728640;
		});
		// Lives dropping under 100 marks the collision; setting them to 0 then must bring the
		// loss.
		Phone.await("the collision", () -> GameCanvas.lives < 100, 3000);
		assertTrue("sparks", GameCanvas.flashFlags > 0);
		assertTrue("the car slowed", GameCanvas.speed < 15728640);
		GameCanvas.lives = 0;
		Phone.await("the loss", () -> GameCanvas.gameSubState == 4, 3000);
	}

	@Test
	public void aRearEndedRoadsideCarIsPushedAheadOfThePlayersCar() {
		Phone.openStage(1);
		final int[][] tree = new int[1][];
		Phone.onEventThread(() -> {
			// the road shifted left, so that the car's right side is off it, and a roadside car inside it
			GameCanvas.roadOffset = -6656;
			GameCanvas.speed = 0;
			// Precedence makes the row (playerY - 14) << 16, a point inside the player's car, with
			// the speed at 0 so that only the push moves it.
			GameCanvas.spawnTraffic(1);
			tree[0] = (int[]) GameCanvas.traffic.lastElement();
			tree[0][2] = 60;
			tree[0][3] = GameCanvas.playerY - 14 << 16;
		});
		Phone.frames(2);
		// Two frames later the car's row must be no lower than playerY - carLength + 1, in front
		// of the player's car.
		assertTrue("pushed out of the player's car", tree[0][3] >> 16 <= GameCanvas.playerY - GameCanvas.carLength + 1);
	}

	@Test
	public void driveThreeRivalIsHeldOffForAMinuteThenTheDialogWinsButPassingLoses() {
		Phone.openStage(3);
		assertEquals("rain", 1, GameCanvas.weatherType);
		awaitRival();
		// Element 1 equal to 2 and a row below playerY both show the rival arriving from behind.
		assertEquals("the rival comes from behind", 2, rival()[1]);
		assertTrue(rival()[3] >> 16 > GameCanvas.playerY);
		// the minute held off
		GameCanvas.countdown = 0;
		Phone.await("the closing dialog", () -> GameCanvas.gameSubState == 3 && GameCanvas.dialogOpen, 5000);
		assertEquals("the portrait of the first speaker", 0, GameCanvas.speaker);
		Phone.await("the win after the dialog", () -> GameCanvas.gameSubState == 5, 15000);
		awaitLinesEnd();
		assertEquals(4, GameCanvas.gameMode);

		Phone.openStage(3);
		awaitRival();
		// Left alone this time, the rival gets past (substate 6) and the drive is lost.
		Phone.await("the rival passing", () -> GameCanvas.gameSubState == 6, 20000);
		Phone.await("the loss", () -> GameCanvas.gameSubState == 4, 10000);
	}

	@Test
	public void driveFiveIsWonWhenTheRivalsHealthIsGone() {
		Phone.openStage(5);
		awaitRival();
		// Element 16 holds the rival's health; at 0 the drive is won and no rival stays on the
		// road.
		rival()[16] = 0;
		Phone.await("the rival falls behind and the drive is won", () -> GameCanvas.gameSubState == 5, 5000);
		assertNull(rival());
	}

	@Test
	public void theSpecialMoveOfDrivesSevenAndNineCostsTheRivalsHealth() {
		Phone.openStage(7);
		assertEquals("snow", 2, GameCanvas.weatherType);
		awaitRival();
		final int[] car = rival();
		GameCanvas.speed = 15728640;
		Phone.press(Phone.SELECT);
		Phone.await("the special move", () -> GameCanvas.stageStep > 0, 3000);
		// One hit of the special move takes the health to exactly 90.
		Phone.await("the hit", () -> car[16] == 90, 5000);

		Phone.openStage(9);
		for (int i = 0; i < 2; i++) {
			awaitRival();
			final int[] next = rival();
			next[16] = 0;
			// The check compares array references, so either a new rival or none at all ends the
			// wait.
			Phone.await("the rival gone", () -> rival() != next, 5000);
		}
		Phone.await("the win after the rivals", () -> GameCanvas.gameSubState == 5, 5000);
	}

	@Test
	public void driveFifteenDrivesOffTheTopIntoTheEndingAndTheMenuHasNoContinue() {
		Phone.openStage(15);
		Phone.await("the car off the top", () -> GameCanvas.playerY < 40, 20000);
		Phone.await("the ending", () -> GameCanvas.gameSubState == 79 && !GameCanvas.redrawAll, 5000);
		// Finishing the last drive leaves no SG record, and the menu that follows has base 97,
		// without a continue entry.
		assertFalse(GameCanvas.recordExists("SG"));
		Phone.press(Phone.RIGHT_SOFT);
		Phone.awaitMenu();
		assertEquals("no continue", 97, GameCanvas.menuBase);
	}

	@Test
	public void pauseAndLeavingForTheMenuKeepTheDriveInPlaceAndTheCodeClearsIt() {
		Phone.openStage(11);
		Phone.press(Phone.LEFT_SOFT);
		assertTrue("paused", GameCanvas.paused);
		final int distance = GameCanvas.distance;
		Phone.frames(3);
		// While paused the distance must not change over three frames.
		assertEquals(distance, GameCanvas.distance);
		Phone.press(Phone.LEFT_SOFT);
		Phone.await("moving again", () -> GameCanvas.distance > distance, 3000);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.awaitMenu();
		final int left = GameCanvas.distance;
		Phone.press(Phone.SELECT);
		Phone.await("the drive again", () -> GameCanvas.screenState == 10 && GameCanvas.gameSubState == 0, 5000);
		// Coming back from the menu with SELECT resumes the same drive, still paused and at the
		// same distance, with its traffic list kept.
		assertEquals("in place, paused", left, GameCanvas.distance);
		assertNotNull(GameCanvas.traffic);
		Phone.press(Phone.LEFT_SOFT);
		Phone.await("moving again", () -> GameCanvas.distance > left, 3000);
		// The typed key sequence must jump straight to scene 12's intro.
		Phone.type('1', '3', '9', '7', '9', '7');
		Phone.await("scene 12's intro", () -> GameCanvas.gameMode == 12 && GameCanvas.gameSubState == 100, 5000);
	}
}
