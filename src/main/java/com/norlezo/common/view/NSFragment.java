/*
 * Base fragment whose playback hooks default to not playing, not an audio stream, showing pause
 * and ignoring nav-bar actions.
 */
package com.norlezo.common.view;

import android.support.v4.app.Fragment;

public class NSFragment extends Fragment {
	public boolean isPlaying() {
		return false;
	}

	public void navBarPlayPause(String action) {
	}

	public boolean shouldShowPause() {
		return true;
	}

	public boolean isAudioStream() {
		return false;
	}

}
