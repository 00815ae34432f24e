/*
 * Opens settle.db through SQLiteOpenHelper and creates the settlelog table the first time the
 * database file is made.
 */
package com.jaldetor;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class SettleOpenHelper extends SQLiteOpenHelper {

	static final String DB = "settle.db";

	private static final int DB_VERSION = 1;

	// コンストラクタ
	public SettleOpenHelper(Context context) {
		super(context, DB, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// All fields are TEXT not null, and ID is assigned automatically. SQLiteOpenHelper calls
		// onCreate only when the database does not exist yet.
		db.execSQL(
				new StringBuilder().
					append("create table settlelog(").
					append("\tID INTEGER PRIMARY KEY AUTOINCREMENT,").
					append("\tPayload TEXT not null,").
					append("\tProduct TEXT not null,").
					append("\tPurchaseDate TEXT not null,").
					append("\tProductType TEXT not null,").
					append("  ExpireDate TEXT not null").
					append(");").
					toString()
				);
	}

	/**
	 * Leaves the database unchanged, so raising DB_VERSION by itself would not change the table.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		// 省略
	}

}
