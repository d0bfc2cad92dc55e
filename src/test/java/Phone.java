import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.microemu.app.Headless;

/**
 * Test helper: starts the MIDlet once per test JVM in MicroEmulator's headless mode, with the
 * phone's device profile from stubs/, and plays it by the key codes that the phone sends. Keys
 * go through the display's event thread, as the emulator sends them, so that they never run
 * inside a frame.
 */
final class Phone {
	/**
	 * The phone's key codes: negative for the soft, select and direction keys. Digits are sent as
	 * their characters, as in type('1', ...).
	 */
	static final int LEFT_SOFT = -1, RIGHT_SOFT = -4, UP = -59, DOWN = -60, LEFT = -61, RIGHT = -62, SELECT = -26;
	private static boolean started;
	/** What the game printed of a missing image or of an exception in a frame. */
	static final List<String> faults = new ArrayList<>();

	private Phone() {
	}

	/** Starts the game once and waits for the main menu. */
	static void start() {
		if (!started) {
			started = true;
			System.setOut(watch(System.out));
			System.setErr(watch(System.err));
			Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "--device", "device/siemens.xml", "MainMidlet"});
			awaitMenu();
		}
	}

	/**
	 * Echoes every byte to the stream it wraps, and checks each whole line once its newline comes.
	 */
	static PrintStream watch(final PrintStream stream) {
		return new PrintStream(new OutputStream() {
			private final StringBuilder line = new StringBuilder();
			private String header = "";

			@Override
			public synchronized void write(final int b) {
				stream.write(b);
				if (b != '\n') {
					// Each byte is taken as one char. This is enough to match the ASCII prefixes
					// below.
					line.append((char) b);
					return;
				}
				final String text = line.toString();
				line.setLength(0);
				// drawSpriteStrip reports a missing image; an exception thrown in the game's own code
				// or in its drawing calls has its top frame there (the emulator's sound traces do not)
				final boolean frame = text.startsWith("\tat ");
				// header holds the line before the first "\tat " line, and is null for every later
				// frame. So only an exception's top frame is checked, together with its message.
				if (text.startsWith("img ") || frame && header != null && (text.startsWith("\tat GameCanvas.") || text.startsWith("\tat javax.microedition.lcdui."))) {
					faults.add(header + " " + text);
				}
				header = frame ? null : text;
			}
		}, true);
	}

	/** No stage printed a stack trace or drew a missing image on the way. */
	static void assertNoFaults() {
		if (!faults.isEmpty()) {
			throw new AssertionError("missing images or exceptions in a frame: " + faults);
		}
	}

	static void awaitMenu() {
		// the menu's first frame drawn: the state is switched a System.gc() before prepareMenu runs
		await("the main menu", () -> GameCanvas.screenState == 8 && GameCanvas.nextState == 0 && !GameCanvas.redrawAll, 20000);
	}

	/** The phone switched off and on again: a fresh canvas and the statics that a new start has. */
	static void restart() {
		start();
		// State 0 runs no frame, so the statics below are not seen half reset.
		onEventThread(() -> GameCanvas.screenState = 0);
		GameCanvas.musicEnabled = true;
		GameCanvas.vibrateEnabled = true;
		GameCanvas.gameMode = 0;
		GameCanvas.menuIndex = 0;
		GameCanvas.loadProgress = 0;
		GameCanvas.paused = false;
		GameCanvas.leftAtIntro = false;
		GameCanvas.saveExists = false;
		onEventThread(() -> {
			// The constructor is taken to set GameCanvas.instance, which the next line shows.
			new GameCanvas();
			MainMidlet.display.setCurrent(GameCanvas.instance);
		});
		// the old canvas was hidden by the new one, which a real start does not do
		await("the new canvas", () -> GameCanvas.instance.isShown(), 5000);
		// Done on the event thread, between two frames, once the new canvas is shown.
		onEventThread(() -> GameCanvas.paused = false);
		awaitMenu();
	}

	/**
	 * Blocks until the runnable has run on the event thread, failing after 5 s. A one-element
	 * array carries the flag out of the lambda.
	 */
	static void onEventThread(final Runnable runnable) {
		final boolean[] done = {false};
		MainMidlet.display.callSerially(() -> {
			runnable.run();
			done[0] = true;
		});
		await("the event thread", () -> done[0], 5000);
	}

	static void hold(final int key) {
		onEventThread(() -> GameCanvas.instance.keyPressed(key));
	}

	static void release(final int key) {
		onEventThread(() -> GameCanvas.instance.keyReleased(key));
	}

	/** A short press, then a few frames for the game to take it. */
	static void press(final int key) {
		hold(key);
		release(key);
		frames(3);
	}

	static void type(final int... keys) {
		for (final int key : keys) {
			press(key);
		}
	}

	static void frames(final int n) {
		// One frame is taken as 130 ms, so frames(3) sleeps 390 ms.
		sleep(n * 130L);
	}

	static void sleep(final long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * Polls every 10 ms. The condition is checked once even when ms is 0. A timeout fails with the
	 * name of what was awaited.
	 */
	static void await(final String what, final BooleanSupplier condition, final long ms) {
		final long end = System.currentTimeMillis() + ms;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			sleep(10);
		}
	}

	/** Opens a stage through the game's own save and "continue" after a restart, and starts it. */
	static void openStage(final int mode) {
		start();
		// no frame runs in screen state 0, so the mode is not drawn with another stage's state
		onEventThread(() -> {
			GameCanvas.screenState = 0;
			GameCanvas.gameMode = mode;
			GameCanvas.saveGame();
		});
		restart();
		press(SELECT);
		await("the stage's intro", () -> GameCanvas.screenState == 10 && GameCanvas.gameSubState == 100 && !GameCanvas.redrawAll, 5000);
		// A Java assert, checked only when assertions are enabled.
		assert GameCanvas.gameMode == mode;
		press(LEFT_SOFT);
		// Sub-states below 10 are play. The frames are loaded by then.
		await("the stage", () -> GameCanvas.gameSubState < 10 && GameCanvas.frameImages != null, 10000);
	}

	/** The stage that the game's save holds, read by the game's own loadGame between two frames. */
	static int savedMode() {
		final int[] saved = new int[1];
		onEventThread(() -> {
			// The mode that the stage runs with is put back, so loadGame is used only to read the
			// save.
			final int mode = GameCanvas.gameMode;
			GameCanvas.loadGame();
			saved[0] = GameCanvas.gameMode;
			GameCanvas.gameMode = mode;
		});
		return saved[0];
	}

	/** Takes a character in the selector of a scene. */
	static void choose(final int character) {
		await("the selector", () -> GameCanvas.selectorState == 3, 5000);
		// At most four downs, so a character that is not offered ends in the timeout below.
		for (int i = 0; i < 4 && GameCanvas.selectedChar != character; i++) {
			press(DOWN);
		}
		press(SELECT);
		await("the character", () -> GameCanvas.selectorState == 0 && GameCanvas.activeChar == character, 5000);
	}

	/** Holds a direction until the character passes x (or, walking left, is given back). */
	static void walk(final int key, final BooleanSupplier until) {
		hold(key);
		await("the walk", until, 10000);
		release(key);
		frames(1);
	}

	/** Pages through the dialog or script that is open, with the select key. */
	static void readLines() {
		final int subState = GameCanvas.gameSubState;
		// At most 20 pages, 400 ms apart. It stops once the dialog closes or the sub-state moves
		// on.
		for (int i = 0; i < 20 && GameCanvas.dialogOpen && GameCanvas.gameSubState == subState; i++) {
			sleep(400);
			press(SELECT);
		}
	}

	/** Opens the menu entry at index (counted from the first entry shown). */
	static void openMenuEntry(final int index) {
		// Goes right only, relying on the menu to wrap, one slide at a time.
		while (GameCanvas.menuIndex != index) {
			press(RIGHT);
			await("the menu slide", () -> GameCanvas.lastIndex == GameCanvas.menuIndex, 3000);
		}
		press(SELECT);
	}
}
