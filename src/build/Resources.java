/*
 * Build step (run by Maven before packaging, as `java Resources.java TEXTS OUTDIR`): writes every
 * resource file that GameCanvas loads into the jar's root. Images are flat single-colour
 * placeholders, the font a plain pixel font, the sounds short MIDI files, the texts come from the
 * texts file. The layouts follow the loaders named beside each file.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

public class Resources {
	/** Glyph code = index: 0..9 digits, 10 the point, 14 the colon (formatDistance, formatTime). */
	static final String CHARS = "0123456789.,!?:-'/ABCDEFGHIJKLMNOPQRSTUVWXYZ()";
	/**
	 * There is one entry per CHARS character, in the same order (46 each). Every glyph is seven
	 * space-separated rows of '#' and '.'.
	 */
	static final String[] GLYPHS = {
		".##. #..# #..# #..# #..# #..# .##.", ".#. ##. .#. .#. .#. .#. ###",
		".##. #..# ...# ..#. .#.. #... ####", "###. ...# ...# .##. ...# ...# ###.",
		"#..# #..# #..# #### ...# ...# ...#", "#### #... ###. ...# ...# #..# .##.",
		".##. #... #... ###. #..# #..# .##.", "#### ...# ..#. ..#. .#.. .#.. .#..",
		".##. #..# #..# .##. #..# #..# .##.", ".##. #..# #..# .### ...# ...# .##.",
		". . . . . . #", ". . . . . # #", "# # # # # . #", ".##. #..# ...# ..#. .#.. .... .#..",
		". . # . . # .", "... ... ... ### ... ... ...", "# # . . . . .",
		"..# ..# .#. .#. .#. #.. #..",
		".##. #..# #..# #### #..# #..# #..#", "###. #..# #..# ###. #..# #..# ###.",
		".##. #..# #... #... #... #..# .##.", "###. #..# #..# #..# #..# #..# ###.",
		"#### #... #... ###. #... #... ####", "#### #... #... ###. #... #... #...",
		".##. #..# #... #.## #..# #..# .###", "#..# #..# #..# #### #..# #..# #..#",
		"### .#. .#. .#. .#. .#. ###", "...# ...# ...# ...# #..# #..# .##.",
		"#..# #..# #.#. ##.. #.#. #..# #..#", "#... #... #... #... #... #... ####",
		"#...# ##.## #.#.# #.#.# #...# #...# #...#", "#..# ##.# ##.# #.## #.## #..# #..#",
		".##. #..# #..# #..# #..# #..# .##.", "###. #..# #..# ###. #... #... #...",
		".##. #..# #..# #..# #.#. #..# .#.#", "###. #..# #..# ###. #.#. #..# #..#",
		".### #... #... .##. ...# ...# ###.", "##### ..#.. ..#.. ..#.. ..#.. ..#.. ..#..",
		"#..# #..# #..# #..# #..# #..# .##.", "#...# #...# #...# #...# .#.#. .#.#. ..#..",
		"#...# #...# #...# #.#.# #.#.# ##.## #...#", "#...# #...# .#.#. ..#.. .#.#. #...# #...#",
		"#...# #...# .#.#. ..#.. ..#.. ..#.. ..#..", "#### ...# ..#. .#.. #... #... ####",
		".# #. #. #. #. #. .#", "#. .# .# .# .# .# #."};

	// p1 image slots: one flat colour per role (slots 10, 16 and 21 come from p2)
	static final int CHAR = 0, ENEMY = 4, PROP = 5, FLOOR = 6, GO = 7, AMBER = 8, STOP = 9, MARK = 11, BEATEN = 12, BACKDROP = 13,
			LAMP_ON = 14, LAMP_OFF = 15, PLAYER = 17, TRAFFIC = 18, TRUCK = 19, RIVAL = 20, RIVAL2 = 22, ROADSIDE = 23, FLASH = 24;
	static final int[] COLOURS = {0xD03030, 0x3050D0, 0x30A040, 0xE0A020, 0x602070, 0x8B5A2B, 0xC8B48C, 0x00E000, 0xFFB000, 0xFF0000,
			0, 0xFFFFFF, 0x808080, 0x404858, 0xFFFF80, 0x505020, 0, 0x20C0E0, 0xB0B0B0, 0x6070A0, 0xC00000, 0, 0xC000C0, 0x206020, 0xFFFF00};

	// c1: first frame of each character's six (walk 0..3, strike 4..5) and the enemies' thirteen
	static final int CHAR_FRAMES = 1, ENEMY_BASE = 100;
	// c2: frame bases of the car models 0..3 and of the five roadside sets
	static final int[] MODEL_BASES = {10, 52, 22, 28};
	static final int[] ROADSIDE_BASES = {67, 72, 77, 82, 87};
	static final int[] CAR_HALF = {14, 12, 10, 8, 6, 4}, CAR_LENGTH = {20, 16, 13, 10, 7, 5};

	static Path out;
	static String[] texts = new String[134];

	public static void main(final String[] args) throws IOException {
		// args[0] is the texts file and args[1] the output directory.
		out = Paths.get(args[1]);
		Files.createDirectories(out);
		for (final String line : Files.readAllLines(Paths.get(args[0]), StandardCharsets.UTF_8)) {
			if (!line.isEmpty() && !line.startsWith("#")) {
				final int space = line.indexOf(' ');
				// A line without a space is an id with an empty text. A repeated id keeps its last
				// text, and an id outside 0..133 or not a number stops the build.
				texts[Integer.parseInt(space < 0 ? line : line.substring(0, space))] = space < 0 ? "" : line.substring(space + 1);
			}
		}
		writeLogo();
		writeFont();
		writeTexts();
		write("0.mid", midi(60, 64, 67, 72, 67, 64, 60, 62, 65, 69, 65, 62));
		write("3.mid", midi(60, 64, 67, 72));
		write("4.mid", midi(67, 63, 60, 55));
		write("9.mid", midi(84, 79, 84, 79, 84, 79));
		writeImages();
		writeScripts();
		writeLevels();
		writeSceneData();
		writeSceneSprites();
		writeCarData();
		writeDriveSprites();
	}

	static void write(final String name, final byte[] data) throws IOException {
		Files.write(out.resolve(name), data);
	}

	/** A palette PNG; pad > 0 adds a tEXt chunk so that the file is exactly pad bytes long. */
	static byte[] png(final int w, final int h, final int depth, final int[] palette, final byte[] alpha, final byte[] pixels, final int pad) throws IOException {
		final ByteArrayOutputStream raw = new ByteArrayOutputStream();
		final int perByte = 8 / depth;
		for (int y = 0; y < h; y++) {
			raw.write(0);
			for (int x = 0; x < w; x += perByte) {
				int b = 0;
				for (int k = 0; k < perByte; k++) {
					// Pixel values are not masked, so each must fit in depth bits or it spills
					// into its neighbour. A row ends padded with zero pixels; at depth 1 a
					// 127-wide row takes 16 bytes after its filter byte.
					b = b << depth | (x + k < w ? pixels[y * w + x + k] : 0);
				}
				raw.write(b);
			}
		}
		final Deflater deflater = new Deflater(Deflater.BEST_COMPRESSION);
		deflater.setInput(raw.toByteArray());
		deflater.finish();
		final byte[] buffer = new byte[65536];
		// There is a single deflate call, so the compressed image must fit in the 65536-byte
		// buffer.
		final byte[] idat = java.util.Arrays.copyOf(buffer, deflater.deflate(buffer));
		final ByteArrayOutputStream bos = new ByteArrayOutputStream();
		bos.write(new byte[] {(byte) 137, 80, 78, 71, 13, 10, 26, 10});
		final ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
		final DataOutputStream dos = new DataOutputStream(ihdr);
		dos.writeInt(w);
		dos.writeInt(h);
		// Colour type 3 (indexed), then compression, filter and interlace methods 0.
		dos.write(new byte[] {(byte) depth, 3, 0, 0, 0});
		chunk(bos, "IHDR", ihdr.toByteArray());
		final byte[] plte = new byte[palette.length * 3];
		for (int i = 0; i < palette.length; i++) {
			plte[i * 3] = (byte) (palette[i] >> 16);
			plte[i * 3 + 1] = (byte) (palette[i] >> 8);
			plte[i * 3 + 2] = (byte) palette[i];
		}
		// PLTE right after IHDR: the palette that patchChunk rewrites for the second font
		chunk(bos, "PLTE", plte);
		if (alpha != null) {
			chunk(bos, "tRNS", alpha);
		}
		chunk(bos, "IDAT", idat);
		if (pad > 0) {
			// The 24 bytes are the 12 of this tEXt chunk's length, type and CRC plus the 12 of the
			// empty IEND. pad must exceed the unpadded size by at least 32, or the array size goes
			// negative or the 8-byte keyword no longer fits.
			final byte[] text = new byte[pad - bos.size() - 24];
			java.util.Arrays.fill(text, (byte) ' ');
			System.arraycopy("Comment\0".getBytes(StandardCharsets.ISO_8859_1), 0, text, 0, 8);
			chunk(bos, "tEXt", text);
		}
		chunk(bos, "IEND", new byte[0]);
		return bos.toByteArray();
	}

	static void chunk(final ByteArrayOutputStream bos, final String type, final byte[] data) throws IOException {
		final DataOutputStream dos = new DataOutputStream(bos);
		dos.writeInt(data.length);
		final byte[] typeBytes = type.getBytes(StandardCharsets.ISO_8859_1);
		dos.write(typeBytes);
		dos.write(data);
		final CRC32 crc = new CRC32();
		crc.update(typeBytes);
		crc.update(data);
		// The CRC covers the type and data but not the length.
		dos.writeInt((int) crc.getValue());
	}

	static byte[] block(final int w, final int h, final int colour) throws IOException {
		return png(w, h, 1, new int[] {colour}, null, new byte[w * h], 0);
	}

	/** Cells side by side, each a flat block of its own colour. */
	static byte[] cells(final int cellW, final int h, final int... colours) throws IOException {
		final int w = cellW * colours.length;
		final byte[] pixels = new byte[w * h];
		for (int i = 0; i < pixels.length; i++) {
			// The column is divided by the cell width: with cellW 7, column 15 is cell 2 and so
			// colour 2.
			pixels[i] = (byte) (i % w / cellW);
		}
		return png(w, h, 8, colours, null, pixels, 0);
	}

	/** Pack layout of loadLogo and readOffsets: ignored int, count, count + 1 offsets, the images. */
	static byte[] pack(final byte[]... images) throws IOException {
		final ByteArrayOutputStream bos = new ByteArrayOutputStream();
		final DataOutputStream dos = new DataOutputStream(bos);
		// Offsets are relative to the first image: there are count + 1 of them, and the last is
		// the total image length.
		dos.writeInt(0);
		dos.writeShort(images.length);
		int offset = 0;
		dos.writeInt(offset);
		for (final byte[] image : images) {
			offset += image.length;
			dos.writeInt(offset);
		}
		for (final byte[] image : images) {
			dos.write(image);
		}
		return bos.toByteArray();
	}

	static void writeLogo() throws IOException {
		write("logo", pack(block(128, 172, 0x203050), block(128, 172, 0x304070), cells(7, 11, 0xC0C0C0, 0xC0C0C0, 0xFFE000, 0xFFE000),
				cells(7, 6, 0xC0C0C0, 0xC0C0C0, 0xFFFFFF, 0xFFFFFF)));
	}

	/** f0.png (747 bytes: loadSceneStage reads that many) and f0.def, the glyph cells of loadFont. */
	static void writeFont() throws IOException {
		final int n = GLYPHS.length;
		final byte[] xs = new byte[n], ys = new byte[n], widths = new byte[n];
		int x = 0, y = 0;
		for (int i = 0; i < n; i++) {
			// A glyph's width is the length of its first row, and all seven rows need at least
			// that many characters.
			widths[i] = (byte) GLYPHS[i].split(" ")[0].length();
			// Glyphs pack left to right with a 1-pixel gap and wrap to a new 7-pixel row when they
			// would pass the 128-pixel sheet edge.
			if (x + widths[i] > 128) {
				x = 0;
				y += 7;
			}
			xs[i] = (byte) x;
			ys[i] = (byte) y;
			x += widths[i] + 1;
		}
		final int h = y + 7;
		final byte[] pixels = new byte[128 * h];
		for (int i = 0; i < n; i++) {
			final String[] rows = GLYPHS[i].split(" ");
			for (int r = 0; r < 7; r++) {
				for (int c = 0; c < widths[i]; c++) {
					pixels[(ys[i] + r) * 128 + xs[i] + c] = (byte) (rows[r].charAt(c) == '#' ? 1 : 0);
				}
			}
		}
		// entry 0 transparent, entry 1 the light colour of font 0
		write("f0.png", png(128, h, 1, new int[] {0, 0xFFFFFF}, new byte[] {0}, pixels, 747));
		final ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// The glyph count is one byte, so there can be at most 255 glyphs.
		bos.write(n);
		bos.write(xs);
		bos.write(ys);
		bos.write(widths);
		bos.write(new byte[] {7, 3, 0});
		write("f0.def", bos.toByteArray());
	}

	/** A text in glyph codes: -1 a space where the line may wrap, -2 ('|') a line break. */
	static byte[] encode(final String text) {
		final byte[] codes = new byte[text.length()];
		for (int i = 0; i < codes.length; i++) {
			final char c = Character.toUpperCase(text.charAt(i));
			// indexOf gives -1 for a character without a glyph, the same code as a space, hence
			// the check below.
			codes[i] = (byte) (c == ' ' ? -1 : c == '|' ? -2 : CHARS.indexOf(c));
			if (codes[i] == -1 && c != ' ') {
				throw new IllegalArgumentException("no glyph for '" + c + "' in: " + text);
			}
		}
		return codes;
	}

	/** t0 of loadTextTable: offset count, offsets, data length, glyph codes. */
	static void writeTexts() throws IOException {
		final ByteArrayOutputStream data = new ByteArrayOutputStream();
		final ByteArrayOutputStream bos = new ByteArrayOutputStream();
		final DataOutputStream dos = new DataOutputStream(bos);
		dos.writeShort(texts.length + 1);
		for (final String text : texts) {
			// Offsets are 16-bit, so the encoded texts must total under 65536 bytes. A missing id
			// becomes an empty text at the next one's offset.
			dos.writeShort(data.size());
			data.write(encode(text == null ? "" : text));
		}
		// This writes the last offset (the end of the data), then the data length; both equal
		// data.size().
		dos.writeShort(data.size());
		dos.writeShort(data.size());
		dos.write(data.toByteArray());
		write("t0", bos.toByteArray());
	}

	/** A format 0 MIDI file playing the notes as quavers on a piano. */
	static byte[] midi(final int... notes) throws IOException {
		final ByteArrayOutputStream track = new ByteArrayOutputStream();
		track.write(new byte[] {0, (byte) 0xC0, 0});
		for (final int note : notes) {
			// Each note turns on at velocity 100, then turns off after 48 ticks, half of the 96
			// per quarter note. Notes must be below 128.
			track.write(new byte[] {0, (byte) 0x90, (byte) note, 100, 48, (byte) 0x80, (byte) note, 64});
		}
		track.write(new byte[] {0, (byte) 0xFF, 0x2F, 0});
		final ByteArrayOutputStream bos = new ByteArrayOutputStream();
		final DataOutputStream dos = new DataOutputStream(bos);
		dos.writeBytes("MThd");
		dos.writeInt(6);
		// Format 0, one track, 96 ticks per quarter note.
		dos.writeShort(0);
		dos.writeShort(1);
		dos.writeShort(96);
		dos.writeBytes("MTrk");
		dos.writeInt(track.size());
		dos.write(track.toByteArray());
		return bos.toByteArray();
	}

	/** p1: image k fills slot k; p2: ground, scene sky, speedometer, drive sky. */
	static void writeImages() throws IOException {
		final byte[][] images = new byte[25][];
		for (int i = 0; i < 25; i++) {
			// Slots with colour 0 get a 1x1 placeholder, so 0 cannot serve as a real flat black.
			images[i] = COLOURS[i] == 0 ? block(1, 1, 0) : block(127, 127, COLOURS[i]);
		}
		write("p1", pack(images));
		write("p2", pack(block(64, 10, 0x705030), block(128, 40, 0x6090D0), block(36, 30, 0x202020), block(128, 40, 0x80B0F0)));
	}

	/** sp of loadDialogScript: (text id, speaker) pairs; script char + 2 * mode, and 32 for drive 3. */
	static void writeScripts() throws IOException {
		// Index c + 2 * mode with even modes 0..14 covers 0..31; for example, character 2 in mode
		// 4 is 10. The entries below replace some of these.
		final int[][] scripts = new int[33][];
		for (int mode = 0; mode < 16; mode += 2) {
			for (int c = 0; c < 4; c++) {
				scripts[c + 2 * mode] = new int[] {40 + c, 0};
			}
		}
		scripts[5] = new int[] {44, 0, 45, 1, 46, 0};
		for (int c = 0; c < 4; c++) {
			scripts[8 + c] = new int[] {47, 1, 48 + (c == 2 ? 1 : 0), 0};
			scripts[12 + c] = new int[] {50, 1, 51 + (c == 0 ? 1 : 0), 0};
			scripts[16 + c] = new int[] {53, 1, c == 1 ? 55 : 54, 0};
			scripts[20 + c] = new int[] {56, 1, 57, 0};
		}
		scripts[31] = new int[] {58, 1, 59, 0, 60, 1};
		scripts[32] = new int[] {61, 0, 62, 1, 63, 3};
		final ByteArrayOutputStream data = new ByteArrayOutputStream();
		final ByteArrayOutputStream bos = new ByteArrayOutputStream();
		final DataOutputStream dos = new DataOutputStream(bos);
		// The count + 1 is a single byte, the offsets are shorts, and each id and speaker is a
		// byte.
		dos.writeByte(scripts.length + 1);
		for (final int[] script : scripts) {
			dos.writeShort(data.size());
			for (final int b : script) {
				data.write(b);
			}
		}
		dos.writeShort(data.size());
		dos.write(data.toByteArray());
		write("sp", bos.toByteArray());
	}

	/** wl of loadLevelAssets: image lists, sky flags, the alternative lose script, win and lose scripts. */
	static void writeLevels() throws IOException {
		final int[] sceneBase = {CHAR, CHAR + 1, CHAR + 2, CHAR + 3, ENEMY, MARK, BEATEN, BACKDROP};
		final int[][] lists = {
			{CHAR, CHAR + 1, CHAR + 2, CHAR + 3, GO, AMBER, STOP, MARK, BACKDROP}, {PLAYER, TRAFFIC, TRUCK, ROADSIDE},
			join(sceneBase, FLOOR), {CHAR, CHAR + 1, CHAR + 2, CHAR + 3, MARK, PLAYER, TRAFFIC, TRUCK, RIVAL, ROADSIDE},
			join(sceneBase, PROP), {MARK, PLAYER, TRAFFIC, TRUCK, ROADSIDE},
			sceneBase, {MARK, PLAYER, TRAFFIC, TRUCK, RIVAL2, ROADSIDE, FLASH},
			sceneBase, {MARK, PLAYER, TRAFFIC, TRUCK, RIVAL, ROADSIDE, FLASH},
			sceneBase, {PLAYER, TRAFFIC, TRUCK, ROADSIDE},
			join(sceneBase, GO, AMBER, STOP), {PLAYER, ROADSIDE},
			join(sceneBase, PROP, FLOOR, LAMP_ON, LAMP_OFF)};
		// win and lose lines of each level (level 13 serves drive 15)
		final int[][] scripts = {{2}, {3}, {4}, {5}, {6}, {7}, {8}, {9}, {10}, {11}, {8}, {9}, {10}, {11}, {8}, {9}, {6}, {7}, {8}, {9},
				{6}, {7}, {4}, {5}, {13}, {12}, {16}, {9}, {14}, {15}};
		final ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// B = 0: the two blocks are empty, block choice 0 for every drive
		bos.write(new byte[8]);
		byteTable(bos, lists);
		// sky flags of modes 4, 6 and 8
		bos.write(new byte[] {0, 0, 1, 1, 1, 0, 0, 0});
		bos.write(new byte[] {1, 17});
		byteTable(bos, scripts);
		write("wl", bos.toByteArray());
	}

	/** Byte offsets of each entry and the end (u8, as the loaders read them), then the entries' bytes. */
	static void byteTable(final ByteArrayOutputStream bos, final int[][] entries) {
		int at = 0;
		for (final int[] entry : entries) {
			// Only the low 8 bits of each offset are written, so a table's entries together must
			// stay under 256 bytes. Each value is written as one byte too.
			bos.write(at);
			at += entry.length;
		}
		bos.write(at);
		for (final int[] entry : entries) {
			for (final int b : entry) {
				bos.write(b);
			}
		}
	}

	static int[] join(final int[] list, final int... more) {
		final int[] all = java.util.Arrays.copyOf(list, list.length + more.length);
		System.arraycopy(more, 0, all, list.length, more.length);
		// The result is sorted, so lists come out ascending whatever the argument order;
		// duplicates stay.
		java.util.Arrays.sort(all);
		return all;
	}

	/** d of loadSceneData: character frame bases, mode 12 phases, mode 0 lines, damage, enemies. */
	static void writeSceneData() throws IOException {
		final ByteArrayOutputStream bos = new ByteArrayOutputStream();
		final DataOutputStream dos = new DataOutputStream(bos);
		for (int c = 0; c < 4; c++) {
			// Character c's frames start at 1 + 6c (character 3: 19), and f + 4 is its first
			// strike frame.
			final int f = CHAR_FRAMES + 6 * c;
			// walk right, guard, strike, walk in a fight, talk, special move, walk left
			dos.write(new byte[] {(byte) f, (byte) f, (byte) (f + 4), (byte) f, (byte) f, (byte) f, (byte) f});
		}
		// mode 12: how far the character may go in each phase is x1; phase 3 sends it back
		final int[] limits = {100, 100, 66, 46, 100};
		for (final int limit : limits) {
			for (final int v : new int[] {95, limit, 0, 0, 127, 84, 162, 0, 0, 162}) {
				dos.writeShort(v);
			}
		}
		// mode 0: the stop line at x 58 and the beam from the signal to its foot
		for (final int v : new int[] {58, 58, 0, 0, 58, 92, 100, 162, 0, 162, 0, 85}) {
			dos.writeShort(v);
		}
		// per mode / 2: the enemies' damage per hit and (x, frame base)
		final int[][] damage = {{}, {5}, {0}, {0}, {4, 4}, {6}, {25}, {0}};
		final int[][] enemies = {{}, {80}, {100}, {140}, {100, 112}, {100}, {150}, {96}};
		byteTable(bos, damage);
		// The enemy table counts bytes, four per enemy (x and frame base as shorts), so mode 8's
		// {100, 112} takes 8. dos writes straight through to bos, so these bytes follow
		// byteTable's output in order.
		int at = 0;
		for (final int[] e : enemies) {
			dos.write(at);
			at += e.length * 4;
		}
		dos.write(at);
		for (final int[] e : enemies) {
			for (final int x : e) {
				dos.writeShort(x);
				dos.writeShort(ENEMY_BASE);
			}
		}
		write("d", bos.toByteArray());
	}

	/** The sprite tables of loadFrameData: sub-frames cut from the flat p1 images, frames of parts. */
	static class Sprites {
		/**
		 * Sub-frame slots start as null holes, and frame lists start empty.
		 */
		final List<int[]> subs = new ArrayList<>();
		final List<List<int[]>> frames = new ArrayList<>();

		Sprites(final int subCount, final int frameCount) {
			for (int i = 0; i < subCount; i++) {
				subs.add(null);
			}
			for (int i = 0; i < frameCount; i++) {
				frames.add(new ArrayList<>());
			}
		}

		/** A sub-frame that the code names by number. */
		void sub(final int index, final int slot, final int w, final int h) {
			subs.set(index, new int[] {slot, w, h});
		}

		/** A part of a frame, its sub-frame shared with others of the same image and size. */
		void part(final int frame, final int slot, final int w, final int h, final int dx, final int dy) {
			int index = -1;
			// Any sub-frame with the same slot and size is reused, whether named or not. Otherwise
			// the first null hole is used, or else a new entry past the end.
			for (int i = 0; i < subs.size() && index < 0; i++) {
				final int[] s = subs.get(i);
				if (s != null && s[0] == slot && s[1] == w && s[2] == h) {
					index = i;
				}
			}
			if (index < 0) {
				index = subs.indexOf(null);
				if (index < 0) {
					index = subs.size();
					subs.add(null);
				}
				sub(index, slot, w, h);
			}
			frames.get(frame).add(new int[] {index, dx, dy});
		}

		/** A block standing on the point the frame is drawn at. */
		void standing(final int frame, final int slot, final int w, final int h) {
			part(frame, slot, w, h, -(w >> 1), -h);
		}

		byte[] bytes() throws IOException {
			final ByteArrayOutputStream bos = new ByteArrayOutputStream();
			final DataOutputStream dos = new DataOutputStream(bos);
			dos.writeShort(subs.size());
			// Columns come in order: the slot of every sub-frame, then every x, every y, every
			// width and every height, one byte each. A null hole writes five zeros.
			for (int field = 0; field < 5; field++) {
				for (final int[] s : subs) {
					// image slot, x and y in the image (0: every image is one colour), width, height
					dos.write(s == null || field == 1 || field == 2 ? 0 : s[field == 0 ? 0 : field - 2]);
				}
			}
			final List<int[]> parts = new ArrayList<>();
			dos.writeShort(frames.size());
			for (final List<int[]> frame : frames) {
				// Each frame gets its first part index, then its parts and a terminating {-1, 0,
				// 0} part. An empty frame still gets its terminator.
				dos.writeShort(parts.size());
				parts.addAll(frame);
				parts.add(new int[] {-1, 0, 0});
			}
			dos.writeShort(parts.size());
			// Parts go column by column as shorts: sub-frame indexes, then dx, then dy. The
			// terminator's -1 comes out as 0xFFFF.
			for (int field = 0; field < 3; field++) {
				for (final int[] p : parts) {
					dos.writeShort(p[field]);
				}
			}
			return bos.toByteArray();
		}
	}

	/** c1: the characters, enemies, props, marks and backgrounds of the scenes. */
	static void writeSceneSprites() throws IOException {
		final Sprites c1 = new Sprites(137, 195);
		// Every named sub-frame is set before the first part, because part takes the first null
		// hole and a later sub call at that index would replace the image a part already points
		// at.
		c1.sub(0, BEATEN, 50, 8);
		c1.sub(136, BEATEN, 50, 8);
		c1.sub(19, MARK, 8, 8);
		c1.sub(20, MARK, 8, 8);
		c1.sub(59, PROP, 40, 51);
		c1.sub(60, AMBER, 10, 20);
		c1.sub(61, GO, 10, 20);
		c1.sub(62, AMBER, 10, 20);
		c1.sub(63, STOP, 10, 20);
		c1.sub(66, FLOOR, 16, 16);
		c1.sub(68, MARK, 6, 3);
		for (int c = 0; c < 4; c++) {
			c1.sub(76 + c, CHAR + c, 24, 24);
		}
		c1.sub(80, MARK, 6, 10);
		c1.sub(81, MARK, 6, 6);
		c1.sub(127, LAMP_OFF, 6, 10);
		c1.sub(128, LAMP_ON, 6, 10);
		for (int c = 0; c < 4; c++) {
			for (int i = 0; i < 6; i++) {
				final int frame = CHAR_FRAMES + 6 * c + i;
				c1.standing(frame, CHAR + c, 12, 28);
				if (i >= 4) {
					// the strike: a fist towards the enemy
					c1.part(frame, CHAR + c, 8, 4, 6, -20);
				}
			}
		}
		for (int i = 0; i < 13; i++) {
			c1.standing(ENEMY_BASE + i, ENEMY, 14, 32);
			if (i == 8 || i == 9) {
				c1.part(ENEMY_BASE + i, ENEMY, 8, 4, -15, -22);
			}
		}
		// mode 4: the door and the guard beside it
		c1.standing(128, PROP, 10, 40);
		c1.standing(129, PROP, 6, 40);
		for (int i = 130; i <= 132; i++) {
			c1.standing(i, ENEMY, 14, 32);
		}
		// mode 12: the signal of each phase, red where the line is short
		final int[] signal = {GO, GO, AMBER, STOP, GO};
		for (int i = 0; i < 5; i++) {
			c1.standing(133 + i, signal[i], 8, 8);
		}
		for (int i = 186; i <= 192; i++) {
			if (i == 191) {
				// mode 12 draws nothing else behind: the backdrop covers the page
				c1.part(i, BACKDROP, 64, 81, -64, -157);
				c1.part(i, BACKDROP, 64, 81, 0, -157);
				c1.part(i, BACKDROP, 64, 81, -64, -76);
				c1.part(i, BACKDROP, 64, 81, 0, -76);
			} else {
				c1.standing(i, BACKDROP, 40 + (i - 186) * 4, 40);
			}
		}
		c1.standing(193, MARK, 4, 8);
		c1.standing(194, MARK, 4, 8);
		write("c1", c1.bytes());
	}

	/** cd of loadCarData: sizes, heights, models, then per drive index weather, roadside and colours. */
	static void writeCarData() throws IOException {
		final ByteArrayOutputStream bos = new ByteArrayOutputStream();
		final DataOutputStream dos = new DataOutputStream(bos);
		// the player's car at steer levels 0, 4, 8, 12 (straight, turning), then the models' row 16
		final int[] sizes = new int[28];
		final int[] heights = new int[14];
		// Level 0 gives sizes 14, 20, 15, 20 and heights 14, 13: the turning car is one pixel
		// wider per half and one lower.
		for (int level = 0; level < 4; level++) {
			sizes[level * 4] = CAR_HALF[level];
			sizes[level * 4 + 1] = CAR_LENGTH[level];
			sizes[level * 4 + 2] = CAR_HALF[level] + 1;
			sizes[level * 4 + 3] = CAR_LENGTH[level];
			heights[level * 2] = CAR_HALF[level];
			heights[level * 2 + 1] = CAR_HALF[level] - 1;
		}
		for (int s = 0; s < 6; s++) {
			sizes[16 + s * 2] = CAR_HALF[s];
			sizes[17 + s * 2] = CAR_LENGTH[s];
			heights[8 + s] = CAR_HALF[s];
		}
		dos.write(sizes.length);
		for (final int v : sizes) {
			dos.write(v);
		}
		dos.write(heights.length);
		for (final int v : heights) {
			dos.write(v);
		}
		// This is the byte count of the model table: four (frame base, 16) pairs.
		dos.write(8);
		for (final int base : MODEL_BASES) {
			dos.write(base);
			dos.write(16);
		}
		// weather (0 clear, 1 rain, 2 snow) and roadside set per drive index; set 4 is dense traffic
		dos.write(new byte[] {0, 1, 0, 2, 0, 1, 0});
		dos.write(new byte[] {0, 1, 2, 3, 0, 4, 1});
		for (final int base : ROADSIDE_BASES) {
			dos.write(base);
		}
		for (int set = 0; set < 5; set++) {
			for (int band = 0; band < 5; band++) {
				dos.write(roadsideHalf(set, band));
			}
		}
		for (final int colour : new int[] {0x606060, 0x505050, 0x686868, 0x707070, 0x585858, 0x505050, 0x606060}) {
			dos.writeInt(colour);
		}
		for (final int colour : new int[] {0x30A030, 0x207020, 0x40A040, 0xF0F0F0, 0xB0A060, 0x207020, 0x30A030}) {
			dos.writeInt(colour);
		}
		write("cd", bos.toByteArray());
	}

	static int roadsideHalf(final int set, final int band) {
		// Integer division: set 0 gives 9 in band 0 and 2 in band 4, set 2 gives 3 down to 1, and
		// set 4 takes the car's half width.
		return set == 4 ? CAR_HALF[band] : (set == 2 ? 2 : 8 - set) * (5 - band) / 5 + 1;
	}

	/** c2: the player's car, the models, the roadside objects, the flash, portraits and the rival mark. */
	static void writeDriveSprites() throws IOException {
		// Frame ranges must not overlap: model 0 uses 10..21, model 2 22..27, model 3 28..51 and
		// model 1 52..63. The flashes take 64..66 and the roadside 67..91, the last of the 92
		// frames.
		final Sprites c2 = new Sprites(163, 92);
		for (int c = 0; c < 4; c++) {
			c2.sub(158 + c, CHAR + c, 24, 24);
		}
		c2.sub(162, MARK, 12, 6);
		// frames 0..3 near (straight, left, right, braking), 4 and 5 middle, 6..9 far
		final int[] levelOf = {0, 0, 0, 0, 1, 2, 3, 3, 3, 3};
		for (int frame = 0; frame < 10; frame++) {
			final int level = levelOf[frame];
			final boolean turning = (frame == 1 || frame == 2 || frame == 7 || frame == 8);
			// This is built from CAR_HALF the same way as cd's sizes and heights (near and
			// straight: 28 wide, 14 high; turning: 30 by 13), so the two files change together.
			c2.standing(frame, PLAYER, (CAR_HALF[level] + (turning ? 1 : 0)) * 2, CAR_HALF[level] - (turning ? 1 : 0));
		}
		c2.standing(64, FLASH, 6, 6);
		c2.standing(65, FLASH, 12, 12);
		c2.standing(66, FLASH, 20, 20);
		final int[] modelSlots = {TRAFFIC, TRUCK, RIVAL, RIVAL2};
		for (int s = 0; s < 6; s++) {
			final int w = CAR_HALF[s] * 2, h = CAR_HALF[s];
			c2.standing(MODEL_BASES[0] + s * 2, modelSlots[0], w, h);
			c2.standing(MODEL_BASES[0] + s * 2 + 1, modelSlots[0], w, h);
			c2.standing(MODEL_BASES[1] + s * 2, modelSlots[1], w, h);
			c2.standing(MODEL_BASES[1] + s * 2 + 1, modelSlots[1], w, h);
			c2.standing(MODEL_BASES[2] + s, modelSlots[2], w, h);
			for (int step = 0; step < 4; step++) {
				// model 3 is animated: its height pulses over four steps
				c2.standing(MODEL_BASES[3] + s * 4 + step, modelSlots[3], w, h + (step & 1));
			}
		}
		for (int set = 0; set < 5; set++) {
			for (int band = 0; band < 5; band++) {
				final int half = roadsideHalf(set, band);
				c2.standing(ROADSIDE_BASES[set] + band, ROADSIDE, half * 2, set == 4 ? half : set == 2 ? half * 8 : half * 2);
			}
		}
		write("c2", c2.bytes());
	}
}
