/*
 * Reads and writes mp3 table rows as mp3 objects. A lazily created singleton holds a static
 * helper, which is rebuilt once whenever opening the database throws. Every call opens the
 * database, does its work and closes it in finally. setData looks up a row by current user,
 * mp3_idx and lesson_no and either updates or inserts it, all inside one transaction. Errors go to
 * printStackTrace and are never rethrown, so readers return null or an empty list and setData
 * returns without writing.
 */
package com.fenlemex.newebsfm.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.fenlemex.newebsfm.common.MySQLiteOpenHelper;
import com.fenlemex.newebsfm.common.S;

import java.util.ArrayList;

public class Mp3 {
	
	private static Mp3 singleton = null;
	
	private static MySQLiteOpenHelper mDBHelper;
	private static Context _context;
	
	protected SQLiteDatabase mDB = null;
	
	private Mp3(){}
	
	/**
	 * The first call stores the context and builds the helper; later calls return the same
	 * instance and ignore their context.
	 */
	public static Mp3 getInstance(Context context){
		
		if(singleton == null ){
			singleton = new Mp3();
			_context = context;
			
			try{ 
				mDBHelper = new MySQLiteOpenHelper(_context);
			} catch(Exception e){
				e.printStackTrace();
			}
		}
		
		return singleton;
	}
	
	/**
	 * mp3 is an inner class, so callers get an empty one here to fill and pass to setData.
	 */
	public mp3 getMp3(){
		return new mp3();
	}
	
	/**
	 * Copies only the first row of the caller's query into an mp3 object, reading columns by index
	 * 0 to 10. It returns null when there are no rows or the query fails.
	 */
	public mp3 getSingleData(String query){
		mp3 data = null;
		Cursor c = null;
		try{
			mDB = mDBHelper.getWritableDatabase();
		} catch(Exception e){
			e.printStackTrace();
			try{
				mDBHelper = new MySQLiteOpenHelper(_context);
				mDB = mDBHelper.getWritableDatabase();
			} catch(Exception e1){
				e1.printStackTrace();
			}
		}
		
		try{
			c = mDB.rawQuery(query, null);
			if(c.getCount()>0){
				data = new mp3();
				while(c.moveToNext()){
					data.key 				= c.getInt(0);
					data.mp3_idx 			= c.getString(1);
					data.name 				= c.getString(2);
					data.date 				= c.getString(3);
					data.lesson_no 			= c.getString(4);
					data.lesson_name 		= c.getString(5);
					data.lesson_date 		= c.getString(6);
					data.download_url 		= c.getString(7);
					data.book_path 			= c.getString(8);
					data.book_page 			= c.getString(9);
					data.account 			= c.getString(10);
					break;					
				}
			}
		} catch(Exception e){
			e.printStackTrace();
		} finally {
			if(mDB!=null)
				mDB.close();
			if(c!=null)
				c.close();
		}
		
		return data;
	}
	
	/**
	 * Same steps as getSingleData, but every row is added to the list. The list is empty, not
	 * null, when there are no rows or the query fails.
	 */
	public ArrayList<mp3> getData(String query){
		ArrayList<mp3> datas = new ArrayList<mp3>();
		Cursor c = null ;
		try{
			mDB = mDBHelper.getWritableDatabase();
		} catch(Exception e){
			e.printStackTrace();
			try{
				mDBHelper = new MySQLiteOpenHelper(_context);
				mDB = mDBHelper.getWritableDatabase();
			} catch(Exception e1){
				e1.printStackTrace();
			}
		}
		
		try{
			c = mDB.rawQuery(query, null);
			if(c.getCount()>0){
				while(c.moveToNext()){
					mp3 data = new mp3();
					data.key 				= c.getInt(0);
					data.mp3_idx 			= c.getString(1);
					data.name 				= c.getString(2);
					data.date 				= c.getString(3);
					data.lesson_no 			= c.getString(4);
					data.lesson_name 		= c.getString(5);
					data.lesson_date 		= c.getString(6);
					data.download_url 		= c.getString(7);
					data.book_path 			= c.getString(8);
					data.book_page 			= c.getString(9);
					data.account 			= c.getString(10);
					
					datas.add(data);					
				}
			}
		} catch(Exception e){
			e.printStackTrace();
		} finally {
			if(mDB!=null)
				mDB.close();
			if(c!=null)
				c.close();
		}
		
		return datas;
	}
	
