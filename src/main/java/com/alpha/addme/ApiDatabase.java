/*
 * Keeps a local SQLite copy of users and their accounts in two tables, user and accounts, and maps
 * rows to and from UserInfo and Account objects. Every helper opens the database, runs one insert,
 * query, update or delete, and closes it again before returning, so no connection is held between
 * calls. Accounts link to users through the user_id column, which getAccountsByUser filters on.
 * The schema is created on first open and rebuilt empty whenever the version passed to the
 * superclass rises.
 */
package com.alpha.addme;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;

public class ApiDatabase extends SQLiteOpenHelper {

	private static final String TAG = "ApiDatabase";

	public ApiDatabase(Context context) {
		// Database file "android_api" at version 1; raising this number makes the helper call
		// onUpgrade, which discards all stored rows.
		super(context, "android_api", null, 1);
	}

	/**
	 * Insert new account record to sqlite.
	 */
	public long insertAccount(Account a) {
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();

		values.put("id", a.getId());
		values.put("acc_id", a.getAccountId());
		values.put("acc_name", a.getName());
		values.put("acc_status", a.getStatus());
		values.put("user_id", a.getOwnerId());

		// insert returns the new row id, or -1 if the row is rejected, for example when an account
		// with the same id already exists, since id is the primary key.
		long id = db.insert("accounts", null, values);
		db.close();         
		Log.d(TAG, "New user inserted into sqlite: " + id);
		return id;
	}

	/**
	 * Returns all users in list which is retrieved from the DB.
	 */
	ArrayList<UserInfo> getAllUsers() {
		ArrayList<UserInfo> usersList = new ArrayList<UserInfo>();
		// Only uid, name, status, country and gender are copied into each UserInfo; rows come back
		// ordered by id, and an empty table yields an empty list.
		String selectQuery = "SELECT  * FROM user ORDER BY  id";
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, null);

		// looping through all rows and adding to list
		while (cursor.moveToNext()) {
			UserInfo user = new UserInfo();
			user.setUid(cursor.getString(cursor.getColumnIndex("uid")));
			user.setName(cursor.getString(cursor.getColumnIndex("name")));
			user.setStatus(cursor.getString(cursor.getColumnIndex("status")));
			user.setCountry(cursor.getString(cursor.getColumnIndex("country")));
			user.setGender(cursor.getString(cursor.getColumnIndex("gender")));

			// Adding user to list
			usersList.add(user);
			Log.i(TAG, user.toString());
		}
		cursor.close();
		db.close();
		
