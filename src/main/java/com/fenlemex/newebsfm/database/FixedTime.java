/*
 * Keeps fixedtime rows, each holding a pid, a start date, a range and an account, behind a
 * singleton built on the first getInstance call. Each call opens the database through the shared
 * static helper, rebuilds the helper once if opening fails, and closes the database in finally.
 * getData maps any raw query to Fixed objects by column position. setData only inserts, and skips
 * the insert when the current user already has a row with the same start date and range. Failures
 * are logged through S.Log and swallowed.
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

public class FixedTime {
	
	private static FixedTime singleton = null;
	
	private static MySQLiteOpenHelper mDBHelper;
	private static Context _context;
	
	protected SQLiteDatabase mDB = null;
	
	private FixedTime(){}
	
	/**
	 * Fixed is an inner class, so callers outside get an instance through this method.
	 */
	public Fixed getFixed(){
		return new Fixed();
	}
	
	/**
	 * Only the first call stores the context and builds the helper; later contexts are ignored.
	 */
	public static FixedTime getInstance(Context context){		
		if(singleton == null ){
			singleton = new FixedTime();
			_context = context;
			
			try{ 
				mDBHelper = new MySQLiteOpenHelper(_context);
			} catch(Exception e){
				StringWriter sw = new StringWriter();
	  			e.printStackTrace(new PrintWriter(sw));
	  			S.Log( sw.toString());
			}
		}
		
		return singleton;
	}
	
	/**
	 * The query must return key, pid, start date, range and account in that order, read as indexes
	 * 0 to 4. It returns an empty list when there are no rows or the query fails.
	 */
	public ArrayList<Fixed> getData(String query){
		ArrayList<Fixed> datas = new ArrayList<Fixed>();
		Cursor c = null ;
		try{
			mDB = mDBHelper.getWritableDatabase();
		} catch(Exception e){
			StringWriter sw = new StringWriter();
  			e.printStackTrace(new PrintWriter(sw));
  			S.Log( sw.toString());
			try{
				mDBHelper = new MySQLiteOpenHelper(_context);
				mDB = mDBHelper.getWritableDatabase();
			} catch(Exception e1){
				StringWriter sw1 = new StringWriter();
	  			e1.printStackTrace(new PrintWriter(sw1));
	  			S.Log( sw1.toString());
			}
		}
		
		try{
			c = mDB.rawQuery(query, null);
			if(c.getCount()>0){
				while(c.moveToNext()){
					Fixed data = new Fixed();
					
					data.key = c.getInt(0);
					data.pid = c.getString(1);
					data.startDate = c.getString(2);
					data.range = c.getString(3);
					data.account = c.getString(4);
					
					datas.add(data);					
				}
			}
		} catch(Exception e){
			StringWriter sw = new StringWriter();
  			e.printStackTrace(new PrintWriter(sw));
  			S.Log( sw.toString());
		} finally {
			if(mDB!=null)
				mDB.close();
			if(c!=null)
				c.close();
		}
		
		return datas;
	}
	
	/**
	 * Never updates. pid is not part of the lookup, so saving the same start date and range again
	 * with another pid keeps the first row and adds nothing.
	 */
	public void setData(Fixed data){
		
		try{
			mDB = mDBHelper.getWritableDatabase();
		} catch(Exception e){
			StringWriter sw = new StringWriter();
  			e.printStackTrace(new PrintWriter(sw));
  			S.Log( sw.toString());
  			try{
				mDBHelper = new MySQLiteOpenHelper(_context);
				mDB = mDBHelper.getWritableDatabase();
			} catch(Exception e1){
				StringWriter sw1 = new StringWriter();
	  			e1.printStackTrace(new PrintWriter(sw1));
	  			S.Log( sw1.toString());
			}
		}
		
		try{
			// The lookup filters by S.user.userId, while the insert writes data.account.
			Cursor c = mDB.rawQuery("SELECT * FROM fixedtime WHERE startdate=? AND range=? AND account=?;",
					new String[]{String.valueOf(data.startDate), String.valueOf(data.range), String.valueOf(S.user.userId)});
			S.Log("set data ..... count  ==  "+c.getCount());
			if(c.getCount() == 0){
				mDB.execSQL("INSERT INTO fixedtime (pid, startdate, range, account) VALUES (?,?,?,?)",
						new Object[]{String.valueOf(data.pid), String.valueOf(data.startDate), String.valueOf(data.range), String.valueOf(data.account)});
			}
			c.close();
		} catch(Exception e){
			StringWriter sw = new StringWriter();
  			e.printStackTrace(new PrintWriter(sw));
  			S.Log( sw.toString());
		} finally {
			if(mDB!=null)
				mDB.close();
		}
	}
	
	/**
	 * One fixedtime row; the fields follow the column order that getData reads.
	 */
	public class Fixed{
		public int key;
		public String pid;
		public String startDate;
		public String range;
		public String account;
	}

}
