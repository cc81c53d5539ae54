package com.fenverel.dialogue.models;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import io.requery.android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

/**
 * Local database row for a language, looked up by its trimmed name.
 */
public class Language implements Parcelable {

	public long rowId;
	public String name;
	
	/**
	 * Package-private so that Issue can build languages from its query rows.
	 */
	Language(long newRowId, String newName) {
		rowId = newRowId;
		name = newName;
	}

	private Language(Parcel in) {
		rowId = in.readLong();
		name = in.readString();
	}

	/**
	 * Tries to find a language in the database matching the given language name and depending on that result
	 * will either create a new language in the database and return the resulting Language
	 * object or just return the Language object from the existing database entry that was found.
	 * 
	 * The return value can be null, which indicates that an error occurred
	 * while attempting to access the database or write to the database.
	 */
	public static Language findOrCreate(String languageName, Context context) {
		return findOrCreate(languageName, context, null, null);
	}
	
	public static Language findOrCreate(String languageName, Context context, DialogueDatabase dialogueDB, SQLiteDatabase db) {

		// A whitespace-only name passes this check and becomes "" after trimming, so it is looked
		// up or stored as an empty name.
		if (languageName == null || languageName.equals("")) {
			return null;
		}
		
		// Get rid of any white spaces before and after the language name
		languageName = languageName.trim();
		
		boolean databaseWasCreatedInFunction = false;
		if (dialogueDB == null || db == null) {
			databaseWasCreatedInFunction = true;
			dialogueDB = new DialogueDatabase(context);
			db = dialogueDB.getWritableDatabase();
		}

		// Check to see if this language already exists in the database
		Cursor cursor = db.rawQuery("SELECT LanguageID FROM Languages WHERE Name = ?",
				new String[] { languageName });
		if(cursor.moveToNext()) {

			Language language = new Language(cursor.getLong(0), languageName);
			cursor.close();

			// Close the database
			if (databaseWasCreatedInFunction) {
				dialogueDB.close();
			}

			return language;
		}
		cursor.close();

		// The language was not found successfully in the database, so create it
		ContentValues values = new ContentValues();
		values.put("Name", languageName);
		long newRowId = db.insert("Languages", null, values);

		if (newRowId != -1) {
			if (databaseWasCreatedInFunction) {
				dialogueDB.close();
			}

			return new Language(newRowId, languageName);
		}
		else {
			// The operation was not successful because the row was not inserted into the database
			if (databaseWasCreatedInFunction) {
				dialogueDB.close();
			}

			return null;
		}
	}
	
	
	/**
	 * Tries to find a language in the database matching the given language name
	 * and returns the resulting Language object.
	 * 
	 * The return value can be null if no language by the given name was found,
	 * or if there was an error connecting to the database.
	 */
	public static Language findWithoutCreate(String languageName, Context context, DialogueDatabase dialogueDB, SQLiteDatabase db) {

		if (languageName == null || languageName.equals("")) {
			return null;
		}
		
		// Get rid of any white spaces before and after the language name
		languageName = languageName.trim();
		
		boolean databaseWasCreatedInFunction = false;
		if (dialogueDB == null || db == null) {
			databaseWasCreatedInFunction = true;
			dialogueDB = new DialogueDatabase(context);
			db = dialogueDB.getReadableDatabase();
		}

		// Check to see if this language already exists in the database
		Cursor cursor = db.rawQuery("SELECT LanguageID FROM Languages WHERE Name = ?",
				new String[] { languageName });
		if(cursor.moveToNext()) {

			Language language = new Language(cursor.getLong(0), languageName);
			cursor.close();

			// Close the database
			if (databaseWasCreatedInFunction) {
				dialogueDB.close();
			}

			return language;
		}
		cursor.close();

		if (databaseWasCreatedInFunction) {
			dialogueDB.close();
		}

		return null;
	}
	
	public static ArrayList<Language> load(Context context) {

		ArrayList<Language> langList = new ArrayList<Language>();

		DialogueDatabase dialogueDB = new DialogueDatabase(context);
		SQLiteDatabase db = dialogueDB.getReadableDatabase();

		// lower() makes the sort ignore case.
		Cursor cursor = db.rawQuery("SELECT LanguageID, Name FROM Languages ORDER BY lower(Name)", null);
		while (cursor.moveToNext()) {

			long rowId = cursor.getLong(0);
			String name = cursor.getString(1);

			Language lang = new Language(rowId, name);
			langList.add(lang);
		}
		cursor.close();
		dialogueDB.close();

		return langList;
	}
	
	/**
	 * Returns null when no language has this id.
	 */
	public static Language loadSingleLanguage(long languageId, Context context) {

		DialogueDatabase dialogueDB = new DialogueDatabase(context);
		SQLiteDatabase db = dialogueDB.getReadableDatabase();

		Cursor cursor = db.rawQuery("SELECT LanguageID, Name FROM Languages WHERE LanguageID = ? ORDER BY lower(Name)", new String[] { String.valueOf(languageId) });

		Language lang = null;
		if (cursor.moveToNext()) {

			long rowId = cursor.getLong(0);
			String name = cursor.getString(1);

			lang = new Language(rowId, name);

		}
		cursor.close();
		dialogueDB.close();

		return lang;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Must stay in the order read by the private constructor.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(rowId);
		dest.writeString(name);
	}
	
	public static final Parcelable.Creator<Language> CREATOR = new Parcelable.Creator<Language>() {
		public Language createFromParcel(Parcel in) {
			return new Language(in);
		}

		public Language[] newArray(int size) {
			return new Language[size];
		}
	};
}
