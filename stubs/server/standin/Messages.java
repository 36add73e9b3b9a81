/*
 * Stand-in for the Forum Runner plug-in's private messages (vBulletin, phpBB, MyBB: get_pms, get_pm, send_pm,
 * delete_pm) and conversations (XenForo, IP.Board: get_conversations, get_conversation, start_conversation,
 * reply_conversation, leave_conversation), on one forum's in-memory data.
 */
package standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class Messages {
	/** One user's copy of a private message: in the owner's inbox, or in the sender's sent folder. */
	public static class PM {
		public int id;
		public Forum.User owner, from;
		public final List<Forum.User> to = new ArrayList<Forum.User>();
		public String title, text, quotable;
		public long time;
		public boolean sent;
		/** 0 read, 1 new, 2 replied (the list's new_pm). */
		public int state;
	}

	public static class Conversation {
		public int id;
		public String title;
		public final Set<Forum.User> users = new LinkedHashSet<Forum.User>();
		public final List<Forum.Post> messages = new ArrayList<Forum.Post>();
		/** Users who left and come back with the next message, users who left for good, and who has read what. */
		public final Set<Forum.User> left = new HashSet<Forum.User>(), ignored = new HashSet<Forum.User>();
		public final Map<Forum.User, Integer> seen = new HashMap<Forum.User, Integer>();

		public boolean listed(Forum.User u) {
			return users.contains(u) && !left.contains(u) && !ignored.contains(u);
		}
	}

	/** Seeds the forum's PMs and conversations; "{url}" in a text stands for the forum's address. */
	static void seed(Forum f, JSONObject seed, long now) throws Exception {
		JSONArray list = seed.optJSONArray("pms");
		for (int i = 0; list != null && i < list.length(); i++) {
			JSONObject p = list.getJSONObject(i);
			List<Forum.User> to = new ArrayList<Forum.User>();
			for (String name : p.getString("to").split(",")) {
				to.add(f.user(name));
			}
			for (PM pm : send(f, f.user(p.getString("from")), to, p.getString("title"), p.getString("text").replace("{url}", f.url()))) {
				pm.time = now - (long) (p.getDouble("hours") * 3600000L);
				pm.state = pm.sent || p.optBoolean("read") ? 0 : 1;
			}
		}
		list = seed.optJSONArray("conversations");
		for (int i = 0; list != null && i < list.length(); i++) {
			JSONObject c = list.getJSONObject(i);
			JSONArray seedMessages = c.getJSONArray("messages");
			Conversation conv = null;
			for (int j = 0; j < seedMessages.length(); j++) {
				JSONObject m = seedMessages.getJSONObject(j);
				Forum.User u = f.user(m.getString("user"));
				if (conv == null) {
					List<Forum.User> to = new ArrayList<Forum.User>();
					for (String name : c.getString("to").split(",")) {
						to.add(f.user(name));
					}
					conv = start(f, u, to, c.getString("title"), m.getString("text"));
				} else {
					reply(f, conv, u, m.getString("text"));
				}
				conv.messages.get(j).time = now - (long) (m.getDouble("hours") * 3600000L);
			}
		}
	}

	static Object command(Forum f, String cmd, Forum.Session s, StandIn.Request r) throws Exception {
		switch (cmd) {
		case "get_pms":
		case "get_pm":
		case "send_pm":
		case "delete_pm":
		case "get_conversations":
		case "get_conversation":
		case "start_conversation":
		case "reply_conversation":
		case "leave_conversation":
			break;
		default:
			return null;
		}
		if (s.user == null) {
			return StandIn.error("You must be logged in to use messages.");
		}
		boolean conversations = f.platform.equals("xen") || f.platform.equals("ipb");
		if (conversations != cmd.contains("conversation")) {
			return StandIn.error(conversations ? "This forum uses conversations." : "This forum uses private messages.");
		}
		switch (cmd) {
		case "get_pms":
			return getPMs(f, s.user, r);
		case "get_pm":
			PM pm = own(f, s.user, r.getInt("pmid", 0));
			if (pm == null) {
				return StandIn.error("Invalid message specified.");
			}
			if (pm.state == 1) {
				pm.state = 0;
			}
			return StandIn.ok(pmJSON(f, pm).put("message", pm.text).put("quotable", pm.quotable).put("to_usernames", names(pm.to))
					.put("username", pm.from.username).put("avatarurl", f.avatar(pm.from)));
		case "send_pm":
			List<Forum.User> to = recipients(f, r);
			if (to == null) {
				return noRecipients(f, r);
			}
			if (r.get("title", "").trim().length() == 0 || r.get("message", "").trim().length() == 0) {
				return StandIn.error("Please enter a title and a message.");
			}
			PM original = own(f, s.user, r.getInt("pmid", -1));
			if (original != null && !original.sent && to.contains(original.from)) {
				original.state = 2;
			}
			send(f, s.user, to, r.get("title").trim(), Forum.text(r));
			return StandIn.ok(new JSONObject().put("success", true));
		case "delete_pm":
			pm = own(f, s.user, r.getInt("pm", 0));
			if (pm == null) {
				return StandIn.error("Invalid message specified.");
			}
			f.pms.remove(pm);
			return StandIn.ok(new JSONObject());
		case "get_conversations":
			return getConversations(f, s.user, r);
		case "start_conversation":
			to = recipients(f, r);
			if (to == null) {
				return noRecipients(f, r);
			}
			if (r.get("title", "").trim().length() == 0 || r.get("message", "").trim().length() == 0) {
				return StandIn.error("Please enter a title and a message.");
			}
			Conversation c = start(f, s.user, to, r.get("title").trim(), Forum.text(r));
			return StandIn.ok(new JSONObject().put("success", true).put("conversationid", c.id));
		}
		Conversation c = f.conversations.get(r.getInt("conversationid", 0));
		if (c == null || !c.listed(s.user)) {
			return StandIn.error("The requested conversation could not be found.");
		}
		switch (cmd) {
		case "get_conversation":
			return getConversation(f, c, s.user, r);
		case "reply_conversation":
			if (r.get("message", "").trim().length() == 0) {
				return StandIn.error("Please enter a message.");
			}
			reply(f, c, s.user, Forum.text(r));
			return StandIn.ok(new JSONObject().put("success", true));
		default: // leave_conversation
			(r.get("delete_type", "delete").equals("delete_ignore") ? c.ignored : c.left).add(s.user);
			return StandIn.ok(new JSONObject());
		}
	}

	/** A new PM: a copy in the sender's sent folder and a new one in each recipient's inbox. */
	public static List<PM> send(Forum f, Forum.User from, List<Forum.User> to, String title, String text) {
		List<PM> copies = new ArrayList<PM>();
		for (int i = -1; i < to.size(); i++) {
			PM pm = new PM();
			pm.id = f.nextPM++;
			pm.sent = i < 0;
			pm.owner = pm.sent ? from : to.get(i);
			pm.state = pm.sent ? 0 : 1;
			pm.from = from;
			pm.to.addAll(to);
			pm.title = title;
			pm.text = text;
			pm.quotable = plain(text);
			pm.time = System.currentTimeMillis();
			f.pms.add(pm);
			copies.add(pm);
		}
		return copies;
	}

	/** A message's text without quotes and tags, as quoted or forwarded. */
	static String plain(String html) {
		return html.replaceAll("(?s)<blockquote>.*</blockquote>", "").replace("<br />", "\n").replaceAll("<[^>]*>", "")
				.replace("&lt;", "<").replace("&amp;", "&").trim();
	}

	public static List<PM> folder(Forum f, Forum.User owner, boolean sent) {
		List<PM> list = new ArrayList<PM>();
		for (PM pm : f.pms) {
			if (pm.owner == owner && pm.sent == sent) {
				list.add(0, pm);
			}
		}
		return list;
	}

	private static PM own(Forum f, Forum.User owner, int id) {
		for (PM pm : f.pms) {
			if (pm.id == id && pm.owner == owner) {
				return pm;
			}
		}
		return null;
	}

	/** Inbox 0; sent items -1 on vBulletin, -2 on phpBB; MyBB has only the inbox here. */
	private static JSONObject getPMs(Forum f, Forum.User u, StandIn.Request r) throws Exception {
		int folder = r.getInt("folderid", 0);
		int sentFolder = f.platform.equals("phpbb") ? -2 : f.platform.equals("vb") ? -1 : 0;
		if (folder != 0 && folder != sentFolder) {
			return StandIn.error("Invalid folder specified.");
		}
		List<PM> list = folder(f, u, folder != 0);
		JSONArray pms = new JSONArray();
		for (PM pm : StandIn.page(list, r)) {
			Forum.User other = pm.sent ? pm.to.get(0) : pm.from;
			pms.put(pmJSON(f, pm).put("username", pm.sent ? names(pm.to) : pm.from.username).put("avatarurl", f.avatar(other))
					.put("message", pm.quotable).put("new_pm", pm.state));
		}
		return StandIn.ok(new JSONObject().put("pms", pms).put("total_pms", list.size()));
	}

	private static JSONObject pmJSON(Forum f, PM pm) throws Exception {
		return new JSONObject().put("id", pm.id).put("title", pm.title).put("pm_timestamp", StandIn.date(pm.time));
	}

	private static String names(List<Forum.User> users) {
		List<String> names = new ArrayList<String>();
		for (Forum.User u : users) {
			names.add(u.username);
		}
		return String.join(", ", names);
	}

	/** The users named in "recipients" (split at ";" or ","), or null when one is unknown or none is given. */
	private static List<Forum.User> recipients(Forum f, StandIn.Request r) {
		List<Forum.User> to = new ArrayList<Forum.User>();
		for (String name : r.get("recipients", "").split("[;,]")) {
			if (name.trim().length() > 0) {
				if (f.user(name) == null) {
					return null;
				}
				if (!to.contains(f.user(name))) {
					to.add(f.user(name));
				}
			}
		}
		return to.isEmpty() ? null : to;
	}

	private static JSONObject noRecipients(Forum f, StandIn.Request r) throws Exception {
		List<String> names = new ArrayList<String>();
		for (String name : r.get("recipients", "").split("[;,]")) {
			if (name.trim().length() > 0 && f.user(name) == null) {
				names.add(name.trim());
			}
		}
		return StandIn.error(names.isEmpty() ? "Please enter at least one recipient." : "The following users were not found: " + String.join(", ", names));
	}

	public static Conversation start(Forum f, Forum.User starter, List<Forum.User> to, String title, String text) {
		Conversation c = new Conversation();
		c.id = f.nextConversation++;
		c.title = title;
		c.users.add(starter);
		c.users.addAll(to);
		f.conversations.put(c.id, c);
		reply(f, c, starter, text);
		return c;
	}

	/** A new message: unread for the others, and who left accepting messages has the conversation back. */
	public static void reply(Forum f, Conversation c, Forum.User u, String text) {
		Forum.Post p = new Forum.Post();
		p.id = f.nextPost++;
		p.threadID = c.id;
		p.user = u;
		p.text = text;
		p.time = System.currentTimeMillis();
		c.messages.add(p);
		c.left.clear();
		c.seen.put(u, c.messages.size());
	}

	private static Forum.Post last(Conversation c) {
		return c.messages.get(c.messages.size() - 1);
	}

	private static JSONObject getConversations(Forum f, Forum.User u, StandIn.Request r) throws Exception {
		List<Conversation> list = new ArrayList<Conversation>();
		for (Conversation c : f.conversations.values()) {
			if (c.listed(u)) {
				list.add(c);
			}
		}
		list.sort((a, b) -> Long.compare(last(b).time, last(a).time));
		JSONArray conversations = new JSONArray();
		for (Conversation c : StandIn.page(list, r)) {
			Forum.Post shown = r.getInt("previewtype", 2) == 1 ? c.messages.get(0) : last(c);
			conversations.put(new JSONObject().put("conversation_id", c.id).put("title", c.title)
					.put("username", last(c).user.username).put("avatarurl", f.avatar(last(c).user))
					.put("lastmessagetime", StandIn.date(last(c).time)).put("preview", shown.text.replaceAll("<[^>]*>", " ").trim())
					.put("total_messages", String.valueOf(c.messages.size() - 1)).put("new_posts", c.seen.getOrDefault(u, 0) < c.messages.size()));
		}
		return StandIn.ok(new JSONObject().put("conversations", conversations).put("total_conversations", list.size()));
	}

	/** A conversation shown as a thread; page 7571719 (last post) is the page of the first unread message. */
	private static JSONObject getConversation(Forum f, Conversation c, Forum.User u, StandIn.Request r) throws Exception {
		int perpage = Math.max(1, r.getInt("perpage", 10));
		int pages = (c.messages.size() + perpage - 1) / perpage;
		int firstUnread = Math.min(c.seen.getOrDefault(u, 0), c.messages.size() - 1);
		int page = r.getInt("page", 1);
		page = page == 7571719 ? firstUnread / perpage + 1 : Math.max(1, Math.min(pages, page));
		JSONArray posts = new JSONArray();
		for (int i = (page - 1) * perpage; i < Math.min(c.messages.size(), page * perpage); i++) {
			Forum.Post p = c.messages.get(i);
			posts.put(new JSONObject().put("post_id", p.id).put("userid", p.user.id).put("username", p.user.username)
					.put("avatarurl", f.avatar(p.user)).put("text", p.text).put("quotable", plain(p.text))
					.put("post_timestamp", StandIn.date(p.time)).put("usertitle", p.user.usertitle)
					.put("numposts", String.valueOf(f.posts.values().stream().filter(q -> q.user == p.user).count())));
		}
		c.seen.put(u, Math.max(c.seen.getOrDefault(u, 0), Math.min(c.messages.size(), page * perpage)));
		return StandIn.ok(new JSONObject().put("total_posts", c.messages.size()).put("page", page).put("posts", posts)
				.put("recipients", names(new ArrayList<Forum.User>(c.users))).put("canpost", true).put("canattach", false)
				.put("gotopostid", c.messages.get(Math.max(firstUnread, (page - 1) * perpage)).id));
	}
}
