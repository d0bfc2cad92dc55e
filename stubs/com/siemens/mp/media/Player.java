/*
 * Stand-in for the Siemens phone's media API (com.siemens.mp.media.Player), which no registry
 * serves. Only the members the game calls; Manager hands each one on to javax.microedition.media.
 */
package com.siemens.mp.media;

import javax.microedition.media.MediaException;

public interface Player {
	void start() throws MediaException;

	void stop() throws MediaException;

	void close();
}
