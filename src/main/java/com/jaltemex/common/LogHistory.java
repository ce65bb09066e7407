package com.jaltemex.common;

/**
 * One row of the log history table, as MyDatabaseHelper reads it and LogActivity shows it.
 */
public class LogHistory {
    /**
     * Fields keep Java defaults until their setters run: type is 0, and time and text are null.
     */
    int id;
    int type;
    String time;
    String text;

    public void setId(int id) {
        this.id = id;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
