/*
 * Keeps the app's saved login accounts, server address, device key, Bluetooth address, PIN and
 * token in the private "ipcslite" preferences, and mirrors several of them into static fields of
 * IPCSService. Accounts live in one in-memory JSON array of objects with account, password, an
 * optional loginKey and an active flag "1". The array is stored encrypted with EncryptionTool
 * under "data". loadSettings fills the array, after which updateDefaultAccount, clearActiveState,
 * getActiveAccount and matchLoginKey read or change it and write it back with a synchronous
 * commit. IPCSService.context must be set before any method here runs.
 */
package com.pelralio.ipcslite;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.pelralio.ipcslite.services.IPCSService;
import com.pelralio.ipcslite.utils.EncryptionTool;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One shared instance comes from instance(); nothing is read from storage until loadSettings is
 * called.
 */
public class AccountHandler {
    private static final String TAG = "AccountHandler";
    private static AccountHandler m_instance = null;
    /**
     * Stays null until loadSettings parses stored data or updateDefaultAccount creates an empty
     * array.
     */
    private JSONArray 	userAccountsArray = null;
    /**
     * Set after the first loadSettings run whether or not decryption or parsing succeeded, so
     * later calls keep the in-memory array instead of rereading storage.
     */
    private boolean dataAlreadyDecrypted = false;

    /**
     * Creates the instance on the first call; no locking is done.
     */
    public static AccountHandler instance(){
        if(m_instance == null) {
            m_instance = new AccountHandler();
        }
        return m_instance;
    }

    /**
     * Copies stored values into IPCSService fields. baseURL is taken whenever the stored value is
     * non-empty, but deviceKey and bluetoothMacAddress only fill fields that are still empty, so
     * values already set in memory win.
     */
    public void loadSettings() {
        Log.i("AutoLogin", "AccountHandler.loadSettings()");
        SharedPreferences settings = IPCSService.context.getSharedPreferences("ipcslite", Context.MODE_PRIVATE);
        String baseURL = settings.getString("baseURL", "");
        Log.i("AutoLogin", "Settings: " + settings.toString());
        if(baseURL.length() > 0) {
            IPCSService.baseURL = baseURL;
        }
        if(IPCSService.deviceKey.length() == 0) {
            String deviceKey = settings.getString("deviceKey", "");
            if (deviceKey.length() > 0) {
                // A stored "key-abc" becomes "abc"; replace removes every occurrence of "key-",
                // not only a leading one.
                if(deviceKey.startsWith("key-")) {
                    deviceKey = deviceKey.replace("key-","");
                }
                IPCSService.deviceKey = deviceKey;
            }
        }
        if(IPCSService.bluetoothMacAddress.length() == 0) {
            String bluetoothMacAddress = settings.getString("bluetoothMacAddress", "");
            if(bluetoothMacAddress.length() > 0) {
                IPCSService.bluetoothMacAddress = bluetoothMacAddress;
            }
        }
        if(!dataAlreadyDecrypted) {
            String data = settings.getString("data", "");
            Log.w("IPCS", "AccountHandler.loadsettings() encrypted userAccountArray=" + data);
            // If decryption throws, data keeps the stored encrypted text, which then goes to the
            // JSON parser; a failed parse leaves userAccountsArray as it was.
            try {
                data = EncryptionTool.decrypt(data);
            } catch (Exception e) {
                Log.e("AutoLogin", "Error", e);
            }
            Log.e("IPCS", "AccountHandler.loadsettings() decrypted userAccountArray");
            // Nothing stored means the array stays null.
            if (data.length() > 0) {
                try {
                    userAccountsArray = new JSONArray(data);
                } catch (JSONException e) {
                    Log.e("AutoLogin", "Error", e);
                }
            }
            dataAlreadyDecrypted = true;
        }
    }

