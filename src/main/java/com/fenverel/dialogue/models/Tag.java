/*
 * Maps rows of the Tags table to parcelable objects with a row ID and a name, following the same
 * find-then-insert pattern as the section model. findOrCreate trims the name, queries the Tag
 * column and inserts a row only when no match exists. The Parcel methods write and read the row ID
 * before the name.
 */
package com.fenverel.dialogue.models;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import io.requery.android.database.sqlite.SQLiteDatabase;

public class Tag implements Parcelable {

    String name;
    long rowId;

    Tag(long rowId, String name) {
        this.rowId = rowId;
        this.name = name;
    }

    /**
     * The field order must match writeToParcel, which writes the row ID and then the name.
     */
    private Tag(Parcel in) {
        rowId = in.readLong();
        name = in.readString();
    }

    public static Tag findOrCreate(String name, Context context) {
        return findOrCreate(name, context, null, null);
    }

    /**
     * The database pair is used only when both are non-null, and then the caller closes it.
     * Otherwise a DialogueDatabase is opened here and closed on every exit. Returns null for an
     * empty name or a failed insert.
     */
    public static Tag findOrCreate(String name, Context context, DialogueDatabase dialogueDatabase, SQLiteDatabase db) {
        if (name.equals("")) return null;

        name = name.trim();

        boolean closeDbWhenFinished = false;

        if (dialogueDatabase == null || db == null) {
            dialogueDatabase = new DialogueDatabase(context);
            db = dialogueDatabase.getWritableDatabase();
            closeDbWhenFinished = true;
        }

        String[] selectionArgs = { name };
        // The lookup uses the trimmed name, so surrounding spaces never create a second tag.
        Cursor existingTag = db.rawQuery("SELECT TagID FROM Tags WHERE Tag = ?", selectionArgs);
        if (existingTag.moveToNext()) {
            Tag tag = new Tag(existingTag.getLong(0), name);
            existingTag.close();
            if (closeDbWhenFinished) dialogueDatabase.close();

            return tag;
        }
        existingTag.close();

        ContentValues values = new ContentValues();
        values.put("Tag", name);

        long rowId = db.insert("Tags", null, values);

        if (rowId != -1) {
            if (closeDbWhenFinished) dialogueDatabase.close();

            return new Tag(rowId, name);
        }

        if (closeDbWhenFinished) dialogueDatabase.close();

        return null;
    }

    public static final Parcelable.Creator<Tag> CREATOR
            = new Parcelable.Creator<Tag>() {
        public Tag createFromParcel(Parcel in) {
            return new Tag(in);
        }

        public Tag[] newArray(int size) {
            return new Tag[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeLong(rowId);
        parcel.writeString(name);
    }
}
