/*
 * Holds one playlist entry: the lesson's file path and titles, course ids, PDF path and page,
 * date, index in the list, whether it is an MP3, and its mp3 ids. Values are set once in the
 * constructor and read through getters, except pageNum, which is a public field. It travels
 * between components as a Parcelable and, through Gson, as JSON, so both the parcel order and the
 * field names are part of its stored format.
 */
package com.fenlemex.newebsfm.common;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One playlist item: a lesson file with its course, PDF page and place in the list. Passed to the
 * player as a Parcelable and kept by StorageUtil as Gson JSON.
 */
public class Audio implements Parcelable {

    private String path;
    private String title;
    private String subTitle;
    private String cid;
    private String pid;
    private String lessonId;
    public String pageNum;
    private String pdfPath;
    private String date;
    private String lessonIndex;
    private boolean isMp3;
    private String mp3ids;

    public Audio(String path, String title, String subTitle, String cid, String pid, String lessonId, String pageNum,
                 String pdfPath, String date, String lessonIndex, boolean isMp3, String mp3ids) {
        this.path = path;
        this.title = title;
        this.subTitle = subTitle;
        this.cid = cid;
        this.pid = pid;
        this.lessonId = lessonId;
        this.pageNum = pageNum;
        this.pdfPath = pdfPath;
        this.date = date;
        this.lessonIndex = lessonIndex;
        this.isMp3 = isMp3;
        this.mp3ids = mp3ids;
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them. A parcel carries no names,
     * so adding or moving a field means changing both methods together, or every later value
     * shifts.
     */
    protected Audio(Parcel in) {
        path = in.readString();
        title = in.readString();
        subTitle = in.readString();
        cid = in.readString();
        pid = in.readString();
        lessonId = in.readString();
        pageNum = in.readString();
        pdfPath = in.readString();
        date = in.readString();
        lessonIndex = in.readString();
        // The boolean travels as one byte, 1 for true and 0 for false; any non-zero byte reads
        // back as true.
        isMp3 = in.readByte() != 0;
        mp3ids = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(path);
        dest.writeString(title);
        dest.writeString(subTitle);
        dest.writeString(cid);
        dest.writeString(pid);
        dest.writeString(lessonId);
        dest.writeString(pageNum);
        dest.writeString(pdfPath);
        dest.writeString(date);
        dest.writeString(lessonIndex);
        dest.writeByte((byte) (isMp3 ? 1 : 0));
        dest.writeString(mp3ids);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The platform looks up this Creator by this exact field name when it unparcels an Audio or an
     * Audio array.
     */
    public static final Creator<Audio> CREATOR = new Creator<Audio>() {
        @Override
        public Audio createFromParcel(Parcel in) {
            return new Audio(in);
        }

        @Override
        public Audio[] newArray(int size) {
            return new Audio[size];
        }
    };

    public String getPath() {
        return path;
    }

    public String getTitle() {
        return title;
    }

    public String getSubTitle() {
        return subTitle;
    }

    public String getCid() {
        return cid;
    }

    public String getPid() {
        return pid;
    }

    public String getLessonId() {
        return lessonId;
    }

    public String getPageNum() {
        return pageNum;
    }

    public String getPdfPath() {
        return pdfPath;
    }

    public String getDate() {
        return date;
    }

    public String getLessonIndex() {
        return lessonIndex;
    }

    public boolean isMp3() {
        return isMp3;
    }

    public String getMp3ids() {
        return mp3ids;
    }
}