    /**
     * Removes the active flag from every account and saves the array; does nothing when no array
     * is loaded. An entry that fails to read is skipped without stopping the loop.
     */
    public void clearActiveState() {
        if(userAccountsArray != null) {
            for(int i = 0; i < userAccountsArray.length(); i++) {
                try {
                    JSONObject accountObject = userAccountsArray.getJSONObject(i);
                    if (accountObject.has("active")) {
                        accountObject.remove("active");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            //	store values
            SharedPreferences settings = IPCSService.context.getSharedPreferences("ipcslite", Context.MODE_PRIVATE);
            SharedPreferences.Editor settingsEditor = settings.edit();
            String data = "";
            try {
                data = EncryptionTool.encrypt(userAccountsArray.toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
            // An empty result means encryption threw, so the stored data is left as it was rather
            // than overwritten with nothing.
            if(data.length() > 0) {
                settingsEditor.putString("data", data);
                settingsEditor.commit();
            }
        }
    }

    /**
     * Records the current IPCSService account, password and loginKey as the active account and
     * saves the array. checkExistingUser updates a matching entry in place; otherwise a new entry
     * is appended with active "1".
     */
    public void updateDefaultAccount() {
        Log.i("AutoLogin", "updateDefaultAccount()");
        Log.i("IPCS", "++AccountHandler.updateDefaultAccount()");
        // A new array is made only when none was loaded, so the stored accounts are kept.
        if(userAccountsArray == null) {
            Log.w("AutoLogin", "updateDefaultAccount(); userAccountsArray still null!");
            userAccountsArray = new JSONArray();
        }
        if(!checkExistingUser()) {
            JSONObject accountObject = new JSONObject();
            try {
                accountObject.put("account", IPCSService.account);
                accountObject.put("password", IPCSService.password);
                if(IPCSService.loginKey.length() > 0) {
                    accountObject.put("loginKey", IPCSService.loginKey);
                } else {
                    accountObject.remove("loginKey");
                }
                accountObject.put("active", "1");
                userAccountsArray.put(accountObject);
                Log.i("IPCS", "AccountHandler.updateDefaultAccount() setting active account=" + IPCSService.account);
            } catch (JSONException e) {
                Log.e("AutoLogin", "Error", e);
            }
        }
        //	save values
        SharedPreferences settings = IPCSService.context.getSharedPreferences("ipcslite", Context.MODE_PRIVATE);
        SharedPreferences.Editor settingsEditor = settings.edit();
        String data = "";
        try {
            data = EncryptionTool.encrypt(userAccountsArray.toString());
        } catch (Exception e) {
            Log.e("AutoLogin", "Error", e);
        }
        // Skipping the write on an empty result keeps the previously stored accounts if encryption
        // fails.
        if(data.length() > 0) {
            settingsEditor.putString("data", data);
            settingsEditor.commit();
        }
    }



    /**
     * Returns the account then the password of the first entry whose active value is "1", or null
     * if no array is loaded or no entry is active. A missing key shortens the list; an entry with
     * only a password yields a one-element list.
     */
    public List<String> getActiveAccount() {
        Log.i("AutoLogin", "AccountHandler.getActiveAccount()");
        if(userAccountsArray != null) {
            List<String> accountData = new ArrayList<String>();
            boolean foundMatch = false;
            Log.i("AutoLogin", "AccountHandler.getActiveAccount(); userAccountsArray.length(): " + userAccountsArray.length());
            for(int i = 0; i < userAccountsArray.length(); i++) {
                try {
                    JSONObject accountObject = userAccountsArray.getJSONObject(i);
                    Log.i("IPCS", "AccountHandler.getActiveAccount(" + i + ")");
                    // found an active account!
                    if (accountObject.has("active") && accountObject.get("active").toString().equals("1")) {
                        if(accountObject.has("account")) {
                            String username = accountObject.get("account").toString();
                            accountData.add(username);
                        }
                        if(accountObject.has("password")) {
                            String password = accountObject.get("password").toString();
                            accountData.add(password);
                        }
                        foundMatch = true;
                        // Stops at the first active entry, so if several are flagged only the
                        // earliest counts.
                        break;
                    }
                } catch(Exception e) {
                    e.printStackTrace();
                }
            }
            Log.i("AutoLogin", "AccountHandler.getActiveAccount(); foundMatch: " + Boolean.toString(foundMatch));
            if(!foundMatch) {
                accountData = null;
            }
            return accountData;
        } else {
            Log.w("AutoLogin", "AccountHandler.getActiveAccount(); userAccountsArray == null, bailing out.");
        }
        return null;
    }

    /**
     * Clears active on each entry it visits. For the first entry whose account equals
     * IPCSService.account, it overwrites the credentials, sets or drops loginKey, marks it active
     * and returns true. An empty current account never matches, because the stored account would
     * then also be empty and fail the length check.
     */
    private boolean checkExistingUser() {
        boolean result = false;
        if(userAccountsArray != null) {
            for(int i = 0; i < userAccountsArray.length(); i++) {
                try {
                    JSONObject accountObject = userAccountsArray.getJSONObject(i);
                    accountObject.remove("active");
                    if(accountObject.has("account")) {
                        String account = accountObject.get("account").toString();
                        if(IPCSService.account.equals(account) && account.length() > 0){
                            accountObject.put("account", IPCSService.account);
                            accountObject.put("password", IPCSService.password);
                            if(IPCSService.loginKey.length() > 0) {
                                accountObject.put("loginKey", IPCSService.loginKey);
                            } else {
                                accountObject.remove("loginKey");
                            }
                            accountObject.put("active", "1");
                            // Writing the object back at index i keeps its position; its fields
                            // were already changed in place.
                            userAccountsArray.put(i, accountObject);
                            result = true;
                            break;
                        }
                    }
                } catch(Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    /**
     * Finds the entry whose loginKey equals currentText and returns its account then password.
     * Returns null when no key matches, when the first matching entry lacks either field, or when
     * no array is loaded. Only the first matching key is considered, because the loop breaks
     * whether or not both fields were found.
     */
    public List<String> matchLoginKey(String currentText) {
        if(userAccountsArray != null) {
            List<String> accountData = new ArrayList<String>();
            boolean foundMatch = false;
            for(int i = 0; i < userAccountsArray.length(); i++) {
                try {
                    JSONObject accountObject = userAccountsArray.getJSONObject(i);
                    if(accountObject.has("loginKey")) {
                        String key = accountObject.get("loginKey").toString();
                        if (currentText.equals(key)) {
                            if(accountObject.has("account")) {
                                String username = accountObject.get("account").toString();
                                accountData.add(username);
                            }
                            if(accountObject.has("password")) {
                                String password = accountObject.get("password").toString();
                                accountData.add(password);
                            }
                            // account and password found
                            if(accountData.size() == 2) {
                                foundMatch = true;
                            }
                            break;
                        }
                    }
                } catch(Exception e) {
                    e.printStackTrace();
                }
            }
            if(!foundMatch) {
                accountData = null;
            }
            return accountData;
        }
        return null;
    }

    /**
     * Updates the in-memory URL and persists it so loadSettings restores it.
     */
    public void saveBaseURL(String baseURL) {
        IPCSService.baseURL = baseURL;
        SharedPreferences settings = IPCSService.context.getSharedPreferences("ipcslite", Context.MODE_PRIVATE);
        SharedPreferences.Editor settingsEditor = settings.edit();
        settingsEditor.putString("baseURL", baseURL);
        settingsEditor.commit();
    }

    /**
     * Stores the key as given; loadSettings strips "key-" when reading it back.
     */
    public void saveDeviceKey(String key) {
        IPCSService.deviceKey = key;
        SharedPreferences settings = IPCSService.context.getSharedPreferences("ipcslite", Context.MODE_PRIVATE);
        SharedPreferences.Editor settingsEditor = settings.edit();
        settingsEditor.putString("deviceKey", key);
        settingsEditor.commit();
    }

    /**
     * Persists whatever IPCSService.bluetoothMacAddress holds, including an empty value.
     */
    public void saveBluetoothMacAddress() {
        SharedPreferences settings = IPCSService.context.getSharedPreferences("ipcslite", Context.MODE_PRIVATE);
        SharedPreferences.Editor settingsEditor = settings.edit();
        settingsEditor.putString("bluetoothMacAddress", IPCSService.bluetoothMacAddress);
        settingsEditor.commit();
    }

    /**
     * Overwrites IPCSService.pin with the stored PIN, or with the empty default when none was
     * saved.
     */
    public void loadActivePin() {
        SharedPreferences settings = IPCSService.context.getSharedPreferences("ipcslite", Context.MODE_PRIVATE);
        String pin = settings.getString("pin", "");
        Log.d("PinLogin", "AccountHandler.loadActivePin()");
        IPCSService.pin = pin;

    }

    public void storeActivePin() {
        Log.d("PinLogin", "AccountHandler.storeActivePin()");
        SharedPreferences settings = IPCSService.context.getSharedPreferences("ipcslite", Context.MODE_PRIVATE);
        SharedPreferences.Editor settingsEditor = settings.edit();
        settingsEditor.putString("pin" , IPCSService.pin);
        settingsEditor.commit();
    }

    /**
     * Returns the saved token, or an empty string when none was stored.
     */
    public String loadToken() {
        SharedPreferences settings = IPCSService.context.getSharedPreferences("ipcslite", Context.MODE_PRIVATE);
        return settings.getString("token", "");
    }

    public void storeToken(String token) {
        SharedPreferences settings = IPCSService.context.getSharedPreferences("ipcslite", Context.MODE_PRIVATE);
        SharedPreferences.Editor settingsEditor = settings.edit();
        settingsEditor.putString("token" , token);
        settingsEditor.commit();
    }
}
