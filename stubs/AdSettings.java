package com.mivorio.dev130378.app163255;

/** Stand-in for the ad network's settings, which can't be had here: only the ad sizes screens name. */
public final class AdSettings {
	private AdSettings() {
	}

	public enum AdSize {
		BANNER
	}
}
