/*
 * Keeps the player's progress in public fields that other code reads and changes directly. init
 * resets these fields to a new game, and save and load move them to and from the app-private file
 * "save.data". save writes the fields in one fixed order with DataOutputStream, and load must read
 * them back in exactly that order.
 */
package com.calvonia.guesstheanimal;

import android.app.Activity;
import android.content.Context;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.Date;

public class GameState
{
	/**
	 * Star amounts for rewards and costs; in this class only START_STARS is used, by init.
	 */
	public  static final int DAY_BONUS_STARS        = 50;
	public  static final int COMPLETE_LEVEL_STARS   = 5;
	public  static final int DELETE_LETTERS_STARS   = 30;
	public  static final int ADD_LETTER_STARS       = 10;
	public  static final int FACEBOOK_SHARE_STARS   = 100;
	public  static final int TWITTER_SHARE_STARS    = 100;
	public  static final int VK_SHARE_STARS         = 100;
	public  static final int START_STARS			= 100;
	
	public boolean	isGameComplete		= false;
	public boolean	isFacebookShared 	= false;
	public boolean	isTwitterShared 	= false;
	public boolean	isVKShared 			= false;
	/**
	 * Time zero of the epoch; save stores it as its millisecond value, 0.
	 */
	public Date		dayBonusDate 		= new Date(0);
	public int		levelNo 			= 0;
	public int		starCount 			= 0;
	public String	word 				= "";
	public String	wordLetters			= "";
	public String	letters 			= "";
	public String	openWordLetters 	= "";
	public String	openWordTrueLetters	= "";
	public boolean	isFirstLetterMoved 	= false;
	
	/**
	 * Sets the same values as the field initializers, except that starCount starts at START_STARS
	 * (100) rather than 0.
	 */
	public void init() 
	{
		isGameComplete		= false;
		isFacebookShared 	= false;
		isTwitterShared 	= false;
		isVKShared 			= false;
		dayBonusDate 		= new Date(0);
		levelNo 			= 0;
		starCount 			= START_STARS;
		word 				= "";
		wordLetters			= "";
		letters 			= "";
		openWordLetters 	= "";
		openWordTrueLetters	= "";
		isFirstLetterMoved 	= false;
	}
	
	/**
	 * Returns false only when save.data does not exist, leaving every field unchanged. It returns
	 * true after a full read, after an empty file (fields unchanged), and after any other
	 * exception. In that last case, fields read before the failure keep their new values.
	 */
	public boolean load(Activity activity)
	{
    	boolean result = false;
    	
        try (FileInputStream fis = activity.openFileInput("save.data"))
        {
	    	DataInputStream dis = new DataInputStream(fis);
	    	// A file with zero bytes available is treated as an empty save, so nothing is read.
	    	if (dis.available() > 0) {
	    		// The read order must match the write order in save exactly, or later values are
	    		// read from the wrong bytes.
	    		isGameComplete		= dis.readBoolean();
	    		isFacebookShared 	= dis.readBoolean();
	    		isTwitterShared 	= dis.readBoolean();
	    		isVKShared			= dis.readBoolean();
	    		dayBonusDate 		= new Date(dis.readLong());
	    		levelNo 			= dis.readInt();
		    	starCount 			= dis.readInt();
		    	// readUTF expects the two-byte length prefix that writeUTF writes.
		    	word 				= dis.readUTF();
		    	wordLetters			= dis.readUTF();
		    	letters 			= dis.readUTF();
		    	openWordLetters 	= dis.readUTF();
		    	openWordTrueLetters	= dis.readUTF();
		    	isFirstLetterMoved 	= dis.readBoolean();
	    	}
	    	fis.close();
	    	result = true;
        }
        catch (FileNotFoundException e)
        {
        	//do nothing
        }
        catch (Exception e)
        {
        	e.printStackTrace();
        	result = true;
        }
        
    	return result;
	}

	/**
	 * MODE_PRIVATE replaces any earlier file contents. The method returns true only if every write
	 * succeeds; any exception is printed and gives false.
	 */
	public boolean save(Activity activity)
	{
    	boolean result = false;
    	
        try (FileOutputStream fos = activity.openFileOutput("save.data", Context.MODE_PRIVATE))
        {
	    	DataOutputStream dos = new DataOutputStream(fos);
	    	
	    	dos.writeBoolean(isGameComplete);
	    	dos.writeBoolean(isFacebookShared);
	    	dos.writeBoolean(isTwitterShared);
	    	dos.writeBoolean(isVKShared);
	    	dos.writeLong(dayBonusDate.getTime());
	    	dos.writeInt(levelNo);
	    	dos.writeInt(starCount);
	    	// writeUTF throws if a string encodes to more than 65535 bytes, which makes save
	    	// return false.
	    	dos.writeUTF(word);
	    	dos.writeUTF(wordLetters);
	    	dos.writeUTF(letters);
	    	dos.writeUTF(openWordLetters);
	    	dos.writeUTF(openWordTrueLetters);
	    	dos.writeBoolean(isFirstLetterMoved);
            
	    	fos.close();
	    	result = true;
        }
        catch (Exception e)
        {
        	e.printStackTrace();
        }

    	return result;		
	}
}
