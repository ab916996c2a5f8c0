/*
 * Shows a landscape screen where the player picks a difficulty and a puzzle image. The screen has
 * difficulty, music, sound and back buttons, a ViewPager that groups the puzzle previews four to a
 * page, and a row of dots that marks the current page. onCreateView wires the buttons and adds an
 * ad banner for non-premium users. onActivityCreated then sizes the previews, builds the puzzle
 * list, adds the dots and sets the adapter, so the list and sizes exist before any page is built.
 * The chosen difficulty and the current page are kept in static Settings fields, and tapping a
 * preview sends a "play" Bundle to the hosting activity.
 */
package com.brinonex.puzzle.castles;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brinonex.puzzle.castles.classes.Puzzle;
import com.brinonex.puzzle.castles.classes.Settings;
import com.brinonex.puzzle.castles.util.Util;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import java.util.ArrayList;

public class FragmentSelect extends Fragment{

	/**
	 * Sent as the "tag" entry of the play Bundle that buttonClick builds.
	 */
	public static final String TAG = "FragmentSelect";
	
	/**
	 * The hosting activity, cast in onAttach. It receives the play request.
	 */
	private OnActionListener actionListener;
	
	private ViewPager mPager;
	private LinearLayout layoutDots;
	
	/**
	 * Set from the "num" argument and from onPageSelected, and mirrored into Settings.PAGE_LEVEL2.
	 */
	private int currentPage;
	/**
	 * Computed in onActivityCreated. It sets both the number of dots and the adapter's page count.
	 */
	private int totalPages;
	
	private ArrayList<Puzzle> puzzles;	
	private String[] countries;
	/**
	 * Target preview size passed to Util.getPreview, derived from the screen width.
	 */
	private int previewSize;
	/**
	 * 20dp in pixels, or 40dp on large screens. Half of it is used for each margin around previews
	 * and after the title.
	 */
	private int padding;
	
	private ImageButton btnEasy;
	private ImageButton btnMedium;
	private ImageButton btnHard;
	private ImageButton btnVeryHard;
	private ImageButton btnMusic;
	private ImageButton btnSound;
	private ImageButton btnBack;
	
	private AdView adView;
	
	private Animation animZoomIn;
	private Animation animZoomOut;
	
