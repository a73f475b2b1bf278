/*
 * Stores app settings either in one shared-preferences store or, for the MultiProcess variants, as
 * one file per key in the app's files directory. Keys and values pass through encrypt on the way
 * in and decrypt on the way out. It is a lazily created singleton whose init must run before any
 * other call, because every method reads the stored context or directory. In shared preferences,
 * string and JSON values are encrypted, while int, boolean and string-set values have only their
 * key encrypted. Every shared-preferences write goes through commit, which picks a blocking or a
 * background save from the current mode.
 */
package com.dordezo.androidkeepsolidcommon.commonsdk.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.dordezo.androidkeepsolidcommon.commonsdk.utils.encryption.EncryptionManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class KSPreferencesManager {

  private static final String LOG_TAG = KSPreferencesManager.class.getSimpleName();

  private static final String SHARED_PREFERENSES_NAME = "sdkinfo";

  public static final String SALT = "SDK_SALT";

  /**
   * Set only by init; any read or write before init fails on this null field.
   */
  private Context context;

  private static KSPreferencesManager instance;

  /**
   * While this is null, encrypt and decrypt return their input unchanged, so keys and values are
   * stored as given.
   */
  private EncryptionManager encryptionManager;

  /**
   * Chooses how commit saves edits; SYNC, the default, waits for the write to finish.
   */
  private MODE mode = MODE.SYNC;

  /**
   * Folder that holds one file per multi-process key, taken from the context in init.
   */
  private String multiProcessOptionsDirectory;

  private enum MODE {SYNC, ASYNC}

  private KSPreferencesManager() {
  }

  public void init(Context context) {
    this.context = context;
    multiProcessOptionsDirectory = context.getFilesDir().getAbsolutePath();
  }

  /**
   * Synchronized so that two threads calling this at the same moment cannot create two instances.
   */
  public static synchronized KSPreferencesManager getInstance() {
    if (instance == null) {
      instance = new KSPreferencesManager();
    }

    return instance;
  }

  /**
   * The log line shows the plain key and value, because it runs before both are encrypted.
   */
  public void savePreference(String key, String data) {
    Log.v(LOG_TAG, "savePreference " + key + " = " + data);

    key = encrypt(key);
    data = encrypt(data);

    Context ctx = context.getApplicationContext();
    SharedPreferences pref = ctx.getSharedPreferences(SHARED_PREFERENSES_NAME,
        Context.MODE_MULTI_PROCESS);
    SharedPreferences.Editor editor = pref.edit();
    editor.putString(key, data);
    commit(editor);
  }

  /**
   * Only the key is encrypted; the int is stored as is.
   */
  public void saveIntPreference(String key, int data) {
    Log.v(LOG_TAG, "saveIntPreference " + key + " = " + data);

    key = encrypt(key);

    Context ctx = context.getApplicationContext();
    SharedPreferences pref = ctx.getSharedPreferences(SHARED_PREFERENSES_NAME,
        Context.MODE_MULTI_PROCESS);
    SharedPreferences.Editor editor = pref.edit();
    editor.putInt(key, data);
    commit(editor);
  }

  public void saveBooleanPreference(String key, boolean data) {
    Log.v(LOG_TAG, "savePreference " + key + " = " + data);

    key = encrypt(key);

    Context ctx = context.getApplicationContext();
    SharedPreferences pref = ctx.getSharedPreferences(SHARED_PREFERENSES_NAME,
        Context.MODE_MULTI_PROCESS);
    SharedPreferences.Editor editor = pref.edit();
    editor.putBoolean(key, data);
    commit(editor);
  }

  /**
   * Only the key is encrypted; the set's strings are stored as is.
   */
  public void saveStringSetPreference(String key, Set<String> data) {
    Log.v(LOG_TAG, "savePreference " + key + " = " + data.toString());

    key = encrypt(key);

    Context ctx = context.getApplicationContext();
    SharedPreferences pref = ctx.getSharedPreferences(SHARED_PREFERENSES_NAME,
        Context.MODE_MULTI_PROCESS);
    SharedPreferences.Editor editor = pref.edit();
    editor.putStringSet(key, data);
    commit(editor);
  }

  /**
   * The object is serialized to text and encrypted as one string, which is the form
   * getJSONPreference parses back.
   */
  public void saveJSONPreference(String key, JSONObject data) {
    Log.v(LOG_TAG, "savePreference " + key + " = " + data.toString());

    key = encrypt(key);
    String encryptedData = encrypt(data.toString());

    Context ctx = context.getApplicationContext();
    SharedPreferences pref = ctx.getSharedPreferences(SHARED_PREFERENSES_NAME,
        Context.MODE_MULTI_PROCESS);
    SharedPreferences.Editor editor = pref.edit();
    editor.putString(key, encryptedData);
    commit(editor);
  }

  /**
   * Returns null when the key is absent, because decrypt passes null through.
   */
  public String getPreference(String key) {
    String encryptedKey = encrypt(key);

    Context ctx = context.getApplicationContext();
    SharedPreferences pref = ctx.getSharedPreferences(SHARED_PREFERENSES_NAME,
        Context.MODE_MULTI_PROCESS);
    String encryptedResult = pref.getString(encryptedKey, null);
    String result = decrypt(encryptedResult);
    Log.v(LOG_TAG, "getPreference " + key + "\n" + result);

    return result;
  }

  /**
   * Returns 0 when the key is absent, which a caller cannot tell apart from a stored 0.
   */
  public int getIntPreference(String key) {
    Log.v(LOG_TAG, "getIntPreference " + key);
    key = encrypt(key);

    Context ctx = context.getApplicationContext();
    SharedPreferences pref = ctx.getSharedPreferences(SHARED_PREFERENSES_NAME,
        Context.MODE_MULTI_PROCESS);
    return pref.getInt(key, 0);
  }

  /**
   * Returns false when the key is absent.
   */
  public boolean getBooleanPreference(String key) {
    Log.v(LOG_TAG, "getPreference " + key);
    key = encrypt(key);

    Context ctx = context.getApplicationContext();
    SharedPreferences pref = ctx.getSharedPreferences(SHARED_PREFERENSES_NAME,
        Context.MODE_MULTI_PROCESS);
    return pref.getBoolean(key, false);
  }

  /**
   * Returns null when the key is absent.
   */
  public Set<String> getStringSetPreference(String key) {
    Log.v(LOG_TAG, "getPreference " + key);
    key = encrypt(key);

    Context ctx = context.getApplicationContext();
    SharedPreferences pref = ctx.getSharedPreferences(SHARED_PREFERENSES_NAME,
        Context.MODE_MULTI_PROCESS);
    return pref.getStringSet(key, null);
  }

  public void clearPreference(String key) {
    Log.v(LOG_TAG, "clearPreference " + key);
    key = encrypt(key);

    Context ctx = context.getApplicationContext();
    SharedPreferences pref = ctx.getSharedPreferences(SHARED_PREFERENSES_NAME,
        Context.MODE_MULTI_PROCESS);
    SharedPreferences.Editor editor = pref.edit();
    editor.remove(key);
    commit(editor);
  }

  /**
   * Returns null when the entry is absent or empty, and also, after logging the error, when the
   * text is not valid JSON.
   */
  public JSONObject getJSONPreference(String key) {
    Log.v(LOG_TAG, "getPreference " + key);
    key = encrypt(key);

    Context ctx = context.getApplicationContext();
    SharedPreferences pref = ctx.getSharedPreferences(SHARED_PREFERENSES_NAME,
        Context.MODE_MULTI_PROCESS);
    String encryptedString = pref.getString(key, null);
    String string = decrypt(encryptedString);

    if (!TextUtils.isEmpty(string)) {
      try {
        return new JSONObject(string);
      } catch (JSONException e) {
        Log.e(LOG_TAG, "Can not get JSON preference! " + key + ", " + e.getMessage());
        e.printStackTrace();
      }
    }

    return null;
  }

  /**
   * Reads find an entry by encrypting the key again, so they match only while this returns the
   * same output for the same key.
   */
  private String encrypt(String data) {
    if (data == null) {
      return null;
    }
    if (encryptionManager != null) {
      Log.i(LOG_TAG, "data: " + data);
      data = encryptionManager.encrypt(data);
      Log.i(LOG_TAG, "encrypted data: " + data);
    }
    return data;
  }

  private String decrypt(String data) {
    if (data == null) {
      return null;
    }
    return encryptionManager != null ? encryptionManager.decrypt(data) : data;
  }

  /**
   * ASYNC uses apply, which returns at once and saves in the background; SYNC uses commit, which
   * blocks until the write finishes.
   */
  private void commit(SharedPreferences.Editor editor) {
    switch (mode) {
      case ASYNC:
        editor.apply();
        break;
      case SYNC:
        editor.commit();
        break;
    }
  }

  /**
   * A null argument resets the mode to SYNC rather than leaving it unset.
   */
  public void setMode(MODE mode) {
    if (mode == null) {
      this.mode = MODE.SYNC;
    } else {
      this.mode = mode;
    }
  }

  /**
   * Example: with encryption off, key "a" is written to the file "a" inside the files directory,
   * so each key must be a valid file name.
   */
  public void savePreferenceMultiProcess(String key, String data) {
    Log.v(LOG_TAG, "savePreferenceMultiProcess " + key + " = " + data);

    key = encrypt(key);
    data = encrypt(data);

    saveFilePreference(key, data);
  }

  /**
   * The set is stored as a JSON object holding one field named by the plain key, whose value is an
   * array of the strings. If building the JSON fails, the error is printed and nothing is saved.
   */
  public void saveStringSetPreferenceMultiProcess(String key, Set<String> data) {
    JSONArray jsonArray = new JSONArray(data);

    try {
      JSONObject jsonObject = new JSONObject();
      jsonObject = jsonObject.put(key, jsonArray);
      saveJSONPreferenceMultiProcess(key, jsonObject);

    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  public void saveJSONPreferenceMultiProcess(String key, JSONObject data) {
    Log.v(LOG_TAG, "saveJSONPreferenceMultiProcess " + key + " = " + data.toString());

    key = encrypt(key);
    String encryptedData = encrypt(data.toString());

    saveFilePreference(key, encryptedData);
  }

  public String getPreferenceMultiProcess(String key) {
    String encryptedKey = encrypt(key);
    String encryptedResult = getFilePreference(encryptedKey);
    String result = decrypt(encryptedResult);
    Log.v(LOG_TAG, "getPreferenceMultiProcess " + key + "\n" + result);

    return result;
  }

  /**
   * key is replaced by its encrypted form, so the log line below shows the encrypted key, not the
   * plain one.
   */
  public JSONObject getJSONPreferenceMultiProcess(String key) {
    key = encrypt(key);
    String encryptedString = getFilePreference(key);
    String string = decrypt(encryptedString);
    Log.v(LOG_TAG, "getJSONPreferenceMultiProcess " + key + " = " + string);

    if (!TextUtils.isEmpty(string)) {
      try {
        return new JSONObject(string);
      } catch (JSONException e) {
        Log.e(LOG_TAG, "Can not get JSON Multi process preference! " + key + ", \n" + e
            .getMessage());
        e.printStackTrace();
      }
    }

    return null;
  }

  /**
   * The plain key is passed on, because getJSONPreferenceMultiProcess encrypts it itself and
   * optJSONArray needs the plain field name written by saveStringSetPreferenceMultiProcess.
   * Returns null when nothing is stored and an empty set for an empty array.
   */
  public Set<String> getStringSetPreferenceMultiProcess(String key) {
    Set<String> result = null;
    JSONObject jsonObject = getJSONPreferenceMultiProcess(key);
    JSONArray jsonArray = null;
    if (jsonObject != null) {
      jsonArray = jsonObject.optJSONArray(key);
    }

    if (jsonArray != null) {
      try {
        result = new HashSet<>();
        for (int i = 0; i < jsonArray.length(); ++i) {
          result.add(jsonArray.getString(i));
        }
      } catch (JSONException e) {
        e.printStackTrace();
        // Any element that cannot be read as a string drops the whole result to null rather than
        // returning a partial set.
        return null;
      }
    }

    return result;
  }

  public void clearPreferenceMultiProcess(String key) {
    Log.v(LOG_TAG, "clearPreferenceMultiProcess " + key);
    key = encrypt(key);

    clearFilePreference(key);
  }

  /**
   * Deleting a file that does not exist just returns false and reports no error.
   */
  private void clearFilePreference(String key) {
    String fileName = multiProcessOptionsDirectory + "/" + key;
    File file = new File(fileName);

    if (file.delete()) {
      file.getAbsoluteFile().delete();
    }
  }

  /**
   * If the file cannot be created the value is dropped after logging. Otherwise FileWriter
   * replaces the file's whole content with the new value.
   */
  private void saveFilePreference(String key, String data) {
    String fileName = multiProcessOptionsDirectory + "/" + key;
    File file = new File(fileName);

    if (!file.exists()) {
      try {
        file.createNewFile();
      } catch (IOException e) {
        Log.e(LOG_TAG, "Exception while creating file preference! " + fileName + ", \n" + e
            .getMessage());
        e.printStackTrace();
        return;
      }
    }

    try {
      FileWriter writer = new FileWriter(fileName);
      writer.write(data);
      writer.flush();
      writer.close();
    } catch (IOException e) {
      Log.v(LOG_TAG, "Can not save file preference! " + fileName + ", \n" + e.getMessage());
      e.printStackTrace();
    }
  }

  /**
   * Returns null when no file exists for the key or when reading fails; otherwise it returns the
   * full file content.
   */
  private String getFilePreference(String key) {
    String fileName = multiProcessOptionsDirectory + "/" + key;
    File file = new File(fileName);

    if (!file.exists()) {
      Log.v(LOG_TAG, "file preference " + fileName + " does not exists!");
      return null;
    }

    try {
      FileInputStream is = new FileInputStream(file);
      InputStreamReader isr = new InputStreamReader(is, "UTF-8");
      BufferedReader reader = new BufferedReader(isr);
      int c;
      StringBuilder fileContent = new StringBuilder();
      // Read char by char, so the value comes back exactly as saveFilePreference wrote it.
      while ((c = reader.read()) != -1) {
        fileContent.append((char) c);
      }
      // Closing the reader also closes the stream under it.
      isr.close();
      return fileContent.toString();

    } catch (Exception e) {
      Log.e(LOG_TAG, "Error while reading file preference! " + fileName + ", \n" + e.getMessage());
      e.printStackTrace();
      return null;
    }
  }
}
