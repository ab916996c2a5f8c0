/*
 * Shows the game's start screen: a paged picker of puzzle categories, music and sound toggles, a
 * difficulty row and share, close and purchase buttons. Each choice goes to the host activity as a
 * Bundle through OnActionListener. onAttach binds the host. onCreateView wires the buttons to the
 * shared buttonClick and buttonTouch listeners, and onActivityCreated builds the category list and
 * page dots, then installs CategoryPagerAdapter through setAdapterTask. Page changes update the
 * dots and store the page. Picking the camera or gallery tile starts another activity, and
 * onActivityResult turns its result into a file path that is sent with the stored difficulty as a
 * play action.
 */
package com.brinonex.puzzle.castles;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.brinonex.puzzle.castles.classes.Category;
import com.brinonex.puzzle.castles.classes.Settings;
import com.brinonex.puzzle.castles.util.Util;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import java.io.File;
import java.util.ArrayList;

/**
 * Retained fragment whose host must implement OnActionListener; every Bundle it sends carries an
 * "action" key and a "tag" key set to TAG.
 */
public class FragmentGameType extends Fragment {
	public static final String TAG = "FragmentGameType";
	/**
	 * Request codes for startActivityForResult; onActivityResult treats any code other than
	 * ACTION_PHOTO_CAMERA as a gallery pick.
	 */
	private final static int ACTION_PHOTO_CAMERA = 0;
	private final static int ACTION_PHOTO_GALLERY = 1;
	private OnActionListener actionListener;
	private ViewPager mPager;
	private LinearLayout layoutComplexity;
	private LinearLayout layoutDots;
	/**
	 * Set to 4 in onActivityCreated: pages 0 to 2 hold up to three category tiles each and the
	 * last page holds the links. The dot row and the adapter count both rely on this value.
	 */
	private int totalPages;
	private int currentPage;
	private Animation animShow;
	private Animation animHide;
	private Animation animZoomIn;
	private Animation animZoomOut;
	/**
	 * External storage state read once in onActivityCreated; both the category icons and the click
	 * handling for entries 100 and 101 test this saved value rather than a fresh reading.
	 */
	private String state;
	/**
	 * Category entries in page order; a tile's tag is its index in this list, and num is the value
	 * sent to the host, with 100 and 101 kept for camera and gallery.
	 */
	private ArrayList<Category> categories;
	private AdView adView;
	private ImageButton btnShare;
	private ImageButton btnMusic;
	private ImageButton btnSound;
	private ImageButton btnEasy;
	private ImageButton btnMedium;
	private ImageButton btnHard;
	private ImageButton btnVeryHard;
	private ImageButton btnClose;
	private ImageButton btnAdv;
	/**
	 * File name at the external storage root that the camera writes to and that onActivityResult
	 * later reads back.
	 */
	private String captureName = "puzzle-castles.jpg";
	/**
	 * Result of the last onActivityResult, reset to null at its start so a cancelled pick never
	 * resends an earlier path.
	 */
	private String photoPath;
	
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		try {
			// The cast fails unless the host implements OnActionListener, and the rethrown
			// exception stops the attach.
			actionListener = (OnActionListener)activity;
		} catch (ClassCastException e) {
			throw new ClassCastException("Parent must implement On...SelectedListener");
		}
		
