/*
 * Part of the local stand-in for the SDK's servers (stubs/server): the meet-me service (Ralnono accounts and
 * external identities, groups, members, statuses, last positions), kept in memory and changed only by requests.
 */
package stubserver;

import com.ralnono.lbs.proto.meetme.request.messages.GroupFilterProtos;
import com.ralnono.lbs.proto.meetme.request.messages.MembershipProtos;
import com.ralnono.lbs.proto.meetme.request.messages.StringValueProtos;
import com.ralnono.lbs.proto.meetme.request.messages.ZoneFilterProtos;
import com.ralnono.lbs.proto.meetme.response.messages.CountReplyProtos;
import com.ralnono.lbs.proto.meetme.response.messages.GroupInfoProtos;
import com.ralnono.lbs.proto.meetme.response.messages.GroupListReplyProtos;
import com.ralnono.lbs.proto.meetme.response.messages.GroupStatusProtos;
import com.ralnono.lbs.proto.meetme.response.messages.GroupsReplyProtos;
import com.ralnono.lbs.proto.meetme.response.messages.IdReplyProtos;
import com.ralnono.lbs.proto.meetme.response.messages.NameReplyProtos;
import com.ralnono.lbs.proto.meetme.response.messages.NamedGroupProtos;
import com.ralnono.lbs.proto.meetme.response.messages.NamedGroupsReplyProtos;
import com.ralnono.lbs.proto.meetme.response.messages.PersonProtos;
import com.ralnono.lbs.proto.meetme.response.messages.PersonsListReplyProtos;
import com.ralnono.lbs.proto.meetme.response.messages.PersonsReplyProtos;
import com.ralnono.lbs.proto.meetme.response.messages.ServiceInfoReplyProtos;
import com.ralnono.lbs.protocol.messages.request.location.PositionProto;
import com.ralnono.lbs.protocol.server.messages.ErrorProto;
import com.ralnono.lbs.protocol.server.messages.meetme.GroupInfoProto;
import com.ralnono.lbs.protocol.server.messages.meetme.GroupListProto;
import com.ralnono.lbs.protocol.server.messages.meetme.GroupMembersProto;
import com.ralnono.lbs.protocol.server.messages.meetme.GroupStatusListProto;
import com.ralnono.lbs.protocol.server.messages.meetme.GroupStatusProto;
import com.ralnono.lbs.protocol.server.messages.meetme.PersonProto;
import com.ralnono.lbs.protocol.server.messages.response.ResponseProto;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

/**
 * {@code B/lbs/rest/api/{S}/{V}/meetme/ralnono/{op}/{L}} and {@code .../meetme/external/{op}/{L}}, GET or POST (the
 * SDK's calls 5-18). Users: the sample site's ({@code users/users.csv}, MD5 of their password, last positions from
 * {@code users/positions.csv}), registered, temporary and external ones; groups from {@code users/groups.csv}, then
 * created ones (Ins: name and MD5 password; Ext: an event id). A user's status in a group is 1 VISIBLE or 2 HIDDEN.
 * Errors: unknown site 404 UNKNOWNSITE, wrong login/password 401 {@link #ERR_LOGIN}, unknown GUID 401
 * {@link #ERR_USER}, unknown group 404 {@link #ERR_GROUP}, wrong group password 403 {@link #ERR_GROUP_PASSWORD},
 * login taken 409 {@link #ERR_LOGIN_TAKEN}, missing or bad parameter 400 BADREQUEST. The location push reads and
 * changes the same state through {@link #push}.
 */
final class MeetMeRoutes implements Router.RouteSet {

	/** Error code: unknown login or wrong password (401). */
	static final String ERR_LOGIN = "MEETMELOGIN";
	/** Error code: no user of that GUID (401; also the push's error). */
	static final String ERR_USER = "MEETMEUSER";
	/** Error code: no group of that id (404). */
	static final String ERR_GROUP = "MEETMEGROUP";
	/** Error code: wrong group password (403). */
	static final String ERR_GROUP_PASSWORD = "MEETMEGROUPPASS";
	/** Error code: the login is already registered (409). */
	static final String ERR_LOGIN_TAKEN = "MEETMELOGINTAKEN";

