/*
 * Stores push messages in one SQLite table. Callers must call open() before checkExist or insert,
 * since both use the db field that open sets, and close() when they are done.
 */
package com.peldelia.emp.client.core.component.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 推送消息库：一张表 msg，按消息id和token判重
 */
public class DBAdapter {

	public static final String DB_NAME = "emp_msg.db";
	public static final String TABLE = "msg";

	private final Helper helper;
	/**
	 * Null until open(); checkExist and insert throw NullPointerException before it.
	 */
	private SQLiteDatabase db;

	public DBAdapter(Context context) {
		helper = new Helper(context.getApplicationContext());
	}

	public void open() {
		db = helper.getWritableDatabase();
	}

	public boolean checkExist(MsgInfo msg) {
		// A message counts as present only when both msgId and tokenId match; the same msgId under
		// another token is new.
		Cursor cursor = db.rawQuery("select 1 from " + TABLE + " where msgId = ? and tokenId = ?",
				new String[] { msg.getMsgId(), msg.getTokenId() });
		try {
			// True when any row matched; the cursor closes either way.
			return cursor.moveToFirst();
		} finally {
			cursor.close();
		}
	}

	public long insert(MsgInfo msg) {
		ContentValues values = new ContentValues();
		values.put("alert", msg.getAlertMsg());
		values.put("body", msg.getMsg());
		values.put("msgId", msg.getMsgId());
		values.put("rcvTime", msg.getRcvTime());
		values.put("type", msg.getType());
		values.put("tokenId", msg.getTokenId());
		// Returns the new row id, or -1 on failure. No duplicate check happens here, so callers
		// run checkExist first.
		return db.insert(TABLE, null, values);
	}

	public void close() {
		helper.close();
	}

	private static class Helper extends SQLiteOpenHelper {

		Helper(Context context) {
			super(context, DB_NAME, null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// All columns are text, rcvTime included; _id autoincrements.
			db.execSQL("create table " + TABLE + " (_id integer primary key autoincrement, alert text, body text,"
					+ " msgId text, rcvTime text, type text, tokenId text)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}
}
