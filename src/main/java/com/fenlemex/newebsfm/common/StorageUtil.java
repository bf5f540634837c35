package com.fenlemex.newebsfm.common;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;

/**
 * Singleton over TinyDB. Per-item keys are built from pid, cid and lessonId joined with "_".
 */
public class StorageUtil {

    private static StorageUtil Instance;
    private static TinyDB tinyDB;

    /**
     * Only the first context is kept. Later calls ignore their argument.
     */
    public static StorageUtil getInstance(Context con) {
        if (Instance == null) {
            Instance = new StorageUtil();
            tinyDB = new TinyDB(con);
        }

        return Instance;
    }


    //Used to store the Arraylist of Audio objects in shared preferences
    public void storeAudio(ArrayList<Audio> arrayList) {
        Gson gson = new Gson();
        String json = gson.toJson(arrayList);

        tinyDB.putString("audioArrayList", json);
    }

    //Used to load the audio object from shared preferences
    public ArrayList<Audio> loadAudio() {
        Gson gson = new Gson();
        String json = tinyDB.getString("audioArrayList", null);
        Type type = new TypeToken<ArrayList<Audio>>() {
        }.getType();
        // Returns null when no list has been stored.
        return gson.fromJson(json, type);
    }

    /**
     * Stores the index of the current audio in shared preferences
     */
    public void storeAudioIndex(int index) {
        tinyDB.putInt("audioIndex", index);
    }

    //Used to get the stored audio index from Shared preferences
    public int loadAudioIndex() {
        // Returns 0 when no index has been stored.
        return tinyDB.getInt("audioIndex", 0);
    }

    public void storeLastAudio(String pid, String cid, String lessonId) {
        tinyDB.putString("lastAudio_" + pid + "_" + cid, lessonId);
    }

    public String loadLastAudio(String pid, String cid) {
        return tinyDB.getString("lastAudio_" + pid + "_" + cid);
    }

    //Stores the duration of the given audio
    public void storeDuration(String pid, String cid, String lessonId, int duration) {
        // The key includes lessonId, so each lesson keeps its own duration and position.
        tinyDB.putInt("audioDuration_" + pid + "_" + cid + "_" + lessonId, duration);
    }

    //Used to get the stored audio duration from Shared preferences
    public int loadDuration(String pid, String cid, String lessonId) {
        return tinyDB.getInt("audioDuration_" + pid + "_" + cid + "_" + lessonId);
    }

    //Stores the playback position of the given audio
    public void storePosition(String pid, String cid, String lessonId, int audioPosition) {
        tinyDB.putInt("audioPosition_" + pid + "_" + cid + "_" + lessonId, audioPosition);
    }

    //Used to get the stored audio position from Shared preferences
    public int loadPosition(String pid, String cid, String lessonId) {
        return tinyDB.getInt("audioPosition_" + pid + "_" + cid + "_" + lessonId);
    }

    /**
     * Removes only the exact keys listed here. Suffixed "audioDuration_…", "audioPosition_…" and
     * "lastAudio_…" entries remain.
     */
    public void clearCachedAudioPlaylist() {

        tinyDB.remove("audioIndex");
        tinyDB.remove("audioArrayList");
        tinyDB.remove("audioDuration");
        tinyDB.remove("audioPosition");
    }
}
