/*
 * Stand-in for ActiveAndroid (no registry serves it): opens the SQLite database named by the
 * manifest meta-data AA_DB_NAME and creates each model's table from its annotations on first use.
 */
package com.activeandroid;

import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class ActiveAndroid {

	private static SQLiteOpenHelper helper;
	private static final Set<Class<?>> createdTables = new HashSet<Class<?>>();

	private ActiveAndroid() {
	}

	public static synchronized void initialize(Context context) {
		String name = "Application.db";
		try {
			android.os.Bundle metaData = context.getPackageManager().getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA).metaData;
			if (metaData != null && metaData.getString("AA_DB_NAME") != null) {
				name = metaData.getString("AA_DB_NAME");
			}
		} catch (PackageManager.NameNotFoundException e) {
		}
		// Schema version is fixed at 1 and onCreate and onUpgrade do nothing in this stub, unlike
		// ActiveAndroid, which reads AA_DB_VERSION and runs migration scripts on upgrade.
		helper = new SQLiteOpenHelper(context, name, null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		createdTables.clear();
	}

	static synchronized SQLiteDatabase getDatabase(Class<? extends Model> type) {
		SQLiteDatabase db = helper.getWritableDatabase();
		if (createdTables.add(type)) {
			StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS " + getTableName(type)
					+ " (Id INTEGER PRIMARY KEY AUTOINCREMENT");
			for (Field field : getColumns(type)) {
				// Only int fields get INTEGER here and all other types become TEXT, unlike
				// ActiveAndroid, which also maps long and boolean to INTEGER and float and double
				// to REAL.
				sql.append(", ").append(field.getAnnotation(Column.class).name()).append(field.getType() == int.class ? " INTEGER" : " TEXT");
			}
			db.execSQL(sql.append(")").toString());
		}
		return db;
	}

	public static List<Model> select(Class<? extends Model> type, String where, String[] arguments, String orderBy,
			String limit) {
		List<Model> rows = new ArrayList<Model>();
		Cursor cursor = getDatabase(type).query(getTableName(type), null, where, arguments, null, null, orderBy, limit);
		try {
			while (cursor.moveToNext()) {
				Model row = type.getDeclaredConstructor().newInstance();
				row.loadFromCursor(cursor);
				rows.add(row);
			}
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		} finally {
			cursor.close();
		}
		return rows;
	}

	public static void delete(Class<? extends Model> type, String where, String[] arguments) {
		getDatabase(type).delete(getTableName(type), where, arguments);
	}

	static String getTableName(Class<?> type) {
		return type.getAnnotation(Table.class).name();
	}

	static List<Field> getColumns(Class<?> type) {
		List<Field> columns = new ArrayList<Field>();
		for (Field field : type.getDeclaredFields()) {
			if (field.isAnnotationPresent(Column.class)) {
				field.setAccessible(true);
				columns.add(field);
			}
		}
		return columns;
	}
}
