/*
 * Manages XMPP multi-user chat rooms as the app's groups, using Smack's MultiUserChat. It keeps
 * three pieces of state: allGroups (RTGroup by group id, loaded from RTChatDB), multiUserChats
 * (MultiUserChat by room JID) and a list of RTGroupChangeListener. Create, add, remove, exit and
 * delete operations first act on the server room, then change the local RTGroup and persist it
 * through RTChatDB. init must run with a live connection before server work, and loadAllGroups
 * must run before any method reads allGroups. Inner listeners handle incoming presence, invitation
 * and subject packets: they delete or rename local groups and notify the change listeners, and
 * queue invitations that arrive before the app is initialised for processOfflineMessages.
 */
package cn.com.garrolix.chat;

import android.content.Context;

import cn.com.garrolix.chat.exceptions.EaseMobException;
import cn.com.garrolix.chat.exceptions.RTPermissionException;
import cn.com.garrolix.corelib.utils.DateUtils;
import cn.com.garrolix.corelib.utils.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketExtensionFilter;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smackx.Form;
import org.jivesoftware.smackx.FormField;
import org.jivesoftware.smackx.muc.Affiliate;
import org.jivesoftware.smackx.muc.HostedRoom;
import org.jivesoftware.smackx.muc.InvitationListener;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.RoomInfo;
import org.jivesoftware.smackx.muc.SubjectUpdatedListener;

public class RTGroupManager {

	/**
	 * Used when a caller gives no maxUsers, and written into every RTGroup that getMUC(room, user,
	 * isPublic, join) builds from server room info.
	 */
	private static final int DEFAULT_MAX_USERS = 200;
	private static final String PERMISSION_ERROR_REMOVE = "only group owner can remove member";
	private static final String PERMISSION_ERROR_ADD = "only group owner can add member";
	private static final String PERMISSION_ERROR_DELETE = "only group owner can delete group";
	private static String TAG = "GROUP";

	private static RTGroupManager instance;
	/**
	 * Keyed by group id, which is the local part of the room JID as getMUC derives it. It stays
	 * null until loadAllGroups runs, and every reader dereferences it directly.
	 */
	Map<String, RTGroup> allGroups = null;

	/**
	 * Keyed by full room JID, after getMUC and getMUCWithoutJoin append the domain suffix.
	 * getMUCWithoutJoin fills it; deleteLocalGroup, removeMuc, removeMucs, init and logout drop
	 * entries without leaving the rooms.
	 */
	private Map<String, MultiUserChat> multiUserChats = new HashMap<String, MultiUserChat>();
	/**
	 * Packet listeners iterate this on Smack's threads. addGroupChangeListener skips a listener
	 * that is already present, so each listener is called once per event.
	 */
	ArrayList<RTGroupChangeListener> groupChangeListeners = new ArrayList<RTGroupChangeListener>();
	private XmppConnectionManager xmppConnectionManager;
	private Context appContext;
	/**
	 * Kept so that logout can unregister the same instance that init registered.
	 */
	private MUCInvitationListener invitationListener;

	/**
	 * default is true
	 */
	private boolean autoAcceptInvitation = true;

	/**
	 * Filled by MUCInvitationListener while the app is not yet initialised, and replayed by
	 * processOfflineMessages. It is cleared in logout, not after a replay.
	 */
	ArrayList<GroupChangeEvent> offlineGroupEvents = new ArrayList<RTGroupManager.GroupChangeEvent>();

	private final MucApplyListener applyListener = new MucApplyListener();
	/**
	 * SearchPacketListener sets receivedQuery under this lock and wakes one thread waiting on it.
	 */
	private Object mutex = new Object();
	private boolean receivedQuery = false;

	/**
	 * Returns the single shared manager, creating it on the first call.
	 */
	public static RTGroupManager getInstance() {
		if (instance == null) {
			instance = new RTGroupManager();
		}
		return instance;
	}

	/**
	 * Registers the listeners on the connection that is current at call time. The cache is cleared
	 * because each cached MultiUserChat holds the connection it was built with; after clearing,
	 * getMUCWithoutJoin builds fresh instances on the new connection.
	 */
	void init(Context applicationContext,
			XmppConnectionManager xmppConnectionManager) {
		appContext = applicationContext;
		this.xmppConnectionManager = xmppConnectionManager;

		// 加入邀请listener
		invitationListener = new MUCInvitationListener();
		MultiUserChat.addInvitationListener(
				xmppConnectionManager.getConnection(), invitationListener);

		multiUserChats.clear();

		// MUCPresenceListener receives every Presence packet and does its own filtering for
		// unavailable MUC presences.
		PacketTypeFilter presenceFilter = new PacketTypeFilter(Presence.class);
		PacketListener presenceListener = new MUCPresenceListener();
		XMPPConnection con = xmppConnectionManager.getConnection();
		con.addPacketListener(presenceListener, presenceFilter);
		// applyListener receives any packet that carries an x element in the muc#user namespace,
		// whether message or presence.
		PacketExtensionFilter filter = new PacketExtensionFilter("x",
				"http://jabber.org/protocol/muc#user");
		con.addPacketListener(applyListener, filter);
	}

	/**
	 * 获取所有的群组
	 * 
	 * @return
	 */
	public List<RTGroup> getAllGroups() {
		// Copies the values into a new list, so later map changes do not show up in the returned
		// list. The RTGroup objects themselves are still the live, mutable ones held in the map.
		return Collections.unmodifiableList(new ArrayList<RTGroup>(allGroups.values()));
	}

	/**
	 * 根据groupid,返回本地群组
	 * 
	 * @param groupName
	 * @return
	 */
	public RTGroup getGroupByGroupName(String groupName) {
		// Compares the argument against each group's id, not its name. This is a linear scan over
		// a snapshot, and it returns null when nothing matches.
		for (RTGroup rtGroup : getAllGroups()) {
			if (rtGroup.getGroupId().equals(groupName)) {
				return rtGroup;
			}
		}
		return null;
	}

	/**
	 * 根据groupId,返回本地群组
	 * 
	 * @param groupId
	 * @return
	 */
	public RTGroup getGroup(String groupId) {
		// Returns null for an unknown id; it does not query the server.
		return allGroups.get(groupId);
	}