	/**
	 * Status values stored per member in Group.members; only these two are accepted by
	 * changestatus, and only VISIBLE members are listed to others by visibleOthers.
	 */
	private static final int VISIBLE = 1;
	private static final int HIDDEN = 2;

	/** A meet-me user. */
	private static final class User {
		/**
		 * Drawn afresh for every User object, including those loaded from users.csv, so each
		 * server start gives every user a new GUID; it is the key of the users map and of every
		 * group's member map.
		 */
		final String guid = UUID.randomUUID().toString();
		final String login;
		/**
		 * For users.csv users this is md5 of their password; for createuser it is the Pass query
		 * value stored as received, so connectuser compares the client's value directly. It is
		 * null for temporary and external users, who have no login and so are never found by
		 * byLogin.
		 */
		final String passwordMd5;
		/**
		 * Set only for users made by external/connectuser; byExtId matches on it.
		 */
		final String extId;
		String name;
		final String color;
		/**
		 * False until locate runs; the position fields below are only sent (by person and push)
		 * when this is true.
		 */
		boolean located;
		int mapId;
		float x;
		float y;
		/**
		 * Milliseconds from System.currentTimeMillis at the last locate; 0 while the user was
		 * never located.
		 */
		long lastUpdate;

		User(String aLogin, String aPasswordMd5, String aExtId, String aName, String aColor) {
			login = aLogin;
			passwordMd5 = aPasswordMd5;
			extId = aExtId;
			name = aName;
			// Without a colour, the low 24 bits of the GUID's hash become six upper-case hex
			// digits: a hash of 0x12AB34CD keeps 0xAB34CD and gives "#AB34CD".
			color = aColor != null ? aColor : String.format("#%06X", guid.hashCode() & 0xFFFFFF);
		}
	}

	/** A group: members by GUID with their status. */
	private static final class Group {
		final int id;
		final String name;
		final String passwordMd5;
		final String event;
		/**
		 * Insertion order is kept, so members are listed in join order; putting an existing GUID
		 * again only changes its status, not its place.
		 */
		final Map<String, Integer> members = new LinkedHashMap<String, Integer>();

		Group(int aId, String aName, String aPasswordMd5, String aEvent) {
			id = aId;
			name = aName;
			passwordMd5 = aPasswordMd5;
			event = aEvent;
		}
	}

	/**
	 * Keyed by GUID; users are never removed, so a GUID stays valid until restart. byLogin and
	 * byExtId scan this map linearly.
	 */
	private final Map<String, User> users = new LinkedHashMap<String, User>();
	/**
	 * Sorted by id, so groupsOf and getgroups list groups in ascending id order and lastKey() + 1
	 * gives the next free id.
	 */
	private final TreeMap<Integer, Group> groups = new TreeMap<Integer, Group>();

