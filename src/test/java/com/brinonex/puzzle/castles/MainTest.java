/*
 * Robolectric tests that drive Main through its screens in landscape. They click real views, idle
 * the main looper, then check what is shown, saved or started. Helpers start the activity, switch
 * pager pages and find views by tag. The Settings statics and the billing answer are reset before
 * each test because statics outlive a test. The photo tests register Media under the MediaStore
 * authority, so camera and gallery results resolve to a path that writePhoto fills.
 */
package com.brinonex.puzzle.castles;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.vending.billing.BillingService;
import com.brinonex.puzzle.castles.classes.Settings;
import com.google.ads.AdView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class MainTest {
	private Main main;

	@Before
	public void setUp() {
		// Async tasks run inline, so their results are ready when the click returns.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Every media source reports an hour-long duration, so MediaPlayer.create succeeds and
		// music is non-null.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3600000, 0));
		// The saved flags need no reset here because Main.onCreate reads them from preferences
		// again.
		Settings.PAGE_LEVEL1 = Settings.PAGE_LEVEL2 = Settings.MODE_PERSONAL_LEVEL = Settings.MODE_USUAL_LEVEL = 0;
		// Purchases are answered unpaid unless a test changes it.
		BillingService.setPaid(false);
	}

	private void start() {
		// Creates, starts and resumes a new Main; calling it again within a test builds a second
		// instance, which Main.getInstance then returns.
		main = Robolectric.setupActivity(Main.class);
		settle();
	}

	private void settle() {
		// Runs posted work, including anything delayed up to one second, on the main looper.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	private View view(int id) {
		return main.findViewById(id);
	}

	private void click(View v) {
		v.performClick();
		settle();
	}

	private void page(int page) {
		((ViewPager)view(R.id.pager)).setCurrentItem(page, false);
		settle();
	}

	private Fragment shown() {
		return main.getSupportFragmentManager().findFragmentById(android.R.id.content);
	}

	private View tagged(Object tag) {
		// Tiles and thumbnails carry Integer or String tags; lookup compares tags with equals, so
		// an autoboxed int matches.
		return view(R.id.pager).findViewWithTag(tag);
	}

	private int image(View v) {
		// The resource id the drawable was created from, used to tell on icons from off icons.
		return shadowOf(((ImageView)v).getDrawable()).getCreatedFromResId();
	}

	private ViewGroup root() {
		// The pager's parent is the screen's root, where the background and the ad banner sit.
		return (ViewGroup)view(R.id.pager).getParent();
	}

	private boolean hasAd() {
		ViewGroup root = root();
		for (int i=0; i<root.getChildCount(); i++) {
			// Only direct children are searched, so a banner nested deeper would not count.
			if (root.getChildAt(i) instanceof AdView) {
				return true;
			}
		}
		return false;
	}

	private SharedPreferences preferences() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	/** Opens the select screen from the country tile at that index (three tiles a page). */
	private void openSelect(int tile) {
		start();
		// Three tiles a page, so tile 4 lies on page 4 / 3 = 1, and so does tile 3.
		page(tile / 3);
		click(tagged(tile));
	}

	/** The four difficulty buttons each highlight only themselves and store their level. */
	private void checkLevels(boolean personal) {
		int[] buttons = {R.id.btnEasy, R.id.btnMedium, R.id.btnHard, R.id.btnVeryHard};
		int[] on = {R.drawable.ic_easy, R.drawable.ic_medium, R.drawable.ic_hard, R.drawable.ic_very_hard};
		int[] off = {R.drawable.ic_easy_off, R.drawable.ic_medium_off, R.drawable.ic_hard_off, R.drawable.ic_very_hard_off};
		// Going from level 3 down to 0 makes every click change the selection, since level 0
		// starts selected; clicking level 2, for example, must show ic_hard with the other three
		// off and store 2.
		for (int level=3; level>=0; level--) {
			click(view(buttons[level]));
			for (int i=0; i<4; i++) {
				assertEquals(i == level ? on[i] : off[i], image(view(buttons[i])));
			}
			assertEquals(level, personal ? Settings.MODE_PERSONAL_LEVEL : Settings.MODE_USUAL_LEVEL);
		}
	}

	/** Music and sound flip their icons, are saved, stop the music and silence the click. */
	private void checkToggles() {
		// start began the music because the saved default is on.
		assertNotNull(ReflectionHelpers.getField(main, "music"));
		SoundPool sounds = ReflectionHelpers.getField(main, "soundPool");
		click(view(R.id.btnMusic));
		// The toggle plays click2 because sound is still on.
		assertTrue(shadowOf(sounds).wasResourcePlayed(R.raw.click2));
		assertEquals(R.drawable.ic_music_off, image(view(R.id.btnMusic)));
		assertFalse(preferences().getBoolean("music", true));
		// Turning music off releases the player and clears the field.
		assertNull(ReflectionHelpers.getField(main, "music"));
		click(view(R.id.btnSound));
		assertEquals(R.drawable.ic_sound_off, image(view(R.id.btnSound)));
		assertFalse(preferences().getBoolean("sound", true));
		// Cleared so the next check sees only sounds played after sound was turned off.
		shadowOf(sounds).clearPlayed();
		click(view(R.id.btnMusic));
		// With sound off the toggle is silent, yet the music player is created again.
		assertFalse(shadowOf(sounds).wasResourcePlayed(R.raw.click2));
		assertNotNull(ReflectionHelpers.getField(main, "music"));
	}

	@Test
	public void startShowsCategoryPagesDotsAdAndBuyButton() {
		start();
		assertTrue(shown() instanceof FragmentGameType);
		assertSame(main.getBackground(), root().getBackground());
		// Four pages of three tiles each, with one dot per page.
		assertEquals(4, ((ViewPager)view(R.id.pager)).getAdapter().getCount());
		assertEquals(4, ((ViewGroup)view(R.id.layoutDots)).getChildCount());
		assertEquals(3, ((ViewGroup)tagged(0).getParent()).getChildCount());
		assertTrue(hasAd());
		assertEquals(View.VISIBLE, view(R.id.btnAdv).getVisibility());
		// No activity started, so no update note was offered.
		assertNull(shadowOf(main).getNextStartedActivity());

		// The saved premium flag is read at the next start, which drops the banner and hides the
		// buy button.
		preferences().edit().putBoolean("premium", true).commit();
		start();
		assertFalse(hasAd());
		assertEquals(View.GONE, view(R.id.btnAdv).getVisibility());
	}

	@Test
	public void pagingMovesTheDotAndShowsTheDifficultyPanelOnThePhotoPageOnly() {
		start();
		View panel = view(R.id.layoutComplexity);
		// The difficulty panel appears only on page 2, which holds the camera and gallery tiles 6
		// and 7.
		assertEquals(View.INVISIBLE, panel.getVisibility());
		page(2);
		assertEquals(View.VISIBLE, panel.getVisibility());
		assertEquals(R.drawable.dot_selected, image(((ViewGroup)view(R.id.layoutDots)).getChildAt(2)));
		assertEquals(R.drawable.dot, image(((ViewGroup)view(R.id.layoutDots)).getChildAt(0)));
		// The page is remembered in Settings.PAGE_LEVEL1.
		assertEquals(2, Settings.PAGE_LEVEL1);
		page(3);
		assertEquals(View.INVISIBLE, panel.getVisibility());
	}

	@Test
	public void settingsToggleOnTheGameTypeScreenAndAreReadAtTheNextStart() {
		start();
		checkToggles();
		// After checkToggles music is on and sound is off; this click turns music off too, so the
		// next start must read both as off and create no player.
		click(view(R.id.btnMusic));
		start();
		assertEquals(R.drawable.ic_music_off, image(view(R.id.btnMusic)));
		assertEquals(R.drawable.ic_sound_off, image(view(R.id.btnSound)));
		assertNull(ReflectionHelpers.getField(main, "music"));
	}

	@Test
	public void personalDifficultyHighlightsOneButtonAndSetsItsLevel() {
		start();
		page(2);
		checkLevels(true);
	}

	@Test
	public void shareSendsAChooserWithTheAppNameAndText() {
		start();
		click(view(R.id.btnShare));
		// The chooser's title and the shared subject and text must match string resources.
		Intent chooser = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals(main.getString(R.string.share), chooser.getStringExtra(Intent.EXTRA_TITLE));
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(main.getString(R.string.app_name), share.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals(main.getString(R.string.google), share.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void storePageOpensEachGameAndTheMakersSite() {
		start();
		page(3);
		// With activity checking on, a link that no app handles must start nothing and must not
		// break the click.
		shadowOf(main.getApplication()).checkActivities(true);
		click(tagged("adv1"));
		assertNull(shadowOf(main).getNextStartedActivity());
		shadowOf(main.getApplication()).checkActivities(false);
		// Tags and expected links are paired by index; the last link is the maker's site, taken
		// from a string resource.
		String[] tags = {"adv1", "adv2", "adv3", "adv4", "adv5", "adv6", "adv7", "advGP", "codeart"};
		String[] uris = {"market://details?id=com.example.puzzle.kids.lite", "market://details?id=com.example.puzzle.nature",
				"market://details?id=com.example.puzzle.seasons", "market://details?id=com.example.puzzle.cats",
				"market://details?id=com.example.puzzle.dogs", "market://details?id=com.example.olemido",
				"market://details?id=com.example.puzzle.asia", "market://search?q=pub:Example Studio", main.getString(R.string.www)};
		for (int i=0; i<tags.length; i++) {
			click(tagged(tags[i]));
			Intent intent = shadowOf(main).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, intent.getAction());
			assertEquals(uris[i], intent.getData().toString());
		}
	}

	@Test
	public void buyIsUnpaidUntilTheBillingServiceAnswersPaid() {
		start();
		// The first attempt is answered unpaid and must leave premium off and the banner in place.
		click(view(R.id.btnAdv));
		assertFalse(Settings.IS_PREMIUM);
		assertTrue(hasAd());
		BillingService.setPaid(true);
		// Now paid: premium is set and saved, and the rebuilt screen has no banner and no buy
		// button but still four dots.
		click(view(R.id.btnAdv));
		assertTrue(Settings.IS_PREMIUM);
		assertTrue(preferences().getBoolean("premium", false));
		assertFalse(hasAd());
		assertEquals(View.GONE, view(R.id.btnAdv).getVisibility());
		assertEquals(4, ((ViewGroup)view(R.id.layoutDots)).getChildCount());
	}

	@Test
	public void closeFinishesTheApp() {
		start();
		click(view(R.id.btnClose));
		assertTrue(main.isFinishing());
	}

	@Test
	public void updateIsNotOfferedAfterItsEndDateAndSetsItsFlagWhenShown() {
		start();
		// Main offers no update here; the note is then started on its own.
		assertNull(shadowOf(main).getNextStartedActivity());
		Update update = Robolectric.setupActivity(Update.class);
		assertTrue(preferences().getBoolean("isUpdateDisplayed_1_1_1", false));
		View note = update.findViewById(android.R.id.content);
		// The note is the first child of the content view.
		assertEquals(update.getString(R.string.update), ((TextView)((ViewGroup)note).getChildAt(0)).getText().toString());
		((ViewGroup)note).getChildAt(0).performClick();
		assertTrue(update.isFinishing());
	}

	/** Stands in for the MediaStore: it scans the camera's file and serves a picked picture's path. */
	public static class Media extends ContentProvider {
		static String path;

		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			// Records the path the screen passes in, so the test can write the photo there, and
			// answers with media item 1.
			path = arg;
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1"));
			return out;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// Columns come from the caller's projection; with no recorded path the cursor is
			// empty, so the lookup finds nothing.
			MatrixCursor cursor = new MatrixCursor(projection);
			if (path != null) {
				cursor.addRow(new Object[] {path});
			}
			return cursor;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	private File writePhoto(String path) throws Exception {
		File photo = new File(path);
		InputStream in = main.getAssets().open("italy1.jpg");
		// The asset italy1.jpg serves as the photo and replaces any earlier file at that path.
		Files.copy(in, photo.toPath(), StandardCopyOption.REPLACE_EXISTING);
		in.close();
		return photo;
	}

	private void checkGame(String file, int level) {
		assertTrue(shown() instanceof FragmentGame);
		assertEquals(file, shown().getArguments().getString("file"));
		assertEquals(level, shown().getArguments().getInt("level"));
	}

	@Test
	public void cameraPhotoStartsThePuzzleAtThePersonalLevelUnlessCancelled() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
		start();
		page(2);
		// Medium sets the personal level to 1, which the photo's puzzle must then use.
		click(view(R.id.btnMedium));
		// Tile 6 is the camera tile on page 2.
		click(tagged(6));
		Intent camera = shadowOf(main).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		assertNotNull(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
		// Media.path holds the output path the screen handed the provider, so the photo lands
		// where the result is looked for.
		File photo = writePhoto(Media.path);
		// A cancelled result must leave the game-type screen in place.
		shadowOf(main).receiveResult(camera, Activity.RESULT_CANCELED, null);
		settle();
		assertTrue(shown() instanceof FragmentGameType);
		// The same camera request, accepted later, opens the puzzle on the written file.
		shadowOf(main).receiveResult(camera, Activity.RESULT_OK, null);
		settle();
		checkGame(photo.getPath(), 1);
	}

	@Test
	public void galleryPictureStartsThePuzzleAtThePersonalLevel() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
		start();
		page(2);
		// Tile 7 is the gallery tile.
		click(tagged(7));
		Intent gallery = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, gallery.getAction());
		// With no path recorded, the first result finds no row, and the second names an authority
		// with no provider; neither may open a game.
		Media.path = null;
		shadowOf(main).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(MediaStore.Images.Media.EXTERNAL_CONTENT_URI));
		shadowOf(main).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://none/1")));
		settle();
		assertTrue(shown() instanceof FragmentGameType);
		File photo = writePhoto(main.getCacheDir() + "/picked.jpg");
		Media.path = photo.getPath();
		Uri picked = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "5");
		shadowOf(main).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(picked));
		settle();
		// No difficulty was clicked, so the personal level is still 0 from setUp.
		checkGame(photo.getPath(), 0);
	}

	@Test
	public void photoTilesDoNothingWithoutStorage() {
		// With storage removed both photo tiles stay inert, and the camera tile shows its off
		// image.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		start();
		page(2);
		click(tagged(6));
		click(tagged(7));
		assertNull(shadowOf(main).getNextStartedActivity());
		assertEquals(R.drawable.category_photo_off, image(tagged(6)));
	}

	@Test
	public void countryTileOpensTheSelectScreenOnThatCountry() {
		// Tile 3 sits on game-type page 1 and opens the select screen on page 3.
		openSelect(3);
		assertTrue(shown() instanceof FragmentSelect);
		assertEquals(3, ((ViewPager)view(R.id.pager)).getCurrentItem());
		// Four thumbnails a page, so tag 12 is the first on page 3; the country label is found two
		// levels up.
		TextView country = (TextView)((View)tagged(12).getParent().getParent()).findViewById(R.id.country);
		assertEquals("Switzerland", country.getText().toString());
	}

	@Test
	public void selectPagesShowEachCountryWithFlagAndFourThumbnails() {
		openSelect(0);
		// Six countries, one dot each.
		assertEquals(6, ((ViewGroup)view(R.id.layoutDots)).getChildCount());
		page(4);
		assertEquals(R.drawable.dot_selected, image(((ViewGroup)view(R.id.layoutDots)).getChildAt(4)));
		// Page 4 holds tags 16 to 19 in a single row.
		ViewGroup row = (ViewGroup)tagged(16).getParent();
		assertEquals(4, row.getChildCount());
		TextView country = (TextView)((View)row.getParent()).findViewById(R.id.country);
		assertEquals("Czech Republic", country.getText().toString());
		assertNotNull(country.getCompoundDrawables()[0]);
		ImageView thumbnail = (ImageView)tagged(19).findViewById(R.id.image);
		// The thumbnail edge is the screen width divided by 6.5, truncated: a 1280-pixel width
		// would give 196.
		assertEquals((int)(main.getResources().getDisplayMetrics().widthPixels / 6.5f), thumbnail.getDrawable().getIntrinsicWidth());
	}

	@Test
	public void usualDifficultyHighlightsOneButtonAndSetsItsLevel() {
		openSelect(0);
		checkLevels(false);
	}

	@Test
	public void thumbnailStartsThePuzzleWithThatPictureAtTheUsualLevel() {
		openSelect(3);
		// Hard is level 2.
		click(view(R.id.btnHard));
		click(tagged(13));
		checkGame("switz2.jpg", 2);
		// For tag 13 the game receives "imageIndex" 14.
		assertEquals(14, shown().getArguments().getInt("imageIndex"));
	}

	@Test
	public void settingsToggleOnTheSelectScreen() {
		openSelect(0);
		checkToggles();
	}

	@Test
	public void backReturnsFromTheGameAndTheSelectScreenToTheSamePages() {
		// Tile 4 is on game-type page 1; the select screen then moves to page 5, where tag 21
		// starts a game.
		openSelect(4);
		page(5);
		click(tagged(21));
		// Back pops the game and restores the select screen on the page it left.
		main.onBackPressed();
		settle();
		assertTrue(shown() instanceof FragmentSelect);
		assertEquals(5, ((ViewPager)view(R.id.pager)).getCurrentItem());
		// btnBack returns to the game-type screen on the page of the tile that opened the select
		// screen.
		click(view(R.id.btnBack));
		assertTrue(shown() instanceof FragmentGameType);
		assertEquals(1, ((ViewPager)view(R.id.pager)).getCurrentItem());
	}

	@Test
	public void piecesAreShuffledAndSwappedInPlaceUntilSolved() {
		openSelect(0);
		// Very hard is level 3, so the puzzle has 7 x 6 pieces.
		click(view(R.id.btnVeryHard));
		click(tagged(0));
		FragmentGame game = (FragmentGame)shown();
		// This is the fragment's own array, so it reflects every swap the clicks make.
		int[] order = game.order;
		assertEquals(7 * 6, order.length);
		View solved = view(R.id.textSolved);
		View layoutPuzzle = view(R.id.layoutPuzzle);
		for (int cell=0; cell<order.length; cell++) {
			if (order[cell] == cell) {
				continue;
			}
			assertEquals(View.INVISIBLE, solved.getVisibility());
			int from = cell;
			// Cells before this one are already in place, so the missing piece lies after it; from
			// ends past cell because order[cell] != cell.
			while (order[from] != cell) {
				from++;
			}
			Drawable piece = ((ImageView)layoutPuzzle.findViewWithTag(from)).getDrawable();
			click(layoutPuzzle.findViewWithTag(cell));
			// The first tap only dims the cell, and order stays as it was.
			assertEquals(0.5f, layoutPuzzle.findViewWithTag(cell).getAlpha(), 0f);
			assertNotEquals(cell, order[cell]);
			click(layoutPuzzle.findViewWithTag(from));
			// The second tap moves the recorded piece into the cell; the bitmaps are compared by
			// identity.
			assertSame(((BitmapDrawable)piece).getBitmap(), ((BitmapDrawable)((ImageView)layoutPuzzle.findViewWithTag(cell)).getDrawable()).getBitmap());
		}
		// Each pass fixes at least one cell, so after the loop order is the identity and the text
		// shows.
		assertEquals(View.VISIBLE, solved.getVisibility());
	}
}
