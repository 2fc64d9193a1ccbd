/*
 * Stores the signed-in user's session, profile, search filters and chat state in the private
 * preferences file "AddMeLogin". One editor is created in the constructor and shared by every
 * setter; each setter puts its values and calls commit, which writes them before returning.
 * Getters read straight from prefs and fall back to fixed defaults when a key was never written.
 * The password is kept only as a salted PBKDF2 string, and logging out deletes it.
 */
package com.alpha.addme;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Log;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

public class LoginPrefs {

	private static String TAG = "LoginPrefs";
	int mode = Context.MODE_PRIVATE;
	Context context;
	SharedPreferences prefs;
	SharedPreferences.Editor editor;

	public LoginPrefs(Context context) {
		this.context = context;
		prefs = this.context.getSharedPreferences("AddMeLogin", mode);
		
		editor = prefs.edit();
	}
	
	public SharedPreferences getPrefs() {
		return prefs;
	}

	public void setStatusMessage(String status) {
		editor.putString("status_message", status);
		editor.commit();
	}
	
	/**
	 * Save user types in prefs. The password is kept only as a salted hash.
	 * @param name
	 * @param email
	 * @param password
	 */
	public void saveCredentials(String name, String email, String password) {
	
		editor.putString("name", name);
		editor.putString("email", email);
		// A new random salt is drawn on each call, so saving the same password twice stores two
		// different strings; a null password throws a NullPointerException.
		editor.putString("pw", hashPassword(password));

		editor.commit();
		Log.d(TAG, "User Acc created");
	}

	/**
	 * PBKDF2 with a random salt, as "salt:hash" in Base64.
	 */
	private static String hashPassword(String password) {
		try {
			byte[] salt = new byte[16];
			new SecureRandom().nextBytes(salt);
			// 10,000 iterations and a 256-bit key give a 32-byte hash; with the 16-byte salt the
			// stored value is 24 Base64 characters, a colon, then 44 more, 69 in all.
			byte[] hash = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
					.generateSecret(new PBEKeySpec(password.toCharArray(), salt, 10000, 256)).getEncoded();
			return Base64.encodeToString(salt, Base64.NO_WRAP) + ":" + Base64.encodeToString(hash, Base64.NO_WRAP);
		} catch (GeneralSecurityException e) {
			// Any security exception from key derivation is rethrown unchecked, so callers need no
			// try block.
			throw new IllegalStateException(e);
		}
	}
	
	/**
	 * Overwrites the name and email set by saveCredentials but leaves pw untouched.
	 */
	public void saveProfile(String id, String name, String email, String key, String status, String country, String gender, String age, String status_message) {
		
		editor.putString("id", id);
		editor.putString("name", name);
		editor.putString("email", email);
		editor.putString("key", key);
		editor.putString("status", status);
		editor.putString("country", country);
		editor.putString("gender", gender);
		editor.putString("age", age);
		editor.putString("status_message", status_message);

		
		editor.commit();
		Log.d(TAG, "Profile saved");
	}
	
	public void saveFilters(String filterGender, boolean havePic, boolean haveAcc, String filterCode) {

		editor.putString("filterGender", filterGender);
		editor.putBoolean("havePic", havePic);
		editor.putBoolean("haveAcc", haveAcc);
		
		// A null country code removes the key, so getFilterCtry then returns null rather than an
		// earlier code.
		if (filterCode != null)
			editor.putString("filterCtry", filterCode);
		else
			editor.remove("filterCtry");

		editor.commit();
	}

	/**
	 * Toggle value of isLoggedIn and save in sharedpref.
	 * @param isLoggedIn
	 */
	public void setLoggedIn(boolean isLoggedIn) {
		editor.putBoolean("isLoggedIn", isLoggedIn);
		
		// Logging out removes the stored password hash in the same commit; logging in keeps
		// whatever is stored.
		if (!isLoggedIn)
			editor.remove("pw");

		editor.commit();
		Log.d(TAG, "User login session modified!");
	}
	
	public String getUserId() {
		return prefs.getString("id", "-1");
	}

	public void setGender(String gender) {

		editor.putString("gender", gender);

		editor.commit();
	}

	public void setShownProfile(boolean status) {
		editor.putBoolean("shown_profile", status);

		editor.commit();
	}

	public String getName() {
		return prefs.getString("name", "Unknown");
	}
	
	public void saveChat(String chat) {
		editor.putString("chat", chat);
		editor.commit();
		Log.d(TAG, "Chat saved");
	}
	
	void setUnreadPchat(boolean status) {
		editor.putBoolean("unreadpchat", status);

		editor.commit();
	}

	public String getStatusMessage() {
		return prefs.getString("status_message", "Status not set");
	}
	
	public void savePchat(String pchat) {
		editor.putString("pchat", pchat);
		
		editor.commit();
		Log.d(TAG, "pChat saved");
	}
	
	public String getGender() {
		return prefs.getString("gender", "M");
	}

	/**
	 * Only ever sets the unread flag, never clears it: if the flag is already true or date is
	 * null, nothing happens. Otherwise date is compared with the saved pmDate, "dummy" if none;
	 * saved "a" and date "b" set the flag, equal dates leave it false.
	 */
	void checkPmDate(String date) {
		if ((date != null) && !isUnreadPchat()){

			setUnreadPchat(
					!date.equals(
							prefs.getString("pmDate", "dummy")
							)
					);
		}
	}

	/**
	 * Leaves the unread flag as it is, so a later checkPmDate with this same date does not raise
	 * it.
	 */
	public void savePmDate(String date) {
		editor.putString("pmDate", date);

		editor.commit();
		Log.d(TAG, "Date saved " + date);
	}

	public boolean isShownProfile() {
		return prefs.getBoolean("shown_profile", false);
	}
	
	public String getKey() {
		return prefs.getString("key", "affdas");
	}

	boolean isUnreadPchat() {
		return prefs.getBoolean("unreadpchat", false);
	}
	
	/**
	 * Both the picture and account filters count as on until saveFilters stores a value.
	 */
	boolean hasAcc() {
		return prefs.getBoolean("haveAcc", true);
	}
	
	boolean hasPic() {
		return prefs.getBoolean("havePic", true);
	}
	
	String getFilterGender() {
		return prefs.getString("filterGender", null);
	}
	
	String getFilterCtry() {
		return prefs.getString("filterCtry", null);
	}
	
	String getChat() {
		return prefs.getString("chat", null);
	}
	
	String getPchat() {
		return prefs.getString("pchat", null);
	}

	/**
	 * Return if user is logged in or out.
	 */
	public boolean isLoggedIn() {
		return prefs.getBoolean("isLoggedIn", false);
	}
}
