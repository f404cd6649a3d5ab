/*
 * Shows the letters of the word to guess as buttons in two row layouts and reads the player's
 * progress back from those buttons. createButtons splits the word into two rows and inflates one
 * container per character, with spaces as invisible buttons. Every other method walks row 0 and
 * then row 1, takes the first child of each container as the letter button and, for indices and
 * counts, skips invisible buttons, so letter positions run across both rows without spaces. Empty
 * text means an unfilled slot, and a text colour equal to game_true_word_letter_color marks a
 * letter that clicks and clearLetters leave in place. clearButton returns a letter to
 * lettersManager and then stores both letter sets in gameState.
 */
package com.calvonia.guesstheanimal;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

/*
 * WordLettersManager.
 * 
 * Менеджер слов, которые надо отгадать.
 */
public final class WordLettersManager
{
	/**
	 * Gives access to the game activity, lettersManager, gameState and imageManager.
	 */
	private App mApp = null;
	
	/*
	 * Приватные поля.
	 */
	private LinearLayout mLayoutRow0 = null;
	private LinearLayout mLayoutRow1 = null;
	
	/*
	 * Константы.
	 */
	private final int mMaxLetters = 14;
	
	/*
	 * Конструктор.
	 */
	public WordLettersManager(App app)
	{
		mApp = app;
		
		// Both rows are looked up once, so the game activity must already hold a layout with these
		// ids when the manager is built.
		mLayoutRow0 = (LinearLayout)app.game.findViewById(R.id.game_word_letters_row_0);
		mLayoutRow1 = (LinearLayout)app.game.findViewById(R.id.game_word_letters_row_1);
	}

	/*
	 * Размер открытой части слова.
	 */
	public int getOpenedLettersCount()
	{
		// Counts visible buttons with non-empty text; invisible space buttons never count.
		int count = 0;
		count += getLettersCount(mLayoutRow0, true); 
		count += getLettersCount(mLayoutRow1, true); 
		
		return count;
	}

	/*
	 * Открытая часть слова.
	 */
	public char[] getOpenedLetters()
	{
		// Spaces are dropped and empty slots become "?", so buttons "К", "", space, "Т" give
		// "К?Т".
		String word = new String();
		String letter;
		LinearLayout row;
	    Button btn;
		
	    /*
	     * Отмеченные буквы первой строки.
	     */
	    for (int i = 0; i < mLayoutRow0.getChildCount(); ++i)
		{
			row = (LinearLayout) mLayoutRow0.getChildAt(i);
			btn = (Button)row.getChildAt(0);

			if (btn.getVisibility() == View.VISIBLE)
			{
				letter = btn.getText().toString();
				word += letter.isEmpty() ? "?" : letter;
			}
		}
	    
	    /*
	     * Отмеченные буквы второй строки.
	     */
	    for (int i = 0; i < mLayoutRow1.getChildCount(); ++i)
		{
			row = (LinearLayout) mLayoutRow1.getChildAt(i);
			btn = (Button)row.getChildAt(0);

			if (btn.getVisibility() == View.VISIBLE)
			{
				letter = btn.getText().toString();
				word += letter.isEmpty() ? "?" : letter;
			}
		}
	    
		return word.toCharArray();
	}
	
	/*
	 * Открытая часть слова.
	 */
	public char[] getOpenedTrueLetters()
	{
		// Same walk as getOpenedLetters, but a visible button contributes its text only when its
		// colour matches the true-letter colour; any other colour gives "?", whatever the text.
		String word = new String();
		String letter;
	    Button btn;
		LinearLayout row;
		
	    /*
	     * Отмеченные буквы первой строки.
	     */
	    for (int i = 0; i < mLayoutRow0.getChildCount(); ++i)
		{
			row = (LinearLayout) mLayoutRow0.getChildAt(i);
			btn = (Button)row.getChildAt(0);
			
			if (btn.getVisibility() == View.VISIBLE)
			{
				letter = btn.getText().toString();
				
				if (btn.getCurrentTextColor() == mApp.game.getResources().getColor(R.color.game_true_word_letter_color))
				{
					word += letter;
				}
				else
				{
					word += "?";
				}
			}
		}
	    
	    /*
	     * Отмеченные буквы второй строки.
	     */
	    for (int i = 0; i < mLayoutRow1.getChildCount(); ++i)
		{
			row = (LinearLayout) mLayoutRow1.getChildAt(i);
			btn = (Button)row.getChildAt(0);
			
			if (btn.getVisibility() == View.VISIBLE)
			{
				letter = btn.getText().toString();
				
				if (btn.getCurrentTextColor() == mApp.game.getResources().getColor(R.color.game_true_word_letter_color))
				{
					word += letter;
				}
				else
				{
					word += "?";
				}
			}
		}
	    
		return word.toCharArray();
	}
	
