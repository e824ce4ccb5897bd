/*
 * Holds one contact's profile, phone numbers, per-group duties and client presence, and records
 * which fields really changed through a set of dirty flags. The profile and the client list
 * round-trip through JSON strings, and the MD5 of the last string written or read is kept in
 * profileMd5 and clientsMd5. The sort key is built lazily from the primary client's state and the
 * name initials, and it is reset when the name, initials or clients change. Some setters save the
 * contact through OnlineUserCache unless a batch is open (batchDepth above zero); endBatch saves
 * once the depth falls back to zero. Avatar helpers choose between a custom cloud URL, generated
 * colour or text bitmaps, and bundled drawables.
 */
package com.beltatra.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.annotation.NonNull;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.beltatra.app.IMClientApplication;
import com.beltatra.model.UserPresence.ClientType;
import com.beltatra.model.UserPresence.OsType;
import com.beltatra.model.UserPresence.StateType;
import com.beltatra.net.ContactManager;
import com.beltatra.net.LoginSession;
import com.beltatra.net.OnlineUserCache;
import com.beltatra.net.UserCardCache;
import com.beltatra.util.PinyinUtils;
import com.beltatra.utils.AppStorage;
import com.beltatra.utils.BitmapUtils;
import com.beltatra.utils.HashUtils;
import com.dalvinor.momentslibrary.moments.model.User;

import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

import kxh.vstyle.cn.R;

public final class Contact
{
	/**
	 * Delimiter shared by joinPhones and parsePhones; because "|" is a regex metacharacter,
	 * parsePhones escapes it before splitting.
	 */
	public static final String PHONE_SPLIT_STRING = "|";
	public long userId;
	public String username;
	public String remark;
	public long groupId;
	public double position;
	public Date birthday;
	public String avatarUrl;
	public String sortString;
	public String fallbackId;

	public double distance;
	public boolean distanceDirty = false;
	public long serverTime;

	/**
	 * Maps a group id, written as a decimal string, to the duty text for that group;
	 * serializeProfile stores it as a nested string.
	 */
	public JSONObject companyDuties = new JSONObject();

	public ArrayList<UserPresence> clients;

	/**
	 * Nesting count of open batches; setBirthday, setStatus, setSignature and getRemarkInitials
	 * skip their save while it is above zero.
	 */
	public AtomicInteger batchDepth = new AtomicInteger();

	/**
	 * Both hashes stay empty until a serialize or parse method runs; serializeClients hashes even
	 * an empty result.
	 */
	public String clientsMd5 = "";
	public String profileMd5 = "";

	/**
	 * Each flag is raised only by a setter whose value really changed; only the matching private
	 * clear method lowers it again.
	 */
	public boolean phoneDirty = false;
	public boolean nameDirty = false;
	public boolean sexDirty = false;
	public boolean serverTimeDirty = false;
	public boolean avatarDirty = false;
	public boolean positionDirty = false;
	public boolean initialsDirty = false;

	public enum Gender
	{
		/**
		 * Wire values for the sex field; valueOf(int) sends every other number, for example 7, to
		 * UNKNOWN.
		 */
		MALE(0), FEMALE(1), UNKNOWN(255);

		private int value = 0;

		Gender(int value)
		{
			this.value = value;
		}

		public static Gender valueOf(int value)
		{
			switch (value)
			{
				case 0:
					return MALE;
				case 1:
					return FEMALE;
				default:
					return UNKNOWN;
			}
		}

		public final int value()
		{
			return this.value;
		}

		/**
		 * Picks the localized label by the numeric value, so UNKNOWN and any future value share
		 * the "unknown" string.
		 */
		public final String toString(Context context)
		{
			switch (value)
			{
				case 0:
					return context.getString(R.string.sex_male);
				case 1:
					return context.getString(R.string.sex_female);
				default:
					return context.getString(R.string.sex_unknown);
			}
		}
	}

	private Gender sex;

	private String realName;
	private String nameInitials;
	private String remarkInitials;
	private String status;
	private String signature;

	private String phone;
	private String mobile;
	private String workPhone;

