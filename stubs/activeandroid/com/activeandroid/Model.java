/*
 * Stand-in for ActiveAndroid's Model (no registry serves ActiveAndroid): a row of the table its
 * subclass names, written and removed through its annotated fields.
 */
package com.activeandroid;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.activeandroid.annotation.Column;

import java.lang.reflect.Field;

public abstract class Model {

	private Long mId = null;

	public final Long getId() {
		return mId;
	}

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
				} else if (value instanceof Boolean) {
					values.put(column, ((Boolean) value) ? 1 : 0);
				} else if (value instanceof Number) {
					values.put(column, ((Number) value).longValue());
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

	public final void delete() {
		ActiveAndroid.getDatabase(getClass()).delete(ActiveAndroid.getTableName(getClass()), "Id = ?",
				new String[] { String.valueOf(mId) });
		mId = null;
	}

	void loadFromCursor(Cursor cursor) throws IllegalAccessException {
		mId = cursor.getLong(cursor.getColumnIndex("Id"));
		for (Field field : ActiveAndroid.getColumns(getClass())) {
			int index = cursor.getColumnIndex(field.getAnnotation(Column.class).name());
			Class<?> t = field.getType();
			if (cursor.isNull(index)) {
				continue;
			} else if (t == int.class || t == Integer.class) {
				field.set(this, cursor.getInt(index));
			} else if (t == long.class || t == Long.class) {
				field.set(this, cursor.getLong(index));
			} else if (t == boolean.class) {
				field.set(this, cursor.getInt(index) != 0);
			} else {
				field.set(this, cursor.getString(index));
			}
		}
	}
}
