/*
 * Stores and reads product rows in a local SQLite table through one shared Product instance. That
 * instance keeps the application context and a MySQLiteOpenHelper from its first getInstance call.
 * Every data method first opens a writable database into the shared mDB field; if opening throws,
 * it rebuilds the helper from the saved context and retries once, and it closes mDB again before
 * returning. The read methods run caller-supplied SQL and map columns 0 to 6 by position into the
 * inner product holder, while deleteData and setData bind their values as arguments inside a
 * transaction. Failures are written through S.Log as stack-trace text rather than thrown.
 */
package com.fenlemex.newebsfm.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.fenlemex.newebsfm.common.MySQLiteOpenHelper;
import com.fenlemex.newebsfm.common.S;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;

public class Product
{
	/**
	 * Created lazily by getInstance; all callers share it together with the static helper and
	 * context below.
	 */
	private static Product singleton = null;
	
	/**
	 * Left null if the helper constructor threw in getInstance; each data method then rebuilds it
	 * from _context when opening the database fails.
	 */
	private static MySQLiteOpenHelper mDBHelper;
    /**
     * Shared by all methods: each call overwrites it with a fresh writable handle and closes it in
     * its finally block.
     */
    protected SQLiteDatabase mDB = null;
    private static Context _context;

    private Product() 
    {
        
    }

    /**
     * Only the context passed on the first call is kept; later calls return the same instance and
     * ignore their argument. The instance is returned even when building the helper failed, so the
     * error shows up later, when a data method tries to open the database.
     */
    public static Product getInstance(Context c)
    {
        if (singleton == null)
        {
            singleton = new Product();

            _context = c;
            try {
                mDBHelper = new MySQLiteOpenHelper(c);
			} catch (Exception e) {
				StringWriter sw = new StringWriter();
				e.printStackTrace(new PrintWriter(sw));
				S.Log(sw.toString());
			}
        }
        return singleton;
    }
    
    /**
     * A non-static inner class, so an instance needs an enclosing Product; code outside this class
     * gets one through getProduct. After key, the fields follow result columns 1 to 6 in the order
     * getSingleData and getData read them.
     */
    public class product 
    {
    	public int key;
        public String pid, cid, productname, ispdf, date, account;
    	
        public product() 
        {
            
        }
    }
    
    /**
     * Returns an empty holder whose fields keep their defaults: key 0 and null strings.
     */
    public product getProduct()
    {
        return new product();
    }
    
    //쿼리 결과의 첫 행
	public product getSingleData(String query)
	{
		// Stays null when the query returns no rows or fails before a row is read, so callers must
		// check the result for null.
		product data = null;
		try 
		{
			mDB = mDBHelper.getWritableDatabase();
		}
		catch (Exception e) 
		{
			StringWriter sw = new StringWriter();
			e.printStackTrace(new PrintWriter(sw));
			S.Log(sw.toString());
			
			// Second attempt with a new helper. If this also fails, mDB is not refreshed, the
			// query below fails and is logged, and data stays null.
			try {
				mDBHelper = new MySQLiteOpenHelper(_context);
				mDB = mDBHelper.getWritableDatabase();
			} catch (Exception ee) {
				StringWriter swr = new StringWriter();
				ee.printStackTrace(new PrintWriter(swr));
				S.Log(swr.toString());
			}
		}
    	
		Cursor cursor = null;
        
        try {

        	// query is a complete SQL statement run without arguments. Its result columns must come
        	// in the order key, pid, cid, productname, ispdf, date, account.
        	cursor = mDB.rawQuery(query, null);
            // Only the first row is mapped; any further rows are ignored.
            if(cursor.getCount() > 0)
            {
            	data = new product();
                if( cursor.moveToNext() )
                {
                	data.key = cursor.getInt( 0 );
                	data.pid = cursor.getString( 1 );
                	data.cid = cursor.getString( 2 );
                	data.productname = cursor.getString( 3 );
                	data.ispdf = cursor.getString( 4 );
                	data.date = cursor.getString( 5 );
                	data.account = cursor.getString( 6 );
                }
            }
        }
        catch(Exception e)
        {
        	StringWriter sw = new StringWriter();
			e.printStackTrace(new PrintWriter(sw));
			S.Log(sw.toString());
        }
        finally
        {
            // The database and the cursor are released on every path, including after an
            // exception.
            if( mDB != null )
                mDB.close();
            if( cursor != null )
                cursor.close();
        }
        return data;
    }
	
