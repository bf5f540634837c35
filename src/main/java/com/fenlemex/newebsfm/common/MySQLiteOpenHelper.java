/*
 * Finds or builds the app's SQLite file in the external files directory and opens it read-write
 * into the public db field. The constructor tries these in turn: move a file from the internal
 * databases path, reuse or import the external file, then copy the bundled asset. Every open
 * lowercases the product.ispdf flags. onUpgrade runs only when the helper itself opens the file
 * through getReadableDatabase or getWritableDatabase, since opendatabase opens it directly.
 */
package com.fenlemex.newebsfm.common;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.channels.FileChannel;

public class MySQLiteOpenHelper extends SQLiteOpenHelper {
    /**
     * Static and set as a side effect of each getDBPATH call, so it holds the external directory
     * path once any instance has been built.
     */
    private static String DB_PATH;
    /**
     * The same name is used for the internal file, the external file and the asset.
     */
    private static String DB_NAME = "database.sqlite";
    private Context context;
    /**
     * Null until opendatabase succeeds.
     */
    public SQLiteDatabase db;
    
    /**
     * Creates the external files directory if it is missing and returns its absolute path.
     */
    public static String getDBPATH(Context context){
    	File file = context.getExternalFilesDir(null);
    	DB_PATH = file.getPath();
    	if( !file.exists() )file.mkdirs();
    	return file.getAbsolutePath();
    }
    
    public MySQLiteOpenHelper(Context context) throws IOException {
    	// Passing a full path as the name makes the helper's own opens use the external file, at
    	// schema version 2.
    	super(context, getDBPATH(context) + File.separator + DB_NAME, null, 2);
    	this.context = context;
    	
    	if( checkdatabase() ){
    		S.Log("databaser open ... 1");
    		// copy() removes the internal file, so only the first construction copies it over the
    		// external one.
    		copy();
    		opendatabase();
    	} else {
	    	if( checkdatabase3() ){
	    		S.Log("databaser open ..." + " fffffffffffff");
	    		opendatabase();
	    	} else {
		    	if( checkdatabase2() ){
		    		S.Log("databaser open ... 2");
		    		opendatabase();
		    	} else {
		    		S.Log("databaser open ... 3");
		    		// copydatabase opens the database itself once the copy is done.
		    		copydatabase();
		    	}
	    	}
	    	S.Log("database initialize ... ");
    	}
    }
 