	/**
	 * Upserts one record, using the current user's id, mp3_idx and lesson_no as the lookup key.
	 */
	public void setData(mp3 data){
		
		try{
			mDB = mDBHelper.getWritableDatabase();
		} catch(Exception e){
			e.printStackTrace();
  			try{
				mDBHelper = new MySQLiteOpenHelper(_context);
				mDB = mDBHelper.getWritableDatabase();
			} catch(Exception e1){
				e1.printStackTrace();
			}
		}
		
		try{
			// Begun before the lookup so the SELECT and the write commit together. If an exception
			// skips setTransactionSuccessful, endTransaction in finally rolls the write back.
			mDB.beginTransaction();
			
			Cursor c = mDB.rawQuery("SELECT * FROM mp3 WHERE account=? AND mp3_idx=? AND lesson_no=?",
					new String[]{String.valueOf(S.user.userId), String.valueOf(data.mp3_idx), String.valueOf(data.lesson_no)});
			if(c.getCount() >0){
				c.moveToFirst();
				// On update the account column comes from S.user.userId, the same value the lookup
				// used, and the row is targeted by the key in cursor column 0.
				mDB.execSQL("UPDATE mp3 SET "+
						"mp3_idx=?, " +
						"name=?, " +
						"date=?, " +
						"lesson_no=?, " +
						"lesson_name=?, " +
						"lesson_date=?, " +
						"download_url=?, " +
						"book_path=?, " +
						"book_page=?, " +
						"account=? " +
						"WHERE key=?",
						new Object[]{
							String.valueOf(data.mp3_idx),
							String.valueOf(data.name),
							String.valueOf(data.date),
							String.valueOf(data.lesson_no),
							String.valueOf(data.lesson_name),
							String.valueOf(data.lesson_date),
							String.valueOf(data.download_url),
							String.valueOf(data.book_path),
							String.valueOf(data.book_page),
							String.valueOf(S.user.userId),
							c.getInt(0)});
			} else {
				// On insert the account comes from data.account. lesson_name is bound without
				// String.valueOf, so a null lesson_name stores SQL NULL here rather than the text
				// "null".
				mDB.execSQL("INSERT INTO mp3 (" +
						"mp3_idx, " +
						"name, " +
						"date, " +
						"lesson_no, " +
						"lesson_name, " +
						"lesson_date, " +
						"download_url, " +
						"book_path, " +
						"book_page, " +
						"account" +
						") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
						new Object[]{
							String.valueOf(data.mp3_idx),
							String.valueOf(data.name),
							String.valueOf(data.date),
							String.valueOf(data.lesson_no),
							data.lesson_name,
							String.valueOf(data.lesson_date),
							String.valueOf(data.download_url),
							String.valueOf(data.book_path),
							String.valueOf(data.book_page),
							String.valueOf(data.account)});
			}
			mDB.setTransactionSuccessful();
		} catch(Exception e){
			e.printStackTrace();
		} finally {
			mDB.endTransaction();
			if(mDB!=null)
				mDB.close();
		}
	}
	
	/**
	 * One mp3 row. The fields follow the column order the readers use: key at index 0 through
	 * account at 10.
	 */
	public class mp3{
		public int key;
		public String mp3_idx;
		public String name;
		public String date;
		public String lesson_no;
		public String lesson_name;
		public String lesson_date;
		public String download_url;
		public String book_path;
		public String book_page;
		public String account;
	}
}