		return usersList;
	}

	/**
	 * Returns accounts by specified user.
	 */
	ArrayList<Account> getAccountsByUser(String userId) {

		ArrayList<Account> list = new ArrayList<Account>();

		String selectQuery = "SELECT  * FROM accounts WHERE user_id = ?";
		SQLiteDatabase db = this.getReadableDatabase();
		// The bound value has no type of its own, so SQLite compares it numerically against the
		// INTEGER user_id column, and "7" matches a stored 7.
		Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(userId)});

		// looping through all rows and adding to list
		while (cursor.moveToNext()) {
			Account acc = new Account();
			acc.setId(cursor.getString(cursor.getColumnIndex("id")));
			acc.setAccountId(cursor.getString(cursor.getColumnIndex("acc_id")));
			acc.setName(cursor.getString(cursor.getColumnIndex("acc_name")));
			// acc_status is the only column read as a number; the others, including the integer id
			// and user_id, come back as their text form.
			acc.setStatus(cursor.getInt(cursor.getColumnIndex("acc_status")));
			acc.setOwnerId(cursor.getString(cursor.getColumnIndex("user_id")));

			// Adding account to list
			list.add(acc);
			Log.i(TAG, acc.toString());
		}
		cursor.close();
		db.close();

		return list;
	}

	/**
	 * Storing user details in database
	 * */
	public void insertUser(UserInfo userInfo, int id) {
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		// uid is the primary key, so a second insert with the same uid is rejected and the
		// existing row stays as it was; email is never written, and its UNIQUE constraint allows
		// many null values.
		values.put("id", id);
		values.put("uid", userInfo.getUid());
		values.put("name", userInfo.getName());
		values.put("status", userInfo.getStatus());
		values.put("country", userInfo.getCountry());
		values.put("gender", userInfo.getGender());

		db.insert("user", null, values);
		db.close();         
		Log.d(TAG, "New user inserted into sqlite: " + id);
	}

	/**
	 * Modify an account in DB.
	 */
	public long updateAccount(Account account)
	{
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();

		values.put("id", account.getId());
		values.put("acc_id", account.getAccountId());
		values.put("acc_name", account.getName());
		values.put("acc_status", account.getStatus());
		values.put("user_id", account.getOwnerId());

		// Matches on id only and rewrites every column, including id itself; the result is the
		// number of rows changed, 0 when no account has that id.
		long row = db.update("accounts", values, "id=?",
				new String[] {account.getId()});
		db.close();
		Log.d(TAG, "Account updated in sqlite: " + row);
		return row;
	}

	/**
	 * Fetching user data from DB.
	 */
	public UserInfo getUser(String userId) {
		UserInfo userInfo = null;
		String selectQuery = "SELECT  * FROM user WHERE uid = ?";

		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(userId)});
		
		// reading the first matching row, if any
		if (cursor.moveToNext()) {
			UserInfo user = new UserInfo();
			user.setUid(cursor.getString(cursor.getColumnIndex("uid")));
			user.setName(cursor.getString(cursor.getColumnIndex("name")));
			user.setStatus(cursor.getString(cursor.getColumnIndex("status")));
			user.setCountry(cursor.getString(cursor.getColumnIndex("country")));
			user.setGender(cursor.getString(cursor.getColumnIndex("gender")));

			userInfo = user;
			Log.i(TAG, user.toString());
		}
		cursor.close();
		db.close();

		return userInfo;
	}

	/**
	 * Delete all accounts in DB.
	 */
	public void clearAccounts() {
		SQLiteDatabase db = this.getWritableDatabase();
		db.delete("accounts", null, null);
		db.close();
	}

	/**
	 * Delete all users in DB.
	 */
	public void clearUsers() {
		SQLiteDatabase db = this.getWritableDatabase();
		db.delete("user", null, null);
		db.close();
	}

	/**
	 * Delete a specific account.
	 */
	public void deleteAccount(Account account) {
		SQLiteDatabase db = this.getWritableDatabase();
		db.delete("accounts", "id=?", new String[]{account.getId()});
		db.close();
	}

	/**
	 * Delete all accounts and users.
	 * */
	public void clearAll() {
		// Accounts are deleted before users, as two separate statements on one connection rather
		// than one transaction.
		SQLiteDatabase db = this.getWritableDatabase();
		db.delete("accounts", null, null);
		db.delete("user", null, null);
		db.close();

		Log.d(TAG, "Deleted all user info from sqlite");
	}

	/**
	 * Runs only when the database file does not yet exist, on the first getReadableDatabase or
	 * getWritableDatabase call.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {

		// uid is declared INTEGER PRIMARY KEY, which makes it the rowid, so each stored uid must
		// be a whole number or the insert fails.
		String CREATE_USER_TABLE = "CREATE TABLE user(id INTEGER,name TEXT," + "email TEXT UNIQUE,uid INTEGER PRIMARY KEY,country TEXT,gender TEXT,status TEXT)";
		db.execSQL(CREATE_USER_TABLE);

		String CREATE_ACCOUNTS_TABLE = "CREATE TABLE accounts(id INTEGER PRIMARY KEY,acc_id TEXT,acc_name TEXT,user_id INTEGER,acc_status INTEGER)";
		db.execSQL(CREATE_ACCOUNTS_TABLE);

		Log.d(TAG, "Database tables created");
	}
	
	// Upgrading database
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Drops both tables whatever oldVersion and newVersion are, then recreates them empty, so
		// every upgrade loses the stored users and accounts.
		db.execSQL("DROP TABLE IF EXISTS user");
		db.execSQL("DROP TABLE IF EXISTS accounts");

		onCreate(db);
	}
}
