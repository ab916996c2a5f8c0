package com.brinonex.puzzle.castles.classes;

/**
 * The choices both screens share. Main fills the saved flags from the default preferences at start.
 */
public class Settings {
	public static boolean MUSIC_ENABLED = true;
	public static boolean SOUND_ENABLED = true;
	public static boolean IS_PREMIUM = false;
	public static int MODE_PERSONAL_LEVEL = 0;
	public static int MODE_USUAL_LEVEL = 0;
	// the pages last shown on the game-type and select screens
	public static int PAGE_LEVEL1 = 0;
	public static int PAGE_LEVEL2 = 0;
}
