/*
 * Keeps the SQLite schema of the single chatlog table, which stores chat messages with their
 * server ID, status, deletion flag and attachment fields. A new database gets every column at once
 * from onCreate. An older one is brought forward by onUpgrade, which reads the current column
 * names through getColumns and adds only those still missing.
 */
package com.jaldetor;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.jaldetor.util.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class chatOpenHelper extends SQLiteOpenHelper {

	/**
	 * Raising this makes onUpgrade run on existing databases, so the onCreate schema and the
	 * newest upgrade branch must both match it.
	 */
	private static final int DB_VERSION = 4;

	/**
	 * The version argument is ignored: the helper always opens at DB_VERSION and passes a null
	 * cursor factory.
	 */
	public chatOpenHelper(Context context, String name, int version) {
		super(context, name, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {

		// Builds the full version-4 layout directly, so a new install needs no upgrade step.
		db.execSQL("create table chatlog(" +
				"\tUserID INTEGER not null," +
				"\tTargetUserID INTEGER not null," +
				"\tDeviceChatID INTEGER PRIMARY KEY AUTOINCREMENT," +
				"\tServerChatID INTEGER not null default 0," +
				"\tMsg TEXT not null," +
				"\tDate TEXT not null," +
				"\tStatus INTEGER not null default 0," +
				"\tDel INTEGER not null default 0," +
				"\tAlbumID INTEGER not null default 0," +
				"\tThumbnailFileName TEXT not null default ''," +
				"\tIsShowThumbnail INTEGER not null default 0," +
				"\tLocalFilePath TEXT not null default ''," +
				"\tMovieID INTEGER not null default 0," +
				"\tFileType INTEGER not null default 0," +
				"\tIsNotBlurredThumbnail INTEGER not null default 0," +
				"\tIsConsumeViewPoint INTEGER not null default 0," +
				"\tIsUploadingMovie INTEGER not null default 0" +
				");");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Each branch runs for every older version, so an update that skips versions gets every column.
		if (oldVersion < 4 && newVersion >= 4) {
			// Any failure in this block is swallowed and skips the ALTERs after it, including a
			// missing chatlog table that makes getColumns throw.
			try {
				// Column names are read before any ALTER so that a column already present is
				// skipped, since adding it again fails with a duplicate-column error. When columns
				// is null, every ALTER is attempted.
				List<String> columns = getColumns(db, "chatlog");
				if(columns == null || columns.indexOf("MovieID") == -1) {
					// SQLite accepts a NOT NULL column in ALTER TABLE ADD only when it has a
					// non-null default, so each added column carries one and existing rows get 0
					// or ''.
					db.execSQL("alter table chatlog add MovieID INTEGER not null default 0");
					Logger.d("chatOpenHelper", "add MovieID to chatlog");
				}
				if(columns == null || columns.indexOf("FileType") == -1) {
					db.execSQL("alter table chatlog add FileType INTEGER not null default 0");
					Logger.d("chatOpenHelper", "add FileType to chatlog");
				}

				if(columns == null || columns.indexOf("IsNotBlurredThumbnail") == -1) {
					db.execSQL("alter table chatlog add IsNotBlurredThumbnail INTEGER not null default 0");
					Logger.d("chatOpenHelper", "add IsNotBlurredThumbnail to chatlog");
				}
				if(columns == null || columns.indexOf("IsConsumeViewPoint") == -1) {
					db.execSQL("alter table chatlog add IsConsumeViewPoint INTEGER not null default 0");
					Logger.d("chatOpenHelper", "add IsConsumeViewPoint to chatlog");
				}

				if(columns == null || columns.indexOf("IsUploadingMovie") == -1) {
					db.execSQL("alter table chatlog add IsUploadingMovie INTEGER not null default 0");
					Logger.d("chatOpenHelper", "add IsUploadingMovie to chatlog");
				}

			}catch(Exception e) {}
		}
		if (oldVersion < 3 && newVersion >= 3) {
			try {
				// Read again because the version-4 block may have changed the table. That block
				// runs first, so an upgrade from version 1 appends MovieID through
				// IsUploadingMovie before AlbumID and Del, and the column order then differs from
				// onCreate.
				List<String> columns = getColumns(db, "chatlog");
				if(columns == null || columns.indexOf("AlbumID") == -1) {
					db.execSQL("alter table chatlog add AlbumID INTEGER not null default 0");
					Logger.d("chatOpenHelper", "add AlbumID to chatlog");
				}
				if(columns == null || columns.indexOf("ThumbnailFileName") == -1) {
					db.execSQL("alter table chatlog add ThumbnailFileName TEXT not null default ''");
					Logger.d("chatOpenHelper", "add ThumbnailFileName to chatlog");
				}
				if(columns == null || columns.indexOf("IsShowThumbnail") == -1) {
					db.execSQL("alter table chatlog add IsShowThumbnail INTEGER not null default 0");
					Logger.d("chatOpenHelper", "add IsShowThumbnail to chatlog");
				}
				if(columns == null || columns.indexOf("LocalFilePath") == -1) {
					db.execSQL("alter table chatlog add LocalFilePath TEXT not null default ''");
					Logger.d("chatOpenHelper", "add LocalFilePath to chatlog");
				}

			}catch(Exception e) {}
		}
		if (oldVersion < 2 && newVersion >= 2) {
			try {
				List<String> columns = getColumns(db, "chatlog");
				if(columns == null || columns.indexOf("Del") == -1) {
					db.execSQL("alter table chatlog add Del INTEGER not null default 0");
					Logger.d("chatOpenHelper", "add del to chatlog");
				}
			}catch(Exception e) {}
		}
	}

	private static List<String> getColumns(SQLiteDatabase db, String tableName) {
		List<String> ar = null;
		Cursor c = null;
		try {
			// Column names come from the statement itself, so they are returned even when the
			// table has no rows. The table name is concatenated into the SQL, not bound.
			c = db.rawQuery("SELECT * FROM " + tableName + " LIMIT 1", null);
			if (c != null) {
				ar = new ArrayList<String>(Arrays.asList(c.getColumnNames()));
			}
		} finally {
			if (c != null)
				c.close();
		}

		// Null only when rawQuery returns no cursor; a query error is thrown to the caller
		// instead.
		return ar;
	}	
}
