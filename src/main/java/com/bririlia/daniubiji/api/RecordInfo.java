/*
 * Mutable record of a titled entry; the constructor leaves level and count at 0 and checked false.
 */
package com.bririlia.daniubiji.api;

public class RecordInfo {
    public String subject;
    public int level;
    public int count;
    public boolean checked;
    public String title;
    public String content;
    public int sortOrder;

    public RecordInfo(int aSortOrder, String aTitle, String aSubject, String aContent) {
        sortOrder = aSortOrder;
        title = aTitle;
        subject = aSubject;
        content = aContent;
    }
}
