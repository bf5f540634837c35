package com.fenlemex.newebsfm.common;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;

/**
 * Singleton over TinyDB. Per-item keys are built from brand, program id and audio URL joined with
 * "_".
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
        ArrayList<Audio> arrayList = gson.fromJson(json, type);

        return arrayList;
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

    public void storeLastAudio(String brand, String program_id, String audioUrl) {
        tinyDB.putString("lastAudio_" + brand + "_" + program_id, audioUrl);
    }

    public String loadLastAudio(String brand, String program_id) {
        return tinyDB.getString("lastAudio_" + brand + "_" + program_id);
    }

    //Stores the duration of the given audio
    public void storeDuration(String brand, String program_id, String audioUrl, int duration) {
        // The key includes audioUrl, so each audio keeps its own duration and position.
        tinyDB.putInt("audioDuration_" + brand + "_" + program_id + "_" + audioUrl, duration);
    }

    //Used to get the stored audio duration from Shared preferences
    public int loadDuration(String brand, String program_id, String audioUrl) {
        return tinyDB.getInt("audioDuration_" + brand + "_" + program_id + "_" + audioUrl);
    }

    //Stores the playback position of the given audio
    public void storePosition(String brand, String program_id, String audioUrl, int audioPosition) {
        tinyDB.putInt("audioPosition_" + brand + "_" + program_id + "_" + audioUrl, audioPosition);
    }

    //Used to get the stored audio position from Shared preferences
    public int loadPosition(String brand, String program_id, String audioUrl) {
        return tinyDB.getInt("audioPosition_" + brand + "_" + program_id + "_" + audioUrl);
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
