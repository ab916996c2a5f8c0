/*
 * Builds a swap puzzle from one picture. onCreateView reads the "level" and "file" arguments,
 * scales and cuts the picture, shuffles the piece order and lays out one tappable image per cell,
 * row by row. The fields pieces, cells and order are shared with the click listener. Its first tap
 * selects a cell and its second swaps two cells, after which textSolved shows only while order is
 * the identity.
 */
package com.brinonex.puzzle.castles;

import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brinonex.puzzle.castles.util.Util;

import java.util.Random;

/**
 * The puzzle: the picture named in "file" cut into (level + 4) x (level + 3) pieces and shuffled.
 * Tapping one piece and then another swaps them; when every piece is in place it says so.
 */
public class FragmentGame extends Fragment {
	public static final String TAG = "FragmentGame";
	private Bitmap[] pieces;
	private ImageView[] cells;
	// order[cell] is the piece shown in that cell; the puzzle is solved when order[cell] == cell
	int[] order;
	/**
	 * -1 means no cell is selected; otherwise it holds the cell index of the first tap.
	 */
	private int selected = -1;
	private TextView textSolved;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.game, container, false);
		v.setBackgroundDrawable(Main.getInstance().getBackground());
		textSolved = (TextView)v.findViewById(R.id.textSolved);
		
		int level = getArguments().getInt("level");
		// Level 0 gives 4 x 3 = 12 pieces, and level 3 gives 7 x 6 = 42.
		int columns = level + 4;
		int rows = level + 3;
		
		// The picture is scaled to fit the screen, then cut into equal pieces.
		Bitmap picture = Util.getBitmap(getActivity(), getArguments().getString("file"));
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		// The smaller of the two ratios keeps the aspect within 90% of the screen: for a 1280 x
		// 720 screen and a 1000 x 800 picture, min(1.152, 0.81) = 0.81.
		float scale = Math.min(metrics.widthPixels * 0.9f / picture.getWidth(), metrics.heightPixels * 0.9f / picture.getHeight());
		// Integer division drops the remainder so the pieces tile exactly: with 4 x 3 pieces, 810
		// / 4 = 202 and 648 / 3 = 216, so the picture is rescaled to 808 x 648.
		int width = (int)(picture.getWidth() * scale) / columns;
		int height = (int)(picture.getHeight() * scale) / rows;
		picture = Bitmap.createScaledBitmap(picture, width * columns, height * rows, true);
		
		pieces = new Bitmap[columns * rows];
		order = new int[pieces.length];
		for (int i=0; i<pieces.length; i++) {
			// Piece i comes from column i % columns and row i / columns, so pieces are numbered
			// row by row, matching the cell numbering.
			pieces[i] = Bitmap.createBitmap(picture, (i % columns) * width, (i / columns) * height, width, height);
			order[i] = i;
		}
		Random random = new Random();
		do {
			// Fisher–Yates shuffle of order; the do-while repeats it if the result happens to be
			// solved, so the puzzle never starts finished.
			for (int i=order.length-1; i>0; i--) {
				swap(i, random.nextInt(i + 1));
			}
		} while (isSolved());
		
		LinearLayout layoutPuzzle = (LinearLayout)v.findViewById(R.id.layoutPuzzle);
		cells = new ImageView[pieces.length];
		for (int i=0; i<pieces.length; i++) {
			// A row is added whenever a new row begins, so row i / columns is always the child
			// just added.
			if (i % columns == 0) {
				layoutPuzzle.addView(new LinearLayout(getActivity()));
			}
			cells[i] = new ImageView(getActivity());
			cells[i].setPadding(1, 1, 1, 1);
			cells[i].setImageBitmap(pieces[order[i]]);
			cells[i].setTag(i);
			cells[i].setOnClickListener(pieceClick);
			((LinearLayout)layoutPuzzle.getChildAt(i / columns)).addView(cells[i]);
		}
		return v;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
	}
	
	private View.OnClickListener pieceClick = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			int cell = (Integer)v.getTag();
			// The first tap only marks and dims the cell; nothing moves until the second tap.
			if (selected < 0) {
				selected = cell;
				v.setAlpha(0.5f);
				return;
			}
			// Tapping the selected cell again swaps it with itself, which leaves order unchanged
			// and just clears the selection.
			swap(selected, cell);
			// The alpha reset is needed because the first cell was dimmed; both cells are then
			// redrawn from the new order.
			cells[selected].setAlpha(1f);
			cells[selected].setImageBitmap(pieces[order[selected]]);
			cells[cell].setImageBitmap(pieces[order[cell]]);
			selected = -1;
			Main.getInstance().playClick(R.raw.click1);
			// Rechecked after every swap, so moving a piece out of place hides the text again;
			// INVISIBLE keeps its space in the layout.
			textSolved.setVisibility(isSolved() ? View.VISIBLE : View.INVISIBLE);
		}
	};
	
	/**
	 * Changes only order; the caller must redraw the two cells.
	 */
	private void swap(int a, int b) {
		int piece = order[a];
		order[a] = order[b];
		order[b] = piece;
	}
	
	private boolean isSolved() {
		for (int i=0; i<order.length; i++) {
			if (order[i] != i) {
				return false;
			}
		}
		return true;
	}
}
