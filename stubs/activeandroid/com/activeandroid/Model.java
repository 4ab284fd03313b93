/*
 * Stand-in for ActiveAndroid's Model (no registry serves ActiveAndroid): a row of the table its
 * subclass names, written and read through its annotated fields.
 */
package com.activeandroid;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.activeandroid.annotation.Column;

import java.lang.reflect.Field;

public abstract class Model {

	private Long mId = null;

	/**
	 * Inserts the row, or updates it when it has an id already.
	 */
	public final Long save() {
		SQLiteDatabase db = ActiveAndroid.getDatabase(getClass());
		ContentValues values = new ContentValues();
		try {
			for (Field field : ActiveAndroid.getColumns(getClass())) {
				Object value = field.get(this);
				String column = field.getAnnotation(Column.class).name();
				if (value == null) {
					values.putNull(column);
				} else if (value instanceof Integer) {
					values.put(column, (Integer) value);
				} else {
					values.put(column, value.toString());
				}
			}
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
		if (mId == null) {
			mId = db.insert(ActiveAndroid.getTableName(getClass()), null, values);
		} else {
			db.update(ActiveAndroid.getTableName(getClass()), values, "Id = ?", new String[] { mId.toString() });
		}
		return mId;
	}

	void loadFromCursor(Cursor cursor) throws IllegalAccessException {
		mId = cursor.getLong(cursor.getColumnIndex("Id"));
		for (Field field : ActiveAndroid.getColumns(getClass())) {
			int index = cursor.getColumnIndex(field.getAnnotation(Column.class).name());
			// Only int fields are read as numbers here; any other field is set from getString, so
			// a long or boolean field fails, unlike ActiveAndroid, which reads each supported
			// type.
			if (field.getType() == int.class) {
				field.set(this, cursor.getInt(index));
			} else {
				field.set(this, cursor.getString(index));
			}
		}
	}
}
