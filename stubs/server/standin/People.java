/*
 * Stand-in for the Forum Runner plug-in's people and news commands (part of the forum's request.php):
 * subscriptions, profiles, avatars, bans, who's online and the CMS (news) sections.
 */
package standin;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

class People {
	/** Who counts as online: a request within this time. */
	static final long ONLINE_MILLIS = 15 * 60000L;
	static final int AVATAR_MAX = 80;

	static Object command(Forum f, String cmd, Forum.Session s, StandIn.Request r) throws Exception {
		switch (cmd) {
		case "get_subscriptions":
			return subscriptions(f, s, r);
		case "get_profile":
			return profile(f, s, r);
		case "upload_avatar":
			if (s.user == null) {
				return StandIn.error("You must log in to change your avatar.");
			}
			byte[] image = r.files.get("upload");
			java.awt.image.BufferedImage picture = image == null ? null : javax.imageio.ImageIO.read(new java.io.ByteArrayInputStream(image));
			if (picture == null) {
				return StandIn.error("Please choose a picture to upload.");
			}
			if (picture.getWidth() > AVATAR_MAX || picture.getHeight() > AVATAR_MAX) {
				return StandIn.error("Avatars may be at most " + AVATAR_MAX + " by " + AVATAR_MAX + " pixels.");
			}
			s.user.avatar = image;
			return StandIn.ok(new JSONObject().put("avatarurl", f.avatar(s.user)));
		case "get_ban_data":
			if (s.user == null || !s.user.mod) {
				return StandIn.error("You do not have permission to ban users.");
			}
			return StandIn.ok(new JSONObject().put("ban_usergroups", banGroups()));
		case "ban_user":
			return ban(f, s, r);
		case "online":
			return online(f);
		case "get_cms_sections":
			JSONArray sections = new JSONArray();
			for (Map.Entry<Integer, String> e : f.cmsSections.entrySet()) {
				sections.put(new JSONObject().put("sectionid", e.getKey()).put("title", e.getValue()));
			}
			return f.cms ? StandIn.ok(new JSONObject().put("sections", sections)) : StandIn.error(f.name + " has no news.");
		case "get_cms_section":
			return section(f, r);
		default:
			return null;
		}
	}

	/** The user's subscribed threads, grouped by sub-forum (in the forum's order), newest first within each. */
	private static JSONObject subscriptions(Forum f, Forum.Session s, StandIn.Request r) throws Exception {
		if (s.user == null) {
			return StandIn.error("You must log in to see your subscriptions.");
		}
		List<Integer> boardOrder = new ArrayList<Integer>(f.boards.keySet());
		List<Forum.Thread> subscribed = new ArrayList<Forum.Thread>();
		for (Forum.Thread t : f.visible(s, Forum.LAST_POST_FIRST)) {
			if (s.user.subscribed.contains(t.id)) {
				subscribed.add(t);
			}
		}
		subscribed.sort(Comparator.comparingInt(t -> boardOrder.indexOf(t.boardID)));
		JSONArray threads = new JSONArray();
		for (Forum.Thread t : StandIn.page(subscribed, r)) {
			threads.put(f.threadJSON(s, t, r.getInt("previewtype", 2)));
		}
		return StandIn.ok(new JSONObject().put("threads", threads).put("total_threads", subscribed.size()));
	}

	/** The own profile (no userid) or another user's. */
	private static JSONObject profile(Forum f, Forum.Session s, StandIn.Request r) throws Exception {
		Forum.User u = r.get("userid") != null ? f.userByID(r.getInt("userid", 0)) : s.user;
		if (u == null) {
			return StandIn.error(r.get("userid") != null ? "That user does not exist." : "You must log in to see your profile.");
		}
		int posts = 0;
		for (Forum.Thread t : f.threads.values()) {
			for (Forum.Post p : t.posts) {
				if (p.user == u && !p.deleted && !t.deleted) {
					posts++;
				}
			}
		}
		JSONObject data = new JSONObject().put("userid", u.id).put("username", u.username)
				.put("joindate", new SimpleDateFormat("MMM d, yyyy", Locale.US).format(new Date(u.joined)))
				.put("posts", String.valueOf(posts)).put("avatarurl", f.avatar(u));
		if (u == s.user) {
			data.put("avatar_upload", true).put("avatar_resize", true).put("avatar_max_width", AVATAR_MAX).put("avatar_max_height", AVATAR_MAX);
		}
		return StandIn.ok(data.put("ban", s.user != null && s.user.mod && u != s.user));
	}