	//pid 기준 삭제
    public void deleteData(String pid, String updatedate, String isupdate, String account)
    {    	
    	try 
		{
			mDB = mDBHelper.getWritableDatabase();
		}
		catch (Exception e) 
		{
			StringWriter sw = new StringWriter();
			e.printStackTrace(new PrintWriter(sw));
			S.Log(sw.toString());
			
			try {
				mDBHelper = new MySQLiteOpenHelper(_context);
				mDB = mDBHelper.getWritableDatabase();
			} catch (Exception ee) {
				StringWriter swr = new StringWriter();
				ee.printStackTrace(new PrintWriter(swr));
				S.Log(swr.toString());
			}
		}

        try
        {
        	mDB.beginTransaction();
        	// A row is deleted only if all four columns match. The argument order differs from the
        	// parameter order: isupdate is bound to ispdf and updatedate to date.
        	String query = "DELETE FROM product WHERE pid=? AND ispdf=? AND date=? AND account=?";
        	mDB.execSQL(query, new Object[] { pid, isupdate, updatedate, account });
        	// Without this call, endTransaction in finally rolls the delete back, which is what
        	// happens when execSQL throws.
        	mDB.setTransactionSuccessful();
        }
        catch(Exception e)
        {
        	StringWriter sw = new StringWriter();
			e.printStackTrace(new PrintWriter(sw));
			S.Log(sw.toString());
        }
        finally
        {
        	mDB.endTransaction();
        	if( mDB != null )
                mDB.close();
        }
    }
    
    
    //전체 검색
	public ArrayList<product> getData(String query)
	{
		// Returned even on failure, so an empty list means either no matching rows or an error;
		// rows read before an exception stay in the list.
		ArrayList<product> datas = new ArrayList<product>();
		
		try 
		{
			mDB = mDBHelper.getWritableDatabase();
		}
		catch (Exception e) 
		{
			StringWriter sw = new StringWriter();
			e.printStackTrace(new PrintWriter(sw));
			S.Log(sw.toString());
			
			try {
				mDBHelper = new MySQLiteOpenHelper(_context);
				mDB = mDBHelper.getWritableDatabase();
			} catch (Exception ee) {
				StringWriter swr = new StringWriter();
				ee.printStackTrace(new PrintWriter(swr));
				S.Log(swr.toString());
			}
		}
    	
		Cursor cursor = null;
        
        try {

        	// The query must yield the same seven leading columns, in the same order, as
        	// getSingleData expects.
        	cursor = mDB.rawQuery(query, null);
            if(cursor.getCount() > 0)
            {
            	while( cursor.moveToNext() )
                {
            		// A new holder per row, so list entries never share fields.
            		product data = new product();
                	data.key = cursor.getInt( 0 );
                	data.pid = cursor.getString( 1 );
                	data.cid = cursor.getString( 2 );
                	data.productname = cursor.getString( 3 );
                	data.ispdf = cursor.getString( 4 );
                	data.date = cursor.getString( 5 );
                	data.account = cursor.getString( 6 );
                	datas.add(data);
                }
            }
        }
        catch(Exception e)
        {
        	StringWriter sw = new StringWriter();
			e.printStackTrace(new PrintWriter(sw));
			S.Log(sw.toString());
        }
        finally
        {
            if( mDB != null )
                mDB.close();
            if( cursor != null )
                cursor.close();
        }
        return datas;
    }
	
	
    /**
     * Inserts data, or updates the row already matched by the signed-in user's id, pid and cid, so
     * repeat calls for the same pair update rather than add rows.
     */
    public void setData(product data)
    {
    	try 
		{
			mDB = mDBHelper.getWritableDatabase();
		}
		catch (Exception e) 
		{
			StringWriter sw = new StringWriter();
			e.printStackTrace(new PrintWriter(sw));
			S.Log(sw.toString());
			
			try {
				mDBHelper = new MySQLiteOpenHelper(_context);
				mDB = mDBHelper.getWritableDatabase();
			} catch (Exception ee) {
				StringWriter swr = new StringWriter();
				ee.printStackTrace(new PrintWriter(swr));
				S.Log(swr.toString());
			}
		}

        try
        {
        	// The lookup and the write run in one transaction; if either throws,
        	// setTransactionSuccessful is skipped and endTransaction rolls both back.
        	mDB.beginTransaction();

	        // The account filter uses S.user.userId, while the value written to the account column
	        // comes from data.account.
	        String query = "SELECT * FROM product WHERE account=? AND pid=? AND cid=?";
			Cursor cursor = mDB.rawQuery(query, new String[] { String.valueOf(S.user.userId), String.valueOf(data.pid), String.valueOf(data.cid) });
	        S.Log("@@@@@@@@@@@@@@@@@@@@ PurchaseProduct INsert cursor count ... " + cursor.getCount());
	        if( cursor.getCount() > 0 )
	        {
	        	// 기존 행이 있으면 갱신
	        	cursor.moveToFirst();
	        	S.Log("@@@@@@@@@@@@@@@@@@@@ PurchaseProduct Update key /... " + cursor.getInt( 0 ) + " / [" + cursor.getString( 1 ) + "->" + data.pid + "] / ["  + cursor.getString( 2 ) + "->" + data.cid + "] / [" + cursor.getString( 3 ) + "->" + data.productname + "] / [" +cursor.getString( 4 ) + "->" + data.ispdf + "]");
	        	// Column 0 is the row key. For example, if the matched row has key 5, the
	        	// statement ends in WHERE key=5 and only that row changes. ispdf is lowercased
	        	// before it is stored, so a null ispdf throws here and the change is rolled back.
	        	mDB.execSQL("UPDATE product SET pid=?, cid=?, productname=?, ispdf=?, date=?, account=? WHERE key=" + cursor.getInt( 0 ), new Object[] { data.pid, data.cid, data.productname, data.ispdf.toLowerCase(), data.date, data.account });
	        }
	        else
	        {
	        	S.Log("@@@@@@@@@@@@@@@@@@@@ PurchaseProduct Insert key /... "+ data.pid + " / " + data.cid  + " / " + data.productname + " / " + data.ispdf);
		        // key is left out, so the database assigns it.
		        mDB.execSQL("INSERT INTO product (pid, cid, productname, ispdf, date, account) VALUES (?,?,?,?,?,?)", new Object[] { data.pid, data.cid, data.productname, data.ispdf.toLowerCase(), data.date, data.account });
	        }
	        cursor.close();
        	mDB.setTransactionSuccessful();
        }
        catch(Exception e)
        {
        	StringWriter sw = new StringWriter();
			e.printStackTrace(new PrintWriter(sw));
			S.Log(sw.toString());
        }
        finally
        {
        	mDB.endTransaction();

        	if( mDB != null )
                mDB.close();
        }
    }

}
