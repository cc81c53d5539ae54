/*
 * Represents an author with a database row id, display name and sort name, filled from JSON by
 * Gson and passed between Android components as a Parcelable. findOrCreate returns the Authors row
 * whose name and sort name both match, inserting one when none exists.
 */
package com.fenverel.dialogue.models;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import io.requery.android.database.sqlite.SQLiteDatabase;

public class Author implements Parcelable {

    /**
     * Primary key of the matching Authors row, or the insert result for a new author.
     */
    long rowId;

    /**
     * Gson fills these from the "author" and "author-sort" JSON keys.
     */
    @SerializedName("author")
    String name;

    @SerializedName("author-sort")
    String sortName;


    /**
     * Leaves sortName null.
     */
    Author(long rowId, String name) {
        this.rowId = rowId;
        this.name = name;
    }

    Author(long rowId, String name, String sortName) {
        this.rowId = rowId;
        this.name = name;
        this.sortName = sortName;
    }

    /**
     * Reads fields in the same order writeToParcel writes them; changing one order without the
     * other mixes up the values.
     */
    private Author(Parcel in) {
        rowId = in.readLong();
        name = in.readString();
        sortName = in.readString();
    }

    /**
     * Passes no database, so the overload opens and closes its own.
     */
    public static Author findOrCreate(String name, String sortName, Context context) {
        return Author.findOrCreate(name, sortName, context, null, null);
    }

    /**
     * Both names must be non-null because they are trimmed first; the trimmed values are what get
     * matched, stored and returned. Returns null if the insert fails.
     */
    public static Author findOrCreate(String name, String sortName, Context context, DialogueDatabase db, SQLiteDatabase sqLiteDatabase) {

        name = name.trim();
        sortName = sortName.trim();

        Boolean closeDatabase = false;

        // A connection is opened here only when the caller gave none, and closeDatabase makes sure
        // only such a connection is closed, on each return path.
        if (db == null || sqLiteDatabase == null) {
            db = new DialogueDatabase(context);
            sqLiteDatabase = db.getWritableDatabase();
            closeDatabase = true;
        }

        Cursor cursor = sqLiteDatabase.rawQuery("SELECT AuthorID FROM Authors WHERE Name = ? AND SortName = ?", new String[]{name, sortName});

        if (cursor.moveToNext()) {

            Author author = new Author(cursor.getLong(0), name, sortName);
            cursor.close();

            if (closeDatabase)
                db.close();

            return author;
        }

        cursor.close();

        ContentValues contentValues = new ContentValues();
        contentValues.put("Name", name);
        contentValues.put("SortName", sortName);
        // SQLite insert reports failure as -1 rather than throwing.
        long id = sqLiteDatabase.insert("Authors", null, contentValues);

        if (id == -1) {

            if (closeDatabase)
                db.close();

            return null;
        }

        if (closeDatabase)
            db.close();

        return new Author(id, name, sortName);
    }

    /**
     * Lets Android rebuild Author objects and arrays from a Parcel.
     */
    public static final Parcelable.Creator<Author> CREATOR = new Parcelable.Creator<Author>() {
        public Author createFromParcel(Parcel in) {
            return new Author(in);
        }

        public Author[] newArray(int size) {
            return new Author[size];
        }

    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(rowId);
        dest.writeString(name);
        dest.writeString(sortName);
    }
}
