/*
 * Plain fields, filled in PoemRecordActivity once a recording is saved and then passed to the
 * upload dialog.
 */
package com.kk.poem.bean;

/**
 * A recitation recorded on this device: its row id, poem, audio file, name and time (ms, as text).
 */
public class LocalRecordInfo {
    public int mId;
    public int poemId;
    public String localFile;
    public String rename;
    public String recordTime;
}
