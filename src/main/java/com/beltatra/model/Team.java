/*
 * Team is one chat team's profile, its member, manager and muted lists, and the per-member
 * remarks, identities, relations and duties. It turns all of that into one flat JSON string and
 * merges it back from one, and TeamManager.saveTeam stores the team. Members are also sorted into
 * letter sections for an index: this is built lazily and cached. Setters for the name, short name
 * and order raise nameChanged. A counter can hold off the save in getRemarkPinYin until the last
 * unLockSaveDB call, which saves the team. The member lists, remarks and user group are read and
 * replaced while holding this object's monitor.
 */
package com.beltatra.model;

import android.content.Context;
import android.text.TextUtils;
import android.util.LongSparseArray;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.beltatra.app.IMClientApplication;
import com.beltatra.net.ContactManager;
import com.beltatra.net.LoginSession;
import com.beltatra.net.OnlineUserCache;
import com.beltatra.net.TeamManager;
import com.beltatra.util.PinyinUtils;
import com.beltatra.utils.HashUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import kxh.vstyle.cn.R;

/**
 * Java serialization is separate from the JSON form: toJSONString writes a chosen subset of
 * fields, and fromJSONString merges that subset back.
 */
public final class Team implements Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * Label for the section that holds every member whose position is above zero, whatever their
	 * name starts with.
	 */
	private static final String TOP_MOST_SECTION = "↑";
	
	public static final int MAX_DISCUSSION_MEMBERS = 100; // 群讨论最多人数

	/**
	 * Defaults to GROUP; fromJSONString changes it only when the JSON has a "type" key.
	 */
	private  TeamType type = TeamType.GROUP;
	private long id;
	private long number;
	private long owner;
	private int maxMembers;
	private String name;
	private String shortName;
	private String photo;
	private String remark;
	private String remarkPinYin;
	private long groupID = 0;
	private String namePinYin;
	private double position;
	
	private double order;
	
	/// <summary>
	/// 学校ID
	/// </summary>
	private long schoolId;

	/// <summary>
	/// 学校名称
	/// </summary>
	private String schoolName;

	/// <summary>
	/// 是否认证
	/// </summary>
	private boolean certified;
	
	private String identity;
	
	/// <summary>
	///     成员列表
	/// </summary>
	private List<Long> memberList;
	/// <summary>
	///     管理员列表
	/// </summary>
	private List<Long> managerList;
	/// <summary>
	///     禁言列表
	/// </summary>
	private List<Long> gagList;
	
	/// <summary>
	/// 群设置的身份
	/// </summary>
	private LongSparseArray<String> identities;

	/// <summary>
	/// 成员指定的身份信息
	/// </summary>
	private LongSparseArray<UserIdentities> memberIdentities;
	
	private RelationGraph familyRelations;

	private DutyStore userTeamDuties;
		
	/**
	 * The three versions start at -1 and go through JSON as plain longs; an absent key keeps the
	 * current value.
	 */
	private long membersVersion = -1;
	private long orgVersion = -1;
	
	private long statusVersion = -1;

	/// <summary>
	///     群内别名
	/// </summary>	
	private LongSparseArray<String> remarks;
	/**
	 * Keyed by member id like remarks; setTeamMembers derives each value from the remark with
	 * PinyinUtils.toPinyin.
	 */
	private LongSparseArray<String> remarksPinYin;
	
	///     分组信息
	/// </summary>
	private UserGroup userGroup;
	
	/**
	 * Cached index built by getLetterSections(Context) when null or empty; fromJSONString sets it
	 * to null when its key is missing.
	 */
	private List<LetterGroup> letterSections;
	
	/// <summary>
	/// 经纬度坐标
	/// </summary>
	private PoiLocation location;

	/**
	 * toJSONString writes 0 when this is null, so after a round trip it reads back as a Date at
	 * time zero rather than null.
	 */
	private Date lastGetMembersTime = null; // 最后获取成员的时间
	
	
	public double getPosition() {
		return position;
	}

	public void setPosition(double position) {
		this.position = position;
	}
	
	

	public double getOrder() {
		return order;
	}

	public void setOrder(double order) {
		// Exact double comparison: only a different value replaces the order and raises
		// nameChanged.
		if(this.order!=order)
		{
			this.order = order;
			nameChanged = true;
		}
		
	}



	/**
	 * Nesting counter: each lockSaveDB needs a matching unLockSaveDB. While it is above zero,
	 * getRemarkPinYin skips its own save.
	 */
	private AtomicInteger lockSaveDB = new AtomicInteger();

	public void lockSaveDB() {
		lockSaveDB.incrementAndGet();
	}

	public boolean isLockSaveDB() {
		return lockSaveDB.get() > 0;
	}

	public void unLockSaveDB() {
		// Example: two locks give 2; the first unlock leaves 1 and does not save; the second
		// reaches 0 and saves. An extra unlock drives the count to -1, which is reset to 0, and
		// the team is still saved.
		if (lockSaveDB.decrementAndGet() <= 0) {
			lockSaveDB.set(0);
			TeamManager.getInstance().saveTeam(this);
		}
	}
	
	/**
	 * The int values are what the JSON "type" field stores.
	 */
	public enum TeamType {
		TEAM(0), CLASS(1), GROUP(2), ORG(99), DISABLE(100);

		private int value = 0;

		private TeamType(int value) {
			this.value = value;
		}

		/**
		 * Any int other than 0, 1, 2, 99 and 100 maps to TEAM, so 5 in stored JSON comes back as
		 * TEAM.
		 */
		public static TeamType valueOf(int value) { // 手写的从int到enum的转换函数
			switch (value) {
			case 0:
				return TEAM;
			case 1:
				return CLASS;
			case 2:
				return GROUP;
			case 99:
				return ORG;
			case 100:
				return DISABLE;
			default:
				return TEAM;
			}
		}

		/**
		 * Only CLASS gets the class label; every other value, including GROUP, ORG and DISABLE,
		 * gets the team label.
		 */
		public String toString(Context context)
		{
			switch(value)
			{
			case 0:
				return context.getString(R.string.address_book_group_team);
			case 1:
				return context.getString(R.string.address_book_group_class);
			case 2:
				return context.getString(R.string.address_book_group_team);
			case 99:
				return context.getString(R.string.address_book_group_team);
			case 100:
				return context.getString(R.string.address_book_group_team);
			default:				
				return context.getString(R.string.address_book_group_team);
			}
		}
		
	
		public int value() {
			return this.value;
		}
	}

	/**
	 * Raised by setName, setShortName and setOrder when their value changes. Only setNameChanged
	 * lowers it again.
	 */
	private boolean nameChanged = false;
	public boolean isNameChanged()
	{
		return nameChanged;		
	}
	
	public void setNameChanged(boolean changed)
	{
		nameChanged = changed;		
	}

	
	public String getLastInfoMD5() {
		return lastInfoMD5;
	}

	/**
	 * MD5 of the last JSON text this object wrote in toJSONString or read in fromJSONString; empty
	 * until one of them runs.
	 */
	private String lastInfoMD5 = "";
	
	public void setLetterSections(List<LetterGroup> letterSections) {
		this.letterSections = letterSections; 
	}
	
	
	/**
	 * Builds with the member list and remarksPinYin only. Remarks, nickname pinyin and positions
	 * are passed as null, so display names and positions come from the online user cache. The team
	 * is then saved even when the lock counter is held. If the build comes out empty, it is
	 * rebuilt on the next call.
	 */
	public List<LetterGroup> getLetterSections(Context context) {
		if (letterSections == null || letterSections.size() == 0) {
			letterSections = getLetterSections(context, getMemberList(), this.remarksPinYin, null, null, null);			
			TeamManager.getInstance().saveTeam(this);			
		}
		return letterSections;
	}

	
	
	
	/**
	 * Groups member ids into letter sections, then sorts the ids inside each section. Sections
	 * stay in the order their first member is met; the sections themselves are not sorted. A
	 * member who needs the cache but gets no Contact back is left out of every section.
	 */
	public static List<LetterGroup> getLetterSections(final Context context, final List<Long> allMembers, 
			final LongSparseArray<String> remarksPinYin,
			final LongSparseArray<String> remarks,
			final LongSparseArray<String> nickNamePinYin,
			final LongSparseArray<Double> positions) {		
		
		// 初始化用户索引排序表
		final List<LetterGroup> letterSections = new ArrayList<LetterGroup>();
		
		// Each id is handled only once even if allMembers repeats it. The list lookup is linear,
		// so the check costs grows with the square of the member count.
		List<Long> userHasGrouped = new ArrayList<Long>();
		Iterator<Long> it = allMembers.iterator();
		IMClientApplication app = (IMClientApplication) context.getApplicationContext();

		
		
		while (it.hasNext()) {
			long memberId = it.next();	
			// 判断是否已经分组过
			if( userHasGrouped.indexOf(memberId) >= 0 )
				continue;
			userHasGrouped.add(memberId);
			
			
			
				// The initials source is tried in order: remark pinyin, then nickname pinyin, then
				// the cached contact's preferred initials.
				String displayPinYin = "#";
				if (remarksPinYin != null && remarksPinYin.indexOfKey(memberId) >= 0){
					displayPinYin = remarksPinYin.get(memberId);
				}else if (nickNamePinYin != null && nickNamePinYin.indexOfKey(memberId) >= 0) {
					displayPinYin = nickNamePinYin.get(memberId);
				} else {
					Contact memberInfo = IMClientApplication.getOnlineUserCache().loadUser(memberId, false, true);
					if (memberInfo == null){
						continue;
					}
					else
					{
						displayPinYin = memberInfo.getPreferredInitials();
					}
				}
				String firstLetter = displayPinYin;			
				
				// Falls back to the cached contact's preferred initials, not its display name,
				// when no remark exists.
				String displayName = "#";
				if (remarks != null && remarks.indexOfKey(memberId) >= 0){
					displayName = remarks.get(memberId);
				}else {
					Contact memberInfo = IMClientApplication.getOnlineUserCache().loadUser(memberId, false, true);
					if (memberInfo == null){
						continue;
					}
					else
					{
						displayName = memberInfo.getPreferredInitials();
					}
				}
				
				
				// A position from the map wins; otherwise Contact.position from the cache is used.
				double position = 0;
				
				if (positions != null && positions.indexOfKey(memberId) >= 0){
					position = positions.get(memberId);
				}else{
					Contact memberInfo = IMClientApplication.getOnlineUserCache()
							.loadUser(memberId, false, true);
					if (memberInfo == null){
						continue;
					}
					else
					{
						position = memberInfo.position;
					}
				}
				
				
				String sectionLetter;
				// Example: position 2 goes to "↑". With position 0, pinyin "zhang" gives "Z",
				// pinyin "3abc" gives "#", and empty pinyin with display name "li" gives "L". A
				// first character outside A to Z after upper-casing always becomes "#".
				if (position > 0) {
					sectionLetter = TOP_MOST_SECTION;
				} else {
					if (!TextUtils.isEmpty(firstLetter)) {
						sectionLetter = firstLetter.substring(0, 1).toUpperCase();
					} else if (!TextUtils.isEmpty(displayName)) {
						sectionLetter = displayName.substring(0, 1).toUpperCase();
					} else {
						sectionLetter = "#";
					}
					if (sectionLetter.charAt(0) < 'A' || sectionLetter.charAt(0) > 'Z') {
						sectionLetter = "#";
					}
				}
				
				LetterGroup section = null;
				boolean match = false;
				// Linear search by exact label; a new section is appended only when no label
				// matches.
				for (int i = 0; i < letterSections.size(); i++) {
					section = letterSections.get(i);
					if (section.getLetter().equals(sectionLetter)) {
						match = true;
						break;
					}
				}
				
				if (!match) {
					section = new LetterGroup();
					section.setLetter(sectionLetter);
					letterSections.add(section);
				}
				
				if (!section.getUsers().contains(memberId))
					section.getUsers().add(memberId);
			
		}
		
		// Each section's own user list is sorted in place, so the returned sections hold their
		// members in comparator order.
		for (final LetterGroup mlSection : letterSections) {
			Collections.sort(mlSection.getUsers(), new Comparator<Long>(){
				// When a positions map is given, a higher position sorts first and equal positions
				// fall through to the names. Without the map, only the "↑" section compares cached
				// Contact positions. Names come from remarks when that map is given, else from
				// cached display names. A name of "#" becomes "_", which in code-unit order sorts
				// after "A" to "Z" but before lower-case letters.
				private int compareMembers(Long lhs, Long rhs) {
					Contact lMember = null;
					Contact rMember = null;
					double lp = 0;
					double rp = 0;
					String leftName = "#";
					String rightName = "#";
			
		
					if (positions != null){
						lp = positions.indexOfKey(lhs) >= 0 ? positions.get(lhs):0;
						rp = positions.indexOfKey(rhs) >= 0 ? positions.get(rhs):0;
						if (rp > lp)
							return 1;
						if (lp > rp)
							return -1;
					}else if(mlSection.getLetter().equals(TOP_MOST_SECTION)){				
						lMember = IMClientApplication.getOnlineUserCache().loadUser(lhs,
								false, true);
						rMember = IMClientApplication.getOnlineUserCache().loadUser(rhs,
								false, true);
						if (rMember.position > lMember.position)
							return 1;
						if (lMember.position > rMember.position)
							return -1;
					}
		
					if (remarks != null) {
						leftName = remarks.indexOfKey(lhs) >= 0 ? remarks.get(lhs)
								: "#";
						rightName = remarks.indexOfKey(rhs) >= 0 ? remarks.get(rhs)
								: "#";
					} else {
						lMember = IMClientApplication.getOnlineUserCache().loadUser(lhs,
								false, true);
						rMember = IMClientApplication.getOnlineUserCache().loadUser(rhs,
								false, true);
						
						leftName = lMember.getDisplayName() == null || lMember.getDisplayName().length() == 0 ? "#" : lMember.getDisplayName();
						rightName = rMember.getDisplayName() == null || rMember.getDisplayName().length() == 0 ? "#" : rMember.getDisplayName();
					}
					
					if (leftName.equals("#"))
					{
						leftName = "_";
					}
					
					if (rightName.equals("#"))
					{
						rightName = "_";
					}
					// Plain case-sensitive String.compareTo, so "Zoe" sorts before "amy".
					return leftName.compareTo(rightName);
				}
			
				@Override
				public int compare(Long lhs, Long rhs) {
					return compareMembers(lhs, rhs);
				}
				
			});
		}
		return letterSections ;
	}

	
	
	/**
	 * fastjson writes a LongSparseArray as {}, so each one is written as a map keyed by id: the form
	 * that fromJSONString falls back to reading. A null array stays null.
	 */
	static <T> Map<Long, T> toMap(LongSparseArray<T> array) {
		if (array == null)
			return null;
		Map<Long, T> map = new HashMap<Long, T>();
		for (int i = 0; i < array.size(); i++)
			map.put(array.keyAt(i), array.valueAt(i));
		return map;
	}

	/**
	 * Each nested value is written as its own JSON text inside a string field, and fromJSONString
	 * parses that text a second time. The id, name and short name are not written, so reading the
	 * JSON back leaves them as they were. Side effect: lastInfoMD5 is updated. The result is "" if
	 * a JSONException is thrown.
	 */
	public String toJSONString() {
		final JSONObject json = new JSONObject();
		String jsonStr = "";
		try {
			json.put("number", number);
			json.put("owner", owner);
			json.put("order", order);
			json.put("maxMembers", maxMembers);
			/// <summary>
			/// 学校ID
			/// </summary>
			json.put("schoolId", schoolId);

			/// <summary>
			/// 学校名称
			/// </summary>
			json.put("schoolName",schoolName);

			/// <summary>
			/// 是否认证
			/// </summary>
			json.put("certified", certified);
			
			json.put("type", type.value());
			
			json.put("identity", identity);
			
			json.put("photo", photo);
			json.put("remark", remark);
			json.put("groupID", groupID);
			
			json.put("membersVersion", membersVersion);
			json.put("orgVersion", orgVersion);
			json.put("statusVersion", statusVersion);
			json.put("lastGetMembersTime",
					lastGetMembersTime == null ? 0 : lastGetMembersTime);
			
			json.put("position", position);
			
			// Nested values are stored as strings rather than objects; the matching fields in
			// fromJSONString read them with getString and parse again.
			json.put("location", JSON.toJSONString(location));
			
			json.put("memberList", JSON.toJSONString(memberList));			
			json.put("managerList", JSON.toJSONString(managerList));
			json.put("gagList", JSON.toJSONString(gagList));
			
			// toMap is used because fastjson writes a LongSparseArray as {}; the map form is what
			// the fallback branches in fromJSONString read.
			json.put("identities", JSON.toJSONString(toMap(identities)));
			json.put("memberIdentities", JSON.toJSONString(toMap(memberIdentities)));
			// A missing graph or store is written as "{}", so after reading it back the field is
			// set to whatever the class's own fromJSONString builds from an empty object.
			json.put("familyRelations", familyRelations == null ? "{}" : familyRelations.toJSONString());
			json.put("userTeamDuties", userTeamDuties == null ? "{}" : userTeamDuties.toJSONString());
			
			json.put("remarks", JSON.toJSONString(toMap(remarks)));
			json.put("remarksPinYin", JSON.toJSONString(toMap(remarksPinYin)));
			
			json.put("userGroup", JSON.toJSONString(userGroup));	
			json.put("letterSections", JSON.toJSONString(letterSections));
		
			jsonStr = json.toString();
			// The hash covers exactly the returned string.
			lastInfoMD5 =  HashUtils.md5String(jsonStr);
			
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonStr;
	}

	/**
	 * Merges rather than replaces: each key that is present overwrites its field, and an absent
	 * key keeps the current value. The exception is letterSections, which becomes null. Null or
	 * empty input changes nothing. On a JSONException, fields assigned before the failure stay
	 * changed and the rest are skipped.
	 */
	public void fromJSONString(String jsonStr) {

		if (jsonStr == null || jsonStr.length() == 0)
			return;
		try {
			JSONObject jsonObject = JSON.parseObject(jsonStr);
			
			if (jsonObject != null)
			{
				number = jsonObject.containsKey("number") ? jsonObject
						.getLong("number") : number;
				owner = jsonObject.containsKey("owner") ? jsonObject.getLong("owner")
						: owner;
				order = jsonObject.containsKey("order") ? jsonObject.getDouble("order")
						: order;
				
				maxMembers = jsonObject.containsKey("maxMembers") ? jsonObject.getIntValue("maxMembers")
						: maxMembers;
						
				/// <summary>
				/// 学校ID
				/// </summary>
				schoolId = jsonObject.containsKey("schoolId") ? jsonObject.getLong("schoolId") : schoolId;

				/// <summary>
				/// 学校名称
				/// </summary>
				schoolName = jsonObject.containsKey("schoolName") ? jsonObject.getString("schoolName") : schoolName;

				/// <summary>
				/// 是否认证
				/// </summary>
				certified = jsonObject.containsKey("certified") ? jsonObject.getBoolean("certified") : certified;
						
				// Goes through TeamType.valueOf(int), so an unknown stored number becomes TEAM.
				type = jsonObject.containsKey("type") ? TeamType
						.valueOf(jsonObject.getIntValue("type")) : type;						
				
				identity = jsonObject.containsKey("identity") ? jsonObject.getString("identity") : identity;						
				
				
				photo = jsonObject.containsKey("photo") ? jsonObject
						.getString("photo") : photo;
				remark = jsonObject.containsKey("remark") ? jsonObject
						.getString("remark") : remark;
				groupID = jsonObject.containsKey("groupID") ? jsonObject
						.getLong("groupID") : groupID;
						
				
						
				position = jsonObject.containsKey("position") ? jsonObject.getDouble("position")
						: position;
						
				location = jsonObject.containsKey("location") ? JSON.parseObject(
						jsonObject.getString("location"), PoiLocation.class) : location;
						
						
				memberList = jsonObject.containsKey("memberList") ? JSON.parseObject(
						jsonObject.getString("memberList"),
						new TypeReference<List<Long>>() {
						}) : memberList;
						

				managerList = jsonObject.containsKey("managerList") ? JSON
						.parseObject(jsonObject.getString("managerList"),
								new TypeReference<List<Long>>() {
								}) : managerList;
								
				gagList = jsonObject.containsKey("gagList") ? JSON.parseObject(
						jsonObject.getString("gagList"),
						new TypeReference<List<Long>>() {
						}) : gagList;
						
				familyRelations = jsonObject.containsKey("familyRelations") ? RelationGraph.fromJSONString(jsonObject
						.getString("familyRelations")) : familyRelations;
				
				userTeamDuties = jsonObject.containsKey("userTeamDuties") ? DutyStore.fromJSONString(jsonObject
						.getString("userTeamDuties")) : userTeamDuties;
						
				// First tries to parse straight into a LongSparseArray. When that throws, the
				// value is parsed as a Map keyed by Long, the form toJSONString writes, and copied
				// entry by entry. If the key is absent, the try branch does not throw, so the
				// fallback only runs when the key exists. The same pattern repeats for
				// memberIdentities, remarks and remarksPinYin below.
				try  {
					identities = jsonObject.containsKey("identities") ? JSON
							.parseObject(jsonObject.getString("identities"), new TypeReference<LongSparseArray<String>>() {
							}) : identities;
				} catch (Exception e) {
					// Starts from a new empty array, so the old identities are dropped even if the
					// map parse returns null.
					identities = new  LongSparseArray<String>();
					
					Map<Long, String> tempIdentities = jsonObject.containsKey("identities") ? 
							JSON.parseObject(jsonObject.getString("identities"), new TypeReference<Map<Long, String>>() {
							}) : null;
					if (tempIdentities != null)
					{
						for (Iterator iterator = tempIdentities.keySet().iterator(); iterator.hasNext();) {
							Long userId = (Long) iterator.next();
							identities.put(userId, tempIdentities.get(userId));
						}					
					}
				}	
						
				try  {
					memberIdentities = jsonObject.containsKey("memberIdentities") ? JSON
							.parseObject(jsonObject.getString("memberIdentities"), new TypeReference<LongSparseArray<UserIdentities>>() {
							}) : memberIdentities;				
				} catch (Exception e) {
					memberIdentities = new  LongSparseArray<UserIdentities>();
					
					Map<Long, UserIdentities> tempMemberIdentities = jsonObject.containsKey("memberIdentities") ? 
							JSON.parseObject(jsonObject.getString("memberIdentities"), new TypeReference<Map<Long, UserIdentities>>() {
							}) : null;
							
					if (tempMemberIdentities != null)
					{
						for (Iterator iterator = tempMemberIdentities.keySet().iterator(); iterator.hasNext();) {
							Long userId = (Long) iterator.next();
							memberIdentities.put(userId, tempMemberIdentities.get(userId));
						}					
					}
				}
						
						

				try  {
					remarks = jsonObject.containsKey("remarks") ? JSON
							.parseObject(jsonObject.getString("remarks"), new TypeReference<LongSparseArray<String>>() {
							}) : remarks;
				} catch (Exception e) {
					remarks = new  LongSparseArray<String>();
					Map<Long, String> tempRemarks = jsonObject.containsKey("remarks") ? 
							JSON.parseObject(jsonObject.getString("remarks"), new TypeReference<Map<Long, String>>() {
							}) : null;
					if (tempRemarks != null)
					{
						for (Iterator iterator = tempRemarks.keySet().iterator(); iterator.hasNext();) {
							Long userId = (Long) iterator.next();
							remarks.put(userId, tempRemarks.get(userId));
						}					
					}
				}
							
				
				
				
				
				try  {
							
					remarksPinYin = jsonObject.containsKey("remarksPinYin") ? JSON.parseObject(
							jsonObject.getString("remarksPinYin"),
							new TypeReference<LongSparseArray<String>>() {
							}) : remarksPinYin;
				} catch (Exception e) {
					remarksPinYin = new  LongSparseArray<String>();
					Map<Long, String> tempRemarksPinYin = jsonObject.containsKey("remarksPinYin") ? 
							JSON.parseObject(jsonObject.getString("remarksPinYin"), new TypeReference<Map<Long, String>>() {
							}) : null;
					if (tempRemarksPinYin != null)
					{
						for (Iterator iterator = tempRemarksPinYin.keySet().iterator(); iterator.hasNext();) {
							Long userId = (Long) iterator.next();
							remarksPinYin.put(userId, tempRemarksPinYin.get(userId));
						}						
					}
				}
						
				// Every group in the tree is then stamped with getId(), so the id must be set
				// before this method for the groups to carry the right team id.
				userGroup = jsonObject.containsKey("userGroup") ? JSON.parseObject(
						jsonObject.getString("userGroup"), UserGroup.class)
						: userGroup;
						
				if (userGroup != null)
				{
					setUserGroupTeamId(userGroup);
				}
				
						
				// Unlike the other fields, a missing key clears the cache, and
				// getLetterSections(Context) will rebuild it.
				letterSections = jsonObject.containsKey("letterSections") ? JSON.parseObject(
								jsonObject.getString("letterSections"),
								new TypeReference<List<LetterGroup>>() {
								}) : null;

				lastGetMembersTime = jsonObject
						.containsKey("lastGetMembersTime") ? jsonObject
						.getDate("lastGetMembersTime") : lastGetMembersTime;
				membersVersion = jsonObject.containsKey("membersVersion") ? jsonObject
						.getLong("membersVersion") : membersVersion;				
				orgVersion = jsonObject.containsKey("orgVersion") ? jsonObject
						.getLong("orgVersion") : orgVersion;
				
				statusVersion = jsonObject.containsKey("statusVersion") ? jsonObject
						.getLong("statusVersion") : statusVersion;
				
				// Hashes the input text as given, not a fresh serialization of the merged fields.
				lastInfoMD5 =  HashUtils.md5String(jsonStr);
							
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}
	
	
	/**
	 * Recurses down the whole group tree, so the depth of recursion equals the nesting depth of
	 * the groups.
	 */
	private void setUserGroupTeamId(UserGroup userGroup) {
		userGroup.setTeamId(this.getId());
		for (UserGroup group : userGroup.getGroups()) {
			setUserGroupTeamId(group);
		}
	}
	
	/**
	 * A team counts as a discussion when its id is in ContactManager's ungrouped-teams list; the
	 * long id is boxed, so Long.equals does the match.
	 */
	public boolean isDiscussion() {
		List<Long> ungroupedTeams = ContactManager.getInstance().getUngroupedTeams().getTeams();
		
		return ungroupedTeams.contains(this.getId());
	}
	
	
	/**
	 * Created on first access, so this never returns null, while the JSON form writes "{}" when
	 * the field is still null.
	 */
	public RelationGraph getFamilyRelations(){
		if(this.familyRelations == null){
			this.familyRelations = new RelationGraph();
		}
		
		return this.familyRelations;
	}
	
	public DutyStore getUserTeamDuties(){
		if(this.userTeamDuties == null){
			this.userTeamDuties = new DutyStore();
		}
		
		return this.userTeamDuties;
	}
	
	
	/**
	 * Unlike getMemberList, this has no lazy creation and can return null.
	 */
	public LongSparseArray<String> getIdentities(){
		return this.identities;
	}
	
	public LongSparseArray<UserIdentities> getMemberIdentities(){
		return this.memberIdentities;
	}
	
	public UserIdentities getMemberIdentity(long userID){
		if(this.memberIdentities != null && this.memberIdentities.indexOfKey(userID) >= 0)
			return this.memberIdentities.get(userID);
		return null;
	}
	
	/**
	 * Joins the names of the member's identities with commas, in the order of the member's
	 * identity ids, and skips ids with no name in the team's identities. Example: ids [3, 7] with
	 * names {3: "A", 7: "B"} give "A,B"; if only 7 is named, the result is "B". A member with no
	 * entry gives "".
	 */
	public String getMemberIdentitiesName(long userID){
		String ret = "";
		if(this.memberIdentities != null){
			if(this.memberIdentities.indexOfKey(userID) >= 0){
				UserIdentities userIdentities = this.memberIdentities.get(userID);
				if(userIdentities != null){
					for(int i=0; i<userIdentities.getIdentities().size(); i++){
						long identityID = userIdentities.getIdentities().get(i);
						if(this.getIdentities().indexOfKey(identityID) >= 0){
							if(ret != "")
								ret += "," + this.getIdentities().get(identityID);
							else {
								ret += this.getIdentities().get(identityID);
							}
						}
					}
				}
			}
		}
		
		return ret;
	}
	
	/**
	 * Each lookup is guarded, so an unknown user or missing array gives false rather than failing;
	 * the final test is UserIdentities.containsIdentity.
	 */
	public boolean memberContainsIdentity(long userID, int identityId){
		return this.memberIdentities != null && this.memberIdentities.indexOfKey(userID) >= 0 && 
				this.memberIdentities.get(userID) != null && this.memberIdentities.get(userID).containsIdentity(identityId);
	}
	
	/**
	 * remarks must not be null, because its size is read first. The pinyin is computed outside the
	 * lock. Then all seven references are swapped in one synchronized block, so the synchronized
	 * getters never see new lists with old remarks. The lists are stored as given, not copied.
	 * letterSections is left unchanged here.
	 */
	public void setTeamMembers(ArrayList<Long> memberList, ArrayList<Long> managerList, 
			ArrayList<Long> gagList,
			LongSparseArray<String> remarks,			
			final LongSparseArray<String> identities,
			final LongSparseArray<UserIdentities> memberIdentities
			){
		LongSparseArray<String> remarksPinYin = new LongSparseArray<String>();		
		for (int i = 0; i < remarks.size(); i++) {
			long key = remarks.keyAt(i);
			remarksPinYin.put(key, PinyinUtils.toPinyin(remarks.get(key)));
		}
		
		synchronized (this) {
			this.memberList = memberList;
			this.managerList = managerList;
			this.gagList = gagList;
			
			this.remarks = remarks;
			this.remarksPinYin = remarksPinYin;
			
			this.identities = identities;
			this.memberIdentities = memberIdentities;
		}
	}

	/**
	 * Does nothing when there is no member list; members the cache cannot load are skipped.
	 */
	public void clearUserState() {
		if (this.memberList == null)
			return;

		for (long memberId : this.memberList) {
			Contact userInfo = OnlineUserCache.getInstance().loadUser(memberId,
					true, true);
			if (userInfo != null)
				userInfo.clearClients();
		}

	}

	/**
	 * Lazily creates an empty group under the same monitor that setUserGroup uses.
	 */
	public UserGroup getUserGroup() {
		synchronized (this) {
			if (userGroup == null)
				userGroup = new UserGroup();
			return userGroup;
		}
	}

	/**
	 * userGroup must not be null, because setUserGroupTeamId dereferences it. The whole tree is
	 * stamped with this team's id before it becomes visible.
	 */
	public void setUserGroup(UserGroup userGroup) {
		synchronized (this) {
			setUserGroupTeamId(userGroup);
			this.userGroup = userGroup;
		}
	}

	/**
	 * Locks the group object itself rather than this. It checks the root, then each direct child.
	 * Deeper levels go through each child's own getGroup. The first match is returned, or null if
	 * there is none.
	 */
	public UserGroup getGroup(long groupId) {
		synchronized (this.getUserGroup()) {

			if (userGroup.getId() == groupId)
				return userGroup;
			for (final UserGroup group : userGroup.getGroups()) {
				if (group.getId() == groupId)
					return group;
				else {
					UserGroup subGroup = group.getGroup(groupId);
					if (subGroup != null)
						return subGroup;
				}
			}
			return null;
		}
	}
	
	public LongSparseArray<String> getRemarksPinYin() {
		return remarksPinYin;
	}
	
	/**
	 * Like getManagerList, an empty list is created and kept on first access. getGagList and
	 * getRemarks below can return null.
	 */
	public List<Long> getMemberList() {
		synchronized (this) {
			if (memberList == null)
				memberList = new ArrayList<Long>();
			return memberList;
		}
	}

	public List<Long> getManagerList() {
		synchronized (this) {
			if (managerList == null)
				managerList = new ArrayList<Long>();
			return managerList;
		}
	}

	public List<Long> getGagList() {
		synchronized (this) {
			return gagList;
		}
	}

	public LongSparseArray<String> getRemarks() {
		synchronized (this) {
			return remarks;
		}
	}

	public Date getLastGetMembersTime() {
		return lastGetMembersTime;
	}

	public void setLastGetMembersTime(Date lastGetMembersTime) {
		this.lastGetMembersTime = lastGetMembersTime;
	}

	public long getStatusVersion() {
		return statusVersion;
	}
	
	public void setStatusVersion(long statusVersion) {
		this.statusVersion = statusVersion;
	}
	
	public long getMembersVersion() {
		return membersVersion;
	}

	public void setMembersVersion(long membersVersion) {
		this.membersVersion = membersVersion;
	}
	
	public long getOrgVersion() {
		return orgVersion;
	}

	public void setOrgVersion(long orgVersion) {
		this.orgVersion = orgVersion;
	}
	
	public long getSchoolId()
	{
		return schoolId;
	}
	
	public void setSchoolId(long schoolId)
	{
		this.schoolId = schoolId;
	}

	/// <summary>
	/// 学校名称
	/// </summary>
	public String getSchoolName()
	{
		if(schoolName == null)
			schoolName = "";
		return schoolName;
	}
	
	public void setSchoolName(String schoolName)
	{
		this.schoolName = schoolName;
	}
	
	/// <summary>
	/// 是否认证
	/// </summary>
	public boolean isCertified()
	{
		return certified;
	}
	
	public void setCertified(boolean certified)
	{
		this.certified = certified;
	}
	

	public TeamType getType() {
		return type;
	}

	public void setType(TeamType type) {
		this.type = type;
	}
	
	public String getIdentity() {
		return identity;
	}

	public void setIdentity(String identity) {
		this.identity = identity;
	}

	public PoiLocation getLocation() {
		return location;
	}

	public void setLocation(PoiLocation location) {
		this.location = location;
	}

	/**
	 * Cached as the two parts from toPinyinPair joined together. It is recomputed while empty,
	 * setName clears it, and "" is returned when nothing can be built.
	 */
	public String getNamePinYin() {
		if (namePinYin == null || namePinYin.length() == 0) {
			String[] namePinYinPair = PinyinUtils.toPinyinPair(name);
			if (namePinYinPair != null)
				namePinYin = namePinYinPair[0] + namePinYinPair[1];
		}

		return namePinYin == null ? "" : namePinYin;
	}

	public void setNamePinYin(String namePinYin) {
		this.namePinYin = namePinYin;
	}

	/**
	 * The team's stored card, without asking the server for a newer one.
	 */
	public OrgProfile getTeamProfile() {
		return TeamManager.parseCardInfo(TeamManager.getInstance().preferences.getString(TeamManager.teamCardKey(getId()), ""));
	}

	/**
	 * Computed the same way as getNamePinYin, but from the remark. A new value saves the team
	 * unless the lock counter is held. Unlike getNamePinYin, this can return null.
	 */
	public String getRemarkPinYin() {
		if (remarkPinYin == null || remarkPinYin.length() == 0) {
			String[] namePinYinPair = PinyinUtils.toPinyinPair(remark);
			if (namePinYinPair != null) {
				remarkPinYin = namePinYinPair[0] + namePinYinPair[1];

				if (this.lockSaveDB.get() <= 0)
					TeamManager.getInstance().saveTeam(this);
			}
		}

		return remarkPinYin;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public long getNumber() {
		return number;
	}

	public void setNumber(long number) {
		this.number = number;
	}

	public long getOwner() {
		return owner;
	}

	public void setOwner(long owner) {
		this.owner = owner;
	}
	

	public int getMaxMembers() {
		return maxMembers;
	}

	public void setMaxMembers(int maxMembers) {
		this.maxMembers = maxMembers;
	}

	/**
	 * A null name reads as "", which getShortName also relies on.
	 */
	public String getName() {
		return name == null ? "" : name;
	}

	/**
	 * A change clears the cached pinyin so getNamePinYin rebuilds it, and raises nameChanged. A
	 * null current name always counts as a change.
	 */
	public void setName(String name) {
		if (this.name == null || !this.name.equals(name)) {
			this.name = name;
			this.namePinYin = null;
			nameChanged = true;
		}
	}

	/**
	 * An empty or null short name falls back to getName, so this never returns null.
	 */
	public String getShortName() {			
		return TextUtils.isEmpty(this.shortName) ? this.getName() : this.shortName;
	}

	public void setShortName(String shortName) {
		if (this.shortName == null || !this.shortName.equals(shortName)) {
			this.shortName = shortName;
			nameChanged = true;
		}	
	}
	
	public String getPhoto() {
		return photo;
	}

	public void setPhoto(String photo) {
		this.photo = photo;
	}
	
	public String getRemark() {
		return remark;
	}

	/**
	 * Clears the cached remark pinyin on change, but does not raise nameChanged.
	 */
	public void setRemark(String remark) {
		if (this.remark == null || !this.remark.equals(remark)) {
			this.remark = remark;
			this.remarkPinYin = null;
		}
	}
	

	
	public long getGroupID() {
		return groupID;
	}
	
	public void setGroupID(long groupID) {
		this.groupID = groupID;
	}

	/**
	 * Example: id 42 with photo "a.jpg" gives the key "teams/42/photos/a.jpg", which
	 * LoginSession.buildPhotoUrl turns into the URL. With no photo the result is "".
	 */
	public String getPhotoURL() {
		String photoURL = "";
		if (this.photo != null && this.photo.length() != 0)
		{
			String ossKey = "teams/"+this.getId()+"/photos/"+this.photo;
			photoURL =LoginSession.getInstance().buildPhotoUrl(ossKey);
		}
		return photoURL;

	}
}