		// Keeps this instance across configuration changes, so fields such as adView survive while
		// onCreateView and onActivityCreated run again for the new activity.
		setRetainInstance(true);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.game_type, container, false);
		v.setBackgroundDrawable(Main.getInstance().getBackground());
		
		mPager = (ViewPager)v.findViewById(R.id.pager);
		mPager.setOnPageChangeListener(pageChange);
		layoutDots = (LinearLayout)v.findViewById(R.id.layoutDots);
		layoutComplexity = (LinearLayout)v.findViewById(R.id.layoutComplexity);
		btnMusic = (ImageButton)v.findViewById(R.id.btnMusic);
		btnMusic.setOnClickListener(buttonClick);
		btnMusic.setOnTouchListener(buttonTouch);
		// Icons are drawn from the current global flags so they still match after the view is
		// rebuilt.
		btnMusic.setImageResource(Settings.MUSIC_ENABLED ? R.drawable.ic_music_on : R.drawable.ic_music_off);
		btnSound = (ImageButton)v.findViewById(R.id.btnSound);
		btnSound.setOnClickListener(buttonClick);
		btnSound.setOnTouchListener(buttonTouch);
		btnSound.setImageResource(Settings.SOUND_ENABLED ? R.drawable.ic_sound_on : R.drawable.ic_sound_off);
		btnClose = (ImageButton)v.findViewById(R.id.btnClose);
		btnClose.setOnClickListener(buttonClick);
		btnClose.setOnTouchListener(buttonTouch);
		btnShare = (ImageButton)v.findViewById(R.id.btnShare);
		btnShare.setOnClickListener(buttonClick);
		btnShare.setOnTouchListener(buttonTouch);
		
		btnEasy = (ImageButton)v.findViewById(R.id.btnEasy);
		btnEasy.setOnClickListener(buttonClick);
		btnEasy.setOnTouchListener(buttonTouch);
		btnHard = (ImageButton)v.findViewById(R.id.btnHard);
		btnHard.setOnClickListener(buttonClick);
		btnHard.setOnTouchListener(buttonTouch);
		btnMedium = (ImageButton)v.findViewById(R.id.btnMedium);
		btnMedium.setOnClickListener(buttonClick);
		btnMedium.setOnTouchListener(buttonTouch);
		btnVeryHard = (ImageButton)v.findViewById(R.id.btnVeryHard);
		// The very hard button exists only in some layouts, so every use of btnVeryHard is null
		// checked.
		if (btnVeryHard != null) {
			btnVeryHard.setOnClickListener(buttonClick);
			btnVeryHard.setOnTouchListener(buttonTouch);
		}
		
		btnAdv = (ImageButton)v.findViewById(R.id.btnAdv);
		btnAdv.setOnClickListener(buttonClick);
		btnAdv.setOnTouchListener(buttonTouch);
		
		if (Settings.IS_PREMIUM == false) {
			// Tablets get the wider leaderboard banner and other devices the standard banner; the
			// banner is pinned to the top right of the root view, which must be a FrameLayout for
			// the cast below.
			AdSize size = Util.isTablet(getActivity()) ? AdSize.IAB_LEADERBOARD : AdSize.BANNER;
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.RIGHT|Gravity.TOP);
			// The kept fragment rebuilds its view, so the previous banner is released first.
			if (adView != null) {
				adView.destroy();
			}
			adView = new AdView(getActivity(), size, "YOUR_AD_UNIT_ID");
			((FrameLayout)v).addView(adView, params);
		}
		else {
			// Premium users get no banner, and the purchase button is removed from the layout.
			btnAdv.setVisibility(View.GONE);
		}
		
		return v;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		if (Settings.IS_PREMIUM == false) {
			// Runs under the same premium test as the banner creation in onCreateView, so adView
			// is set whenever this line is reached.
			adView.loadAd(new AdRequest());
		}
		
		animZoomIn = AnimationUtils.loadAnimation(getActivity(), R.anim.zoom_in);
		animZoomOut = AnimationUtils.loadAnimation(getActivity(), R.anim.zoom_out);
		animShow = AnimationUtils.loadAnimation(getActivity(), R.anim.show);
		animHide = AnimationUtils.loadAnimation(getActivity(), R.anim.hide);
		// The hide animation only makes the difficulty row invisible when it ends, so the row
		// stays drawn while it fades out.
		animHide.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {}
			
			@Override
			public void onAnimationRepeat(Animation animation) {}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				layoutComplexity.setVisibility(View.INVISIBLE);
			}
		});
		state = Environment.getExternalStorageState();
		
		// Built anew on each call, so a retained instance does not gather duplicate entries.
		categories = new ArrayList<Category>();
		categories.add(new Category(R.drawable.flag7, 0));
		categories.add(new Category(R.drawable.flag3, 1));
		categories.add(new Category(R.drawable.flag4, 2));
		categories.add(new Category(R.drawable.flag6, 3));
		categories.add(new Category(R.drawable.flag1, 4));
		categories.add(new Category(R.drawable.flag2, 5));
		
		// 100 = own photo from camera, 101 = picture from gallery
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			categories.add(new Category(R.drawable.category_photo, 100));
			categories.add(new Category(R.drawable.category_gallery, 101));
		}
		else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			categories.add(new Category(R.drawable.category_photo_off, 100));
			categories.add(new Category(R.drawable.category_gallery, 101));
		}
		else {
			categories.add(new Category(R.drawable.category_photo_off, 100));
			categories.add(new Category(R.drawable.category_gallery_off, 101));
		}
		
		// One dot per page, with the first marked; onPageSelected re-marks the dots by child
		// index, so the children of layoutDots must match the page count.
		totalPages = 4;
		for (int i=0; i<totalPages; i++) {
			ImageView v = (ImageView)getActivity().getLayoutInflater().inflate(R.layout.item_dot, null);
			if (i == 0) {
				v.setImageResource(R.drawable.dot_selected);
			}
			layoutDots.addView(v);
		}
		
		// Redraws the difficulty highlight from the stored level and writes the same value back.
		setModeLevel(Settings.MODE_PERSONAL_LEVEL);
		
		// The task does no background work, so the adapter is installed in onPostExecute on the
		// main thread after this method has returned.
		new setAdapterTask().execute();
		
		// the update screen is offered in landscape only until this time
		long endTime = 1386720000000L;
		if (System.currentTimeMillis() < endTime) {
			DisplayMetrics metrics = new DisplayMetrics(); 
	        ((WindowManager)getActivity().getSystemService(Activity.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics); 
			// Opens the update screen only when the display is at least as wide as it is tall and
			// the flag in the default shared preferences file is unset or false.
			if (metrics.widthPixels >= metrics.heightPixels && !getActivity().getSharedPreferences(getActivity().getPackageName() + "_preferences", Context.MODE_PRIVATE).getBoolean("isUpdateDisplayed_1_1_1", false)) {
				Intent intent = new Intent(getActivity(), Update.class);
				startActivity(intent);
			}
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Landscape is requested on every resume, so coming back from the camera or gallery in
		// portrait restores it.
		getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
	}
	
	@Override
	public void onDestroy() {
		if (adView != null) {
			adView.destroy();
		}
		// Clearing the adapter drops the page views, whose listeners refer to this fragment.
		mPager.setAdapter(null);
		super.onDestroy();
	}
		
	private ViewPager.OnPageChangeListener pageChange = new ViewPager.OnPageChangeListener() {
		
		@Override
		public void onPageSelected(int page) {
			currentPage = page;
			// The page is kept in Settings.PAGE_LEVEL1 so setAdapterTask can reopen it after a
			// rebuild.
			Settings.PAGE_LEVEL1 = page;
			
			for (int i=0; i<totalPages; i++) {
				if (i == currentPage) {
					((ImageView)layoutDots.getChildAt(i)).setImageResource(R.drawable.dot_selected);
				}
				else {
					((ImageView)layoutDots.getChildAt(i)).setImageResource(R.drawable.dot);
				}
			}
			
			// With 4 pages this is page 2, the page holding the camera and gallery tiles, so the
			// difficulty row shows only there; listeners are reattached because leaving the page
			// removes them.
			if (currentPage == totalPages-2) {
				layoutComplexity.setVisibility(View.VISIBLE);
				layoutComplexity.startAnimation(animShow);
				btnEasy.setOnClickListener(buttonClick);
				btnMedium.setOnClickListener(buttonClick);
				btnHard.setOnClickListener(buttonClick);
				btnEasy.setOnTouchListener(buttonTouch);
				btnMedium.setOnTouchListener(buttonTouch);
				btnHard.setOnTouchListener(buttonTouch);
				if (btnVeryHard != null) {
					btnVeryHard.setOnClickListener(buttonClick);
					btnVeryHard.setOnTouchListener(buttonTouch);
				}
			}
			else {
				// Only a visible row is hidden, so moving between other pages does not restart the
				// animation; clearing the listeners stops taps on the fading buttons.
				if (layoutComplexity.getVisibility() == View.VISIBLE) {
					layoutComplexity.startAnimation(animHide);
					btnEasy.setOnClickListener(null);
					btnMedium.setOnClickListener(null);
					btnHard.setOnClickListener(null);
					btnEasy.setOnTouchListener(null);
					btnMedium.setOnTouchListener(null);
					btnHard.setOnTouchListener(null);
					if (btnVeryHard != null) {
						btnVeryHard.setOnClickListener(null);
						btnVeryHard.setOnTouchListener(null);
					}
				}
			}
		}
		
		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
		
		@Override
		public void onPageScrollStateChanged(int state) {}
	};
	
	/**
	 * One listener for every button and tile, dispatched on the text of the view's tag. Every view
	 * it is set on needs a tag, and a tag that matches no named case must parse as an integer
	 * index into categories.
	 */
	private View.OnClickListener buttonClick = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			String t = v.getTag().toString();
			if (t.equals("music")) {
				// Flips the flag, updates the icon, saves it through Main and starts or stops the
				// music to match.
				Settings.MUSIC_ENABLED = !Settings.MUSIC_ENABLED;
				btnMusic.setImageResource(Settings.MUSIC_ENABLED ? R.drawable.ic_music_on : R.drawable.ic_music_off);
				Main.getInstance().saveSettings("music", Settings.MUSIC_ENABLED);
				Main.getInstance().playClick(R.raw.click2);
				Main.getInstance().musicStartStop();
			}
			else if (t.equals("sound")) {
				// Flips the sound flag, updates the icon and saves it through Main.
				Settings.SOUND_ENABLED = Settings.SOUND_ENABLED ? false : true;
				btnSound.setImageResource(Settings.SOUND_ENABLED ? R.drawable.ic_sound_on : R.drawable.ic_sound_off);
				Main.getInstance().saveSettings("sound", Settings.SOUND_ENABLED);
				Main.getInstance().playClick(R.raw.click2);
			}
			else if (t.equals("adv")) {
				// Asks the host to start a purchase.
				Bundle data = new Bundle();
				data.putString("action", "buy");
				data.putString("tag", TAG);
				actionListener.OnAction(data);
			}
			else if (t.equals("close")) {
				getActivity().finish();
			}
			else if (t.equals("share")) {
				// Offers a plain text share through the system chooser, with the app name as
				// subject.
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
				intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.google));
				startActivity(Intent.createChooser(intent, getString(R.string.share)));
				Main.getInstance().playClick(R.raw.click2);
			}
			else if (t.equals("codeart")) {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.www)));
				startActivity(intent);
				Main.getInstance().playClick(R.raw.click2);
			}
			else if (t.equals("adv1")) {
				// Each store link ignores ActivityNotFoundException when no app handles the market
				// scheme, and still plays the click.
				try {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.example.puzzle.kids.lite"));
					startActivity(intent);
				} catch (android.content.ActivityNotFoundException e) {}
				Main.getInstance().playClick(R.raw.click2);
			}
			else if (t.equals("adv2")) {
				try {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.example.puzzle.nature"));
					startActivity(intent);
				} catch (android.content.ActivityNotFoundException e) {}
				Main.getInstance().playClick(R.raw.click2);
			}
			else if (t.equals("adv3")) {
				try {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.example.puzzle.seasons"));
					startActivity(intent);
				} catch (android.content.ActivityNotFoundException e) {}
				Main.getInstance().playClick(R.raw.click2);
			}
			else if (t.equals("adv4")) {
				try {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.example.puzzle.cats"));
					startActivity(intent);
				} catch (android.content.ActivityNotFoundException e) {}
				Main.getInstance().playClick(R.raw.click2);
			}
			else if (t.equals("adv5")) {
				try {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.example.puzzle.dogs"));
					startActivity(intent);
				} catch (android.content.ActivityNotFoundException e) {}
				Main.getInstance().playClick(R.raw.click2);
			}
			else if (t.equals("adv6")) {
				try {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.example.olemido"));
					startActivity(intent);
				} catch (android.content.ActivityNotFoundException e) {}
				Main.getInstance().playClick(R.raw.click2);
			}
			else if (t.equals("adv7")) {
				try {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.example.puzzle.asia"));
					startActivity(intent);
				} catch (android.content.ActivityNotFoundException e) {}
				Main.getInstance().playClick(R.raw.click2);
			}
			else if (t.equals("advGP")) {
				try {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:Example Studio"));
					startActivity(intent);
				} catch (android.content.ActivityNotFoundException e) {}
				Main.getInstance().playClick(R.raw.click2);
			}
			else if (t.equals("easy")) {
				// The four difficulty tags map to levels 0 to 3, which setModeLevel highlights and
				// stores.
				setModeLevel(0);
				Main.getInstance().playClick(R.raw.click2);
			}
			else if (t.equals("medium")) {
				setModeLevel(1);
				Main.getInstance().playClick(R.raw.click2);
			}
			else if (t.equals("hard")) {
				setModeLevel(2);
				Main.getInstance().playClick(R.raw.click2);
			}
			else if (t.equals("veryhard")) {
				setModeLevel(3);
				Main.getInstance().playClick(R.raw.click2);
			}
			else {
				Main.getInstance().playClick(R.raw.click1);
				// Category tiles carry their Integer index as tag, so a tag of 7 selects the
				// eighth entry, the gallery tile.
				int index = Integer.parseInt(v.getTag().toString());
				
				if (categories.get(index).num == 100) {
					// Only writable storage is accepted, matching the off icon chosen for other
					// states.
					if (Environment.MEDIA_MOUNTED.equals(state)) {
						File photo = new File(Environment.getExternalStorageDirectory() + "/" + captureName);
						Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
						// The camera saves its image to this file, and onActivityResult rebuilds
						// the same path to read it.
						intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photo));
						startActivityForResult(intent, ACTION_PHOTO_CAMERA);
					}
				}
				else if (categories.get(index).num == 101) {
					// Read-only storage is enough to pick an existing image.
					if (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
						Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
						intent.setType("image/*");
						startActivityForResult(intent, ACTION_PHOTO_GALLERY);
					}
				}
				else {
					Bundle data = new Bundle();
					data.putString("action", "category");
					data.putInt("num", categories.get(index).num);
					data.putString("tag", TAG);
					actionListener.OnAction(data);
					// Once the host has the category, the pager is emptied.
					mPager.setAdapter(null);
				}
			}
		}
	};
	
	/**
	 * Scales the touched view in on press and back out on release or cancel; returning false
	 * leaves the event to the click listener.
	 */
	private View.OnTouchListener buttonTouch = new View.OnTouchListener() {
		
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				v.startAnimation(animZoomIn);
			}
			if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {				
				v.startAnimation(animZoomOut);
			}
			return false;
		}
	};
	
	/**
	 * Same scaling as buttonTouch, set on the category tiles.
	 */
	private View.OnTouchListener categoryTouch = new View.OnTouchListener() {
		
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				v.startAnimation(animZoomIn);
			}
			if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {				
				v.startAnimation(animZoomOut);
			}
			return false;
		}
	};
	
	private class setAdapterTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			// The saved page is restored without a scroll animation.
			mPager.setAdapter(new CategoryPagerAdapter());
			mPager.setCurrentItem(Settings.PAGE_LEVEL1, false);
		}
	}
	
	/**
	 * Serves totalPages pages built on demand; views are not reused, and destroyItem removes them
	 * from the pager.
	 */
	private class CategoryPagerAdapter extends PagerAdapter {
		@Override
		public int getCount() {
			return totalPages;
		}
		
		@Override
		public Object instantiateItem(View collection, int position) {
			View v;
			// With 4 pages, position 3 gets the link page, whose entries all go through
			// buttonClick.
			if (position+1 == totalPages) {
				v = getActivity().getLayoutInflater().inflate(R.layout.item_page_adv, null);
				v.findViewById(R.id.layoutAdvGP).setOnClickListener(buttonClick);
				v.findViewById(R.id.layoutAdv1).setOnClickListener(buttonClick);
				v.findViewById(R.id.layoutAdv2).setOnClickListener(buttonClick);
				v.findViewById(R.id.layoutAdv3).setOnClickListener(buttonClick);
				v.findViewById(R.id.layoutAdv4).setOnClickListener(buttonClick);
				v.findViewById(R.id.layoutAdv5).setOnClickListener(buttonClick);
				v.findViewById(R.id.layoutAdv6).setOnClickListener(buttonClick);
				v.findViewById(R.id.layoutAdv7).setOnClickListener(buttonClick);
				v.findViewById(R.id.layoutCodeart).setOnClickListener(buttonClick);
			}
			else {
				v = getActivity().getLayoutInflater().inflate(R.layout.item_page_category, null);
				LinearLayout layoutRow = (LinearLayout)v.findViewById(R.id.layoutRow);
				// Page p shows indices 3p to 3p+2 and skips those past the end; with 8 categories,
				// page 2 shows only indices 6 and 7.
				for (int i=position*3; i<position*3+3; i++) {
					if (i < categories.size()) {
						ImageView category = (ImageView)getActivity().getLayoutInflater().inflate(R.layout.item_category, null);
						category.setOnTouchListener(categoryTouch);
						category.setOnClickListener(buttonClick);
						category.setTag(i);
						// The bitmap is decoded again each time the page is created.
						category.setImageBitmap(BitmapFactory.decodeResource(getResources(), categories.get(i).image));
						layoutRow.addView(category);
					}
				}
			}
			((ViewPager)collection).addView(v, 0);
			return v;
		}
		
		@Override
		public void destroyItem(View collection, int position, Object view) {
			((ViewPager)collection).removeView((View)view);
		}
		
		@Override
		public void startUpdate(View collection) {}
		
		@Override
		public void finishUpdate(View collection) {}
		
		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
	}
	
	/**
	 * Callback the host must implement; its Bundle holds an action of buy, category or play.
	 */
	public interface OnActionListener {
		void OnAction(Bundle data);
	}
	
	/**
	 * Highlights one difficulty button and dims the others; 0, 1 and 2 select easy, medium and
	 * hard, and any other value selects very hard.
	 */
	private void setModeLevel(int mode) {
		if (mode == 0) {
			btnEasy.setImageResource(R.drawable.ic_easy);
			btnMedium.setImageResource(R.drawable.ic_medium_off);
			btnHard.setImageResource(R.drawable.ic_hard_off);
			if (btnVeryHard != null) {
				btnVeryHard.setImageResource(R.drawable.ic_very_hard_off);
			}
		}
		else if (mode == 1) {
			btnEasy.setImageResource(R.drawable.ic_easy_off);
			btnMedium.setImageResource(R.drawable.ic_medium);
			btnHard.setImageResource(R.drawable.ic_hard_off);
			if (btnVeryHard != null) {
				btnVeryHard.setImageResource(R.drawable.ic_very_hard_off);
			}
		}
		else if (mode == 2) {
			btnEasy.setImageResource(R.drawable.ic_easy_off);
			btnMedium.setImageResource(R.drawable.ic_medium_off);
			btnHard.setImageResource(R.drawable.ic_hard);
			if (btnVeryHard != null) {
				btnVeryHard.setImageResource(R.drawable.ic_very_hard_off);
			}
		}
		else {
			btnEasy.setImageResource(R.drawable.ic_easy_off);
			btnMedium.setImageResource(R.drawable.ic_medium_off);
			btnHard.setImageResource(R.drawable.ic_hard_off);
			if (btnVeryHard != null) {
				btnVeryHard.setImageResource(R.drawable.ic_very_hard);
			}
		}
		
		// Stored even when btnVeryHard is absent, so level 3 can be saved with no button
		// highlighted.
		Settings.MODE_PERSONAL_LEVEL = mode;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		photoPath = null;
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == ACTION_PHOTO_CAMERA) {
				// The camera result carries no path, so the file given to the capture intent is
				// used.
				photoPath = Environment.getExternalStorageDirectory() + "/" + captureName;
			}
			else {
				if (data != null && data.getData() != null) {
					Uri imageURI = data.getData();
					if (imageURI != null) {
						// The picked image is resolved to a file path by reading the DATA column
						// of the first row; a pick with no cursor or no row is ignored.
						Cursor cursor = getActivity().getContentResolver().query(imageURI, new String[]{MediaStore.Images.ImageColumns.DATA}, null, null, null);
						if (cursor != null) {
							if (cursor.moveToFirst()) {
								photoPath = cursor.getString(0);
							}
							cursor.close();
						}
					}
				}
			}
		}
		
		// Sends a play action with the image path and the difficulty stored before the pick.
		if (photoPath != null) {
			Bundle bundle = new Bundle();
			bundle.putString("action", "play");
			bundle.putString("file", photoPath);
			bundle.putInt("level", Settings.MODE_PERSONAL_LEVEL);
			bundle.putString("tag", TAG);
			actionListener.OnAction(bundle);
		}
	}
}