	private int getDistanceLevel()
	{

		// Buckets distance into levels 1 to 15 by strict upper bounds: 250 fails "< 200" but
		// passes "< 500", so it gives 7. Any value of 30000 or more gives 15, and so does NaN,
		// because every comparison with NaN is false.
		return distance < 5 ? 1 : (distance < 15 ? 2 : (distance < 30 ? 3
		        : (distance < 60 ? 4 : (distance < 100 ? 5 : (distance < 200 ? 6
		                : (distance < 500 ? 7 : (distance < 1e3 ? 8
		                        : (distance < 2e3 ? 9 : (distance < 3e3 ? 10
		                                : (distance < 6e3 ? 11
		                                        : (distance < 1e4 ? 12
		                                                : (distance < 18e3 ? 13
		                                                        : (distance < 30e3 ? 14
		                                                                : 15)))))))))))));
	}

	private double getDistance()
	{
		return distance;
	}

	public final void setDistance(double d)
	{
		// Exact double comparison, so even a tiny difference marks the distance dirty.
		if (this.distance != d)
		{
			this.distance = d;
			distanceDirty = true;
		}
	}

	private boolean isDistanceDirty()
	{
		return distanceDirty;
	}

	private void clearDistanceDirty()
	{
		distanceDirty = false;
	}

	private double getPosition()
	{
		return position;
	}

	public final void setPosition(double position)
	{
		if (this.position != position)
		{
			this.positionDirty = true;
			this.position = position;
		}
	}

	private void beginBatch()
	{
		batchDepth.incrementAndGet();
	}

	private boolean isBatching()
	{
		return batchDepth.get() > 0;
	}

	public final void endBatch()
	{
		// Clamping to zero stops extra endBatch calls from leaving a negative depth; each such
		// call still saves the user.
		if (batchDepth.decrementAndGet() <= 0)
		{
			batchDepth.set(0);
			OnlineUserCache.getInstance().saveUser(this);
		}
	}

	private String getClientsMd5()
	{
		return clientsMd5;
	}

	private String getProfileMd5()
	{
		return profileMd5;
	}

	private boolean isPhoneDirty()
	{
		return phoneDirty;
	}

	private void clearPhoneDirty()
	{
		phoneDirty = false;
	}

	private boolean isNameDirty()
	{
		return nameDirty;
	}

	private void clearNameDirty()
	{
		nameDirty = false;
	}

	private boolean isSexDirty()
	{
		return sexDirty;
	}

	private void clearSexDirty()
	{
		sexDirty = false;
	}

	private boolean isServerTimeDirty()
	{
		return serverTimeDirty;
	}

	private void clearServerTimeDirty()
	{
		serverTimeDirty = false;
	}

	private boolean isAvatarDirty()
	{
		return avatarDirty;
	}

	private void clearAvatarDirty()
	{
		avatarDirty = false;
	}

	private boolean isPositionDirty()
	{
		return positionDirty;
	}

	private void clearPositionDirty()
	{
		positionDirty = false;
	}

	private boolean isInitialsDirty()
	{
		return initialsDirty;
	}

	private void clearInitialsDirty()
	{
		initialsDirty = false;
	}

	/**
	 * Produces "|1|2|3|" for the values 1, 2 and 3; a null argument is concatenated as the text
	 * "null".
	 */
	public static String joinPhones(String phone, String workPhone,
	        String mobilePhone)
	{
		return PHONE_SPLIT_STRING + phone + PHONE_SPLIT_STRING + workPhone
		        + PHONE_SPLIT_STRING + mobilePhone + PHONE_SPLIT_STRING;
	}

	public final String encodePhones()
	{
		return joinPhones(this.getPhone(), this.getWorkPhone(),
		        this.getMobile());
	}

	public final void parsePhones(String phones)
	{
		if (phones == null)
		{
			return;
		}

		// The leading delimiter yields an empty first element, so the phone sits at index 1.
		// String.split drops trailing empty strings, so "|1||" gives only ["", "1"] and leaves
		// workPhone and mobile unchanged rather than blank.
		String[] phoneArray = phones.split("\\" + PHONE_SPLIT_STRING);
		if (phoneArray.length >= 2)
		{
			// Fields are written directly here, so no dirty flag is raised when stored phones are
			// loaded.
			this.phone = phoneArray[1];
		}
		if (phoneArray.length >= 3)
		{
			this.workPhone = phoneArray[2];
		}
		if (phoneArray.length >= 4)
		{
			this.mobile = phoneArray[3];
		}
	}