	/**
	 * load all groups from local db
	 */
	void loadAllGroups() {
		// Replaces the whole map, so any group put in before this call is discarded.
		allGroups = RTChatDB.getInstance().loadAllGroups();
	}

	/**
	 * Runs on a new thread. The server sync runs first, so the join loop sees the synced list. If
	 * the sync fails, the error is only logged and the loop joins whatever groups are held
	 * locally.
	 */
	public void joinGroupsAfterLogin() {
		new Thread() {
			public void run() {
				try {
					getGroupsFromServer();
				} catch (EaseMobException e) {
					e.printStackTrace();
				}
				List<RTGroup> allGroups = getAllGroups();
				for (RTGroup group : allGroups) {
					// getMUC joins each room whose cached instance is not yet joined. A failure is
					// logged per room, so one bad room does not stop the others.
					String jid = RTContactManager
							.getEidFromGroupId(group.getGroupId());
					try {
						getMUC(jid);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}.start();
	}

	private String generateGroupId() {
		// The group id, and from it the room JID, are built from this timestamp string.
		return DateUtils.getTimestampString();
	}

	public RTGroup createPublicGroup(String groupName, String desc,
			String[] members, boolean allowInvites) throws EaseMobException {
		return createPublicGroup(groupName, desc, members, allowInvites,
				DEFAULT_MAX_USERS);
	}

	/**
	 * Returns the input unchanged when it is null or empty, or when the owner is not in it.
	 * Otherwise it returns a new array without the owner. It throws on any null or empty entry,
	 * and when every entry is the owner. Example: owner "a" and {"a","b","a"} give ownerCount 2,
	 * size 1 and the result {"b"}; {"a"} alone gives size 0 and throws.
	 */
	private String[] filterOwnerFromMembers(String owner, String[] members)
			throws EaseMobException {
		if (members == null || members.length < 1) {
			return members;
		}
		int ownerCount = 0;
		for (int i = 0; i < members.length; i++) {
			// Validation runs in the same pass as counting, so a null or empty entry is rejected
			// even when the owner is absent.
			if (members[i] == null || members[i].equals(""))
				throw new EaseMobException(
						"Your added a null number, Please add valid members!");
			if (members[i].equals(owner))
				ownerCount++;
		}
		if (ownerCount == 0)
			return members;

		int size = members.length - ownerCount;
		if (size == 0)
			throw new EaseMobException(
					"Please add members who should not be the owner!");

		String[] notOwner = new String[size];
		// j advances only on kept entries, so the remaining members keep their original order.
		for (int i = 0, j = 0; i < members.length; i++) {
			if (!members[i].equals(owner)) {
				notOwner[j] = members[i];
				j++;
			}
		}
		return notOwner;
	}

	/**
	 * The order is: filter members (which can throw before any server work), create and configure
	 * the room, invite each member, then build the local group, save it to the DB and put it in
	 * the map. No step here undoes server work that completed before a failure.
	 */
	public RTGroup createPublicGroup(String groupName, String desc,
			String[] members, boolean allowInvites, int maxUsers)
			throws EaseMobException {
		String groupId = generateGroupId();
		String currentUser = RTChatManager.getInstance().getCurrentUser();
		String groupJid = RTContactManager.getEidFromGroupId(groupId);
		String[] allMembers = filterOwnerFromMembers(currentUser, members);

		try {
			createPublicXmppMUC(groupJid, groupName, desc, currentUser,
					allowInvites, maxUsers);
			// 邀请用户
			if (allMembers != null) {
				for (String invitee : allMembers) {
					String userEid = RTContactManager.getEidFromUserName(invitee);
					// addUserToMUC sends an invitation and then grants membership to the user's
					// JID.
					addUserToMUC(groupJid, userEid, true);
				}
			}

			// 此处创建本地群组
			RTGroup group = new RTGroup(groupId);
			group.setGroupName(groupName);
			group.setDescription(desc);
			group.setOwner(currentUser);
			ArrayList<String> groupMembers = new ArrayList<String>();
			// The owner always comes first. The filtered members follow, and the filter guarantees
			// the owner is not repeated.
			groupMembers.add(group.getOwner());
			if (allMembers != null) {
				for (String m : allMembers) {
					groupMembers.add(m);
				}
			}
			group.setMembers(groupMembers);
			RTChatDB.getInstance().saveGroup(group);

			allGroups.put(group.getGroupId(), group);
			return group;
		} catch (Exception e) {
			e.printStackTrace();
			throw new EaseMobException(e.toString());
		}
	}

	/**
	 * Defaults allowInvites to true, then chains to the overload that adds DEFAULT_MAX_USERS.
	 */
	public RTGroup createPrivateGroup(String groupName, String desc,
			String[] members) throws EaseMobException {
		return createPrivateGroup(groupName, desc, members, true);
	}

	public RTGroup createPrivateGroup(String groupName, String desc,
			String[] members, boolean allowInvites) throws EaseMobException {
		return createPrivateGroup(groupName, desc, members, allowInvites,
				DEFAULT_MAX_USERS);
	}

	/**
	 * Same flow as createPublicGroup, except the room is configured by createPrivateXmppMUC.
	 */
	public RTGroup createPrivateGroup(String groupName, String desc,
			String[] members, boolean allowInvites, int maxUsers)
			throws EaseMobException {
		String groupId = generateGroupId();
		String currentUser = RTChatManager.getInstance().getCurrentUser();
		String groupJid = RTContactManager.getEidFromGroupId(groupId);
		String[] allMembers = filterOwnerFromMembers(currentUser, members);

		try {
			createPrivateXmppMUC(groupJid, groupName, desc, currentUser,
					allowInvites, maxUsers);
			// 邀请用户
			if (allMembers != null) {
				for (String invitee : allMembers) {
					String userEid = RTContactManager.getEidFromUserName(invitee);
					addUserToMUC(groupJid, userEid, true);
				}
			}

			// 此处创建本地群组
			RTGroup group = new RTGroup(groupId);
			group.setGroupName(groupName);
			group.setDescription(desc);
			group.setOwner(currentUser);
			ArrayList<String> groupMembers = new ArrayList<String>();
			groupMembers.add(group.getOwner());
			if (allMembers != null) {
				for (String m : allMembers) {
					groupMembers.add(m);
				}
			}
			group.setMembers(groupMembers);
			RTChatDB.getInstance().saveGroup(group);

			allGroups.put(group.getGroupId(), group);
			return group;
		} catch (Exception e) {
			e.printStackTrace();
			throw new EaseMobException(e.toString());
		}
	}

	/**
	 * Always produces a private group that allows invites and is capped at DEFAULT_MAX_USERS.
	 */
	public RTGroup createGroup(String groupName, String desc, String[] members)
			throws EaseMobException {
		return createPrivateGroup(groupName, desc, members);
	}

	/**
	 * The room is created with the current user as nickname. It is then configured by answering
	 * the server's configuration form, because a newly created MUC room stays locked until its
	 * configuration is submitted.
	 */
	private void createPrivateXmppMUC(String groupJid, String groupName,
			String desc, String currentUser, boolean allowInvites, int maxUsers)
			throws Exception {
		XMPPConnection connection = xmppConnectionManager.getConnection();
		MultiUserChat muc = new MultiUserChat(connection, groupJid);
		try {
			muc.create(currentUser);

			Form form = muc.getConfigurationForm();
			Form submitForm = form.createAnswerForm();
			// Every visible field that has a variable gets its server default as the answer, so
			// fields that are not overridden below keep the server's value.
			for (Iterator<FormField> fields = form.getFields(); fields
					.hasNext();) {
				FormField field = fields.next();
				if (!FormField.TYPE_HIDDEN.equals(field.getType())
						&& field.getVariable() != null) {
					submitForm.setDefaultAnswer(field.getVariable());
				}

			}
			submitForm.setAnswer("muc#roomconfig_persistentroom", true);// 设置房间为持久房间
			submitForm.setAnswer("muc#roomconfig_membersonly", true); // 设置为私有房间，只有members可以加入
			submitForm.setAnswer("muc#roomconfig_moderatedroom", true);
			// When maxUsers is 0 or less, the field is left at the server default. The field takes
			// a list of strings, so 200 becomes ["200"].
			if (maxUsers > 0) {
				List<String> maxusers = Arrays.asList(maxUsers + "");
				submitForm.setAnswer("muc#roomconfig_maxusers", maxusers);
			}
			submitForm.setAnswer("muc#roomconfig_publicroom", false);// 非公共房间
			submitForm.setAnswer("muc#roomconfig_allowinvites", allowInvites);
			submitForm.setAnswer("muc#roomconfig_roomname", groupName);
			submitForm.setAnswer("muc#roomconfig_roomdesc", desc);
			muc.sendConfigurationForm(submitForm);
			// The room subject holds the group name. getMUC and MUCInvitationListener later read
			// it back as the name through RoomInfo.getSubject.
			muc.changeSubject(groupName);
			muc.join(currentUser);
			// Caches this already joined instance under groupJid, so the addUserToMUC calls right
			// after reuse it instead of building a new one.
			addMuc(groupJid, muc);

		} catch (XMPPException e) {
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * Public variant: persistent, not moderated and publicly listed. Here allowInvites switches
	 * members-only mode, so true restricts entry to members and false leaves the room open.
	 */
	private void createPublicXmppMUC(String groupJid, String groupName,
			String desc, String currentUser, boolean allowInvites, int maxUsers)
			throws Exception {
		XMPPConnection connection = xmppConnectionManager.getConnection();
		MultiUserChat muc = new MultiUserChat(connection, groupJid);
		try {
			muc.create(currentUser);

			Form form = muc.getConfigurationForm();
			Form submitForm = form.createAnswerForm();
			for (Iterator<FormField> fields = form.getFields(); fields
					.hasNext();) {
				FormField field = fields.next();
				if (!FormField.TYPE_HIDDEN.equals(field.getType())
						&& field.getVariable() != null) {
					submitForm.setDefaultAnswer(field.getVariable());
				}

			}
			submitForm.setAnswer("muc#roomconfig_persistentroom", true);// 设置房间为持久房间
			submitForm.setAnswer("muc#roomconfig_moderatedroom", false);// 非审核房间
			submitForm.setAnswer("muc#roomconfig_publicroom", true);// 公共房间
			if (allowInvites) {
				submitForm.setAnswer("muc#roomconfig_membersonly", true);// 只能通过邀请
			} else {
				submitForm.setAnswer("muc#roomconfig_membersonly", false);// 不限于成员
			}
			submitForm.setAnswer("muc#roomconfig_roomname", groupName);
			submitForm.setAnswer("muc#roomconfig_roomdesc", desc);
			if (maxUsers > 0) {
				List<String> maxusers = Arrays.asList(maxUsers + "");
				submitForm.setAnswer("muc#roomconfig_maxusers", maxusers);
			}

			muc.sendConfigurationForm(submitForm);
			muc.changeSubject(groupName);
			muc.join(currentUser);

			addMuc(groupJid, muc);

		} catch (XMPPException e) {
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * 退出并删除一个群组
	 * 
	 * @throws EaseMobException
	 */
	public void exitAndDeleteGroup(String groupId) throws EaseMobException {
		// The local existence check and the owner check both run before any server call. Local
		// deletion runs only after the server destroy succeeds.
		RTGroup group = allGroups.get(groupId);
		if (group == null) {
			throw new EaseMobException("group doesn't exist:" + groupId);
		}
		// 检查群主权限
		checkGroupOwner(group, PERMISSION_ERROR_DELETE);
		try {
			String groupJid = RTContactManager.getEidFromGroupId(groupId);
			deleteMUC(groupJid);
			deleteLocalGroup(groupId);
		} catch (Exception e) {
			e.printStackTrace();
			throw new EaseMobException(e.toString());
		}
	}

	/**
	 * A bare room name gets the MUC domain suffix appended, so "123" becomes "123" followed by
	 * RTChatConfig.MUC_DOMAIN_SUFFIX. It joins with the current user name as nickname when the
	 * cached instance is not joined. It shares the manager's lock with getMUCWithoutJoin and
	 * getGroupsFromServer.
	 */
	public synchronized MultiUserChat getMUC(String room)
			throws XMPPException {
		if (!room.contains("@"))
			room += RTChatConfig.MUC_DOMAIN_SUFFIX;

		MultiUserChat muc = getMUCWithoutJoin(room);
		if (!muc.isJoined()) {
			String currentUser = RTChatManager.getInstance().getCurrentUser();
			muc.join(currentUser);
		}
		return muc;
	}

	/**
	 * On a cache miss it builds the MultiUserChat on XmppConnectionManager.getInstance()'s
	 * connection, not the field's. It attaches a subject listener once at creation, so each cached
	 * instance carries exactly one.
	 */
	synchronized MultiUserChat getMUCWithoutJoin(String room)
			throws XMPPException {
		if (!room.contains("@"))
			room += RTChatConfig.MUC_DOMAIN_SUFFIX;

		MultiUserChat muc = multiUserChats.get(room);
		if (muc == null) {
			XMPPConnection conn = XmppConnectionManager.getInstance().getConnection();
			muc = new MultiUserChat(conn, room);
			muc.addSubjectUpdatedListener(new MUCSubjectUpdateListener());
			addMuc(room, muc);

		}
		return muc;
	}

	private void deleteMUC(String room) throws XMPPException {
		MultiUserChat muc = getMUC(room);

		// Destroys the room with reason "delete-group" and no alternate room. MUCPresenceListener
		// looks for the word "delete" in destroy presences.
		muc.destroy("delete-group", null);
	}

	private void leaveMUC(String room) throws XMPPException {
		MultiUserChat muc = getMUC(room);
		muc.leave();
	}

	/**
	 * Revokes the member's affiliation before leaving. An exception from either call is logged and
	 * rethrown unchanged.
	 */
	private void leaveMUCRemoveMember(String room, String userName)
			throws XMPPException {
		MultiUserChat muc = getMUC(room);
		try {
			muc.revokeMembership(userName);
			muc.leave();
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}

	}

	/**
	 * Works even when the group is unknown locally. The cache key must be built the same way
	 * getMUC builds it, or the cached instance stays behind. The cached room is dropped without
	 * leaving it, and the conversation with the same id is deleted too.
	 */
	public void deleteLocalGroup(String groupId) {
		String room = RTContactManager.getEidFromGroupId(groupId);
		MultiUserChat muc = multiUserChats.get(room);
		if (muc != null) {
			multiUserChats.remove(room);
		}

		RTChatDB.getInstance().deleteGroup(groupId);

		allGroups.remove(groupId);
		RTChatManager.getInstance().deleteConversation(groupId, true);
	}

	/**
	 * Fails when the group has no owner or when the owner differs from the current user.
	 */
	private void checkGroupOwner(RTGroup group, String message)
			throws RTPermissionException {
		String groupOwner = group.getOwner();
		String currentUser = RTChatManager.getInstance().getCurrentUser();
		if (groupOwner == null || !currentUser.equals(groupOwner)) {
			throw new RTPermissionException(message);
		}
	}

	/**
	 * Capacity is checked against a fresh group built from the server, which also joins the room.
	 * Example: with getMaxUsers 200 and 195 affiliations, adding 6 fails because 5 is less than 6.
	 * With 200 affiliations, any add fails as full.
	 */
	public void addUsersToGroup(String groupId, String[] newmembers)
			throws EaseMobException {
		RTGroup group = allGroups.get(groupId);
		if (group == null) {
			throw new EaseMobException("group doesn't exist:" + groupId);
		}
		// 检查群主权限
		checkGroupOwner(group, PERMISSION_ERROR_ADD);
		try {
			String groupJid = RTContactManager.getEidFromGroupId(groupId);

			String currentUser = RTChatManager.getInstance().getCurrentUser();
			RTGroup serverGroup = this.getMUC(groupJid, currentUser, false, true);
			int occupancesCount = serverGroup.getAffiliationsCount();
			int maxUsersCount = serverGroup.getMaxUsers();
			if (occupancesCount == maxUsersCount) {
				throw new EaseMobException("群成员数已满");
			} else if ((maxUsersCount - occupancesCount) < newmembers.length) {
				throw new EaseMobException("要加入的用户人数超过剩余可加入的人数");
			}
			// Every server invite runs before any local change. If one invite fails, the catch
			// skips the local update entirely.
			for (String newmem : newmembers) {
				String userEid = RTContactManager.getEidFromUserName(newmem);
				addUserToMUC(groupJid, userEid, true);
			}
			for (String newmem : newmembers) {
				// The contains check keeps the local member list free of duplicates. The DB is
				// updated once, after all members are added.
				if (!group.getMembers().contains(newmem)) {
					group.addMember(newmem);
				}
			}
			RTChatDB.getInstance().updateGroup(group);
		} catch (Exception e) {
			e.printStackTrace();
			// Uses getMessage, so the Chinese capacity messages reach the caller without the
			// exception class name.
			throw new EaseMobException(e.getMessage());
		}
	}

	/**
	 * The invitation, with its fixed reason string, is sent only when requested. Membership is
	 * granted in either case.
	 */
	private void addUserToMUC(String room, String jid, boolean generateInvite)
			throws XMPPException {
		MultiUserChat muc = getMUC(room);
		if (generateInvite) {
			muc.invite(jid, "\t");
		}
		muc.grantMembership(jid);
	}

	public void removeUserFromGroup(String groupId, String username)
			throws EaseMobException {
		// 因为群组不存在，所以肯定不能删除群成员
		RTGroup group = allGroups.get(groupId);
		if (group == null) {
			throw new EaseMobException("group doesn't exist:" + groupId);
		}
		// Only the owner may remove members.
		checkGroupOwner(group, PERMISSION_ERROR_DELETE);
		String groupJid = RTContactManager.getEidFromGroupId(groupId);
		String userJid = RTContactManager.getEidFromUserName(username);
		try {
			removeUserFromMUC(groupJid, userJid);
			group.removeMember(username);
			RTChatDB.getInstance().updateGroup(group);
		} catch (Exception e) {
			e.printStackTrace();
			throw new EaseMobException(e.toString());
		}
	}

	/**
	 * Grants membership and then revokes it, leaving the user unaffiliated. After that it kicks
	 * the user by nickname.
	 */
	private void removeUserFromMUC(String room, String jid) throws Exception {
		MultiUserChat muc = getMUC(room);
		muc.grantMembership(jid);
		muc.revokeMembership(jid);

		// Users join with their user name as nickname, so the nickname to kick is taken from the
		// JID.
		String userName = RTContactManager.getUserNameFromEid(jid);
		try {
			muc.kickParticipant(userName, "");
		} catch (Exception e) {
			// A kick that fails, for example because the user is not in the room, is only logged;
			// the removal still counts as done.
			e.printStackTrace();
		}
	}

	/**
	 * 退出一个群组
	 * 
	 * @param groupId
	 *            群组id
	 * @throws EaseMobException
	 */
	public void exitFromGroup(String groupId) throws EaseMobException {
		try {
			RTGroup group = allGroups.get(groupId);

			String groupJid = RTContactManager.getEidFromGroupId(groupId);
			String userJid = RTContactManager
					.getEidFromUserName(RTChatManager.getInstance()
							.getCurrentUser());

			if (group.getIsPublic()) {
				leaveMUCRemoveMember(groupJid, userJid);
			} else {
				leaveMUCRemoveMember(groupJid, userJid);
			}
			// The local group is deleted only after leaving the room succeeds.
			deleteLocalGroup(groupId);
		} catch (Exception e) {
			e.printStackTrace();
			throw new EaseMobException(e.toString());
		}
	}

	/**
	 * Reads the room without joining it. A missing room produces an exception inside the try,
	 * which the catch wraps again, so the message nests both toString forms.
	 */
	public RTGroup getGroupFromServer(String groupId)
			throws EaseMobException {
		try {
			String jid = RTContactManager.getEidFromGroupId(groupId);
			RTGroup group = getMUC(jid, RTChatManager.getInstance().getCurrentUser(), true, false);
			if (group == null)
				throw new EaseMobException(
						"no group on server or meet error with groupid:"
								+ groupId);
			return group;

		} catch (Exception e) {
			throw new EaseMobException(e.toString());
		}
	}

	/**
	 * The DB side is an upsert, decided by whether loadGroup finds a row. In memory, an existing
	 * group object is updated in place with copyGroup, so other holders of that reference see the
	 * changes. The return value is the map's instance, which may not be the argument.
	 */
	public RTGroup createOrUpdateLocalGroup(RTGroup group) {
		if (RTChatDB.getInstance().loadGroup(group.getGroupId()) == null) {
			RTChatDB.getInstance().saveGroup(group);
		} else {
			RTChatDB.getInstance().updateGroup(group);
		}

		RTGroup localGroup = allGroups.get(group.getGroupId());
		if (localGroup != null) {
			localGroup.copyGroup(group);
		} else {
			allGroups.put(group.getGroupId(), group);
			localGroup = group;
		}
		return localGroup;
	}

	/**
	 * Builds an RTGroup from disco room info plus the owner, member and admin affiliation lists.
	 * It returns null when the room info is null or any affiliation query fails. Join failures are
	 * not caught here; they propagate to the caller.
	 */
	RTGroup getMUC(String room, String user, boolean isPublic, boolean join)
			throws XMPPException {

		RoomInfo info = MultiUserChat.getRoomInfo(XmppConnectionManager.getInstance().getConnection(), room);
		if (info == null)
			return null;
		String subjectName = info.getSubject();
		String descriptionName = info.getDescription();

		// The group id is the local part of the room JID, the inverse of getEidFromGroupId.
		String groupId = RTContactManager.getUserNameFromEid(room);

		RTGroup group = new RTGroup(groupId);
		group.setGroupName(subjectName);

		group.setDescription(descriptionName);
		group.membersOnly = info.isMembersOnly();
		group.isPublic = false;
		group.allowInvites = true;
		group.maxUsers = DEFAULT_MAX_USERS;

		MultiUserChat muc = getMUCWithoutJoin(room);
		if (join)
			muc.join(user);
		try {
			Collection<Affiliate> ownerList = muc.getOwners();
			for (Affiliate mo : ownerList) {
				String m_eid = mo.getJid();
				String m = RTContactManager.getUserNameFromEid(m_eid);
				group.addMember(m);
				// The first owner listed becomes the group owner; any later owners are only added
				// as members.
				if (StringUtils.isNullOrEmpty(group.getOwner())) {
					group.setOwner(m);
				}
			}

			// 获取成员
			Collection<Affiliate> membersList = muc.getMembers();
			for (Affiliate mo : membersList) {
				String m_eid = mo.getJid();
				String m = RTContactManager.getUserNameFromEid(m_eid);
				group.addMember(m);
			}

			Collection<Affiliate> adminsList = muc.getAdmins();
			for (Affiliate mo : adminsList) {
				String m_eid = mo.getJid();
				String m = RTContactManager.getUserNameFromEid(m_eid);
				group.addMember(m);
				// blockGroupMessage raises the current user to admin and unblocking sets
				// membership back, so an admin affiliation of the current user is read as messages
				// being blocked.
				if (m.equals(RTChatManager.getInstance().getCurrentUser())) {
					group.isMsgBlocked = true;
				}
			}
		} catch (Exception e) {
			// Dropping the cached instance makes the next lookup build a fresh MultiUserChat for
			// this room.
			removeMuc(room);
			return null;
		}

		return group;
	}

	/**
	 * Lists and joins every hosted room, keeps the ones it can read, then makes the local state
	 * match that list. Holding the manager lock serialises this with getMUC calls made from other
	 * threads.
	 */
	public synchronized List<RTGroup> getGroupsFromServer()
			throws EaseMobException {
		try {
			String eid = RTContactManager.getEidFromUserName(RTChatManager
					.getInstance().getCurrentUser());
			List<RTGroup> groups = getJoinedMUCs(eid);
			syncGroupsWithRemoteGroupList(groups);
			return groups;
		} catch (XMPPException e) {
			e.printStackTrace();
			throw new EaseMobException(e.toString());
		}
	}

	/**
	 * Every remote group is upserted, then each local id missing from the remote list is reported
	 * to the listeners and deleted. Ids are collected first because deleting from allGroups while
	 * iterating its key set would throw ConcurrentModificationException.
	 */
	private void syncGroupsWithRemoteGroupList(List<RTGroup> remoteGroups) {
		for (RTGroup rtGroup : remoteGroups) {
			if (allGroups.containsKey(rtGroup.getGroupId())) {
				createOrUpdateLocalGroup(rtGroup);
			} else {
				createOrUpdateLocalGroup(rtGroup);
			}
		}
		ArrayList<String> toBeDeleted = new ArrayList<String>();
		for (String s : allGroups.keySet()) {
			boolean found = false;
			for (RTGroup remoteGroup : remoteGroups) {
				if (remoteGroup.getGroupId().equals(s)) {
					found = true;
					break;
				}
			}
			if (!found) {
				toBeDeleted.add(s);
			}
		}
		for (String id : toBeDeleted) {
			if (groupChangeListeners != null) {
				for (int i = 0; i < groupChangeListeners.size(); i++) {
					// The name is read before deleteLocalGroup, which removes the map entry this
					// lookup needs.
					String groupName = allGroups.get(id).getGroupName();
					RTGroupChangeListener listener = groupChangeListeners.get(i);

					listener.onUserRemoved(id, groupName);
				}
			}
			deleteLocalGroup(id);
		}
	}

	/**
	 * Tries to join every room on RTChatConfig.MUC_DOMAIN as the current user. A refusal with code
	 * 403 or 407 skips that room. Any other XMPP error, including one with no error element (code
	 * 0), aborts the whole listing.
	 */
	private List<RTGroup> getJoinedMUCs(String username)
			throws EaseMobException, XMPPException {
		List<RTGroup> groups = new ArrayList<RTGroup>();

		Collection<HostedRoom> hostedRooms = MultiUserChat.getHostedRooms(xmppConnectionManager.getConnection(), RTChatConfig.MUC_DOMAIN);
		for (final HostedRoom entry : hostedRooms) {
			String userName = RTChatManager.getInstance().getCurrentUser();
			RTGroup group;
			try {
				group = getMUC(entry.getJid(), userName, false, true);
			} catch (XMPPException e) {
				// 成员制房间拒绝非成员(407)或被禁用户(403)加入: 不是该用户的群组, 跳过
				int code = e.getXMPPError() == null ? 0 : e.getXMPPError().getCode();
				if (code != 403 && code != 407)
					throw e;
				continue;
			}

			if (group != null) {
				// When the group has no nickname, it falls back to the name the server lists for
				// the hosted room.
				if (group.nick == null || group.nick.length() == 0)
					group.nick = entry.getName();

				groups.add(group);
			}
		}

		return groups;
	}

	public void addGroupChangeListener(RTGroupChangeListener listener) {
		if (!groupChangeListeners.contains(listener)) {
			groupChangeListeners.add(listener);
		}
	}

	public void removeGroupChangeListener(RTGroupChangeListener listener) {
		groupChangeListeners.remove(listener);
	}

	/**
	 * getMUC already joins the room if needed. The group is then rebuilt from the server without
	 * joining and upserted, which fills in the placeholder that MUCInvitationListener stored.
	 */
	public void acceptInvitation(String groupId) throws EaseMobException {
		try {

			String groupJid = RTContactManager.getEidFromGroupId(groupId);
			MultiUserChat muc = this.getMUC(groupJid);
			if (!muc.isJoined())
				muc.join(RTChatManager.getInstance().getCurrentUser());
			RTGroup group = getGroupFromServer(groupId);
			createOrUpdateLocalGroup(group);
		} catch (Exception e) {
			throw new EaseMobException(e.toString());
		}
	}

	/**
	 * Replaces any instance already cached for the same room.
	 */
	private void addMuc(String room, MultiUserChat muc) {
		multiUserChats.put(room, muc);
	}

	private void removeMuc(String room) {
		multiUserChats.remove(room);
	}

	/**
	 * A null reason becomes an empty string. The capacity check matches addUsersToGroup: for
	 * example, 198 affiliations against a maximum of 200 reject three invitees.
	 */
	public void inviteUser(String groupId, String[] members, String reason)
			throws EaseMobException {
		try {
			if (reason == null) {
				reason = "";
			}
			String groupJid = RTContactManager.getEidFromGroupId(groupId);
			List<String> memberJids = new ArrayList<String>();
			for (String m : members) {
				memberJids.add(RTContactManager.getEidFromUserName(m));
			}

			String currentUser = RTChatManager.getInstance().getCurrentUser();
			RTGroup serverGroup = this.getMUC(groupJid, currentUser, false, true);
			int occupancesCount = serverGroup.getAffiliationsCount();
			int maxUsersCount = serverGroup.getMaxUsers();
			if (occupancesCount == maxUsersCount) {
				throw new EaseMobException("群成员数已满");
			} else if ((maxUsersCount - occupancesCount) < members.length) {
				throw new EaseMobException("要加入的用户人数超过剩余可加入的人数");
			}

			inviteUserMUC(groupJid, memberJids, reason);
		} catch (Exception e) {
			e.printStackTrace();
			throw new EaseMobException(e.getMessage());
		}
	}

	/**
	 * When the list is non-empty, the group must exist in allGroups, because it is dereferenced
	 * inside the loop. Members added here change the in-memory group only; nothing here writes
	 * them to RTChatDB.
	 */
	private void inviteUserMUC(String room, List<String> memberJids,
			String reason) throws XMPPException {
		MultiUserChat muc = getMUC(room);
		RTContactManager.getInstance();
		RTGroup group = RTGroupManager.getInstance().getGroup(
				RTContactManager.getGroupIdFromEid(room));
		if (memberJids != null && memberJids.size() != 0) {
			for (String jid : memberJids) {
				muc.invite(jid, reason);
				muc.grantMembership(jid);
				if (group.isAllowInvites()) {
					group.addMember(RTContactManager.getUserNameFromEid(jid));
				}
			}
		}
	}

	/**
	 * Blocking is done by granting the current user admin affiliation; getMUC reads that
	 * affiliation back as isMsgBlocked. The owner is refused. The room is joined before the local
	 * group is checked.
	 */
	public void blockGroupMessage(String groupId) throws EaseMobException {

		String roomId = RTContactManager.getEidFromGroupId(groupId);

		try {
			MultiUserChat muc = getMUC(roomId);
			String currentUser = RTChatManager.getInstance().getCurrentUser();
			RTGroup group = getGroup(groupId);

			if (group == null)
				throw new EaseMobException("group not exist in local");

			if (group.getOwner().equals(currentUser))
				throw new RTPermissionException(
						"group owner can not block group messages");

			String jid = RTContactManager.getEidFromUserName(currentUser);
			muc.grantAdmin(jid);
		} catch (Exception e) {
			e.printStackTrace();
			throw new EaseMobException(e.toString());
		}
	}

	/**
	 * Restores a plain member affiliation. There is no local group or owner check.
	 */
	public void unblockGroupMessage(String groupId) throws EaseMobException {
		String roomId = RTContactManager.getEidFromGroupId(groupId);
		try {
			MultiUserChat muc = getMUC(roomId);
			String currentUser = RTChatManager.getInstance().getCurrentUser();
			String jid = RTContactManager.getEidFromUserName(currentUser);
			muc.grantMembership(jid);
		} catch (Exception e) {
			e.printStackTrace();
			throw new EaseMobException(e.toString());
		}
	}

	/*
	 * process group messages encountered when app was offline like,
	 * 
	 * @xx invites you to join a group<br> your join request has been accepted
	 */
	void processOfflineMessages() {
		// Replays queued events to the listeners registered now. ApplicationAccept also fetches
		// and joins the group and stores it locally before notifying. If that fetch fails with an
		// XMPP error, the event is dropped without any notification.
		for (GroupChangeEvent e : offlineGroupEvents) {
			switch (e.type) {
			case Invitate:
				for (RTGroupChangeListener l : groupChangeListeners) {
					l.onInvitationReceived(e.groupId,
							e.groupName, e.inviterUserName, e.reason);
				}
				break;
			case Apply:
				for (RTGroupChangeListener l : groupChangeListeners) {
					l.onApplicationReceived(e.groupId,
							e.groupName, e.inviterUserName, e.reason);
				}
				break;
			case ApplicationAccept:
				String groupid = e.groupId;
				try {
					RTGroup group = getMUC(RTContactManager.getEidFromGroupId(groupid), RTChatManager.getInstance().getCurrentUser(), false, true);
					createOrUpdateLocalGroup(group);
					for (RTGroupChangeListener l : groupChangeListeners) {
						l.onApplicationAccept(groupid, e.groupName, e.inviterUserName);
					}
				} catch (XMPPException e1) {
				}
				break;
			case ApplicationDeclind:
				for (RTGroupChangeListener l : groupChangeListeners) {
					l.onApplicationDeclined(e.groupId, e.groupName, e.inviterUserName, e.reason);
				}
				break;
			default:
				break;
			}
		}
	}

	/**
	 * The server subject changes first. The local name and DB row change only if that call
	 * succeeds. The subject echo also reaches MUCSubjectUpdateListener, which updates the
	 * in-memory name.
	 */
	public void changeGroupName(String groupId, String changedGroupName)
			throws EaseMobException {

		String room = RTContactManager.getEidFromGroupId(groupId);
		RTGroup group = allGroups.get(groupId);
		if (group == null) {
			throw new EaseMobException("group doesn't exist:" + groupId);
		}

		try {
			MultiUserChat muc = getMUC(room);
			muc.changeSubject(changedGroupName);
			// getMUC has already joined, so this normally finds the room joined already.
			if (muc != null && !muc.isJoined()) {
				muc.join(RTChatManager.getInstance().getCurrentUser());
			}
			group.setGroupName(changedGroupName);
			RTChatDB.getInstance().updateGroup(group);
		} catch (XMPPException e) {
			throw new EaseMobException(e.getMessage());
		}
	}

	/**
	 * A disco#items request for the muc#rooms node, which asks for the rooms a user occupies.
	 */
	private class RoomQueryIQ extends IQ {
		@Override
		public String getChildElementXML() {
			return "<query xmlns=\"http://jabber.org/protocol/disco#items\" node=\"http://jabber.org/protocol/muc#rooms\"></query>";
		}
	}

	/**
	 * Drops cached instances without leaving their rooms.
	 */
	void removeMucs() {
		multiUserChats.clear();
	}

	void logout() {
		// allGroups becomes an empty map rather than null, so reads after logout return nothing
		// until loadAllGroups runs again.
		allGroups.clear();
		multiUserChats.clear();
		groupChangeListeners.clear();
		// A failure to unregister the invitation listener is logged so that the rest of the
		// cleanup still runs.
		try {
			MultiUserChat.removeInvitationListener(xmppConnectionManager.getConnection(), invitationListener);
		} catch (Exception e) {
			e.printStackTrace();
		}
		offlineGroupEvents.clear();
	}

	/**
	 * Sets the flag before notify inside the lock, so a waiter that wakes up sees receivedQuery as
	 * true.
	 */
	private class SearchPacketListener implements PacketListener {

		@Override
		public void processPacket(Packet packet) {
			synchronized (mutex) {
				receivedQuery = true;
				mutex.notify();
			}

		}

	}

	/**
	 * A GET IQ with explicit from and to addresses, carrying the same disco#items muc#rooms query
	 * as RoomQueryIQ.
	 */
	private class MUCSearchIQ extends IQ {

		public MUCSearchIQ(String from, String to) {
			setType(IQ.Type.GET);
			setFrom(from);
			setTo(to);
		}

		@Override
		public String getChildElementXML() {
			return "<query xmlns='http://jabber.org/protocol/disco#items' node='http://jabber.org/protocol/muc#rooms'/>";
		}

	}

	private enum GroupEventType {
		Invitate, Apply, ApplicationAccept, ApplicationDeclind;
	}

	/**
	 * Holds one queued event. inviterUserName is the user name passed to every callback in
	 * processOfflineMessages, whatever the event type.
	 */
	private class GroupChangeEvent {
		public GroupChangeEvent(GroupEventType type, String groupid, String gName, String inviterName, String reason) {
			this.type = type;
			this.groupId = groupid;
			this.groupName = gName;
			this.inviterUserName = inviterName;
			this.reason = reason;
		}

		GroupEventType type;
		String groupId;
		String groupName;
		String inviterUserName;
		String reason;
	}

	/**
	 * Acts only on unavailable presences that carry a muc#user extension, and classifies them by
	 * substrings of the extension's XML. Destroy notices delete the local group, and a removal of
	 * the current user does too; every other presence is ignored.
	 */
	private class MUCPresenceListener implements PacketListener {

		private static final String ITEM_DELETE = "delete";
		private static final String ITEM_DESTROY = "destroy";
		private static final String ITEM_SHUTDOWN = "shutdown";
		private static final String MUC_NS_USER = "http://jabber.org/protocol/muc#user";
		private static final String MUC_ELEMENT_NAME = "x";

		public MUCPresenceListener() {
		}

		@Override
		public void processPacket(Packet packet) {
			try {
				Presence presence = (Presence) packet;
				if (presence.getType() != Presence.Type.unavailable)
					return;
				PacketExtension ext = presence.getExtension(MUC_ELEMENT_NAME,
						MUC_NS_USER);
				if (ext != null) {
					String extXml = ext.toXML();
					if (extXml.contains(ITEM_DESTROY)
							&& extXml.contains(ITEM_DELETE)) { // room destroy
						handleRoomDestroy(packet.getFrom());
					} else if (extXml.contains("affiliation=\"none\"")
							&& extXml.contains("role=\"none\"")
							&& !extXml.contains(ITEM_SHUTDOWN)) {
						// when server shutdown also will receive this packet;
						handleUserRemove(packet.getFrom());
					}

				}

			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		/**
		 * The name is read before deleteLocalGroup removes the entry, and it defaults to an empty
		 * string for unknown groups. Listeners are notified after the local delete.
		 */
		private void handleRoomDestroy(String groupJid) {
			String groupId = RTContactManager.getGroupIdFromEid(groupJid);
			RTGroup group = allGroups.get(groupId);
			String groupName = "";
			if (group != null)
				groupName = group.getGroupName();

			deleteLocalGroup(groupId);
			for (RTGroupChangeListener l : groupChangeListeners)
				l.onGroupDestroy(groupId, groupName);
		}

		/**
		 * from has the form room JID, slash, nickname. For example, "room@muc/alice" gives the
		 * group id from "room@muc" and the nickname "alice". Only the current user's own removal
		 * is acted on, because nicknames are user names. A missing slash or one at index 0 is
		 * ignored.
		 */
		private void handleUserRemove(String from) {
			int slashIndex = from.indexOf("/");
			if (slashIndex > 0) {
				String userJid = from.substring(slashIndex + 1);
				String groupId = RTContactManager.getGroupIdFromEid(from
						.substring(0, slashIndex));
				if (userJid.equals(RTChatManager.getInstance().getCurrentUser())) {
					String groupName = null;
					RTGroup group = allGroups.get(groupId);
					if (group != null)
						groupName = group.getGroupName();
					deleteLocalGroup(groupId);
					for (RTGroupChangeListener l : groupChangeListeners)
						l.onUserRemoved(groupId, groupName);
				}
			}
		}

	}

	private class MUCInvitationListener implements InvitationListener {

		@Override
		public void invitationReceived(Connection conn, String room,
				String inviter, String reason, String password, Message message) {
			// Converts the inviter JID to a user name and the room JID to a group id, the forms
			// passed on to listeners and queued events.
			String userName = RTContactManager.getUserNameFromEid(inviter);
			String groupId = RTContactManager.getGroupIdFromEid(room);

			// The group name falls back to the group id when the room info lookup fails or returns
			// null.
			String groupName = groupId;
			XMPPConnection xmppConnection = XmppConnectionManager.getInstance().getConnection();
			try {
				RoomInfo info = MultiUserChat.getRoomInfo(xmppConnection, room);
				if (info != null) {
					groupName = info.getSubject();
				}
			} catch (XMPPException e1) {
				e1.printStackTrace();
			}

			RTGroup group = new RTGroup(groupId);
			group.setGroupId(groupId);
			group.setGroupName(groupName);
			// A placeholder group with only id and name is stored first. acceptInvitation later
			// overwrites it in place with the full server data.
			RTGroupManager.this.createOrUpdateLocalGroup(group);

			if (autoAcceptInvitation) {
				try {
					RTGroupManager.this.acceptInvitation(groupId);
				} catch (EaseMobException e) {
					e.printStackTrace();
				}
			}

			// Before the app is initialised, the invitation is queued for processOfflineMessages
			// instead of going to the listeners. Auto-accept still runs in both cases.
			if (RTChat.getInstance().appInited) {
				for (RTGroupChangeListener l : groupChangeListeners)
					l.onInvitationReceived(groupId, groupName, userName, reason);
			} else
				offlineGroupEvents.add(new GroupChangeEvent(GroupEventType.Invitate, groupId, groupName, userName, reason));
		}

	}

	private class MUCSubjectUpdateListener implements SubjectUpdatedListener {

		@Override
		public void subjectUpdated(String subject, String from) {
			int slashIndex = from.indexOf("/");

			// Strips the nickname resource so the room JID maps to a group id.
			String room = slashIndex > 0 ? from.substring(0, slashIndex) : from;
			String groupId = RTContactManager.getGroupIdFromEid(room);

			RTGroup rtGroup = allGroups.get(groupId);
			// Renames the group in memory only; the DB is not touched here. Listeners are notified
			// even when the group is not held locally.
			if (rtGroup != null)
				rtGroup.setGroupName(subject);
			if (groupChangeListeners != null) {
				for (RTGroupChangeListener l : groupChangeListeners) {
					l.onSubjectChanged(groupId, subject);
				}
			}

		}
	}

	class MucApplyListener implements PacketListener {
		private static final String TAG = "MucApplyListener";

		@Override
		public synchronized void processPacket(Packet packet) {
			// Packets that match the muc#user filter but are not messages, such as MUC presences,
			// are ignored here.
			if (!(packet instanceof Message)) {
				return;
			}
			Message msg = (Message) packet;
			msg.getExtension("x", "http://jabber.org/protocol/muc#user");
		}
		
	}
}
