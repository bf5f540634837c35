/*
 * Manages bookmark folders in the SQLite table book_folder with the same shared-instance pattern
 * as the bookmark store. getInstance keeps the first context and its helper, and each method opens
 * a writable database, runs its SQL and closes it in finally. Deleting a folder also deletes the
 * book rows filed under it. setData picks UPDATE or INSERT from a lookup on the folder key.
 * Failures are printed and swallowed.
 */
package com.fenlemex.newebsfm.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.fenlemex.newebsfm.common.MySQLiteOpenHelper;
import com.fenlemex.newebsfm.common.S;

import java.util.ArrayList;

public class BookFolder
{

	private static BookFolder singleton = null;
	protected SQLiteDatabase mDB = null;
	
    private static MySQLiteOpenHelper mDBHelper = null;
    private static Context	_context = null;
    

	private BookFolder()
	{
	}

	/**
	 * Only the first call's context is kept; later ones are ignored.
	 */
	public static BookFolder getInstance(Context context)
	{
		if( singleton == null ) 
		{
			singleton = new BookFolder();
			_context = context;
			try 
			{
				mDBHelper = new MySQLiteOpenHelper(context);
			} 
			catch(Exception e) 
			{
				e.printStackTrace();
			}
		}
		return singleton;
	}
	

    public BookFolderData getFolderData()
    {
    	return new BookFolderData();
    }
    
    // Doubles single quotes so the value can sit inside an SQL string literal
    private static String escape(String value)
    {
    	return String.valueOf(value).replace("'", "''");
    }

    public void deleteFolder(int key)
    {
    	try 
		{
			mDB = mDBHelper.getWritableDatabase();
		} 
		catch(Exception e) 
		{
			e.printStackTrace();
		
			try 
			{
				mDBHelper = new MySQLiteOpenHelper(_context);
				mDB = mDBHelper.getWritableDatabase();
			} 
			catch(Exception ex) 
			{
				ex.printStackTrace();
			}
		}
		
		try 
		{
		    // The folder row goes first, then every book row whose folder_key equals it, so no
		    // bookmarks stay filed under the removed key. The two statements run separately, so if
		    // the second fails the folder is gone but its bookmarks remain.
		    mDB.execSQL("DELETE FROM book_folder WHERE key="+key);
		    mDB.execSQL("DELETE FROM book WHERE folder_key="+key);
		} 
		catch(Exception e) 
		{
			e.printStackTrace();
		} 
		finally 
		{
			if ( mDB != null ) 
				mDB.close();
		}
    }
    
    
    /**
     * Returns folders of every account, since the query has no filter; columns 0 to 3 are read as
     * key, name, favorite, account.
     */
    public ArrayList<BookFolderData> getData()
    {
    	ArrayList<BookFolderData> datalist = new ArrayList<BookFolderData>();
    	
    	Cursor  cur	= null;
    	
    	try 
		{
			mDB = mDBHelper.getWritableDatabase();
		} 
		catch(Exception e) 
		{
			e.printStackTrace();
		
			try 
			{
				mDBHelper = new MySQLiteOpenHelper(_context);
				mDB = mDBHelper.getWritableDatabase();
			} 
			catch(Exception ex) 
			{
				ex.printStackTrace();
			}
		}
		
		try 
		{
			String query = "SELECT * FROM book_folder;";
			cur = mDB.rawQuery(query, null);
			
			if( cur.getCount() > 0 )
			{
	    		while( cur.moveToNext() )
	    		{
	    			BookFolderData bdata	= new BookFolderData();
	    			
	    			bdata.key			= cur.getInt(0);
	    			bdata.name			= cur.getString(1);
	    			bdata.favorite		= cur.getString(2);
	    			bdata.account		= cur.getString(3);

	    			datalist.add(bdata);
	    		}
			}
		} 
		catch(Exception e) 
		{
			e.printStackTrace();
		} 
		finally 
		{
			if ( mDB != null ) 
				mDB.close();
			
			if ( cur != null )
				cur.close();
		}
        
        return datalist;
    }
    
    
    public void setData(BookFolderData fdata)
    {
    	Cursor  cur	= null;
    	
    	try 
		{
			mDB = mDBHelper.getWritableDatabase();
		} 
		catch(Exception e) 
		{
			e.printStackTrace();
		
			try 
			{
				mDBHelper = new MySQLiteOpenHelper(_context);
				mDB = mDBHelper.getWritableDatabase();
			} 
			catch(Exception ex) 
			{
				ex.printStackTrace();
			}
		}
		
		try 
		{
			String query = "SELECT * FROM book_folder WHERE account='"+escape(S.user.userId)+"' AND key="+fdata.key;
			// Logs the account-scoped query even when key 1 replaces it below.
			S.Log(query);
			
			// Folder key 1 is looked up without the account condition, so it is found and updated
			// whichever user is signed in; other keys match only the current user's rows.
			if( fdata.key == 1 )
			{
				query = "SELECT * FROM book_folder WHERE key="+fdata.key;
				cur = mDB.rawQuery(query, null);
			}
			else
				cur = mDB.rawQuery(query, null);
			
			S.Log( cur.getColumnCount() + " / " + cur.getCount() );
			if( cur.getCount() > 0 )
			{
				cur.moveToFirst();
				
				// name doubles its quotes with replaceAll rather than escape, so a null name
				// throws, the error is printed and nothing is written.
				query = "UPDATE book_folder SET name='"+fdata.name.replaceAll("'", "\'\'")+"', "+
				"favorite='"+escape(fdata.favorite)+"', "+
				"account='"+escape(fdata.account)+"' WHERE key="+cur.getInt(0);
				mDB.execSQL(query);
			}
			else
			{
				// key is omitted so the database assigns it; for example, a key 7 owned by another
				// account inserts a new folder rather than updating folder 7.
				query = "INSERT INTO book_folder (name, favorite, account) "+
				"VALUES ('"+fdata.name.replaceAll("'", "\'\'")+"', "+
				"'"+escape(fdata.favorite)+"', "+
				"'"+escape(fdata.account)+"' )";
				mDB.execSQL(query);
			}
		} 
		catch(Exception e) 
		{
			e.printStackTrace();
		} 
		finally 
		{
			if ( mDB != null ) 
				mDB.close();
			
			if ( cur != null )
				cur.close();
		}
    }
    
    
    /**
     * One book_folder row; as an inner class it needs an enclosing instance, which getFolderData
     * supplies.
     */
    public class BookFolderData
    {
    	public int   		key;
    	public String  		name;
    	public String  		favorite;
    	public String  		account;
    }

}
