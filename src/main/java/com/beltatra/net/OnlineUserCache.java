/*
 * Keeps the set of online user ids in memory, persists it to a file named per server and per user,
 * and applies user data and presence from server JSON to Contact objects held by UserCache.
 * parseUser and updateFromJson load or create a Contact and fill it; applyStates rebuilds its
 * client presence list and writes it through saveUser, which drops writes while beginUpdate calls
 * outnumber endUpdate calls or while the contact is in a batch. save writes onlineUsers after
 * moving the old file to a backup, and load reads the main file, the backup or an older file name
 * in turn.
 */
package com.beltatra.net;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.LongSparseArray;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.beltatra.db.UserCache;
import com.beltatra.db.UserDbHelper;
import com.beltatra.model.AppConfig;
import com.beltatra.model.Contact;
import com.beltatra.model.UserPresence;
import com.beltatra.utils.HashUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public final class OnlineUserCache implements StatePersistence {

	private static final String STATE_ONLINE_USERS_FILENAME = "onlineUsers.bin";
	private static final String STATE_FILE_BACKUP = ".backup";

	private static OnlineUserCache instance = new OnlineUserCache();
	private OnlineUserCache() {}

	public static OnlineUserCache getInstance() { return instance; }

	public Context context;
	private UserDbHelper dbHelper;

	private void setContext(Context context) { this.context = context; }

	/**
	 * The helper is reused only while it still belongs to the current login server URL and
	 * logged-in user id; a change of either builds a new one.
	 */
	private UserDbHelper getDatabase() {
		if (dbHelper == null
				|| !dbHelper.owner.equals(AppConfig.getLoginServerUrl(context))
				|| dbHelper.ownerId != LoginSession.getInstance().userId)
			dbHelper = new UserDbHelper(context,
					AppConfig.getLoginServerUrl(context),
					LoginSession.getInstance().userId);
		return dbHelper;
	}

	private static String hashUid(long uid) { return HashUtils.md5String(String.valueOf(uid)); }

	private static boolean existsInDb(long uid) {
		return UserCache.getInstance().userExists(uid);
	}

	private static void clearPending() {
		UserCache cache = UserCache.getInstance();
		cache.clearStates();
	}

	private static void persistUser(Contact contact) {
		if (contact == null) return;
		if (contact.getRealName() == null || contact.getRealName().length() == 0) return;
		if (contact.batchDepth.get() > 0) return;

		UserCache cache = UserCache.getInstance();
		cache.saveUser(contact);
	}

	private static Contact loadUserById(long uid) {
		return UserCache.getInstance().queryUserById(uid);
	}

	private static Contact loadUserByKey(String openId) {
		return UserCache.getInstance().queryUserByOpenId(openId);
	}

    static Contact findUser(String text) {
        if (text == null || text.length() == 0) return null;
        return UserCache.getInstance().searchByPhone(text);
    }

    public static List<Contact> findUsersByName(String searchTerm) {
        if (searchTerm == null || searchTerm.length() == 0) return null;
        return UserCache.getInstance().searchUsers(searchTerm);
    }

    /**
     * Nesting counter: each beginUpdate must be matched by one endUpdate, and while it is above
     * zero saveUser discards every write.
     */
    private AtomicInteger busyCount = new AtomicInteger(0);

    public final void beginUpdate() { busyCount.incrementAndGet(); }

    public final void endUpdate() { busyCount.decrementAndGet(); }

    /**
     * Writes to UserCache only when no update is open, the contact is non-null, has a non-empty
     * real name and has batchDepth zero.
     */
    public final void saveUser(Contact contact) {
        if (busyCount.get() > 0) return;
        if (contact == null) return;
        if (contact.getRealName() == null || contact.getRealName().length() == 0) return;
        if (contact.batchDepth.get() > 0) return;

        UserCache dbCache = UserCache.getInstance();
        dbCache.saveUser(contact);
    }

    public static Contact getUser(String openId, Boolean addIfMissing) {
        return UserCache.getInstance().getUser(openId, addIfMissing);
    }

    public static Contact getUserOrCreate(String openId) {
        String key = openId != null ? openId : "";
        return getUser(key, true);
    }

    private static Contact findByKey(String openId) {
        if (openId == null || openId.length() == 0) return null;
        return UserCache.getInstance().searchByPhone(openId);
    }

    public static Contact loadUser(Long uid, boolean checkMemory, boolean checkDb) {
    	UserCache cache = UserCache.getInstance();
    	return cache.getOrCreateUser(uid, checkMemory, checkDb);
    }

    private static Contact loadUserCached(Long uid, boolean create) {
    	return loadUser(uid, create, true);
    }

	/**
	 * Empties the id cache, key cache and weak-reference cache together under the UserCache lock,
	 * so no other holder of that lock sees them half cleared.
	 */
	public static void clearCache() {
		UserCache cache = UserCache.getInstance();
		synchronized (cache.lock) {
			cache.idCache.evictAll();
			cache.keyCache.evictAll();
			cache.refCache.clear();
		}
	}

	/**
	 * Optional fields fall back to an empty string, 0, -1 or Gender.UNKNOWN when their key is
	 * absent; UID, Number and DisplayName are read without a presence check. On a JSONException
	 * the contact is still returned with the fields set so far.
	 */
	public static Contact parseUser(JSONObject item) {
		Contact user = null;
    	try {
			user = loadUser(Long.valueOf(item.getLong("UID")), true, true);
			// Raising batchDepth makes saveUser and persistUser skip this contact while its fields
			// are set one by one; endBatch sits in finally so it is reached even when a read
			// throws.
			user.batchDepth.incrementAndGet();
			try {
				user.setServerTime(item.getLong("Number"));
				user.setRealName(item.getString("DisplayName"));
				user.setNameInitials(item.containsKey("Py") ? item.getString("Py"): "");
				user.setPhone(item.containsKey("Mobile") ? item.getString("Mobile"): "");
				user.setAvatarUrl(item.containsKey("Photo") ? item.getString("Photo") : "");
				user.setStatus(item.containsKey("Sign") ? item.getString("Sign"): "");
				user.setRemark(item.containsKey("Remark") ? item.getString("Remark"): "");
				user.setSex(item.containsKey("Sex") ? Contact.Gender.valueOf(item.getIntValue("Sex")) : Contact.Gender.UNKNOWN);
				user.setNameInitials(item.containsKey("Py") ? item.getString("Py") : "");
				user.setPhone(item.containsKey("Mobile") ? item.getString("Mobile") : "");
				user.setWorkPhone(item.containsKey("Tel") ? item.getString("Tel") : "");
				user.setMobile(item.containsKey("Cornet") ? item.getString("Cornet") : "");
				user.setPosition(item.containsKey("Position")?item.getDouble("Position"): 0);
				user.groupId = item.containsKey("GroupID") ? item.getLong("GroupID"): -1;

				user.setDistance(item.containsKey("LevelNumber")?item.getLong("LevelNumber"): 0.0);
    		} finally {
				user.endBatch();
			}
    	} catch (JSONException e) {
			e.printStackTrace();
		}

    	return user;
    }

    /**
     * Looks the contact up by the U key; if found, its presence is replaced from the S array, and
     * when it is the logged-in user the same states also go to the MY_DEVICE_USER_ID contact.
     * Returns null on JSONException or when no contact is found.
     */
    public static Contact updateFromJson(JSONObject item) {

		Contact user = null;
		try {
			user = loadUser(Long.valueOf(item.getLong("U")), false, true);
			if (user != null) {
				if (user.userId == LoginSession.getInstance().getCurrentUser().userId)
					applyStates(item, loadUser(ContactManager.MY_DEVICE_USER_ID, true, true));

				applyStates(item, user);
			}

        } catch (JSONException e) {
            e.printStackTrace();
            user = null;
        }

        return user;
    }

    public LongSparseArray<Integer> onlineUsers = new LongSparseArray<>(100);

    private boolean isOnline(Long key) {
		return onlineUsers.indexOfKey(key) >= 0;
	}

	/**
	 * Keeps onlineUsers in step with user.isOnline(): user 42 going online adds key 42 with value
	 * 1, going offline removes it, and repeated calls in the same state change nothing.
	 */
	public final void updateOnlineState(Contact user) { // NO SYNC
		Long key = new Long(user.userId);

		if (!user.isOnline())
		{
			if (onlineUsers.indexOfKey(key) >= 0)
				onlineUsers.remove(key);
		}
		else { // Online, check presence list
			if (onlineUsers.indexOfKey(key) < 0)
			{
				onlineUsers.put(key, 1);
			}
		}
	}

    /**
     * Rebuilds the contact's client list from the S array, where S, O and C hold state, OS and
     * client type as integers, and saves it; returns true only when the array was empty.
     */
    private static boolean applyStates(JSONObject item, Contact user) throws JSONException {
        boolean changed = false;

    	user.getClients().clear();

		JSONArray array = item.getJSONArray("S"); // Copy states from server!!

		if (array.size() == 0) {
			user.sortString = null;
			instance.saveUser(user);
			changed = true;
		}
        else {
			for (int i = 0; i < array.size(); ++i) {

				JSONObject o = array.getJSONObject(i);

				UserPresence state = new UserPresence();
				state.setStateType(UserPresence.StateType.valueOf(o.getIntValue("S")));
				state.setOsType(UserPresence.OsType.valueOf(o.getIntValue("O")));
				state.setClientType(UserPresence.ClientType.valueOf(o.getIntValue("C")));

				// For example, entries PC online then mobile offline yield one PC client: the
				// first is added to the empty list, the second finds no mobile client and, being
				// offline, is dropped. Hidden states are kept only for MY_DEVICE_USER_ID.
				if (user.getClients().size() == 0
						&& state.getStateType() != UserPresence.StateType.OFFLINE
						&& state.getStateType() != UserPresence.StateType.HIDDEN)
					user.getClients().add(state);
				else {
					boolean found = false;
					for (UserPresence client : user.getClients())
						if (client.getClientType() == state.getClientType()) {
							// An entry for a client type already present replaces the old one, or
							// only removes it when the new state is offline, or hidden for any
							// other user.
							user.getClients().remove(client);
							if (state.getStateType() != UserPresence.StateType.OFFLINE
									&& (state.getStateType() != UserPresence.StateType.HIDDEN
											|| user.userId == ContactManager.MY_DEVICE_USER_ID))
								user.getClients().add(state);
							found = true;
							// Leaving right after changing the list keeps the for-each iterator
							// from advancing over a modified list.
							break;
						}

					if (!found
							&& state.getStateType() != UserPresence.StateType.OFFLINE
							&& (state.getStateType() != UserPresence.StateType.HIDDEN
									|| user.userId == ContactManager.MY_DEVICE_USER_ID))
						user.getClients().add(state);
				}
			}

			// This device's own user keeps only PC clients, shown as online even when hidden.
			if (user.userId == ContactManager.MY_DEVICE_USER_ID) {
				// Walking backwards lets remove(i) drop entries without shifting the ones still to
				// be visited.
				for (int i = user.getClients().size() - 1; i >= 0; --i) {
					UserPresence u = user.getClients().get(i);
					if (u.getClientType() != UserPresence.ClientType.PC)
						user.getClients().remove(i);
					else if (u.getStateType() == UserPresence.StateType.HIDDEN)
						u.setStateType(UserPresence.StateType.ONLINE);
				}
			}

			user.sortString = null;
			instance.saveUser(user);
        }

		return changed;
    }

	/**
	 * Clears the remark of each contact still reachable through the weak-reference cache; cleared
	 * references are skipped.
	 */
	public static void refreshNames() {
		UserCache cache = UserCache.getInstance();
		for (int i = 0; i < cache.refCache.size(); ++i)
		{
			WeakReference<Contact> ref = cache.refCache.valueAt(i);
			if (ref != null && ref.get() != null)
				ref.get().setRemark("");
		}
	}

	/**
	 * Example: for user 42 and key onlineUsers.bin the name is the MD5 of
	 * loginServerUrl_apiServerUrl followed by _42_onlineUsers.bin, so each server pair and user
	 * gets its own file.
	 */
	private String buildFileName(String key) {
		return HashUtils.md5String(AppConfig.getLoginServerUrl(context)
				+ "_" + ApiHelper.getInstance().serverUrl) + "_"
				+ LoginSession.getInstance().userId + "_" + key;
	}

	/**
	 * Keeps one generation: an older .backup is deleted before the current file is renamed over
	 * it.
	 */
	private void backupFile(String key) {
		File file = new File(this.context.getFilesDir() + "/" + buildFileName(key));
		if (file.exists()) {
			File backup = new File(file.getAbsoluteFile() + STATE_FILE_BACKUP);
			if (backup.exists())
				backup.delete();
			file.renameTo(backup);
		}
	}

    /**
     * Moves the existing state file to .backup, then serializes onlineUsers; returns false on any
     * exception, and load can then fall back to the backup.
     */
    @Override
	public final boolean save(SharedPreferences pref, Context context) {

        SharedPreferences.Editor editor = pref.edit();
        
        try {
			File stateFile = new File(this.context.getFilesDir() + "/" + buildFileName(STATE_ONLINE_USERS_FILENAME));
			if (stateFile.exists()) {
				File backup = new File(stateFile.getAbsoluteFile() + STATE_FILE_BACKUP);
				if (backup.exists())
					backup.delete();
				stateFile.renameTo(backup);
			}

			FileOutputStream fos = context.openFileOutput(
					buildFileName(STATE_ONLINE_USERS_FILENAME),
					Context.MODE_PRIVATE);
			try {
				ObjectOutputStream oos = new ObjectOutputStream(fos);

				// LongSparseArray is not Serializable, so its entries are written as a HashMap.
				HashMap<Long, Integer> entries = new HashMap<Long, Integer>();
				for (int i = 0; i < onlineUsers.size(); i++)
					entries.put(onlineUsers.keyAt(i), onlineUsers.valueAt(i));
				oos.writeObject(entries);

				fos.flush();
			} finally {
				fos.close();
			}
        }
        catch (Exception ex) {
        	ex.printStackTrace();
        	return false;
        }
        
        editor.commit();

        return true;
    }

    @Override
	public final boolean load(SharedPreferences pref, Context context) {

		// Tries the state file, then its backup, then the older file name.
		for (int retry = 0; retry <= 2; ++retry) {

			FileInputStream fis = null;
			try {
				try {
					// retry 0 opens the current name, 1 the same name plus .backup, and 2
					// userId_onlineUsers.bin without the server hash.
					fis = context.openFileInput(
							retry == 2 ? LoginSession.getInstance().userId + "_" + STATE_ONLINE_USERS_FILENAME
									: buildFileName(STATE_ONLINE_USERS_FILENAME) + (retry > 0 ? STATE_FILE_BACKUP : ""));

					ObjectInputStream ois = new ObjectInputStream(fis);

					@SuppressWarnings("unchecked")
					HashMap<Long, Integer> entries = (HashMap<Long, Integer>) ois.readObject();
					LongSparseArray<Integer> statusMap = new LongSparseArray<Integer>(entries.size());
					for (Map.Entry<Long, Integer> entry : entries.entrySet())
						statusMap.put(entry.getKey(), entry.getValue());

					onlineUsers = statusMap;
					// The first file that deserializes replaces the map and ends the loop; a
					// failure keeps the previous map and moves to the next name. The method
					// returns true in every case.
					break;
				} finally {
					if (fis != null)
						fis.close();
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		// A stored null fails its read like any other file. If every file fails, the previous map
		// is kept, and a null one is replaced with an empty map.
		if (onlineUsers == null) {
		    onlineUsers = new LongSparseArray<Integer>();
        }
		// Runs both when a stored map was empty and when nothing could be read and the kept map is
		// empty.
		if (onlineUsers != null && onlineUsers.size() == 0) {
		    // 第一次情况.需要再次进行全部遍历数据状态
            ContactManager.getInstance().resetStatusVersions();
        }
		return true;
	}

    /**
     * Empties the in-memory online set and reports ready; nothing is read from pref or context.
     */
    @Override
	public final boolean isReady(SharedPreferences pref, Context context) {

		onlineUsers.clear();

		return true;
	}
}
