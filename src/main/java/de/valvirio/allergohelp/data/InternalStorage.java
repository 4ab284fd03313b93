/*
 * Keeps the app's downloaded content in ActiveAndroid tables. Each data type has one Updates row
 * that holds its version. The KnowledgeItem and MyDocItem rows are filled by saveList from JSON
 * arrays, matching the object keys to the models' @Column names.
 */
package de.valvirio.allergohelp.data;

import android.util.Log;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;

import de.valvirio.allergohelp.data.model.KnowledgeItem;
import de.valvirio.allergohelp.data.model.MyDocItem;
import de.valvirio.allergohelp.data.model.Updates;

import java.lang.reflect.Field;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Downloaded content and its versions, stored in the ActiveAndroid models.
 */
public class InternalStorage {

	public static void saveDataVersion(String dataType, String version) {
		// Updates the type's existing row or creates it, so each type keeps a single version row.
		Updates updates = new Select().from(Updates.class).where("data = ?", dataType).executeSingle();
		if (updates == null) {
			updates = new Updates(dataType);
		}
		updates.version = version;
		updates.save();
	}

	/**
	 * Gives "" when no version is stored for the type.
	 */
	public static String getDataVersion(String dataType) {
		Updates updates = new Select().from(Updates.class).where("data = ?", dataType).executeSingle();
		return updates == null || updates.version == null ? "" : updates.version;
	}

	public static void saveKnowledgeList(JSONArray list) {
		saveList(KnowledgeItem.class, list);
	}

	public static List<KnowledgeItem> getKnowledgeList() {
		// Ordered ascending by the sorting column.
		return new Select().from(KnowledgeItem.class).orderBy("sorting").execute();
	}

	public static KnowledgeItem getKnowledgeItem(int uid) {
		// The first row with the given uid.
		return new Select().from(KnowledgeItem.class).where("uid = ?", uid).executeSingle();
	}

	public static void saveMyDocList(JSONArray list) {
		saveList(MyDocItem.class, list);
	}

	public static List<MyDocItem> getMyDocList() {
		return new Select().from(MyDocItem.class).execute();
	}

	/**
	 * Replaces all rows of the model with the array's objects, whose keys are named like the
	 * columns. A missing array leaves the rows as they are.
	 */
	private static void saveList(Class<? extends Model> type, JSONArray list) {
		if (list == null) {
			return;
		}
		// All old rows are removed before the array is read. If a JSON error occurs partway, the
		// table holds only the objects saved before it.
		new Delete().from(type).execute();
		try {
			for (int i = 0; i < list.length(); i++) {
				JSONObject object = list.getJSONObject(i);
				// The model needs a no-argument constructor; without one, the reflective error is
				// logged and nothing more is saved.
				Model item = type.getDeclaredConstructor().newInstance();
				for (Field field : type.getDeclaredFields()) {
					Column column = field.getAnnotation(Column.class);
					if (column != null && object.has(column.name())) {
						// Fields typed int take getInt and every other field takes getString, so
						// {"uid": 7} sets an int uid to 7. Columns missing from the object keep
						// the constructor's values.
						field.set(item, field.getType() == int.class ? object.getInt(column.name()) : object.getString(column.name()));
					}
				}
				item.save();
			}
		} catch (JSONException e) {
			Log.e(InternalStorage.class.getName(), "Error reading list: " + e.getMessage());
		} catch (ReflectiveOperationException e) {
			Log.e(InternalStorage.class.getName(), "Error creating item: " + e.getMessage());
		}
	}
}
