/*
 * Single activity behind every screen. onCreate publishes itself through getInstance, loads the
 * music, sound and premium flags into Settings, prepares the click sounds and background, adds the
 * game-type screen and starts the music. Screens then call back: OnAction swaps in the select or
 * game screen with the action's bundle as arguments, and a paid purchase turns premium on and
 * rebuilds the game-type screen.
 */
package com.brinonex.puzzle.castles;

import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.SparseIntArray;

import com.android.vending.billing.BillingService;
import com.brinonex.puzzle.castles.classes.Settings;

/**
 * Hosts the screens: it keeps the saved settings, the sounds and the shared background, and carries
 * out every action the screens hand it ("category", "play", "buy").
 */
public class Main extends FragmentActivity implements FragmentGameType.OnActionListener, FragmentSelect.OnActionListener, BillingService.OnPurchaseListener {
	/**
	 * Set in onCreate, so getInstance is null before the first Main is created and afterwards
	 * returns the most recently created one.
	 */
	private static Main instance;
	private SharedPreferences preferences;
	private Drawable background;
	private SoundPool soundPool;
	/**
	 * Maps a raw resource id to the id SoundPool.load returned, so callers pass R.raw ids to
	 * playClick.
	 */
	private SparseIntArray sounds = new SparseIntArray();
	private MediaPlayer music;
	
	public static Main getInstance() {
		return instance;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		// The flags are read before any screen is added, so screens see the saved values; the
		// defaults are music on, sound on and not premium.
		Settings.MUSIC_ENABLED = preferences.getBoolean("music", true);
		Settings.SOUND_ENABLED = preferences.getBoolean("sound", true);
		Settings.IS_PREMIUM = preferences.getBoolean("premium", false);
		
		background = getResources().getDrawable(R.drawable.background);
		// At most two clicks play at the same time.
		soundPool = new SoundPool(2, AudioManager.STREAM_MUSIC, 0);
		sounds.put(R.raw.click1, soundPool.load(this, R.raw.click1, 1));
		sounds.put(R.raw.click2, soundPool.load(this, R.raw.click2, 1));
		
		// After a recreation the fragment manager restores the screens itself; adding here as well
		// would stack a second game-type screen.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, new FragmentGameType(), FragmentGameType.TAG).commit();
		}
		musicStartStop();
	}
	
	@Override
	protected void onDestroy() {
		if (music != null) {
			music.release();
		}
		soundPool.release();
		super.onDestroy();
	}
	
	public Drawable getBackground() {
		return background;
	}
	
	public void saveSettings(String key, boolean value) {
		// commit writes before returning, so a following start reads the new value.
		preferences.edit().putBoolean(key, value).commit();
	}
	
	public void playClick(int sound) {
		if (Settings.SOUND_ENABLED) {
			// Full volume on both channels, priority 0, no loop, normal rate.
			soundPool.play(sounds.get(sound), 1, 1, 0, 0, 1);
		}
	}
	
	/** Starts the looping music when it is enabled and not playing, and stops it when disabled. */
	public void musicStartStop() {
		// The null check keeps a second player from starting while one is already playing.
		if (Settings.MUSIC_ENABLED && music == null) {
			music = MediaPlayer.create(this, R.raw.music);
			// MediaPlayer.create returns null when the resource can't be prepared; the music then
			// stays off until the next call.
			if (music != null) {
				music.setLooping(true);
				music.start();
			}
		}
		else if (!Settings.MUSIC_ENABLED && music != null) {
			// The field is cleared so a later call can create a fresh player.
			music.release();
			music = null;
		}
	}
	
	@Override
	public void OnAction(Bundle data) {
		if ("buy".equals(data.getString("action"))) {
			// No screen is replaced; the result comes back through onPurchase.
			BillingService.purchase(this, "premium", this);
			return;
		}
		// "category" opens the select screen on that country, "play" the game; back returns
		Fragment fragment = "category".equals(data.getString("action")) ? new FragmentSelect() : new FragmentGame();
		// The whole bundle becomes the arguments, so FragmentGame reads "level" and "file" from
		// it.
		fragment.setArguments(data);
		// commitAllowingStateLoss doesn't throw if the activity's state was already saved, as when
		// an action follows an activity result; the back-stack entry lets back return to the
		// previous screen.
		getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).addToBackStack(null).commitAllowingStateLoss();
	}
	
	@Override
	public void onPurchase(String sku, boolean paid) {
		// An unpaid answer changes nothing, so buying can be tried again.
		if (paid) {
			Settings.IS_PREMIUM = true;
			saveSettings("premium", true);
			// built again, now without the banner and the buy button
			Fragment gameType = getSupportFragmentManager().findFragmentByTag(FragmentGameType.TAG);
			// Detaching and re-attaching rebuilds the screen's view, which then reads
			// Settings.IS_PREMIUM again.
			getSupportFragmentManager().beginTransaction().detach(gameType).attach(gameType).commit();
		}
	}
}