	public final String getPhone()
	{
		// Unlike getMobile and getWorkPhone, this getter stores the empty string in place of null.
		if (phone == null)
		{
			phone = "";
		}
		return phone;
	}

	public final void setPhone(String phone)
	{
		if (this.phone == null)
		{
			this.phone = "";
		}

		if (phone == null)
		{
			phone = "";
		}

		// Comparison ignores case, and a single phoneDirty flag covers all three numbers.
		if (!phone.equalsIgnoreCase(this.phone))
		{
			this.phoneDirty = true;
			this.phone = phone;
		}
	}

	public final String getMobile()
	{
		return this.mobile == null ? "" : this.mobile;
	}

	public final void setMobile(String mobilePhone)
	{
		if (this.mobile == null)
		{
			this.mobile = "";
		}

		if (mobilePhone == null)
		{
			mobilePhone = "";
		}

		if (!mobilePhone.equalsIgnoreCase(this.mobile))
		{
			this.phoneDirty = true;
			this.mobile = mobilePhone;
		}
	}

	public final String getWorkPhone()
	{
		return this.workPhone == null ? "" : this.workPhone;
	}

	public final void setWorkPhone(String workPhone)
	{
		if (this.workPhone == null)
		{
			this.workPhone = "";
		}

		if (workPhone == null)
		{
			workPhone = "";
		}

		if (!workPhone.equalsIgnoreCase(this.workPhone))
		{
			this.phoneDirty = true;
			this.workPhone = workPhone;
		}
	}

