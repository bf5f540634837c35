/*
 * Static helpers and app-wide state: the selected market index, service binding, the signed-in
 * user, server URL building, typefaces cached after first load from assets, per-program download
 * folders, input validators, time and size formatters, JPEG save and lookup under internal
 * storage, and a /proc status check. Typefaces are stored in static fields on first use, so later
 * calls for the same weight ignore the Context passed in. The folder getters create their
 * directory when it is absent before returning it. Debug output goes through Log, which prints
 * only when DEBUG is true.
 */
package com.fenlemex.newebsfm.common;

import android.content.Context;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;
import android.util.Patterns;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class S {

    /**
     * Returned by getAvailableExternalMemorySize when storage is not mounted, and passed to pad as
     * the side value, where -1 selects left padding.
     */
    static final int ERROR = -1;
    private static final String LOGTAG = "ebsfm";
    private static String LOGMSG = "";

    public static final boolean CUSTOM = false;
    public static final boolean DEBUG = false;
    public static final boolean isDev = false;
    public static final boolean isOneStoreDev = false;
    /**
     * Read by marketText: 0, 1 and 2 each select a store name, and any other value falls back to
     * the default name.
     */
    public static int market;
    public static boolean serviceBound = false;

    public static ServiceConnection connection = null;

    /**
     * 선택한 시중의 이름을 반환한다.
     * @return market
     */
    public static String marketText(){
        // The initial value covers indexes outside 0..2, so an unknown market still yields a name.
        String marketText = "google";
        switch(market){
            case 0:
                marketText = "google";
                break;

            case 1:
                marketText = "onestore";
                break;

            case 2:
                marketText = "samsung";
                break;
        }

        return marketText;
    }

    public static User user = null;
    public static String pdfDownloadUrl = null;

    private static String BaseURL = "https://mcp-if.publisher.example/app_v2/";

    private static Typeface tf_bold = null;
    private static Typeface tf_regular = null;

    private static Typeface tf_boldNoto = null;
    private static Typeface tf_regularNoto = null;

    /**
     * When the system property ebsfm.baseUrl is set, it replaces the default root, and "app_v2/"
     * is appended directly, so the property needs a trailing slash; getUrl("login") with no
     * property gives the default root followed by "login.php".
     */
    public static String getUrl(String url){
        if (System.getProperty("ebsfm.baseUrl") != null) return System.getProperty("ebsfm.baseUrl") + "app_v2/" + url + ".php";
        return BaseURL + url + ".php";
    }

    /**
     * Each weight is loaded from assets once and kept in its static field, so the Context is only
     * used on the first call for that weight.
     */
    public static Typeface getTypeface(Context con, boolean isBold) {
        if (isBold) {
            if (tf_bold == null)
                tf_bold = Typeface.createFromAsset(con.getAssets(), "fonts/NanumSquareEB.ttf");
            return tf_bold;
        } else {
            if (tf_regular == null)
                tf_regular = Typeface.createFromAsset(con.getAssets(), "fonts/NanumSquareR.ttf");
            return tf_regular;
        }
    }

    /**
     * Same lazy caching as getTypeface, held in separate fields so both font families can be
     * cached at once.
     */
    public static Typeface getTypefaceNoto(Context con, boolean isBold) {
        if (isBold) {
            if (tf_boldNoto == null)
                tf_boldNoto = Typeface.createFromAsset(con.getAssets(), "fonts/NotoSansCJKkr-Bold.otf");
            return tf_boldNoto;
        } else {
            if (tf_regularNoto == null)
                tf_regularNoto = Typeface.createFromAsset(con.getAssets(), "fonts/NotoSansCJKkr-DemiLight.otf");
            return tf_regularNoto;
        }
    }

    /**
     * Each line is appended with a newline, so the result always ends in one unless the asset is
     * empty, which yields "".
     */
    public static String readFromAssets(Context context, String filename) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(context.getAssets().open(filename)));

        // do reading, usually loop until end of file reading
        StringBuilder sb = new StringBuilder();
        String mLine = reader.readLine();
        while (mLine != null) {
            sb.append(mLine); // process line
            sb.append("\n");
            mLine = reader.readLine();
        }

        reader.close();

        return sb.toString();
    }

    /**
     * Names shorter than 5 characters are left-padded with zeros to 5 before the suffix: "42"
     * becomes "00042_005.m4a.ncg", while "123456" becomes "123456_005.m4a.ncg".
     */
    public static String getNCGFilePath(String filename){
        String filename_final = filename;

        if(filename.length() < 5){
            filename_final = pad(filename, "0", 5, ERROR) + "_005.m4a.ncg";
        }else{
            filename_final += "_005.m4a.ncg";
        }

        return filename_final;
    }

    /**
     * PDF 파일 읽을때 파일생성 경로
     */
    public static String getPDFFilePath(Context con, String programId, String month){
        // Only builds the path under internal storage; the pdf folder is not created here.
        return con.getFilesDir() + "/pdf/" + programId + "_" + month + ".pdf";
    }


    /**
     * Repeats padding until text reaches length. A side of -1 pads on the left and any other value
     * pads on the right. Returns "" for null text, and text unchanged when length < 1 or text is
     * already long enough. A multi-character padding is added once per missing character, so the
     * result can be longer than length.
     */
    public static String pad(String text, String padding, int length, int side) {
        String fill="";
        if(text == null) return "";

        int textLength = text.length();

        if(length<1 || textLength >= length) return text;

        // Adds padding once per missing character: pad("7", "0", 3, -1) adds two zeros and returns
        // "007".
        for(int i=0; i<length-textLength; i++)
            fill += padding;

        if(side==-1) {
            text = fill+text;
        }else{
            text += fill;
        }

        return text;
    }

    public static boolean isEmailValid(CharSequence target) {
        return android.util.Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    public static boolean isPhoneValid(CharSequence target) {
        // Accepts exactly 11 digits starting with 010 and no separators, so "010-1234-5678" fails.
        String phonePattern = "^010[0-9]{8}$";
        return Pattern.compile(phonePattern).matcher(target).matches();
    }

    public static boolean isPasswordValid(CharSequence target) {
        // The lookaheads require at least one digit and one lowercase letter and forbid whitespace
        // anywhere; the total length must be 6 to 20, and uppercase letters or symbols are allowed
        // but not required.
        String passwordPattern = "^(?=.*[0-9])(?=.*[a-z])(?=[\\S]+$).{6,20}$";
        return Pattern.compile(passwordPattern).matcher(target).matches();
    }

    public static boolean isNetwork(Context context) {

        boolean connected = false;
        // Any exception while querying connectivity is printed and reported as offline, as is
        // having no active network.
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            connected = activeNetworkInfo != null && activeNetworkInfo.isConnected();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return connected;
    }

    public static File getMp3PathOld(Context con, String program_id){

        // Builds a folder under the shared external storage root and creates it with any missing
        // parents when absent.
        String path = Environment.getExternalStorageDirectory() + File.separator + "ebsfm" + File.separator + "mp3" + File.separator + program_id + File.separator;
        File dir = new File(path);
        if(!dir.exists())
            dir.mkdirs();
        return dir;
    }

    /**
     * Same layout as getMp3PathOld, but placed under the app-specific external files folder.
     */
    public static File getMp3Path(Context con, String program_id){
        String path = "mp3" + File.separator + program_id + File.separator;
        File dir = new File(con.getExternalFilesDir(null) + File.separator + path);
        if(!dir.exists())
            dir.mkdirs();
        return dir;
    }

    public static File getAudioPathOld(Context con, String program_id){
        // Same as getMp3PathOld with an audio folder in place of mp3.
        String path = Environment.getExternalStorageDirectory() + File.separator + "ebsfm" + File.separator + "audio" + File.separator + program_id + File.separator;
        File dir = new File(path);
        if(!dir.exists())
            dir.mkdirs();
        return dir;
    }

    public static File getAudioPath(Context con, String program_id){
        // App-specific counterpart of getAudioPathOld.
        String path = "audio" + File.separator + program_id + File.separator;
        File dir = new File(con.getExternalFilesDir(null) + File.separator + path);
        if(!dir.exists())
            dir.mkdirs();
        return dir;
    }

    public static String milliSecondsToTimer(long milliSeconds){
        String finalTimerString = "";
        String secondsString = "";
        String minutesString = "";

        // convert seconds into hours, minutes and seconds
        int hours = (int)( milliSeconds / (1000*60*60));
        // The remainder after whole hours feeds minutes and seconds: 3,725,000 ms gives hours 1
        // and a remainder of 125,000.
        long remainingMillis= milliSeconds%(1000*60*60);

        // The cast applies to remainingMillis before dividing. remainingMillis is below 3,600,000
        // here, so it fits in an int.
        int minutes = (int) remainingMillis / (1000*60);
        remainingMillis= remainingMillis%(1000*60);

        // Continuing the example, 125,000 ms gives minutes 2 and leaves 5,000 ms, so seconds is 5.
        int seconds = (int) remainingMillis / 1000;

        // Add hours if there
        if(hours > 0){
            finalTimerString = hours + ":";
        }

        // Prepending 0 to seconds if it is one digit
        if(seconds < 10){
            secondsString = "0" + seconds;
        }else{
            secondsString = "" + seconds;}

        minutesString = minutes + ":";

        // The example yields "1:2:05"; minutes are not zero-padded and the hour part appears only
        // when nonzero, so 125,000 ms alone gives "2:05".
        finalTimerString = finalTimerString + minutesString + secondsString;

        // return timer string
        return finalTimerString;
    }

    /**
     * Same split as milliSecondsToTimer, but minutes and seconds get Korean unit characters while
     * hours keep a colon: 65,000 ms gives "1분05초".
     */
    public static String milliSecondsToTimer_Continue(long milliSeconds){
        String finalTimerString = "";
        String secondsString = "";
        String minutesString = "";

        // convert seconds into hours, minutes and seconds
        int hours = (int)( milliSeconds / (1000*60*60));
        long remainingMillis= milliSeconds%(1000*60*60);

        int minutes = (int) remainingMillis / (1000*60);
        remainingMillis= remainingMillis%(1000*60);

        int seconds = (int) remainingMillis / 1000;

        // Add hours if there
        if(hours > 0){
            finalTimerString = hours + ":";
        }

        // Prepending 0 to seconds if it is one digit
        if(seconds < 10){
            secondsString = "0" + seconds;
        }else{
            secondsString = "" + seconds;}

        minutesString = minutes + "분";

        finalTimerString = finalTimerString + minutesString + secondsString + "초";

        // return timer string
        return finalTimerString;
    }

    /**
     * Expects text in yyyy-MM-dd form and returns year and month wrapped in the literal
     * parentheses, dot and space of the output pattern; a parse failure is printed and null is
     * returned.
     */
    public static String parseDateToYearMonth(String time) {
        String inputPattern = "yyyy-MM-dd";
        String outputPattern = "(yyyy. MM)";
        SimpleDateFormat inputFormat = new SimpleDateFormat(inputPattern);
        SimpleDateFormat outputFormat = new SimpleDateFormat(outputPattern);

        Date date = null;
        String yearMonth = null;

        try {
            date = inputFormat.parse(time);
            yearMonth = outputFormat.format(date);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return yearMonth;
    }

    public static boolean externalMemoryAvailable() {
        return android.os.Environment.getExternalStorageState().equals(
                android.os.Environment.MEDIA_MOUNTED);
    }

    public static long getAvailableExternalMemorySize() {
        // Free bytes are available blocks times block size, for example 1,000 blocks of 4,096
        // bytes give 4,096,000; both values are held in long variables before multiplying, so the
        // product does not wrap.
        if (externalMemoryAvailable()) {
            File path = Environment.getExternalStorageDirectory();
            StatFs stat = new StatFs(path.getPath());
            long blockSize = stat.getBlockSize();
            long availableBlocks = stat.getAvailableBlocks();
            return availableBlocks * blockSize;
        } else {
            return ERROR;
        }
    }

    public static String formatSize(long size) {
        String suffix = null;

        // Integer division by 1024 happens at most three times and drops remainders: 1,572,864
        // becomes 1536 kb and then 1 mb.
        if (size >= 1024) {
            suffix = " kb";
            size /= 1024;
            if (size >= 1024) {
                suffix = " mb";
                size /= 1024;
                if (size >= 1024) {
                    suffix = " gb";
                    size /= 1024;
                }
            }
        }

        StringBuilder resultBuffer = new StringBuilder(Long.toString(size));

        // Commas go every three digits from the right, so 1023 bytes, which stay below the first
        // threshold, give "1,023" with no suffix.
        int commaOffset = resultBuffer.length() - 3;
        while (commaOffset > 0) {
            resultBuffer.insert(commaOffset, ',');
            commaOffset -= 3;
        }

        if (suffix != null) resultBuffer.append(suffix);
        return resultBuffer.toString();
    }

    /**
     * Writes a JPEG at quality 100 as images/<imageName>.jpg under internal storage; null is
     * returned only when the folder cannot be created, and a write failure is printed while the
     * path is still returned.
     */
    public static String saveImage(Context con, Bitmap bm, String imageName){
        String path = null;
        imageName += ".jpg";

        File folder = new File(con.getFilesDir() + "/images");
        if (!folder.exists()) {
            // without the folder nothing is written
            if (!folder.mkdirs()) return null;
        }

        File fileImage = new File(folder, imageName);
        path = fileImage.getAbsolutePath();

        try {
            FileOutputStream out = new FileOutputStream(fileImage);
            bm.compress(Bitmap.CompressFormat.JPEG, 100, out);

            out.close();
        } catch (Exception e)
        {
            e.printStackTrace();
        }

        return path;

    }

    /**
     * Builds the same path saveImage writes to, without checking that the file exists.
     */
    public static File getImage(Context con, String imageName) {

        String image = imageName + ".jpg";

        return new File(con.getFilesDir() + "/images", image);
    }

    /**
     * Returns the index of the space that starts the first run of 2 to 4 digits followed by 년, or
     * 0 when there is none: "ab 12년" gives 2.
     */
    public static int printMatches(String text) {
        Pattern pattern = Pattern.compile(" [0-9]{2,4}년");
        Matcher matcher = pattern.matcher(text);
        if(matcher.find()) {
            return matcher.start();
        }

        return 0;
    }

    /**
     * Scans /proc/self/status for the TracerPid line, whose value is nonzero when another process
     * is tracing this one.
     */
    public static Boolean checkProcStatus() {
        FileInputStream fis = null;
        BufferedReader reader = null;
        String line;
        File status = new File("/proc/self/status");
        try {
            fis = new FileInputStream(status);
            try {
                reader = new BufferedReader(new InputStreamReader(fis));
                while ((line = reader.readLine()) != null) {
                    if (line.contains("TracerPid:")) {
                        Log.d("Unity", line.substring(11));
                        // substring(11) skips the 10-character "TracerPid:" label and the tab
                        // after it.
                        return Integer.parseInt(line.substring(11)) != 0;
                    }
                }
                // Reached only when no TracerPid line exists; the finally block closes the reader
                // on both this path and the early return.
                fis.close();
            } finally {
                // 이 finaly 블록은 마지막에 한번만 실행한다.
                reader.close();
            }

        } catch (FileNotFoundException e) {
        } catch (IOException e) {
        }
        // A missing or unreadable status file is reported as not traced.
        return false;
    }

    /**
     * Prefixes a tab and logs under the app tag; with DEBUG fixed to false, calls produce no
     * output.
     */
    public static void Log(Object msg){
        if(DEBUG) Log.d(LOGTAG, "\t" + msg);
    }

    public static class FinishEvent{

    }

    /**
     * Runs WebRequest.makeWebServiceCall off the main thread with the stored url and map; the
     * returned string is passed to onPostExecute, which only calls the base class.
     */
    private static class logTask extends AsyncTask<Void, Void, String> {

        String url;
        HashMap<String, String> hashMap = new HashMap<>();

        logTask(String url, HashMap<String, String> hashMap){
            this.url = url;
            this.hashMap = hashMap;
        }

        protected void onPreExecute(){
            super.onPreExecute();
        }

        protected void onPostExecute(final String success) {
            super.onPostExecute(success);
        }

        @Override protected String doInBackground(Void... params) {

            WebRequest webRequest = new WebRequest();

            return webRequest.makeWebServiceCall(this.url, 2, this.hashMap);
        }

    }


}
