package com.calvonia.guesstheanimal;

public final class BuildConfig {
	public final static boolean DEBUG = true;
}