	static JSONObject banGroups() throws Exception {
		return new JSONObject().put("8", "Banned Users").put("9", "Suspended Users");
	}

	/** Records the ban; the user cannot log in until it ends. */
	private static JSONObject ban(Forum f, Forum.Session s, StandIn.Request r) throws Exception {
		if (s.user == null || !s.user.mod) {
			return StandIn.error("You do not have permission to ban users.");
		}
		Forum.User u = f.userByID(r.getInt("userid", 0));
		if (u == null) {
			return StandIn.error("That user does not exist.");
		}
		if (u == s.user) {
			return StandIn.error("You cannot ban yourself.");
		}
		String error = ban(u, r.get("usergroupid"), r.get("period", ""), r.get("reason", ""));
		return error != null ? StandIn.error(error) : StandIn.ok(new JSONObject());
	}

	/** Bans the user for the period (PERMANENT, D_n, M_n or Y_n) into the group; answers an error message or null. */
	static String ban(Forum.User u, String group, String period, String reason) throws Exception {
		if (group != null && !banGroups().has(group)) {
			return "Invalid user group.";
		}
		java.util.regex.Matcher length = java.util.regex.Pattern.compile("([DMY])_(\\d+)").matcher(period);
		long until;
		if (period.equals("PERMANENT")) {
			until = Long.MAX_VALUE;
		} else if (length.matches()) {
			int days = length.group(1).equals("D") ? 1 : length.group(1).equals("M") ? 30 : 365;
			until = System.currentTimeMillis() + Integer.parseInt(length.group(2)) * days * 86400000L;
		} else {
			return "Please choose how long the ban lasts.";
		}
		u.bannedUntil = until;
		u.banGroup = group != null ? Integer.parseInt(group) : 8;
		u.banReason = reason;
		return null;
	}

	/** Users with a recent session on this forum (most recent first, each once) and the number of recent guests. */
	private static JSONObject online(Forum f) throws Exception {
		long since = System.currentTimeMillis() - ONLINE_MILLIS;
		List<Forum.Session> recent = new ArrayList<Forum.Session>();
		for (Forum.Session x : f.sessions.values()) {
			if (x.lastActive >= since) {
				recent.add(x);
			}
		}
		recent.sort((a, b) -> Long.compare(b.lastActive, a.lastActive));
		LinkedHashSet<Forum.User> users = new LinkedHashSet<Forum.User>();
		int guests = 0;
		for (Forum.Session x : recent) {
			if (x.user != null) {
				users.add(x.user);
			} else {
				guests++;
			}
		}
		JSONArray list = new JSONArray();
		for (Forum.User u : users) {
			list.put(new JSONObject().put("userid", u.id).put("username", u.username).put("avatarurl", f.avatar(u)));
		}
		return StandIn.ok(new JSONObject().put("users", list).put("num_guests", guests));
	}

	/** A CMS section's articles, newest first, paged; section 0 is the forum's front section. */
	private static JSONObject section(Forum f, StandIn.Request r) throws Exception {
		int sectionID = r.getInt("sectionid", 0) > 0 ? r.getInt("sectionid", 0) : f.cmsSection;
		if (!f.cms || !f.cmsSections.containsKey(sectionID)) {
			return StandIn.error(f.cms ? "Invalid section specified." : f.name + " has no news.");
		}
		List<Forum.Article> found = new ArrayList<Forum.Article>();
		for (Forum.Article a : f.articles) {
			if (a.sectionID == sectionID) {
				found.add(a);
			}
		}
		found.sort((a, b) -> Long.compare(b.time, a.time));
		JSONArray list = new JSONArray();
		for (Forum.Article a : StandIn.page(found, r)) {
			list.put(new JSONObject().put("articleid", a.id).put("threadid", a.threadID).put("title", a.title)
					.put("pubdate", StandIn.date(a.time)).put("preview", a.preview).put("username", a.user.username)
					.put("image", f.avatar(a.user)));
		}
		return StandIn.ok(new JSONObject().put("section_title", f.cmsSections.get(sectionID)).put("articles", list)
				.put("total_articles", found.size()));
	}
}
