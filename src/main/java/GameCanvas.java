/*
 * Runs a small game on a 128 x 172 back buffer: each paint draws one frame of the current screen
 * state into the buffer, copies it inside a black frame and asks for the next paint, so the
 * repaint cycle is the main loop. Screen changes are queued in nextState and taken at the start of
 * a frame, covering the splash, the loading bar, the sliding menu, options, a scrolling text
 * panel, a static text screen, exit and the game screen. On the game screen, gameMode parity
 * chooses between a side-view scene stage (even) and a perspective road race (odd); both work on
 * one large set of shared static fields that key handlers set and the next frame reads. Graphics,
 * text, scripts and tables come from packed resource files read by skipping through offset tables,
 * text is drawn from a bitmap font strip, and the record store keeps the reached stage and two
 * settings.
 */
import com.siemens.mp.media.Manager;
import com.siemens.mp.media.Player;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class GameCanvas extends Canvas implements Runnable {
	/**
	 * Acceleration added per frame while accelerating, in 16.16 fixed point (10, 6, 3 and 1 pixels
	 * per frame), indexed by speed band 0 to 3 so a slower car gains speed faster; entry 0 also
	 * serves as the speed threshold for collision damage and sounds.
	 */
	public static final int[] ROAD_SPEEDS = {655360, 393216, 196608, 65536};
	// key codes that skip the current stage when typed in sequence
	public static final int[] CHEAT_CODE = {KEY_NUM1, KEY_NUM3, KEY_NUM9, KEY_NUM7, KEY_NUM9, KEY_NUM7};
	public static boolean soundEnabled = true;
	/**
	 * Count of CHEAT_CODE keys matched so far on the game screen; any other key press there resets
	 * it to 0.
	 */
	public static int cheatIndex;
	/**
	 * Shared handle for every record-store helper; each helper closes whatever it holds before
	 * opening a store, ignoring the failure when nothing is open.
	 */
	public static RecordStore recordStore;
	/**
	 * Set when an option is toggled, so leaving the options screen writes the settings record only
	 * when something changed.
	 */
	public static boolean settingsChanged;
	/**
	 * Incremented by waitFrame while loading; drawLoading draws a bar loadProgress * 64 / 25
	 * pixels wide and moves to the menu once it reaches 26.
	 */
	public static int loadProgress = 0;
	/**
	 * First text id of the menu labels: 96 when a game can be resumed, so item 0 is the resume
	 * entry, otherwise 97; menuMax is the last valid menuIndex.
	 */
	public static int menuBase;
	public static int menuMax;
	public static int menuIndex = 0;
	/**
	 * Label shown before the current slide; while it differs from menuIndex the slide animation is
	 * running and menu keys are ignored.
	 */
	public static int lastIndex;
	/**
	 * +1 when the labels slide right (after LEFT), -1 when they slide left; menuMoveSteps counts
	 * slide frames upward from 1, with 0 meaning the menu is at rest.
	 */
	public static int menuDirection;
	public static int menuMoveSteps;
	public static Image logoImage;
	public static Image arrowImage;
	public static Image scrollArrowImage;
	/**
	 * Off-screen 128 x 172 image that every screen draws into; paint copies it to the display at
	 * (2, 2) inside a two-pixel black frame.
	 */
	public static Image backBuffer;
	public static Graphics backGraphics;
	public static int optionIndex;
	public static int lastOptionIndex;
	public static int screenState;
	/**
	 * A nonzero value is a pending screen change, adopted by paintState at the start of the next
	 * frame; 0 means no change is pending.
	 */
	public static int nextState;
	public static boolean musicEnabled = true;
	public static boolean vibrateEnabled = true;
	/**
	 * Ten MIDI players loaded from "/0.mid" to "/9.mid"; slots 0, 3, 4 and 9 are played as
	 * players, the other slots only through alertTypes.
	 */
	public static Player[] sounds = new Player[10];
	public static AlertType[] alertTypes = new AlertType[10];
	/**
	 * Player slot last started by playSoundEffect, so an alert sound can stop it first; -1 before
	 * any player has started.
	 */
	public static int lastSoundIndex = -1;
	/**
	 * Clip rectangles as groups of left, top, right and bottom (exclusive), addressed by their
	 * first index: 0 is the whole buffer, 4 the menu label strip and 8 the area above the bottom
	 * bar.
	 */
	public static final short[] clipRects = {0, 0, 128, 172, 12, 152, 115, 161, 0, 0, 128, 160};
	public static GameCanvas instance;
	public static Image[] frameImages;
	public static Image[] fontImages = new Image[2];
	/**
	 * Requests a full redraw of the current screen; set on every screen change and by showNotify,
	 * cleared by the screen's own draw code.
	 */
	public static boolean redrawAll = true;
	/**
	 * Serves both as a full-panel redraw request for renderPanel and drawPanel and as a one-frame
	 * lock on options keys after that screen has been fully redrawn.
	 */
	public static boolean skipKeys = true;
	/**
	 * Requests a partial redraw; waitFrame also sets it and spins until a paint clears it, which
	 * ties the loading thread to the paint loop.
	 */
	public static boolean redrawPending;
	/**
	 * Position of each glyph's cell inside the font strip image; drawGlyph shifts the whole strip
	 * by these values so that cell lands at the target point.
	 */
	private static byte[] glyphX;
	private static byte[] glyphY;
	private static byte[] glyphAdvance;
	public static byte glyphHeight;
	/**
	 * Advance used for negative glyph codes, which draw nothing; spacing is taken off every
	 * glyph's advance plus one when runs are measured and drawn.
	 */
	private static byte defaultAdvance;
	private static byte spacing;
	public static short[] textOffsets;
	public static byte[] textData;
	/**
	 * Right shift per alignment mode: mode 0 shifts a non-negative size to 0 (left or top), 1
	 * halves it (centre) and 2 keeps it whole (right or bottom).
	 */
	private static final int[] shiftTable = {31, 1, 0};
	private static final Random random = new Random(System.currentTimeMillis());
	/**
	 * Sub-frame table: for each sub-frame, which frameImages entry holds it, its source offset
	 * inside that image, and its width and height.
	 */
	public static byte[] frameImageIndex;
	public static byte[] frameOffsetsX;
	public static byte[] frameOffsetsY;
	public static byte[] frameWidths;
	public static byte[] frameHeights;
	public static short[] spriteTable;
	/**
	 * Frame table: frameStart gives a frame's first entry in the part arrays, and its parts run
	 * until a negative partIndex; each part places one sub-frame at (partOffsetX, partOffsetY)
	 * from the frame origin.
	 */
	public static short[] frameStart;
	public static short[] partOffsetX;
	public static short[] partOffsetY;
	public static short[] partIndex;
	/**
	 * Five glyph codes for a minutes-and-seconds readout, filled by formatTime with glyph 14
	 * between the two digit pairs.
	 */
	public static byte[] timeDigits = new byte[5];
	public static int digitPos;
	public static int digitCount;
	private static final int[] crcTable = new int[256];
	/**
	 * Base sprite frame for roadside objects; updateTraffic adds the object's size band 0 to 4.
	 */
	public static byte roadsideFrame;
	/**
	 * Reused store: in race stages five ints for the obstacle (x, y, lane offset, speed, size
	 * row), where entry 1 also splits the opponent draw layers; in scene stages 0 and 10 it holds
	 * 160 star coordinate pairs.
	 */
	public static int[] auxData;
	public static int skyColor;
	public static int roadColor;
	/**
	 * Scripts are byte arrays of text ids shown one per step by advanceScript; activeScript points
	 * at whichever one is playing.
	 */
	public static byte[] winScript;
	public static byte[] loseScript;
	public static byte[] altLoseScript;
	public static byte[] activeScript;
	/**
	 * In race stages a byte table of car sizes (half width and length pairs indexed by steerLevel,
	 * or by size row plus a model base); scene stages replace it with four per-character health
	 * values.
	 */
	public static byte[] stageLevels;
	public static byte[] carHeights;
	public static byte[] roadsideHalfWidths;
	/**
	 * Stage number: even values are side-view scene stages and odd values road races; 13 is
	 * skipped after 12, 15 is the closing drive and values above 15 mark the game as finished.
	 */
	public static int gameMode = 0;
	/**
	 * Per-stage phase: small values are play phases, 4 and 5 the lose and win scripts, 79 and 80
	 * the final messages, 89 and 97 leaving to the menu, 90 and 99 starting the stage, 98
	 * advancing to the next stage and 100 the intro text.
	 */
	public static int gameSubState;
	public static int savedSubState;
	public static int animStep;
	public static long stateStartTime;
	/**
	 * Whole seconds left on the state timer; updateTimerTick lowers it once per second of wall
	 * time.
	 */
	public static int countdown;
	public static byte[] carModels;
	public static byte weatherType;
	public static int leftSlope;
	public static int rightSlope;
	public static int roadLeft;
	public static int roadRight;
	/**
	 * Sideways position of the road relative to the car in 1/128 pixel units; steering, curves and
	 * collisions move it, and leftBound and rightBound shift every row by roadOffset >> 7.
	 */
	public static int roadOffset;
	public static boolean curvingLeft;
	public static boolean curvingRight;
	public static int lastCurveEnd;
	public static int curveFrom;
	public static int curveTo;
	public static int curveMid;
	public static int curveRange;
	/**
	 * Distance travelled, growing by the integer part of speed each frame; curves, spawns and
	 * stage goals are measured in it.
	 */
	public static int distance;
	public static int nextOncomingDist;
	public static int nextOpponentDist;
	public static int lastDistance;
	public static int roadPhase;
	public static int roadScale;
	public static int horizonOffset;
	public static int horizonDivisor;
	/**
	 * Player speed in 16.16 fixed point pixels per frame, capped at 240 (15728640).
	 */
	public static int speed;
	public static boolean hitFlag;
	/**
	 * Roadside objects as int[7]: [0] side (0 left, 1 right), [2] screen x, [3] y in 16.16, [4]
	 * distance outside the road edge before perspective, [5] half width, [6] sprite frame.
	 */
	public static Vector traffic;
	/**
	 * Cars as int[18]: [0] 0 for same direction, 1 for oncoming; [1] model; [2] x; [3] y in 16.16;
	 * [4] sideways push; [5] speed; [6] lane offset and [7] its target; [8] kind, above 0 for cars
	 * with health; [9] size table base; [10] frame; [11] half width; [12] length; [13] contact
	 * state; [14] passing state; [15] braking amount; [16] health; [17] height.
	 */
	public static Vector opponents;
	public static int lastLeftSpawn;
	public static int lastRightSpawn;
	public static int leftEdge;
	public static int rightEdge;
	public static int horizontalDir;
	public static int verticalDir;
	/**
	 * Screen y of the player car's base row, kept between 94 and 151.
	 */
	public static int playerY;
	/**
	 * Starts at 100 on every run; collisions subtract from it, and the drive is lost when it
	 * reaches 0 in the play phases.
	 */
	public static int lives;
	public static boolean stageArmed;
	public static short carHalfWidth;
	public static short carLength;
	/**
	 * Size row of the car as a multiple of 4 from 0 to 12, used both as a stageLevels index and to
	 * pick the car frame.
	 */
	public static short steerLevel;
	/**
	 * Bit 1 shows sparks on the left of the car and bit 2 on the right; flashOffset is how far
	 * they have spread.
	 */
	public static byte flashFlags;
	public static byte flashOffset;
	/**
	 * Per-stage numbers: 148 entries in races, twelve line coordinates in scene stage 0 and five
	 * groups of ten in stage 12.
	 */
	public static int[] levelData;
	public static int bgOffset;
	public static int bgScale;
	/**
	 * Tries left for the current stage, reset to 3; the heavy stage data is loaded only while it
	 * is 3 and is kept for the retries.
	 */
	public static int attemptsLeft;
	public static long frameStartTime;
	public static int walkFrame;
	public static int actionStep;
	public static int actionPhase;
	/**
	 * Sprite frame of the scene character, or -1 once it is defeated.
	 */
	public static int charFrame;
	public static int charX;
	public static long lastActionTime;
	public static boolean acting;
	public static int charHealth;
	/**
	 * Scene character mode: 0 free walking, 2 fighting, 3 special move, 4 idle and 6 walking off
	 * to the left.
	 */
	public static int charState;
	public static boolean facingRight;
	public static boolean moveKeyHeld;
	public static int animTick;
	public static boolean charHit;
	/**
	 * Set by hideNotify and the pause key; while true the frame is drawn but not updated, and the
	 * pause box is shown.
	 */
	public static boolean paused;
	/**
	 * Set when the player leaves for the menu from a stage's intro text, so resuming reopens that
	 * intro instead of restoring a game.
	 */
	public static boolean leftAtIntro;
	public static boolean saveExists;
	/**
	 * Reused per stage: the special-action phase in races, the talk animation tick in scenes and
	 * the charge meter in stages 0 and 12.
	 */
	public static int stageStep;
	public static int subTimer;
	public static int phaseStep;
	public static boolean actionFlag;
	/**
	 * In scenes 1 means the character is speaking and 2 the enemy; in races it is the portrait
	 * index shown beside the dialog; -1 means no one.
	 */
	public static int speaker;
	public static long lastSelectTime;
	public static int enemyWalk;
	public static int enemyStep;
	public static int enemyAction;
	public static int enemyFrame;
	public static int enemyX;
	public static long lastEnemyAttack;
	public static long enemyWaitStart;
	public static boolean enemyFacing;
	public static int enemyType;
	public static int enemyHealth;
	public static int enemyTick;
	public static boolean enemyHit;
	public static int bobOffset;
	/**
	 * First sprite frame of the current enemy; its animations add offsets to it.
	 */
	public static int enemyBase;
	/**
	 * Portrait selector: 0 hidden, 1 sliding in, 3 choosing and 2 sliding out before the chosen
	 * character becomes active.
	 */
	public static int selectorState;
	public static int selectorOffset;
	public static int selectedChar;
	public static int scriptPos;
	public static boolean propDirty;
	/**
	 * Index of the next pair in enemyList; the active enemy is the pair at enemyIndex - 1.
	 */
	public static int enemyIndex;
	public static short[] enemyList;
	public static byte[] enemyDamage;
	public static byte[] dialogScript;
	public static byte[] charFrameBases;
	public static byte[] digitBuffer = new byte[3];
	/**
	 * Stage 14 lineup as (x, character) pairs.
	 */
	public static short[] lineup;
	public static int bgPosition;
	public static int bgSpeed;
	public static boolean bgDirection;
	public static int activeChar;
	/**
	 * Bit i set means character i can still be chosen; activating a character clears its bit and
	 * walking off at the left sets it again.
	 */
	public static int unlockedMask;
	public static int lineupIndex;
	public static boolean bottomDirty;
	public static Image panelImage;
	public static Graphics panelGraphics;
	public static Image scrollBarImage;
	public static Image sceneImage;
	public static Graphics sceneGraphics;
	/**
	 * First text row shown in the panel; scrollMax is its largest allowed value, 0 when every row
	 * fits.
	 */
	public static int scrollOffset;
	public static int scrollMax;
	public static long lastScrollTime;
	public static boolean scrollFlag;
	public static boolean dialogOpen;
	public static int panelWidth;
	public static int panelHeight;
	public static int visibleLines;
	public static int panelX;
	public static int panelY;
	public static int scrollBarHeight;
	public static int panelColor;
	public static int borderColor;
	public static int scrollBarColor;
	public static int fontIndex;
	public static boolean showScrollBar;
	public static boolean showBorder;
	public static int cornerRadius;
	/**
	 * Wrapped rows of the current panel text, each an array of glyph codes.
	 */
	public static byte[][] textLines;
	/**
	 * These saved fields keep the panel state while the menu is shown from a stage;
	 * switchScreen(false) restores them.
	 */
	public static byte[][] savedTextLines;
	public static int savedScrollMax;
	public static int savedPanelX;
	public static int savedPanelY;
	public static int savedCorner;
	public static int savedPanelHeight;
	public static int savedPanelWidth;
	public static int savedScrollPos;

	/**
	 * Builds the back buffer and the CRC table, loads the splash image and queues screen state 1.
	 */
	public GameCanvas() {
		instance = this;
		backBuffer = Image.createImage(128, 172);
		backGraphics = backBuffer.getGraphics();
		// CRC-32 table used to re-checksum the patched PNG palette
		for (int n = 0; n < 256; n++) {
			int c = n;
			for (int k = 0; k < 8; k++) {
				// Reflected table form: each of the eight bit steps shifts right and, when the low
				// bit was set, XORs in the reversed CRC-32 polynomial.
				if ((c & 1) != 0) {
					c = 0xedb88320 ^ c >>> 1;
				} else {
					c >>>= 1;
				}
			}
			crcTable[n] = c;
		}
		loadLogo(true);
		nextState = 1;
	}

	public void paint(final Graphics graphics) {
		// The frame is rendered into the back buffer first and then copied whole, so partial
		// redraws of earlier frames stay in place.
		paintState(backGraphics);
		graphics.drawImage(backBuffer, 2, 2, 0);
		graphics.setColor(0);
		graphics.drawRect(0, 0, 131, 175);
		graphics.drawRect(1, 1, 129, 173);
		// Requesting the next paint at once keeps frames coming; only the two game-frame methods
		// sleep to hold a frame rate.
		repaint();
	}

	/**
	 * Adopts any pending screen change and draws one frame of the current screen; flag is true
	 * only on the first frame after a change, so screens use it for one-time setup.
	 */
	public void paintState(final Graphics graphics) {
		try {
			boolean flag = false;
			if (nextState != 0) {
				// Leaving the text panel screen drops its wrapped rows.
				if (screenState == 12) {
					textLines = null;
				}
				flag = true;
				redrawAll = true;
				screenState = nextState;
				nextState = 0;
				System.gc();
			}
			switch (screenState) {
			case 1:
				resetClip(graphics);
				// The splash image is drawn once; state 2 then only waits, so the image stays in
				// the back buffer.
				graphics.drawImage(logoImage, 0, 0, 0);
				nextState = 2;
				stateStartTime = System.currentTimeMillis();
				return;
			case 2:
				if (System.currentTimeMillis() - stateStartTime > 2700L) {
					// After 2.7 seconds the menu images replace the splash image and a thread is
					// started on the midlet while state 5 shows the loading bar.
					loadLogo(false);
					nextState = 5;
					new Thread(MainMidlet.midlet).start();
				}
				return;
			case 5:
				drawLoading(graphics);
				return;
			case 8:
				if (flag) {
					prepareMenu();
				}
				drawMenuBar(graphics);
				return;
			case 9:
				// Resuming from the menu: leftAtIntro means the player left at the stage's intro,
				// which opens again, and paused means a paused game should be restored via
				// switchScreen(false).
				if (leftAtIntro) {
					releaseResources();
					resetGame();
					// screenState is set directly instead of through nextState, so on the next
					// frame the entry block of state 10, which restarts from stage 0, does not
					// run.
					screenState = 10;
					return;
				}
				if (paused) {
					switchScreen(false);
					return;
				}
				// loadGame sets gameMode from the save record before the stage is reset.
				loadGame();
				releaseResources();
				resetGame();
				screenState = 10;
				return;
			case 10:
				if (flag) {
					// Entering state 10 from the menu starts a new game: the previous stage's data
					// is freed according to its kind, the save is deleted and play restarts at
					// stage 0.
					releaseResources();
					if (paused || leftAtIntro || saveExists) {
						if ((gameMode & 1) == 0) {
							releaseScene();
						} else {
							clearGameData();
						}
					}
					gameMode = 0;
					clearSave();
					resetGame();
				}
				if ((gameMode & 1) == 0) {
					drawSceneFrame(graphics);
					return;
				}
				drawGameFrame(graphics);
				return;
			case 11:
				if (flag) {
					// Change tracking starts anew on each visit to the options screen.
					settingsChanged = false;
				}
				drawOptions(graphics);
				return;
			case 12:
				if (flag) {
					loadPanels();
				}
				drawPanelScreen(graphics);
				return;
			case 13:
				drawAbout(graphics);
				return;
			case 14:
				MainMidlet.midlet.notifyDestroyed();
				break;
			default:
				return;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Drops menu and panel images and player 0; when soundEnabled is set, player 9 is replaced by
	 * a fresh one from "/9.mid", closing the old player first.
	 */
	public static final void releaseResources() {
		logoImage = null;
		arrowImage = null;
		panelImage = null;
		panelGraphics = null;
		scrollBarImage = null;
		if (sounds[0] != null) {
			sounds[0].close();
		}
		sounds[0] = null;
		if (soundEnabled) {
			try {
				final InputStream is = instance.getClass().getResourceAsStream("/9.mid");
				final Player player = Manager.createPlayer(is, "audio/midi");
				if (sounds[9] != null) {
					sounds[9].close();
				}
				sounds[9] = player;
			} catch (Exception ex) {
			}
		}
		System.gc();
	}

	/**
	 * Loads the font strip and its definition: a glyph count, that many X, Y and advance bytes,
	 * then height, default advance and spacing. Each waitFrame blocks until paint has drawn the
	 * loading bar, so this must run off the paint thread.
	 */
	public static final void loadFont() throws Exception {
		fontImages[0] = Image.createImage("/f0.png");
		waitFrame();
		final DataInputStream dis = openResource("f0.def");
		waitFrame();
		final int count = dis.readUnsignedByte();
		glyphX = readBytes(dis, count);
		glyphY = readBytes(dis, count);
		glyphAdvance = readBytes(dis, count);
		glyphHeight = dis.readByte();
		defaultAdvance = dis.readByte();
		spacing = dis.readByte();
		waitFrame();
	}

	/**
	 * Negative codes, such as the -1 and -2 markers in the text data, take the default advance and
	 * draw nothing.
	 */
	public static final int getGlyphAdvance(final int index) {
		if (index < 0) {
			return defaultAdvance;
		}
		return glyphAdvance[index];
	}

	public static final int drawGlyph(final Graphics graphics, final int glyph, final int x, final int y, final int align, final int font, final int clip) {
		final int advance = getGlyphAdvance(glyph);
		if (glyph >= 0) {
			// Bits 0 and 1 of align pick the horizontal mode and bits 2 and 3 the vertical one.
			final int left = x + shiftForAlign(align & 3, advance);
			final int top = y + shiftForAlign(align >>> 2, glyphHeight);
			// The glyph cell is cut to the clip rectangle; a cell wholly outside it is skipped but
			// still advances the pen.
			final int[] rect = makeClip(clip, left, top, advance, glyphHeight);
			if (!isEmptyClip(rect)) {
				setClipRect(graphics, rect);
				// The font strip is drawn offset so only this glyph's cell shows through the clip.
				graphics.drawImage(fontImages[font], left - glyphX[glyph], top - glyphY[glyph], Graphics.TOP | Graphics.LEFT);
			}
		}
		return advance;
	}

	/**
	 * Reads "t0": a short count of offsets, the offsets themselves, a short byte count and then
	 * the glyph codes.
	 */
	public static final void loadTextTable() throws Exception {
		final DataInputStream dis = openResource("t0");
		// Text table: textOffsets[n]..textOffsets[n+1] bounds string n in textData, so there is
		// one more offset than there are strings.
		textOffsets = readShorts(dis, dis.readUnsignedShort());
		waitFrame();
		textData = readBytes(dis, dis.readUnsignedShort());
		waitFrame();
	}

	public static final int measureText(final int id) {
		// Valid only for id < textOffsets.length - 1, because the end offset is read from id + 1.
		return measureSpan(textData, textOffsets[id], textOffsets[id + 1]);
	}

	/**
	 * Width of glyphs[start..end): each glyph adds its advance plus 1 minus spacing, so with
	 * spacing 0 two glyphs of advance 4 and 5 measure 11.
	 */
	public static final int measureSpan(final byte[] glyphs, final int start, final int end) {
		int width = 0;
		for (int i = start; i < end; i++) {
			width += getGlyphAdvance(glyphs[i]) + 1 - spacing;
		}
		return width;
	}

	public static final void drawText(final Graphics graphics, final int id, final int x, final int y, final int align, final int font, final int clip) {
		drawSpan(graphics, textData, textOffsets[id], textOffsets[id + 1], x, y, align, font, clip);
	}

	/**
	 * The whole run is aligned once from its measured width and the font height, then each glyph
	 * is drawn top-left aligned at the moving pen; align 9 (1 | 2 << 2) centres the run on x with
	 * its bottom on y.
	 */
	public static final void drawSpan(final Graphics graphics, final byte[] glyphs, final int start, final int end, int x, int y, final int align, final int font, final int clip) {
		if ((align & 3) != 0) {
			x += shiftForAlign(align & 3, measureSpan(glyphs, start, end));
		}
		if (align > 3) {
			y += shiftForAlign(align >>> 2, glyphHeight);
		}
		for (int i = start; i < end; i++) {
			x += 1 - spacing + drawGlyph(graphics, glyphs[i], x, y, 0, font, clip);
		}
	}

	public static final void drawSpanSimple(final Graphics graphics, final byte[] glyphs, final int x, final int y, final int align, final int font, final int clip) {
		drawSpan(graphics, glyphs, 0, glyphs.length, x, y, align, font, clip);
	}

	/**
	 * Mode 0 shifts by 31 and gives 0 for any non-negative size; mode 2 shifts by 0 and returns
	 * -size, putting the right or bottom edge on the coordinate.
	 */
	public static final int shiftForAlign(final int mode, final int size) {
		// For example, mode = 1 with size 20 gives -10, which centres the glyph on x.
		return -(size >>> shiftTable[mode]);
	}

	/**
	 * Resource names are passed without the leading slash, which is added here.
	 */
	public static final DataInputStream openResource(final String s) {
		return new DataInputStream(MainMidlet.midlet.getClass().getResourceAsStream("/" + s));
	}

	public static final byte[] readBytes(final DataInputStream dataInputStream, final int length) throws Exception {
		final byte[] b = new byte[length];
		dataInputStream.read(b);
		return b;
	}

	/**
	 * Reads count big-endian shorts in order.
	 */
	public static final short[] readShorts(final DataInputStream dataInputStream, final int count) throws Exception {
		final short[] array = new short[count];
		for (int i = 0; i < count; i++) {
			array[i] = dataInputStream.readShort();
		}
		return array;
	}

	/**
	 * Intersects the rectangle (x, y, w, h) with clip rectangle clip and returns left, top, right
	 * and bottom; for clip 4 and a glyph at x 10 with width 6 the result spans x 12 to 16.
	 */
	public static final int[] makeClip(final int clip, final int x, final int y, final int w, final int h) {
		return new int[] {Math.max(clipRects[clip], x), Math.max(clipRects[clip + 1], y), Math.min(clipRects[clip + 2], x + w), Math.min(clipRects[clip + 3], y + h)};
	}

	/**
	 * Empty when the intersection has no width or no height left.
	 */
	public static final boolean isEmptyClip(final int[] rect) {
		return rect[0] >= rect[2] || rect[1] >= rect[3];
	}

	/**
	 * Converts the corner form of a clipRects entry into the x, y, width and height that setClip
	 * takes.
	 */
	public static final void setClipIndex(final Graphics graphics, final int clip) {
		graphics.setClip(clipRects[clip], clipRects[clip + 1], clipRects[clip + 2] - clipRects[clip], clipRects[clip + 3] - clipRects[clip + 1]);
	}

	public static final void setClipRect(final Graphics graphics, final int[] rect) {
		graphics.setClip(rect[0], rect[1], rect[2] - rect[0], rect[3] - rect[1]);
	}

	public static final void resetClip(final Graphics graphics) {
		graphics.setClip(0, 0, 128, 172);
	}

	public void run() {
	}

	/**
	 * Keys only set state; each screen acts on it during its next frame rather than drawing from
	 * the key handler.
	 */
	protected void keyPressed(final int keyCode) {
		final int action = mapKeyCode(keyCode);
		switch (screenState) {
		case 8:
			// Menu keys are ignored while a label slide is still running.
			if (menuIndex != lastIndex) {
				return;
			}
			if (action == LEFT) {
				menuMoveSteps++;
				menuDirection = 1;
				// LEFT wraps from the first entry to menuMax and RIGHT from menuMax back to 0,
				// each starting a slide.
				if (menuIndex > 0) {
					menuIndex--;
				} else {
					menuIndex = menuMax;
				}
				playSoundEffect(1, false);
				break;
			}
			if (action == RIGHT) {
				menuMoveSteps++;
				menuDirection = -1;
				if (menuIndex < menuMax) {
					menuIndex++;
				} else {
					menuIndex = 0;
				}
				playSoundEffect(1, false);
				break;
			}
			// Only FIRE or the 993 soft key picks an entry; other keys do nothing here.
			if (action != FIRE && action != 993) {
				break;
			}
			// A selection is ignored while the menu itself is already the pending next state.
			if (nextState == screenState) {
				return;
			}
			// Text ids start at 96 or 97 (menuBase), so this maps the chosen entry to screen
			// states 9.. onward. With menuBase 96, item 0 gives state 9 (continue).
			nextState = menuBase - 96 + 9 + menuIndex;
			playSoundEffect(2, false);
			break;
		case 10:
			// The action goes to the scene or race handler by stage parity before the cheat
			// sequence is checked.
			if ((gameMode & 1) == 0) {
				handleSceneKey(action);
			} else {
				handleGameKey(action);
			}
			// Cheat matching compares raw key codes, not actions; a full match sets sub-state 98,
			// which the next frame handles as finishing the stage.
			if (keyCode == CHEAT_CODE[cheatIndex]) {
				cheatIndex++;
				if (cheatIndex == CHEAT_CODE.length) {
					cheatIndex = 0;
					gameSubState = 98;
				}
				break;
			}
			cheatIndex = 0;
			break;
		case 11:
			// Options keys wait until the highlight change has been drawn (optionIndex equal to
			// lastOptionIndex) and are locked for the frame after a full redraw.
			if (optionIndex == lastOptionIndex && !skipKeys) {
				// UP and DOWN wrap between the two options.
				if (action == UP) {
					if (optionIndex > 0) {
						optionIndex--;
					} else {
						optionIndex = 1;
					}
					redrawPending = true;
					break;
				}
				if (action == DOWN) {
					if (optionIndex < 1) {
						optionIndex++;
					} else {
						optionIndex = 0;
					}
					redrawPending = true;
					break;
				}
				if (action != FIRE && action != 993) {
					// 994 returns to the menu, writing the settings record only if something
					// changed.
					if (action == 994) {
						if (settingsChanged) {
							saveSettings();
						}
						nextState = 8;
					}
					break;
				}
				// Select toggles the highlighted setting; skipKeys makes the next draw repaint the
				// item's label and value as well as its outline.
				if (optionIndex == 0) {
					musicEnabled = !musicEnabled;
				} else if (optionIndex == 1) {
					vibrateEnabled = !vibrateEnabled;
				}
				settingsChanged = true;
				redrawPending = true;
				skipKeys = true;
				break;
			}
			return;
		case 12:
			// UP and DOWN set a scroll direction and scrollFlag makes updatePanelScroll step at
			// once; keyReleased clears verticalDir, which stops the scrolling.
			if (action == UP) {
				scrollFlag = true;
				verticalDir = -1;
				break;
			}
			if (action == DOWN) {
				scrollFlag = true;
				verticalDir = 1;
				break;
			}
			if (action == 994) {
				nextState = 8;
			}
			break;
		case 13:
			if (action == 994) {
				nextState = 8;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Any key release stops movement and steering input, whichever key was let go.
	 */
	protected void keyReleased(final int keyCode) {
		if ((gameMode & 1) == 0) {
			clearSteerInput();
		} else {
			releaseSteer();
		}
	}

	/**
	 * Maps raw key codes to the game actions UP/DOWN, LEFT/RIGHT and FIRE, 991/992 for the
	 * diagonal digits 1 and 3, 993/994 for the two soft keys (raw -1 and -4). Other keys fall back
	 * to the platform game action.
	 */
	public static final int mapKeyCode(final int keyCode) {
		if (keyCode == -1) {
			return 993;
		}
		if (keyCode == -4) {
			return 994;
		}
		if (keyCode == KEY_NUM1) {
			return 991;
		}
		if (keyCode == KEY_NUM2) {
			return UP;
		}
		if (keyCode == KEY_NUM3) {
			return 992;
		}
		if (keyCode == KEY_NUM4) {
			return LEFT;
		}
		if (keyCode == KEY_NUM5) {
			return FIRE;
		}
		if (keyCode == KEY_NUM6) {
			return RIGHT;
		}
		if (keyCode == KEY_NUM8) {
			return DOWN;
		}
		return instance.getGameAction(keyCode);
	}

	public static int randomRange(final int min, final int max) {
		// Uniform-ish integer in [min, max] inclusive. The mask drops the sign bit so the modulo
		// stays non-negative.
		return min + (random.nextInt() & Integer.MAX_VALUE) % (max - min + 1);
	}

	/**
	 * Reads the sprite tables from "c1" (first, loaded by scene stages) or "c2" (race stages): a
	 * sub-frame count with five byte arrays, a frame count with frameStart, then a part count with
	 * three short arrays. On failure only a message is printed and tables already read stay in
	 * place.
	 */
	public static final void loadFrameData(final boolean first) {
		try {
			final DataInputStream dis = first ? openResource("c1") : openResource("c2");
			final short subs = dis.readShort();
			System.out.println(subs + " subs requested.");
			frameImageIndex = readBytes(dis, subs);
			frameOffsetsX = readBytes(dis, subs);
			frameOffsetsY = readBytes(dis, subs);
			frameWidths = readBytes(dis, subs);
			frameHeights = readBytes(dis, subs);
			final short frames = dis.readShort();
			System.out.println(frames + " frames requested.");
			frameStart = readShorts(dis, frames);
			final short parts = dis.readShort();
			System.out.println(parts + " parts requested.");
			partIndex = readShorts(dis, parts);
			partOffsetX = readShorts(dis, parts);
			partOffsetY = readShorts(dis, parts);
			dis.close();
		} catch (Exception ex) {
			System.out.println("FRAMES `ERRORS");
		}
	}

	/**
	 * Clips to the sub-frame's size at (x, y) and draws its image shifted so only that sub-frame
	 * shows there.
	 */
	public static final void drawSubFrame(final Graphics graphics, final int sub, final int x, final int y, final int unused) {
		graphics.setClip(x, y, frameWidths[sub], frameHeights[sub]);
		graphics.drawImage(frameImages[frameImageIndex[sub]], x - frameOffsetsX[sub], y - frameOffsetsY[sub], 0);
	}

	/**
	 * Each part resets the clip to clip rectangle clip and then narrows it to the part, so no part
	 * draws outside that rectangle; parts wholly clipped away are skipped.
	 */
	public static final void drawSpriteStrip(final Graphics graphics, final int frame, final int x, final int y, final int clip) {
		short part;
		for (int i = frameStart[frame]; (part = partIndex[i]) >= 0; i++) {
			setClipIndex(graphics, clip);
			final int px = x + partOffsetX[i];
			final int py = y + partOffsetY[i];
			graphics.clipRect(px, py, frameWidths[part], frameHeights[part]);
			if (graphics.getClipHeight() > 0 && graphics.getClipWidth() > 0) {
				if (frameImages[frameImageIndex[part]] == null) {
					System.out.println("img " + frameImageIndex[part] + " " + frame);
				}
				graphics.drawImage(frameImages[frameImageIndex[part]], px - frameOffsetsX[part], py - frameOffsetsY[part], Graphics.TOP | Graphics.LEFT);
			}
		}
	}

	/**
	 * Integer square root by twelve Newton steps from (n + 1) / 2; for 144 the guesses run 72, 37,
	 * 20, 13, 12 and then stay at 12.
	 */
	public static int fixedSqrt(final int n) {
		if (n == 0) {
			return 0;
		}
		int root = n + 1 >> 1;
		for (int i = 0; i < 12; i++) {
			root = root + n / root >> 1;
		}
		return root;
	}

	/**
	 * Angle and result are 16.16 fixed point. The angle is folded into its first quarter by
	 * mirroring above 102943, shifting down by 205887 with a negated result, or mirroring against
	 * 411774 with a negated result; then angle × (1 − c1·a² + c2·a⁴) is evaluated.
	 */
	public static int fixedSin(int angle) {
		int sign = 1;
		if (angle > 102943 && angle <= 205887) {
			angle = 205887 - angle;
		} else if (angle > 205887 && angle <= 308830) {
			angle -= 205887;
			sign = -1;
		} else if (angle > 308830) {
			angle = 411774 - angle;
			sign = -1;
		}
		final int square = fixedMul(angle, angle);
		int poly = fixedMul(fixedMul(498, square) - 10882, square) + 65536;
		poly += 32;
		// At the quarter point 102943 the result is about 65576, just above 1.0.
		return sign * fixedMul(poly, angle);
	}

	/**
	 * 16.16 multiply through a long product so the intermediate cannot overflow; fixedMul(131072,
	 * 196608) is 2.0 × 3.0 = 393216.
	 */
	public static int fixedMul(final int a, final int b) {
		return (int) ((long) a * b >> 16);
	}

	/**
	 * Wraps text id index to the current panelWidth and, as a side effect, sets scrollMax from
	 * visibleLines and resets scrollOffset, so both must be set before calling.
	 */
	public static final byte[][] wrapText(final int index) {
		return splitLines(textOffsets[index], textOffsets[index + 1]);
	}

	// -2 marks a line break, -1 a space where the text may wrap
	public static final byte[][] splitLines(final short start, final short end) {
		// Two pixels of the panel width are kept free.
		final int maxWidth = panelWidth - 2;
		// Row capacity: one row per five glyphs plus 100 spare rows.
		final byte[][] lines = new byte[(end - start) / 5 + 100][];
		short lineStart = start;
		short lastSpace = start;
		short pos = start;
		short count = 0;
		for (; pos < end; pos++) {
			if (textData[pos] == -2) {
				// At a forced break, a row that is too wide is split once at the last space,
				// giving two rows.
				if (measureSpan(textData, lineStart, pos) > maxWidth) {
					lines[count++] = copyText(lineStart, lastSpace - lineStart);
					lines[count++] = copyText(lastSpace + 1, pos - (lastSpace + 1));
				} else {
					lines[count++] = copyText(lineStart, pos - lineStart);
				}
				lineStart = (short) (pos + 1);
				lastSpace = (short) (pos + 1);
			} else if (textData[pos] == -1) {
				// At a space, if the text since the row start no longer fits, the row ends at the
				// previous space and the next row begins after it.
				if (measureSpan(textData, lineStart, pos) > maxWidth) {
					lines[count++] = copyText(lineStart, lastSpace - lineStart);
					lineStart = (short) (lastSpace + 1);
				}
				lastSpace = pos;
			}
		}
		// The tail after the last break is handled like a break.
		if (measureSpan(textData, lineStart, pos) > maxWidth) {
			lines[count++] = copyText(lineStart, lastSpace - lineStart);
			lines[count++] = copyText(lastSpace + 1, pos - (lastSpace + 1));
		} else {
			lines[count++] = copyText(lineStart, pos - lineStart);
		}
		final byte[][] trimmed = new byte[count][];
		System.arraycopy(lines, 0, trimmed, 0, count);
		// With 20 rows and 15 visible, scrollMax becomes 5.
		scrollMax = count <= visibleLines ? 0 : count - visibleLines;
		scrollOffset = 0;
		return trimmed;
	}

	public static final byte[] copyText(final int offset, final int length) {
		final byte[] dest = new byte[length];
		System.arraycopy(textData, offset, dest, 0, length);
		return dest;
	}

	/**
	 * Writes the two digit pairs right to left around glyph 14; 75 seconds gives 0, 1, 14, 1, 5.
	 */
	public static final void formatTime(final int time) {
		final int minutes = time / 60;
		final int seconds = time % 60;
		int pos = 4;
		if (seconds > 9) {
			timeDigits[pos--] = (byte) (seconds % 10);
			timeDigits[pos--] = (byte) (seconds / 10);
		} else {
			timeDigits[pos--] = (byte) seconds;
			timeDigits[pos--] = 0;
		}
		timeDigits[pos--] = 14;
		if (minutes > 9) {
			timeDigits[pos--] = (byte) (minutes % 10);
			timeDigits[pos] = (byte) (minutes / 10);
		} else {
			timeDigits[pos--] = (byte) minutes;
			timeDigits[pos] = 0;
		}
	}

	/**
	 * Splits value into tens and units with glyph 10 between them; 47 gives 4, 10, 7.
	 */
	public static final void formatDistance(final int value) {
		digitBuffer[0] = (byte) (value / 10);
		digitBuffer[1] = 10;
		digitBuffer[2] = (byte) (value % 10);
	}

	/**
	 * Script resource layout: a count byte, a table of count short offsets, then the data. Returns
	 * the bytes of entry script, or an empty array if reading fails.
	 */
	public static final byte[] loadDialogScript(final int script) {
		final DataInputStream dis = openResource("sp");
		final int offset = script << 1;
		try {
			// The table holds one more short than there are scripts, because an entry's end is
			// read as the next entry's start.
			final int tableSize = dis.readByte() << 1;
			if (offset > 0) {
				dis.skip(offset);
			}
			final short from = dis.readShort();
			final short to = dis.readShort();
			// Skips the rest of the table so the stream sits at the start of the data; for entry 0
			// no further skip is made, so its data is read from there.
			dis.skip(tableSize - offset - 4);
			if (offset > 0) {
				dis.skip(from);
			}
			final byte[] bytes = readBytes(dis, to - from);
			dis.close();
			return bytes;
		} catch (Exception ex) {
			ex.printStackTrace();
			return new byte[0];
		}
	}

	/**
	 * Reads race settings from "cd": three length-prefixed byte tables, then fixed-size tables
	 * indexed by index, which is (stage - 1) / 2 with stage 15 read as 13, so stage 1 gives 0 and
	 * stage 15 gives 6. Each read skips to its entry and then past the rest of its table.
	 */
	public static final void loadCarData() {
		final DataInputStream dis = openResource("cd");
		final int index = (gameMode == 15 ? gameMode - 2 : gameMode) - 1 >> 1;
		try {
			stageLevels = readBytes(dis, dis.readByte());
			carHeights = readBytes(dis, dis.readByte());
			carModels = readBytes(dis, dis.readByte());
			dis.skip(index);
			weatherType = dis.readByte();
			dis.skip(7 - index - 1);
			dis.skip(index);
			final byte trafficSet = dis.readByte();
			dis.skip(7 - index - 1);
			// The roadside frame and the five half widths are picked by the traffic set number
			// read above, not by the stage index.
			dis.skip(trafficSet);
			roadsideFrame = dis.readByte();
			dis.skip(5 - trafficSet - 1);
			dis.skip(trafficSet * 5);
			roadsideHalfWidths = new byte[5];
			dis.read(roadsideHalfWidths);
			dis.skip(25 - trafficSet * 5 - 5);
			dis.skip(index << 2);
			skyColor = dis.readInt();
			// After sky entry index is read, skipping 24 bytes (six ints) lands on the same index
			// in the next seven-int table, which gives roadColor.
			dis.skip(24L);
			roadColor = dis.readInt();
			dis.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Reads the stage's tables from "wl" and then its images from the packs "p1" and "p2"; stage
	 * 15 is read as 13, and each table is walked by skipping to this stage's entry and then past
	 * the rest.
	 */
	public static final void loadLevelAssets() {
		final DataInputStream dis = openResource("wl");
		final int level = gameMode == 15 ? gameMode - 2 : gameMode;
		final int index = level - 1 >> 1;
		try {
			final byte blockSize = dis.readByte();
			// Odd stages look up a variant in a 7-byte table; in every case the stream steps past
			// the following data blocks.
			if ((level & 1) != 0) {
				dis.skip(index);
				final byte variant = dis.readByte();
				dis.skip(7 - index - 1);
				if ((gameMode & 1) != 0 && variant > 0) {
					for (int i = 1; i < variant; i++) {
						dis.skip(blockSize);
					}
					dis.read(new byte[blockSize]);
					for (int i = variant + 1; i <= 2; i++) {
						dis.skip(blockSize);
					}
				} else {
					dis.skip(blockSize << 1);
				}
			} else {
				dis.skip(7L);
				dis.skip(blockSize << 1);
			}
			dis.skip(level);
			final byte imageStart = dis.readByte();
			final byte imageEnd = dis.readByte();
			byte imageNext;
			if (level != 14) {
				dis.skip(15 - gameMode - 2);
				imageNext = dis.readByte();
			} else {
				imageNext = imageEnd;
			}
			dis.skip(imageStart);
			final byte[] imageList = readBytes(dis, imageEnd - imageStart);
			dis.skip(imageNext - imageEnd);
			byte hasSky = 0;
			if ((gameMode & 1) == 0) {
				final int half = gameMode >> 1;
				dis.skip(half);
				hasSky = dis.readByte();
				dis.skip(8 - half - 1);
			} else {
				dis.skip(8L);
			}
			if ((level & 1) == 0) {
				altLoseScript = new byte[dis.readByte()];
				dis.read(altLoseScript);
			} else {
				dis.skip(dis.readByte());
			}
			// Script offsets come in pairs per stage: the win script runs from this stage's first
			// offset to its second, and the lose script from there to the next stage's first
			// offset.
			final int offset = level << 1;
			if (offset > 0) {
				dis.skip(offset);
			}
			final byte script0 = dis.readByte();
			final byte script1 = dis.readByte();
			final byte script2 = dis.readByte();
			dis.skip(31 - offset - 3);
			if (offset > 0) {
				dis.skip(script0);
			}
			winScript = readBytes(dis, script1 - script0);
			loseScript = readBytes(dis, script2 - script1);
			dis.close();
			// Image k of "p1" lands in frameImages[k], so imageList must be ascending; images that
			// are not listed are stepped over by their packed sizes.
			frameImages = new Image[25];
			final DataInputStream pack = openResource("p1");
			final int[] offsets = readOffsets(pack);
			int k = 0;
			for (int l = 0; l < imageList.length; l++) {
				for (; k < imageList[l]; k++) {
					pack.skip(offsets[k + 1] - offsets[k]);
				}
				System.out.print(imageList[l] + " ");
				frameImages[k] = readImage(pack, offsets[k], offsets[k + 1]);
				k++;
			}
			pack.close();
			final DataInputStream pack2 = openResource("p2");
			final int[] offsets2 = readOffsets(pack2);
			// Scene stages take image 0 of "p2" into slot 21 (the bottom strip drawn by
			// drawSceneFrame) and, when the stage's flag is set, image 1 into slot 10; races take
			// images 2 and 3 into slot 16 (drawn by drawHud) and slot 10 (drawn by drawSky).
			if ((level & 1) == 0) {
				frameImages[21] = readImage(pack2, offsets2[0], offsets2[1]);
				if (hasSky > 0) {
					frameImages[10] = readImage(pack2, offsets2[1], offsets2[2]);
				}
			} else {
				int i = 2;
				pack2.skip(offsets2[i] - offsets2[0]);
				frameImages[16] = readImage(pack2, offsets2[i], offsets2[i + 1]);
				i++;
				frameImages[10] = readImage(pack2, offsets2[i], offsets2[i + 1]);
			}
			pack2.close();
		} catch (Exception ex) {
			System.out.println("LOAD COMMON DATA ERROR");
		}
	}

	/**
	 * Reads a pack header: an ignored int, a count and count + 1 offsets, so image i spans
	 * offsets[i] to offsets[i + 1]; the images are then read in order from the stream's position.
	 */
	public static final int[] readOffsets(final DataInputStream dataInputStream) throws IOException {
		dataInputStream.readInt();
		final int count = dataInputStream.readUnsignedShort();
		final int[] offsets = new int[count + 1];
		for (int i = 0; i <= count; i++) {
			offsets[i] = dataInputStream.readInt();
		}
		return offsets;
	}

	/**
	 * Reads scene data from d: 28 bytes of character frame bases (7 per character), an optional
	 * level table chosen by table, then this mode's enemy damage and enemy list.
	 */
	public static final void loadSceneData(final int table) {
		try {
			final DataInputStream dis = openResource("d");
			charFrameBases = readBytes(dis, 28);
			// The level tables take 124 bytes: 50 shorts for table 1, then 12 shorts for table 2.
			if (table == 1) {
				levelData = new int[50];
				for (int i = 0; i < 50; i++) {
					levelData[i] = dis.readShort();
				}
				dis.skip(24L);
			} else if (table == 2) {
				dis.skip(100L);
				levelData = new int[12];
				for (int i = 0; i < 12; i++) {
					levelData[i] = dis.readShort();
				}
			} else {
				dis.skip(124L);
			}
			final int half = gameMode >> 1;
			dis.skip(half);
			final byte damageStart = dis.readByte();
			final byte damageEnd = dis.readByte();
			enemyDamage = new byte[damageEnd - damageStart];
			byte damageNext;
			// Damage ranges come from an 8-entry table indexed by stage / 2; for the last entry
			// (stage 14) nothing is left to skip after its data.
			if (half == 7) {
				damageNext = damageEnd;
			} else {
				dis.skip(8 - half - 2);
				damageNext = dis.readByte();
			}
			dis.skip(damageStart);
			if (enemyDamage.length > 0) {
				dis.read(enemyDamage);
			}
			dis.skip(damageNext - damageEnd);
			dis.skip(half);
			final byte enemyStart = dis.readByte();
			// Enemies are (x, frame base) short pairs, so the byte length is divided by 4
			// overall; here it is shifted by 1 as a byte-to-short count.
			enemyList = new short[dis.readByte() - enemyStart >> 1];
			if (enemyList.length > 0) {
				dis.skip(8 - half - 2 + 1 + enemyStart);
				for (int j = 0; j < enemyList.length; j++) {
					enemyList[j] = dis.readShort();
				}
			}
			dis.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Reads up to length bytes of a resource with one read call; the caller passes 747 for
	 * "/f0.png".
	 */
	public static final byte[] readResourceBytes(final String name, final int length) {
		final InputStream resourceAsStream = MainMidlet.midlet.getClass().getResourceAsStream(name);
		final byte[] b = new byte[length];
		try {
			resourceAsStream.read(b);
			resourceAsStream.close();
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		return b;
	}

	/**
	 * Returns how many bytes have been read from a stream whose mark is at 0: the rise in
	 * available() after reset() is the position, and skipping it again restores the stream. With
	 * 100 bytes and 33 read, available goes from 67 to 100, so 33 is returned.
	 */
	public static final int streamPosition(final InputStream inputStream) {
		try {
			final int available = inputStream.available();
			inputStream.reset();
			final int n = inputStream.available() - available;
			inputStream.skip(n);
			return n;
		} catch (IOException ex) {
			return -1;
		}
	}

	// overwrites the PLTE chunk of a PNG and recomputes its CRC
	public static final void patchChunk(final byte[] png, final byte[] palette) {
		final ByteArrayInputStream bis = new ByteArrayInputStream(png);
		final DataInputStream dataInputStream = new DataInputStream(bis);
		try {
			// Skips the 8-byte signature; each chunk then holds a length, a type, the data and a
			// 4-byte CRC.
			dataInputStream.skip(8L);
			int length = dataInputStream.readInt();
			// Reads chunk types until the one that equals the constant; the stream then sits at
			// that chunk's data.
			while (dataInputStream.readInt() != 1347179589) {
				// Skips the data and CRC of a chunk that is not PLTE.
				dataInputStream.skip(length + 4);
				length = dataInputStream.readInt();
			}
			// Only whole three-byte entries are copied, as many as both the chunk and the new data
			// hold.
			final int min = Math.min(length / 3, palette.length / 3);
			System.arraycopy(palette, 0, png, streamPosition(bis), min * 3);
			final int dataStart = streamPosition(bis);
			// The CRC covers type and data, so it starts 4 bytes before the data, and it is
			// written big-endian right after the data.
			final int crc = crc32(png, dataStart - 4, length + 4);
			int pos = dataStart + length;
			png[pos++] = (byte) (crc >>> 24 & 0xFF);
			png[pos++] = (byte) (crc >>> 16 & 0xFF);
			png[pos++] = (byte) (crc >>> 8 & 0xFF);
			png[pos] = (byte) (crc >>> 0 & 0xFF);
		} catch (IOException ex) {
		}
	}

	/**
	 * One table step: index by the low byte of crc XOR b and combine with the remaining bits
	 * shifted down.
	 */
	public static final int crcStep(final int crc, final int b) {
		return crcTable[(crc ^ b) & 0xFF] ^ crc >>> 8;
	}

	public static final int crc32(final byte[] data, final int offset, final int length) {
		// Starts from all one bits, as standard CRC-32 does.
		int crc = -1;
		try {
			for (int i = offset; i < offset + length; i++) {
				crc = crcStep(crc, data[i]);
			}
			// The final XOR of standard CRC-32.
			crc = ~crc;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return crc;
	}

	/**
	 * Writes up to 3 decimal digits right-aligned. digitPos is left at the first digit used, so
	 * callers draw digitBuffer[digitPos..3). Values of 1000 and above keep only their low three
	 * digits.
	 */
	public static final void setDigits(int value) {
		digitCount = 3;
		// For 42, indexes 1 and 2 hold 4 and 2 and digitPos is 1; for 0 a single 0 is written at
		// index 2.
		for (int i = 2; i >= 0; i--) {
			digitBuffer[i] = (byte) (value % 10);
			digitPos = i;
			value /= 10;
			if (value <= 0) {
				return;
			}
		}
	}

	/**
	 * Creates one player per slot; a slot whose player fails to load stays null. Each slot
	 * advances the loading bar twice. Alert types are set for slots 1, 2, 5, 6 and 8.
	 */
	public static final void loadSounds() {
		try {
			for (int i = 0; i < 10; i++) {
				final InputStream resourceAsStream = instance.getClass().getResourceAsStream("/" + i + ".mid");
				waitFrame();
				try {
					sounds[i] = Manager.createPlayer(resourceAsStream, "audio/midi");
				} catch (Exception ex) {
				}
				waitFrame();
			}
			alertTypes[1] = AlertType.ALARM;
			alertTypes[2] = AlertType.WARNING;
			alertTypes[5] = AlertType.INFO;
			alertTypes[6] = AlertType.INFO;
			alertTypes[8] = AlertType.ERROR;
		} catch (Exception ex2) {
			System.out.println("LOAD SOUND ERROR");
		}
	}

	/**
	 * With music on, slots 0, 3, 4 and 9 restart their player from the start (stop, then start);
	 * any other slot plays its alert sound, first stopping the last player if it was one of those
	 * four. Vibration for 100 ms depends separately on vibrateEnabled and the argument.
	 */
	public static final void playSoundEffect(final int sound, final boolean vibrate) {
		if (musicEnabled) {
			if (sound != 0 && sound != 3 && sound != 4 && sound != 9) {
				if (lastSoundIndex == 0 || lastSoundIndex == 3 || lastSoundIndex == 4 || lastSoundIndex == 9) {
					try {
						sounds[lastSoundIndex].stop();
					} catch (Exception ex) {
					}
				}
				alertTypes[sound].playSound(MainMidlet.display);
			} else {
				try {
					sounds[sound].stop();
					sounds[sound].start();
					lastSoundIndex = sound;
					Thread.yield();
				} catch (Exception ex) {
				}
			}
		}
		if (vibrateEnabled && vibrate) {
			try {
				Display.getDisplay(MainMidlet.midlet).vibrate(100);
			} catch (Exception ex3) {
				ex3.printStackTrace();
			}
		}
	}

	/**
	 * Picks the label list: five entries from id 97 when nothing can be resumed, six from id 96
	 * otherwise.
	 */
	public static final void prepareMenu() {
		if (logoImage == null) {
			loadLogo(false);
		}
		if (!paused && !leftAtIntro && !saveExists) {
			menuMax = 4;
			menuBase = 97;
		} else {
			menuMax = 5;
			menuBase = 96;
		}
		lastIndex = menuIndex;
	}

	/**
	 * The logo and divider lines are drawn only on a full redraw; every frame clears the label
	 * strip and draws either the resting label with both arrows or one step of a slide.
	 */
	public static final void drawMenuBar(final Graphics graphics) {
		if (redrawAll) {
			resetClip(graphics);
			graphics.drawImage(logoImage, 0, 0, 0);
			graphics.setColor(5328976);
			graphics.drawLine(0, 165, 128, 165);
			graphics.drawLine(0, 163, 128, 163);
			graphics.drawLine(0, 149, 128, 149);
			graphics.drawLine(0, 147, 128, 147);
			redrawAll = false;
		}
		resetClip(graphics);
		graphics.setColor(0);
		graphics.fillRect(12, 152, 103, 9);
		if (menuMoveSteps > 0) {
			// During a slide the old label moves menuMoveSteps × 102 / 10 pixels and the new one
			// follows 102 pixels behind; at step 5 with direction 1 they sit at x 115 and 13,
			// clipped to the label strip (clip 4).
			drawText(graphics, lastIndex + menuBase, 64 + menuDirection * menuMoveSteps * 102 / 10, 161, 9, 0, 4);
			drawText(graphics, menuIndex + menuBase, 64 + menuDirection * menuMoveSteps * 102 / 10 - menuDirection * 102, 161, 9, 0, 4);
			int leftSrc;
			int rightSrc;
			// arrowImage holds four 7-pixel cells; a slide shows the cells at 14 and 7 or at 0 and
			// 21 by direction, while the resting menu shows cells 0 and 7.
			if (menuDirection == -1) {
				leftSrc = 14;
				rightSrc = 7;
			} else {
				leftSrc = 0;
				rightSrc = 21;
			}
			graphics.setClip(3, 151, 7, 11);
			graphics.drawImage(arrowImage, 3 - leftSrc, 151, 0);
			graphics.setClip(117, 151, 7, 11);
			graphics.drawImage(arrowImage, 117 - rightSrc, 151, 0);
			menuMoveSteps++;
			// Once the count reaches 10 the slide ends and the new label becomes the resting one.
			if (menuMoveSteps >= 10) {
				menuMoveSteps = 0;
				lastIndex = menuIndex;
			}
		} else {
			graphics.setClip(3, 151, 7, 11);
			graphics.drawImage(arrowImage, 3, 151, 0);
			graphics.setClip(117, 151, 7, 11);
			graphics.drawImage(arrowImage, 110, 151, 0);
			drawText(graphics, menuIndex + menuBase, 64, 161, 9, 0, 0);
		}
	}

	/**
	 * A text id of 0 or less leaves that side empty; the left label is left-aligned at x 3 and the
	 * right one right-aligned at x 124.
	 */
	public static final void drawBottomBar(final Graphics graphics, final int left, final int right) {
		resetClip(graphics);
		graphics.setColor(5592405);
		graphics.fillRect(0, 161, 128, 11);
		if (left > 0) {
			drawText(graphics, left, 3, 162, 0, 0, 0);
		}
		if (right > 0) {
			drawText(graphics, right, 124, 162, 2, 0, 0);
		}
	}

	public static final void drawTitleBar(final Graphics graphics, final int title) {
		resetClip(graphics);
		graphics.setColor(5592405);
		graphics.fillRect(0, 0, 128, 11);
		drawText(graphics, title, 64, 1, 1, 0, 0);
	}

	public static final void drawScreenBackground(final Graphics graphics, final int color) {
		resetClip(graphics);
		graphics.setColor(color);
		graphics.fillRect(0, 0, 128, 172);
		graphics.setColor(0);
		graphics.drawLine(0, 11, 128, 11);
		graphics.drawLine(0, 160, 128, 160);
	}

	/**
	 * Drawn only on a full redraw: ids 133, 132 and 131 stacked upward from y 68 with their
	 * bottoms aligned (align 9), then 102 to 104 and 105 to 107 downward from y 73 and y 104.
	 */
	public static final void drawAbout(final Graphics graphics) {
		if (redrawAll) {
			drawScreenBackground(graphics, 3816152);
			drawTitleBar(graphics, 100);
			drawBottomBar(graphics, 0, 112);
			int y = 68;
			System.out.println(y);
			for (int i = 0; i < 3; i++) {
				drawText(graphics, 133 - i, 64, y, 9, 0, 0);
				y -= 9;
			}
			int y2 = 73;
			System.out.println(y2);
			for (int i = 0; i < 3; i++) {
				drawText(graphics, 102 + i, 64, y2, 1, 0, 0);
				y2 += 9;
			}
			int y3 = 104;
			System.out.println(y3);
			for (int i = 0; i < 3; i++) {
				drawText(graphics, 105 + i, 64, y3, 1, 0, 0);
				y3 += 9;
			}
			redrawAll = false;
		}
	}

	/**
	 * A full redraw paints both items with skipKeys set, so drawOptionItem also fills labels and
	 * values; later frames only move the outline from lastOptionIndex to optionIndex. skipKeys is
	 * cleared at the end so keys work again on the next frame.
	 */
	public static final void drawOptions(final Graphics graphics) {
		if (redrawAll) {
			drawScreenBackground(graphics, 3816152);
			drawTitleBar(graphics, 98);
			drawBottomBar(graphics, 114, 112);
			skipKeys = true;
			drawOptionItem(graphics, 0, optionIndex == 0);
			drawOptionItem(graphics, 1, optionIndex == 1);
			redrawAll = false;
		} else if (redrawPending) {
			if (!skipKeys) {
				drawOptionItem(graphics, lastOptionIndex, false);
			}
			drawOptionItem(graphics, optionIndex, true);
			redrawPending = false;
			lastOptionIndex = optionIndex;
		}
		skipKeys = false;
	}

	/**
	 * The value text is id 109 when the setting is on and 110 when off; the outline is black for
	 * the selected item and the background colour otherwise, which erases an old highlight.
	 */
	public static final void drawOptionItem(final Graphics graphics, final int index, final boolean selected) {
		int color;
		if (selected) {
			color = 0;
		} else {
			color = 3816152;
		}
		int y;
		int label;
		int value;
		if (index == 0) {
			y = 77;
			label = 108;
			value = 109;
			if (!musicEnabled) {
				value++;
			}
		} else {
			y = 95;
			label = 111;
			value = 109;
			if (!vibrateEnabled) {
				value++;
			}
		}
		if (skipKeys) {
			resetClip(graphics);
			graphics.setColor(3816152);
			graphics.fillRoundRect(5, y - 2, 119, 14, 6, 6);
			drawText(graphics, label, 8, y, 0, 0, 0);
			drawText(graphics, value, 119, y, 2, 0, 0);
		}
		resetClip(graphics);
		graphics.setColor(color);
		graphics.drawRoundRect(5, y - 2, 118, 13, 6, 6);
	}

	/**
	 * Sets the text panel screen's layout before wrapping text 0, because wrapText reads
	 * panelWidth and visibleLines; the panel and scroll-bar images are created only if missing.
	 */
	public static final void loadPanels() {
		panelX = 5;
		panelY = 19;
		panelWidth = 110;
		panelHeight = 135;
		visibleLines = 15;
		scrollBarHeight = 25;
		panelColor = 3500460;
		borderColor = 0;
		scrollBarColor = 2237069;
		fontIndex = 0;
		showScrollBar = true;
		showBorder = true;
		cornerRadius = 0;
		textLines = wrapText(0);
		skipKeys = true;
		if (panelImage == null) {
			panelImage = Image.createImage(panelWidth, panelHeight);
			panelGraphics = panelImage.getGraphics();
		}
		if (scrollBarImage == null) {
			scrollBarImage = Image.createImage(7, panelHeight);
			drawScrollBar(scrollBarImage.getGraphics());
		}
	}

	/**
	 * Scrolling and the panel image are updated first, so the panel drawn below shows the latest
	 * step.
	 */
	public static final void drawPanelScreen(final Graphics graphics) {
		updatePanelScroll();
		renderPanel();
		if (redrawAll) {
			drawScreenBackground(graphics, 3816152);
			drawTitleBar(graphics, 99);
			drawBottomBar(graphics, 0, 112);
		}
		drawPanel(graphics);
		redrawAll = false;
		redrawPending = false;
	}

	/**
	 * Draws a box 20 pixels wider than text 117 (restart) or 118, centred on the screen, with the
	 * text in it.
	 */
	public static final void drawConfirmBox(final Graphics graphics, final boolean restart) {
		resetClip(graphics);
		int textId;
		if (restart) {
			textId = 117;
		} else {
			textId = 118;
		}
		final int half = (measureText(textId) >> 1) + 10;
		graphics.setColor(13858818);
		graphics.fillRoundRect(64 - half, 71, half << 1, 30, 6, 6);
		graphics.setColor(8014607);
		graphics.drawRoundRect(64 - half, 71, half << 1, 30, 6, 6);
		drawText(graphics, textId, 64, 86, 5, 0, 0);
	}

	/**
	 * The "logo" pack holds the splash image (0), the menu image (1), the arrow cells (2) and the
	 * scroll arrows (3). The first call reads image 0, later calls images 1 and 2; image 3 is read
	 * once, the first call skipping images 1 and 2 to reach it.
	 */
	public static final void loadLogo(final boolean first) {
		try {
			final DataInputStream dis = openResource("logo");
			dis.readInt();
			final int count = dis.readUnsignedShort();
			final int[] offsets = new int[count + 1];
			for (int i = 0; i <= count; i++) {
				offsets[i] = dis.readInt();
			}
			if (first) {
				logoImage = readImage(dis, offsets[0], offsets[1]);
			} else {
				dis.skip(offsets[1] - offsets[0]);
				logoImage = readImage(dis, offsets[1], offsets[2]);
				arrowImage = readImage(dis, offsets[2], offsets[3]);
			}
			if (scrollArrowImage == null) {
				if (first) {
					dis.skip(offsets[3] - offsets[1]);
				}
				scrollArrowImage = readImage(dis, offsets[3], offsets[4]);
			}
			dis.close();
		} catch (Exception ex) {
			System.out.println("LOGO Load");
		}
	}

	/**
	 * Clearing redrawPending after drawing releases the loading thread blocked in waitFrame; at
	 * progress 26 the menu is queued and sound 0 starts.
	 */
	public static final void drawLoading(final Graphics graphics) {
		if (redrawAll) {
			graphics.drawImage(logoImage, 0, 0, 0);
			graphics.setColor(11468544);
			graphics.drawRect(31, 147, 64, 10);
			redrawAll = false;
		}
		if (redrawPending) {
			resetClip(graphics);
			graphics.setColor(16768579);
			graphics.setClip(32, 148, 62, 8);
			// Width is progress × 64 / 25 inside a 62 × 8 clip, so from 25 on the fill covers the
			// whole inner box.
			graphics.fillRect(31, 147, loadProgress * 64 / 25, 10);
			if (loadProgress >= 26) {
				nextState = 8;
				playSoundEffect(0, false);
			}
			redrawPending = false;
		}
	}

	/**
	 * Reads to - from bytes from the stream's current position; from and to only give the length.
	 */
	public static final Image readImage(final DataInputStream dataInputStream, final int from, final int to) {
		byte[] bs = null;
		try {
			bs = new byte[to - from];
			dataInputStream.read(bs);
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		return Image.createImage(bs, 0, bs.length);
	}

	/**
	 * True when store name exists and its record 1 can be read; the store is then left open in
	 * recordStore.
	 */
	public static final boolean recordExists(final String name) {
		try {
			recordStore.closeRecordStore();
		} catch (Exception ex) {
		}
		try {
			recordStore = RecordStore.openRecordStore(name, false);
			new ByteArrayInputStream(recordStore.getRecord(1));
			return true;
		} catch (Exception ex) {
			return false;
		}
	}

	/**
	 * Closes any open store before deleting; a failed delete is printed.
	 */
	public static void deleteRecord(final String name) {
		try {
			recordStore.closeRecordStore();
			recordStore = null;
		} catch (Exception ex) {
		}
		try {
			RecordStore.deleteRecordStore(name);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		recordStore = null;
	}

	/**
	 * The save is a single record holding gameMode as an int, written by deleting and recreating
	 * the store.
	 */
	public static final void saveGame() {
		deleteRecord("SG");
		try {
			recordStore = RecordStore.openRecordStore("SG", true);
			final ByteArrayOutputStream bos = new ByteArrayOutputStream();
			new DataOutputStream(bos).writeInt(gameMode);
			final byte[] b = bos.toByteArray();
			recordStore.addRecord(b, 0, b.length);
			recordStore.closeRecordStore();
			recordStore = null;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads gameMode back from record 1 of "SG"; on failure gameMode keeps its value.
	 */
	public static final void loadGame() {
		try {
			recordStore.closeRecordStore();
			recordStore = null;
		} catch (Exception ex) {
		}
		try {
			recordStore = RecordStore.openRecordStore("SG", false);
			final ByteArrayInputStream bis = new ByteArrayInputStream(recordStore.getRecord(1));
			gameMode = new DataInputStream(bis).readInt();
			recordStore.closeRecordStore();
			recordStore = null;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Stores the music and vibration flags as two booleans in record 1 of "SS".
	 */
	public static final void saveSettings() {
		deleteRecord("SS");
		try {
			recordStore = RecordStore.openRecordStore("SS", true);
			final ByteArrayOutputStream bos = new ByteArrayOutputStream();
			final DataOutputStream dos = new DataOutputStream(bos);
			dos.writeBoolean(musicEnabled);
			dos.writeBoolean(vibrateEnabled);
			final byte[] b = bos.toByteArray();
			recordStore.addRecord(b, 0, b.length);
			recordStore.closeRecordStore();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public static final void loadSettings() {
		try {
			recordStore.closeRecordStore();
			recordStore = null;
		} catch (Exception ex) {
		}
		try {
			recordStore = RecordStore.openRecordStore("SS", false);
			final ByteArrayInputStream bis = new ByteArrayInputStream(recordStore.getRecord(1));
			final DataInputStream dis = new DataInputStream(bis);
			musicEnabled = dis.readBoolean();
			vibrateEnabled = dis.readBoolean();
			recordStore.closeRecordStore();
			recordStore = null;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Deletes the save and resets the menu to its list without a resume entry, at the first item.
	 */
	public static final void clearSave() {
		deleteRecord("SG");
		menuBase = 97;
		menuIndex = 0;
	}

	/**
	 * Coming back unpauses only a scene stage that shows a dialog or the selector; other games
	 * stay paused until the player resumes. Everything is redrawn.
	 */
	protected void showNotify() {
		super.showNotify();
		if ((gameMode & 1) == 0 && (dialogOpen || selectorState == 3)) {
			paused = false;
		}
		redrawAll = true;
		skipKeys = true;
	}

	protected void hideNotify() {
		super.hideNotify();
		paused = true;
	}

	// advances the loading bar and waits until it has been painted
	public static final void waitFrame() {
		loadProgress++;
		redrawPending = true;
		// Spins in 25 ms sleeps until a paint clears the flag, so it must never run on the paint
		// thread.
		while (redrawPending) {
			try {
				Thread.sleep(25L);
			} catch (InterruptedException ex) {
			}
		}
	}

	/**
	 * One race frame: special sub-states are handled first, then the stage is updated unless
	 * paused, everything is drawn back to front, and the frame is padded to 125 ms.
	 */
	public static final void drawGameFrame(final Graphics graphics) {
		frameStartTime = System.currentTimeMillis();
		if (gameSubState == 79) {
			drawMessageScreen(graphics, 130, 0, 112);
			return;
		}
		if (gameSubState == 80) {
			drawMessageScreen(graphics, 123, 0, 112);
			return;
		}
		if (gameSubState == 100) {
			drawMessageScreen(graphics, 116, 115, 112);
			return;
		}
		// Sub-state 90 only draws the confirm box; the next frame (99) loads, so the box stays on
		// screen during the load.
		if (gameSubState == 90) {
			drawConfirmBox(graphics, true);
			gameSubState = 99;
			return;
		}
		if (gameSubState == 99) {
			// Stage data is loaded only on the first attempt and reused for retries.
			if (attemptsLeft == 3) {
				loadDrivingStage();
			}
			setupRacePanel();
			resetRoad();
			gameSubState = 0;
			redrawPending = true;
		} else {
			// Sub-state 98 moves on: frees race data, saves the next stage and resets, which
			// prepares that stage's intro.
			if (gameSubState == 98) {
				clearGameData();
				gameMode++;
				saveGame();
				resetGame();
				return;
			}
			if (gameSubState == 89) {
				drawConfirmBox(graphics, false);
				gameSubState = 97;
				return;
			}
			if (gameSubState == 97) {
				switchScreen(true);
				return;
			}
		}
		if (!paused) {
			updateAiBehavior();
			// Game over and the ending free the stage's data above, so this frame stops there.
			if (traffic == null) {
				return;
			}
			updateTimerTick();
			updateRoad();
			updateSpeedAndSteer();
			if (hitFlag) {
				// After a head-on hit in the previous frame, roadside objects hold still for this
				// frame.
				updateTraffic(0);
			} else {
				updateTraffic(speed);
			}
			updateOpponents();
			if (gameMode == 9) {
				updateObstacle();
			}
		}
		// Back to front: opponents beyond the obstacle (layer 0), the obstacle, cars between it
		// and the player (layer 1), the player, then nearer cars (layer 2).
		drawSky(graphics);
		drawRoadBase(graphics);
		drawTraffic(graphics);
		if (gameMode == 9) {
			drawOpponents(graphics, 0);
			drawObstacle(graphics);
		}
		drawOpponents(graphics, 1);
		drawFlashes(graphics);
		drawPlayerCar(graphics);
		drawOpponents(graphics, 2);
		drawHud(graphics);
		drawTimers(graphics);
		if (weatherType > 0) {
			drawWeather(graphics);
		}
		if (dialogOpen) {
			drawDialog(graphics);
		}
		// The bottom bar shows text 119 while playing and 120 while paused.
		if (redrawPending) {
			int leftKey;
			if (!paused) {
				leftKey = 119;
			} else {
				leftKey = 120;
			}
			drawBottomBar(graphics, leftKey, 112);
			resetClip(graphics);
			graphics.setColor(0);
			graphics.drawLine(0, 160, 128, 160);
			redrawPending = false;
		}
		if (paused) {
			drawPauseBox(graphics);
		}
		// Sleeping out the rest of 125 ms holds the race at about eight frames per second.
		final long elapsed = System.currentTimeMillis() - frameStartTime;
		if (elapsed < 125L) {
			try {
				Thread.sleep(125L - elapsed);
			} catch (InterruptedException ex) {
			}
		}
	}

	/**
	 * Starts a random left or right curve when none is active, more than 50 × 128 distance after
	 * the last one, outside sub-states 3 to 5 and not in stage 15; each curve spans 12800
	 * distance. It then caches the road edges at the player's row and advances the road.
	 */
	public static final void updateRoad() {
		clampSlopes();
		if (!curvingLeft && !curvingRight && distance - lastCurveEnd >> 7 > 50 && (gameSubState < 3 || gameSubState > 5) && gameMode != 15) {
			switch (randomRange(1, 2)) {
			case 1:
				curveFrom = distance;
				curveTo = distance + 12800;
				curveMid = curveTo + curveFrom >> 1;
				curveRange = curveTo - curveFrom;
				curvingRight = true;
				break;
			case 2:
				curveFrom = distance;
				curveTo = distance + 12800;
				curveMid = curveTo + curveFrom >> 1;
				curveRange = curveTo - curveFrom;
				curvingLeft = true;
				break;
			default:
				break;
			}
		}
		leftEdge = leftRoadX(playerY);
		rightEdge = rightRoadX(playerY);
		if (curvingLeft) {
			updateCurveLeft();
		}
		if (curvingRight) {
			updateCurveRight();
		}
		// distance grows by the integer part of speed, and roadPhase by speed / 8 moves the lane
		// dashes.
		distance += speed >> 16;
		roadPhase += speed >> 3;
	}

	/**
	 * Fills the area below y 40 with skyColor, then paints roadColor outside the road in 4-pixel
	 * strips; row i is the strip at y 20 + 4i, matching roadLeftBound.
	 */
	public static final void drawRoadBase(final Graphics graphics) {
		graphics.setClip(0, 40, 128, 120);
		graphics.setColor(skyColor);
		graphics.fillRect(0, 40, 128, 132);
		graphics.setColor(roadColor);
		int y = 172;
		for (int i = 38; i >= 4; i--) {
			final int left = leftBound(i);
			final int right = rightBound(i);
			graphics.fillRect(0, y, left, 4);
			graphics.fillRect(right, y, 128 - right, 4);
			y -= 4;
		}
		drawRoadLines(graphics);
	}

	/**
	 * Before curveMid both curve offsets grow by the distance moved in 128-unit steps; after it
	 * they shrink back without going below 0. The car is also pushed outward by speed / 2^17 each
	 * frame, capped at 3072.
	 */
	public static void updateCurveLeft() {
		final int n = distance - lastDistance >> 7;
		int n2 = distance - lastDistance >> 7;
		if (distance < curveMid) {
			// A jump of more than 15 steps in one frame is dropped: lastDistance moves to distance
			// - 1, so the step becomes 0.
			if (n > 15) {
				lastDistance = distance - 1;
				n2 = distance - lastDistance >> 7;
			}
			roadLeft += n2;
			roadRight += n2;
		} else {
			if (roadLeft - n >= 0) {
				roadLeft -= n2;
			}
			if (roadRight - n >= 0) {
				roadRight -= n2;
			}
		}
		roadOffset += speed >> 17;
		if (roadOffset > 3072) {
			roadOffset = 3072;
		}
		lastDistance = distance;
		if (distance >= curveTo) {
			curvingLeft = false;
			lastCurveEnd = distance;
		}
	}

	/**
	 * Mirror of updateCurveLeft: offsets go negative and back toward 0, and the push is negative,
	 * capped at -3072.
	 */
	public static void updateCurveRight() {
		final int n = distance - lastDistance >> 7;
		int n2 = distance - lastDistance >> 7;
		if (distance < curveMid) {
			if (n > 15) {
				lastDistance = distance - 1;
				n2 = distance - lastDistance >> 7;
			}
			roadLeft -= n2;
			roadRight -= n2;
		} else {
			if (roadLeft + n <= 0) {
				roadLeft += n2;
			}
			if (roadRight + n <= 0) {
				roadRight += n2;
			}
		}
		roadOffset -= speed >> 17;
		if (roadOffset < -3072) {
			roadOffset = -3072;
		}
		lastDistance = distance;
		if (distance >= curveTo) {
			curvingRight = false;
			lastCurveEnd = distance;
		}
	}

	public static final void handleGameKey(final int action) {
		// At the intro (100), 993 starts the stage through the confirm box and 994 leaves at the
		// intro; keys are ignored on the frame of a full redraw.
		if (gameSubState == 100) {
			if (redrawAll) {
				return;
			}
			if (action == 993) {
				gameSubState = 90;
				textLines = null;
				System.gc();
			} else if (action == 994) {
				leftAtIntro = true;
				gameSubState = 89;
			}
		} else {
			if (action == 993) {
				paused = !paused;
				redrawPending = true;
			} else if (action == 994) {
				// 994 during play keeps the sub-state and asks to leave; on the final messages it
				// ends the game (stage 16) and goes to the menu.
				if (gameSubState != 80 && gameSubState != 79) {
					savedSubState = gameSubState;
					gameSubState = 89;
				} else {
					gameMode = 16;
					resetGame();
					nextState = 8;
				}
			}
			// Driving keys act only while the stage accepts input and the game is not paused; the
			// diagonals 991 and 992 accelerate and steer at once.
			if (!stageArmed || paused) {
				return;
			}
			if (action != UP && action != 991 && action != 992) {
				if (action == DOWN) {
					verticalDir = 1;
				}
			} else {
				verticalDir = -1;
			}
			if (action != LEFT && action != 991) {
				if (action == RIGHT || action == 992) {
					horizontalDir = 1;
					setCarFrame(2);
				}
			} else {
				horizontalDir = -1;
				setCarFrame(2);
			}
			// FIRE in stages 7 and 9 starts the special action during play phase 1, once its cycle
			// is back at 0.
			if (action == FIRE && (gameMode == 7 || gameMode == 9) && gameSubState == 1 && stageStep == 0) {
				stageStep = 1;
				setStateTimer(1);
			}
		}
	}

	/**
	 * Returns to the plain car frame only if the car was steering and the sub-state is 3 or below.
	 */
	public static final void releaseSteer() {
		verticalDir = 0;
		if (horizontalDir != 0 && gameSubState <= 3) {
			setCarFrame(0);
		}
		horizontalDir = 0;
	}

	public static final void updateSpeedAndSteer() {
		// When the lives run out in the normal sub-states, the stage is lost.
		if (lives <= 0 && gameSubState != 4 && gameSubState < 10) {
			endDrive(false);
		}
		boolean offRoad = false;
		// Off-road when either road edge at the player's row lies inside the car's sides; a
		// roadside hit stops the car, otherwise it loses 1.25 per frame at 120 or more and 0.3125
		// below.
		if (leftEdge > 64 - carHalfWidth || rightEdge < 64 + carHalfWidth) {
			final boolean rightSide = leftEdge <= 64 - carHalfWidth;
			if (checkRoadsideCollision(playerY, 64, carLength, carHalfWidth, rightSide, true)) {
				speed = 0;
			} else if (speed >= 7864320) {
				speed -= 81920;
			} else {
				speed -= 20480;
			}
			if (speed < 0) {
				speed = 0;
			}
			offRoad = true;
		}
		// Band 3 from 180, 2 from 60, 1 from 30, otherwise 0; off the road only half a step and
		// only below 120, on the road the full step up to 240. At 50, band 1 adds 6 per frame.
		if (verticalDir == -1 && speed < 15728640) {
			int band;
			if (speed >= 11796480) {
				band = 3;
			} else if (speed >= 3932160) {
				band = 2;
			} else if (speed >= 1966080) {
				band = 1;
			} else {
				band = 0;
			}
			if (offRoad) {
				if (speed < 7864320) {
					speed += ROAD_SPEEDS[band] >> 1;
				}
			} else {
				speed += ROAD_SPEEDS[band];
				if (speed > 15728640) {
					speed = 15728640;
				}
			}
		} else if (verticalDir == 1 && speed > 0) {
			speed -= 655360;
			if (speed < 0) {
				speed = 0;
			}
		} else if (verticalDir == -2) {
			playerY -= 3;
			if (playerY < 94) {
				playerY = 94;
			}
			setCarFrame(1);
		} else if (verticalDir == 2) {
			playerY += 3;
			if (playerY > 151) {
				playerY = 151;
			}
			setCarFrame(1);
		}
		// In sub-state 3 the road is eased toward offset -1536 by up to 128 per frame while speed
		// is at least 10, and speed falls toward 120.
		if (gameSubState == 3) {
			if (roadOffset < -1536 && speed >= ROAD_SPEEDS[0]) {
				roadOffset += Math.min(128, Math.abs(-1536 - roadOffset));
				horizontalDir = -1;
			} else if (roadOffset > -1536 && speed >= ROAD_SPEEDS[0]) {
				roadOffset -= Math.min(128, Math.abs(-1536 - roadOffset));
				horizontalDir = 1;
			} else {
				horizontalDir = 0;
			}
			if (speed > 7864320) {
				speed -= 65536;
			}
		} else if (horizontalDir == -1 && leftEdge < 64) {
			nudgeCar(true);
			if (curvingLeft || curvingRight) {
				bgOffset -= 2;
				if (bgOffset <= -128) {
					bgOffset += 128;
				}
			}
		} else if (horizontalDir == 1 && rightEdge > 64) {
			nudgeCar(false);
			if (curvingLeft || curvingRight) {
				bgOffset += 2;
				if (bgOffset >= 128) {
					bgOffset -= 128;
				}
			}
		}
	}

	/**
	 * The push is the integer speed plus 64, with the speed part halved and rounded up in stage
	 * 11; at speed 200 that is 264, or 164 in stage 11.
	 */
	public static final void nudgeCar(final boolean left) {
		int push = speed >> 16;
		if (gameMode == 11) {
			push = push + 1 >> 1;
		}
		push += 64;
		if (left) {
			roadOffset += push;
		} else {
			roadOffset -= push;
		}
	}

	/**
	 * Size levels 0 and 12 have four frames each (0 to 3 and 6 to 9: plain, left, right, braking);
	 * levels 4 and 8 use single frames 4 and 5.
	 */
	public static final void drawPlayerCar(final Graphics graphics) {
		if (playerY < 40) {
			return;
		}
		int heightIndex = steerLevel >> 1;
		int frame;
		if (steerLevel != 4 && steerLevel != 8) {
			frame = steerLevel == 12 ? steerLevel - 6 : steerLevel;
			if (horizontalDir == -1) {
				frame++;
				heightIndex++;
			} else if (horizontalDir == 1) {
				frame += 2;
				heightIndex++;
			} else if (verticalDir == 1) {
				frame += 3;
			}
		} else {
			frame = 3 + (steerLevel >> 2);
		}
		drawSpriteStrip(graphics, frame, 64, playerY, 8);
		// In play phase 1, lives are drawn above the car, raised by the car height for its size.
		if (gameSubState == 1 && lives > 0) {
			setDigits(lives);
			drawSpan(graphics, digitBuffer, digitPos, digitCount, 64, playerY - carHeights[heightIndex], 9, 0, 8);
		}
		// At the top row during the special action, frames 64 + phaseStep are drawn above the car,
		// offset by stageLevels[12].
		if (playerY == 94 && stageStep > 0 && stageStep < 10) {
			drawSpriteStrip(graphics, 64 + phaseStep, 64 + stageLevels[12], playerY - 17, 8);
		}
	}

	/**
	 * n == 1 recomputes steerLevel from playerY in rows of 15 pixels (28 in stage 15), times 4 and
	 * capped at 12, so row 151 gives 0 and row 94 gives 12; n == 2 uses the size pair two entries
	 * on, for steering. The chosen pair sets carHalfWidth and carLength.
	 */
	public static final void setCarFrame(final int n) {
		int index;
		if (n == 1) {
			if (gameMode == 15) {
				steerLevel = (short) ((151 - playerY) / 28 << 2);
			} else {
				steerLevel = (short) ((151 - playerY) / 15 << 2);
			}
			if (steerLevel > 12) {
				steerLevel = 12;
			}
			index = steerLevel;
		} else if (n == 2) {
			index = steerLevel + 2;
		} else {
			index = steerLevel;
		}
		carHalfWidth = stageLevels[index];
		carLength = stageLevels[index + 1];
	}

	/**
	 * Moves each roadside object toward the viewer by step scaled by its depth below row 20
	 * (1310720), so distant objects move less; then recomputes its x outside the road edge, size
	 * band, half width and frame. Objects past row 232 are removed, and a negative step moves
	 * objects away.
	 */
	public static final void updateTraffic(final int step) {
		int size = traffic.size();
		int i = 0;
		while (i < size) {
			final int[] roadside = (int[]) traffic.elementAt(i);
			if (roadside[3] < 15204352) {
				if (step != 0) {
					final long depth = roadside[3] - 1310720;
					roadside[3] = (int) (roadside[3] + (step * depth / roadScale >> 20));
				}
				if (roadside[0] == 0) {
					roadside[2] = leftRoadX(roadside[3] >> 16) - perspective(roadside[3], roadside[4]);
				} else {
					roadside[2] = rightRoadX(roadside[3] >> 16) + perspective(roadside[3], roadside[4]);
				}
				final int band = sizeBand(roadside[3]);
				roadside[5] = roadsideHalfWidths[band];
				roadside[6] = roadsideFrame + band;
				i++;
				continue;
			}
			// Removal shifts later elements down, so i is not advanced.
			traffic.removeElementAt(i);
			size--;
		}
		int spawn = 0;
		// The roadside set of frame 87 is dense traffic on both sides at fixed spacing; otherwise
		// spawning is random.
		if (roadsideFrame == 87) {
			if (distance - lastLeftSpawn >= 1200) {
				spawn |= 1;
			}
			if (distance - lastRightSpawn >= 1200) {
				spawn |= 2;
			}
		} else {
			// Otherwise a side may spawn once 1000 distance has passed since its last object: the
			// left with chance 2 in 10, the right with 3 in 10.
			if (distance - lastLeftSpawn >= 1000 && randomRange(1, 10) < 3) {
				spawn |= 1;
			}
			if (distance - lastRightSpawn >= 1000 && randomRange(1, 10) > 7) {
				spawn |= 2;
			}
		}
		if ((spawn & 1) > 0) {
			spawnTraffic(0);
		}
		if ((spawn & 2) > 0) {
			spawnTraffic(1);
		}
	}

	/**
	 * 22-pixel bands up from row 151, clamped to 0..4; row 100 gives 2.
	 */
	public static final int sizeBand(final int y) {
		int band = (151 - (y >> 16)) / 22;
		if (band < 0) {
			band = 0;
		} else if (band > 4) {
			band = 4;
		}
		return band;
	}

	/**
	 * New objects start at row 39, just above the visible road, 25 units outside the edge.
	 */
	public static final void spawnTraffic(final int side) {
		final int[] element = new int[7];
		element[3] = 2555904;
		element[4] = 25;
		element[0] = side;
		if (side == 0) {
			element[2] = leftRoadX(element[3] >> 16);
			lastLeftSpawn = distance;
		} else {
			element[2] = rightRoadX(element[3] >> 16);
			lastRightSpawn = distance;
		}
		traffic.addElement(element);
	}

	/**
	 * Drawn from the last added to the first; objects above row 40 are not drawn.
	 */
	public static final void drawTraffic(final Graphics graphics) {
		for (int i = traffic.size() - 1; i >= 0; i--) {
			final int[] roadside = (int[]) traffic.elementAt(i);
			final int y = roadside[3] >> 16;
			if (y >= 40) {
				drawSpriteStrip(graphics, roadside[6], roadside[2], y, 8);
			}
		}
	}

	/**
	 * clampSlopes feeds its own results back, so it is repeated until both slopes stop changing.
	 * The road widths at rows 1 and 8 then set horizonOffset and horizonDivisor for perspective,
	 * and the width at screen y 40 sets bgScale for the sky.
	 */
	public static final void computeRoadScale() {
		int prevLeft;
		int prevRight;
		do {
			prevLeft = leftSlope;
			prevRight = rightSlope;
			clampSlopes();
		} while (leftSlope != prevLeft || rightSlope != prevRight);
		bgScale = (rightRoadX(40) - leftRoadX(40) << 6) / 24;
		final int n = rightBound(1) - leftBound(1);
		horizonOffset = n * 152 / (rightBound(8) - leftBound(8) - n) >> 2;
		roadScale = 152;
		horizonDivisor = roadScale + horizonOffset;
		horizonOffset -= 20;
		// horizonOffset is lowered by 20 and kept as a 16.16 value.
		horizonOffset <<= 16;
	}

	/**
	 * Each slope combines roadOffset with its own previous value; negative results are clamped to
	 * 0.
	 */
	public static final void clampSlopes() {
		leftSlope = -(roadOffset - 3072 - 1536 * leftSlope / 84) >> 5;
		if (leftSlope < 0) {
			leftSlope = 0;
		}
		rightSlope = roadOffset + 3072 + 1536 * rightSlope / 84 >> 5;
		if (rightSlope < 0) {
			rightSlope = 0;
		}
	}

	public static final int roadMid(final int y) {
		return rightRoadX(y) + leftRoadX(y) >> 1;
	}

	public static final int leftRoadX(final int y) {
		return roadLeftBound(y);
	}

	public static final int rightRoadX(final int y) {
		return roadRightBound(y);
	}

	public static final int leftBound(final int row) {
		final int shift = roadOffset >> 7;
		// Road edge at this row: the curve term shrinks with distance, shifted by roadOffset / 128,
		// with a base edge at x 39.
		return roadLeft * 10 / row + shift + 39 - row * leftSlope / 84;
	}

	/**
	 * Same as leftBound with base x 87 and the slope term widening outward.
	 */
	public static final int rightBound(final int row) {
		final int shift = roadOffset >> 7;
		return roadRight * 10 / row + shift + 87 + row * rightSlope / 84;
	}

	/**
	 * Draws centre-line dashes from the bottom (z from row 172 plus roadPhase) toward the horizon;
	 * each dash is 35/152 of its depth long with a 12/152 gap, and its width shrinks with depth.
	 */
	public static final void drawRoadLines(final Graphics graphics) {
		graphics.setClip(0, 40, 128, 120);
		int z = 11272192 + roadPhase;
		boolean first = true;
		boolean straight = false;
		int dash;
		int gap;
		for (; z > 2621440; z -= dash + gap) {
			final int depth = z - 1310720;
			dash = depth * 35 / roadScale;
			gap = depth * 12 / roadScale;
			final int step = dash + gap;
			final int top = depth - gap >> 16;
			// Stops once a dash's top comes within 4 rows of row 20.
			if (top - 20 < 4) {
				return;
			}
			final int bottom = depth >> 16;
			final int topX = roadMid(top);
			if (first) {
				first = false;
				// roadPhase wraps by one dash-and-gap step, so the pattern scrolls without the
				// phase growing.
				if (roadPhase >= step) {
					roadPhase -= step;
				}
				System.out.println((roadPhase >> 16) + " " + (step >> 16));
				// On a straight road near the centre (offset within ±128) each dash is drawn
				// vertically from its top x.
				if (!curvingRight && !curvingLeft && roadOffset >= -128 && roadOffset <= 128) {
					straight = true;
				}
			}
			final int bottomX = straight ? topX : roadMid(bottom);
			int width = (depth * 5 / roadScale >> 16) + 1;
			if (width < 1) {
				width = 1;
			}
			final int half = width >> 1;
			graphics.setColor(12760258);
			for (int j = 0; j < width; j++) {
				final int offset = j - half;
				graphics.drawLine(topX + offset, top, bottomX + offset, bottom);
			}
		}
	}

	/**
	 * Per-frame car logic: cars that left the screen are removed and the next spawn scheduled,
	 * contacts with oncoming cars and road edges are resolved, a lane move is chosen, then each
	 * car advances, gets its frame and size, and is checked against the player.
	 */
	public static final void updateOpponents() {
		hitFlag = false;
		int prevDepth = Integer.MAX_VALUE;
		int n = 0;
		int size = opponents.size();
		while (n < size) {
			final int[] car = (int[]) opponents.elementAt(n);
			n++;
			final int carY = car[3] >> 16;
			final int side = car[0];
			boolean remove = false;
			if (side == 1) {
				// An oncoming car is removed once its top passes row 300; the next one is
				// scheduled 256 to 3840 distance ahead (twice that in stages 3 and 9), or never
				// during sub-states 3 to 5.
				if (carY - car[17] > 300) {
					remove = true;
					if (gameSubState >= 3 && gameSubState <= 5) {
						nextOncomingDist = Integer.MAX_VALUE;
					} else {
						int delay = randomRange(256, 3840);
						if (gameMode == 3 || gameMode == 9) {
							delay <<= 1;
						}
						nextOncomingDist = distance + delay;
					}
				}
			} else if (car[8] == 0 && carY - car[17] > 128) {
				remove = true;
				if (gameSubState >= 3 && gameSubState <= 5) {
					nextOpponentDist = Integer.MAX_VALUE;
				} else {
					nextOpponentDist = distance + randomRange(256, 3840);
				}
			} else if (car[8] > 0 && car[16] <= 0) {
				car[8] = 0;
				car[5] = 0;
			}
			if (remove) {
				n--;
				opponents.removeElementAt(n);
				size--;
				continue;
			}
			// In stage 3's sub-state 3 every car with health is turned into plain traffic.
			if (gameMode == 3 && gameSubState == 3 && car[8] > 0) {
				car[8] = 0;
				car[5] = 0;
			}
			boolean followLane = true;
			boolean boost = false;
			boolean override = false;
			int carSpeed = car[5];
			boolean blocked = side == 0 && checkOncoming(car, n - 1);
			// With an oncoming car in the way, contact 1 lowers the lane offset by 5 and halves
			// the speed, 2 lowers it by 8 and stops the car, other states lower it by 4 and halve
			// the speed.
			if (blocked && car[13] > 0) {
				if (car[13] == 1) {
					car[6] -= 5;
					carSpeed >>= 1;
				} else if (car[13] == 2) {
					car[6] -= 8;
					carSpeed = 0;
				} else {
					car[6] -= 4;
				}
				if (car[13] == 2) {
					carSpeed = 0;
				} else if (car[13] == 4) {
					carSpeed >>= 1;
				}
				followLane = false;
				override = true;
			} else {
				final int right = rightRoadX(carY);
				final int left = leftRoadX(carY);
				int edge = 0;
				// At the right edge a roadside hit stops the car and moves it 5 inward; once per
				// contact it also costs a car with health 5 points and sets it braking. Without a
				// hit the car brakes by a quarter of its speed at the right edge (moving 3 inward)
				// or by half at the left.
				if (car[2] + car[11] > right) {
					blocked = checkRoadsideCollision(car[3] >> 16, car[2], car[12], car[11], true, false);
					edge = 1;
				} else if (car[2] + car[11] < left) {
					edge = 2;
				}
				if (edge > 0) {
					if (blocked) {
						carSpeed = 0;
						car[6] += 5;
						if (carY > 40 && car[13] != 5) {
							car[13] = 5;
							if (car[8] > 0) {
								car[16] -= 5;
								car[15] = car[5] >> 4;
							}
							playSoundEffect(8, false);
						}
					} else {
						if (car[13] == 5) {
							car[13] = 0;
						}
						if (edge == 1) {
							car[15] = car[5] >> 2;
							car[6] += 3;
						} else {
							car[15] = car[5] >> 1;
						}
					}
				}
			}
			// When the special action reaches phase 1 in stages 7 and 9, every car above row 344
			// loses 10 health and brakes.
			if ((gameMode == 7 || gameMode == 9) && gameSubState == 1 && stageStep == 2 && phaseStep == 1 && subTimer == 0) {
				playSoundEffect(5, false);
				if (car[3] < 22544384) {
					car[16] -= 10;
					car[15] = car[5] >> 2;
				}
			}
			final int rear = playerY - carLength;
			if (!blocked) {
				// Stage 5: a car that has fallen behind the player by its height drives at double
				// speed until it is ahead again.
				if (gameMode == 5) {
					if (carY > playerY + car[17]) {
						car[14] = 2;
					} else if (carY < playerY - carLength) {
						car[14] = 0;
					}
					if (car[14] == 2) {
						carSpeed <<= 1;
					}
				}
				// While the stage is being won, same-direction cars behind the player brake.
				if (gameSubState == 5) {
					if (side == 0 && carY > playerY) {
						car[15] = car[5] >> 2;
					}
				} else if (car[4] != 0) {
					car[6] += car[4];
					if (car[4] > 0) {
						car[4] -= 3;
					} else {
						car[4] += 3;
					}
				} else if (side == 0) {
					final int offset = perspective(playerY << 16, car[6]);
					final byte reach = stageLevels[car[9] + sizeRow(playerY)];
					// During the special action a car within reach of the player's lane moves
					// aside by 4.
					if ((gameMode == 7 || gameMode == 9) && gameSubState == 1 && (stageStep == 1 || stageStep == 2)) {
						final int gapToCar = rightEdge - offset - 64 - carHalfWidth;
						if (gapToCar >= -reach && gapToCar <= reach) {
							car[6] += 4;
							followLane = false;
							override = true;
						}
					}
					final int range = perspective(playerY << 16, 128);
					// A car with health beside the player veers away from the screen centre.
					if (car[8] > 0 && (carY < playerY && carY >= rear || carY > playerY && playerY >= carY - car[12])) {
						if (car[2] < 64) {
							car[6] -= 4;
						} else {
							car[6] += 4;
						}
						followLane = false;
						override = true;
					} else if (carY > playerY + car[12] && carY < playerY + range) {
						if (car[14] <= 0 && car[8] <= 1) {
							car[14] = 1;
						}
						final int gapToCar = rightEdge - offset - 64;
						int step;
						if (carY + car[17] > 172) {
							step = 6;
						} else {
							step = 3;
						}
						if (car[8] > 0) {
							step <<= 1;
						}
						final int clearance = carHalfWidth + car[11] + (car[11] >> 1);
						if (rightEdge - 64 > clearance && (car[2] > 64 || roadMid(playerY) > 64)) {
							if (gapToCar < clearance) {
								car[6] -= Math.min(step, rightEdge - 64 - clearance);
								override = true;
							}
						} else if (Math.abs(gapToCar) <= clearance) {
							car[6] += step;
							override = true;
						}
						followLane = false;
					} else if (car[8] > 0 && carY > 192) {
						carSpeed <<= 1;
					}
				}
			}
			// Lane and speed rules by position relative to the player; followLane stays true only
			// when none of them applies.
			if (followLane && !blocked) {
				followLane = false;
				if (gameSubState == 6) {
					brakeAdjust(car);
				} else if (gameSubState == 1 && side == 0 && car[8] == 2) {
					if (carY <= rear - (carLength >> 2)) {
						stageArmed = false;
						gameSubState = 6;
					}
				} else if (carY < rear && carY >= rear - (carLength >> 2)) {
					if (car[14] == 1) {
						boost = true;
					}
				} else if (carY < playerY && carY >= rear) {
					if (car[14] == 1) {
						boost = true;
					}
				} else if (carY < playerY + carLength && car[14] == 1) {
					car[14] = 0;
				} else if (carY > playerY && playerY >= carY - car[12]) {
					if (car[8] > 0) {
						if (car[2] < 64) {
							car[6] -= 4;
						} else {
							car[6] += 4;
						}
					} else if (car[14] == 1) {
						boost = true;
					}
				} else {
					followLane = true;
				}
				// A passing car gets 5/4 of its speed.
				if (boost) {
					carSpeed = 5 * carSpeed >> 2;
				}
			}
			// With nothing else steering it, the car returns to its target lane by up to 4 per
			// frame (8 above row 40).
			if (followLane && !override && !blocked && car[7] != car[6]) {
				int maxStep = 4;
				if (carY < 40) {
					maxStep <<= 1;
				}
				final int diff = car[7] - car[6];
				if (diff > 0) {
					car[6] += Math.min(maxStep, diff);
				} else if (diff < 0) {
					car[6] -= Math.min(maxStep, -diff);
				}
			}
			// Braking takes car[15] off this frame's speed, and car[15] shrinks by 1.0 per frame.
			if (car[15] > 0 && carSpeed > 0) {
				carSpeed -= car[15];
				if (carSpeed < 0) {
					carSpeed = 0;
				}
				car[15] -= 65536;
			}
			// A steering car close to the player cannot move faster than the player.
			if (override && carY - playerY < 40) {
				car[3] = (int) (car[3] + advanceCar(car[3], Math.min(speed, carSpeed), side));
			} else {
				car[3] = (int) (car[3] + advanceCar(car[3], carSpeed, side));
			}
			// Cars never go above row 24.
			if (car[3] < 1572864) {
				car[3] = 1572864;
			}
			car[2] = carScreenX(car[3], car[6], side);
			final int sizeIndex = sizeRow(car[3] >> 16);
			// The frame comes from carModels (model base) plus a size offset. Model 3 is animated
			// in four steps.
			car[10] = carModels[car[1] << 1];
			// Models 0 and 1 add the size row plus one for same-direction cars, model 3 two frames
			// per size row plus the animation step, other models half the size row.
			if (car[1] < 2) {
				car[10] += sizeIndex + (car[0] == 0 ? 1 : 0);
			} else if (car[1] == 3) {
				animStep++;
				if (animStep >= 4) {
					animStep = 0;
				}
				car[10] += (sizeIndex << 1) + animStep;
			} else {
				car[10] += sizeIndex >> 1;
			}
			car[11] = stageLevels[car[9] + sizeIndex];
			car[12] = stageLevels[car[9] + sizeIndex + 1];
			car[17] = carHeights[car[9] + sizeIndex >> 1];
			resolveCollision(car);
			// keeps the list sorted by depth for drawing
			if (car[3] < prevDepth && n - 1 > 0) {
				opponents.removeElementAt(n - 1);
				opponents.insertElementAt(car, n - 1 - 1);
			}
			prevDepth = car[3];
		}
	}

	/**
	 * Returns true when `car` has an oncoming car nearer the player, and sets both contact
	 * states: 1 or 4 close, 2 touching, 0 clear. A touching contact on a non-rival returns false.
	 */
	public static final boolean checkOncoming(final int[] car, final int index) {
		for (int i = 0; i < opponents.size(); i++) {
			if (index != i) {
				final int[] other = (int[]) opponents.elementAt(i);
				// Only an oncoming car past row 40 and farther up than this one counts, and the
				// first such car decides the result.
				if (other[0] == 1 && other[3] >= 2621440 && other[3] < car[3]) {
					final int otherY = other[3] >> 16;
					final int carY = car[3] >> 16;
					// Rows between this car's front and the other car's base; 0 or less means they
					// touch.
					final int gap = carY - car[12] - otherY;
					// The other car's lane is projected at this car's depth for the side-by-side
					// test.
					final int otherX = carScreenX(car[3], other[6], other[0]);
					if (car[8] > 0) {
						if (carY - car[17] > 172 && roadMid(carY) > car[2] - car[11]) {
							car[6] -= 5;
						} else if (car[2] - otherX <= car[11] << 1) {
							if (gap <= 0) {
								if (car[13] != 2) {
									car[16] -= 20;
								}
								playSoundEffect(8, false);
								car[13] = 2;
								other[13] = 2;
							} else {
								car[13] = 4;
								other[13] = 4;
							}
						} else {
							car[13] = 0;
							other[13] = 0;
						}
					} else if (car[2] - otherX <= car[11] << 1) {
						if (gap <= 0) {
							car[13] = 2;
							other[13] = 2;
							return false;
						}
						car[13] = 1;
						other[13] = 1;
					} else {
						car[13] = 0;
						other[13] = 0;
					}
					return true;
				}
				car[13] = 0;
				other[13] = 0;
			}
		}
		return false;
	}

	/**
	 * A car whose top is below the screen is not drawn; a car with health then shows a marker at
	 * the bottom, at its lane's x for row 169.
	 */
	public static final void drawOpponents(final Graphics graphics, final int layer) {
		for (int i = 0; i < opponents.size(); i++) {
			final int[] car = (int[]) opponents.elementAt(i);
			final int y = car[3] >> 16;
			if (y >= 40) {
				if (y - car[17] > 172) {
					if (car[8] > 0 && car[16] > 0) {
						drawSubFrame(graphics, 162, carScreenX(11075584, car[6], car[0]) - 6, 147, 8);
					}
				} else if (layer == 2 && y > playerY || layer == 1 && y <= playerY && y > auxData[1] || layer == 0 && y <= auxData[1]) {
					drawSpriteStrip(graphics, car[10], car[2], y, 8);
					if (car[8] > 0 && gameSubState == 1 && car[16] > 0) {
						setDigits(car[16]);
						drawSpan(graphics, digitBuffer, digitPos, digitCount, car[2], y - car[17], 9, 0, 8);
					}
				}
			}
		}
	}

	/**
	 * A negative type picks model 0 or 1 at random; y 258 places the car at row 172 + 4 ×
	 * carHeights[0], below the screen; speed 0 means 140. Every car starts in lane 45 with health
	 * 100.
	 */
	public static final void addOpponent(final int side, final int y, final int carSpeed, final int type, final int kind) {
		final int[] element = new int[18];
		element[1] = 2;
		if (type < 0) {
			element[1] = randomRange(0, 1);
		} else {
			element[1] = type;
		}
		element[16] = 100;
		element[8] = kind;
		element[0] = side;
		element[9] = carModels[(element[1] << 1) + 1];
		if (y == 258) {
			element[3] = 11272192 + (carHeights[0] << 18);
		} else {
			element[3] = y << 16;
		}
		element[5] = carSpeed == 0 ? 9175040 : carSpeed << 16;
		element[7] = 45;
		element[6] = element[7];
		opponents.addElement(element);
	}

	/**
	 * Same-direction cars sit lane pixels (scaled by depth) in from the right edge, oncoming cars
	 * in from the left edge.
	 */
	public static final int carScreenX(final int z, final int lane, final int side) {
		final int offset = perspective(z, lane);
		if (side == 0) {
			return rightRoadX(z >> 16) - offset;
		}
		return leftRoadX(z >> 16) + offset;
	}

	public static final int perspective(final int z, final int offset) {
		// Screen offset scaled by depth: (z + horizon offset) / horizonDivisor, as 16.16.
		return (int) ((long) (z + horizonOffset) * offset / horizonDivisor >> 16);
	}

	/**
	 * Same-direction cars move by the speed difference, so a faster car moves up the screen;
	 * oncoming cars close at the player's speed plus a quarter of their own. Both scale with
	 * depth, so cars near the horizon move less per frame.
	 */
	public static final long advanceCar(final int z, final long carSpeed, final int side) {
		final int depth = z + horizonOffset;
		if (side == 0) {
			return (speed - carSpeed) * depth / horizonDivisor >> 20;
		}
		return (speed + (carSpeed >> 2)) * depth / horizonDivisor >> 20;
	}

	/**
	 * The 128-pixel sky image wraps horizontally: shift combines bgOffset with roadOffset scaled
	 * by bgScale, and the image is drawn in two clipped pieces. For shift 30 the left 98 pixels
	 * show image x 30 to 127 and the rest image x 0 to 29.
	 */
	public static final void drawSky(final Graphics graphics) {
		final int shift = bgOffset - (bgScale * roadOffset >> 14);
		int srcX;
		int split;
		if (shift >= 0) {
			srcX = shift;
			split = 128 - shift;
		} else {
			split = -shift;
			srcX = 128 + shift;
		}
		graphics.setClip(0, 0, split, 40);
		graphics.drawImage(frameImages[10], -srcX, 0, 0);
		graphics.setClip(split, 0, srcX, 40);
		graphics.drawImage(frameImages[10], split, 0, 0);
	}

	/**
	 * Maps screen y to row (y - 20) / 4 and interpolates toward the next row by the remainder;
	 * with edges 30 and 26 and remainder 2 the offset is 2 × 5 / 4 = 2, giving 28.
	 */
	public static final int roadLeftBound(final int y) {
		final int rest = (y - 20) % 4;
		final int x1 = leftBound((y - 20) / 4);
		if (rest == 0) {
			return x1;
		}
		final int x2 = leftBound((y - 20) / 4 + 1);
		if (x1 == x2) {
			return x1;
		}
		int delta;
		if (x1 > x2) {
			delta = rest * (x1 - x2 + 1) / 4;
		} else {
			delta = -(rest * (x2 - x1 + 1) / 4);
		}
		return x1 - delta;
	}

	/**
	 * Same interpolation for the right edge.
	 */
	public static final int roadRightBound(final int y) {
		final int rest = (y - 20) % 4;
		final int x1 = rightBound((y - 20) / 4);
		if (rest == 0) {
			return x1;
		}
		final int x2 = rightBound((y - 20) / 4 + 1);
		if (x1 == x2) {
			return x1;
		}
		int delta;
		if (x1 > x2) {
			delta = rest * (x1 - x2 + 1) / 4;
		} else {
			delta = -(rest * (x2 - x1 + 1) / 4);
		}
		return x1 - delta;
	}

	/**
	 * Classifies contact between `car` and the player: 1/2 front, 3 rear, 4-7 side. It then
	 * pushes the car, slows the player and costs lives.
	 */
	public static final void resolveCollision(final int[] car) {
		final int halfWidth = car[11];
		final int length = car[12];
		final int reach = halfWidth + carHalfWidth;
		// innerReach is three quarters of the combined half widths; contact beyond it counts as a
		// side hit.
		final int innerReach = reach - (reach >> 2);
		final int y = car[3] >> 16;
		final int x = car[2];
		int kind = 0;
		if (x - reach <= 64 && x + reach >= 64) {
			// First zone: the car's base lies within the player's length above the player's base.
			if (y >= playerY - carLength && y < playerY) {
				if (x + innerReach < 64) {
					System.out.println("half side colision1 left");
					kind = 4;
				} else if (x - innerReach > 64) {
					kind = 5;
					System.out.println("half side colision1 Right");
				} else {
					final int half = carLength >> 1;
					if (car[0] == 0 && y <= playerY - half) {
						kind = 3;
						System.out.println("rear collision1");
					} else if (car[0] == 1) {
						kind = 1;
						System.out.println("front collision1");
					} else if (x < 64) {
						System.out.println("h s c 1 left");
						kind = 4;
					} else {
						System.out.println("h s c 1 right");
						kind = 5;
					}
				}
			} else if (y - length <= playerY && y >= playerY) {
				if (x - innerReach > 64) {
					System.out.println("half side colision2 RIght");
					kind = 7;
				} else if (x + innerReach < 64) {
					System.out.println("half side colision2 Left");
					kind = 6;
				} else {
					kind = 2;
					System.out.println("front collision 2");
				}
			}
		}
		if (kind > 0) {
			boolean playerHit = false;
			boolean carHit = false;
			int dir = 1;
			final int side = car[0];
			switch (kind) {
			case 1:
				// A head-on hit puts the car right in front of the player and stops the player;
				// above speed 10 it shows sparks and, in phase 1, costs 20 lives.
				car[3] = playerY - carLength << 16;
				car[4] = 0;
				if (speed > ROAD_SPEEDS[0]) {
					startSparks((byte) 3);
					if (gameSubState == 1) {
						lives -= 20;
					}
				}
				hitFlag = true;
				speed = 0;
				break;
			case 2:
				// The car is moved just behind the player and brakes.
				car[3] = playerY + length + 1 << 16;
				car[4] = 0;
				car[15] = car[5] >> 1;
				break;
			case 3:
				// Running into a car from behind puts it just in front; the player drops to the
				// lower of half its own and half the car's speed, and loses 2 lives in phase 1 if
				// still at 60 or more.
				car[3] = playerY - carLength - 1 << 16;
				speed = Math.min(speed >> 1, car[5] >> 1);
				car[4] = 0;
				startSparks((byte) 3);
				if (speed >= 3932160 && gameSubState == 1) {
					lives -= 2;
				}
				break;
			case 4:
			case 6:
				dir = -1;
				// In phase 1 a first-zone side hit always damages a car with health and also the
				// player unless the player steered into it; a second-zone hit always costs the
				// player and also damages such a car when the player steered into it. A car
				// without health only costs the player.
				if (gameSubState == 1) {
					if (kind == 4) {
						if (car[8] > 0) {
							carHit = true;
							if (horizontalDir != -1) {
								playerHit = true;
							}
						} else {
							playerHit = true;
						}
					} else {
						playerHit = true;
						if (car[8] > 0 && horizontalDir == -1) {
							carHit = true;
						}
					}
				} else if (car[1] == 1) {
					roadOffset -= 384;
					horizontalDir = 0;
					setCarFrame(0);
				} else if (side == 1) {
					car[4] = -12;
				} else {
					car[4] = 12;
				}
				startSparks((byte) 1);
				break;
			case 5:
			case 7:
				if (gameSubState == 1) {
					if (kind == 5) {
						if (car[8] > 0) {
							carHit = true;
							if (horizontalDir != 1) {
								playerHit = true;
							}
						} else {
							playerHit = true;
						}
					} else {
						playerHit = true;
						if (car[8] > 0 && horizontalDir == 1) {
							carHit = true;
						}
					}
				} else if (car[1] == 1) {
					roadOffset += 384;
					horizontalDir = 0;
					setCarFrame(0);
				} else if (side == 1) {
					car[4] = 12;
				} else {
					car[4] = -12;
					car[15] = car[5] >> 1;
				}
				startSparks((byte) 2);
				break;
			default:
				break;
			}
			// A damaged car loses 1 health, is pushed and brakes; if the player was not hit, the
			// player is nudged 128 the other way.
			if (carHit) {
				car[16]--;
				playSoundEffect(8, false);
				if (side == 1) {
					car[4] = 12 * dir;
				} else {
					car[4] = -12 * dir;
				}
				car[15] = car[5] >> 1;
				if (!playerHit) {
					roadOffset += 128 * dir;
				}
			}
			// The player loses 1 life and is pushed 384; the car is pushed by 8 unless it was
			// already pushed as damaged.
			if (playerHit) {
				lives--;
				roadOffset += 384 * dir;
				if (!carHit) {
					if (side == 1) {
						car[4] = 8 * dir;
					} else {
						car[4] = -8 * dir;
					}
				}
			}
		}
	}

	/**
	 * Tests a car's box against roadside objects on one side. For the player, a graze (the car's
	 * outer side within half an object width) pushes the car back, slows it by 10 and returns
	 * false, while a deeper overlap pushes the objects back and returns true. For other cars any
	 * overlap returns true; nothing counts at or above row 40.
	 */
	public static final boolean checkRoadsideCollision(final int y, final int x, final int length, final int halfWidth, final boolean rightSide, final boolean isPlayer) {
		if (y <= 40) {
			return false;
		}
		for (int i = 0; i < traffic.size(); i++) {
			final int[] roadside = (int[]) traffic.elementAt(i);
			final int reach = halfWidth + roadside[5];
			final int carY = roadside[3] >> 16;
			if (rightSide && roadside[0] == 1) {
				if (carY <= y && carY >= y - length && x > roadside[2] - reach && x - reach < roadside[2]) {
					if (isPlayer) {
						if (x + reach <= roadside[2] + (roadside[5] >> 1)) {
							horizontalDir = 0;
							setCarFrame(0);
							if (speed > 0) {
								if (gameSubState == 1 && speed > ROAD_SPEEDS[0]) {
									lives--;
									roadOffset += 128;
								} else {
									roadOffset += 64;
								}
								if (speed >= ROAD_SPEEDS[0]) {
									playSoundEffect(8, true);
								}
								speed -= ROAD_SPEEDS[0];
								if (speed < 0) {
									speed = 0;
								}
							}
							return false;
						}
						final int overlap = length - (y - carY);
						if (overlap > 0) {
							// A negative step moves the objects away; for the object hit, its
							// depth over carY - 20 cancels, so it moves back by exactly the
							// overlap rows.
							updateTraffic(-((overlap * roadScale << 20) / (carY - 20)));
							if (speed > ROAD_SPEEDS[0]) {
								if (gameSubState == 1) {
									lives -= 5;
								}
								playSoundEffect(8, true);
								releaseSteer();
							}
						}
					}
					return true;
				}
			} else if (!rightSide && roadside[0] == 0 && carY <= y && carY >= y - length && x - reach < roadside[2] && x > roadside[2] - reach) {
				if (isPlayer) {
					if (x - reach >= roadside[2] - (roadside[5] >> 1)) {
						roadOffset -= 64;
						horizontalDir = 0;
						setCarFrame(0);
						if (speed > 0) {
							if (gameSubState == 1 && speed > ROAD_SPEEDS[0]) {
								lives--;
								roadOffset -= 128;
							} else {
								roadOffset -= 64;
							}
							if (speed >= ROAD_SPEEDS[0]) {
								playSoundEffect(8, true);
							}
							speed -= ROAD_SPEEDS[0];
							if (speed < 0) {
								speed = 0;
							}
						}
						return false;
					}
					final int overlap = length - (y - carY);
					if (overlap > 0) {
						updateTraffic(-((overlap * roadScale << 20) / (carY - 20)));
						if (speed > ROAD_SPEEDS[0]) {
							if (gameSubState == 1) {
								lives -= 5;
							}
							playSoundEffect(8, true);
							releaseSteer();
						}
					}
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * Needle of length 12 from (126, 26): the speed value picks an angle from 102943 upward, more
	 * slowly past 100, dy is 12 × sine and dx the matching square root. At 0 the sine is about
	 * 65576, so dy is 12 and dx 0; values 1 to 19 use a fixed pose.
	 */
	public static final void drawHud(final Graphics graphics) {
		int n = speed >> 16;
		// Stage 9 shows half the speed and stage 11 a sixth plus one.
		if (gameMode == 9) {
			n >>= 1;
		} else if (gameMode == 11) {
			n = n / 6 + 1;
		}
		int dx;
		int dy;
		if (n > 0 && n < 20) {
			dx = 1;
			dy = 11;
		} else {
			int angle;
			if (n <= 100) {
				angle = 102943 + 205887 * n / 200;
			} else {
				angle = 205887 + 205887 * (n - 100) / 380;
			}
			dy = 12 * fixedSin(angle) >> 16;
			if (dy >= 12) {
				dy = 12;
				dx = 0;
			} else {
				dx = fixedSqrt(144 - dy * dy);
			}
		}
		resetClip(graphics);
		graphics.drawImage(frameImages[16], 92, 1, 0);
		graphics.setColor(65535);
		graphics.drawLine(126, 26, 126 - dx, 26 + dy);
	}

	/**
	 * Starts only when no sparks are running; they spread from the car's half width.
	 */
	public static final void startSparks(final byte flags) {
		if (flashFlags <= 0) {
			flashFlags = flags;
			flashOffset = (byte) carHalfWidth;
			playSoundEffect(8, true);
		}
	}

	/**
	 * Each side draws three dots at step, 2·step and 4·step above the car's front, where step is
	 * the square root of the spread; the spread grows 4 per frame and sparks end at 40. A spread
	 * of 16 gives dots 4, 8 and 16 rows up.
	 */
	public static final void drawFlashes(final Graphics graphics) {
		if (flashFlags <= 0) {
			return;
		}
		final int y = playerY - carLength;
		resetClip(graphics);
		graphics.setColor(16250647);
		final int step = fixedSqrt(flashOffset);
		final int size = playerY == 151 ? 2 : 1;
		if ((flashFlags & 2) > 0) {
			drawSparkle(graphics, y, step, flashOffset, size);
		}
		if ((flashFlags & 1) > 0) {
			drawSparkle(graphics, y, step, -flashOffset, size);
		}
		flashOffset += 4;
		if (flashOffset >= 40) {
			flashFlags = 0;
		}
	}

	public static final void drawSparkle(final Graphics graphics, final int y, final int step, final int dx, final int size) {
		graphics.fillRect(64 + dx, y - step, size, size);
		graphics.fillRect(64 + dx, y - (step << 1), size, size);
		graphics.fillRect(64 + dx, y - (step << 2), size, size);
	}

	/**
	 * Clears per-stage state and drops every stage image and table; stages above 15 stop there,
	 * others prepare their intro (scenes as a panel, races as plain text). attemptsLeft returns to
	 * 3.
	 */
	public static final void resetGame() {
		charHealth = 0;
		charX = -10;
		enemyX = -1;
		enemyType = 4;
		saveExists = false;
		paused = false;
		leftAtIntro = false;
		dialogOpen = false;
		redrawAll = true;
		skipKeys = true;
		auxData = null;
		panelImage = null;
		panelGraphics = null;
		scrollBarImage = null;
		sceneImage = null;
		sceneGraphics = null;
		frameImages = null;
		frameImageIndex = null;
		frameOffsetsX = null;
		frameOffsetsY = null;
		frameWidths = null;
		frameHeights = null;
		spriteTable = null;
		frameStart = null;
		partIndex = null;
		partOffsetX = null;
		partOffsetY = null;
		dialogScript = null;
		levelData = null;
		winScript = null;
		loseScript = null;
		activeScript = null;
		textLines = null;
		attemptsLeft = 3;
		if (gameMode > 15) {
			return;
		}
		if ((gameMode & 1) == 0) {
			prepareIntroPanel(true);
		} else {
			prepareResultText(true);
		}
	}

	/**
	 * Loads images and scripts, presets levelData, reads car data, gives auxData five fresh ints,
	 * loads stage 3's dialog and stage 9's obstacle values, then the race sprite tables.
	 */
	public static final void loadDrivingStage() {
		loadLevelAssets();
		levelData = new int[148];
		levelData[0] = -1;
		levelData[1] = -1;
		levelData[73] = 128;
		levelData[72] = 128;
		levelData[74] = 40;
		levelData[75] = 172;
		levelData[147] = 40;
		levelData[146] = 172;
		loadCarData();
		auxData = new int[5];
		switch (gameMode) {
		case 3:
			dialogScript = loadDialogScript(32);
			break;
		case 9:
			// Stage 9 sets obstacle lane 50 and speed 160.
			auxData = new int[5];
			auxData[2] = 50;
			auxData[3] = 160;
			break;
		default:
			break;
		}
		loadFrameData(false);
	}

	public static final void setStateTimer(final int value) {
		stateStartTime = System.currentTimeMillis();
		countdown = value;
	}

	/**
	 * Runs each race stage's rules; in sub-states 4 and 5 it instead steps the result script every
	 * 3 seconds.
	 */
	public static final void updateAiBehavior() {
		if (gameSubState != 5 && gameSubState != 4) {
			switch (gameMode) {
			case 1:
				if (nextOncomingDist > 0) {
					spawnTimed(1);
				} else if (nextOpponentDist > 0) {
					spawnTimed(0);
				}
				if (gameSubState == 0) {
					// Stage 1: reaching distance 70400 before the timer runs out moves to braking
					// (2), running out loses, and in 2 the win comes once the car has stopped.
					if (countdown > 0) {
						if (distance >= 70400) {
							gameSubState = 2;
							stageArmed = false;
						}
						break;
					}
					endDrive(false);
					break;
				}
				if (gameSubState == 2 && brakeStep()) {
					releaseSteer();
					endDrive(true);
				}
				break;
			case 3:
				if (nextOncomingDist > 0) {
					spawnTimed(1);
				}
				// Stage 3: after the opening countdown a kind-2 car appears behind the player for
				// a 60-second chase; then the stage dialog plays line by line every 3 seconds and
				// the stage is won after the last line.
				if (gameSubState == 0) {
					if (countdown <= 0) {
						gameSubState = 1;
						addOpponent(0, 258, 300, 2, 2);
						setStateTimer(60);
					}
					break;
				}
				if (gameSubState == 1) {
					if (countdown <= 0) {
						gameSubState = 3;
						releaseSteer();
						stageArmed = false;
						setupRaceDialog();
						scriptPos = 0;
						advanceRaceScript();
						setStateTimer(3);
					}
					break;
				}
				if (gameSubState == 3 && countdown <= 0) {
					if (!advanceRaceScript()) {
						endDrive(true);
						break;
					}
					setStateTimer(3);
				}
				break;
			case 5:
				if (nextOncomingDist > 0) {
					spawnTimed(1);
				}
				// Stage 5: a kind-1 car appears after the countdown; the stage is won when a
				// same-direction car without health is removed, which updateOpponents signals
				// through nextOpponentDist.
				if (gameSubState == 0) {
					if (countdown <= 0) {
						addOpponent(0, 258, 180, 0, 1);
						gameSubState = 1;
					}
					break;
				}
				if (nextOpponentDist > 0) {
					endDrive(true);
					nextOpponentDist = 0;
				}
				break;
			case 7:
				if (nextOncomingDist > 0) {
					spawnTimed(1);
				}
				if (gameSubState == 0) {
					if (countdown <= 0) {
						addOpponent(0, 258, 330, 3, 2);
						gameSubState = 1;
					}
					break;
				}
				if (gameSubState == 1) {
					updateSpecialAction();
					if (nextOpponentDist > 0) {
						endDrive(true);
						nextOpponentDist = 0;
					}
				}
				break;
			case 9:
				if (nextOncomingDist > 0) {
					spawnTimed(1);
				}
				// Stage 9 reuses charX as a counter: two kind-2 cars are sent in turn, each after
				// the previous one is removed, and the second removal wins.
				if (gameSubState == 0) {
					if (countdown <= 0) {
						gameSubState = 1;
						nextOpponentDist = 1;
					}
					break;
				}
				updateSpecialAction();
				if (nextOpponentDist > 0) {
					if (charX < 2) {
						addOpponent(0, 258, 330, 2, 2);
					} else {
						endDrive(true);
					}
					charX++;
					nextOpponentDist = 0;
				}
				break;
			case 11:
				if (nextOncomingDist > 0) {
					spawnTimed(1);
				}
				if (nextOpponentDist > 0) {
					spawnTimed(0);
				}
				if (gameSubState == 0) {
					// Stage 11 works like stage 1 with goal 64000 and spawns on both sides.
					if (countdown > 0) {
						if (distance >= 64000) {
							gameSubState = 2;
							stageArmed = false;
						}
						break;
					}
					endDrive(false);
					break;
				}
				if (gameSubState == 2 && brakeStep()) {
					releaseSteer();
					endDrive(true);
				}
				break;
			case 15:
				// Stage 15 drives itself: it steers until roadOffset reaches 0, then the car rises
				// 5 rows per frame, and 2 seconds after it leaves the road the ending text is
				// shown.
				if (roadOffset < 0) {
					horizontalDir = -1;
					verticalDir = -1;
					roadOffset--;
				} else {
					horizontalDir = 0;
					if (playerY >= 40) {
						playerY -= 5;
						setCarFrame(1);
						stateStartTime = System.currentTimeMillis();
					} else if (System.currentTimeMillis() - stateStartTime > 2000L) {
						clearGameData();
						prepareResultText(false);
					}
				}
				verticalDir = -1;
				break;
			default:
				break;
			}
			return;
		}
		if (countdown <= 0) {
			// Each result line shows for 3 seconds; after the last, a win advances the stage and a
			// loss costs an attempt, ending the game when none remain.
			if (advanceScript()) {
				setStateTimer(3);
			} else if (gameSubState == 5) {
				gameSubState = 98;
			} else if (gameSubState == 4) {
				attemptsLeft--;
				if (attemptsLeft > 0) {
					prepareResultText(true);
				} else {
					clearGameData();
					prepareResultText(false);
				}
			}
		}
	}

	/**
	 * stageStep 1 waits for the 1-second timer, 2 steps phaseStep from 1 to 3 every two frames, 3
	 * waits 1 second, 10 is a 4-second cooldown, and 0 allows a new start.
	 */
	public static final void updateSpecialAction() {
		if (stageStep == 1) {
			if (countdown <= 0) {
				stageStep = 2;
				phaseStep = 1;
			}
		} else if (stageStep == 2) {
			subTimer++;
			if (subTimer > 1) {
				phaseStep++;
				subTimer = 0;
			}
			if (phaseStep == 3) {
				setStateTimer(1);
				phaseStep = 0;
				stageStep = 3;
			}
		} else if (stageStep == 3) {
			if (countdown <= 0) {
				setStateTimer(4);
				phaseStep = 0;
				stageStep = 10;
			}
		} else if (stageStep == 10 && countdown <= 0) {
			phaseStep = 0;
			stageStep = 0;
		}
	}

	/**
	 * Under 1.5 seconds late, the start moves forward exactly one second so the ticks keep their
	 * cadence; a longer gap restarts the second from now.
	 */
	public static final void updateTimerTick() {
		if (countdown > 0) {
			final long n = System.currentTimeMillis() - stateStartTime;
			if (n >= 1000L) {
				if (n < 1500L) {
					stateStartTime += 1000L;
				} else {
					stateStartTime = System.currentTimeMillis();
				}
				countdown--;
			}
		}
	}

	/**
	 * Stages 1 and 11 show the countdown and the distance left in phase 0, as (goal - distance) /
	 * 128 (or / 256) divided by 8 in two digits around glyph 10; at the start of stage 1 that is
	 * 550 / 8 = 68, shown as 6, 10, 8.
	 */
	public static final void drawTimers(final Graphics graphics) {
		boolean showTime = false;
		int remaining = -1;
		switch (gameMode) {
		case 1:
			if (gameSubState == 0) {
				showTime = true;
			}
			if (gameSubState == 0) {
				remaining = 70400 - distance >> 7;
				if (remaining < 0) {
					remaining = 0;
				}
			}
			if (gameSubState == 1) {
				showTime = true;
			}
			break;
		case 3:
			if (gameSubState == 1) {
				showTime = true;
			}
			break;
		case 5:
		case 7:
		case 9:
		case 15:
			break;
		case 11:
			if (gameSubState == 0) {
				showTime = true;
			}
			if (gameSubState == 0) {
				remaining = 64000 - distance >> 8;
				if (remaining < 0) {
					remaining = 0;
				}
			}
			break;
		default:
			// Stages without a case print the integer speed in the system font.
			graphics.drawString(Integer.toString(speed >> 16), 0, 0, 0);
			break;
		}
		if (showTime) {
			formatTime(countdown);
			drawSpanSimple(graphics, timeDigits, 3, 3, 0, 0, 8);
		}
		if (remaining >= 0) {
			formatDistance(remaining >> 3);
			drawSpanSimple(graphics, digitBuffer, 63, 3, 2, 0, 8);
			drawText(graphics, 129, 64, 3, 0, 0, 8);
		}
	}

	/**
	 * Used in sub-state 6: the player brakes each frame and the car keeps the player's speed while
	 * steering toward the lane just ahead of the player; once stopped, the drive is lost.
	 */
	public static final void brakeAdjust(final int[] actor) {
		if (brakeStep()) {
			endDrive(false);
			actor[5] = 0;
			return;
		}
		actor[5] = speed;
		final int diff = rightEdge - 64 - actor[6];
		if (diff > 0) {
			actor[6] += Math.min(5, diff);
		} else if (diff < 0) {
			actor[6] -= Math.min(5, -diff);
		}
	}

	/**
	 * Returns true once stopped; while roadOffset is above -2177 the car steers right and brakes
	 * by 5 only above 120, otherwise it brakes by 10.
	 */
	public static final boolean brakeStep() {
		if (speed <= 0) {
			return true;
		}
		if (roadOffset > -2177) {
			horizontalDir = 1;
			if (speed >= 7864320) {
				speed -= 327680;
			}
		} else {
			horizontalDir = 0;
			speed -= 655360;
		}
		if (speed <= 0) {
			speed = 0;
			return true;
		}
		return false;
	}

	/**
	 * 0 from row 151, 15-pixel bands up to row 91, then 27-pixel bands capped at 5, doubled
	 * because the size table holds pairs; row 100 gives 6 and row 40 gives 10.
	 */
	public static final int sizeRow(final int y) {
		int index;
		if (151 <= y) {
			index = 0;
		} else if (91 >= y) {
			index = (91 - y) / 27 + 4;
			if (index >= 6) {
				index = 5;
			}
		} else {
			index = (151 - y) / 15;
		}
		return index << 1;
	}

	/**
	 * The text image is rendered again only when a full redraw was requested, but the panel frame
	 * is drawn in full every frame.
	 */
	public static final void drawDialog(final Graphics graphics) {
		if (skipKeys) {
			renderPanel();
		} else {
			skipKeys = true;
		}
		drawPanel(graphics);
		if (speaker >= 0) {
			drawPortrait(graphics, speaker, 31);
		}
		skipKeys = false;
	}

	/**
	 * Shows the next text id of activeScript in a panel two or three rows high, 9 pixels a row;
	 * when the script is done the dialog closes and false is returned.
	 */
	public static final boolean advanceScript() {
		if (activeScript.length > scriptPos) {
			panelHeight = 27;
			textLines = wrapText(activeScript[scriptPos]);
			visibleLines = Math.min(textLines.length, 3);
			visibleLines = Math.max(2, visibleLines);
			panelHeight = 9 * visibleLines;
			scriptPos++;
			return true;
		}
		dialogOpen = false;
		return false;
	}

	/**
	 * Opens the result panel with the win or lose script and its sound; each line stays for 3
	 * seconds.
	 */
	public static final void endDrive(final boolean won) {
		speaker = -1;
		setupResultPanel();
		scriptPos = 0;
		if (won) {
			gameSubState = 5;
			activeScript = winScript;
			playSoundEffect(3, false);
		} else {
			gameSubState = 4;
			activeScript = loseScript;
			playSoundEffect(4, false);
		}
		showScrollBar = false;
		showBorder = false;
		cornerRadius = 6;
		advanceScript();
		setStateTimer(3);
		skipKeys = true;
		dialogOpen = true;
	}

	/**
	 * dialogScript holds (text id, speaker) pairs; each call shows one pair and returns false once
	 * fewer than two bytes remain.
	 */
	public static final boolean advanceRaceScript() {
		skipKeys = true;
		dialogOpen = true;
		if (scriptPos == 0) {
			panelY = 7;
			panelWidth = 83;
			panelX = 36;
			fontIndex = 0;
			showScrollBar = false;
			cornerRadius = 30;
		}
		if (scriptPos < dialogScript.length - 1) {
			final byte id = dialogScript[scriptPos];
			panelHeight = 27;
			textLines = wrapText(id);
			visibleLines = Math.min(textLines.length, 3);
			visibleLines = Math.max(2, visibleLines);
			panelHeight = 9 * visibleLines;
			speaker = dialogScript[scriptPos + 1];
			scriptPos += 2;
			return true;
		}
		speaker = -1;
		return false;
	}

	/**
	 * New random positions every frame: type 1 draws 65 short diagonal streaks; type 2 draws 25
	 * dots and 30 flakes of four random pixels each.
	 */
	public static final void drawWeather(final Graphics graphics) {
		graphics.setClip(0, 0, 128, 160);
		graphics.setColor(12632256);
		if (weatherType == 1) {
			for (int i = 0; i < 65; i++) {
				final int x = randomRange(0, 128);
				final int y = randomRange(0, 172);
				final int len = randomRange(1, 3);
				graphics.drawLine(x, y, x + len, y + len);
			}
		} else if (weatherType == 2) {
			graphics.setColor(12632256);
			for (int i = 0; i < 25; i++) {
				graphics.fillRect(randomRange(0, 128), randomRange(0, 172), 1, 1);
			}
			graphics.setColor(-1);
			for (int i = 0; i < 30; i++) {
				drawSnowflake(graphics, randomRange(0, 128), randomRange(0, 172));
			}
		}
	}

	public static final void drawSnowflake(final Graphics graphics, final int x, final int y) {
		for (int i = 0; i < 4; i++) {
			graphics.fillRect(randomRange(x - 1, x + 1), randomRange(y - 1, y + 1), 1, 1);
		}
	}

	/**
	 * Starts a run at speed 200 with 100 lives at row 151 and roadOffset -2176; computeRoadScale
	 * relies on the road state set above. Each stage then adds its starting cars at row 24 and its
	 * timer.
	 */
	public static final void resetRoad() {
		leftSlope = 252;
		rightSlope = 252;
		roadLeft = 0;
		roadRight = 0;
		roadOffset = -2176;
		curvingLeft = false;
		curvingRight = false;
		lastCurveEnd = 0;
		curveFrom = 0;
		curveTo = 0;
		curveMid = 0;
		curveRange = 0;
		distance = 0;
		lastDistance = 0;
		roadPhase = 0;
		roadScale = 0;
		horizonOffset = 0;
		horizonDivisor = 0;
		animStep = 0;
		stageStep = 0;
		subTimer = 0;
		phaseStep = 0;
		lastLeftSpawn = 0;
		lastRightSpawn = 0;
		stageArmed = true;
		speed = 13107200;
		traffic = new Vector();
		opponents = new Vector();
		horizontalDir = 0;
		verticalDir = 0;
		playerY = 151;
		lives = 100;
		flashFlags = 0;
		flashOffset = 0;
		bgOffset = 0;
		bgScale = 0;
		nextOpponentDist = 0;
		nextOncomingDist = 0;
		dialogOpen = false;
		setCarFrame(1);
		computeRoadScale();
		switch (gameMode) {
		case 1:
			addOpponent(0, 24, 0, -1, 0);
			addOpponent(1, 24, 0, -1, 0);
			setStateTimer(60);
			break;
		case 3:
			addOpponent(1, 24, 0, -1, 0);
			setStateTimer(6);
			break;
		case 5:
			setStateTimer(4);
			addOpponent(1, 24, 0, -1, 0);
			break;
		case 7:
			addOpponent(1, 24, 0, -1, 0);
			playerY = 94;
			setStateTimer(4);
			setCarFrame(1);
			break;
		case 9:
			auxData[1] = 60;
			addOpponent(1, 24, 0, -1, 0);
			playerY = 94;
			setCarFrame(1);
			setStateTimer(4);
			charX = 0;
			break;
		case 11:
			addOpponent(1, 24, 0, -1, 0);
			addOpponent(0, 24, 0, -1, 0);
			setStateTimer(60);
			break;
		case 15:
			stageArmed = false;
			break;
		default:
			break;
		}
	}

	public static final void clearGameData() {
		stageLevels = null;
		carHeights = null;
		roadsideHalfWidths = null;
		carModels = null;
		traffic = null;
		opponents = null;
		System.gc();
	}

	/**
	 * Spawns when distance reaches the scheduled value and clears the schedule to 0; callers check
	 * that it is above 0 first.
	 */
	public static final void spawnTimed(final int side) {
		if (side == 1) {
			if (distance >= nextOncomingDist) {
				addOpponent(1, 24, randomRange(120, 180), -1, 0);
				nextOncomingDist = 0;
			}
		} else if (distance >= nextOpponentDist) {
			addOpponent(0, 24, randomRange(120, 180), -1, 0);
			nextOpponentDist = 0;
		}
	}

	/**
	 * The obstacle moves like a same-direction car but stays between rows 24 and 60.
	 */
	public static final void updateObstacle() {
		if (auxData == null) {
			return;
		}
		auxData[1] = (int) (auxData[1] + (advanceCar(auxData[1] << 16, auxData[3] << 16, 0) >> 16));
		if (auxData[1] > 60) {
			auxData[1] = 60;
		} else if (auxData[1] < 24) {
			auxData[1] = 24;
		}
		auxData[0] = carScreenX(auxData[1] << 16, auxData[2], 0);
		auxData[4] = sizeRow(auxData[1]);
	}

	public static final void drawObstacle(final Graphics graphics) {
		if (auxData != null && auxData[1] >= 40) {
			drawSpriteStrip(graphics, carModels[2] + auxData[4] + 1, auxData[0], auxData[1], 8);
		}
	}

	/**
	 * One scene frame: special sub-states first, then the update unless paused, then the cached
	 * background, actors, panel and softkeys; the frame is padded to 83 ms.
	 */
	public static final void drawSceneFrame(final Graphics graphics) {
		frameStartTime = System.currentTimeMillis();
		if (gameSubState == 80) {
			drawMessageScreen(graphics, 123, 0, 112);
			return;
		}
		// A long intro scrolls in a panel; a short one is drawn as a plain message screen.
		if (gameSubState == 100) {
			if (scrollMax <= 0) {
				drawMessageScreen(graphics, 116, 115, 112);
			} else {
				updatePanelScroll();
				renderPanel();
				if (redrawAll) {
					drawScreenBackground(graphics, 1590399);
					drawTitleBar(graphics, 116);
					drawBottomBar(graphics, 115, 112);
				}
				drawPanel(graphics);
				redrawAll = false;
				redrawPending = false;
			}
			return;
		}
		if (gameSubState == 90) {
			drawConfirmBox(graphics, true);
			gameSubState = 99;
			return;
		}
		if (gameSubState == 99) {
			textLines = null;
			if (attemptsLeft == 3) {
				loadSceneStage();
			}
			prepareSceneImages();
			initScene();
			System.gc();
			redrawAll = true;
		} else {
			// Advancing skips stage 13.
			if (gameSubState == 98) {
				releaseScene();
				gameMode++;
				if (gameMode == 13) {
					gameMode++;
				}
				saveGame();
				resetGame();
				return;
			}
			if (gameSubState == 89) {
				drawConfirmBox(graphics, false);
				gameSubState = 97;
				return;
			}
			if (gameSubState == 97) {
				switchScreen(true);
				return;
			}
		}
		if (!paused) {
			// updateScene returns false in stage 4, which keeps updateEnemy from running.
			if (updateScene()) {
				updateEnemy();
			}
			updateCharacter();
		}
		// sceneImage caches the background: it is redrawn only on a full redraw, and the bottom
		// strip and the prop only when marked dirty.
		if (redrawAll) {
			drawSceneBackground();
			redrawAll = false;
			if (gameMode == 0) {
				propDirty = true;
			}
			bottomDirty = true;
		}
		if (bottomDirty) {
			sceneGraphics.setClip(0, 162, 128, 10);
			sceneGraphics.drawImage(frameImages[21], 0, 162, 0);
			sceneGraphics.drawImage(frameImages[21], 64, 162, 0);
			bottomDirty = false;
		}
		if (propDirty) {
			drawProp();
			propDirty = false;
		}
		resetClip(graphics);
		graphics.drawImage(sceneImage, 0, 0, 0);
		drawEnemy(graphics);
		drawMeter(graphics);
		drawCharacter(graphics);
		drawSceneProps(graphics);
		if (dialogOpen) {
			updatePanelScroll();
			renderPanel();
			skipKeys = true;
			drawPanel(graphics);
		}
		drawSelector(graphics);
		if (paused) {
			drawPauseBox(graphics);
		}
		// Softkeys: nothing on the left and text 121 during a dialog, 113 while choosing a
		// character, otherwise 119 and 112.
		int leftKey;
		int rightKey;
		if (dialogOpen) {
			leftKey = 0;
			rightKey = 121;
		} else if (selectorState == 3) {
			leftKey = 0;
			rightKey = 113;
		} else {
			leftKey = 119;
			rightKey = 112;
		}
		drawSoftkeys(graphics, leftKey, rightKey);
		redrawPending = false;
		redrawAll = false;
		final long elapsed = System.currentTimeMillis() - frameStartTime;
		// Holds the scene at about twelve frames per second.
		if (elapsed < 83L) {
			try {
				Thread.sleep(83L - elapsed);
			} catch (InterruptedException ex) {
			}
		}
	}

	public static final void handleSceneKey(final int action) {
		if (gameSubState == 80) {
			if (redrawAll) {
				return;
			}
			if (action == 994) {
				gameMode = 16;
				resetGame();
				nextState = 8;
			}
		} else if (gameSubState == 100) {
			if (redrawAll) {
				return;
			}
			if (action == UP) {
				scrollFlag = true;
				verticalDir = -1;
			} else if (action == DOWN) {
				scrollFlag = true;
				verticalDir = 1;
			} else if (action == 993) {
				gameSubState = 90;
			} else if (action == 994) {
				leftAtIntro = true;
				gameSubState = 89;
			}
		} else if (selectorState == 3) {
			switch (action) {
			case UP:
				selectCharacter(selectedChar - 1, false);
				break;
			case DOWN:
				selectCharacter(selectedChar + 1, true);
				break;
			case FIRE:
			case 994:
				selectorState = 2;
				bottomDirty = true;
				break;
			default:
				break;
			}
		} else if (dialogOpen) {
			if (action == UP) {
				scrollFlag = true;
				verticalDir = -1;
			} else if (action == DOWN) {
				scrollFlag = true;
				verticalDir = 1;
			} else if (action == FIRE || action == 994) {
				// Dialog steps are limited to one per 350 ms.
				if (System.currentTimeMillis() - lastSelectTime < 350L) {
					return;
				}
				// When the script ends, confirmChoice decides what follows, and the dialog stays
				// open only if it returns true.
				if (!advanceSceneScript()) {
					textLines = null;
					dialogOpen = confirmChoice();
					if (!dialogOpen) {
						bottomDirty = true;
					}
					if (speaker > 0) {
						speaker = 0;
					}
				}
				lastSelectTime = System.currentTimeMillis();
			}
		} else if (charHealth > 0 && charState != 4) {
			if (action == 993) {
				paused = !paused;
				bottomDirty = true;
				return;
			}
			if (action == 994) {
				savedSubState = gameSubState;
				gameSubState = 89;
			}
			if (paused) {
				return;
			}
			// While one direction key is held, the opposite one is ignored.
			if (action == LEFT && (!moveKeyHeld || horizontalDir == -1)) {
				horizontalDir = -1;
				facingRight = false;
				moveKeyHeld = true;
			} else if (action == RIGHT && (!moveKeyHeld || horizontalDir == 1)) {
				horizontalDir = 1;
				facingRight = true;
				moveKeyHeld = true;
			} else if (action == FIRE) {
				// In a fight FIRE asks for a strike, at most once per second; otherwise it
				// triggers the stage's action.
				if (charState == 2) {
					if (!acting && System.currentTimeMillis() - lastActionTime >= 1000L) {
						// In a fight, verticalDir 1 asks updateCharacter for a strike.
						verticalDir = 1;
					}
				} else {
					confirmChoice();
				}
				lastSelectTime = System.currentTimeMillis();
			}
		}
	}

	public static final void clearSteerInput() {
		moveKeyHeld = false;
		verticalDir = 0;
		actionFlag = false;
	}

	/**
	 * charFrameBases holds seven frame bases per character: offset 0 is used facing right, 6
	 * facing left, 4 while speaking, 1 standing in a fight, 2 striking, 3 walking in a fight and 5
	 * during the special move.
	 */
	public static final void updateCharacter() {
		if (charHealth > 0 && activeChar >= 0) {
			final int base = activeChar * 7;
			// Walking off the left edge while others can be chosen returns this character to the
			// pool with its current health.
			if (horizontalDir == -1 && charX <= 12 && charState <= 2) {
				clearSteerInput();
				if (unlockedMask > 0) {
					unlockedMask |= 1 << activeChar;
					stageLevels[activeChar] = (byte) charHealth;
					activeChar = -1;
				}
			}
			switch (charState) {
			case 0:
				if (moveKeyHeld && horizontalDir == -1 || !facingRight && animTick > 0 && walkFrame == 1 && walkFrame == 3) {
					charX -= 2;
					stepWalk(base + 6);
					break;
				}
				if (moveKeyHeld && horizontalDir == 1 && !acting || !facingRight && animTick > 0 && walkFrame == 1 && walkFrame == 3) {
					charX += 2;
					stepWalk(base + 0);
					break;
				}
				// While speaking, two frames alternate every eight ticks.
				if (speaker == 1) {
					stageStep++;
					if (stageStep >= 8) {
						stageStep = 0;
						subTimer++;
						if (subTimer > 1) {
							subTimer = 0;
						}
					}
					charFrame = charFrameBases[base + 4] + subTimer;
					break;
				}
				charFrame = walkFrame;
				if (facingRight) {
					charFrame += charFrameBases[base + 0];
					break;
				}
				charFrame += charFrameBases[base + 6];
				break;
			case 2:
				if (verticalDir == 1 && !acting && System.currentTimeMillis() - lastActionTime >= 1000L) {
					acting = true;
					actionStep = 0;
					// A strike hits only when the enemy is within 20 pixels and still has health.
					if (enemyX - charX <= 20 && enemyHealth > 0) {
						enemyHit = true;
						playSoundEffect(6, false);
					}
					lastActionTime = System.currentTimeMillis();
				}
				if (acting) {
					stepAttack(base);
					break;
				}
				if (horizontalDir == -1 && (moveKeyHeld || animTick > 0 && walkFrame == 1 && walkFrame == 3)) {
					facingRight = true;
					charX -= 2;
					stepWalk(base + 3);
					break;
				}
				if (horizontalDir == 1 && enemyX - charX > 20 && (moveKeyHeld || animTick > 0 && walkFrame == 1 && walkFrame == 3)) {
					facingRight = true;
					charX += 2;
					stepWalk(base + 3);
					break;
				}
				facingRight = true;
				horizontalDir = 0;
				charFrame = charFrameBases[base + 1];
				break;
			case 3:
				// Special move: four backward steps of 3 pixels, then five steps of the special
				// frames with the hit at step 4 and the enemy defeated at the end, except in stage
				// 14.
				if (actionPhase == 0) {
					if (actionStep < 4) {
						charX -= 3;
						animTick++;
						if (animTick >= 2) {
							animTick = 0;
							walkFrame--;
							actionStep++;
							if (walkFrame < 0) {
								walkFrame = 3;
							}
						}
						charFrame = charFrameBases[base + 0] + walkFrame;
						break;
					}
					actionStep = 0;
					actionPhase = 1;
					break;
				}
				if (actionPhase == 1) {
					if (actionStep < 5) {
						animTick++;
						if (animTick >= 2) {
							animTick = 0;
							actionStep++;
							if (actionStep == 4) {
								if (gameMode != 14) {
									enemyHit = true;
								}
								playSoundEffect(5, false);
							}
						}
						charFrame = charFrameBases[base + 5] + actionStep;
						break;
					}
					charFrame = charFrameBases[base + 0] + walkFrame;
					if (gameMode != 14) {
						damageEnemy(true);
					}
				}
				break;
			case 4:
				charFrame = charFrameBases[base + 0] + walkFrame;
				break;
			case 6:
				charX -= 3;
				stepWalk(base + 6);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * A strike lasts three ticks and its hit is applied at the end; actionPhase alternates the
	 * strike frame and the method returns true after the second strike.
	 */
	public static final boolean stepAttack(final int base) {
		animTick++;
		if (animTick >= 3) {
			actionPhase++;
			animTick = 0;
			acting = false;
			if (enemyHit) {
				damageEnemy(false);
			}
			charFrame = charFrameBases[base + 3] + walkFrame;
			if (actionPhase > 1) {
				actionPhase = 0;
				return true;
			}
		} else {
			charFrame = charFrameBases[base + 2] + actionPhase;
		}
		return false;
	}

	/**
	 * charFrame -1 draws sub-frame 136 instead of the sprite; health is shown above the character
	 * when fighting or in the special move, except in stage 14.
	 */
	public static final void drawCharacter(final Graphics graphics) {
		if (charX > -10 && activeChar >= 0) {
			if (charFrame == -1) {
				drawSubFrame(graphics, 136, charX - 25, 154, 0);
				return;
			}
			drawSpriteStrip(graphics, charFrame, charX, 162, 0);
			if (charHit) {
				drawSubFrame(graphics, 19, charX + 3 - 13, 122, 0);
			}
			if (speaker == 1) {
				drawSpriteStrip(graphics, 194, charX, 119, 0);
			} else if ((charState == 2 || charState == 3) && charHealth > 0 && gameMode != 14) {
				setDigits(charHealth);
				drawSpan(graphics, digitBuffer, digitPos, digitCount, charX, 120, 9, 0, 0);
			}
		}
	}

	/**
	 * Four-step cycle advanced every two ticks on top of the given frame base.
	 */
	public static final void stepWalk(final int index) {
		animTick++;
		if (animTick >= 2) {
			walkFrame++;
			animTick = 0;
		}
		if (walkFrame >= 4) {
			walkFrame = 0;
		}
		charFrame = charFrameBases[index] + walkFrame;
	}

	public static final void updateEnemy() {
		if (gameMode == 14) {
			return;
		}
		if (enemyHealth <= 0) {
			// A defeated enemy is replaced after one second, if more remain and the stage is not
			// being won.
			if (System.currentTimeMillis() - stateStartTime < 1000L || enemyIndex >= enemyList.length >> 1 || gameSubState == 5) {
				return;
			}
			nextEnemy();
		}
		if (enemyType == 4) {
			return;
		}
		if (gameSubState != 0 && activeChar >= 0) {
			if (gameSubState == 1) {
				// Fighters (type 1) choose actions: 0 decide, 1 wait up to 800 ms, 2 step back, 3
				// approach, 4 and 5 attack; within 20 pixels they try to attack.
				if (enemyType == 1) {
					if (enemyAction == 0) {
						if (charState != 2) {
							enemyFrame = enemyBase + 10;
							return;
						}
						if (enemyX - charX > 20) {
							if (charState != 3) {
								// A 1-in-8 chance makes the enemy wait instead of approaching.
								if (randomRange(1, 8) == 3) {
									enemyWaitStart = System.currentTimeMillis();
									enemyAction = 1;
								} else {
									enemyAction = 3;
									enemyStep = 0;
								}
							}
						} else {
							tryEnemyAttack();
						}
					}
					if (enemyAction == 1) {
						if (enemyX - charX <= 20) {
							tryEnemyAttack();
						} else if (System.currentTimeMillis() - enemyWaitStart > 800L) {
							enemyAction = 0;
						}
					}
					if (enemyAction == 2) {
						stepEnemyWalk(false);
					}
					if (enemyAction == 3) {
						stepEnemyWalk(true);
					}
					if (enemyAction == 4) {
						stepEnemyAttack(false);
					}
					if (enemyAction == 5) {
						stepEnemyAttack(true);
					}
				} else if (enemyType == 3) {
					stepEnemySpecial();
				}
			} else if (gameSubState == 3) {
				// In sub-state 3 the enemy walks in to 30 pixels, then the conversation starts.
				if (enemyX - charX >= 30) {
					stepEnemyWalk(true);
				} else if (!dialogOpen) {
					scriptPos = 0;
					advanceSceneScript();
				}
			} else if (gameSubState == 4 || gameSubState == 5) {
				enemyFrame = enemyBase + enemyWalk;
			}
		} else if (speaker == 2 && (enemyBase < 124 || enemyBase == 171)) {
			stageStep++;
			if (stageStep >= 8) {
				stageStep = 0;
				subTimer++;
				if (subTimer > 1) {
					subTimer = 0;
				}
			}
			enemyFrame = enemyBase + subTimer;
			enemyFrame += enemyBase != 171 ? 11 : 5;
		} else if (enemyAction == 2) {
			stepEnemyWalk(false);
		} else {
			enemyFrame = enemyBase + enemyWalk;
		}
	}

	/**
	 * The enemy's one-shot move: the hit shows at step 2, and at step 3 the character's health is
	 * set to 0 and the hit applied.
	 */
	public static final void stepEnemySpecial() {
		enemyFrame = enemyBase;
		enemyTick++;
		if (enemyTick >= 3) {
			enemyTick = 0;
			enemyStep++;
			if (enemyStep == 2) {
				if (charState != 6) {
					charHit = true;
				}
				playSoundEffect(5, true);
			}
		}
		if (enemyStep < 3) {
			enemyFrame += 5 + enemyStep;
		} else {
			if (enemyStep == 3) {
				enemyStep++;
				charHealth = 0;
				applyEnemyHit();
			}
			enemyFrame += enemyBase != 178 ? enemyWalk : 4;
		}
	}

	/**
	 * Alternates a 20-tick rest on frame 130 with a 15-tick animation switching between 131 and
	 * 132 every eight ticks; while a dialog is open only the tick advances.
	 */
	public static final void updateIdleEnemy() {
		enemyTick++;
		if (dialogOpen) {
			return;
		}
		if (enemyStep == 1) {
			if (enemyTick >= 15) {
				enemyStep = 0;
				enemyTick = 0;
			}
			enemyFrame = 131 + enemyTick / 8 % 2;
		} else {
			if (enemyTick >= 20) {
				enemyStep = 1;
				enemyTick = 0;
			}
			enemyFrame = 130;
		}
	}

	/**
	 * Two steps of two ticks; the first shows frame 8 or 9 by direction. Afterwards the enemy
	 * turns, goes back to deciding and applies a pending hit on the character.
	 */
	public static final void stepEnemyAttack(final boolean right) {
		if (enemyStep == 0) {
			if (right) {
				enemyFrame = 8;
			} else {
				enemyFrame = 9;
			}
		} else {
			enemyFrame = 4 + enemyWalk;
		}
		enemyFrame += enemyBase;
		enemyTick++;
		if (enemyTick >= 2) {
			enemyTick = 0;
			enemyStep++;
			if (enemyStep >= 2) {
				enemyFacing = !right;
				enemyAction = 0;
				if (charHit) {
					applyEnemyHit();
				}
			}
		}
	}

	public static final void applyEnemyHit() {
		// In stage 14 a hit advances the lineup instead.
		if (gameMode == 14) {
			lineupIndex++;
			stageStep = 1;
			charHit = false;
			return;
		}
		// Damage taken comes from enemyDamage, indexed by the enemy already advanced.
		charHealth -= enemyDamage[enemyIndex - 1];
		if (charHealth <= 0) {
			charFrame = -1;
			failScene();
			// A defeated character leaves the enemy stepping back if it is left of its start
			// position.
			if (enemyX < 64 && enemyX < enemyList[enemyIndex - 1 << 1]) {
				enemyAction = 2;
			}
			enemyFrame = enemyBase + enemyWalk;
			enemyHit = false;
		}
		charHit = false;
	}

	/**
	 * A strike removes 13, 11, 11 or 15 health by character; the special move removes 100 and wins
	 * at once. Defeating the last enemy in the list also wins.
	 */
	public static final void damageEnemy(final boolean special) {
		int damage;
		if (special) {
			damage = 100;
			winScene();
		} else {
			switch (activeChar) {
			case 0:
				damage = 13;
				break;
			case 1:
				damage = 11;
				break;
			case 2:
				damage = 11;
				break;
			case 3:
				damage = 15;
				break;
			default:
				damage = 0;
				break;
			}
		}
		enemyHealth -= damage;
		if (enemyHealth <= 0) {
			enemyFrame = -1;
			stateStartTime = System.currentTimeMillis();
			charHit = false;
			// enemyIndex has already passed the defeated enemy, so enemyIndex × 2 reaching the
			// list length means it was the last.
			if (damage != 100 && enemyIndex << 1 >= enemyList.length) {
				winScene();
			}
		}
		enemyHit = false;
	}

	/**
	 * Forward moves the enemy left toward the character for 2 steps, backward moves it right for 8
	 * steps, at 2 or 3 pixels a tick by type; then it waits (action 1).
	 */
	public static final void stepEnemyWalk(final boolean forward) {
		int step;
		if (enemyType == 1) {
			step = 2;
			enemyFrame = 4;
		} else {
			step = 3;
			enemyFrame = 0;
		}
		int limit;
		if (forward) {
			enemyX -= step;
			limit = 2;
		} else {
			enemyX += step;
			limit = 8;
		}
		enemyTick++;
		if (enemyTick >= 2) {
			enemyTick = 0;
			enemyStep++;
			if (forward) {
				enemyWalk++;
				if (enemyWalk >= 4) {
					enemyWalk = 0;
				}
			} else {
				enemyWalk--;
				if (enemyWalk < 0) {
					enemyWalk = 3;
				}
			}
			if (enemyStep >= limit) {
				enemyAction = 1;
			}
		}
		enemyFrame += enemyBase + enemyWalk;
	}

	/**
	 * Frame 0 hides the enemy and -1 draws the defeated sub-frame; above it go the speech marker,
	 * a bobbing marker for type 0, or a fighter's health.
	 */
	public static final void drawEnemy(final Graphics graphics) {
		if (enemyX >= 0 && enemyFrame != 0) {
			if (enemyFrame == -1) {
				drawSubFrame(graphics, 0, enemyX - 25, 154, 0);
				return;
			}
			drawSpriteStrip(graphics, enemyFrame, enemyX, 162, 0);
			if (enemyHit) {
				drawSubFrame(graphics, 20, enemyX - 3, 122, 0);
			}
			if (speaker == 2) {
				drawSpriteStrip(graphics, 193, enemyX, 119, 0);
			} else if (enemyType == 0 && !dialogOpen) {
				drawSubFrame(graphics, 81, enemyX - 6, 119 - Math.abs(bobOffset) - 13, 0);
				bobOffset++;
				if (bobOffset > 3) {
					bobOffset = -3;
				}
			} else if (enemyType == 1 && enemyHealth > 0) {
				setDigits(enemyHealth);
				drawSpan(graphics, digitBuffer, digitPos, digitCount, enemyX, 120, 9, 0, 0);
			}
		}
	}

	/**
	 * Attacks at most once per second while the character has health; otherwise there is a 1-in-7
	 * chance to step back if left of its start position.
	 */
	public static final void tryEnemyAttack() {
		if (System.currentTimeMillis() - lastEnemyAttack >= 1000L) {
			if (charHealth > 0) {
				lastEnemyAttack = System.currentTimeMillis();
				if (!enemyFacing) {
					enemyAction = 4;
				} else {
					enemyAction = 5;
				}
				charHit = true;
				playSoundEffect(6, true);
				enemyStep = 0;
				enemyTick = 0;
			}
		} else if (enemyX < enemyList[enemyIndex - 1 << 1] && randomRange(1, 7) == 3) {
			enemyAction = 2;
		}
	}

	/**
	 * Sliding in moves the portraits 20 pixels per frame up to 157 and then opens the choice;
	 * sliding out moves them back to 0 and activates the chosen character.
	 */
	public static final void updateSelector() {
		switch (selectorState) {
		case 1:
			if (selectorOffset < 157) {
				selectorOffset += 20;
				if (selectorOffset > 157) {
					selectorOffset = 157;
				}
				if (selectorOffset == 157) {
					selectorState = 3;
					selectCharacter(selectedChar, true);
					bottomDirty = true;
				}
			}
			break;
		case 2:
			if (selectorOffset > 0) {
				selectorOffset -= 20;
				break;
			}
			selectorState = 0;
			activeChar = selectedChar;
			// XOR clears the bit, since a chosen character's bit is set.
			unlockedMask ^= 1 << activeChar;
			activateCharacter();
			break;
		default:
			break;
		}
	}

	/**
	 * Resets the animation, places the character (from the lineup in stage 14, else at x 20),
	 * enters fight mode in phase 1, restores its stored health and loads the dialog script for
	 * character + stage × 2.
	 */
	public static final void activateCharacter() {
		walkFrame = 0;
		actionStep = 0;
		actionPhase = 0;
		acting = false;
		charState = 0;
		if (lineup != null) {
			charX = lineup[lineupIndex << 1];
			activeChar = lineup[(lineupIndex << 1) + 1];
		} else {
			charX = 20;
		}
		if (gameSubState == 1) {
			charState = 2;
		} else {
			charState = 0;
		}
		facingRight = true;
		moveKeyHeld = false;
		animTick = 0;
		charHealth = stageLevels[activeChar];
		dialogScript = loadDialogScript(activeChar + (gameMode << 1));
		updateCharacter();
	}

	/**
	 * Brings in the next enemy with 100 health at its start x and frame base, and redraws the
	 * background so it no longer shows among those waiting.
	 */
	public static final void nextEnemy() {
		enemyWalk = 0;
		enemyStep = 0;
		enemyAction = 0;
		enemyHealth = 100;
		enemyTick = 0;
		// Enemies are (x, frame) pairs. This must only be called while enemyIndex is below the
		// count.
		enemyX = enemyList[enemyIndex << 1];
		enemyBase = enemyList[(enemyIndex << 1) + 1];
		enemyIndex++;
		if (enemyList.length > 0) {
			redrawAll = true;
		}
		enemyFrame = enemyBase;
		updateEnemy();
	}

	/**
	 * Finds the first available character from start in the given direction, wrapping around; with
	 * characters 1 and 3 available, start 2 forward gives 3 and start 4 forward wraps to 1.
	 * Returns whether the selection changed; none available gives -1.
	 */
	public static final boolean selectCharacter(final int start, final boolean forward) {
		int found = -1;
		if (forward) {
			for (int i = start; i <= 3; i++) {
				if ((1 << i & unlockedMask) > 0) {
					found = i;
					break;
				}
			}
			if (found == -1) {
				for (int i = 0; i < start; i++) {
					if ((1 << i & unlockedMask) > 0) {
						found = i;
						break;
					}
				}
			}
		} else {
			for (int i = start; i >= 0; i--) {
				if ((1 << i & unlockedMask) > 0) {
					found = i;
					break;
				}
			}
			if (found == -1) {
				for (int i = 3; i > start; i--) {
					if ((1 << i & unlockedMask) > 0) {
						found = i;
						break;
					}
				}
			}
		}
		if (selectedChar != found) {
			selectedChar = found;
			return true;
		}
		return false;
	}

	/**
	 * Portraits are stacked 40 pixels apart upward from selectorOffset, character 3 lowest; while
	 * sliding out, the chosen one stays in its slot once the stack has passed it. In choice mode a
	 * cursor and a name box with text 125 + character mark the selection.
	 */
	public static final void drawSelector(final Graphics graphics) {
		if (selectorState <= 0 && !redrawAll) {
			return;
		}
		int offset = selectorOffset;
		resetClip(graphics);
		graphics.setColor(0);
		boolean drawSelected = false;
		switch (selectorState) {
		case 1:
		case 3:
			for (int i = 3; i >= 0; i--) {
				if (offset <= 0) {
					return;
				}
				if ((unlockedMask & 1 << i) > 0) {
					drawPortrait(graphics, i, offset);
				}
				offset -= 40;
			}
			break;
		case 2:
			for (int i = 3; i >= 0; i--) {
				if (i == selectedChar && offset < 31) {
					drawSelected = true;
				} else if (offset > 0) {
					if ((unlockedMask & 1 << i) > 0) {
						drawPortrait(graphics, i, offset);
					}
					offset -= 40;
				}
			}
			break;
		default:
			break;
		}
		if (drawSelected || redrawAll) {
			drawPortrait(graphics, selectedChar, 31);
		}
		if (selectorState == 3) {
			final int y = 144 - (3 - selectedChar) * 40;
			drawSubFrame(graphics, 80, 31, y - 10, 0);
			resetClip(graphics);
			final int width = measureText(125 + selectedChar);
			graphics.setColor(3355443);
			graphics.fillRoundRect(61, y - 6, width + 6 + 1, 13, 6, 6);
			graphics.setColor(26333);
			graphics.drawRoundRect(61, y - 6, width + 6, 12, 6, 6);
			drawText(graphics, 125 + selectedChar, 61 + (width >> 1) + 3 + 1, y, 5, 0, 0);
		}
	}

	/**
	 * Scene stages use sub-frames 76 to 79, races 158 to 161.
	 */
	public static final void drawPortrait(final Graphics graphics, final int index, final int y) {
		if (index > 3) {
			return;
		}
		drawSubFrame(graphics, ((gameMode & 1) == 0 ? 76 : 158) + index, 3, y - 27, 0);
	}

	/**
	 * Centred at half the panel width; empty rows draw nothing.
	 */
	public static final void drawTextLine(final Graphics graphics, final byte[] line, final int y) {
		if (line.length > 0) {
			drawSpan(graphics, line, 0, line.length, panelWidth >> 1, y, 1, fontIndex, 0);
		}
	}

	/**
	 * The full-size image built for the intro panel becomes the scene background buffer (a new one
	 * is made only if neither exists), and new panel and scroll-bar images are sized for dialogs.
	 */
	public static final void prepareSceneImages() {
		panelWidth = 96;
		panelHeight = 45;
		scrollBarHeight = 5;
		if (panelImage != null) {
			sceneImage = panelImage;
			sceneGraphics = panelGraphics;
		} else if (sceneImage == null) {
			sceneImage = Image.createImage(128, 172);
			sceneGraphics = sceneImage.getGraphics();
		}
		panelImage = Image.createImage(panelWidth, panelHeight);
		panelGraphics = panelImage.getGraphics();
		scrollBarImage = Image.createImage(7, panelHeight);
		drawScrollBar(scrollBarImage.getGraphics());
	}

	/**
	 * A full render fills the panel and draws the visible rows, centred vertically when nothing
	 * scrolls; otherwise one ring-buffer slot is redrawn after a scroll step.
	 */
	public static final void renderPanel() {
		if (skipKeys) {
			panelGraphics.setClip(0, 0, panelWidth, panelHeight);
			panelGraphics.setColor(panelColor);
			panelGraphics.fillRect(0, 0, panelWidth, panelHeight);
			final int end = Math.min(textLines.length, scrollOffset + visibleLines);
			int y;
			if (scrollMax > 0) {
				y = 0;
			} else {
				y = (visibleLines - textLines.length >> 1) * 9;
			}
			for (int i = scrollOffset; i < end; i++) {
				drawTextLine(panelGraphics, textLines[i], y);
				y += 9;
			}
		} else if (redrawPending) {
			int line;
			int index;
			// Scrolling down reuses the slot the top row just left for the new bottom row: with 15
			// visible rows, moving from offset 0 to 1 draws row 15 into slot 0.
			if (verticalDir == 1) {
				line = scrollOffset - 1;
				index = visibleLines + line;
			} else {
				line = scrollOffset;
				index = line;
			}
			// the panel image is used as a ring buffer of text rows
			final int y = line % visibleLines * 9;
			panelGraphics.setColor(panelColor);
			panelGraphics.setClip(0, y, panelWidth, 9);
			panelGraphics.fillRect(0, y, panelWidth, 9);
			drawTextLine(panelGraphics, textLines[index], y);
		}
	}

	/**
	 * A full draw adds the frame (a rounded box, wider when a scroll bar shows), the border and
	 * the panel image; otherwise the ring buffer is drawn in two slices starting from the oldest
	 * slot.
	 */
	public static final void drawPanel(final Graphics graphics) {
		if (skipKeys) {
			resetClip(graphics);
			graphics.setColor(panelColor);
			if (!showScrollBar && scrollMax <= 0) {
				if (cornerRadius > 0) {
					graphics.fillRoundRect(panelX - 6, panelY - 5, panelWidth + 12, panelHeight + 10, cornerRadius, cornerRadius);
					graphics.setColor(borderColor);
					graphics.drawRoundRect(panelX - 6, panelY - 5, panelWidth + 12, panelHeight + 10, cornerRadius, cornerRadius);
				}
			} else {
				if (cornerRadius > 0) {
					graphics.fillRoundRect(panelX - 6, panelY - 5, panelWidth + 20, panelHeight + 10, cornerRadius, cornerRadius);
					graphics.setColor(borderColor);
					graphics.drawRoundRect(panelX - 6, panelY - 5, panelWidth + 20, panelHeight + 10, cornerRadius, cornerRadius);
				}
				graphics.setColor(borderColor);
				graphics.drawRect(panelX + panelWidth, panelY - 1, 8, panelHeight + 1);
			}
			if (showBorder) {
				graphics.setColor(borderColor);
				graphics.drawRect(panelX - 1, panelY - 1, panelWidth + 1, panelHeight + 1);
			}
			graphics.setClip(panelX, panelY, panelWidth, panelHeight);
			graphics.drawImage(panelImage, panelX, panelY, 0);
		} else {
			// With offset 1, 15 rows and height 135 the split is 9: image rows 9 to 134 fill the
			// top and rows 0 to 8 the bottom.
			final int split = scrollOffset % visibleLines * 9;
			final int rest = panelHeight - split;
			graphics.setClip(panelX, panelY, panelWidth, rest);
			graphics.drawImage(panelImage, panelX, panelY - split, 0);
			graphics.setClip(panelX, panelY + rest, panelWidth, split);
			graphics.drawImage(panelImage, panelX, panelY + rest, 0);
		}
		if (showScrollBar || scrollMax > 0) {
			resetClip(graphics);
			final int barX = panelX + panelWidth + 1;
			graphics.drawImage(scrollBarImage, barX, panelY, 0);
			if (scrollMax > 0) {
				graphics.setColor(scrollBarColor);
				// The thumb moves linearly between the arrow cells: y = panelY + 7 + (height -
				// thumb - 14) × offset / scrollMax.
				graphics.fillRect(barX, panelY + 6 + 1 + (panelHeight - scrollBarHeight - 14) * scrollOffset / scrollMax, 7, scrollBarHeight);
			}
			// The arrow for the current scroll direction is drawn from another cell of
			// scrollArrowImage.
			if (verticalDir < 0) {
				graphics.setClip(barX, panelY, 7, 6);
				graphics.drawImage(scrollArrowImage, barX - 21, panelY, 0);
			} else if (verticalDir > 0) {
				graphics.setClip(barX, panelY + panelHeight - 6, 7, 6);
				graphics.drawImage(scrollArrowImage, barX - 14, panelY + panelHeight - 6, 0);
			}
		}
		if (showBorder) {
			graphics.setColor(borderColor);
			graphics.drawRect(panelX - 1, panelY - 1, panelWidth + 1, panelHeight + 1);
		}
		skipKeys = false;
	}

	/**
	 * A press scrolls one row at once and a held key scrolls every 100 ms; nothing moves while a
	 * redraw is pending, so every step is drawn.
	 */
	public static final void updatePanelScroll() {
		if (scrollMax > 0 && verticalDir != 0 && !redrawPending && !redrawAll) {
			if (!scrollFlag) {
				if (System.currentTimeMillis() - lastScrollTime > 100L) {
					scrollStep();
					lastScrollTime = System.currentTimeMillis();
				}
			} else {
				scrollStep();
				scrollFlag = false;
				lastScrollTime = System.currentTimeMillis();
			}
		}
	}

	public static final void scrollStep() {
		if (verticalDir == -1) {
			if (scrollOffset > 0) {
				scrollOffset--;
				redrawPending = true;
			}
		} else if (scrollOffset < scrollMax) {
			scrollOffset++;
			redrawPending = true;
		}
	}

	/**
	 * With no active character, several available ones open the sliding selector and a single one
	 * (mask 1, 2, 4 or 8) is chosen automatically.
	 */
	public static final boolean updateScene() {
		if (selectorState <= 0) {
			if (activeChar == -1 && unlockedMask > 0) {
				if (unlockedMask != 1 && unlockedMask != 2 && unlockedMask != 4 && unlockedMask != 8) {
					selectorState = 1;
				} else {
					selectorState = 2;
					selectCharacter(selectedChar, true);
				}
			}
		} else {
			updateSelector();
		}
		final boolean result = updateSceneMode();
		updateTimerTick();
		return result;
	}

	public static final boolean updateSceneMode() {
		switch (gameMode) {
		case 0:
			// Stage 0 runs a 12-second cycle: the prop changes when 6, 4 and 3 seconds remain, and
			// standing at x 58 or more in the last phase fails.
			if (gameSubState != 4 && gameSubState != 5) {
				if (countdown <= 0) {
					setStateTimer(12);
					if (animStep != 0) {
						animStep = 0;
						propDirty = true;
					}
				} else if (countdown <= 3) {
					if (animStep != 3) {
						animStep = 3;
						propDirty = true;
					}
				} else if (countdown <= 4) {
					if (animStep != 2) {
						animStep = 2;
						propDirty = true;
					}
				} else if (countdown <= 6 && animStep != 1) {
					animStep = 1;
					propDirty = true;
				}
			}
			if (charX >= 58 && gameSubState != 4 && animStep == 3 && activeChar >= 0) {
				failScene();
			}
			// Once the meter is started, failing its charge fails the stage.
			if (gameSubState == 0 && actionFlag && !updateMeter()) {
				failScene();
			}
			// From x 68 on, the character can no longer move right.
			if (charX >= 68) {
				if (!acting) {
					clearSteerInput();
					acting = true;
				}
				break;
			}
			acting = false;
			break;
		case 2:
			// Stage 2: the special move starts when character 2 fights at 80 health or less with
			// mask 11, characters 0, 1 and 3 all still waiting.
			if (charState == 2 && activeChar == 2 && charHealth <= 80 && unlockedMask == 11) {
				animTick = 0;
				actionStep = 0;
				charState = 3;
				actionPhase = 0;
				enemyHit = false;
			}
			break;
		case 4:
			// Stages 4, 6 and 8 scroll the sky and start the conversation once the enemy is within
			// 30 pixels.
			updateBackgroundScroll();
			if (gameSubState == 0 && !dialogOpen && enemyX - charX < 30) {
				clearSteerInput();
				scriptPos = 0;
				advanceSceneScript();
			}
			updateIdleEnemy();
			// Stage 4 returns false so updateEnemy does not run.
			return false;
		case 6:
			updateBackgroundScroll();
			if (gameSubState == 0) {
				if (!dialogOpen && enemyX - charX < 30) {
					clearSteerInput();
					scriptPos = 0;
					advanceSceneScript();
				}
				break;
			}
			// Stage 6 sub-state 7: the enemy walks in to x 64, then play begins with it as type 0.
			if (gameSubState == 7) {
				if (enemyX > 64) {
					stepEnemyWalk(true);
					break;
				}
				gameSubState = 0;
				charState = 0;
				enemyFrame = enemyBase + 4;
				enemyType = 0;
			}
			break;
		case 8:
			updateBackgroundScroll();
			if (gameSubState == 0 && !dialogOpen && enemyX - charX < 30) {
				clearSteerInput();
				scriptPos = 0;
				advanceSceneScript();
			}
			break;
		case 10:
			if (gameSubState == 0) {
				if (!dialogOpen && enemyX - charX < 30) {
					clearSteerInput();
					scriptPos = 0;
					advanceSceneScript();
				}
				break;
			}
			// Stage 10 uses the same trigger for character 0 with mask 14.
			if (charState == 2 && activeChar == 0 && charHealth <= 80 && unlockedMask == 14) {
				animTick = 0;
				actionStep = 0;
				charState = 3;
				actionPhase = 0;
				enemyHit = false;
			}
			break;
		case 12:
			if (gameSubState == 0) {
				// Stage 12: animStep steps every 2 seconds and wraps from 4 to -3, so its absolute
				// value falls from 4 to 0 and rises again; passing that phase's threshold in
				// levelData, or failing the meter, brings the enemy in for its move.
				if (countdown <= 0) {
					setStateTimer(2);
					animStep++;
					if (animStep > 4) {
						animStep = -3;
					}
				}
				if (charX >= levelData[Math.abs(animStep) * 10 + 1] && gameSubState == 0) {
					playSoundEffect(9, false);
					gameSubState = 7;
					charState = 4;
				}
			} else if (gameSubState == 7) {
				if (enemyX > 113) {
					stepEnemyWalk(true);
				} else {
					gameSubState = 1;
					enemyType = 3;
					enemyStep = 0;
				}
			}
			if (gameSubState == 0 && actionFlag && !updateMeter()) {
				playSoundEffect(9, false);
				gameSubState = 7;
				charState = 4;
			}
			if (charX >= 76) {
				if (!acting) {
					clearSteerInput();
					acting = true;
				}
				break;
			}
			acting = false;
			break;
		case 14:
			// Stage 14 sub-state 8 plays the closing sequence: lineup members take their turns,
			// then walk off, and sub-state 98 follows; actionFlag toggles every 600 ms to
			// alternate the prop frame.
			if (gameSubState == 8) {
				stepEnemySpecial();
				if (enemyStep > 9) {
					enemyStep = 0;
				}
				if (animStep == 0) {
					if (lineupIndex == 1) {
						activateCharacter();
						animStep = 1;
						charState = 3;
						actionStep = 0;
						redrawAll = true;
					}
				} else if (animStep == 1) {
					if (stageStep == 1) {
						activateCharacter();
						actionPhase = 1;
						charState = 3;
						actionStep = 0;
						redrawAll = true;
						stageStep = 0;
					}
					if (lineupIndex == 3) {
						animStep = 2;
						actionPhase = 0;
						charState = 6;
						facingRight = false;
					}
				} else if (animStep == 2 && charX <= -11) {
					gameSubState = 98;
				}
				if (System.currentTimeMillis() - stateStartTime > 600L) {
					actionFlag = !actionFlag;
					stateStartTime = System.currentTimeMillis();
				}
				break;
			}
			enemyFrame = enemyBase + enemyWalk;
			break;
		default:
			break;
		}
		return true;
	}

	/**
	 * Character 0 adds 2 per frame, 3 adds 4, and 1 or 2 subtract 48; 608 wins and -608 fails.
	 * From 0, character 3 needs 152 frames, and characters 1 and 2 fail after 13.
	 */
	public static final boolean updateMeter() {
		switch (activeChar) {
		case 0:
			stageStep += 2;
			break;
		case 1:
		case 2:
			stageStep -= 48;
			break;
		case 3:
			stageStep += 4;
			break;
		default:
			break;
		}
		if (stageStep >= 608) {
			winScene();
		} else if (stageStep <= -608) {
			return false;
		}
		return true;
	}

	/**
	 * Stages 0 and 12 cost an attempt and show the intro again; 2, 8 and 10 let the next character
	 * in unless none is left; 4 and 6 go back to choosing. With no attempts left the game ends.
	 */
	public static final void characterLost() {
		charX = -20;
		switch (gameMode) {
		case 0:
		case 12:
			attemptsLeft--;
			prepareIntroPanel(true);
			break;
		case 2:
		case 8:
		case 10:
			if (unlockedMask <= 0) {
				attemptsLeft--;
				prepareIntroPanel(true);
				break;
			}
			gameSubState = 1;
			activeChar = -1;
			break;
		case 4:
		case 6:
			gameSubState = 0;
			speaker = -1;
			activeChar = -1;
			redrawAll = true;
			break;
		default:
			break;
		}
		if (attemptsLeft <= 0) {
			clearSave();
			releaseScene();
			prepareResultText(false);
		}
	}

	/**
	 * Stage 0's dotted lines from levelData show only in prop phases 2 and 3; stage 12 draws the
	 * current phase's lines from its group of ten.
	 */
	public static final void drawSceneProps(final Graphics graphics) {
		switch (gameMode) {
		case 0:
			if (charX < 62) {
				drawSubFrame(graphics, 81, 94, 117 - Math.abs(bobOffset), 0);
				bobOffset++;
				if (bobOffset > 3) {
					bobOffset = -3;
				}
			}
			if (animStep != 2 && animStep != 3) {
				break;
			}
			resetClip(graphics);
			graphics.setColor(16580354);
			graphics.setStrokeStyle(Graphics.DOTTED);
			graphics.drawLine(levelData[0], levelData[6], levelData[1], levelData[7]);
			graphics.drawLine(levelData[5], levelData[11], levelData[4], levelData[9]);
			graphics.setStrokeStyle(Graphics.SOLID);
			break;
		case 4:
			drawSpriteStrip(graphics, 128 + (enemyTick >> 1) % 2, 126, 162, 0);
			drawScrollingSky(graphics);
			break;
		case 6:
		case 8:
			drawScrollingSky(graphics);
			break;
		case 12: {
			drawSpriteStrip(graphics, 133 + Math.abs(animStep), 95, 92, 0);
			if (charX < 52) {
				drawSubFrame(graphics, 81, 58, 96 - Math.abs(bobOffset), 0);
				bobOffset++;
				if (bobOffset > 3) {
					bobOffset = -3;
				}
			}
			resetClip(graphics);
			final int base = Math.abs(animStep) * 10;
			graphics.setColor(16711680);
			graphics.setStrokeStyle(Graphics.DOTTED);
			graphics.drawLine(levelData[base], levelData[base + 5], levelData[base + 1], levelData[base + 6]);
			graphics.drawLine(levelData[base], levelData[base + 5], levelData[base + 4], levelData[base + 9]);
			graphics.setStrokeStyle(Graphics.SOLID);
			break;
		}
		case 14: {
			int frame;
			if (actionFlag) {
				frame = 128;
			} else {
				frame = 127;
			}
			drawSubFrame(graphics, frame, 61, 0, 0);
			break;
		}
		default:
			break;
		}
		if (activeChar >= 0) {
			drawPortrait(graphics, activeChar, 31);
		}
	}

	/**
	 * The meter marker rises by stageStep / 16, so 608 raises it 38 pixels.
	 */
	public static final void drawMeter(final Graphics graphics) {
		switch (gameMode) {
		case 0:
			drawSubFrame(graphics, 68, 55, 73 - (stageStep >> 4), 0);
			break;
		case 12:
			drawSubFrame(graphics, 68, 107, 104 - (stageStep >> 4), 0);
			break;
		default:
			break;
		}
	}

	public static final boolean confirmChoice() {
		if (gameSubState == 5) {
			gameSubState = 98;
			return false;
		}
		if (gameSubState == 4) {
			characterLost();
			return false;
		}
		switch (gameMode) {
		case 0:
			if (gameSubState == 0 && charX >= 62) {
				actionFlag = true;
			}
			break;
		case 2:
			if (gameSubState == 0) {
				gameSubState = 1;
				charState = 2;
				enemyType = 1;
			}
			break;
		case 4:
			if (gameSubState == 0 && enemyX - charX <= 30) {
				if (activeChar == 2) {
					winScene();
				} else {
					failScene();
				}
				return true;
			}
			break;
		case 6:
			if (gameSubState == 0 && enemyX - charX <= 30) {
				if (activeChar == 0) {
					winScene();
				} else {
					failScene();
				}
				return true;
			}
			break;
		case 8:
			if (gameSubState == 0 && enemyX - charX <= 30) {
				if (activeChar == 1) {
					winScene();
					return true;
				}
				gameSubState = 1;
				charState = 2;
				enemyType = 1;
			}
			break;
		case 10:
			if (gameSubState == 0 && enemyX - charX <= 30) {
				gameSubState = 1;
				charState = 2;
				enemyType = 1;
			}
			break;
		case 12:
			if (gameSubState == 0 && charX >= 52) {
				if (actionFlag) {
					stageStep++;
					break;
				}
				actionFlag = true;
			}
			break;
		case 14:
			if (gameSubState == 0) {
				enemyStep = 4;
				gameSubState = 8;
			}
			break;
		default:
			break;
		}
		return false;
	}

	public static final void loadSceneStage() {
		loadFrameData(true);
		loadLevelAssets();
		switch (gameMode) {
		case 0:
			generateStars();
			loadSceneData(2);
			break;
		case 2:
			loadSceneData(3);
			break;
		case 4:
			loadSceneData(3);
			break;
		case 6:
			loadSceneData(3);
			break;
		case 8:
			loadSceneData(3);
			break;
		case 10:
			generateStars();
			loadSceneData(3);
			break;
		case 12:
			loadSceneData(1);
			break;
		case 14:
			loadSceneData(3);
			lineup = new short[] {46, 3, 39, 2, 32, 0, 25, 1};
			break;
		default:
			break;
		}
		// second font with a recoloured palette
		final byte[] png = readResourceBytes("/f0.png", 747);
		patchChunk(png, new byte[] {-1, -1, -1, 0, 0, 0});
		fontImages[1] = Image.createImage(png, 0, png.length);
	}

	public static final void drawSceneBackground() {
		drawSceneBase();
		if (enemyIndex < enemyList.length >> 1) {
			for (int i = enemyList.length - 1; i > enemyIndex << 1; i -= 2) {
				drawSpriteStrip(sceneGraphics, enemyList[i] + 0, enemyList[i - 1], 162, 0);
			}
		}
	}

	public static final void drawSceneBase() {
		resetClip(sceneGraphics);
		switch (gameMode) {
		case 0:
			fillSceneBackground(1704095);
			drawSpriteStrip(sceneGraphics, 190, 64, 157, 0);
			break;
		case 2:
			for (int i = 0; i < 11; i++) {
				for (int j = 0; j < 8; j++) {
					drawSubFrame(sceneGraphics, 66, j * 16, i * 16, 0);
				}
			}
			drawSpriteStrip(sceneGraphics, 192, 64, 157, 0);
			break;
		case 4:
			fillSceneBackground(9939133);
			drawWallTiles();
			drawSpriteStrip(sceneGraphics, 189, 64, 157, 0);
			break;
		case 6:
			fillSceneBackground(9939133);
			drawSpriteStrip(sceneGraphics, 186, 64, 157, 0);
			break;
		case 8:
			fillSceneBackground(9939133);
			drawSpriteStrip(sceneGraphics, 187, 64, 157, 0);
			break;
		case 10:
			fillSceneBackground(1704095);
			drawSpriteStrip(sceneGraphics, 188, 64, 157, 0);
			break;
		case 12:
			drawSpriteStrip(sceneGraphics, 191, 64, 157, 0);
			break;
		case 14:
			for (int i = 0; i < 11; i++) {
				for (int j = 0; j < 8; j++) {
					drawSubFrame(sceneGraphics, 66, j * 16, i * 16, 0);
				}
			}
			drawSubFrame(sceneGraphics, 59, -15, 111, 0);
			if (lineupIndex > 0) {
				drawSubFrame(sceneGraphics, 0, lineup[lineupIndex - 1 << 1] - 25, 154, 0);
			}
			for (int i = lineup.length - 1; i > lineupIndex + 1 << 1; i -= 2) {
				final int frame = charFrameBases[lineup[i] * 7 + 0] + walkFrame;
				drawSpriteStrip(sceneGraphics, frame, lineup[i - 1], 162, 0);
			}
			break;
		default:
			break;
		}
	}

	public static final void fillSceneBackground(final int color) {
		sceneGraphics.setColor(color);
		sceneGraphics.fillRect(0, 0, 128, 162);
		if (color == 1704095) {
			sceneGraphics.setColor(-1);
			for (int i = 0; i < 320; i += 2) {
				sceneGraphics.fillRect(auxData[i], auxData[i + 1], 1, 1);
			}
		}
	}

	public static final void generateStars() {
		auxData = new int[320];
		for (int i = 0; i < 320; i += 2) {
			auxData[i] = randomRange(0, 127);
			auxData[i + 1] = randomRange(0, 80);
		}
	}

	public static final boolean advanceSceneScript() {
		skipKeys = true;
		dialogOpen = true;
		switch (gameSubState) {
		case 0:
		case 3:
			if (scriptPos == 0) {
				bottomDirty = true;
				panelX = 36;
				panelColor = -1;
				borderColor = 0;
				scrollBarColor = 11053740;
				fontIndex = 1;
				showScrollBar = false;
				cornerRadius = 30;
			}
			if (scriptPos < dialogScript.length - 1) {
				final byte id = dialogScript[scriptPos];
				visibleLines = 5;
				textLines = wrapText(id);
				visibleLines = Math.min(textLines.length, 5);
				panelHeight = 9 * visibleLines;
				panelY = 86 - panelHeight;
				showBorder = false;
				if (dialogScript[scriptPos + 1] == 0) {
					speaker = 1;
					panelX = 6;
				} else {
					speaker = 2;
					panelX = 17;
				}
				scriptPos += 2;
				return true;
			}
			break;
		case 4:
		case 5: {
			if (scriptPos == 0) {
				bottomDirty = true;
				panelX = 16;
				panelColor = 14118446;
				borderColor = 9057280;
				scrollBarColor = 10321001;
				fontIndex = 0;
				showScrollBar = false;
				showBorder = false;
				cornerRadius = 6;
				drawScrollBar(scrollBarImage.getGraphics());
			}
			visibleLines = 5;
			final boolean more = advanceScript();
			visibleLines = Math.min(textLines.length, 5);
			visibleLines = Math.max(2, visibleLines);
			panelHeight = 9 * visibleLines;
			panelY = 66 - (panelHeight >> 1);
			showBorder = false;
			return more;
		}
		default:
			break;
		}
		return false;
	}

	public static final void drawProp() {
		int frame;
		if (animStep == 1) {
			frame = 62;
		} else if (animStep == 2) {
			frame = 60;
		} else if (animStep == 3) {
			frame = 63;
		} else {
			frame = 61;
		}
		drawSubFrame(sceneGraphics, frame, 92, 75, 0);
	}

	public static final void failScene() {
		if (gameMode == 0) {
			animStep = 3;
			propDirty = true;
			playSoundEffect(9, false);
		} else if (gameMode != 12) {
			playSoundEffect(4, false);
		}
		if (unlockedMask <= 0 && (gameMode == 2 || gameMode == 8 || gameMode == 10)) {
			activeScript = altLoseScript;
		} else {
			activeScript = loseScript;
		}
		gameSubState = 4;
		charState = 4;
		scriptPos = 0;
		advanceSceneScript();
	}

	public static final void winScene() {
		if (gameMode == 0) {
			animStep = 0;
			propDirty = true;
		}
		activeScript = winScript;
		gameSubState = 5;
		charState = 4;
		scriptPos = 0;
		playSoundEffect(3, false);
		advanceSceneScript();
	}

	public static final void prepareIntroPanel(final boolean intro) {
		panelWidth = 110;
		panelHeight = 135;
		visibleLines = 15;
		panelX = 5;
		panelY = 14;
		scrollBarHeight = 25;
		panelColor = 3500460;
		borderColor = 0;
		scrollBarColor = 11053740;
		fontIndex = 0;
		showScrollBar = true;
		showBorder = true;
		cornerRadius = 0;
		if (attemptsLeft < 3) {
			panelImage = null;
			panelGraphics = null;
			panelImage = sceneImage;
			panelGraphics = sceneGraphics;
			scrollBarImage = null;
		} else {
			panelImage = Image.createImage(128, 172);
			panelGraphics = panelImage.getGraphics();
		}
		scrollBarImage = Image.createImage(7, panelHeight);
		selectorState = 0;
		drawScrollBar(scrollBarImage.getGraphics());
		if (intro) {
			textLines = wrapText(gameMode + 80);
			if (textLines.length == 1 && textLines[0].length == 0) {
				gameSubState = 90;
			} else {
				if (scrollMax <= 0) {
					panelWidth = 128;
				}
				gameSubState = 100;
			}
		} else {
			textLines = wrapText(1);
		}
		redrawAll = true;
	}

	public static final void drawScrollBar(final Graphics graphics) {
		graphics.setColor(panelColor);
		graphics.fillRect(0, 0, 7, panelHeight);
		graphics.setColor(borderColor);
		graphics.drawLine(0, 6, 6, 6);
		graphics.drawLine(0, panelHeight - 6 - 1, 6, panelHeight - 6 - 1);
		graphics.setClip(0, 0, 7, 6);
		graphics.drawImage(scrollArrowImage, -7, 0, 0);
		graphics.setClip(0, panelHeight - 6, 7, 6);
		graphics.drawImage(scrollArrowImage, 0, panelHeight - 6, 0);
	}

	public static final void setupRacePanel() {
		panelWidth = 107;
		panelHeight = 27;
		visibleLines = 3;
		panelColor = 12808237;
		borderColor = 0;
		scrollBarColor = 11053740;
		fontIndex = 0;
		showBorder = false;
		cornerRadius = 4;
		showScrollBar = false;
		panelImage = Image.createImage(panelWidth, panelHeight);
		panelGraphics = panelImage.getGraphics();
		scrollBarImage = Image.createImage(1, 1);
	}

	public static final void setupResultPanel() {
		panelWidth = 107;
		panelHeight = 27;
		visibleLines = 3;
		panelX = 10;
		panelY = 12;
		scrollBarHeight = 0;
		showScrollBar = false;
	}

	public static final void setupRaceDialog() {
		panelWidth = 96;
		panelHeight = 27;
		visibleLines = 3;
		panelX = 36;
		panelY = 10;
		scrollBarHeight = 0;
		showScrollBar = false;
	}

	public static final void initScene() {
		charX = -20;
		enemyFrame = 0;
		enemyBase = 0;
		enemyType = 0;
		gameSubState = 0;
		animStep = 0;
		selectorState = 0;
		selectorOffset = 0;
		selectedChar = 0;
		scriptPos = 0;
		enemyIndex = 0;
		speaker = -1;
		activeChar = -1;
		unlockedMask = 15;
		stageStep = 0;
		stageLevels = new byte[4];
		for (int i = 0; i < 4; i++) {
			stageLevels[i] = 100;
		}
		switch (gameMode) {
		case 2:
			activeChar = 1;
			unlockedMask ^= 1 << activeChar;
			activateCharacter();
			nextEnemy();
			charX = 46;
			advanceSceneScript();
			break;
		case 4:
			randomizeBackground();
			nextEnemy();
			enemyAction = 6;
			break;
		case 6:
			randomizeBackground();
			charState = 5;
			nextEnemy();
			activeChar = 3;
			activateCharacter();
			charState = 4;
			unlockedMask ^= 1 << activeChar;
			gameSubState = 7;
			break;
		case 8:
			randomizeBackground();
			nextEnemy();
			break;
		case 10:
			activeChar = 1;
			activateCharacter();
			unlockedMask ^= 1 << activeChar;
			nextEnemy();
			break;
		case 12:
			nextEnemy();
			animStep = 0;
			break;
		case 14:
			lineupIndex = 0;
			activateCharacter();
			nextEnemy();
			animStep = 0;
			advanceSceneScript();
			break;
		default:
			break;
		}
	}

	public static final void releaseScene() {
		enemyDamage = null;
		lineup = null;
		altLoseScript = null;
		enemyList = null;
		fontImages[1] = null;
		charFrameBases = null;
	}

	public static final void drawWallTiles() {
		for (int i = 0; i < 4; i++) {
			final int x = i * 32;
			for (int j = 1; j <= 2; j++) {
				final int y = 162 - j * 32;
				sceneGraphics.setColor(11447982);
				sceneGraphics.fillRect(x + 3, y + 1, 28, 30);
				sceneGraphics.setColor(10329501);
				sceneGraphics.fillRect(x + 10, y + 10, 16, 16);
				sceneGraphics.setColor(8092539);
				sceneGraphics.drawRect(x + 10 - 1, y + 10 - 1, 17, 17);
				sceneGraphics.drawLine(x + 2, y + 1, x + 2, y + 32 - 2);
				sceneGraphics.setColor(6974058);
				sceneGraphics.drawRect(x + 1, y, 30, 31);
				sceneGraphics.setColor(12566463);
				sceneGraphics.drawLine(x, y, x, y + 32 - 1);
				sceneGraphics.drawLine(x + 32 - 1, y, x + 32 - 1, y + 32 - 1);
				sceneGraphics.drawLine(x + 10 - 1, y + 10, x + 10 - 1, y + 10 + 16);
				sceneGraphics.drawLine(x + 10, y + 10 + 16, x + 10 + 16 - 1, y + 10 + 16);
			}
		}
	}

	public static final void drawPauseBox(final Graphics graphics) {
		resetClip(graphics);
		graphics.setColor(1202380);
		final int half = (measureText(119) >> 1) + 10;
		graphics.fillRoundRect(64 - half, 71, half << 1, 30, 6, 6);
		graphics.setColor(0);
		graphics.drawRoundRect(64 - half, 71, half << 1, 30, 6, 6);
		drawText(graphics, 119, 64, 86, 5, 0, 0);
	}

	public static final void switchScreen(final boolean toMenu) {
		if (toMenu) {
			savedTextLines = textLines;
			savedScrollMax = scrollMax;
			savedPanelX = panelX;
			savedPanelY = panelY;
			savedCorner = cornerRadius;
			savedPanelHeight = panelHeight;
			savedPanelWidth = panelWidth;
			savedScrollPos = scrollOffset;
			releaseResources();
			nextState = 8;
			menuBase = 96;
			if (!leftAtIntro) {
				paused = true;
			}
		} else {
			releaseResources();
			if ((gameMode & 1) != 0) {
				setupRacePanel();
			} else {
				prepareSceneImages();
			}
			textLines = savedTextLines;
			scrollMax = savedScrollMax;
			panelX = savedPanelX;
			panelY = savedPanelY;
			cornerRadius = savedCorner;
			panelHeight = savedPanelHeight;
			panelWidth = savedPanelWidth;
			scrollOffset = savedScrollPos;
			screenState = 10;
			gameSubState = savedSubState;
			redrawAll = true;
			skipKeys = true;
			redrawPending = true;
		}
	}

	public static final void drawMessageScreen(final Graphics graphics, final int title, final int left, final int right) {
		if (redrawAll) {
			drawScreenBackground(graphics, 1590399);
			drawTitleBar(graphics, title);
			drawBottomBar(graphics, left, right);
			int y = (18 - textLines.length >> 1) * 9;
			for (int i = 0; i < textLines.length; i++) {
				drawTextLine(graphics, textLines[i], y);
				y += 9;
			}
			redrawAll = false;
		}
	}

	public static final void prepareResultText(final boolean intro) {
		panelWidth = 128;
		fontIndex = 0;
		int id;
		if (intro) {
			id = 80 + gameMode;
		} else if (gameMode == 15) {
			id = 122;
		} else {
			id = 124;
		}
		textLines = wrapText(id);
		if (intro) {
			if (textLines.length == 1 && textLines[0].length == 0) {
				gameSubState = 90;
			} else {
				gameSubState = 100;
			}
		} else {
			clearSave();
			if (gameMode == 15) {
				gameSubState = 79;
			} else {
				gameSubState = 80;
			}
		}
		redrawAll = true;
	}

	public static final void updateBackgroundScroll() {
		if (bgDirection) {
			bgPosition += bgSpeed;
			if (bgPosition > 8323072) {
				bgPosition = 0;
			}
		} else {
			bgPosition -= bgSpeed;
			if (bgPosition < 0) {
				bgPosition = 8323072;
			}
		}
	}

	public static final void randomizeBackground() {
		bgPosition = randomRange(0, 8323072);
		bgSpeed = randomRange(32768, 131072);
		bgDirection = randomRange(0, 1) > 0;
	}

	public static final void drawScrollingSky(final Graphics graphics) {
		bgOffset = bgPosition >> 16;
		drawSky(graphics);
	}

	public static final void drawSoftkeys(final Graphics graphics, final int left, final int right) {
		if (left > 0) {
			drawText(graphics, left, 3, 162, 0, 0, 0);
		}
		if (right > 0) {
			drawText(graphics, right, 124, 162, 2, 0, 0);
		}
	}
}