	@Override
	public void register(Router aRouter, final StubServer aServer) {
		// The site's CSV files are read once, at registration; a read failure becomes an
		// IllegalStateException so the route set does not register half-loaded.
		try {
			load(aServer.getSite());
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		aRouter.add("/lbs/rest/api/([^/]+)/[^/]+/meetme/(ralnono|external)/([a-z]+)/[^/]+", new Router.Handler() {
			@Override
			public Response handle(Request aRequest) throws IOException {
				// Only the site id is checked; the version and language segments match any value
				// and are not read.
				if (InitRoutes.findSite(aServer, aRequest.group(1)) == null) {
					return Response.error(404, Response.ERR_UNKNOWN_SITE, "Unknown site " + aRequest.group(1));
				}
				// The same monitor as the synchronized push method, so HTTP calls and location
				// pushes never change users or groups at the same time.
				synchronized (MeetMeRoutes.this) {
					// The call key is "ralnono/<op>" or "external/<op>", as captured by the
					// pattern.
					return call(aRequest.group(2) + "/" + aRequest.group(3), aRequest);
				}
			}
		});
	}

	/**
	 * byLogin resolves the logins in groups.csv and positions.csv; each such login must appear in
	 * users.csv, since an unknown one gives null and a NullPointerException.
	 */
	private void load(SampleSite aSite) throws IOException {
		Map<String, User> byLogin = new LinkedHashMap<String, User>();
		for (SiteUsers.User u : SiteUsers.read(aSite).values()) {
			User user = new User(u.login, md5(u.password), null, u.name, u.color);
			users.put(user.guid, user);
			byLogin.put(u.login, user);
		}
		// groups.csv row: id;name;password;event;space-separated member logins. An empty password
		// or event is kept as null, and every listed member starts VISIBLE.
		for (String[] f : rows(aSite, "groups.csv")) {
			Group group = new Group(Integer.parseInt(f[0]), f[1], f[2].isEmpty() ? null : md5(f[2]),
					f[3].isEmpty() ? null : f[3]);
			for (String login : f[4].trim().split("\\s+")) {
				if (!login.isEmpty()) {
					group.members.put(byLogin.get(login).guid, VISIBLE);
				}
			}
			groups.put(group.id, group);
		}
		// positions.csv row: login;mapId;x;y; lastUpdate becomes the load time.
		for (String[] f : rows(aSite, "positions.csv")) {
			locate(byLogin.get(f[0]), Integer.parseInt(f[1]), Float.parseFloat(f[2]), Float.parseFloat(f[3]));
		}
	}

	private static List<String[]> rows(SampleSite aSite, String aFile) throws IOException {
		List<String[]> rows = new ArrayList<String[]>();
		// The pattern accepts both \n and \r\n line ends.
		for (String line : FileTree.readText(new File(aSite.getSourceDir(), "users/" + aFile)).split("\r?\n")) {
			// Blank lines are skipped; a comment must have '#' as its very first character, since
			// that check is not on the trimmed line.
			if (!line.trim().isEmpty() && !line.startsWith("#")) {
				// The limit -1 keeps trailing empty fields, so a row "3;Team;;;" still has the
				// five fields load indexes.
				rows.add(line.split(";", -1));
			}
		}
		return rows;
	}

	/**
	 * The first four calls (and external/connectuser) need no GUID; every later call first
	 * resolves the caller through guid() and fails with 401 ERR_USER when no user has it.
	 */
	private Response call(String aCall, Request aRequest) throws IOException {
		// The reply's title carries the GUID and its subtitle the name, with one GroupStatus per
		// group the user is in.
		if ("ralnono/connectuser".equals(aCall)) {
			User user = byLogin(aRequest.query("Log"));
			if (user == null || !user.passwordMd5.equals(aRequest.query("Pass"))) {
				return Response.error(401, ERR_LOGIN, "Wrong login or password");
			}
			ServiceInfoReplyProtos.ServiceInfoReply.Builder reply = ServiceInfoReplyProtos.ServiceInfoReply.newBuilder()
					.setTitle(user.guid).setSubtitle(user.name);
			for (Group g : groupsOf(user)) {
				reply.addGroups(GroupStatusProtos.GroupStatus.newBuilder().setId(g.id).setUsersCount(g.members.size())
						.setUserStatus(g.members.get(user.guid)));
			}
			return Response.ok(reply.build());
		}
		if ("ralnono/createtempuser".equals(aCall)) {
			// A temporary user has no login or password, so it can only act through the GUID
			// returned here as NameReply.name.
			User user = add(new User(null, null, null, required(aRequest, "Nick"), null));
			return Response.ok(NameReplyProtos.NameReply.newBuilder().setName(user.guid).build());
		}
		if ("ralnono/createuser".equals(aCall)) {
			if (byLogin(required(aRequest, "Log")) != null) {
				return Response.error(409, ERR_LOGIN_TAKEN, "Login already registered");
			}
			// Log was already checked by required above, so it is non-empty here.
			User user = add(new User(aRequest.query("Log"), required(aRequest, "Pass"), null, required(aRequest, "Nick"),
					null));
			return Response.ok(IdReplyProtos.IdReply.newBuilder().setId(user.guid).build());
		}
		if ("ralnono/getgroups".equals(aCall)) {
			NamedGroupsReplyProtos.NamedGroupsReply.Builder reply = NamedGroupsReplyProtos.NamedGroupsReply.newBuilder();
			for (Group g : groups.values()) {
				// Event groups (made by external/joingroup) are left out of this list.
				if (g.event == null) {
					reply.addGroups(NamedGroupProtos.NamedGroup.newBuilder().setId(g.id).setName(g.name)
							.setUsersCount(g.members.size()));
				}
			}
			return Response.ok(reply.build());
		}
		// The Membership fields are reused: group_id carries the external user id, user_id the
		// display name, and the group list the event ids whose groups are returned.
		if ("external/connectuser".equals(aCall)) {
			MembershipProtos.Membership request = MembershipProtos.Membership.parseFrom(aRequest.getBody());
			if (request.getGroupId().isEmpty()) {
				return Response.error(400, Response.ERR_BAD_REQUEST, "No external user id");
			}
			User user = byExtId(request.getGroupId());
			if (user == null) {
				user = add(new User(null, null, request.getGroupId(), request.getUserId(), null));
			}
			// The name is refreshed on every connect, so an existing external user takes the
			// latest name sent.
			user.name = request.getUserId();
			GroupsReplyProtos.GroupsReply.Builder reply = GroupsReplyProtos.GroupsReply.newBuilder().setSessionId(user.guid);
			for (Group g : events(request.getGroupList())) {
				reply.addGroups(groupInfo(g, user));
			}
			return Response.ok(reply.build());
		}
		User user = users.get(guid(aCall, aRequest));
		if (user == null) {
			return Response.error(401, ERR_USER, "Unknown user");
		}
		if ("ralnono/getactivegroups".equals(aCall)) {
			GroupStatusListProto.GroupStatusList.Builder reply = GroupStatusListProto.GroupStatusList.newBuilder();
			for (Group g : groupsOf(user)) {
				reply.addGroups(GroupStatusProto.GroupStatus.newBuilder().setId(g.id).setUsersCount(g.members.size())
						.setUserStatus(g.members.get(user.guid)));
			}
			return Response.ok(reply.build());
		}
		if ("ralnono/creategroup".equals(aCall)) {
			// The next id is one past the highest: with groups 1, 2 and 5 the new group gets 6.
			// The group password is stored as sent, and the group is only added to groups inside
			// join.
			Group group = new Group(groups.isEmpty() ? 1 : groups.lastKey() + 1,
					required(aRequest, "GName"), required(aRequest, "Pass"), null);
			join(user, group, "1".equals(aRequest.query("Exclu")));
			return Response.ok(CountReplyProtos.CountReply.newBuilder().setCount(group.id).build());
		}
		if ("ralnono/joingroup".equals(aCall)) {
			// Event groups are refused here as unknown, so they can only be joined through
			// external/joingroup.
			Group group = groups.get(Integer.parseInt(required(aRequest, "GId")));
			if (group == null || group.event != null) {
				return Response.error(404, ERR_GROUP, "Unknown group " + aRequest.query("GId"));
			}
			if (!group.passwordMd5.equals(aRequest.query("Pass"))) {
				return Response.error(403, ERR_GROUP_PASSWORD, "Wrong group password");
			}
			join(user, group, "1".equals(aRequest.query("Exclu")));
			PersonsListReplyProtos.PersonsListContent.Builder content = PersonsListReplyProtos.PersonsListContent
					.newBuilder().setVersion(group.members.size());
			for (User member : visibleOthers(group, user)) {
				content.addPersons(person(member));
			}
			return Response.ok(PersonsListReplyProtos.PersonsListReply.newBuilder().setContent(content).build());
		}
		if ("ralnono/leavegroup".equals(aCall)) {
			// All ids are checked before any is left: "3-9-" with no group 9 leaves nothing and
			// answers 404.
			List<Group> left = leave(user, ids(required(aRequest, "GroupIds")));
			if (left == null) {
				return Response.error(404, ERR_GROUP, "Unknown group in " + aRequest.query("GroupIds"));
			}
			GroupListProto.GroupList.Builder reply = GroupListProto.GroupList.newBuilder();
			// Left groups come first, now with status 0 (or still a status if the user was not in
			// one), then the groups the user is still in.
			for (Group g : concat(left, groupsOf(user))) {
				Integer status = g.members.get(user.guid);
				reply.addGroups(GroupInfoProto.GroupInfo.newBuilder().setId(g.id).setName(g.name == null ? "" : g.name)
						.setUsersCount(g.members.size()).setUserStatus(status == null ? 0 : status));
			}
			return Response.ok(reply.build());
		}
		// Serves both ralnono/changestatus and external/changestatus. Both parameters are parsed
		// before either is checked, and listed groups the user is not in are skipped without
		// error.
		if (aCall.endsWith("/changestatus")) {
			int status = Integer.parseInt(required(aRequest, "Status"));
			List<Group> changed = find(ids(required(aRequest, "GroupIds")));
			if (status != VISIBLE && status != HIDDEN) {
				return Response.error(400, Response.ERR_BAD_REQUEST, "Status must be 1 or 2");
			}
			if (changed == null) {
				return Response.error(404, ERR_GROUP, "Unknown group in " + aRequest.query("GroupIds"));
			}
			for (Group g : changed) {
				if (g.members.containsKey(user.guid)) {
					g.members.put(user.guid, status);
				}
			}
			return Response.empty();
		}
		if ("external/joingroup".equals(aCall)) {
			String event = required(aRequest, "EId");
			Group group = byEvent(event);
			if (group == null) {
				// A new event group takes the event id and the EName parameter; it is stored by
				// join below.
				group = new Group(groups.lastKey() + 1, required(aRequest, "EName"), null, event);
			}
			join(user, group, "1".equals(aRequest.query("Exclu")));
			PersonsReplyProtos.PersonsContent.Builder content = PersonsReplyProtos.PersonsContent.newBuilder()
					.setVersion(group.id).setRefreshInterval(group.members.size());
			for (User member : visibleOthers(group, user)) {
				content.addPersons(person(member));
			}
			return Response.ok(PersonsReplyProtos.PersonsReply.newBuilder().setContent(content).build());
		}
		if ("external/leavegroup".equals(aCall)) {
			// The zone ids are the group ids to leave; the body is parsed again here after guid()
			// read its query field.
			ZoneFilterProtos.ZoneFilter request = ZoneFilterProtos.ZoneFilter.parseFrom(aRequest.getBody());
			int[] ids = new int[request.getZoneCount()];
			for (int i = 0; i < ids.length; i++) {
				ids[i] = request.getZone(i).getId();
			}
			List<Group> left = leave(user, ids);
			if (left == null) {
				return Response.error(404, ERR_GROUP, "Unknown group");
			}
			GroupListReplyProtos.GroupListReply.Builder reply = GroupListReplyProtos.GroupListReply.newBuilder();
			for (Group g : concat(left, groupsOf(user))) {
				reply.addGroups(groupInfo(g, user));
			}
			return Response.ok(reply.build());
		}
		if ("external/getactivegroups".equals(aCall)) {
			GroupFilterProtos.GroupFilter request = GroupFilterProtos.GroupFilter.parseFrom(aRequest.getBody());
			GroupListReplyProtos.GroupListReply.Builder reply = GroupListReplyProtos.GroupListReply.newBuilder();
			// Only the tagged event groups that exist and that the user is in are returned.
			for (Group g : events(request.getTagList())) {
				if (g.members.containsKey(user.guid)) {
					reply.addGroups(groupInfo(g, user));
				}
			}
			return Response.ok(reply.build());
		}
		return Response.error(404, Response.ERR_NOT_FOUND, "No such meet-me call: " + aCall);
	}

	/**
	 * The location push of a meet-me user: records its position and answers with its groups, each listing the other
	 * VISIBLE members (with their last positions).
	 * @param aGuid the user's GUID (MeetMeRequest.user_id)
	 * @param aPosition the pushed position, or null
	 * @return the push's meet_me_response: its groups, or an error {@link #ERR_USER} for an unknown GUID
	 */
	synchronized ResponseProto.Response push(String aGuid, PositionProto.Position aPosition) {
		// An unknown GUID gives a result holding only the ERR_USER error, with no content.
		User user = users.get(aGuid);
		ResponseProto.Result.Builder result = ResponseProto.Result.newBuilder();
		if (user == null) {
			result.setError(ErrorProto.ErrorMessage.newBuilder().setCode(ERR_USER).setMessage("Unknown user " + aGuid));
		} else {
			// A null position only lists the groups, leaving the user's last position and
			// lastUpdate unchanged.
			if (aPosition != null) {
				locate(user, aPosition.getMapId(), aPosition.getX(), aPosition.getY());
			}
			ResponseProto.Content.Builder content = ResponseProto.Content.newBuilder();
			for (Group g : groupsOf(user)) {
				GroupMembersProto.GroupMembers.Builder members = GroupMembersProto.GroupMembers.newBuilder()
						.setId(g.id).setUsersCount(g.members.size());
				for (User member : visibleOthers(g, user)) {
					PersonProto.PersonInfo.Builder p = PersonProto.PersonInfo.newBuilder().setUserId(member.guid)
							.setUserName(member.name).setLastUpdate(member.lastUpdate).setColor(member.color);
					// Members never located are sent without map id or coordinates.
					if (member.located) {
						p.setMapId(member.mapId).setX(member.x).setY(member.y);
					}
					members.addPersons(p);
				}
				content.addGroups(members);
			}
			result.setContent(content);
		}
		return ResponseProto.Response.newBuilder().setResult(result).build();
	}

	private static void locate(User aUser, int aMapId, float aX, float aY) {
		aUser.located = true;
		aUser.mapId = aMapId;
		aUser.x = aX;
		aUser.y = aY;
		aUser.lastUpdate = System.currentTimeMillis();
	}

	private User add(User aUser) {
		users.put(aUser.guid, aUser);
		return aUser;
	}

	private User byLogin(String aLogin) {
		for (User u : users.values()) {
			// A null aLogin never matches, and users without a login are skipped.
			if (u.login != null && u.login.equals(aLogin)) {
				return u;
			}
		}
		return null;
	}

	private User byExtId(String aExtId) {
		for (User u : users.values()) {
			// aExtId must not be null; the one caller passes a non-empty group id.
			if (aExtId.equals(u.extId)) {
				return u;
			}
		}
		return null;
	}

	private static String guid(String aCall, Request aRequest) throws IOException {
		if ("external/leavegroup".equals(aCall)) {
			// The two body-based external calls carry the GUID in their filter's query field; the
			// others in the GUID parameter.
			return ZoneFilterProtos.ZoneFilter.parseFrom(aRequest.getBody()).getQuery();
		}
		if ("external/getactivegroups".equals(aCall)) {
			return GroupFilterProtos.GroupFilter.parseFrom(aRequest.getBody()).getQuery();
		}
		// A missing GUID becomes the text "null", which matches no user and so gives 401 ERR_USER.
		return String.valueOf(aRequest.query("GUID"));
	}

	private static String required(Request aRequest, String aName) {
		String value = aRequest.query(aName);
		// Missing and empty values are both refused with IllegalArgumentException.
		if (value == null || value.isEmpty()) {
			throw new IllegalArgumentException("missing " + aName);
		}
		return value;
	}

	/** @return the ids of "a-b-" */
	private static int[] ids(String aIds) {
		List<Integer> list = new ArrayList<Integer>();
		// "3-7-" gives [3, 7] and "" gives an empty array; a part that is not a number throws
		// NumberFormatException.
		for (String id : aIds.split("-")) {
			if (!id.isEmpty()) {
				list.add(Integer.parseInt(id));
			}
		}
		int[] ids = new int[list.size()];
		for (int i = 0; i < ids.length; i++) {
			ids[i] = list.get(i);
		}
		return ids;
	}

	/** @return the groups of these ids, or null when one is unknown */
	private List<Group> find(int[] aIds) {
		List<Group> found = new ArrayList<Group>();
		for (int id : aIds) {
			Group g = groups.get(id);
			if (g == null) {
				// All or nothing: one unknown id gives null; an empty id array gives an empty
				// list, not null.
				return null;
			}
			found.add(g);
		}
		return found;
	}

	/** @return the groups of the listed events that exist */
	private List<Group> events(List<StringValueProtos.StringValue> aEvents) {
		List<Group> found = new ArrayList<Group>();
		for (StringValueProtos.StringValue event : aEvents) {
			// Unknown events are skipped without error; the order follows the request.
			Group g = byEvent(event.getValue());
			if (g != null) {
				found.add(g);
			}
		}
		return found;
	}

	private Group byEvent(String aEvent) {
		// The first event group in ascending id order wins.
		for (Group g : groups.values()) {
			if (aEvent.equals(g.event)) {
				return g;
			}
		}
		return null;
	}

	private List<Group> groupsOf(User aUser) {
		List<Group> result = new ArrayList<Group>();
		for (Group g : groups.values()) {
			if (g.members.containsKey(aUser.guid)) {
				result.add(g);
			}
		}
		return result;
	}

	private List<User> visibleOthers(Group aGroup, User aUser) {
		List<User> result = new ArrayList<User>();
		for (Map.Entry<String, Integer> e : aGroup.members.entrySet()) {
			// Skips the asking user and every HIDDEN member; unboxing compares the status by
			// value.
			if (!e.getKey().equals(aUser.guid) && e.getValue() == VISIBLE) {
				result.add(users.get(e.getKey()));
			}
		}
		return result;
	}

	/** Adds aUser to aGroup VISIBLE (and aGroup to the groups); exclusive: aUser leaves its other groups first. */
	private void join(User aUser, Group aGroup, boolean aExclusive) {
		// An exclusive join also removes the user from aGroup itself if it was already a member,
		// so it is then put back at the end of the join order.
		if (aExclusive) {
			for (Group g : groupsOf(aUser)) {
				g.members.remove(aUser.guid);
			}
		}
		// This put is what registers a newly created group; for an existing group it replaces the
		// entry with the same object.
		groups.put(aGroup.id, aGroup);
		// Joining again resets a HIDDEN status to VISIBLE.
		aGroup.members.put(aUser.guid, VISIBLE);
	}

	/** @return the left groups, or null (nothing left) when one id is unknown */
	private List<Group> leave(User aUser, int[] aIds) {
		List<Group> left = find(aIds);
		if (left != null) {
			for (Group g : left) {
				g.members.remove(aUser.guid);
			}
		}
		return left;
	}

	private static List<Group> concat(List<Group> aFirst, List<Group> aSecond) {
		List<Group> all = new ArrayList<Group>(aFirst);
		all.addAll(aSecond);
		return all;
	}

	private static GroupInfoProtos.GroupInfo groupInfo(Group aGroup, User aUser) {
		// Status 0 marks a group the user is not in, as after a leave.
		Integer status = aGroup.members.get(aUser.guid);
		GroupInfoProtos.GroupInfo.Builder info = GroupInfoProtos.GroupInfo.newBuilder().setId(aGroup.id)
				.setUsersCount(aGroup.members.size()).setUserStatus(status == null ? 0 : status);
		// Only event groups carry an external id, their event.
		if (aGroup.event != null) {
			info.setExternalId(aGroup.event);
		}
		return info.build();
	}

	private static PersonProtos.PersonInfo person(User aUser) {
		PersonProtos.PersonInfo.Builder p = PersonProtos.PersonInfo.newBuilder().setUserId(aUser.guid)
				.setName(aUser.name).setColor(aUser.color);
		if (aUser.extId != null) {
			p.setExternalUserId(aUser.extId);
		}
		// Position fields are only set for users that were located.
		if (aUser.located) {
			p.setMapId(aUser.mapId).setX(aUser.x).setY(aUser.y);
		}
		return p.build();
	}

	private static String md5(String aText) {
		// Hashes the UTF-8 bytes, so the CSV passwords compare equal to client values made the
		// same way.
		return PackageBuilder.md5Hex(aText.getBytes(StandardCharsets.UTF_8));
	}
}