	/*
	 * Размер закрытой части слова.
	 */
	public int getClosedLettersCount()
	{
		int count = 0;
		count += getLettersCount(mLayoutRow0, false); 
		count += getLettersCount(mLayoutRow1, false); 
		
		return count;
	}
	
	/*
	 * Первая отмеченная неправильная буква.
	 */
	public Button getFirstButtonWithBadLetter(String letters, char letter)
	{
	    // Matches the visible buttons in order against the characters of letters; empty buttons
	    // still consume a position. With letters "КОТ" and buttons "К", "", "Д", position 0
	    // matches, position 1 is skipped as empty, and the third button is returned because "Д"
	    // differs from "Т".
	    String letterText;
	    Button btn = null;
	    LinearLayout row = null;
	    
	    int letterIndex = 0;
	    
	    // The letterIndex bound keeps charAt in range once every character of letters has been
	    // matched.
	    for (int i = 0; i < mLayoutRow0.getChildCount() && letterIndex < letters.length(); ++i)
		{
			row = (LinearLayout) mLayoutRow0.getChildAt(i);
			btn = (Button)row.getChildAt(0);
			
			if (btn.getVisibility() == View.VISIBLE)
			{
				letterText = btn.getText().toString();
				String ch = String.valueOf(letters.charAt(letterIndex));
				
				if (!letterText.isEmpty() && !letterText.equals(ch))
				{
					return btn;
				}
				else
				{
					++letterIndex;
				}
			}
		}
	    
	    for (int i = 0; i < mLayoutRow1.getChildCount() && letterIndex < letters.length(); ++i)
		{
			row = (LinearLayout) mLayoutRow1.getChildAt(i);
			btn = (Button)row.getChildAt(0);
			
			if (btn.getVisibility() == View.VISIBLE)
			{
				letterText = btn.getText().toString();
				String ch = String.valueOf(letters.charAt(letterIndex));
				
				if (!letterText.isEmpty() && !letterText.equals(ch))
				{
					return btn;
				}
				else
				{
					++letterIndex;
				}
			}
		}

		// Reached when every filled button matches or letters runs out first.
		return null;
	}
	
	/*
	 * Создать кнопки для букв слова.
	 */
	public void createButtons(String word)
	{
		// Old buttons are removed first so repeated calls do not append to the previous word.
		mLayoutRow0.removeAllViews();
		mLayoutRow1.removeAllViews();
		
		// Always two strings; the second is empty when the whole word fits on row 0.
		String[] rows = splitWords(word);
		
		createButtonsRow(mLayoutRow0, rows[0]);
		createButtonsRow(mLayoutRow1, rows[1]);
	}
	
	/*
	 * Получить кнопку на буквах слов по координатам на экране.
	 */
	public Button getButtonAtScreenPosition(int x, int y)
	{
		Button btn = getButtonAtScreenPosition(mLayoutRow0, x, y);
		
		if (btn == null)
		{
			btn = getButtonAtScreenPosition(mLayoutRow1, x, y);
		}
		
		return btn;
	}
	
	/*
	 * Кнопка на буквах слов по индексу.
	 */
	public Button getButtonByIndex(int letterIndex)
	{
		// One loop covers both rows by resetting i when row 0 runs out. Only visible buttons
		// count, so with "КИТ" on row 0, index 4 is the second visible button of row 1. Indices
		// past the end or negative give null.
		int counter = 0;
		
		View view = null;
	    Button btn = null;
	    LinearLayout row = null;
	    
		row = mLayoutRow0;
		
		for (int i = 0; ; ++i)
		{
			// Also handles an empty row 0, since i = 0 already reaches its child count.
			if (row == mLayoutRow0 && i >= mLayoutRow0.getChildCount())
			{
				i = 0;
				row = mLayoutRow1;
			}
			
			if (row == mLayoutRow1 && i >= mLayoutRow1.getChildCount())
			{
			    return null;
			}
			
			view = row.getChildAt(i);
			btn = (Button)((LinearLayout)view).getChildAt(0);

			if (btn.getVisibility() == View.VISIBLE)
			{
				if (counter == letterIndex)
				{
					break;
				}

				++counter;
			}
		}
		
		return btn;
	}
	