	/**
	 * The host activity must implement this, or onAttach throws.
	 */
	public interface OnActionListener{
		public void OnAction(Bundle bundle);
	}
		
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// The cast fails when the activity does not implement OnActionListener, and the
			// exception is rethrown with a message.
			actionListener = (OnActionListener) activity;
	    } catch (ClassCastException e) {
	    	throw new ClassCastException("Parent must implement On...SelectedListener");
	    }
		
		// Retaining keeps fields such as adView and puzzles across configuration changes, while
		// onCreateView still rebuilds the view each time.
		setRetainInstance(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.select, container, false);
			
		v.setBackgroundDrawable(Main.getInstance().getBackground());
		
		mPager = (ViewPager) v.findViewById(R.id.pager);
		mPager.setOnPageChangeListener(pageChange);
		
		layoutDots = (LinearLayout) v.findViewById(R.id.layoutDots);
		
		btnEasy = (ImageButton) v.findViewById(R.id.btnEasy);	
		btnEasy.setOnClickListener(buttonClick);
		btnEasy.setOnTouchListener(buttonTouch);
			
		btnHard = (ImageButton) v.findViewById(R.id.btnHard);
		btnHard.setOnClickListener(buttonClick);
		btnHard.setOnTouchListener(buttonTouch);
		
		btnMedium = (ImageButton) v.findViewById(R.id.btnMedium);
		btnMedium.setOnClickListener(buttonClick);
		btnMedium.setOnTouchListener(buttonTouch);
		
		// The layout in use may lack a very-hard button, so this button is null-checked here and
		// in setModeLevel.
		btnVeryHard = (ImageButton) v.findViewById(R.id.btnVeryHard);		
		if(btnVeryHard!=null) {
			btnVeryHard.setOnClickListener(buttonClick);
			btnVeryHard.setOnTouchListener(buttonTouch);
		}
		
		btnMusic = (ImageButton) v.findViewById(R.id.btnMusic);	
		btnMusic.setOnClickListener(buttonClick);
		btnMusic.setOnTouchListener(buttonTouch);
		// The icon reflects the static setting when the view is created. buttonClick keeps it in
		// sync after each toggle.
		btnMusic.setImageResource(Settings.MUSIC_ENABLED ? R.drawable.ic_music_on : R.drawable.ic_music_off);
		
		btnSound = (ImageButton) v.findViewById(R.id.btnSound);	
		btnSound.setOnClickListener(buttonClick);
		btnSound.setOnTouchListener(buttonTouch);
		btnSound.setImageResource(Settings.SOUND_ENABLED ? R.drawable.ic_sound_on : R.drawable.ic_sound_off);
		
		btnBack = (ImageButton) v.findViewById(R.id.btnBack);	
		btnBack.setOnClickListener(buttonClick);
		btnBack.setOnTouchListener(buttonTouch);
		
		if(!Settings.IS_PREMIUM) {
			// Tablets get the leaderboard size and other devices the standard banner. The root
			// view is cast to FrameLayout below, so the select layout's root must be a
			// FrameLayout.
			AdSize size = Util.isTablet(getActivity()) ? AdSize.IAB_LEADERBOARD : AdSize.BANNER;			
			// The kept fragment rebuilds its view, so the previous banner is released first.
			if(adView!=null) adView.destroy();
			adView = new AdView(getActivity(), size, "YOUR_AD_UNIT_ID");
			 
			// Pins the banner to the top-right corner over the content.
			LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT);
			((FrameLayout)v).addView(adView, params);
		}
		
		return v;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);	
					
		// adView exists only when onCreateView created it under the same premium check.
		if(!Settings.IS_PREMIUM) adView.loadAd(new AdRequest());
		
		animZoomIn = AnimationUtils.loadAnimation(getActivity(), R.anim.zoom_in);
		animZoomOut = AnimationUtils.loadAnimation(getActivity(), R.anim.zoom_out);
		
		// Repaints the difficulty icons from the stored level.
		setModeLevel(Settings.MODE_USUAL_LEVEL);
		
		// Large and xlarge screens double the padding. An xlarge screen exactly 1024 pixels wide
		// goes back to factor 1.
		int padFactor = 1;		
		if((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) ==  Configuration.SCREENLAYOUT_SIZE_XLARGE 
				||(getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) ==  Configuration.SCREENLAYOUT_SIZE_LARGE)
			padFactor = 2;	
				
		DisplayMetrics metrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);	
		
		if((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE)
			if(metrics.widthPixels==1024)
				padFactor = 1;	
		
		// For example, a width of 1280 px gives (int)(1280/6.5) = 196 px previews. With factor 2
		// at density 1.5, padding is 60 px, so each preview gets 30 px margins.
		previewSize = (int)(metrics.widthPixels/6.5f);	
		padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20*padFactor, getResources().getDisplayMetrics());
								
		// A "num" argument picks the starting page and also overwrites Settings.PAGE_LEVEL2, which
		// onPostExecute uses as the pager's first item.
		if(getArguments().containsKey("num")) currentPage = Settings.PAGE_LEVEL2 = getArguments().getInt("num");
		
		// Indexed by page position to title each page.
		countries = getResources().getStringArray(R.array.countries); 
		
		// List order matters: entry i lands on page i/4 and is sent as imageIndex i+1. The 24
		// entries give 6 pages.
		puzzles = new ArrayList<Puzzle>();	
		puzzles.add(new Puzzle("slovakia_preview1.jpg", "slovakia1.jpg"));
		puzzles.add(new Puzzle("slovakia_preview2.jpg", "slovakia2.jpg"));
		puzzles.add(new Puzzle("slovakia_preview3.jpg", "slovakia3.jpg"));
		puzzles.add(new Puzzle("slovakia_preview4.jpg", "slovakia4.jpg"));
		
		puzzles.add(new Puzzle("austria_preview1.jpg", "austria1.jpg"));
		puzzles.add(new Puzzle("austria_preview2.jpg", "austria2.jpg"));
		puzzles.add(new Puzzle("austria_preview3.jpg", "austria3.jpg"));
		puzzles.add(new Puzzle("austria_preview4.jpg", "austria4.jpg"));
		
		puzzles.add(new Puzzle("italy_preview1.jpg", "italy1.jpg"));
		puzzles.add(new Puzzle("italy_preview2.jpg", "italy2.jpg"));
		puzzles.add(new Puzzle("italy_preview3.jpg", "italy3.jpg"));
		puzzles.add(new Puzzle("italy_preview4.jpg", "italy4.jpg"));
		
		puzzles.add(new Puzzle("switz_preview1.jpg", "switz1.jpg"));
		puzzles.add(new Puzzle("switz_preview2.jpg", "switz2.jpg"));
		puzzles.add(new Puzzle("switz_preview3.jpg", "switz3.jpg"));
		puzzles.add(new Puzzle("switz_preview4.jpg", "switz4.jpg"));
		
		puzzles.add(new Puzzle("czech_preview1.jpg", "czech1.jpg"));
		puzzles.add(new Puzzle("czech_preview2.jpg", "czech2.jpg"));
		puzzles.add(new Puzzle("czech_preview3.jpg", "czech3.jpg"));
		puzzles.add(new Puzzle("czech_preview4.jpg", "czech4.jpg"));
		
		puzzles.add(new Puzzle("germany_preview1.jpg", "germany1.jpg"));
		puzzles.add(new Puzzle("germany_preview2.jpg", "germany2.jpg"));
		puzzles.add(new Puzzle("germany_preview3.jpg", "germany3.jpg"));
		puzzles.add(new Puzzle("germany_preview4.jpg", "germany4.jpg"));
				
		// four puzzles per page
		totalPages = (puzzles.size()%4)==0 ? puzzles.size()/4 : puzzles.size()/4+1;
		
		// Adds one dot per page, with the first one highlighted. onPageSelected repaints all dots
		// later.
		for (int i=0;i<totalPages;i++) {
			ImageView v = (ImageView) getActivity().getLayoutInflater().inflate(R.layout.item_dot, null);
			if(i==0) v.setImageResource(R.drawable.dot_selected);
			layoutDots.addView(v);
		}
			
		// Nothing runs in the background. onPostExecute sets the adapter on the UI thread after
		// this callback has returned.
		new setAdapterTask().execute();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Forces landscape each time the fragment resumes.
		getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);		
	}
	
	@Override
	public void onDestroy() {
		// Releases the banner, which the retained fragment otherwise keeps across view rebuilds.
		if(adView!=null) adView.destroy();
		
		super.onDestroy();
	}

	private class setAdapterTask extends AsyncTask<Void, Void, Void> 
	{
	    @Override
	    protected Void doInBackground(Void... params) 
	    {	    	
	        return null;   
	    }
	    
	    @Override
	    protected void onPostExecute(Void result) 
	    {	       
	    	mPager.setAdapter(new PuzzlePagerAdapter());		
			// Passing false jumps to the saved page without a scroll animation.
			mPager.setCurrentItem(Settings.PAGE_LEVEL2, false);
	    }
	}
	
	private class PuzzlePagerAdapter extends PagerAdapter {
		
		@Override
		public int getCount() {
			return totalPages;
		}
	
		@Override
		public Object instantiateItem(View collection, int position) {
			// Builds one page: a title with the country name and its flag, then previews for
			// indices position*4 up to position*4+3. For example, position 2 shows indices 8 to
			// 11.
			LayoutInflater inflater = getActivity().getLayoutInflater();
			
			LinearLayout view = (LinearLayout) inflater.inflate(R.layout.item_page, null);	
			
			// One params object is shared by every preview on the page, giving each a margin of
			// padding/2 on all sides.
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	        params.setMargins(padding/2, padding/2, padding/2, padding/2);
	        
	        LinearLayout.LayoutParams paramsTitle = (LinearLayout.LayoutParams) view.findViewById(R.id.country).getLayoutParams();
	        paramsTitle.setMargins(0, 0, padding/2, 0);
	        
	        TextView textView = ((TextView)view.findViewById(R.id.country));	        
	        textView.setText(countries[position]);	   
	        
	        // The flag is looked up by name at runtime, so drawables country_flag_0,
	        // country_flag_1 and so on must exist for every page.
	        int resourceID = getResources().getIdentifier("country_flag_"+position, "drawable", getActivity().getPackageName());
	        textView.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(resourceID), null, null, null);
	        
	        LinearLayout layoutRow = ((LinearLayout)view.findViewById(R.id.layoutRow));
	        
			int startIndex = position*4;
			int endIndex = position*4+4;
			
			for (int i=startIndex;i<endIndex;i++) {	
				// Stops a partial last page from indexing past the list.
				if(i<puzzles.size()) {
					View item = getActivity().getLayoutInflater().inflate(R.layout.item_image, null);
							
					item.setOnTouchListener(puzzleTouch);
					item.setOnClickListener(buttonClick);
					// The Integer index tag makes buttonClick fall through to its last branch and
					// parse it back.
					item.setTag(i);
			        
					((ImageView)item.findViewById(R.id.image)).setImageBitmap(Util.getPreview(getActivity(), puzzles.get(i).preview, previewSize));	
			        
					layoutRow.addView(item, params);
				}
	        }
				
			((ViewPager) collection).addView(view,0);
		
			return view;
		}
	
		@Override
		public void destroyItem(View collection, int position, Object view) {
			((ViewPager) collection).removeView((View) view);
		}
	
		@Override
		public void finishUpdate(View container) {	
		}
	
		@Override
		public boolean isViewFromObject(View view, Object object) {	
			// instantiateItem returns the page view itself, so an identity check is enough.
			return view == object;
		}
	
		@Override
		public void startUpdate(View container) {	
		}
	}

	private OnPageChangeListener pageChange = new OnPageChangeListener() {
		
		@Override
		public void onPageSelected(int position) {
			// Stores the position both here and in Settings, so the page is restored when the
			// screen is built again. It then marks only the matching dot.
			currentPage = position;	
			
			Settings.PAGE_LEVEL2 = position;
			
			for(int i=0;i<totalPages;i++) {
					if(i==currentPage)
						((ImageView)layoutDots.getChildAt(i)).setImageResource(R.drawable.dot_selected);
					else
						((ImageView)layoutDots.getChildAt(i)).setImageResource(R.drawable.dot);
			}
		}
		
		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {	
		}
		
		@Override
		public void onPageScrollStateChanged(int state) {
		}
	};
	
	
	private OnClickListener buttonClick = new OnClickListener() {
		@Override
		public void onClick(View v) {
			
			// The layout buttons carry string tags, and previews carry their list index. Any tag
			// that matches no named action is parsed as an index, and Integer.parseInt throws
			// NumberFormatException for a non-numeric string.
			String action = v.getTag().toString();
			
			if(action.equals("easy")) {
				setModeLevel(0);
				Main.getInstance().playClick(R.raw.click2);				
				
			} else if(action.equals("medium")) {
				setModeLevel(1);
				Main.getInstance().playClick(R.raw.click2);	
				
			} else if(action.equals("hard")) {
				setModeLevel(2);
				Main.getInstance().playClick(R.raw.click2);	
				
			} else if(action.equals("veryhard")) {
				setModeLevel(3);
				Main.getInstance().playClick(R.raw.click2);	
				
			} else if(action.equals("back")) {
				Main.getInstance().playClick(R.raw.click2);
				getActivity().onBackPressed();	
				
			} else if(action.equals("music")) {
				// Flips the flag, updates the icon, persists the value, plays the click, then
				// starts or stops the music.
				Settings.MUSIC_ENABLED = !Settings.MUSIC_ENABLED;
				btnMusic.setImageResource(Settings.MUSIC_ENABLED ? R.drawable.ic_music_on : R.drawable.ic_music_off);
				Main.getInstance().saveSettings("music", Settings.MUSIC_ENABLED);	
				Main.getInstance().playClick(R.raw.click2);		
				Main.getInstance().musicStartStop();

			} else if(action.equals("sound")) {			
				Settings.SOUND_ENABLED = !Settings.SOUND_ENABLED;
				btnSound.setImageResource(Settings.SOUND_ENABLED ? R.drawable.ic_sound_on : R.drawable.ic_sound_off);
				Main.getInstance().saveSettings("sound", Settings.SOUND_ENABLED);	
				Main.getInstance().playClick(R.raw.click2);

			} else {	
				
				// Removes "num", so a later onActivityCreated does not reset the saved page to the
				// launch argument.
				getArguments().clear();
				Main.getInstance().playClick(R.raw.click1);				
				
				int index = Integer.parseInt(v.getTag().toString());
							
				Bundle bundle = new Bundle();
				bundle.putString("action", "play");
				bundle.putString("file", puzzles.get(index).image);
				// The image index is one-based: list index 0 is sent as 1.
				bundle.putInt("imageIndex", index+1);
				bundle.putInt("level", Settings.MODE_USUAL_LEVEL);
				bundle.putString("tag", TAG);
				
				actionListener.OnAction(bundle);
								
				// Detaches the adapter after the play request has been handed to the host.
				mPager.setAdapter(null);
			}
		}
	};
	
	/**
	 * Level 0 is easy, 1 medium and 2 hard, and any other value shows the very-hard icon. The raw
	 * level is stored unchanged, so it is reapplied on the next onActivityCreated.
	 */
	private void setModeLevel(int level) {
		if(level==0) {
			btnEasy.setImageResource(R.drawable.ic_easy);
			btnMedium.setImageResource(R.drawable.ic_medium_off);
			btnHard.setImageResource(R.drawable.ic_hard_off);
			if(btnVeryHard!=null)btnVeryHard.setImageResource(R.drawable.ic_very_hard_off);	
			
		} else if(level==1) {
			btnEasy.setImageResource(R.drawable.ic_easy_off);
			btnMedium.setImageResource(R.drawable.ic_medium);
			btnHard.setImageResource(R.drawable.ic_hard_off);
			if(btnVeryHard!=null)btnVeryHard.setImageResource(R.drawable.ic_very_hard_off);
			
		} else if(level==2) {
			btnEasy.setImageResource(R.drawable.ic_easy_off);
			btnMedium.setImageResource(R.drawable.ic_medium_off);
			btnHard.setImageResource(R.drawable.ic_hard);
			if(btnVeryHard!=null)btnVeryHard.setImageResource(R.drawable.ic_very_hard_off);
			
		} else {
			btnEasy.setImageResource(R.drawable.ic_easy_off);
			btnMedium.setImageResource(R.drawable.ic_medium_off);
			btnHard.setImageResource(R.drawable.ic_hard_off);
			if(btnVeryHard!=null)btnVeryHard.setImageResource(R.drawable.ic_very_hard);
		}
					
		Settings.MODE_USUAL_LEVEL = level;
	}
	
	private OnTouchListener buttonTouch = new OnTouchListener() {		
		@Override
		public boolean onTouch(View v, MotionEvent event) {	
			// Zooms in on press and back out on release or cancel. It returns false so the click
			// listener still receives the tap.
			if(event.getAction() == MotionEvent.ACTION_DOWN)
				v.startAnimation(animZoomIn);
			
			if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) 
				v.startAnimation(animZoomOut);			

			return false;
		}
	};
	
	/**
	 * Same zoom feedback as buttonTouch, attached to the puzzle previews.
	 */
	private OnTouchListener puzzleTouch = new OnTouchListener() {		
		@Override
		public boolean onTouch(View v, MotionEvent event) {	
			if(event.getAction() == MotionEvent.ACTION_DOWN)
				v.startAnimation(animZoomIn);
			
			if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
				v.startAnimation(animZoomOut);
			
			return false;
		}
	};
}