    @Override
    public void onCreate(SQLiteDatabase db) {
    }
 
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // A move to version 2 creates the mp3 table and fixes product dates, e.g. '2019-00-05'
        // becomes '2018-12-05'.
        if(newVersion == 2) {
            db.execSQL("CREATE TABLE 'mp3' ( 'key' INTEGER PRIMARY KEY AUTOINCREMENT, 'mp3_idx' TEXT, 'name' TEXT, 'date' TEXT, 'lesson_no' TEXT, 'lesson_name' TEXT, 'lesson_date' TEXT, 'download_url' TEXT, 'book_path' TEXT, 'book_page' TEXT, 'account' TEXT );");
            db.execSQL("UPDATE product SET date = REPLACE(date, '2019-00', '2018-12');");
        }
    }
    
    /**
     * True only when a file with DB_NAME exists at the app's internal databases path.
     */
    private boolean checkdatabase(){
	    boolean checkdb = false;
		try{
			String myPath = context.getDatabasePath(DB_NAME).getPath();
			File file = new File(myPath);
			checkdb = file.exists();
		} catch(SQLiteException e){		
			StringWriter errors = new StringWriter();
			e.printStackTrace(new PrintWriter(errors));
			S.Log(errors.toString());
			System.out.println("LearnData doesn't exist");
		}
		
		return checkdb;
	}
	
    /**
     * Joins the external directory with DB_PATH, which getDBPATH has just set to that same
     * directory path, and reports whether that file exists.
     */
    private boolean checkdatabase2(){
	    boolean checkdb = false;
		try{
			String myPath = getDBPATH(context);

			File file = new File(myPath, DB_PATH);
 
			checkdb = file.exists();
		} catch(SQLiteException e){		
			StringWriter errors = new StringWriter();
			e.printStackTrace(new PrintWriter(errors));
			S.Log(errors.toString());
			System.out.println("LearnData doesn't exist");
		}
		
		return checkdb;
	}

    /**
     * True if the external database file exists; otherwise, when the external-storage folder
     * "ebsfm/files" exists, imports it and reports whether the file now exists.
     */
    private boolean checkdatabase3(){
        boolean checkdb = false;
        try{
            String myPath = getDBPATH(context);

            File file = new File(myPath, DB_NAME);

            checkdb = file.exists();
            String pathfiles = Environment.getExternalStorageDirectory() + File.separator + "ebsfm" + File.separator + "files";
            File files = new File(pathfiles);
            try{
                if (!checkdb && files.exists()) {
                    // ebsfm/files를 files로 복사
                    copyFileOrDirectory(pathfiles, context.getExternalFilesDir(null).getPath());
                    // Succeeds only when the folder held a database file that was copied whole.
                    return file.exists();
                }
            } catch (Exception e){
                StringWriter errors = new StringWriter();
                e.printStackTrace(new PrintWriter(errors));
                S.Log(errors.toString());
                return false;
            }
        } catch(SQLiteException e){
            StringWriter errors = new StringWriter();
            e.printStackTrace(new PrintWriter(errors));
            S.Log(errors.toString());
            System.out.println("LearnData doesn't exist");
            return false;
        }

        return checkdb ? true : false;
    }

    /**
     * Recurses into directories, and dst is always dstDir plus the source name. Exceptions are
     * logged and swallowed, so a copy can stop partway; a file whose copy failed is removed.
     */
    public static void copyFileOrDirectory(String srcDir, String dstDir) {

        try {
            File src = new File(srcDir);
            // dst keeps the source name: importing "/sd/ebsfm/files" into "/ext/files" targets
            // "/ext/files/files/…", which copyFile collapses back into "/ext/files".
            File dst = new File(dstDir, src.getName());

            if (src.isDirectory()) {

                // list() returns null for an unreadable directory; the length access then throws
                // and the catch logs it, so that directory is skipped.
                String files[] = src.list();
                int filesLength = files.length;
                for (int i = 0; i < filesLength; i++) {
                    String src1 = (new File(src, files[i]).getPath());
                    String dst1 = dst.getPath();
                    copyFileOrDirectory(src1, dst1);

                }
            } else {
                copyFile(src, dst);
            }
        } catch (Exception e) {
            StringWriter errors = new StringWriter();
            e.printStackTrace(new PrintWriter(errors));
            S.Log(errors.toString());
            e.printStackTrace();
        }

    }

    public static void copyFile(File sourceFile, File destFile)
            throws IOException {


        // Replaces every "files/files" in the path, e.g. "/ext/files/files/database.sqlite"
        // becomes "/ext/files/database.sqlite".
        String newPath = destFile.getPath().replace("files/files","files");
        File file = new File(newPath);

        if (!file.getParentFile().exists())
            file.getParentFile().mkdirs();

        // An empty file is created first; the stream below overwrites it.
        if (!file.exists()) {
            file.createNewFile();
        }
        S.Log("[DATABASE]  dst copy File ... " + file.getPath());

        FileChannel source = null;
        FileChannel destination = null;

        try {
            source = new FileInputStream(sourceFile).getChannel();
            destination = new FileOutputStream(file).getChannel();
            // One transfer of source.size() bytes starting at offset 0.
            destination.transferFrom(source, 0, source.size());
        } catch (IOException e) {
            // A partial destination is removed and the error rethrown to the caller.
            file.delete();
            throw e;
        } finally {
            if (source != null) {
                source.close();
            }
            if (destination != null) {
                destination.close();
            }
        }
    }

    /**
     * Overwrites the external file with the bundled asset in 1024-byte chunks, then opens it.
     */
    private void copydatabase() throws IOException{
    	//Open your local db as the input stream
    	InputStream myinput = context.getAssets().open(DB_NAME);
    	
    	S.Log("[DATABASE]  " + DB_NAME);
    	// Path to copy the database to
    	String outfilename = getDBPATH(context) + File.separator + DB_NAME;
 	
    	//Open the target db file as the output stream
    	OutputStream myoutput = new FileOutputStream(outfilename);
 
    	//transfer bytes from the inputfile to the outputfile
    	byte[] buffer = new byte[1024];
    	int length;
    	// read returns -1 at end of stream, so the loop stops there.
    	while ((length = myinput.read(buffer))>0){
    		myoutput.write(buffer, 0, length);
    	}
 
    	//Close the streams
    	myoutput.flush();
    	myoutput.close();
    	myinput.close();
    	opendatabase();
    }

    /**
     * Moves the internal database to the external path by copying it and then deleting the source;
     * the sdcard path only appears in the log line.
     */
    private void copy() throws IOException {

        File sdcard = Environment.getExternalStorageDirectory();

        String pathToOurFileInAstring = context.getDatabasePath(DB_NAME).getPath(); //내부저장소
        File file = new File(pathToOurFileInAstring);
        FileInputStream fis = new FileInputStream(file);
        S.Log("copy .. " + sdcard + File.separator + "Download" + File.separator + DB_NAME);

        //path to copy database
        String pathToCopedFile = getDBPATH(context) + File.separator + DB_NAME;

        OutputStream myoutput = new FileOutputStream(pathToCopedFile);

        //transfer bytes from the inputfile to the outputfile
        byte[] buffer = new byte[1024];
        int length;
        while ((length = fis.read(buffer))>0){
            myoutput.write(buffer, 0, length);
        }

        //Close the streams
        myoutput.flush();
        myoutput.close();
        fis.close();
        file.delete();
    }
    
    /**
     * Opens without a create flag, so a missing file makes openDatabase throw.
     */
    public void opendatabase() throws SQLException{
    	String myPath = getDBPATH(context);
    	S.Log("[DATABASE] openDatabase ....... " + myPath + File.separator + DB_NAME + " / " + new File(myPath + File.separator + DB_NAME).exists());
    	//Open the database
    	db = SQLiteDatabase.openDatabase(myPath + File.separator + DB_NAME, null, SQLiteDatabase.OPEN_READWRITE);	
    	// Maps 'Y' to 'y' and 'N' to 'n' and leaves other values alone, so repeating it on each
    	// open changes nothing further.
    	db.execSQL("UPDATE product SET ispdf=REPLACE(ispdf, 'Y', 'y')");
    	db.execSQL("UPDATE product SET ispdf=REPLACE(ispdf, 'N', 'n')");
    }
 
    @Override
    public synchronized void close() {
    	// Closes the directly opened handle as well as any handle the helper opened itself.
    	if(db!=null) db.close();
    	super.close();
    }
}
