/*
 * Stand-in for one forum's Forum Runner plug-in (<base>/<key>/forumrunner/request.php): its users, sub-forums,
 * threads and posts in memory, seeded from stubs/server/seed.json, and the commands the app sends.
 */
package standin;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class Forum {
	public static final int NEED_FORUM_PASSWORD = 5;

	public static class User {
		public int id;
		public String username, md5, email, usertitle = "Member";
		public boolean mod;
		public long joined;
		public final Set<Integer> read = new HashSet<Integer>();
		public final Set<Integer> subscribed = new HashSet<Integer>();
		public final Map<Integer, Integer> seen = new HashMap<Integer, Integer>();
		/** An uploaded avatar; a ban (until when, in which group, why). */
		public byte[] avatar;
		public long bannedUntil;
		public int banGroup;
		public String banReason;
	}

	public static class Board {
		public int id, parent;
		public String name, section, password, link;
	}

	public static class Post {
		public int id, threadID;
		public User user;
		public String text, source, delUser, delReason;
		public long time;
		public boolean deleted;
		public final Set<Integer> likes = new HashSet<Integer>();
	}

	public static class Thread {
		public int id, boardID;
		public String title, prefix = "";
		public boolean sticky, open = true, deleted, diggs;
		public final List<Post> posts = new ArrayList<Post>();
		public final Set<Integer> diggers = new HashSet<Integer>();
		public Threads.Poll poll;

		public Post first() {
			return posts.get(0);
		}

		public Post last() {
			return posts.get(posts.size() - 1);
		}
	}

	public static class Announcement {
		public int id, boardID;
		public String title, text;
		public User user;
		public long time;
	}

	/** A CMS article (news), in a section; it may stand for a thread. */
	public static class Article {
		public int id, sectionID, threadID;
		public String title, preview, text;
		public User user;
		public long time;
	}

	/** A visitor, known by its cookie. */
	public static class Session {
		public User user;
		public long lastActive;
		public final Set<Integer> unlocked = new HashSet<Integer>();
		public final Set<Integer> read = new HashSet<Integer>();
		public final Map<Integer, Integer> seen = new HashMap<Integer, Integer>();

		public Set<Integer> read() {
			return user != null ? user.read : read;
		}

		/** The last post seen in each thread. */
		public Map<Integer, Integer> seen() {
			return user != null ? user.seen : seen;
		}
	}

	final StandIn server;
	public final String key, name, description, added, platform, version, navbg, rules, admob;
	public final int id, category, cmsSection, ads;
	public final boolean requiresAuth, allowRegistration, askBirthday, cms;
	public final Map<String, User> users = new LinkedHashMap<String, User>();
	public final Map<Integer, Board> boards = new LinkedHashMap<Integer, Board>();
	public final Map<Integer, Thread> threads = new LinkedHashMap<Integer, Thread>();
	public final Map<Integer, Post> posts = new HashMap<Integer, Post>();
	public final List<Announcement> announcements = new ArrayList<Announcement>();
	public final Map<Integer, String> cmsSections = new LinkedHashMap<Integer, String>();
	public final List<Article> articles = new ArrayList<Article>();
	public final Map<Integer, Threads.Attachment> attachments = new LinkedHashMap<Integer, Threads.Attachment>();
	public final List<Threads.Report> reports = new ArrayList<Threads.Report>();
	final JSONArray prefixes;
	final Map<String, Session> sessions = new HashMap<String, Session>();
	final List<List<JSONObject>> searches = new ArrayList<List<JSONObject>>();
	int nextThread = 1, nextPost = 1;
	public final List<Messages.PM> pms = new ArrayList<Messages.PM>();
	public final Map<Integer, Messages.Conversation> conversations = new LinkedHashMap<Integer, Messages.Conversation>();
	int nextPM = 1, nextConversation = 1;

	Forum(StandIn server, JSONObject seed) throws Exception {
		this.server = server;
		key = seed.getString("key");
		id = seed.getInt("id");
		name = seed.getString("name");
		description = seed.getString("description");
		category = seed.getInt("category");
		added = seed.getString("added");
		platform = seed.getString("p");
		version = seed.getString("v");
		navbg = seed.optString("navbg", null);
		admob = seed.optString("admob", null);
		ads = seed.optInt("ads", 0);
		rules = seed.optString("rules", "");
		requiresAuth = seed.optBoolean("requires_authentication", false);
		allowRegistration = seed.optBoolean("reg", false);
		askBirthday = seed.optBoolean("birthday", false);
		cms = seed.optBoolean("cms", false);
		cmsSection = seed.optInt("cms_section", 0);
		prefixes = seed.optJSONArray("prefixes");
		long now = System.currentTimeMillis();

		JSONArray list = seed.getJSONArray("users");
		for (int i = 0; i < list.length(); i++) {
			JSONObject u = list.getJSONObject(i);
			User user = new User();
			user.id = u.getInt("id");
			user.username = u.getString("username");
			user.md5 = StandIn.md5(u.getString("password"));
			user.email = u.optString("email", "");
			user.mod = u.optBoolean("mod", false);
			user.usertitle = u.optString("usertitle", user.usertitle);
			user.joined = now - u.optLong("days", 100) * 86400000L;
			users.put(user.username.toLowerCase(Locale.ROOT), user);
			JSONArray subscribed = u.optJSONArray("subscribed");
			for (int j = 0; subscribed != null && j < subscribed.length(); j++) {
				user.subscribed.add(subscribed.getInt(j));
			}
		}
		list = seed.getJSONArray("subforums");
		for (int i = 0; i < list.length(); i++) {
			JSONObject b = list.getJSONObject(i);
			Board board = new Board();
			board.id = b.getInt("id");
			board.parent = b.optInt("parent", 0);
			board.name = b.getString("name");
			board.section = b.optString("section", null);
			board.password = b.optString("password", null);
			board.link = b.optString("link", null);
			boards.put(board.id, board);
		}
		list = seed.getJSONArray("threads");
		for (int i = 0; i < list.length(); i++) {
			JSONObject t = list.getJSONObject(i);
			JSONArray seedPosts = t.getJSONArray("posts");
			Thread thread = newThread(t.getInt("forum"), t.getString("title"), t.optString("prefix", ""));
			thread.sticky = t.optBoolean("sticky", false);
			thread.open = t.optBoolean("open", true);
			for (int j = 0; j < seedPosts.length(); j++) {
				JSONObject p = seedPosts.getJSONObject(j);
				Post post = addPost(thread, user(p.getString("user")), p.getString("text"));
				post.time = now - (long) (p.getDouble("hours") * 3600000L);
			}
			Threads.seed(this, thread, t);
		}
		list = seed.optJSONArray("announcements");
		for (int i = 0; list != null && i < list.length(); i++) {
			JSONObject a = list.getJSONObject(i);
			Announcement an = new Announcement();
			an.id = i + 1;
			an.boardID = a.getInt("forum");
			an.title = a.getString("title");
			an.text = a.getString("text");
			an.user = user(a.getString("user"));
			an.time = now - 86400000L;
			announcements.add(an);
		}
		list = seed.optJSONArray("cms_sections");
		for (int i = 0; list != null && i < list.length(); i++) {
			JSONObject section = list.getJSONObject(i);
			cmsSections.put(section.getInt("id"), section.getString("title"));
			JSONArray seedArticles = section.getJSONArray("articles");
			for (int j = 0; j < seedArticles.length(); j++) {
				JSONObject a = seedArticles.getJSONObject(j);
				Article article = new Article();
				article.id = articles.size() + 1;
				article.sectionID = section.getInt("id");
				article.threadID = a.optInt("thread", 0);
				article.title = a.getString("title");
				article.preview = a.getString("preview");
				article.text = a.getString("text");
				article.user = user(a.getString("user"));
				article.time = now - (long) (a.getDouble("hours") * 3600000L);
				articles.add(article);
			}
		}
		Messages.seed(this, seed, now);
	}

	public String url() {
		return server.base + "/" + key;
	}

	public User user(String username) {
		return username == null ? null : users.get(username.trim().toLowerCase(Locale.ROOT));
	}

	Thread newThread(int boardID, String title, String prefix) {
		Thread t = new Thread();
		t.id = nextThread++;
		t.boardID = boardID;
		t.title = title;
		t.prefix = prefix;
		threads.put(t.id, t);
		return t;
	}

	/** A new post: it is read by its writer and unread for everybody else. */
	Post addPost(Thread t, User user, String text) {
		Post p = new Post();
		p.id = nextPost++;
		p.threadID = t.id;
		p.user = user;
		p.text = text;
		p.time = System.currentTimeMillis();
		t.posts.add(p);
		posts.put(p.id, p);
		for (User u : users.values()) {
			u.read.remove(t.id);
		}
		for (Session s : sessions.values()) {
			s.read.remove(t.id);
		}
		user.read.add(t.id);
		return p;
	}

	Object file(String[] path) {
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("avatar(\\d+)\\.png").matcher(path[path.length - 1]);
		User u = m.matches() && path[path.length - 2].equals("images") ? userByID(Integer.parseInt(m.group(1))) : null;
		return u == null ? Threads.file(this, path) : u.avatar != null ? u.avatar : StandIn.AVATAR;
	}

	synchronized Object handle(StandIn.Request r) throws Exception {
		String token = r.cookies.get("fr_" + key);
		Session s = sessions.get(token);
		if (s == null) {
			s = new Session();
			token = StandIn.newToken();
			sessions.put(token, s);
			StandIn.setCookie(r, "fr_" + key, token, "/" + key);
		}
		s.lastActive = System.currentTimeMillis();
		String cmd = r.get("cmd", "");
		if (requiresAuth && s.user == null && !cmd.equals("login") && !cmd.equals("register")) {
			return StandIn.error("You must log in to use " + name + ".");
		}
		Object answer = command(cmd, s, r);
		if (answer == null) {
			return StandIn.error("Unknown command " + cmd);
		}
		if (answer instanceof JSONObject && s.user != null) {
			((JSONObject) answer).put("pm_notices", 0).put("sub_notices", 0);
		}
		return answer;
	}

	Object command(String cmd, Session s, StandIn.Request r) throws Exception {
		switch (cmd) {
		case "login":
			return login(s, r);
		case "logout":
			s.user = null;
			return StandIn.ok(new JSONObject().put("requires_authentication", requiresAuth));
		case "set_push_token":
			return StandIn.ok(new JSONObject());
		case "subscribe_thread":
		case "unsubscribe_thread":
			if (s.user == null || !threads.containsKey(r.getInt("threadid", 0))) {
				return StandIn.error("You must log in to subscribe to a thread.");
			}
			if (cmd.equals("subscribe_thread")) {
				s.user.subscribed.add(r.getInt("threadid", 0));
			} else {
				s.user.subscribed.remove(r.getInt("threadid", 0));
			}
			return StandIn.ok(new JSONObject());
		case "get_forum":
			return getForum(s, r);
		case "mark_read":
			int board = r.getInt("forumid", 0);
			for (Thread t : threads.values()) {
				if (board == 0 || within(t.boardID, board)) {
					s.read().add(t.id);
				}
			}
			return StandIn.ok(new JSONObject());
		case "get_forum_data":
			JSONArray list = new JSONArray();
			for (String id : r.get("forumids", "").split(",")) {
				Board b = boards.get(Integer.valueOf(id.trim()));
				if (b != null) {
					list.put(boardJSON(s, b));
				}
			}
			return StandIn.ok(new JSONObject().put("forums", list));
		case "search":
		case "search_getnew":
		case "search_finduser":
			return search(s, r, cmd);
		case "search_searchid":
			int searchID = r.getInt("searchid", 0);
			if (searchID < 1 || searchID > searches.size()) {
				return StandIn.error("That search has expired.");
			}
			return results(searchID, r);
		case "register":
			return register(s, r);
		case "post_message":
			if (s.user == null) {
				return StandIn.error("You must log in to post.");
			}
			Board target = boards.get(r.getInt("forumid", 0));
			if (target == null || target.link != null) {
				return StandIn.error("Invalid forum.");
			}
			if (r.get("subject", "").trim().length() == 0 || r.get("message", "").trim().length() == 0) {
				return StandIn.error("The subject and the message must not be empty.");
			}
			String prefix = "";
			for (int i = 0; prefixes != null && i < prefixes.length(); i++) {
				if (prefixes.getJSONObject(i).getString("prefixid").equals(r.get("prefixid"))) {
					prefix = prefixes.getJSONObject(i).getString("prefixcaption");
				}
			}
			Thread t = newThread(target.id, r.get("subject").trim(), prefix);
			addPost(t, s.user, text(r));
			return StandIn.ok(new JSONObject().put("success", true).put("threadid", t.id));
		default:
			Object answer = Threads.command(this, cmd, s, r);
			answer = answer != null ? answer : Messages.command(this, cmd, s, r);
			return answer != null ? answer : People.command(this, cmd, s, r);
		}
	}

	/** A posted message as the forum shows it: BBCode quotes as blockquotes, line breaks, the signature. */
	static String text(StandIn.Request r) {
		String text = r.get("message", "").trim().replace("&", "&amp;").replace("<", "&lt;").replace("\n", "<br />");
		text = text.replaceAll("(?i)\\[QUOTE=\"?([^;\\]\"]*)[^\\]]*\\]", "<blockquote>$1 said: ").replaceAll("(?i)\\[/QUOTE\\]", "</blockquote>");
		if (r.get("sig") != null) {
			text += "<br /><br />" + r.get("sig");
		}
		return text;
	}

	private JSONObject login(Session s, StandIn.Request r) throws Exception {
		JSONObject data = new JSONObject().put("p", platform).put("v", version).put("reg", allowRegistration)
				.put("cms", cms).put("cms_section", cmsSection).put("admob", admob);
		if (navbg != null) {
			data.put("navbg", navbg);
		}
		if (r.get("username") == null) {
			return StandIn.ok(data.put("authenticated", s.user != null).put("requires_authentication", requiresAuth)
					.put("username", s.user != null ? s.user.username : "")).put("ads", ads);
		}
		User u = user(r.get("username"));
		if (u == null || !u.md5.equals(StandIn.md5(r.get("password", "")))) {
			return StandIn.error("You have entered an invalid username or password.");
		}
		if (u.bannedUntil > System.currentTimeMillis()) {
			return StandIn.error("You have been banned from " + name + ".");
		}
		s.user = u;
		return StandIn.ok(data.put("authenticated", true).put("username", u.username)).put("ads", ads);
	}

	/** True when the board is the given one or lies below it. */
	boolean within(int boardID, int ancestor) {
		for (Board b = boards.get(boardID); b != null; b = boards.get(b.parent)) {
			if (b.id == ancestor) {
				return true;
			}
		}
		return false;
	}

	/** True when the board or one above it has a password that this visitor has not given. */
	boolean locked(Session s, int boardID) {
		for (Board b = boards.get(boardID); b != null; b = boards.get(b.parent)) {
			if (b.password != null && !s.unlocked.contains(b.id)) {
				return true;
			}
		}
		return false;
	}

	boolean isNew(Session s, int boardID) {
		for (Thread t : threads.values()) {
			if (!t.deleted && within(t.boardID, boardID) && !s.read().contains(t.id)) {
				return true;
			}
		}
		return false;
	}

	JSONObject boardJSON(Session s, Board b) throws Exception {
		JSONObject o = new JSONObject().put("id", b.id).put("name", b.name).put("new", isNew(s, b.id))
				.put("password", b.password != null).put("icon", "forum" + b.id + ".png");
		if (b.section != null) {
			o.put("section_title", b.section);
		}
		if (b.link != null) {
			o.put("link", b.link);
		}
		return o;
	}

	public String avatar(User u) {
		return url() + "/images/avatar" + u.id + ".png" + (u.avatar != null ? "?v=" + java.util.Arrays.hashCode(u.avatar) : "");
	}

	JSONObject threadJSON(Session s, Thread t, int previewType) throws Exception {
		Post shown = previewType == 1 ? t.first() : t.last();
		return new JSONObject().put("thread_id", t.id).put("thread_title", t.title).put("prefix", t.prefix)
				.put("post_username", t.last().user.username).put("post_lastposttime", StandIn.date(t.last().time))
				.put("thread_preview", shown.text.replaceAll("<[^>]*>", " ").trim()).put("forum_title", boards.get(t.boardID).name)
				.put("total_posts", String.valueOf(t.posts.size() - 1)).put("new_posts", !s.read().contains(t.id))
				.put("avatarurl", avatar(t.last().user)).put("announcement", 0)
				.put("show_diggs", t.diggs).put("digg_count", t.diggers.size());
	}

	List<Thread> visible(Session s, Comparator<Thread> order) {
		List<Thread> list = new ArrayList<Thread>();
		for (Thread t : threads.values()) {
			if (!t.deleted || (s.user != null && s.user.mod)) {
				list.add(t);
			}
		}
		list.sort(order);
		return list;
	}

	static final Comparator<Thread> LAST_POST_FIRST = (a, b) -> Long.compare(b.last().time, a.last().time);

	private JSONObject getForum(Session s, StandIn.Request r) throws Exception {
		int boardID = r.get("index") != null ? 0 : r.getInt("forumid", 0);
		Board board = boards.get(boardID);
		if (boardID != 0 && board == null) {
			return StandIn.error("Invalid forum specified.");
		}
		if (board != null && board.password != null && !s.unlocked.contains(boardID)) {
			if (!board.password.equals(r.get("password"))) {
				return StandIn.error("This forum is password protected.").put("code", NEED_FORUM_PASSWORD);
			}
			s.unlocked.add(boardID);
		}
		int page = Math.max(1, r.getInt("page", 1));
		int perpage = Math.max(1, r.getInt("perpage", 10));
		int previewType = r.getInt("previewtype", 2);
		JSONObject data = new JSONObject().put("canpost", s.user != null && board != null).put("canattach", true);
		JSONArray subs = new JSONArray();
		for (Board b : boards.values()) {
			if (b.parent == boardID) {
				subs.put(boardJSON(s, b));
			}
		}
		data.put("forums", subs);
		if (board != null) {
			JSONArray normal = new JSONArray(), sticky = new JSONArray(), notes = new JSONArray();
			int total = 0;
			for (Thread t : visible(s, LAST_POST_FIRST)) {
				if (t.boardID != boardID) {
					continue;
				}
				if (t.sticky) {
					sticky.put(threadJSON(s, t, previewType));
				} else if (total++ >= (page - 1) * perpage && normal.length() < perpage) {
					normal.put(threadJSON(s, t, previewType));
				}
			}
			for (Announcement a : announcements) {
				if (a.boardID == 0 || within(boardID, a.boardID)) {
					notes.put(new JSONObject().put("thread_id", a.id).put("thread_title", a.title).put("announcement", 1)
							.put("post_username", a.user.username).put("post_lastposttime", StandIn.date(a.time)));
				}
			}
			data.put("threads", normal).put("total_threads", total);
			if (page == 1) {
				data.put("threads_sticky", sticky).put("announcements", notes);
			}
			if (prefixes != null) {
				data.put("prefixes", prefixes);
			}
		}
		return StandIn.ok(data);
	}

	/** The search family: results are kept under a search id, which search_searchid pages through. */
	private JSONObject search(Session s, StandIn.Request r, String cmd) throws Exception {
		boolean posts = r.get("showposts", "0").equals("1");
		String query = r.get("query", "").trim().toLowerCase(Locale.ROOT);
		String searchUser = r.get("searchuser", "").trim();
		User byUser = cmd.equals("search_finduser") ? (r.getInt("userid", 0) > 0 ? userByID(r.getInt("userid", 0)) : s.user) : user(searchUser);
		int boardID = r.getInt("forumid", 0);
		boolean daily = r.get("do", "").equals("getdaily") || r.get("search_id", "").equals("current");
		long since = daily ? System.currentTimeMillis() - r.getInt("days", 3) * 86400000L
				: r.getInt("searchdate", 0) > 0 ? System.currentTimeMillis() - r.getInt("searchdate", 0) * 86400000L : 0;
		if (cmd.equals("search") && !daily && query.length() == 0 && searchUser.length() == 0) {
			return StandIn.error("Please enter some search terms.");
		}
		if ((searchUser.length() > 0 || cmd.equals("search_finduser")) && byUser == null) {
			return StandIn.error("That user does not exist.");
		}
		boolean before = r.get("beforeafter", "").equals("before");
		String sortby = r.get("sortby", "lastpost");
		Comparator<Thread> order = sortby.equals("dateline") ? Comparator.comparingLong((Thread t) -> t.first().time).reversed()
				: sortby.equals("replycount") ? Comparator.comparingInt((Thread t) -> t.posts.size()).reversed() : LAST_POST_FIRST;
		List<JSONObject> found = new ArrayList<JSONObject>();
		for (Thread t : visible(s, r.get("sortorder", "").startsWith("asc") ? order.reversed() : order)) {
			if ((boardID > 0 && !within(t.boardID, boardID)) || locked(s, t.boardID)) {
				continue;
			}
			if (cmd.equals("search_getnew")) {
				if (daily ? t.last().time >= since : !s.read().contains(t.id)) {
					found.add(threadJSON(s, t, r.getInt("previewtype", 2)));
				}
				continue;
			}
			for (Post p : t.posts) {
				boolean text = query.length() == 0 || t.title.toLowerCase(Locale.ROOT).contains(query)
						|| (!r.get("titleonly", "0").equals("1") && p.text.toLowerCase(Locale.ROOT).contains(query));
				boolean author = byUser == null || (r.get("starteronly", "0").equals("1") ? t.first().user == byUser && p == t.first() : p.user == byUser);
				if (text && author && (since == 0 || (p.time < since) == before) && !p.deleted) {
					JSONObject o = threadJSON(s, t, r.getInt("previewtype", 2));
					if (posts) {
						o.put("post_id", p.id).put("post_username", p.user.username).put("post_lastposttime", StandIn.date(p.time))
								.put("thread_preview", p.text.replaceAll("<[^>]*>", " ").trim());
					}
					found.add(o);
					if (!posts) {
						break;
					}
				}
			}
		}
		searches.add(found);
		return results(searches.size(), r);
	}

	private JSONObject results(int searchID, StandIn.Request r) throws Exception {
		List<JSONObject> found = searches.get(searchID - 1);
		JSONArray list = new JSONArray(StandIn.page(found, r));
		return StandIn.ok(new JSONObject().put("threads", list).put("total_threads", found.size()).put("searchid", searchID));
	}

	public User userByID(int userID) {
		for (User u : users.values()) {
			if (u.id == userID) {
				return u;
			}
		}
		return null;
	}

	/** Without a user name: the form's needs; with one: a new account, logged in (no e-mail to verify). */
	private JSONObject register(Session s, StandIn.Request r) throws Exception {
		if (!allowRegistration) {
			return StandIn.error("Registration is closed on " + name + ".");
		}
		if (r.get("username") == null) {
			return StandIn.ok(new JSONObject().put("birthday", askBirthday).put("rules", rules));
		}
		String username = r.get("username").trim();
		String md5 = r.get("password_md5") != null ? r.get("password_md5") : StandIn.md5(r.get("password", ""));
		if (username.length() == 0 || r.get("email", "").trim().length() == 0 || (r.get("password_md5") == null && r.get("password", "").length() == 0)) {
			return StandIn.error("Please fill in every field.");
		}
		if (askBirthday && r.get("birthday", "").length() == 0) {
			return StandIn.error("Please enter your birthday.");
		}
		if (user(username) != null) {
			return StandIn.error("That user name is already in use.");
		}
		User u = new User();
		for (User other : users.values()) {
			u.id = Math.max(u.id, other.id + 1);
		}
		u.username = username;
		u.md5 = md5;
		u.email = r.get("email").trim();
		u.joined = System.currentTimeMillis();
		users.put(username.toLowerCase(Locale.ROOT), u);
		s.user = u;
		return StandIn.ok(new JSONObject().put("emailverify", false));
	}
}
