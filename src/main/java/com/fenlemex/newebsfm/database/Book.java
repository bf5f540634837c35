/*
 * Reads and writes bookmark rows of the SQLite table book through one shared instance. getInstance
 * must be called first: it keeps the first context and builds the open helper from it. Each later
 * method opens a writable database from that helper, runs its SQL and closes the database in
 * finally. Rows come back as BookData objects filled by column position, and setData chooses
 * between UPDATE and INSERT by looking the key up for the signed-in user from S.user. Errors are
 * printed and swallowed, so a failed read returns an empty or partial list and a failed write
 * gives the caller no signal.
 */
package com.fenlemex.newebsfm.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.fenlemex.newebsfm.common.MySQLiteOpenHelper;
import com.fenlemex.newebsfm.common.S;

import java.util.ArrayList;

public class Book
{

	/**
	 * Created once by getInstance; the helper and context below are static, so every caller shares
	 * them.
	 */
	private static Book singleton = null;
	/**
	 * Reassigned by every method and closed in its finally block, so no connection stays open
	 * between calls.
	 */
	protected SQLiteDatabase mDB = null;
	
    private static MySQLiteOpenHelper mDBHelper = null;
    private static Context	_context = null;
    

	private Book()
	{
	}

	/**
	 * Only the first call stores its context and builds the helper; contexts passed later are
	 * ignored. If the helper constructor throws, the instance is still returned with a null
	 * helper, and each method then rebuilds the helper in its fallback path.
	 */
	public static Book getInstance(Context context)
	{
		if( singleton == null ) 
		{
			singleton = new Book();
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
	

    /**
     * BookData is an inner, non-static class, so it needs an enclosing Book; this hands callers an
     * empty one to fill before setData.
     */
    public BookData getBookData()
    {
    	return new BookData();
    }
    
    // Doubles single quotes so the value can sit inside an SQL string literal
    private static String escape(String value)
    {
    	// String.valueOf turns a null field into the text null instead of throwing.
    	return String.valueOf(value).replace("'", "''");
    }

    public void deleteBookmark(int key)
    {
    	// If opening fails, the helper is rebuilt from the stored context and opening is tried
    	// once more; a second failure is only printed.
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
		    // The key is an int, so it goes into the statement unquoted; deleting an absent key
		    // changes nothing.
		    mDB.execSQL("DELETE FROM book WHERE key="+key);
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
     * Both ids must match exactly; the account column is not part of this filter.
     */
    public ArrayList<BookData> getData(String pid, String cid)
    {
    	ArrayList<BookData> datalist = new ArrayList<BookData>();
    	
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
			// Each value is escaped before quoting, so a pid of a'b becomes 'a''b' in the
			// statement.
			String query = "SELECT * FROM book WHERE pid='"+escape(pid)+"' AND cid='"+escape(cid)+"'";
			cur = mDB.rawQuery(query, null);
			
			if( cur.getCount() > 0 )
			{
	    		// The cursor starts before the first row, so the first moveToNext lands on row
	    		// one.
	    		while( cur.moveToNext() )
	    		{
	    			BookData bdata	= new BookData();
	    			
	    			// Indices 0 to 14 follow the table's column order: key, folder_key, then the
	    			// INSERT column list in setData. Reordering the table's columns would shift
	    			// every field.
	    			bdata.key				= cur.getInt(0);
	    			bdata.folder_key		= cur.getInt(1);
	    			bdata.title			= cur.getString(2);
	    			bdata.cid			= cur.getString(3);
	    			bdata.pid			= cur.getString(4);
	    			bdata.lessonId				= cur.getString(5);
	    			bdata.name			= cur.getString(6);
	    			bdata.subname		= cur.getString(7);
	    			bdata.time			= cur.getString(8);
	    			bdata.ispdf			= cur.getString(9);
	    			bdata.page			= cur.getString(10);
	    			bdata.date			= cur.getString(11);
	    			bdata.savedate		= cur.getString(12);
	    			bdata.lessonindex	= cur.getString(13);
	    			bdata.account			= cur.getString(14);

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
    
    /**
     * Lists every bookmark in one folder, with no filter on account.
     */
    public ArrayList<BookData> getData(int folderKey)
    {
    	ArrayList<BookData> datalist = new ArrayList<BookData>();
    	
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
			String query = "SELECT * FROM book WHERE folder_key="+folderKey;
			cur = mDB.rawQuery(query, null);
			
			if( cur.getCount() > 0 )
			{
	    		while( cur.moveToNext() )
	    		{
	    			BookData bdata	= new BookData();
	    			
	    			bdata.key			= cur.getInt(0);
	    			bdata.folder_key	= cur.getInt(1);
	    			bdata.title			= cur.getString(2);
	    			bdata.cid			= cur.getString(3);
	    			bdata.pid			= cur.getString(4);
	    			bdata.lessonId			= cur.getString(5);
	    			bdata.name			= cur.getString(6);
	    			bdata.subname		= cur.getString(7);
	    			bdata.time			= cur.getString(8);
	    			bdata.ispdf			= cur.getString(9);
	    			bdata.page			= cur.getString(10);
	    			bdata.date			= cur.getString(11);
	    			bdata.savedate		= cur.getString(12);
	    			bdata.lessonindex	= cur.getString(13);
	    			bdata.account		= cur.getString(14);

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
    
    public void setData(BookData bdata)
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
			// The lookup only sees the signed-in user's rows: a key that exists only under another
			// account matches nothing and falls through to INSERT, creating a new row.
			String query = "SELECT * FROM book WHERE account='"+escape(S.user.userId)+"' AND key="+bdata.key;
			cur = mDB.rawQuery(query, null);
			
			if( cur.getCount() > 0 )
			{
				cur.moveToFirst();
				
				// Every column is overwritten, and the WHERE uses the key read from the found row.
				// name and subname double their quotes with replaceAll instead of escape, so a
				// null there throws, the error is printed and nothing is written.
				query = "UPDATE book SET folder_key='"+bdata.folder_key+"', "+
				"title='"+escape(bdata.title)+"', "+
				"cid='"+escape(bdata.cid)+"', "+
				"pid='"+escape(bdata.pid)+"', "+
				"lessonid='"+escape(bdata.lessonId)+"', "+
				"name='"+bdata.name.replaceAll("'", "\'\'")+"', "+
				"subname='"+bdata.subname.replaceAll("'", "\'\'")+"', "+
				"time='"+escape(bdata.time)+"', "+
				"ispdf='"+escape(bdata.ispdf)+"', "+
				"page='"+escape(bdata.page)+"', "+
				"date='"+escape(bdata.date)+"', "+
				"savedate='"+escape(bdata.savedate)+"', "+
				"lessonindex='"+escape(bdata.lessonindex)+"', "+
				"account='"+escape(bdata.account)+"' WHERE key="+cur.getInt(0);
				mDB.execSQL(query);
			}
			else
			{
				// key is left out of the column list, so the database assigns it and bdata.key is
				// not stored. The account written is bdata.account, which need not equal the user
				// used for the lookup.
				query = "INSERT INTO book (folder_key, title, cid, pid, lessonid, name, subname, time, ispdf, page, date, savedate, lessonindex, account) "+
				"VALUES ('"+bdata.folder_key+"', "+
				"'"+escape(bdata.title)+"', "+
				"'"+escape(bdata.cid)+"', "+
				"'"+escape(bdata.pid)+"', "+
				"'"+escape(bdata.lessonId)+"', "+
				"'"+bdata.name.replaceAll("'", "\'\'")+"', "+
				"'"+bdata.subname.replaceAll("'", "\'\'")+"', "+
				"'"+escape(bdata.time)+"', "+
				"'"+escape(bdata.ispdf)+"', "+
				"'"+escape(bdata.page)+"', "+
				"'"+escape(bdata.date)+"', "+
				"'"+escape(bdata.savedate)+"', "+
				"'"+escape(bdata.lessonindex)+"', "+
				"'"+escape(bdata.account)+"' )";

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
     * One row of the book table; fields are public and are filled directly by getData, or by the
     * caller before setData.
     */
    public class BookData
    {
    	public int  		key;
    	public String  		title;
    	public int  		folder_key;
    	public String  		cid;
    	public String  		pid;
    	public String  		lessonId;
    	public String  		name;
    	public String  		subname;
    	public String  		time;
    	public String  		ispdf;
    	public String  		page;
    	public String  		date;
    	public String  		savedate;
    	public String  		lessonindex;
    	public String  		account;
    }

}
