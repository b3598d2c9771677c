package com.norlezo.common.media;

/**
 * Interface for classes that gain or lose audio focus.
 */
public interface MusicFocusable {

	/** Signals that audio focus was gained. */
	public void onGainedAudioFocus();

	/**
	 * Signals that audio focus was lost.
	 * 
	 * @param canDuck
	 *            True if audio focus was lost but it's possible to duck (i.e.: play quietly)
	 */
	public void onLostAudioFocus(boolean canDuck);
}
