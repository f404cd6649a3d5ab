/*
 * Manages the pool of letter tiles that the player drags onto the answer slots. The tiles sit in
 * two rows of up to seven, and each button is wrapped in an inflated layout. createLetters pads
 * the answer letters with random letters from the alphabet and shuffles them, and createButtons
 * builds the tiles from the result. When the player touches a tile, its wrapper moves into the
 * root layout and follows the finger. On release, tryOpenWordLetter either places the letter in an
 * empty slot found by wordLettersManager, or puts the tile back in its row. Each successful drop
 * updates gameState.letters and gameState.openWordLetters, and then asks the game to check whether
 * the level is complete.
 */
package com.calvonia.guesstheanimal;

import android.annotation.SuppressLint;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public final class LettersManager
{
	private App 			mApp = null;
	private LinearLayout 	mLayoutRow0 = null;
	private LinearLayout	mLayoutRow1 = null;
	private RelativeLayout 	mRootLayout = null;
	/**
	 * Fourteen tiles, which is two rows of seven.
	 */
	private final int 		mMaxLetters = 14;
	/**
	 * Source of the random filler letters in createLetters.
	 */
	private String 			mAlphabet = null;
	
	public LettersManager(App app, String alphabet)
	{
		super();
		
	    mApp = app;
	    mAlphabet = alphabet;
	    mLayoutRow0 = (LinearLayout) app.game.findViewById(R.id.game_letters_row_0);
	    mLayoutRow1 = (LinearLayout) app.game.findViewById(R.id.game_letters_row_1);
	    mRootLayout = (RelativeLayout) app.game.findViewById(R.id.game_layout);
	}
	
	public int getLettersCount()
	{
		int iCount = 0;
		
		iCount += mLayoutRow0.getChildCount();
		iCount += mLayoutRow1.getChildCount();
		
		return iCount;
	}
	
	/**
	 * Reads row 0 and then row 1. The button is the first child of each wrapper. A tile being
	 * dragged lives in the root layout, so it is not counted.
	 */
	public char[] getLetters()
	{
		String letters = new String();
		
		for (int i = 0; i < mLayoutRow0.getChildCount(); i++) {
			LinearLayout wordLetterLayout = (LinearLayout) mLayoutRow0.getChildAt(i);
			Button button = (Button) wordLetterLayout.getChildAt(0);
			String letter = button.getText().toString();
			letters = letters + letter;
		}
		
		for (int i = 0; i < mLayoutRow1.getChildCount(); i++) {
			LinearLayout wordLetterLayout = (LinearLayout) mLayoutRow1.getChildAt(i);
			Button button = (Button) wordLetterLayout.getChildAt(0);
			String letter = button.getText().toString();
			letters = letters + letter;
		}		
		
		return letters.toCharArray();		
	}
	
	/**
	 * Always returns 14 letters. The given letters are copied (any past 14 are dropped) and the
	 * rest are random alphabet letters. For example, "CAT" gets 11 random letters, and then all 14
	 * are shuffled. An empty alphabet makes charAt throw whenever padding is needed.
	 */
	public char[] createLetters(char[] letters)
	{	
		char[] result = new char[mMaxLetters];
		for (int i = 0; i < letters.length && i < mMaxLetters; i++)
			result[i] = letters[i];
		
		for (int i = letters.length; i < mMaxLetters; i++) {
			int iIndex = (int) (Math.random() * mAlphabet.length());
			result[i] = mAlphabet.charAt(iIndex);
		}
		
		result = shuffleLetters(result);
		return result;
	}
	
	public void createButtons(char[] letters)
	{
		mLayoutRow0.removeAllViews();
		mLayoutRow1.removeAllViews();
		
		// Indices 0 to 6 go to row 0 and the rest to row 1; each index also becomes the tile's id
		// base.
		for (int i = 0; i < letters.length; i++) {			
			if (i < 7)
				createButton(mLayoutRow0, letters[i], i, true);
			else
				createButton(mLayoutRow1, letters[i], i, true);
		}
		
		mLayoutRow0.requestLayout();
		mLayoutRow1.requestLayout();
	}
	
	/**
	 * Adds one tile without animation. It fills row 0 until it holds seven, then row 1. The id
	 * number is the row's child count minus one, taken before adding; for example, three existing
	 * tiles give 2.
	 */
	public void createButton(char letter)
	{	
		LinearLayout layout = (mLayoutRow0.getChildCount() < 7) ? mLayoutRow0 : mLayoutRow1;	
		createButton(layout, letter, layout.getChildCount() - 1, false);
	}
	
	@SuppressLint("ClickableViewAccessibility")
	private void createButton(LinearLayout layout, char letter, int no, boolean animate)
	{	
		// DOWN lifts the tile into the root layout and shows a help toast until a first letter has
		// been placed. MOVE follows the finger. UP tries to drop the tile into a slot. Returning
		// true keeps the tile receiving the whole gesture.
		View.OnTouchListener onButtonTouch = new View.OnTouchListener()
		{
	        public boolean onTouch(View view, MotionEvent event)
	        {	        	
	        	int x = (int) event.getRawX();
	        	int y = (int) event.getRawY();
	        	Button button = (Button) view;
	        	
	        	if (event.getAction() == MotionEvent.ACTION_DOWN) {	        		
	        		moveButtonToRootLayout(button, x, y);
	        		
	        		if (mApp.gameState.isFirstLetterMoved == false) {
						String msg = mApp.game.getString(R.string.button_help_message);
						Toast toast = Toast.makeText(mApp.game, msg, Toast.LENGTH_SHORT);
						toast.show();	        			
	        		}
	        	}
				else if (event.getAction() == MotionEvent.ACTION_MOVE) {
					moveButtonInRootLayout(button, x, y);
				}
				else if (event.getAction() == MotionEvent.ACTION_UP) {
					if (tryOpenWordLetter(button, x, y)) {
						if (mApp.gameState.isFirstLetterMoved == false) {
							mApp.gameState.isFirstLetterMoved = true;	
						}	
						mApp.game.checkLevelComplete();
					}
				}

				mApp.imageManager.updateImageZoom();
				return true;
	        }      	
		};
		
		LinearLayout buttonLayout = (LinearLayout) mApp.game.getLayoutInflater().
				inflate(R.layout.game_letter, layout, false);
		layout.addView(buttonLayout);		
		
		Button button = (Button) buttonLayout.findViewById(R.id.game_letter_button);
		button.setText( Character.valueOf(letter).toString());
		if (animate == true)
			animateButton(button);

		// The tag stores the tile's home row, so a failed drop can return the tile there after it
		// has left that row.
		button.setTag(layout);
		button.setOnTouchListener(onButtonTouch);
		buttonLayout.setId(no);
		// The wrapper gets id no and the button gets no * 100; for example, tile 3 gets 3 and 300.
		button.setId(no * 100);
	}
	
	public void animateButtons()
	{
		List<Button> buttons = new ArrayList<Button>();
				
		for (int i = 0; i < mLayoutRow0.getChildCount(); i++) {
			LinearLayout buttonLayout = (LinearLayout) mLayoutRow0.getChildAt(i);
			Button button = (Button) buttonLayout.getChildAt(0);
			buttons.add(button);
		}
		
		for (int i = 0; i < mLayoutRow1.getChildCount(); i++) {
			LinearLayout buttonLayout = (LinearLayout) mLayoutRow1.getChildAt(i);
			Button button = (Button) buttonLayout.getChildAt(0);
			buttons.add(button);
		}		
		
		for (Button button : buttons) {
			animateButton(button);			
		}
	}
	
	/**
	 * Removes every tile whose button is not in exceptButtons. Unlike getButtonByChar, this needs
	 * a non-null list.
	 */
	public void removeButtons(List<Button> exceptButtons)
	{
		removeButtons(mLayoutRow0, exceptButtons);
		removeButtons(mLayoutRow1, exceptButtons);
	}
	
	/**
	 * Scans row 0 and then row 1, and returns the first tile whose text equals the letter and that
	 * is not in exceptButtons. A null list excludes nothing. The result is null if no tile
	 * matches.
	 */
	public Button getButtonByChar(char letter, List<Button> exceptButtons)
	{
		Button result = null;
		LinearLayout layout = mLayoutRow0;
		int index = 0;

		while(layout != mLayoutRow1 || index < mLayoutRow1.getChildCount()) {
			
			// When the index runs past row 0, the scan restarts at index 0 of row 1. The next
			// check ends the scan if row 1 is also exhausted.
			if (layout == mLayoutRow0 && index >= mLayoutRow0.getChildCount()) {
				index = 0;
				layout = mLayoutRow1;
			}
			if (layout == mLayoutRow1 && index >= mLayoutRow1.getChildCount()) {
				break;
			}	
	
			LinearLayout buttonLayout = (LinearLayout) layout.getChildAt(index);
			Button button = (Button) buttonLayout.getChildAt(0);
			if (button.getText().toString().equals(String.valueOf(letter)) == true) {
				if (exceptButtons == null || exceptButtons.contains(button) == false) {
					result = button;
					break;
				}
			}
			
			index++;
		}
		
		return result;
	}
	
	private void animateButton(Button button)
	{
		Animation scaleAnimation = AnimationUtils.loadAnimation(mApp.game, R.anim.letter_scale);
		Animation rotateAnimation= AnimationUtils.loadAnimation(mApp.game, R.anim.letter_rotate);
		
		AnimationSet set = new AnimationSet(false);
		set.addAnimation(scaleAnimation);
		set.addAnimation(rotateAnimation);
		button.setAnimation(set);
	}
	
	private void removeButtons(LinearLayout layout, List<Button> exceptButtons)
	{
		List<LinearLayout> buttonLayouts = new ArrayList<LinearLayout>();		
		// Collects the wrappers first and removes them afterwards, because removing while indexing
		// would shift the remaining children and skip some.
		for (int i = 0; i < layout.getChildCount(); i++) {
			LinearLayout buttonLayout = (LinearLayout) layout.getChildAt(i);
			Button button = (Button) buttonLayout.getChildAt(0);
			if (exceptButtons.contains(button) == false)
				buttonLayouts.add(buttonLayout);			
		}
		
		while (buttonLayouts.size() > 0)
			layout.removeView(buttonLayouts.remove(0));
	}

	/**
	 * Draws a random remaining element each time until the list is empty; every ordering of the
	 * letters is equally likely.
	 */
	private char[] shuffleLetters(char[] letters)
	{
		List<Character> list = new ArrayList<Character>();
		for (char letter : letters)
			list.add(letter);
		
		String result = new String();
		while (list.size() > 0) {
			int index = (int) (Math.random() * list.size()); 
			result = result + list.remove(index);
		}
		
		return result.toCharArray();
	}
	
	private void moveButtonToRootLayout(Button button, int x, int y)
	{
		LinearLayout buttonLayout = (LinearLayout) button.getParent();
	    LinearLayout lettersLayout = (LinearLayout) buttonLayout.getParent();				    	

	    // The wrapper leaves the row, so the row closes the gap, and joins the root layout, where
	    // margins can place it freely.
	    lettersLayout.removeView(buttonLayout);
	    
	    mRootLayout.addView(buttonLayout);
	    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) buttonLayout.getLayoutParams();
	    params.leftMargin = x;
	    params.topMargin  = y;       
	    
		float scale = mApp.game.getResources().getDisplayMetrics().density;
		// Shifts the tile up and left by 25 dp from the touch point. At density 2.0 that is 50 px,
		// so a touch at (300, 800) gives margins (250, 750).
		int iRadius = (int) (25 * scale + 0.5f);
	    params.leftMargin -= iRadius;
	    params.topMargin -= iRadius;

	    mRootLayout.requestLayout();		
	}
	
	private void moveButtonInRootLayout(Button button, int x, int y)
	{
		LinearLayout buttonLayout = (LinearLayout) button.getParent();
	    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) buttonLayout.getLayoutParams();
	    params.leftMargin = x;
	    params.topMargin  = y;
	    
		float scale = mApp.game.getResources().getDisplayMetrics().density;
		int iRadius = (int) (25 * scale + 0.5f);
	    params.leftMargin -= iRadius;
	    params.topMargin -= iRadius;

	    mRootLayout.requestLayout();		
	}
	
	private boolean tryOpenWordLetter(Button button, int x, int y)
	{
		boolean result = false;
		
		Button wordLetterButton = mApp.wordLettersManager.getButtonAtScreenPosition(x, y);
		LinearLayout buttonLayout = (LinearLayout) button.getParent();
		
		// The drop counts only on a slot that is still empty, that is, one whose text has length
		// 0.
		if (wordLetterButton != null && wordLetterButton.getText().length() == 0) {
			result = true;
			wordLetterButton.setText(button.getText());
			mRootLayout.removeView(buttonLayout);					
			// Saved after the dragged tile leaves the root layout. The stored letters are then
			// only the tiles still in the rows.
			mApp.gameState.letters = new String(mApp.lettersManager.getLetters());
			mApp.gameState.openWordLetters = new String(mApp.wordLettersManager.getOpenedLetters());
		}
		else {
			LinearLayout lettersLayout = (LinearLayout) button.getTag();
			mRootLayout.removeView(buttonLayout);
			// The tile is appended at the end of its home row, not returned to its earlier
			// position.
			lettersLayout.addView(buttonLayout);
		}
		
		return result;
	}
}
