/*
 * Holds the shared game state plus the activity and three managers, all wired up by
 * GameActivity.onCreate.
 */
package com.calvonia.guesstheanimal;

/**
 * The application context
 */
public class App {

	public final GameState gameState = new GameState();
	public GameActivity game = null;
	public ImageManager imageManager = null;
	public LettersManager lettersManager = null;
	public WordLettersManager wordLettersManager = null;
}