	/*
	 * Получить индекс буквы по кнопке.
	 */
	public int getLetterIndexByButton(Button btn)
	{
		// The identity test comes before the visibility test, so an invisible space button yields
		// the index of the next visible letter. A button in neither row gives -1.
		int counter = 0;
	    LinearLayout row = null;
		
	    /*
	     * Первая строка.
	     */
	    for (int i = 0; i < mLayoutRow0.getChildCount(); ++i)
		{
			row = (LinearLayout) mLayoutRow0.getChildAt(i);
			Button b = (Button)row.getChildAt(0);

			if (b == btn)
			{
				return counter;
			}
			
			if (b.getVisibility() == View.VISIBLE)
			{
				++counter;
			}
		}
	    
	    /*
	     * Вторая строка.
	     */
	    for (int i = 0; i < mLayoutRow1.getChildCount(); ++i)
		{
			row = (LinearLayout) mLayoutRow1.getChildAt(i);
			Button b = (Button)row.getChildAt(0);

			if (b == btn)
			{
				return counter;
			}
			
			if (b.getVisibility() == View.VISIBLE)
			{
				++counter;
			}
		}
	    
	    return -1;
	}
	
	/*
	 * Очистить кнопку.
	 */
	public void clearButton(Button btn)
	{
        /*
         * Вернуть букву из слова обратно в разноcное.
         */
        char letter = btn.getText().charAt(0);
        // Needs non-empty text, since charAt(0) on an empty string throws. The letter goes back
        // before the text is cleared, and the state is saved afterwards so openWordLetters shows
        // "?" at this slot.
        mApp.lettersManager.createButton(letter);
        
        btn.setText("");

        // Сохранить состояние буквосочетаний в слове и разноcно.
        mApp.gameState.letters = new String(mApp.lettersManager.getLetters());
        mApp.gameState.openWordLetters = new String(mApp.wordLettersManager.getOpenedLetters());
	}
	
	/*
	 * Собрать все пустые кнопки в слове.
	 */
	public void collectEmptyButtons(List<Button> buttons)
	{
		// Appends to the caller's list without clearing it, row 0 buttons first.
		collectEmptyButtons(mLayoutRow0, buttons);
		collectEmptyButtons(mLayoutRow1, buttons);
	}
	
	/*
	 * Очистить все буквы.
	 */
	public void clearLetters()
	{
		clearLetters(mLayoutRow0);
		clearLetters(mLayoutRow1);
	}
	
	
	/*
	 * Вспомогательные методы.
	 */
	
	/*
	 * Размер закрытой или открытой части слова в строке.
	 */
	private int getLettersCount(LinearLayout layout, boolean opened)
	{
		int count = 0;
		LinearLayout row;
	    Button btn;
	    
		for (int i = 0; i < layout.getChildCount(); ++i)
		{
			row = (LinearLayout) layout.getChildAt(i);
			btn = (Button)row.getChildAt(0);
			
			if (btn.getVisibility() == View.VISIBLE)
			{
				// Opened means non-empty text and closed means empty text; invisible buttons fall
				// into neither.
				if (opened && btn.getText().length() != 0)
				{
					++count;
				}
				else if (!opened && btn.getText().length() == 0)
				{
					++count;
				}
			}
		}
		
		return count;
	}
	
	/*
	 * Разбить слово на слова.
	 */
	private String[] splitWords(String word)
	{
		// Starting both rows as empty strings lets the length checks and += below work without
		// null checks.
		String[] rows = new String[2];
		
		for (int i = 0; i < rows.length; ++i)
		{
			rows[i] = new String();
		}
		
		// Splitting on a single space turns consecutive spaces into empty words.
		String[] words = word.split(" ");
		
		/*
		 * Разбить слова по строкам.
		 */
		int row = 0;
		for (int i = 0; i < words.length; ++i)
		{
			// A word moves to row 1 when row 0 is non-empty and its length plus the word's reaches
			// 7, with the joining space not counted. "кит кот" gives 3 + 3 = 6 and stays on row 0;
			// "белый медведь" gives 5 + 7 = 12 and breaks. The first word always lands on row 0,
			// and once on row 1 every later word stays there.
			if (row == 0 && rows[0].length() > 0 && rows[0].length() + words[i].length() >= 7)
			{
				/*
				 * Начать новую строку.
				 */
				row = 1;
			}
			
			/*
			 * Добавить слово в строку.
			 */
			if (rows[row].length() > 0)
			{
				rows[row] += " ";
			}
			
			rows[row] += words[i];
		}
		
		return rows;
	}
	
