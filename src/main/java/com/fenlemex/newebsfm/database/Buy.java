/*
 * Stores and reads rows of the buy table, turning each row into a Lecture by column position.
 * Every public call opens the database itself, runs one query or statement, and closes the
 * database in finally, so the calls can run in any order. getInstance must run first, because it
 * sets the static context and helper that every later open, and every rebuild after a failed open,
 * depends on. Errors are logged through S.Log and swallowed: readers return null or an empty list,
 * and writers return without a result.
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

public class Buy {

	/**
	 * Created by the first getInstance call and kept from then on; the context passed to later
	 * calls is ignored.
	 */
	private static Buy singleton = null;
	/**
	 * Static and shared by every call; it is replaced whenever opening the database throws.
	 */
	private static MySQLiteOpenHelper mDBHelper;
	private static Context _context;
	/**
	 * Each method reassigns this at its start and closes it in its finally block.
	 */
	protected SQLiteDatabase mDB = null;
	
	private Buy(){}
	
	public static Buy getInstance(Context context){
		
		// Only the first call builds the instance, stores the context and builds the helper.
		if(singleton == null ){
			singleton = new Buy();
			_context = context;
			
			// If this constructor throws, mDBHelper stays null, and the first open in any method
			// then fails and goes to the rebuild path.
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
	 * Lecture is an inner class and needs an enclosing Buy, so callers get an empty one here to
	 * fill and pass to setData.
	 */
	public Lecture getLecture(){
		return new Lecture();
	}
	
	/**
	 * Runs the caller's SQL with no bind arguments and copies only the first row. It returns null
	 * when the query yields no rows or fails. The query must return the buy columns in table
	 * order, since the fields are read by index 0 to 13.
	 */
	public Lecture getSingleData(String query){
		Lecture data = null;
		Cursor c = null;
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
			// The Lecture is only created when rows exist, so an empty result comes back as null.
			if(c.getCount()>0){
				data = new Lecture();
				while(c.moveToNext()){
					data.key 				= c.getInt(0);
					data.lectureindex 		= c.getInt(1);
					data.pid 				= c.getString(2);
					data.cid 				= c.getString(3);
					data.lessonid 			= c.getString(4);
					data.lessontime 		= c.getString(5);
					data.title 				= c.getString(6);
					data.subtitle 			= c.getString(7);
					data.date 				= c.getString(8);
					data.ispdf 				= c.getString(9);
					data.pagenum 			= c.getString(10);
					data.download_url 		= c.getString(11);
					data.download_pdf 		= c.getString(12);
					data.account 			= c.getString(13);
					// The loop stops after the first row, so any later rows are ignored.
					break;
				}
			}
		} catch(Exception e){
			StringWriter sw = new StringWriter();
  			e.printStackTrace(new PrintWriter(sw));
  			S.Log( sw.toString());
		} finally {
			// Both handles are closed whether the query succeeded or threw.
			if(mDB!=null)
				mDB.close();
			if(c!=null)
				c.close();
		}
		
		return data;
	}
	
	/**
	 * Deletes every buy row that matches all three keys. String.valueOf turns a null argument into
	 * the text "null", so a null key matches only rows that store that text.
	 */
	public void deleteData(String pid,String cid, String account){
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
			mDB.execSQL("DELETE FROM buy WHERE pid=? AND cid=? AND account=?",
					new Object[]{String.valueOf(pid), String.valueOf(cid), String.valueOf(account)});
		} catch(Exception e){
			StringWriter sw = new StringWriter();
  			e.printStackTrace(new PrintWriter(sw));
  			S.Log( sw.toString());
		} finally {
			if(mDB!=null)	mDB.close();
		}
	}
	
	/**
	 * Same open, retry and query steps as getSingleData, but every row becomes its own Lecture. It
	 * returns an empty list, never null, when there are no rows or the query fails.
	 */
	public ArrayList<Lecture> getData(String query){
		ArrayList<Lecture> datas = new ArrayList<Lecture>();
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
					Lecture data = new Lecture();
					data.key 				= c.getInt(0);
					data.lectureindex 		= c.getInt(1);
					data.pid 				= c.getString(2);
					data.cid 				= c.getString(3);
					data.lessonid 			= c.getString(4);
					data.lessontime 		= c.getString(5);
					data.title 				= c.getString(6);
					data.subtitle 			= c.getString(7);
					data.date 				= c.getString(8);
					data.ispdf 				= c.getString(9);
					data.pagenum 			= c.getString(10);
					data.download_url 		= c.getString(11);
					data.download_pdf 		= c.getString(12);
					data.account 			= c.getString(13);
					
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
	 * Upserts one lecture. It looks for a row with the current user's id (S.user.userId) and the
	 * same pid, cid and lessonid; if one exists, every column of that row is overwritten by its
	 * key, otherwise a new row is inserted. The account written is data.account, so a later call
	 * finds this row only when data.account equals S.user.userId.
	 */
	public void setData(Lecture data){
		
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
			// All matches share the filtered pid, so GROUP BY pid returns at most one row, and its
			// first column is the key used below.
			Cursor c = mDB.rawQuery("SELECT * FROM buy WHERE account=? AND pid=? AND cid=? AND lessonid=?" + " GROUP BY pid",
					new String[]{String.valueOf(S.user.userId), String.valueOf(data.pid), String.valueOf(data.cid), String.valueOf(data.lessonid)});
			if(c.getCount() >0){
				c.moveToFirst();
				// The row is targeted by the key read from the cursor, not by data.key. title and
				// subtitle are bound as they are, so a null stores SQL NULL, while the
				// String.valueOf fields store the text "null".
				mDB.execSQL("UPDATE buy SET " +
						"lectureindex=?, " +
						"pid=?, " +
						"cid=?, " +
						"lessonid=?, " +
						"lessontime=?, " +
						"title=?, " +
						"subtitle=?, " +
						"date=?, " +
						"ispdf=?, " +
						"pagenum=?, " +
						"download_url=?, " +
						"download_pdf=?, " +
						"account=? " +
						"WHERE key=?",
						new Object[]{
							data.lectureindex,
							String.valueOf(data.pid),
							String.valueOf(data.cid),
							String.valueOf(data.lessonid),
							String.valueOf(data.lessontime),
							data.title,
							data.subtitle,
							String.valueOf(data.date),
							String.valueOf(data.ispdf),
							String.valueOf(data.pagenum),
							String.valueOf(data.download_url),
							String.valueOf(data.download_pdf),
							String.valueOf(data.account),
							c.getInt(0)});
			} else {
				// key is left out of the column list, so its value comes from the table
				// definition.
				mDB.execSQL("INSERT INTO buy (" +
						"lectureindex, " +
						"pid, " +
						"cid, " +
						"lessonid, " +
						"lessontime, " +
						"title, " +
						"subtitle, " +
						"date, " +
						"ispdf, " +
						"pagenum, " +
						"download_url, " +
						"download_pdf, " +
						"account" +
						") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
						new Object[]{
							data.lectureindex,
							String.valueOf(data.pid),
							String.valueOf(data.cid),
							String.valueOf(data.lessonid),
							String.valueOf(data.lessontime),
							data.title,
							data.subtitle,
							String.valueOf(data.date),
							String.valueOf(data.ispdf),
							String.valueOf(data.pagenum),
							String.valueOf(data.download_url),
							String.valueOf(data.download_pdf),
							String.valueOf(data.account)});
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
	 * One buy row. The fields follow the column order that the readers use: index 0 for key
	 * through 13 for account.
	 */
	public class Lecture{
		public int key;
		public int lectureindex;
		public String pid;
		public String cid;
		public String lessonid;
		public String lessontime;
		public String title;
		public String subtitle;
		public String date;
		public String ispdf;
		public String pagenum;
		public String download_url;
		public String download_pdf;
		public String account;
	}
}
