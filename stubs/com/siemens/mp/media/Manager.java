/*
 * Stand-in for the Siemens phone's media API (com.siemens.mp.media.Manager), which no registry
 * serves. It plays through the emulator's javax.microedition.media, which plays MIDI.
 */
package com.siemens.mp.media;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.MediaException;

public class Manager {
	public static Player createPlayer(final InputStream stream, final String type) throws IOException, MediaException {
		final javax.microedition.media.Player player = javax.microedition.media.Manager.createPlayer(stream, type);
		return new Player() {
			public void start() throws MediaException {
				player.start();
			}

			public void stop() throws MediaException {
				player.stop();
			}

			public void close() {
				player.close();
			}
		};
	}
}
