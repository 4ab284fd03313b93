/*
 * Stand-in for ActiveAndroid's From (no registry serves ActiveAndroid): the table, the condition
 * with its arguments and the order of a Select or Delete.
 */
package com.activeandroid.query;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;

import java.util.ArrayList;
import java.util.List;

public final class From {

	private final Class<? extends Model> table;
	private final boolean delete;
	private String where;
	private String[] arguments;
	private String orderBy;

	From(Class<? extends Model> table, boolean delete) {
		this.table = table;
		this.delete = delete;
	}

	public From where(String clause, Object... args) {
		where = clause;
		arguments = new String[args.length];
		for (int i = 0; i < args.length; i++) {
			arguments[i] = String.valueOf(args[i]);
		}
		return this;
	}

	public From orderBy(String orderBy) {
		this.orderBy = orderBy;
		return this;
	}

	@SuppressWarnings("unchecked")
	public <T extends Model> List<T> execute() {
		List<T> rows = new ArrayList<T>();
		// A Delete returns an empty list in this stub, unlike ActiveAndroid, which returns null.
		if (delete) {
			ActiveAndroid.delete(table, where, arguments);
		} else {
			rows = (List<T>) ActiveAndroid.select(table, where, arguments, orderBy, null);
		}
		return rows;
	}

	@SuppressWarnings("unchecked")
	public <T extends Model> T executeSingle() {
		List<? extends Model> rows = ActiveAndroid.select(table, where, arguments, orderBy, "1");
		return rows.isEmpty() ? null : (T) rows.get(0);
	}
}
