/*
 * Stand-in for the thread side of a forum's Forum Runner plug-in: reading a thread page by page (get_thread,
 * get_announcement, get_cms_article), posting (post_reply, post_edit, report, like, upload_attachment,
 * delete_attachment), polls (get_poll, vote_poll), digg votes (digg_topic) and moderation (moderation with
 * each of its do values, get_spam_data), all on the forum's data in memory.
 */
package standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class Threads {
	/** The page values the app sends for "first unread post" and "last page". */
	static final int LAST_POST = 7571719, LAST_PAGE = 999999;
	static final int MOD_DELETEPOST = 0x01, MOD_STICK = 0x02, MOD_UNSTICK = 0x04, MOD_DELETETHREAD = 0x08, MOD_OPEN = 0x10,
			MOD_CLOSE = 0x20, MOD_MOVETHREAD = 0x40, MOD_SPAM_CONTROLS = 0x80;

	/** A thread's poll: its options and the 1-based options each user chose. */
	public static class Poll {
		public String title;
		public boolean multiple;
		public final List<String> options = new ArrayList<String>();
		public final Map<Integer, Set<Integer>> votes = new LinkedHashMap<Integer, Set<Integer>>();

		public int votes(int option) {
			int n = 0;
			for (Set<Integer> chosen : votes.values()) {
				n += chosen.contains(option) ? 1 : 0;
			}
			return n;
		}
	}

	/** An uploaded file: kept until it is deleted or a post carries it (postID). */
	public static class Attachment {
		public int id, userID, forumID, threadID, postID;
		public String startTime;
		public byte[] bytes;
	}

	public static class Report {
		public int postID;
		public String username, reason;
	}

	/** Seed extras of a thread: "poll" {title, multiple, options, votes {user: [options]}} and "diggs" [users]. */
	static void seed(Forum f, Forum.Thread t, JSONObject seed) throws Exception {
		JSONArray diggs = seed.optJSONArray("diggs");
		t.diggs = diggs != null;
		for (int i = 0; diggs != null && i < diggs.length(); i++) {
			t.diggers.add(f.user(diggs.getString(i)).id);
		}
		JSONObject poll = seed.optJSONObject("poll");
		if (poll != null) {
			t.poll = new Poll();
			t.poll.title = poll.getString("title");
			t.poll.multiple = poll.optBoolean("multiple", false);
			for (int i = 0; i < poll.getJSONArray("options").length(); i++) {
				t.poll.options.add(poll.getJSONArray("options").getString(i));
			}
			JSONObject votes = poll.optJSONObject("votes");
			for (java.util.Iterator<String> names = votes == null ? new TreeSet<String>().iterator() : votes.keys(); names.hasNext();) {
				String name = names.next();
				Set<Integer> chosen = new TreeSet<Integer>();
				for (int i = 0; i < votes.getJSONArray(name).length(); i++) {
					chosen.add(votes.getJSONArray(name).getInt(i));
				}
				t.poll.votes.put(f.user(name).id, chosen);
			}
		}
	}

	/** Uploaded attachments are served back at attachments/<id>.jpg; any other file is the small PNG. */
	static Object file(Forum f, String[] path) {
		if (path.length > 2 && path[1].equals("attachments")) {
			Attachment a = f.attachments.get(number(path[2]));
			if (a != null) {
				return a.bytes;
			}
		}
		return StandIn.PNG;
	}

	static Object command(Forum f, String cmd, Forum.Session s, StandIn.Request r) throws Exception {
		switch (cmd) {
		case "get_thread":
			return getThread(f, s, r);
		case "get_announcement":
			List<JSONObject> notes = new ArrayList<JSONObject>();
			int board = r.getInt("forumid", 0), id = r.getInt("announcementid", -1);
			for (Forum.Announcement a : f.announcements) {
				if (id > 0 ? a.id == id : a.boardID == 0 || f.within(board, a.boardID)) {
					notes.add(writing(f, a.id, a.user, a.text, a.time));
				}
			}
			if (notes.isEmpty()) {
				return StandIn.error("Invalid announcement specified.");
			}
			return StandIn.ok(page(new JSONObject().put("canpost", false), notes, r, -1));
		case "get_cms_article":
			return article(f, s, r);
		case "post_reply":
			return reply(f, s, r);
		case "post_edit":
			Forum.Post p = f.posts.get(r.getInt("postid", 0));
			if (p == null || p.deleted) {
				return StandIn.error("Invalid post specified.");
			}
			if (s.user == null || (p.user != s.user && !s.user.mod)) {
				return StandIn.error("You do not have permission to edit this post.");
			}
			if (r.get("message", "").trim().length() == 0) {
				return StandIn.error("The message is too short.");
			}
			List<Attachment> carried = new ArrayList<Attachment>();
			for (Attachment a : f.attachments.values()) {
				if (a.postID == p.id) {
					carried.add(a);
				}
			}
			p.text = attach(Forum.text(r), carried, p.id);
			p.source = r.get("message").trim();
			return StandIn.ok(new JSONObject().put("success", true));
		case "report":
			p = f.posts.get(r.getInt("postid", 0));
			if (s.user == null || p == null) {
				return StandIn.error(s.user == null ? "You must log in to report a post." : "Invalid post specified.");
			}
			if (r.get("reason", "").trim().length() == 0) {
				return StandIn.error("Please give a reason for the report.");
			}
			Report report = new Report();
			report.postID = p.id;
			report.username = s.user.username;
			report.reason = r.get("reason").trim();
			f.reports.add(report);
			return StandIn.ok(new JSONObject().put("success", true));
		case "like":
			p = f.posts.get(r.getInt("postid", 0));
			if (s.user == null || p == null || p.user == s.user) {
				return StandIn.error(s.user == null ? "You must log in to like a post." : p == null ? "Invalid post specified." : "You cannot like your own post.");
			}
			if (!p.likes.remove(s.user.id)) {
				p.likes.add(s.user.id);
			}
			return StandIn.ok(new JSONObject());
		case "moderation":
			return moderation(f, s, r);
		case "get_spam_data":
			return spamData(f, s, r);
		case "get_poll":
		case "vote_poll":
			return poll(f, s, r, cmd.equals("vote_poll"));
		case "digg_topic":
			Forum.Thread t = readable(f, s, f.threads.get(r.getInt("threadid", 0)));
			if (s.user == null || t == null || !t.diggs) {
				return StandIn.error(s.user == null ? "You must log in to vote." : "This thread does not take votes.");
			}
			t.diggers.add(s.user.id);
			return StandIn.ok(new JSONObject().put("diggs", t.diggers.size()));
		case "upload_attachment":
			byte[] bytes = r.files.get("attachment");
			if (s.user == null || bytes == null || bytes.length == 0) {
				return StandIn.error(s.user == null ? "You must log in to upload files." : "Please choose a file to upload.");
			}
			Attachment a = new Attachment();
			for (int used : f.attachments.keySet()) {
				a.id = Math.max(a.id, used);
			}
			a.id++;
			a.userID = s.user.id;
			a.forumID = r.getInt("forumid", 0);
			a.threadID = r.getInt("threadid", 0);
			a.startTime = r.get("poststarttime", "");
			a.bytes = bytes;
			f.attachments.put(a.id, a);
			return StandIn.ok(new JSONObject().put("attachmentid", a.id));
		case "delete_attachment":
			a = f.attachments.get(r.getInt("attachmentid", 0));
			if (s.user == null || a == null || a.userID != s.user.id || a.postID != 0) {
				return StandIn.error("Invalid attachment specified.");
			}
			f.attachments.remove(a.id);
			return StandIn.ok(new JSONObject());
		default:
			return null;
		}
	}

	static int number(String text) {
		try {
			return Integer.parseInt(text.replaceAll("\\D.*$", ""));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/** A thread the session may read, or null. */
	static Forum.Thread readable(Forum f, Forum.Session s, Forum.Thread t) {
		boolean mod = s.user != null && s.user.mod;
		Forum.Board b = t == null ? null : f.boards.get(t.boardID);
		if (t == null || (t.deleted && !mod) || (b.password != null && !s.unlocked.contains(b.id))) {
			return null;
		}
		return t;
	}

	private static JSONObject getThread(Forum f, Forum.Session s, StandIn.Request r) throws Exception {
		Forum.Post at = f.posts.get(r.getInt("postid", 0));
		Forum.Thread t = readable(f, s, f.threads.get(at != null ? at.threadID : r.getInt("threadid", 0)));
		if (t == null) {
			return StandIn.error("Invalid thread specified.");
		}
		boolean mod = s.user != null && s.user.mod;
		List<Forum.Post> shown = new ArrayList<Forum.Post>();
		List<JSONObject> posts = new ArrayList<JSONObject>();
		for (Forum.Post p : t.posts) {
			if (!p.deleted || mod) {
				shown.add(p);
				posts.add(postJSON(f, s, p, t.boardID));
			}
		}
		int page = r.getInt("page", 1), index = -1;
		if (page == 0 && at != null) {
			index = shown.indexOf(at);
		} else if (page == LAST_POST) {
			int seen = s.seen().getOrDefault(t.id, 0);
			for (index = 0; index < shown.size() - 1 && (s.read().contains(t.id) || shown.get(index).id <= seen); index++) {
			}
		}
		int modBits = !mod ? 0 : MOD_DELETEPOST | MOD_DELETETHREAD | MOD_MOVETHREAD | MOD_SPAM_CONTROLS
				| (t.open ? MOD_CLOSE : MOD_OPEN) | (t.sticky ? MOD_UNSTICK : MOD_STICK);
		JSONObject data = new JSONObject().put("subscribed", s.user != null && s.user.subscribed.contains(t.id)).put("canattach", true)
				.put("canpost", s.user != null && (t.open || mod)).put("mod", modBits).put("thread_link", f.url() + "/threads/" + t.id);
		if (t.poll != null) {
			data.put("pollid", t.id);
		}
		if (t.diggs) {
			data.put("show_diggs", true).put("digg_count", t.diggers.size()).put("has_digged", s.user != null && t.diggers.contains(s.user.id));
		}
		page(data, posts, r, index);
		JSONArray page_ = data.getJSONArray("posts");
		if (page_.length() > 0) {
			int last = page_.getJSONObject(page_.length() - 1).getInt("post_id");
			s.seen().put(t.id, Math.max(last, s.seen().getOrDefault(t.id, 0)));
			if (last == shown.get(shown.size() - 1).id) {
				s.read().add(t.id);
			}
		}
		return StandIn.ok(data);
	}

	/** One page of posts; index, when >= 0, is the post to show (its page, and gotopostid). */
	static JSONObject page(JSONObject data, List<JSONObject> posts, StandIn.Request r, int index) throws Exception {
		int perpage = Math.max(1, r.getInt("perpage", 10));
		int pages = Math.max(1, (posts.size() + perpage - 1) / perpage);
		int page = r.getInt("page", 1);
		if (index >= 0 && index < posts.size()) {
			page = index / perpage + 1;
			data.put("gotopostid", posts.get(index).getInt("post_id"));
		} else {
			page = page == LAST_POST || page == LAST_PAGE ? pages : Math.max(1, Math.min(page, pages));
		}
		JSONArray list = new JSONArray();
		for (int i = (page - 1) * perpage; i < Math.min(posts.size(), page * perpage); i++) {
			list.put(posts.get(i));
		}
		return data.put("total_posts", posts.size()).put("page", page).put("posts", list);
	}

	/** Relative src/href values become addresses on the forum. */
	static String absolute(Forum f, String html) {
		return html.replaceAll("(src|href)=\"(?![a-zA-Z][a-zA-Z0-9+.-]*:)/?", "$1=\"" + Matcher.quoteReplacement(f.url()) + "/");
	}

	/** The message as written: what was posted, or the seeded HTML as text. */
	static String source(Forum.Post p) {
		return p.source != null ? p.source : p.text.replaceAll("<br ?/?>", "\n").replaceAll("<[^>]*>", "").trim();
	}

	/** A post of the thread as the app reads it (server-api 2.3c). */
	static JSONObject postJSON(Forum f, Forum.Session s, Forum.Post p, int boardID) throws Exception {
		JSONObject o = writing(f, p.id, p.user, p.text, p.time).put("forum_id", boardID);
		if (p.deleted) {
			o.remove("text");
			o.put("deleted", true).put("del_username", p.delUser);
			if (p.delReason != null && p.delReason.length() > 0) {
				o.put("del_reason", p.delReason);
			}
		}
		String own = source(p);
		String quotable = (p.source != null ? own.replaceAll("(?is)\\[QUOTE[^\\]]*\\].*?\\[/QUOTE\\]", "")
				: p.text.replaceAll("(?is)<blockquote>.*?</blockquote>", "").replaceAll("<br ?/?>", "\n").replaceAll("<[^>]*>", "")).trim();
		o.put("quotable", quotable).put("edittext", own);
		JSONArray images = new JSONArray();
		Matcher m = Pattern.compile("<img [^>]*src=\"([^\"]+)\"").matcher(o.optString("text"));
		while (m.find()) {
			images.put(new JSONObject().put("img", m.group(1)).put("tmb", m.group(1)));
		}
		if (images.length() > 0) {
			o.put("fr_images", images);
		}
		boolean in = s.user != null;
		o.put("canedit", in && !p.deleted && (p.user == s.user || s.user.mod))
				.put("canlike", in && p.user != s.user && !p.deleted).put("likes", in && p.likes.contains(s.user.id));
		if (!p.likes.isEmpty()) {
			List<String> names = new ArrayList<String>();
			for (Forum.User u : f.users.values()) {
				if (p.likes.contains(u.id)) {
					names.add(u.username);
				}
			}
			o.put("likesusers", String.join(", ", names)).put("likestext", "<b>" + String.join(", ", names) + "</b> "
					+ (f.platform.startsWith("vb") ? "thanked" : "liked") + " this post");
		}
		return o;
	}

	/** What a post, an announcement and an article have in common. */
	static JSONObject writing(Forum f, int id, Forum.User u, String text, long time) throws Exception {
		int posts = 0;
		for (Forum.Post other : f.posts.values()) {
			posts += other.user == u ? 1 : 0;
		}
		return new JSONObject().put("numposts", String.valueOf(posts)).put("post_id", id).put("userid", u.id).put("username", u.username).put("avatarurl", f.avatar(u))
				.put("text", absolute(f, text)).put("post_timestamp", StandIn.date(time)).put("usertitle", u.usertitle);
	}

	/** A CMS article, followed by the posts of its thread (its comments), if it has one. */
	private static JSONObject article(Forum f, Forum.Session s, StandIn.Request r) throws Exception {
		for (Forum.Article a : f.articles) {
			if (a.id == r.getInt("articleid", 0)) {
				List<JSONObject> posts = new ArrayList<JSONObject>(Arrays.asList(writing(f, 0, a.user, a.text, a.time)));
				Forum.Thread t = readable(f, s, f.threads.get(a.threadID));
				for (int i = 0; t != null && i < t.posts.size(); i++) {
					if (!t.posts.get(i).deleted) {
						posts.add(postJSON(f, s, t.posts.get(i), t.boardID));
					}
				}
				JSONObject data = new JSONObject().put("canpost", s.user != null && t != null && t.open);
				if (t != null) {
					data.put("threadid", t.id);
				}
				return StandIn.ok(page(data, posts, r, -1));
			}
		}
		return StandIn.error("Invalid article specified.");
	}

	private static JSONObject reply(Forum f, Forum.Session s, StandIn.Request r) throws Exception {
		if (s.user == null || s.user.bannedUntil > System.currentTimeMillis()) {
			return StandIn.error(s.user == null ? "You must log in to post." : "You have been banned (" + s.user.banReason + ").");
		}
		Forum.Post to = f.posts.get(r.getInt("postid", 0));
		Forum.Thread t = readable(f, s, f.threads.get(to != null ? to.threadID : r.getInt("threadid", 0)));
		if (t == null) {
			return StandIn.error("Invalid thread specified.");
		}
		if (!t.open && !s.user.mod) {
			return StandIn.error("This thread is closed.");
		}
		if (r.get("message", "").trim().length() == 0) {
			return StandIn.error("The message is too short.");
		}
		// phpBB names the attachments; the others send the poststarttime they were uploaded under
		Set<String> ids = r.get("attachmentids") == null ? null : new LinkedHashSet<String>(Arrays.asList(r.get("attachmentids").split(";")));
		List<Attachment> carried = new ArrayList<Attachment>();
		for (Attachment a : f.attachments.values()) {
			if (a.userID == s.user.id && a.postID == 0 && (ids != null ? ids.contains(String.valueOf(a.id)) : a.startTime.equals(r.get("poststarttime")))) {
				carried.add(a);
			}
		}
		Forum.Post p = f.addPost(t, s.user, Forum.text(r));
		p.text = attach(p.text, carried, p.id);
		p.source = r.get("message").trim();
		s.seen().put(t.id, p.id);
		return StandIn.ok(new JSONObject().put("success", true).put("postid", p.id).put("threadid", t.id));
	}

	/** Shows the attachments in the post: where [ATTACH]id[/ATTACH] stands, else below the text. */
	static String attach(String html, List<Attachment> attachments, int postID) {
		for (Attachment a : attachments) {
			a.postID = postID;
			String image = "<img src=\"attachments/" + a.id + ".jpg\" />";
			String inline = "(?i)\\[ATTACH\\]" + a.id + "\\[/ATTACH\\]";
			html = Pattern.compile(inline).matcher(html).find() ? html.replaceAll(inline, image) : html + "<br />" + image;
		}
		return html;
	}

	private static JSONObject moderation(Forum f, Forum.Session s, StandIn.Request r) throws Exception {
		if (s.user == null || !s.user.mod) {
			return StandIn.error("You do not have permission to moderate.");
		}
		String act = r.get("do", "");
		Forum.Thread t = f.threads.get(r.getInt("threadid", 0));
		List<Forum.Post> selected = posts(f, r.get("postids", ""));
		boolean remove = r.get("deletetype", "1").equals("2") || act.equals("deletethread") || act.equals("deleteposts");
		String reason = r.get("deletereason", "");
		if (act.matches("openclosethread|lock|unlock|stick|unstick|getforums|domovethread|deletethread|dodeletethread")
				|| (act.equals("dodeletespam") && r.get("type", "").equals("thread"))) {
			if (t == null) {
				return StandIn.error("Invalid thread specified.");
			}
		} else if (selected.isEmpty()) {
			return StandIn.error(act.matches("undeleteposts|deleteposts|dodeleteposts|dodeletespam") ? "No posts selected." : "Unknown moderation action.");
		}
		switch (act) {
		case "openclosethread":
		case "lock":
		case "unlock":
			t.open = act.equals("openclosethread") ? !t.open : act.equals("unlock");
			break;
		case "stick":
		case "unstick":
			t.sticky = act.equals("stick") && (!f.platform.startsWith("vb") || !t.sticky);
			break;
		case "getforums":
			JSONArray forums = new JSONArray();
			for (Forum.Board b : f.boards.values()) {
				if (b.link == null && b.id != t.boardID) {
					forums.put(new JSONObject().put("id", b.id).put("title", b.name));
				}
			}
			return StandIn.ok(new JSONObject().put("forums", forums));
		case "domovethread":
			Forum.Board dest = f.boards.get(r.getInt("destforumid", 0));
			if (dest == null || dest.link != null) {
				return StandIn.error("Invalid forum specified.");
			}
			if (r.get("title", "").trim().length() > 0) {
				t.title = r.get("title").trim();
			}
			if (r.get("redirect", "none").equals("perm")) {
				Forum.Thread moved = f.newThread(t.boardID, "Moved: " + t.title, t.prefix);
				Forum.Post note = f.addPost(moved, s.user, "This thread has moved to <a href=\"tt://threadTableView/" + t.id + "\">" + dest.name + "</a>.");
				note.time = t.last().time;
			}
			t.boardID = dest.id;
			break;
		case "deletethread":
		case "dodeletethread":
			deleteThread(f, t, remove);
			break;
		case "undeleteposts":
			for (Forum.Post p : selected) {
				p.deleted = false;
				p.delUser = p.delReason = null;
			}
			break;
		case "deleteposts":
		case "dodeleteposts":
			for (Forum.Post p : selected) {
				deletePost(f, p, remove, s.user, reason);
			}
			break;
		case "dodeletespam":
			Set<Integer> spammers = new TreeSet<Integer>();
			for (String id : r.get("userids", "").split(",")) {
				spammers.add(number(id.trim()));
			}
			if (r.get("type", "").equals("thread")) {
				deleteThread(f, t, remove);
			} else {
				for (Forum.Post p : selected) {
					deletePost(f, p, remove, s.user, reason);
				}
			}
			if (r.get("deleteother", "0").equals("1")) {
				for (Forum.Post p : new ArrayList<Forum.Post>(f.posts.values())) {
					if (spammers.contains(p.user.id) && f.posts.containsKey(p.id)) {
						deletePost(f, p, remove, s.user, reason);
					}
				}
			}
			for (Forum.User u : f.users.values()) {
				if (r.get("banusers", "0").equals("1") && spammers.contains(u.id) && !u.mod) {
					People.ban(u, r.get("usergroupid"), r.get("period", "PERMANENT"), r.get("reason", ""));
				}
			}
			break;
		default:
			return StandIn.error("Unknown moderation action.");
		}
		return StandIn.ok(new JSONObject().put("success", true));
	}

	static List<Forum.Post> posts(Forum f, String ids) {
		List<Forum.Post> list = new ArrayList<Forum.Post>();
		for (String id : ids.split(",")) {
			Forum.Post p = f.posts.get(number(id.trim()));
			if (p != null) {
				list.add(p);
			}
		}
		return list;
	}

	/** Soft deletion keeps the thread for moderators; removal takes it and its posts away. */
	static void deleteThread(Forum f, Forum.Thread t, boolean remove) {
		t.deleted = true;
		if (remove) {
			f.threads.remove(t.id);
			for (Forum.Post p : t.posts) {
				f.posts.remove(p.id);
			}
		}
	}

	/** Soft deletion marks the post; removing a thread's first post removes the thread. */
	static void deletePost(Forum f, Forum.Post p, boolean remove, Forum.User by, String reason) {
		Forum.Thread t = f.threads.get(p.threadID);
		if (!remove) {
			p.deleted = true;
			p.delUser = by.username;
			p.delReason = reason;
		} else if (p == t.first()) {
			deleteThread(f, t, true);
		} else {
			t.posts.remove(p);
			f.posts.remove(p.id);
		}
	}

	/** Who wrote the thread or the chosen posts, for the spam options of the delete dialog. */
	private static JSONObject spamData(Forum f, Forum.Session s, StandIn.Request r) throws Exception {
		if (s.user == null || !s.user.mod) {
			return StandIn.error("You do not have permission to moderate.");
		}
		Forum.Thread t = f.threads.get(r.getInt("threadid", 0));
		List<Forum.Post> posts = t != null ? Arrays.asList(t.first()) : posts(f, r.get("postids", ""));
		if (posts.isEmpty()) {
			return StandIn.error("No posts selected.");
		}
		Map<Integer, String> authors = new LinkedHashMap<Integer, String>();
		for (Forum.Post p : posts) {
			authors.put(p.user.id, p.user.username);
		}
		JSONArray ids = new JSONArray();
		for (int id : authors.keySet()) {
			ids.put(String.valueOf(id));
		}
		return StandIn.ok(new JSONObject().put("no_spam", false).put("punitive", true).put("users", new JSONArray(authors.values()))
				.put("userids", ids).put("ban_usergroups", People.banGroups()));
	}

	private static JSONObject poll(Forum f, Forum.Session s, StandIn.Request r, boolean vote) throws Exception {
		Forum.Thread t = readable(f, s, f.threads.get(r.getInt("threadid", 0)));
		if (t == null || t.poll == null) {
			return StandIn.error("This thread has no poll.");
		}
		Poll poll = t.poll;
		boolean voted = s.user != null && poll.votes.containsKey(s.user.id);
		if (vote) {
			Set<Integer> chosen = new TreeSet<Integer>();
			for (String option : r.get("options", "").split(",")) {
				if (number(option.trim()) >= 1 && number(option.trim()) <= poll.options.size()) {
					chosen.add(number(option.trim()));
				}
			}
			String problem = s.user == null ? "You must log in to vote." : !t.open ? "This poll is closed." : voted ? "You have already voted on this poll."
					: chosen.isEmpty() ? "Please choose an option." : chosen.size() > 1 && !poll.multiple ? "Please choose only one option." : null;
			if (problem != null) {
				return StandIn.error(problem);
			}
			poll.votes.put(s.user.id, chosen);
			return StandIn.ok(new JSONObject());
		}
		int total = 0;
		for (int i = 1; i <= poll.options.size(); i++) {
			total += poll.votes(i);
		}
		JSONArray options = new JSONArray();
		for (int i = 1; i <= poll.options.size(); i++) {
			options.put(new JSONObject().put("title", poll.options.get(i - 1)).put("votes", poll.votes(i))
					.put("percent", total == 0 ? 0 : poll.votes(i) * 100 / total).put("voted", voted && poll.votes.get(s.user.id).contains(i)));
		}
		String status = s.user == null ? "Log in to vote." : voted ? "You have voted on this poll." : !t.open ? "This poll is closed." : "";
		return StandIn.ok(new JSONObject().put("title", poll.title).put("multiple", poll.multiple).put("total", total)
				.put("canvote", s.user != null && !voted && t.open).put("pollstatus", status).put("options", options));
	}
}