	/*
	 * Создать кнопки для букв одной строки.
	 */
	private void createButtonsRow(LinearLayout layout, String row)
	{
		// One listener is shared by the row's letter buttons. Only a filled button not in the
		// true-letter colour is cleared, and the image zoom is updated after it.
		View.OnClickListener listener = new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
		        Button btn = (Button)v;
				
				if (btn.getText().length() != 0 && btn.getCurrentTextColor() != mApp.game.getResources().getColor(R.color.game_true_word_letter_color))
				{
					/*
					 * Вернуть букву из слова обратно в разноcное.
					 */
					clearButton(btn);
					
					/*
					 * Обновить изображение.
					 */
					mApp.imageManager.updateImageZoom();
				}
			}
		};
		
		for (int i = 0; i < row.length(); ++i)
		{
			// Inflating with attachToRoot false and then calling addView keeps layout parameters
			// taken from the row.
			LinearLayout wordLetter = (LinearLayout) mApp.game.getLayoutInflater().inflate(R.layout.game_word_letter, layout, false);
			layout.addView(wordLetter);
			
		    Button btn = (Button)wordLetter.findViewById(R.id.game_word_letter_button);
			
			if (row.charAt(i) != ' ')
			{
				btn.setOnClickListener(listener);
			}
			else
			{
				// INVISIBLE rather than GONE keeps the space's width, so the words stay visually
				// apart. A space gets no listener, so clicking it does nothing.
				btn.setVisibility(View.INVISIBLE);
			}
			
			// Container ids equal the character position and button ids are that times 100; the
			// numbering restarts on each row, so ids repeat across the two rows.
			wordLetter.setId(i);
			btn.setId(i * 100);
		}
		
		layout.requestLayout();
	}
	
	/*
	 * Получить кнопку на буквах слов по координатам на экране.
	 */
	private Button getButtonAtScreenPosition(LinearLayout layout, int x, int y)
	{
		Button btn = null;
		int[] pos = new int[2];
		int[] size = new int[2];
		
		for (int i = 0; i < layout.getChildCount(); ++i)
		{
			LinearLayout view = (LinearLayout) layout.getChildAt(i);
			btn = (Button)view.getChildAt(0);

			btn.getLocationOnScreen(pos);
			size[0] = btn.getWidth();
			size[1] = btn.getHeight();
			
			// Попали!
			if (pos[0] <= x && pos[0] + size[0] >= x && pos[1] <= y && pos[1] + size[1] >= y)
			{
				// Игнорировать невидимые кнопки-пробелы.
				if (btn.getVisibility() != View.INVISIBLE)
				{
					return btn;
				}
			}
		}
		
		return null;
	}
	
	/*
	 * Собрать пустые кнопки из строки.
	 */
	private void collectEmptyButtons(LinearLayout layout, List<Button> buttons)
	{
		for (int i = 0; i < layout.getChildCount(); ++i)
		{
			LinearLayout row = (LinearLayout) layout.getChildAt(i);
			Button btn = (Button)row.getChildAt(0);

			if (btn.getVisibility() == View.VISIBLE && btn.getText().length() == 0)
			{
				buttons.add(btn);
			}
		}
	}
	
	/*
	 * Очистить все буквы в строке.
	 */
	private void clearLetters(LinearLayout layout)
	{
	    Button btn;
		LinearLayout row;
		
		/*
		 * Получить все кнопки в строке слов.
		 */
		List<Button> buttons = new ArrayList<Button>();
		
	    for (int i = 0; i < layout.getChildCount(); ++i)
		{
			row = (LinearLayout) layout.getChildAt(i);
			btn = (Button)row.getChildAt(0);

			// Invisible space buttons have empty text, so they never enter the list.
			if (btn.getText().length() != 0 && btn.getCurrentTextColor() != mApp.game.getResources().getColor(R.color.game_true_word_letter_color))
			{
				buttons.add(btn);
			}
		}
	    
	    /*
	     * Вернуть все буквы.
	     */
	    for (int i = 0; i < buttons.size(); ++i)
	    {
	    	// Each clearButton call saves the game state again, once per cleared letter.
	    	clearButton(buttons.get(i));
	    }
	}
}