	public final String getDuty(long groupId)
	{
		String ret = "";
		// A group with no entry yields the empty string rather than null.
		if (companyDuties.containsKey(String.valueOf(groupId)))
		{
			try
			{
				ret = companyDuties.getString(String.valueOf(groupId));
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}

		return ret;
	}

	private void putDuty(long groupId, String duty)
	{
		try
		{
			companyDuties.put(String.valueOf(groupId), duty);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}

	private void removeDuty(long groupId)
	{
		companyDuties.remove(String.valueOf(groupId));
	}

	private String dutiesToString()
	{
		return companyDuties.toString();
	}

	private void loadDuties(String dutiesJson)
	{
		try
		{
			// A null result from parsing, or a parse failure, leaves an empty object, so the map
			// is never null afterwards.
			companyDuties = JSON.parseObject(dutiesJson);
			if (companyDuties == null)
			{
				companyDuties = new JSONObject();
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
			companyDuties = new JSONObject();
		}
	}

	public final String serializeClients()
	{
		String ret = "";
		try
		{
			// A null or empty list serializes to the empty string; otherwise each client becomes
			// an object holding the numeric client, OS and state values.
			if (clients != null && clients.size() > 0)
			{
				JSONArray array = new JSONArray();
				for (int i = 0; i < clients.size(); i++)
				{
					UserPresence client = clients.get(i);
					JSONObject json = new JSONObject();
					json.put("clientType", client.getClientType().value());
					json.put("osType", client.getOsType().value());
					json.put("stateType", client.getStateType().value());
					array.add(json);
				}
				ret = array.toString();
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		clientsMd5 = HashUtils.md5String(ret);
		return ret;
	}

	private void parseClients(String clientsJson)
	{
		// The old entries are cleared first, so empty input leaves no clients. A failure partway
		// through keeps the entries already added, and the hash is updated only after a full
		// parse.
		if (clients != null)
		{
			clients.clear();
		}

		if (clientsJson == null || clientsJson.length() == 0)
		{
			return;
		}

		try
		{
			JSONArray array = JSON.parseArray(clientsJson);
			if (array != null)
			{
				for (int i = 0; i < array.size(); i++)
				{
					if (clients == null)
					{
						clients = new ArrayList<UserPresence>();
					}
					UserPresence client = new UserPresence();
					JSONObject json = array.getJSONObject(i);
					client.setClientType(ClientType.valueOf(json
					        .getIntValue("clientType")));
					client.setOsType(OsType.valueOf(json.getIntValue("osType")));
					client.setStateType(StateType.valueOf(json
					        .getIntValue("stateType")));
					clients.add(client);
				}
				clientsMd5 = HashUtils.md5String(clientsJson);
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Birthday and remark are omitted while null; parseProfile then keeps the current values for
	 * these missing keys.
	 */
	public final String serializeProfile()
	{
		String ret = "";
		JSONObject json = new JSONObject();
		try
		{
			json.put("username", username);
			json.put("position", position);
			if (birthday != null)
			{
				json.put("birthday", birthday);
			}
			json.put("groupID", groupId);
			if (remark != null)
			{
				json.put("remark", remark);
			}
			json.put("sortString", sortString);
			json.put("companyDuties", companyDuties.toString());
			ret = json.toString();
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}

		profileMd5 = HashUtils.md5String(ret);
		return ret;
	}

	private void parseProfile(String profileJson)
	{
		if (profileJson == null || profileJson.length() == 0)
		{
			return;
		}

		try
		{
			JSONObject json = JSON.parseObject(profileJson);
			if (json != null)
			{
				username = json.containsKey("username") ? json
				        .getString("username") : username;
				position = json.containsKey("position") ? json
				        .getDouble("position") : position;
				birthday = json.containsKey("birthday") ? json
				        .getDate("birthday") : birthday;
				// Unlike username, position, birthday and remark, a missing groupID resets to 0
				// and a missing sortString becomes empty; an empty sortString makes getSortString
				// rebuild it.
				groupId = json.containsKey("groupID") ? json
				        .getLong("groupID") : 0;
				remark = json.containsKey("remark") ? json.getString("remark")
				        : remark;
				sortString = json.containsKey("sortString") ? json
				        .getString("sortString") : "";
				String duties = json.containsKey("companyDuties") ? json
				        .getString("companyDuties") : "";
				try
				{
					// The duties travel as a string inside the profile, so they are parsed a
					// second time. A missing key gives "", and a null or failed parse falls back
					// to an empty object.
					companyDuties = JSON.parseObject(duties);
					if (companyDuties == null)
					{
						companyDuties = new JSONObject();
					}
				}
				catch (JSONException e)
				{
					e.printStackTrace();
					companyDuties = new JSONObject();
				}
				profileMd5 = HashUtils.md5String(profileJson);
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}

	public final UserPresence getPrimaryClient()
	{
		UserPresence primaryClient = null;
		if (clients != null && clients.size() > 0)
		{
			// 好友列表上显示的状态原则，如果有在线PC则显示PC在线，否则显示第一个客户端的状态
			for (UserPresence client : clients)
			{
				// 还没有primaryClient的时候，取第一个作为primaryClient
				if (primaryClient == null)
				{
					primaryClient = client;
				}

				// The loop never breaks, so with two visible PC clients the later one wins.
				// Without a visible PC, the first client stays primary.
				if (client.getClientType() == ClientType.PC
				        && client.getStateType() != StateType.HIDDEN
				        && client.getStateType() != StateType.OFFLINE)
				{
					primaryClient = client;
				}
			}
		}
		return primaryClient;
	}

	public final String getSortString()
	{
		// sortString格式: <9 - 状态值>_<名字拼音简写>

		if (sortString == null || sortString.length() == 0)
		{
			UserPresence primaryClient = getPrimaryClient();
			// The prefix is 9 minus the state's numeric value, and a missing client counts as
			// OFFLINE. The value is cached until resetSortString, setRealName, setNameInitials,
			// clearClients or parseProfile changes it.
			int state = 9 - (primaryClient != null ? primaryClient.getStateType()
			        .value() : StateType.OFFLINE.value());

			sortString = String.format("%d_%s", state, getNameInitials());
		}

		return sortString;
	}

	private void resetSortString()
	{
		sortString = null;
	}

	public final boolean isOnline()
	{
		UserPresence primaryClient = getPrimaryClient();

		// Online means a primary client exists and its state is neither HIDDEN nor OFFLINE; a
		// hidden PC therefore never becomes primary over the first client.
		return primaryClient != null
		        && primaryClient.getStateType() != StateType.HIDDEN
		        && primaryClient.getStateType() != StateType.OFFLINE;
	}

	public final ArrayList<UserPresence> getClients()
	{
		if (clients == null)
		{
			clients = new ArrayList<UserPresence>();
		}
		return clients;
	}

	public final void clearClients()
	{
		if (clients != null)
		{
			clients.clear();
		}
		resetSortString();
		// Saves at once, even while a batch is open.
		OnlineUserCache.getInstance().saveUser(this);
	}

	private Date getBirthday()
	{
		return birthday;
	}

	public final void setBirthday(Date birthday)
	{
		this.birthday = birthday;
		// No dirty flag tracks the birthday; the save alone records the change.
		if (this.batchDepth.get() <= 0)
		{
			OnlineUserCache.getInstance().saveUser(this);
		}
	}

	private String getUsername()
	{
		return username;
	}

	private void setUsername(String username)
	{
		this.username = username;
	}

	public final String getNameInitials()
	{
		if (nameInitials == null || nameInitials.length() == 0)
		{
			// The pinyin pair is joined into one string. A null result caches "", which is
			// recomputed on the next call because empty also triggers the rebuild.
			String[] result = PinyinUtils.toPinyinPair(realName);
			if (result != null)
			{
				nameInitials = result[0] + result[1];
				initialsDirty = true;
			}
			else
			{
				nameInitials = "";
			}
		}
		return nameInitials;
	}

	// 有备注时取备注的拼音，否则取名字的拼音
	public final String getPreferredInitials()
	{
		return remark != null && remark.length() > 0 ? getRemarkInitials()
		        : getNameInitials();
	}

	public final String getRemarkInitials()
	{
		if (remarkInitials == null || remarkInitials.length() == 0)
		{
			// Returns null when remarkInitials has never been set and the remark gives no pinyin
			// pair, for example a null remark.
			String[] result = PinyinUtils.toPinyinPair(remark);
			if (result != null)
			{
				remarkInitials = result[0] + result[1];
				if (this.batchDepth.get() <= 0)
				{
					OnlineUserCache.getInstance().saveUser(this);
				}
			}
		}

		return remarkInitials;
	}

	private long getUserId()
	{
		return userId;
	}

	private void setUserId(long userId)
	{
		this.userId = userId;
	}

	private long getServerTime()
	{
		return serverTime;
	}

	public final void setServerTime(long serverTime)
	{
		if (this.serverTime != serverTime)
		{
			this.serverTime = serverTime;
			serverTimeDirty = true;
		}
	}

	public final String getRealName()
	{
		return realName == null ? "" : realName;
	}

	private void setFallbackId(String fallbackId)
	{
		this.fallbackId = fallbackId;
	}

	public final String getDisplayId()
	{
		// A zero user id falls back to fallbackId; any other id is shown as the MD5 hex of its
		// decimal text, not as the raw number.
		if (userId == 0)
		{
			return fallbackId == null ? "" : fallbackId;
		}
		else
		{
			return formatId(userId);
		}
	}

	private static String formatId(long userId)
	{
		return HashUtils.md5String(String.valueOf(userId));
	}

	public final String getDisplayName()
	{
		// A remark of "A" with real name "B" gives "A(B)". A remark equal to the real name, or no
		// remark, returns realName itself, which may be null.
		return (remark != null && remark.length() > 0 && !remark
		        .equals(realName)) ? (remark + "(" + realName + ")") : realName;
	}

	public final void setRealName(String realName)
	{
		// Clearing the initials and the sort string makes both be derived again from the new name.
		if (this.realName == null || !this.realName.equals(realName))
		{
			this.realName = realName;
			this.nameInitials = null;
			this.resetSortString();
			nameDirty = true;
		}
	}

	public final void setNameInitials(String nameInitials)
	{
		if (nameInitials == null)
		{
			// A null argument is ignored, so the cached initials can't be cleared through this
			// setter.
			return;
		}

		if (this.nameInitials == null || !this.nameInitials.equals(nameInitials))
		{
			this.nameInitials = nameInitials;
			this.initialsDirty = true;
			this.resetSortString();
		}
	}

	private String getRemark()
	{
		return remark;
	}

	public final void setRemark(String remark)
	{
		// Only remarkInitials is reset; no dirty flag is raised and the sort string is kept.
		if (this.remark == null || !this.remark.equals(remark))
		{
			this.remark = remark;
			this.remarkInitials = null;
		}
	}

	public final void setAvatarUrl(String avatarUrl)
	{
		if (this.avatarUrl == null || !this.avatarUrl.equals(avatarUrl))
		{
			this.avatarUrl = avatarUrl;
			avatarDirty = true;
		}
	}

	public final String getStatus()
	{
		return status == null ? "" : status;
	}

	public final void setStatus(String status)
	{
		this.status = status;
		if (this.batchDepth.get() <= 0)
		{
			OnlineUserCache.getInstance().saveUser(this);
		}
	}

	public final String getSignature()
	{
		return signature == null ? "" : signature;
	}

	public final void setSignature(String signature)
	{
		this.signature = signature;
		if (this.batchDepth.get() <= 0)
		{
			OnlineUserCache.getInstance().saveUser(this);
		}
	}

	public final Gender getSex()
	{
		return this.sex == null ? Gender.UNKNOWN : this.sex;
	}

	public final void setSex(Gender sex)
	{
		// A null current value always counts as a change, even when the argument is also null.
		if (this.sex == null || this.sex != sex)
		{
			this.sex = sex;
			sexDirty = true;
		}
	}

	private long getGroupId()
	{
		return groupId;
	}

	private void setGroupId(long groupId)
	{
		this.groupId = groupId;
	}

	private String getAvatarUrl()
	{
		return this.avatarUrl == null ? "" : this.avatarUrl;
	}

	public final String getAvatar(Context context)
	{
		// A null URL uses the generated image name. An empty URL uses it only in colour-photo
		// mode; otherwise the empty URL itself is returned.
		return (this.avatarUrl == null || (this.avatarUrl.length() == 0 && LoginSession
		        .getInstance().useColorPhotoType)) ? getAvatarImageName(context)
		        : (this.avatarUrl == null ? "" : this.avatarUrl);
	}

	/**
	 * Shared by all contacts and built on first use, so each drawable is decoded and rounded only
	 * once.
	 */
	private static Bitmap computerAvatar;
	private static Bitmap maleAvatar;
	private static Bitmap femaleAvatar;

	/**
	 * The device id uses the computer image. In colour-photo mode the name is the MD5 of
	 * "AvatarText-" plus the colour for this sex, so a changed colour gives a new stored file
	 * name.
	 */
	public final String getAvatarImageName(Context context)
	{
		context = context.getApplicationContext();
		if (userId == ContactManager.MY_DEVICE_USER_ID)
		{
			return "headimage_computer";
		}
		else
		{
			if (IMClientApplication.getAppManager().useColorPhotoType)
			{
				return HashUtils
				        .md5String("AvatarText-"
				                + (getSex() == Gender.FEMALE ? IMClientApplication
				                        .getAppManager().womanColor : IMClientApplication
				                        .getAppManager().manColor));
			}
			else
			{
				return this.getSex() == Gender.FEMALE ? "headimage_female"
				        : "headimage_male";
			}
		}
	}

	/**
	 * Only in colour-photo mode: the last two characters of the display name, so "ABCD" gives
	 * "CD". In all other cases, and for the device id, the result is "".
	 */
	@NonNull
	public final String getShortName(Context context)
	{
		String shortName = "";
		if (userId == ContactManager.MY_DEVICE_USER_ID)
		{
			return "";
		}
		else
		{
			context = context.getApplicationContext();
			if (IMClientApplication.getAppManager().useColorPhotoType)
			{
				String avatarText = this.getDisplayName();
				if (avatarText != null && avatarText.length() > 2)
				{
					avatarText = avatarText.substring(avatarText.length() - 2);
				}

				return android.text.TextUtils.isEmpty(avatarText) ? ""
				        : avatarText;
			}
			else
			{
				return shortName;
			}
		}
	}

	/**
	 * The moments library's view of this user, which knows users by their open id.
	 */
	public final User toMomentsUser()
	{
		// Moments users are keyed by the display id, so a contact with id 0 and no fallbackId maps
		// to "".
		return new User(getDisplayId());
	}

	/**
	 * The user's stored card, without asking the server for a newer one.
	 */
	public final OrgProfile getUserProfile()
	{
		// Reads only the locally stored card JSON under the key for this user id; an absent card
		// passes "" to fromJson.
		return UserCardCache.fromJson(UserCardCache.getInstance().prefs.getString(UserCardCache.cardKey(userId), ""));
	}

	public final Bitmap getAvatarBitmap(Context context, boolean legacy)
	{
		context.getApplicationContext();
		if (userId == ContactManager.MY_DEVICE_USER_ID)
		{
			if (computerAvatar == null)
			{
				// Rounded to 200 by 200 with radius 100, which is the size the legacy colour path
				// checks for.
				Bitmap bitmap = BitmapUtils.createRoundedBitmap(((BitmapDrawable) context
				        .getResources().getDrawable(R.drawable.headimage_computer))
				        .getBitmap(), 200, 200, 100);
				computerAvatar = bitmap;
			}
			return computerAvatar;
		}
		else
		{
			if (IMClientApplication.getAppManager().useColorPhotoType)
			{
				// This colour comes from LoginSession, while the image names use the app manager's
				// colours.
				int randomColor = getSex() == Gender.FEMALE ? LoginSession
				        .getInstance().womanColor : LoginSession.getInstance().manColor;
				Bitmap avatar = null;
				// The legacy path reuses stored images, while the other path draws a fresh 200 by
				// 200 text bitmap on each call.
				if (legacy)
				{
					String shortName = getAvatarImageName(context);
					avatar = AppStorage.getInstance().getImage(shortName,
					        false);
					// A stored image is reused only at width 200; otherwise the blank colour image
					// for this sex is tried and is accepted only at width 100.
					if (avatar == null || avatar.getWidth() != 200)
					{
						String borderImageName = "blank_user_image_"
						        + (getSex() == Gender.FEMALE ? IMClientApplication
						                .getAppManager().womanColor
						                : IMClientApplication.getAppManager().manColor);
						avatar = AppStorage.getInstance().getImage(
						        borderImageName, false);
						if (avatar == null || avatar.getWidth() != 100)
						{
							// A blank text bitmap is rounded and saved under the blank image name,
							// so later calls load it instead of drawing it again.
							Bitmap original = BitmapUtils.createTextBitmap("", 100, 100,
							        randomColor);
							avatar = BitmapUtils.createRoundedBitmap(original, 100, 100, 50);
							AppStorage.getInstance().saveBitmap(avatar,
							        borderImageName, true, false);
						}
					}
				}
				else
				{
					avatar = BitmapUtils.createTextBitmap(getShortName(context), 200, 200,
					        randomColor);
				}
				return avatar;
			}
			else
			{
				if (this.getSex() == Gender.FEMALE)
				{
					if (femaleAvatar == null)
					{
						Bitmap bitmap = BitmapUtils.createRoundedBitmap(((BitmapDrawable) context
						        .getResources()
						        .getDrawable(R.drawable.headimage_female))
						        .getBitmap(), 200, 200, 100);
						femaleAvatar = bitmap;
					}
					return femaleAvatar;
				}
				else
				{
					if (maleAvatar == null)
					{
						Bitmap bitmap = BitmapUtils.createRoundedBitmap(((BitmapDrawable) context
						        .getResources()
						        .getDrawable(R.drawable.headimage_male))
						        .getBitmap(), 200, 200, 100);
						maleAvatar = bitmap;
					}
					return maleAvatar;
				}
			}
		}
	}

	public final String getAvatarUri(Context context, boolean legacy)
	{
		if (avatarUrl != null && avatarUrl.length() != 0)
		{
			// 用户自定义头像
			String uri = LoginSession.getInstance().cloudDriveUrl
			        .replace("{UID}", new Long(userId).toString()).replace(
			                "{Photo}", avatarUrl);
			uri = LoginSession.getInstance().signUrl(uri,
			        this.avatarUrl);

			return uri;
		}
		else
		{
			// 默认头像
			context.getApplicationContext();
			String shortName = getAvatarImageName(context);
			if (IMClientApplication.getAppManager().useColorPhotoType)
			{
				// The bitmap is generated and saved only when no file exists yet under the image
				// name, so later calls reuse that file.
				if (!AppStorage.getInstance().getImageFile(shortName).exists())
				{
					Bitmap avatarBitmap = getAvatarBitmap(context, true);
					AppStorage.getInstance().saveBitmap(avatarBitmap,
					        shortName, true, false);
				}
			}
			else
			{
				if (!AppStorage.getInstance().getImageFile(shortName).exists())
				{
					Bitmap avatarBitmap = getAvatarBitmap(context, false);
					AppStorage.getInstance().saveBitmap(avatarBitmap,
					        shortName, true, false);
				}
			}
			// The local file path is turned into a file URI for the default avatar.
			String uri = "file://"
			        + AppStorage.getInstance().getImagePath(shortName, false);

			return uri;
		}
	}
}
