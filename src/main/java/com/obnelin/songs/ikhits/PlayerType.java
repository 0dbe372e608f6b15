/*
 * Kinds of player; STREAM is the only constant declared in this enum.
 */
package com.obnelin.songs.ikhits;

public enum PlayerType {
	STREAM
}
