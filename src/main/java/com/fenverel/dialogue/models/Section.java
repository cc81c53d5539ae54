/*
 * Maps rows of the Sections table to parcelable objects that hold a row ID and a name.
 * findOrCreate trims a name, looks it up and inserts it when it is absent. It works either on a
 * database the caller already has open or on one it opens and closes itself. loadSections lists
 * the sections that have articles in the current language. The Parcel methods let instances move
 * between Android components, writing and reading the row ID before the name.
 */
package com.fenverel.dialogue.models;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.fenverel.dialogue.helpers.DialogueUtils;

import io.requery.android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public class Section implements Parcelable {

    public String name;
    public long rowId;

    /**
     * Package-private, so callers outside this package get instances from findOrCreate,
     * loadSections or CREATOR, each carrying a row ID the database already assigned.
     */
    Section(long rowId, String name) {
        this.rowId = rowId;
        this.name = name;
    }

    /**
     * Reads the fields in the same order writeToParcel writes them, row ID first and then name, so
     * the two must change together.
     */
    private Section(Parcel in) {
        rowId = in.readLong();
        name = in.readString();
    }

    public static Section findOrCreate(String name, Context context) {
        return findOrCreate(name, context, null, null);
    }

    /**
     * The connection pair is used only when both are non-null, and the caller then keeps ownership
     * and nothing is closed here. If either is null, a fresh DialogueDatabase is opened and closed
     * before every return. Returns null for a null or empty name and when the insert fails.
     */
    public static Section findOrCreate(String name, Context context, DialogueDatabase dialogueDatabase, SQLiteDatabase db) {
        if (name == null || name.equals(""))
            return null;
        name = name.trim();

        boolean closeDbWhenFinished = false;

        if (dialogueDatabase == null || db == null) {
            dialogueDatabase = new DialogueDatabase(context);
            db = dialogueDatabase.getWritableDatabase();
            closeDbWhenFinished = true;
        }

        String[] selectionArgs = { name };
        // The lookup matches the name exactly, so a name that differs only in case gets its own
        // row.
        Cursor existingSection = db.rawQuery("SELECT SectionID FROM Sections WHERE Name = ?", selectionArgs);
        if (existingSection.moveToNext()) {
            Section section = new Section(existingSection.getLong(0), name);

            existingSection.close();
            if (closeDbWhenFinished) dialogueDatabase.close();

            return section;
        }
        existingSection.close();

        ContentValues values = new ContentValues();
        values.put("Name", name);

        // insert returns -1 on failure, and in that case no Section is built.
        long rowId = db.insert("Sections", null, values);

        if (rowId != -1) {
            if (closeDbWhenFinished) dialogueDatabase.close();

            return new Section(rowId, name);
        }

        if (closeDbWhenFinished) dialogueDatabase.close();

        return null;
    }

    public static List<Section> loadSections(Context context) {
        ArrayList<Section> sections = new ArrayList<>();

        DialogueDatabase dialogueDatabase = new DialogueDatabase(context);
        SQLiteDatabase db = dialogueDatabase.getReadableDatabase();

        // DISTINCT collapses the join so a section with several articles appears once. Rows whose
        // name is the text 'null' are left out, and lower(Name) sorts without regard to case, e.g.
        // 'arts' before 'Books'.
        String query = " SELECT DISTINCT s.SectionID, s.Name " +
                " FROM Sections s JOIN Articles a ON a.SectionID = s.SectionID " +
                " WHERE a.LanguageID = " + Long.toString(DialogueUtils.getCurrentLanguageId(context)) +
                "  AND s.Name <> 'null' " +
                " ORDER BY lower(Name)";

        Cursor c = db.rawQuery(query, null);

        while(c.moveToNext()) {
            long rowId = c.getLong(0);
            String name = c.getString(1);

            sections.add(new Section(rowId, name));
        }

        c.close();
        dialogueDatabase.close();

        return sections;
    }

    public static final Parcelable.Creator<Section> CREATOR
            = new Parcelable.Creator<Section>() {
        public Section createFromParcel(Parcel in) {
            return new Section(in);
        }

        public Section[] newArray(int size) {
            return new Section[size];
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
