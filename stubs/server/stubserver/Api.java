/*
 * Part of the stand-in for the app's own server (see StandInServer): the stored state and the
 * answer of every path. Everything is computed from what earlier requests stored.
 */
package stubserver;

import static stubserver.StandInServer.o;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import stubserver.StandInServer.Err;
import stubserver.StandInServer.Part;
import stubserver.StandInServer.Reply;
import stubserver.StandInServer.Req;

/**
 * Keeps the whole server state in memory and answers each request from it. Users, notebooks,
 * pages, stored files, comments, messages and events all draw their ids from the one counter seq,
 * so ids never repeat across kinds and grow in creation order. That is why the latest-first sorts
 * below compare ids and not times.
 */
class Api {
	/**
	 * A null email marks a guest account: initGuest and the uiid sign-in only reuse users whose
	 * email is still null.
	 */
	static final class User {
		/**
		 * Ids come from seq, so the first user made is 101; no user ever has id 0.
		 */
		int id;
		String email, password, name, introduction = "", deviceId, uiid, searchId;
		boolean searchable;
		Integer avatar;
		/**
		 * The highest timeline activity id that timelines has returned to this user; count/all
		 * counts only activities above it.
		 */
		int timelineSeen;
		/**
		 * Ids of the users this user follows, in the order followed; followers are not stored and
		 * are found by scanning all users.
		 */
		final Set<Integer> follows = new LinkedHashSet<Integer>();
	}

	/**
	 * A notebook's privacy is decided by isPublic, author and sharedWith together, as visible and
	 * editable check them.
	 */
	static final class Notebook {
		int id, grade, subject, pv;
		User author;
		String name, description = "", covertype = "type1", country, language;
		Integer coverFile;
		boolean isPublic;
		long created, published;
		/**
		 * User id to the time of that user's like; liked_desc sorts by the caller's entry, and its
		 * size is the like count.
		 */
		final Map<Integer, Long> likes = new LinkedHashMap<Integer, Long>();
		final List<Page> pages = new ArrayList<Page>();
		final List<Page> waiting = new ArrayList<Page>(); // uploaded, the page not made yet
		final List<Comment> comments = new ArrayList<Comment>();
		final List<Message> messages = new ArrayList<Message>();
		final List<String[]> tags = new ArrayList<String[]>(); // {name, id of the user who added it}
		final Set<Integer> sharedWith = new LinkedHashSet<Integer>();
		/**
		 * User id to the id of the last message that user has read; unreadMessages counts only
		 * later messages by others.
		 */
		final Map<Integer, Integer> messagesRead = new HashMap<Integer, Integer>();
		/**
		 * The id of the newest comment the author has seen, set only when the author reads
		 * comments.
		 */
		int commentsRead;
	}

	static final class Page {
		/**
		 * file and thumb are ids into files; width and height stay 0 until makePages reads the
		 * image, and stay 0 if it cannot.
		 */
		int id, file, thumb, width, height;
		String fileName;
	}

	/** A comment or a page message. */
	static class Post {
		int id;
		User user;
		String message;
		long time;
	}

	static final class Comment extends Post {
		final List<Integer> images = new ArrayList<Integer>();
	}

	static final class Message extends Post {
		/**
		 * The id of a page of the same notebook, or -1 when the message was not sent on a page.
		 */
		int pageId;
	}

	/** What a user did, for timelines: publish, comment, message, follow, welcome, verup; and the operator's image, recommend. */
	static final class Event {
		/**
		 * Taken from seq, so a later event always has a higher id; timeline rows reuse this id.
		 */
		int id;
		/**
		 * text holds the link of an image event, the title of a recommend event or the version
		 * name of a verup event.
		 */
		String kind, text;
		/**
		 * Notebook ids of a recommend event; only those that still exist and are public reach a
		 * timeline.
		 */
		List<Integer> picks;
		/**
		 * actor is null for the operator's events (image, recommend, verup); target is set only
		 * for follow and welcome.
		 */
		User actor, target;
		Notebook nb;
		Comment comment;
		Message message;
		long time;
	}

	/**
	 * Prefix of every URL handed out: stored files, hint images, apk links and hint links.
	 */
	private final String base;
	/**
	 * Every new id is ++seq, so the first id issued is 101.
	 */
	private int seq = 100;
	private final Map<Integer, User> users = new LinkedHashMap<Integer, User>();
	/**
	 * Token to user; a user can hold several tokens at once, since each login adds one and
	 * sign-out removes only the token sent.
	 */
	private final Map<String, User> tokens = new HashMap<String, User>();
	private final Map<Integer, Notebook> notebooks = new LinkedHashMap<Integer, Notebook>();
	/**
	 * files and fileTypes share their keys: store puts both under the same new id.
	 */
	private final Map<Integer, byte[]> files = new HashMap<Integer, byte[]>();
	private final Map<Integer, String> fileTypes = new HashMap<Integer, String>();
	/**
	 * Kept in the order made; timeline and relationships walk it from the end to get newest first.
	 */
	private final List<Event> events = new ArrayList<Event>();
	final List<Map<String, Object>> reports = new ArrayList<Map<String, Object>>(); // violations, mails, exceptions
	boolean holdPages; // a test's hold on making pages (StandInServer.holdPages)
	/**
	 * mandatory is -1 and the version 1 until publishVersion sets them.
	 */
	private int versionCode = 1, mandatory = -1;
	private String versionName = "1.0", releaseNotes = "";

	// reference data (reference.txt)
	private final Map<String, String[]> countries = new LinkedHashMap<String, String[]>(); // key -> {name, "zh:中文,..."}
	private final List<String[]> grades = new ArrayList<String[]>(); // {country, number, name}
	private final List<String[]> subjects = new ArrayList<String[]>(); // {country, number, name, colour, from-to}
	private final Map<String, String[]> hints = new LinkedHashMap<String, String[]>(); // type -> {label, count, index:path ...}

	/**
	 * Loads reference.txt from beside this class. Each line is split on "|" with limit -1, so
	 * empty trailing fields are kept and the copyOfRange bounds stay valid. A grade line
	 * "grade|country|number|name" keeps fields 1 to 3, a subject line keeps fields 1 to 5, a hint
	 * line keeps everything after the type. Lines with any other prefix are ignored.
	 */
	Api(String base) {
		this.base = base;
		try {
			BufferedReader r = new BufferedReader(new InputStreamReader(
					Api.class.getResourceAsStream("reference.txt"), StandardCharsets.UTF_8));
			for (String line; (line = r.readLine()) != null;) {
				String[] f = line.trim().split("\\|", -1);
				if (line.startsWith("country|")) {
					countries.put(f[1], new String[] { f[2], f[3] });
				} else if (line.startsWith("grade|")) {
					grades.add(Arrays.copyOfRange(f, 1, 4));
				} else if (line.startsWith("subject|")) {
					subjects.add(Arrays.copyOfRange(f, 1, 6));
				} else if (line.startsWith("hint|")) {
					hints.put(f[1], Arrays.copyOfRange(f, 2, f.length));
				}
			}
			r.close();
		} catch (IOException e) {
			// A missing or unreadable reference file makes the Api unusable, so construction fails
			// outright.
			throw new IllegalStateException("reference.txt", e);
		}
	}

	// ---------- dispatch ----------

	Reply handle(Req q) {
		String path = q.path;
		if (path.startsWith("/files/")) {
			// Strips everything from the first dot, so "/files/105.jpg" and "/files/105" both look
			// up file 105.
			Integer id = parseId(path.substring(7).replaceAll("\\..*", ""));
			return id == null || !files.containsKey(id) ? null : new Reply(fileTypes.get(id), files.get(id));
		}
		if (path.startsWith("/hint/")) {
			String[] f = path.split("/");
			// "/hint/howto_search/1.png" splits into "", "hint", "howto_search", "1.png", four
			// parts. The colour seed comes from the hash codes of the last two parts, so the same
			// path always gives the same image.
			return f.length == 4 ? new Reply("image/png", png(f[3].hashCode() + f[2].hashCode())) : null;
		}
		if (path.startsWith("/apk/")) {
			return new Reply("application/vnd.android.package-archive",
					("stand-in apk " + versionName + " (" + path.substring(5) + ")").getBytes(StandardCharsets.UTF_8));
		}
		if (path.endsWith(".html") || path.startsWith("/users/password/") || path.startsWith("/pn/")) {
			return new Reply("text/html; charset=utf-8", ("<html><body><h1>大牛笔记</h1><p>" + path
					+ "</p></body></html>").getBytes(StandardCharsets.UTF_8));
		}
		Map<String, Object> r;
		if (path.startsWith("/notebook/")) {
			r = notebookPath(path.substring(10), q);
		} else if (path.startsWith("/api/v1/")) {
			r = apiPath(path.substring(8), q);
		} else {
			return null;
		}
		if (r == null) {
			return null;
		}
		// Every JSON reply starts with error_code 0; a handler's map could replace it since it is
		// added after.
		Map<String, Object> m = o("error_code", 0);
		m.putAll(r);
		return StandInServer.json(m);
	}

	/**
	 * Each case that acts for a user calls me(q) first, which throws Err when the token is missing
	 * or unknown. Lookups such as visible and editable also throw Err rather than returning null;
	 * the only null result is the default for an unknown path.
	 */
	private Map<String, Object> notebookPath(String p, Req q) {
		switch (p) {
		case "user/getLastVersion":
			return o("versionCode", versionCode, "versionName", versionName, "mandatory", mandatory, "releaseNotes",
					releaseNotes, "downloadurl", base + "/apk/" + versionCode + ".apk");
		case "user/initGuest":
			return initGuest(q);
		case "user/getHint":
			return hint(q);
		case "user/sign_in":
			return signIn(q);
		case "user/sign_up":
			return signUp(q);
		case "user/requestSignOut":
			// Resolving the token first makes signing out with an unknown token fail rather than
			// do nothing.
			me(q);
			tokens.remove(q.s("auth_token"));
			return o();
		case "user/requestUserInfo":
			return userInfo(me(q));
		case "user/requestSaveUserInfo":
			return saveUserInfo(q, me(q));
		case "user/enterProfileView":
			return profileView(me(q));
		case "user/requestUserData":
			return userData(q, me(q));
		case "user/setFollow":
			return setFollow(q, me(q));
		case "user/getFollowing":
		case "user/getFollower": {
			// mUserId is optional: without it the lists are the caller's own.
			User me = me(q), of = q.has("mUserId") ? userById(q.s("mUserId")) : me;
			List<Object> list = new ArrayList<Object>();
			for (User u : p.endsWith("Following") ? following(of) : followers(of)) {
				list.add(user(u, me));
			}
			return o("users", page(list, q));
		}
		case "user/sendRequireSave":
			reports.add(o("kind", "mail", "user", me(q).id, "body", required(q, "body", "内容"), "email", q.s("email"),
					"os_version", q.s("os_version"), "model_name", q.s("model_name")));
			return o();
		case "timeline/getTimelines":
			return timelines(q, me(q));
		case "explore/getCountries":
			return countries();
		case "explore/getGrades":
			return o("grades", gradesOf(country(q.s("country_key"))));
		case "explore/getSubjects":
			return subjects(q);
		case "explore/requestContentsForPublish":
			// Friend id 0 matches no user, since ids start at 101, so every row's shared flag is
			// false here.
			return o("resources", pickRows(me(q), 0));
		case "explore/getContentRankingsBySub":
			return rankingsBySub(q, me(q));
		case "explore/public_content_rankings":
			return topRankings(q, me(q));
		case "notebook/getPersonalNoteList":
			return personalList(q, me(q));
		case "notebook/getLikedNoteList":
			return likedList(q, me(q));
		case "notebook/editNotebookView": {
			User me = me(q);
			List<String> covers = new ArrayList<String>();
			// type1 to type38, the same set the regex in saveNotebook accepts.
			for (int i = 1; i <= 38; i++) {
				covers.add("type" + i);
			}
			return o("contentInfo", notebook(editable(q, "contentId", me), me), "covers", covers);
		}
		case "notebook/saveNotebook":
			return saveNotebook(q, me(q));
		case "notebook/deleteNotebook": {
			Notebook nb = editable(q, "contentId", me(q));
			// Only the map entry goes; events and pages pointing at it stay, and timeline skips
			// such events through its alive check.
			notebooks.remove(nb.id);
			return o("contentId", nb.id);
		}
		case "notebook/likeNotebook":
			return like(q, me(q));
		case "notebook/getPageInfo": {
			User me = me(q);
			Notebook nb = visible(q, "contentId", me);
			// Every open by someone other than the author counts as a view, repeated opens
			// included.
			if (nb.author != me) {
				nb.pv++;
			}
			return pages(nb, me);
		}
		case "notebook/uploadPic":
			return upload(q, me(q));
		case "notebook/requestPageSize":
			return o("page_size", visible(q, "contentId", me(q)).pages.size());
		case "notebook/updatePageSort":
			return sortPages(q, me(q));
		case "notebook/deletePageInfo": {
			Notebook nb = editable(q, "contentId", me(q));
			// PageId defaults to 0, which no page has, so a missing id ends in pageOf's Err.
			Page page = pageOf(nb, q.i("PageId", 0));
			nb.pages.remove(page);
			return o();
		}
		case "notebook/requestNoteComment":
			return comments(q, me(q));
		case "notebook/saveNoteComment":
			return saveComment(q, me(q));
		case "notebook/requestMessages":
			return messages(q, me(q));
		case "notebook/requestCreateMessage":
			return createMessage(q, me(q));
		case "notebook/requestTags": {
			User me = me(q);
			return o("tags", tags(visible(q, "contentId", me), me));
		}
		case "notebook/requestAddNormalTag":
			return addTag(q, me(q));
		case "notebook/reportViolationNote": {
			User me = me(q);
			Notebook nb = visible(q, "content_id", me);
			reports.add(o("kind", "violation", "user", me.id, "content_id", nb.id, "violation_type",
					required(q, "violation_type", "举报类型"), "description", q.s("description")));
			return o();
		}
		default:
			return null;
		}
	}

	/**
	 * Paths that carry an id in the middle ("users/<id>", "users/<id>/likers",
	 * "contents/<id>/share") are matched by their split parts before the switch on fixed paths.
	 */
	private Map<String, Object> apiPath(String p, Req q) {
		String[] f = p.split("/");
		if (f[0].equals("users") && f.length >= 2) {
			User me = me(q);
			User u = userById(f[1]);
			// Every distinct user who liked any notebook of u, collected in notebook order and
			// then like order; the set drops repeats.
			if (f.length == 3 && f[2].equals("likers")) {
				Set<User> likers = new LinkedHashSet<User>();
				for (Notebook nb : notebooks.values()) {
					if (nb.author == u) {
						for (Integer id : nb.likes.keySet()) {
							likers.add(users.get(id));
						}
					}
				}
				List<Object> list = new ArrayList<Object>();
				for (User l : likers) {
					list.add(user(l, me));
				}
				return o("users", page(list, q));
			}
			Map<String, Object> m = user(u, me);
			// The email is shown only when the caller looks at their own record; search_id and
			// searchable are shown to anyone.
			m.put("my_data", o("email", u == me ? u.email : null, "search_id", u.searchId, "searchable", u.searchable));
			return m;
		}
		if (f[0].equals("contents") && f.length == 3 && f[2].equals("share")) {
			User me = me(q);
			Notebook nb = notebookById(f[1]);
			// Only the author may share, even if the notebook is already shared with the caller.
			if (nb.author != me) {
				throw new Err("没有权限");
			}
			User friend = userById(q.s("friend_id"));
			nb.sharedWith.add(friend.id);
			return o("content", cover(nb));
		}
		switch (p) {
		// Counts timeline activities newer than timelineSeen without moving it; only timelines
		// marks them seen.
		case "count/all": {
			User me = me(q);
			List<Map<String, Object>> tl = timeline(me);
			int n = 0;
			for (Map<String, Object> a : tl) {
				// Example: with timelineSeen 130 and activities 140, 135, 120, n becomes 2.
				n += (Integer) a.get("id") > me.timelineSeen ? 1 : 0;
			}
			List<Object> unread = new ArrayList<Object>();
			for (Notebook nb : notebooks.values()) {
				if ((nb.author == me || nb.sharedWith.contains(me.id)) && unreadMessages(nb, me) > 0) {
					unread.add(nb.id);
				}
			}
			return o("timeline", n, "content_unread_ids", unread);
		}
		case "sign_up":
			// Makes a new guest with no email or device id; the reply's uiid lets it sign in again
			// through sign_in.
			return login(newUser());
		case "sign_in":
			// Only a guest, a user whose email is still null, can sign in by uiid; a user who
			// later registered an email needs email and password.
			for (User u : users.values()) {
				if (q.has("uiid") && q.s("uiid").equals(u.uiid) && u.email == null) {
					return login(u);
				}
			}
			throw new Err(401, "登录失败");
		case "app_exceptions":
			reports.add(o("kind", "exception", "stack_trace", required(q, "stack_trace", "stack_trace"), "os_version",
					q.s("os_version"), "model_name", q.s("model_name"), "app_version", q.s("app_version")));
			return o();
		case "get_content_file_pages":
			return contentFilePages(q, me(q));
		case "contents_latest_messages":
		case "contents_latest_comments":
			return latest(q, me(q), p.endsWith("messages"));
		case "summary_content_comments":
			return o("summaries", page(new ArrayList<Object>(commentSummaries(me(q), q.s("date_key"))), q));
		case "summary_relationships":
			return o("items", page(new ArrayList<Object>(relationships(me(q), q.s("summary_key"))), q));
		case "update_email": {
			User me = me(q);
			String email = required(q, "email", "邮箱");
			// Emails are unique ignoring case; setting one's own current email again passes.
			if (byEmail(email) != null && byEmail(email) != me) {
				throw new Err("该邮箱已被使用").on("email");
			}
			me.email = email;
			return o("my_data", o("email", email));
		}
		case "contents":
			return o("resources", pickRows(me(q), q.i("friend_id", 0)));
		default:
			return null;
		}
	}

	// ---------- users ----------

	private User newUser() {
		User u = new User();
		u.id = ++seq;
		u.name = "用户" + u.id;
		u.searchId = "dn" + u.id;
		u.uiid = UUID.randomUUID().toString();
		users.put(u.id, u);
		Event e = event("welcome", u, null);
		e.target = u;
		return u;
	}

	private String token(User u) {
		// A random UUID without its dashes, 32 hex digits; the older tokens of the user stay
		// valid.
		String t = UUID.randomUUID().toString().replace("-", "");
		tokens.put(t, u);
		return t;
	}

	/** The reply of a sign-in or sign-up: the user's id, a new token and its uiid. */
	private Map<String, Object> login(User u) {
		return o("id", u.id, "auth_token", token(u), "uiid", u.uiid);
	}

	private String avatar(User u) {
		return u.avatar == null ? null : fileUrl(u.avatar);
	}

	/**
	 * Resolves the caller from auth_token; an empty token or the literal text "null" counts as not
	 * signed in, a token no one holds as an expired login.
	 */
	private User me(Req q) {
		String t = q.s("auth_token");
		if (t.length() == 0 || t.equals("null")) {
			throw new Err("请先登录");
		}
		User u = tokens.get(t);
		if (u == null) {
			throw new Err("登录已失效，请重新登录");
		}
		return u;
	}

	/**
	 * Non-numeric ids and unknown ids both end in the same Err.
	 */
	private User userById(String id) {
		Integer i = parseId(id);
		User u = i == null ? null : users.get(i);
		if (u == null) {
			throw new Err("用户不存在");
		}
		return u;
	}

	/**
	 * Case-insensitive; users without an email never match, since equalsIgnoreCase of null is
	 * false.
	 */
	private User byEmail(String email) {
		for (User u : users.values()) {
			if (email.equalsIgnoreCase(u.email)) {
				return u;
			}
		}
		return null;
	}

	/**
	 * A device keeps one guest: it is signed in again until that guest registers an email, after
	 * which the device gets a new guest.
	 */
	private Map<String, Object> initGuest(Req q) {
		String device = required(q, "deviceId", "deviceId");
		for (User u : users.values()) {
			if (device.equals(u.deviceId) && u.email == null) {
				return login(u);
			}
		}
		User u = newUser();
		u.deviceId = device;
		return login(u);
	}

	private Map<String, Object> signIn(Req q) {
		User u = byEmail(q.s("login"));
		// The password is compared as stored text; an unknown email and a wrong password give the
		// same 401.
		if (u == null || !q.s("password").equals(u.password)) {
			throw new Err(401, "邮箱或密码错误");
		}
		// old_user_id defaults to 0, which no user has, so old is then null and the account's own
		// uiid is returned.
		User old = users.get(q.i("old_user_id", 0));
		// A guest device keeps its guest's uiid, to sign in as that guest again after signing out.
		return o("id", u.id, "auth_token", token(u), "uiid", old != null && old.email == null ? old.uiid : u.uiid,
				"email", u.email);
	}

	/**
	 * Checks run in this order and stop at the first failure: email and password present, email
	 * has "@", confirmation equal, email not yet used. Nothing is changed before all pass.
	 */
	private Map<String, Object> signUp(Req q) {
		String email = required(q, "email", "邮箱");
		String password = required(q, "password", "密码");
		if (!email.contains("@")) {
			throw new Err("邮箱格式不正确").on("email");
		}
		if (!password.equals(q.s("password_confirmation"))) {
			throw new Err("两次输入的密码不一致").on("password_confirmation");
		}
		if (byEmail(email) != null) {
			throw new Err("该邮箱已被注册").on("email");
		}
		// A guest's token upgrades that guest in place, keeping its id, notebooks and follows; an
		// unknown token or an already registered account gets a fresh user instead.
		User u = tokens.get(q.s("authToken"));
		if (u == null || u.email != null) {
			u = newUser();
		}
		u.email = email;
		u.password = password;
		Map<String, Object> m = login(u);
		m.put("email", email);
		return m;
	}

	/** A user as every reader wants it, both spellings, follow flags relative to the caller. */
	private Map<String, Object> user(User u, User me) {
		int pv = 0, like = 0, tag = 0;
		for (Notebook nb : notebooks.values()) {
			if (nb.author == u) {
				pv += nb.pv;
				like += nb.likes.size();
				tag += nb.tags.size();
			}
		}
		Map<String, Object> counts = o("pv", pv, "like", like, "tag", tag, "follower", followers(u).size());
		// following: the caller follows u; from: u follows the caller.
		boolean following = me.follows.contains(u.id), from = u.follows.contains(me.id);
		String thumb = avatar(u);
		return o("id", u.id, "name", u.name, "thumbUrl", thumb, "thumb_url", thumb, "followingFlg", following,
				"followingFrom", from, "is_following", following, "following_from", from, "countData", counts,
				"count_data", counts);
	}

	private List<User> following(User u) {
		List<User> list = new ArrayList<User>();
		for (Integer id : u.follows) {
			list.add(users.get(id));
		}
		return list;
	}

	private List<User> followers(User u) {
		List<User> list = new ArrayList<User>();
		for (User f : users.values()) {
			if (f.follows.contains(u.id)) {
				list.add(f);
			}
		}
		return list;
	}

	private Map<String, Object> userInfo(User me) {
		return o("id", me.id, "name", me.name, "thumb_url", avatar(me), "introduction", me.introduction, "my_data", o("search_id", me.searchId, "searchable", me.searchable, "email", me.email));
	}

	private Map<String, Object> saveUserInfo(Req q, User me) {
		// Two modes: a request with "enabled" only switches searchable (true only for the exact
		// text "true"); otherwise the name is required and the introduction replaced. In both, an
		// uploaded file becomes the avatar.
		if (q.p.containsKey("enabled")) {
			me.searchable = q.s("enabled").equals("true");
		} else {
			me.name = required(q, "name", "昵称");
			me.introduction = q.s("introduction");
		}
		if (!q.files.isEmpty()) {
			me.avatar = store(q.files.get(0));
		}
		Map<String, Object> m = user(me, me);
		m.put("introduction", me.introduction);
		return o("my_profile", m);
	}

	private Map<String, Object> profileView(User me) {
		Map<String, Object> mine = user(me, me);
		mine.put("introduction", me.introduction);
		List<Object> follows = new ArrayList<Object>(), followers = new ArrayList<Object>();
		for (User u : following(me)) {
			follows.add(user(u, me));
		}
		for (User u : followers(me)) {
			followers.add(user(u, me));
		}
		return o("myProfile", mine, "follows", follows, "followers", followers, "followsCount", follows.size(),
				"followersCount", followers.size());
	}

	private Map<String, Object> userData(Req q, User me) {
		User u = userById(q.s("mUserId"));
		Map<String, Object> m = user(u, me);
		m.put("is_current_user", u == me);
		m.put("introduction", u.introduction);
		List<Object> pub = new ArrayList<Object>();
		// Only u's public notebooks, newest published first, as short cover rows.
		for (Notebook nb : sorted(publicOf(u), "published_desc", me)) {
			pub.add(cover(nb));
		}
		m.put("public_contents", pub);
		m.put("public_contents_count", pub.size());
		return m;
	}

	/**
	 * Following oneself is refused. A follow event is made only when add actually changes the set,
	 * so following twice leaves one event. Unfollowing leaves the event, and timeline and
	 * relationships skip follows no longer standing.
	 */
	private Map<String, Object> setFollow(Req q, User me) {
		User friend = userById(q.s("friendid"));
		if (friend == me) {
			throw new Err("不能关注自己");
		}
		if (q.s("isfollow").equals("true")) {
			if (me.follows.add(friend.id)) {
				event("follow", me, null).target = friend;
			}
		} else {
			me.follows.remove(friend.id);
		}
		// 0 when the caller does not follow, 1 one way, 2 when the friend follows back too.
		int flag = me.follows.contains(friend.id) ? (friend.follows.contains(me.id) ? 2 : 1) : 0;
		return o("followFlag", flag, "user", user(friend, me), "follows_count", me.follows.size(), "followers_count",
				followers(me).size());
	}

	// ---------- reference data and hints ----------

	private String[] country(String key) {
		String[] c = countries.get(key);
		if (c == null) {
			throw new Err("请选择国家");
		}
		return c;
	}

	private Map<String, Object> countries() {
		List<Object> list = new ArrayList<Object>();
		for (Map.Entry<String, String[]> c : countries.entrySet()) {
			List<Object> langs = new ArrayList<Object>();
			// The languages field reads "key:name,key:name"; each entry splits at ":" into key and
			// name.
			for (String l : c.getValue()[1].split(",")) {
				langs.add(o("key", l.split(":")[0], "name", l.split(":")[1]));
			}
			list.add(o("key", c.getKey(), "name", c.getValue()[0], "languages", langs));
		}
		return o("countries", list);
	}

	private List<Object> gradesOf(String[] country) {
		List<Object> list = new ArrayList<Object>();
		for (String[] g : grades) {
			// Compares array identity, which works because country() hands out the very array
			// stored under the key.
			if (countries.get(g[0]) == country) {
				list.add(o("grade_number", Integer.parseInt(g[1]), "grade_name", g[2]));
			}
		}
		return list;
	}

	/**
	 * Also serves as a check: a grade not listed for the country throws Err.
	 */
	private String gradeName(String country, int grade) {
		for (String[] g : grades) {
			if (g[0].equals(country) && Integer.parseInt(g[1]) == grade) {
				return g[2];
			}
		}
		throw new Err("请选择年级");
	}

	private String[] subject(String country, int number) {
		for (String[] s : subjects) {
			if (s[0].equals(country) && Integer.parseInt(s[1]) == number) {
				return s;
			}
		}
		throw new Err("请选择科目");
	}

	/**
	 * Returns the whole "key:name" entry. A null or empty key picks the country's first language;
	 * an unknown country throws through country().
	 */
	private String languageName(String country, String key) {
		for (String l : country(country)[1].split(",")) {
			if (key == null || key.length() == 0 || l.startsWith(key + ":")) {
				return l;
			}
		}
		throw new Err("请选择语言");
	}

	private Map<String, Object> subjects(Req q) {
		String c = q.s("country_key");
		String[] country = country(c);
		int grade = q.i("grade_number", 0);
		String gradeName = gradeName(c, grade);
		// The "key:name" entry split into key and display name for the settings part of the reply.
		String[] lang = languageName(c, q.s("languages_key")).split(":");
		List<Object> list = new ArrayList<Object>();
		for (String[] s : subjects) {
			// The from-to field, such as "1-6", keeps a subject only for grades 1 to 6 inclusive.
			String[] range = s[4].split("-");
			if (s[0].equals(c) && grade >= Integer.parseInt(range[0]) && grade <= Integer.parseInt(range[1])) {
				list.add(o("subject_number", Integer.parseInt(s[1]), "display_name", s[2], "color", s[3]));
			}
		}
		return o("subjects", list, "settings", o("country_key", c, "country_name", country[0], "languages_key",
				lang[0], "languages_name", lang[1], "grade_number", grade, "grade_name", gradeName));
	}

	/**
	 * h[0] is the label and h[1] the image count, so counts of 3 give image URLs 1.png to 3.png;
	 * entries from h[2] on that read "index:path" become links, others are skipped.
	 */
	private Map<String, Object> hint(Req q) {
		String[] h = hints.get(q.s("hint_type"));
		if (h == null) {
			throw new Err("没有这个提示");
		}
		List<Object> images = new ArrayList<Object>(), links = new ArrayList<Object>();
		for (int i = 1; i <= Integer.parseInt(h[1]); i++) {
			images.add(base + "/hint/" + q.s("hint_type") + "/" + i + ".png");
		}
		for (int i = 2; i < h.length; i++) {
			int colon = h[i].indexOf(':');
			// colon > 0 also skips an entry that starts with ":", which has no index.
			if (colon > 0) {
				links.add(o("index", Integer.parseInt(h[i].substring(0, colon)), "url", base + h[i].substring(colon + 1)));
			}
		}
		return o("hint_images", images, "links", links);
	}

	/** A tiny solid PNG, its colour taken from the seed. */
	static byte[] png(int seed) {
		BufferedImage img = new BufferedImage(120, 180, BufferedImage.TYPE_INT_RGB);
		int[] pixels = new int[120 * 180];
		Arrays.fill(pixels, Color.HSBtoRGB((seed & 0xff) / 255f, 0.5f, 0.9f));
		img.setRGB(0, 0, 120, 180, pixels, 0, 120);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			ImageIO.write(img, "png", out);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return out.toByteArray();
	}

	/**
	 * An image event has no actor, so it appears on every user's timeline.
	 */
	void announce(String link) {
		event("image", null, null).text = link;
	}

	/**
	 * An operator recommendation; the ids are checked only when a timeline is built.
	 */
	void recommend(String title, List<Integer> ids) {
		Event e = event("recommend", null, null);
		e.text = title;
		e.picks = ids;
	}

	/**
	 * Publishing the same or a lower code changes the reply of getLastVersion without a timeline
	 * event. Every verup row links to the current versionCode's apk, not to the one of its event.
	 */
	void publishVersion(int code, String name, int mandatory, String notes) {
		if (code > versionCode) {
			event("verup", null, null).text = name; // news of a newer version only
		}
		versionCode = code;
		versionName = name;
		this.mandatory = mandatory;
		releaseNotes = notes;
	}

	// ---------- notebooks ----------

	private Notebook notebookById(String id) {
		Integer i = parseId(id);
		Notebook nb = i == null ? null : notebooks.get(i);
		if (nb == null) {
			throw new Err("笔记不存在");
		}
		return nb;
	}

	/**
	 * A notebook is visible when public, written by the caller or shared with the caller.
	 */
	private Notebook visible(Req q, String key, User me) {
		Notebook nb = notebookById(q.s(key));
		if (!nb.isPublic && nb.author != me && !nb.sharedWith.contains(me.id)) {
			throw new Err("这本笔记没有公开");
		}
		return nb;
	}

	/**
	 * Only the author may change a notebook; sharing does not give edit rights.
	 */
	private Notebook editable(Req q, String key, User me) {
		Notebook nb = notebookById(q.s(key));
		if (nb.author != me) {
			throw new Err("没有权限");
		}
		return nb;
	}

	private String coverUrl(Notebook nb) {
		// Only a "file" cover with a stored file has a URL; the numbered cover types give null.
		return nb.covertype.equals("file") && nb.coverFile != null ? fileUrl(nb.coverFile) : null;
	}

	/** A notebook as the short rows name it: id, name and cover. */
	private Map<String, Object> cover(Notebook nb) {
		return o("id", nb.id, "name", nb.name, "covertype", nb.covertype, "cover_url", coverUrl(nb));
	}

	/** A notebook as NotebookDetail, contentInfo and content_info, all at once. */
	private Map<String, Object> notebook(Notebook nb, User me) {
		String cover = coverUrl(nb);
		Map<String, Object> counts = o("pv", nb.pv, "like", nb.likes.size(), "comment", nb.comments.size());
		List<Object> friends = new ArrayList<Object>();
		for (Integer id : nb.sharedWith) {
			friends.add(user(users.get(id), me));
		}
		Map<String, Object> m = o("id", nb.id, "name", nb.name, "description", nb.description, "authorFlg",
				nb.author == me, "haveEditPermission", nb.author == me, "like", nb.likes.containsKey(me.id), "moreUser",
				!nb.sharedWith.isEmpty(), "newFlg", System.currentTimeMillis() - nb.created < 86400000L, "publicFlg",
				nb.isPublic, "covertype", nb.covertype, "cover_url", cover, "cover", o("covertype", nb.covertype, "url",
				cover, "thumb_s_url", cover), "countData", counts, "count_data", counts, "author", user(nb.author, me),
				"friends", friends);
		if (nb.country != null) {
			String[] lang = languageName(nb.country, nb.language).split(":");
			String[] subject = subject(nb.country, nb.subject);
			m.put("public_data", o("country_key", nb.country, "country_name", country(nb.country)[0], "languages_key",
					lang[0], "languages_name", lang[1], "grade_number", nb.grade, "grade_name",
					gradeName(nb.country, nb.grade), "subject_number", nb.subject, "subject_name", subject[2]));
		}
		return m;
	}

	private List<Object> notebooks(List<Notebook> list, User me) {
		List<Object> out = new ArrayList<Object>();
		for (Notebook nb : list) {
			out.add(notebook(nb, me));
		}
		return out;
	}

	private Map<String, Object> saveNotebook(Req q, User me) {
		// contentId 0 or absent creates a notebook; any other id must be one of the caller's.
		int id = q.i("contentId", 0);
		Notebook nb = id == 0 ? null : editable(q, "contentId", me);
		String name = required(q, "name", "笔记名称");
		// An explicit covertype wins; otherwise an uploaded file means "file", and neither keeps
		// the current cover type.
		String covertype = q.has("covertype") ? q.s("covertype") : (q.files.isEmpty() ? null : "file");
		// The pattern admits type1 to type38: type39 and type0 throw Err.
		if (covertype != null && !covertype.equals("file") && !covertype.matches("type([1-9]|[12][0-9]|3[0-8])")) {
			throw new Err("封面不正确");
		}
		if ("file".equals(covertype) && q.files.isEmpty() && (nb == null || nb.coverFile == null)) {
			throw new Err("请选择封面图片");
		}
		boolean publish = q.s("public_flg").equals("true");
		String country = q.has("country_key") ? q.s("country_key") : null;
		// Every reference check runs before anything is changed, so a request that fails leaves
		// any existing notebook as it was and makes no new one.
		if (publish || country != null) {
			country(country == null ? "" : country);
			gradeName(country, q.i("grade_number", 0));
			subject(country, q.i("subject_number", 0));
			languageName(country, q.s("languages_key"));
		}
		boolean isNew = nb == null;
		if (isNew) {
			nb = new Notebook();
			nb.id = ++seq;
			nb.author = me;
			nb.created = System.currentTimeMillis();
			notebooks.put(nb.id, nb);
		}
		nb.name = name;
		if (q.p.containsKey("description")) {
			nb.description = q.s("description");
		}
		if (!q.files.isEmpty()) {
			nb.coverFile = store(q.files.get(0));
		}
		if (covertype != null) {
			nb.covertype = covertype;
		}
		if (country != null) {
			nb.country = country;
			// Stores only the language key, the part before ":" of the matched entry.
			nb.language = languageName(country, q.s("languages_key")).split(":")[0];
			nb.grade = q.i("grade_number", 0);
			nb.subject = q.i("subject_number", 0);
		}
		// Public state changes only when public_flg is sent; a publish event and a new published
		// time come only on the step from private to public.
		if (q.p.containsKey("public_flg")) {
			if (publish && !nb.isPublic) {
				nb.published = System.currentTimeMillis();
				event("publish", me, nb);
			}
			nb.isPublic = publish;
		}
		return o("type", isNew ? "new" : "edit", "contentInfo", notebook(nb, me));
	}

	/**
	 * Even the author or a shared user cannot like a private notebook. Liking again keeps the
	 * first like time; unliking when not liked does nothing.
	 */
	private Map<String, Object> like(Req q, User me) {
		Notebook nb = visible(q, "contentId", me);
		if (!nb.isPublic) {
			throw new Err("这本笔记没有公开");
		}
		boolean like = q.s("like_value").equals("true");
		if (like && !nb.likes.containsKey(me.id)) {
			nb.likes.put(me.id, System.currentTimeMillis());
		} else if (!like) {
			nb.likes.remove(me.id);
		}
		return o("like", like, "contentId", nb.id, "fLikeCount", nb.likes.size());
	}

	/**
	 * A null author collects the public notebooks of everyone.
	 */
	private List<Notebook> publicOf(User author) {
		List<Notebook> list = new ArrayList<Notebook>();
		for (Notebook nb : notebooks.values()) {
			if (nb.isPublic && (author == null || nb.author == author)) {
				list.add(nb);
			}
		}
		return list;
	}

	/**
	 * Sorts a copy, so the input list is left as it is. Any key not listed, such as
	 * "published_desc", sorts by publish time. Equal items fall back to id descending, newer
	 * first.
	 */
	private List<Notebook> sorted(List<Notebook> list, String sortKey, final User me) {
		Comparator<Notebook> c;
		switch (sortKey) {
		case "pv_desc":
			c = (a, b) -> b.pv - a.pv;
			break;
		case "like_desc":
			c = (a, b) -> b.likes.size() - a.likes.size();
			break;
		case "name_asc":
			c = (a, b) -> a.name.compareTo(b.name);
			break;
		case "created_desc":
			c = (a, b) -> Long.compare(b.created, a.created);
			break;
		case "liked_desc":
			// Notebooks the caller has not liked count as time 0 and go last.
			c = (a, b) -> Long.compare(b.likes.getOrDefault(me.id, 0L), a.likes.getOrDefault(me.id, 0L));
			break;
		default:
			c = (a, b) -> Long.compare(b.published, a.published);
		}
		List<Notebook> out = new ArrayList<Notebook>(list);
		Collections.sort(out, c.thenComparing((a, b) -> b.id - a.id));
		return out;
	}

	/** q matches the name, the description or a tag. */
	private static boolean matches(Notebook nb, String query) {
		// An empty query matches every notebook; otherwise a case-insensitive substring of the
		// name, the description or any tag name matches.
		if (query.length() == 0) {
			return true;
		}
		String ql = query.toLowerCase();
		if (nb.name.toLowerCase().contains(ql) || nb.description.toLowerCase().contains(ql)) {
			return true;
		}
		for (String[] t : nb.tags) {
			if (t[0].toLowerCase().contains(ql)) {
				return true;
			}
		}
		return false;
	}

	private Map<String, Object> rankingsBySub(Req q, User me) {
		// The search text comes from q, or from search_condition when q is absent.
		String query = q.has("q") ? q.s("q") : q.s("search_condition");
		List<Notebook> list = new ArrayList<Notebook>();
		for (Notebook nb : filtered(q)) {
			if ((!q.has("subject_number") || nb.subject == q.i("subject_number", 0))
					&& (!q.has("userid") || nb.author.id == q.i("userid", 0)) && matches(nb, query)) {
				list.add(nb);
			}
		}
		List<Object> rows = page(notebooks(sorted(list, q.s("sort_key"), me), me), q);
		String[] h = hints.get("howto_search");
		// The hint shows only when the first page comes back empty, not when paging past the end.
		return o("resources", rows, "hint",
				rows.isEmpty() && q.i("offset", 0) <= 0 ? o("hint_type", "howto_search", "label", h[0]) : null);
	}

	/** Public notebooks of the country, language and grade given (each filter only when given). */
	private List<Notebook> filtered(Req q) {
		List<Notebook> list = new ArrayList<Notebook>();
		for (Notebook nb : publicOf(null)) {
			if ((!q.has("country_key") || q.s("country_key").equals(nb.country))
					&& (!q.has("languages_key") || q.s("languages_key").equals(nb.language))
					&& (!q.has("grade_number") || q.i("grade_number", 0) == nb.grade)) {
				list.add(nb);
			}
		}
		return list;
	}

	/**
	 * Groups the filtered public notebooks by subject, in reference-file order, giving at most 10
	 * per group; subjects with none are left out. Authors of those notebooks are ranked by total
	 * views, or by total likes when sort_key is like_desc, again the top 10.
	 */
	private Map<String, Object> topRankings(Req q, User me) {
		List<Notebook> all = filtered(q);
		List<Object> groups = new ArrayList<Object>();
		for (String[] s : subjects) {
			List<Notebook> of = new ArrayList<Notebook>();
			for (Notebook nb : all) {
				if (s[0].equals(nb.country) && Integer.parseInt(s[1]) == nb.subject) {
					of.add(nb);
				}
			}
			if (!of.isEmpty()) {
				List<Notebook> top = sorted(of, q.s("sort_key"), me);
				groups.add(o("title", s[2], "resources", notebooks(top.subList(0, Math.min(10, top.size())), me)));
			}
		}
		final Map<User, int[]> score = new LinkedHashMap<User, int[]>(); // pv, likes
		for (Notebook nb : all) {
			int[] s = score.computeIfAbsent(nb.author, k -> new int[2]);
			s[0] += nb.pv;
			s[1] += nb.likes.size();
		}
		final int by = q.s("sort_key").equals("like_desc") ? 1 : 0;
		List<User> authors = new ArrayList<User>(score.keySet());
		Collections.sort(authors, (a, b) -> score.get(b)[by] - score.get(a)[by]);
		List<Object> items = new ArrayList<Object>();
		for (User u : authors.subList(0, Math.min(10, authors.size()))) {
			items.add(o("id", u.id, "name", u.name, "thumbUrl", avatar(u), "pv", score.get(u)[0], "likesCount",
					score.get(u)[1]));
		}
		return o("contentRankings", groups, "userRankings", Collections.singletonList(o("title", "用户排行", "resources", items)));
	}

	/**
	 * The caller's own notebooks and those shared with them; only name_asc is honoured, any other
	 * key sorts newest first.
	 */
	private Map<String, Object> personalList(Req q, User me) {
		List<Notebook> list = new ArrayList<Notebook>();
		for (Notebook nb : notebooks.values()) {
			if ((nb.author == me || nb.sharedWith.contains(me.id)) && matches(nb, q.s("q"))) {
				list.add(nb);
			}
		}
		String sort = q.s("sort_key").equals("name_asc") ? "name_asc" : "created_desc";
		return o("resources", page(notebooks(sorted(list, sort, me), me), q));
	}

	private Map<String, Object> likedList(Req q, User me) {
		List<Notebook> list = new ArrayList<Notebook>();
		for (Notebook nb : publicOf(null)) {
			if (nb.likes.containsKey(me.id) && matches(nb, q.s("q"))) {
				list.add(nb);
			}
		}
		// A sort_key that is absent or the literal "null" falls back to the caller's like time,
		// latest first.
		String sort = q.has("sort_key") && !q.s("sort_key").equals("null") ? q.s("sort_key") : "liked_desc";
		return o("resources", page(notebooks(sorted(list, sort, me), me), q));
	}

	/** Rows of the notebook pickers (publish, share with friendId). */
	private List<Object> pickRows(User me, int friendId) {
		List<Object> rows = new ArrayList<Object>();
		for (Notebook nb : sorted(new ArrayList<Notebook>(notebooks.values()), "created_desc", me)) {
			if (nb.author == me) {
				rows.add(o("id", nb.id, "name", nb.name, "pageSize", nb.pages.size(), "publicFlg", nb.isPublic, "shared",
						nb.sharedWith.contains(friendId), "cover", o("covertype", nb.covertype, "url", coverUrl(nb))));
			}
		}
		return rows;
	}

	// ---------- pages ----------

	private Map<String, Object> page(Page p) {
		return o("id", p.id, "url", fileUrl(p.file), "thumbUrl", fileUrl(p.thumb), "width", p.width, "height", p.height,
				"contentFileId", p.file, "contentFileName", p.fileName, "contentPageId", p.id);
	}

	/**
	 * Completed names come from made pages and waiting names from uploads makePages has not yet
	 * turned into pages.
	 */
	private Map<String, Object> pages(Notebook nb, User me) {
		List<Object> list = new ArrayList<Object>(), names = new ArrayList<Object>(), waiting = new ArrayList<Object>();
		for (Page p : nb.pages) {
			list.add(page(p));
			names.add(p.fileName);
		}
		for (Page p : nb.waiting) {
			waiting.add(p.fileName);
		}
		return o("authorFlg", nb.author == me, "groupAccessFlg", nb.author == me || nb.sharedWith.contains(me.id), "publicFlg", nb.isPublic,
				"contentLike", nb.likes.containsKey(me.id), "editPermission", nb.author == me, "newMessageCount",
				unreadMessages(nb, me), "errorCode", "", "message", "", "completedContentFileNames", names,
				"waitingContentFileNames", waiting, "contentInfo", notebook(nb, me), "resources", list);
	}

	/**
	 * Looks only among made pages, so a page still waiting cannot be found.
	 */
	private Page pageOf(Notebook nb, int id) {
		for (Page p : nb.pages) {
			if (p.id == id) {
				return p;
			}
		}
		throw new Err("页面不存在");
	}

	/** Stores the page's file and its thumb; the page itself is made later (makePages). */
	private Map<String, Object> upload(Req q, User me) {
		Notebook nb = editable(q, "contentId", me);
		if (q.files.isEmpty()) {
			throw new Err("请选择图片");
		}
		// The last part named "*.thumb.jpg" becomes the thumb and the last other part the main
		// file. Files a.jpg and a.thumb.jpg give main a.jpg and thumb a.thumb.jpg; a single file
		// serves as both and is stored twice, under two ids.
		Part main = q.files.get(0), thumb = q.files.get(q.files.size() - 1);
		for (Part f : q.files) {
			if (f.fileName.endsWith(".thumb.jpg")) {
				thumb = f;
			} else {
				main = f;
			}
		}
		Page p = new Page();
		p.id = ++seq;
		p.fileName = main.fileName;
		p.file = store(main);
		p.thumb = store(thumb);
		nb.waiting.add(p);
		return o("contentFileName", p.fileName);
	}

	/** Makes the pages of the uploaded files, reading each page's size; none while a test holds them. */
	void makePages() {
		if (holdPages) {
			return;
		}
		for (Notebook nb : notebooks.values()) {
			for (Page p : nb.waiting) {
				// Reads only the header size of the first image through the first reader ImageIO
				// offers; a format with no reader leaves the size 0 but still makes the page.
				try (ImageInputStream in = ImageIO.createImageInputStream(new ByteArrayInputStream(files.get(p.file)))) {
					Iterator<ImageReader> readers = ImageIO.getImageReaders(in);
					if (readers.hasNext()) {
						ImageReader r = readers.next();
						r.setInput(in);
						p.width = r.getWidth(0);
						p.height = r.getHeight(0);
						r.dispose();
					}
				} catch (IOException e) {
					// not an image the JDK reads: the size stays 0
				}
				nb.pages.add(p);
			}
			nb.waiting.clear();
		}
	}

	/** Names received are completed (with their pages); the others are still waiting. */
	private Map<String, Object> contentFilePages(Req q, User me) {
		List<Object> done = new ArrayList<Object>(), waiting = new ArrayList<Object>(), pages = new ArrayList<Object>();
		for (String name : q.s("content_file_names").split(":")) {
			if (name.length() == 0) {
				continue;
			}
			Page found = null;
			for (Notebook nb : notebooks.values()) {
				for (Page p : nb.pages) {
					if (nb.author == me && p.fileName.equals(name)) {
						found = p;
					}
				}
			}
			(found == null ? waiting : done).add(name);
			if (found != null) {
				pages.add(page(found));
			}
		}
		return o("completedContentFileNames", done, "waitingContentFileNames", waiting, "resources", pages);
	}

	/**
	 * after_order lists page ids joined by ":". Non-numeric parts are skipped, an id not among the
	 * pages throws through pageOf, repeats are dropped, and the result must name every page: with
	 * 3 pages, "5:5:7" leaves 2 and fails.
	 */
	private Map<String, Object> sortPages(Req q, User me) {
		Notebook nb = editable(q, "contentId", me);
		List<Page> order = new ArrayList<Page>();
		for (String id : q.s("after_order").split(":")) {
			Integer i = parseId(id);
			Page p = i == null ? null : pageOf(nb, i);
			if (p != null && !order.contains(p)) {
				order.add(p);
			}
		}
		if (order.size() != nb.pages.size()) {
			throw new Err("页面顺序不正确");
		}
		nb.pages.clear();
		nb.pages.addAll(order);
		return pages(nb, me);
	}

	// ---------- comments, messages, tags ----------

	private Map<String, Object> comment(Comment c, Notebook nb, User me) {
		List<Object> images = new ArrayList<Object>();
		for (Integer f : c.images) {
			images.add(o("id", f, "fileName", f + "", "thumbUrl", fileUrl(f), "url", fileUrl(f)));
		}
		return o("id", c.id, "userId", c.user.id, "userName", c.user.name, "thumbUrl", avatar(c.user), "message",
				c.message, "createdAt", time(c.time), "authorFlg", c.user == nb.author, "myCommentFlg", c.user == me, "imageState", "", "images", images);
	}

	/**
	 * Walks from the newest comment back, taking up to per comments older than oldest_id (all when
	 * it is 0 or absent), and inserts each at the front so the reply runs oldest first. Ids 110,
	 * 120, 130 with per 2 give 120 and 130.
	 */
	private Map<String, Object> comments(Req q, User me) {
		Notebook nb = visible(q, "contentId", me);
		int oldest = q.i("oldest_id", 0), per = q.i("per", 20);
		List<Object> list = new ArrayList<Object>();
		for (int i = nb.comments.size() - 1; i >= 0 && list.size() < per; i--) {
			Comment c = nb.comments.get(i);
			if (oldest <= 0 || c.id < oldest) {
				list.add(0, comment(c, nb, me));
			}
		}
		int newest = nb.comments.isEmpty() ? 0 : nb.comments.get(nb.comments.size() - 1).id;
		// Only the author's reading clears the unread count of comments.
		if (nb.author == me) {
			nb.commentsRead = newest;
		}
		return o("newContentCommentId", newest, "resources", list);
	}

	private Map<String, Object> saveComment(Req q, User me) {
		Notebook nb = visible(q, "contentId", me);
		// Narrower than visible: users a notebook is shared with cannot comment while it is
		// private, only the author can.
		if (!nb.isPublic && nb.author != me) {
			throw new Err("这本笔记没有公开");
		}
		Comment c = new Comment();
		c.message = required(q, "message", "评论");
		c.id = ++seq;
		c.user = me;
		c.time = System.currentTimeMillis();
		for (Part f : q.files) {
			c.images.add(store(f));
		}
		nb.comments.add(c);
		event("comment", me, nb).comment = c;
		// newest_id defaults to one below the new id, so without it only the new comment is
		// returned; with it, every comment after it.
		int newest = q.i("newest_id", c.id - 1);
		List<Object> list = new ArrayList<Object>();
		for (Comment x : nb.comments) {
			if (x.id > newest) {
				list.add(comment(x, nb, me));
			}
		}
		return o("newContentCommentId", c.id, "resources", list);
	}

	private Map<String, Object> message(Message m, User me) {
		return o("id", m.id, "pageId", m.pageId, "userId", m.user.id, "userName", m.user.name, "thumbUrl",
				avatar(m.user), "message", m.message, "createdAt", time(m.time), "friendFlg", m.user != me);
	}

	/** The posts after the one last read that others wrote. */
	private static int unread(List<? extends Post> posts, int read, User me) {
		int n = 0;
		for (Post p : posts) {
			n += p.id > read && p.user != me ? 1 : 0;
		}
		return n;
	}

	private int unreadMessages(Notebook nb, User me) {
		return unread(nb.messages, nb.messagesRead.getOrDefault(me.id, 0), me);
	}

	/**
	 * Two modes: newest_id without oldest_id returns every message after it, with no per limit;
	 * otherwise up to per messages older than oldest_id, or the latest per. Either way the list
	 * runs oldest first and the caller is marked as having read the latest message.
	 */
	private Map<String, Object> messages(Req q, User me) {
		Notebook nb = visible(q, "contentId", me);
		int per = q.i("per", 20), oldest = q.i("oldest_id", 0), newest = q.i("newest_id", 0);
		boolean newer = !q.has("oldest_id") && q.has("newest_id");
		List<Object> list = new ArrayList<Object>();
		for (int i = nb.messages.size() - 1; i >= 0; i--) {
			Message m = nb.messages.get(i);
			if (newer ? m.id > newest : (list.size() < per && (oldest <= 0 || m.id < oldest))) {
				list.add(0, message(m, me));
			}
		}
		if (!nb.messages.isEmpty()) {
			nb.messagesRead.put(me.id, nb.messages.get(nb.messages.size() - 1).id);
		}
		return o("resources", list);
	}

	private Map<String, Object> createMessage(Req q, User me) {
		Notebook nb = visible(q, "contentId", me);
		Message m = new Message();
		m.message = required(q, "message", "消息");
		m.id = ++seq;
		m.user = me;
		m.time = System.currentTimeMillis();
		// A given page_id must name a made page of this notebook, else Err; without it the message
		// is tied to no page.
		m.pageId = q.has("page_id") ? pageOf(nb, q.i("page_id", 0)).id : -1;
		nb.messages.add(m);
		// The writer has read their own message, so it never counts as unread for them.
		nb.messagesRead.put(me.id, m.id);
		event("message", me, nb).message = m;
		int newest = q.i("newest_id", m.id - 1);
		List<Object> list = new ArrayList<Object>();
		for (Message x : nb.messages) {
			if (x.id > newest) {
				list.add(message(x, me));
			}
		}
		return o("resources", list);
	}

	private List<Object> tags(Notebook nb, User me) {
		List<Object> list = new ArrayList<Object>();
		for (String[] t : nb.tags) {
			// The author may delete any tag, others only the tags they added; the adder's id is
			// stored as text.
			list.add(o("name", t[0], "canDelete", nb.author == me || t[1].equals(me.id + "")));
		}
		return list;
	}

	/**
	 * _method "delete" removes the named tag; otherwise the name is added unless already present,
	 * so a repeat add changes nothing. Private notebooks allow only the author here.
	 */
	private Map<String, Object> addTag(Req q, User me) {
		Notebook nb = visible(q, "contentId", me);
		if (!nb.isPublic && nb.author != me) {
			throw new Err("没有权限");
		}
		String name = required(q, "name", "标签");
		String[] found = null;
		for (String[] t : nb.tags) {
			found = t[0].equals(name) ? t : found;
		}
		if (q.s("_method").equals("delete")) {
			if (found == null) {
				throw new Err("标签不存在");
			}
			if (nb.author != me && !found[1].equals(me.id + "")) {
				throw new Err("没有权限");
			}
			nb.tags.remove(found);
		} else if (found == null) {
			nb.tags.add(new String[] { name, me.id + "" });
		}
		return o("tags", tags(nb, me));
	}

	/** My notebooks (and those shared with me) with messages or comments, latest first. */
	private Map<String, Object> latest(Req q, User me, boolean messages) {
		final Map<Object, Integer> lastId = new HashMap<Object, Integer>();
		List<Object> items = new ArrayList<Object>();
		for (Notebook nb : notebooks.values()) {
			List<? extends Post> posts = messages ? nb.messages : nb.comments;
			if ((messages ? nb.author != me && !nb.sharedWith.contains(me.id) : nb.author != me) || posts.isEmpty()) {
				continue;
			}
			int count = messages ? unreadMessages(nb, me) : unread(nb.comments, nb.commentsRead, me);
			Post last = posts.get(posts.size() - 1);
			Map<String, Object> row = cover(nb);
			row.putAll(o("count", count, "flag", count > 0, "user_name", last.user.name, "thumb_url", avatar(last.user),
					"message", last.message, "created_at", time(last.time)));
			lastId.put(row, last.id);
			items.add(row);
		}
		Collections.sort(items, (a, b) -> lastId.get(b) - lastId.get(a));
		return o("items", page(items, q));
	}

	// ---------- timeline and summaries ----------

	private Event event(String kind, User actor, Notebook nb) {
		Event e = new Event();
		e.id = ++seq;
		e.kind = kind;
		e.actor = actor;
		e.nb = nb;
		e.time = System.currentTimeMillis();
		events.add(e);
		return e;
	}

	/**
	 * Marks the newest activity seen before paging. newest_id returns only newer rows and
	 * oldest_id only older ones; without either, offset rows are skipped.
	 */
	private Map<String, Object> timelines(Req q, User me) {
		List<Map<String, Object>> all = timeline(me);
		if (!all.isEmpty()) {
			me.timelineSeen = Math.max(me.timelineSeen, (Integer) all.get(0).get("id"));
		}
		List<Object> out = new ArrayList<Object>();
		int per = q.i("per", 20), skip = q.has("oldest_id") || q.has("newest_id") ? 0 : Math.max(0, q.i("offset", 0));
		for (Map<String, Object> a : all) {
			int id = (Integer) a.get("id");
			// skip-- is reached only for rows that pass the other tests, so offset counts matching
			// rows only.
			if (out.size() < per && id > q.i("newest_id", 0) && (!q.has("oldest_id") || id < q.i("oldest_id", 0)) && skip-- <= 0) {
				out.add(a);
			}
		}
		return o("resources", out);
	}

	private Map<String, Object> activity(Event e, int type, String category, String kind, String contextType,
			int contextId, String title) {
		return o("id", e.id, "displayType", type, "category", category, "kind", kind, "actionType", kind, "contextType",
				contextType, "contextId", contextId, "createdAt", time(e.time), "titleText", title, "subText", "",
				"fromId", e.actor == null ? 0 : e.actor.id, "toId", e.target == null ? 0 : e.target.id, "readMore", false);
	}

	/** My timeline, newest first, computed from the events. */
	List<Map<String, Object>> timeline(User me) {
		List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
		Set<String> groups = new LinkedHashSet<String>();
		for (int i = events.size() - 1; i >= 0; i--) {
			Event e = events.get(i);
			boolean followed = e.actor != null && e.actor != me && me.follows.contains(e.actor.id);
			boolean alive = e.nb != null && notebooks.containsKey(e.nb.id);
			Map<String, Object> a;
			switch (e.kind) {
			case "publish":
				// Shown only to followers of the publisher, and only while the notebook exists and
				// is still public.
				if (followed && alive && e.nb.isPublic) {
					a = activity(e, 2, "content", "publish", "content", e.nb.id, e.actor.name + "公开了笔记《" + e.nb.name + "》");
					a.put("subData", o("content_info", notebook(e.nb, me)));
					out.add(a);
				}
				break;
			case "comment":
			case "message":
				// A comment shows to followers of its writer on public notebooks that are not the
				// caller's; a message shows only to the notebook's author, when someone else wrote
				// it. Comments by others on the caller's notebooks also fold into one summary row
				// per day.
				boolean mine = alive && e.nb.author == me && e.actor != me;
				if (alive && (e.kind.equals("comment") ? followed && !mine && e.nb.isPublic : mine)) {
					a = activity(e, 1, "content", e.kind, "content", e.nb.id,
							e.kind.equals("comment") ? e.comment.message : e.message.message);
					a.put("subText", e.nb.name);
					a.put("fromUser", user(e.actor, me));
					out.add(a);
				}
				String day = day(e.time);
				if (e.kind.equals("comment") && mine && groups.add("c" + day)) {
					a = activity(e, 4, "summary", "comments", "summary", 0, day + "的评论");
					a.put("subData", o("date_key", day, "summaries", commentSummaries(me, day)));
					out.add(a);
				}
				break;
			case "follow":
				// An incoming follow to the caller groups by "in-<callerId>-<day>"; a followed
				// user's follows group by "<actorId>-<day>". The key is passed on so the client
				// can ask for the full list.
				String key = e.target == me ? "in-" + me.id + "-" + day(e.time) : e.actor.id + "-" + day(e.time);
				// Follows since withdrawn are skipped, as actor.follows must still hold the
				// target.
				if ((followed || e.target == me) && e.actor.follows.contains(e.target.id) && groups.add(key)) {
					List<Map<String, Object>> rows = relationships(me, key);
					if (!rows.isEmpty()) {
						a = activity(e, 6, "user", "relationships", "user", e.actor.id, (String) rows.get(0).get("message"));
						Map<String, Object> sub = new LinkedHashMap<String, Object>(rows.get(0));
						sub.put("read_more_count", rows.size() - 1);
						sub.put("summary_key", key);
						a.put("subData", sub);
						out.add(a);
					}
				}
				break;
			case "welcome":
				if (e.target == me) {
					a = activity(e, 3, "system", "hint", "system", 0, "欢迎使用！看看怎么用吧");
					a.put("readMore", true);
					a.put("data", o("hint_type", "event_first"));
					a.put("mainImage", o("url", base + "/hint/event_first/1.png", "width", 120, "height", 180));
					out.add(a);
				}
				break;
			// Shown to every user; the image URL includes the event id, so each announcement has
			// its own colour.
			case "image":
				a = activity(e, 7, "system", "image", "system", 0, "");
				a.put("mainImage", o("url", base + "/hint/image/" + e.id + ".png", "width", 320, "height", 160, "link", e.text));
				out.add(a);
				break;
			case "recommend":
				List<Object> picks = new ArrayList<Object>();
				// Picks deleted or made private since are dropped, and a recommendation left with
				// none is not shown.
				for (Integer id : e.picks) {
					Notebook nb = notebooks.get(id);
					if (nb != null && nb.isPublic) {
						picks.add(notebook(nb, me));
					}
				}
				if (!picks.isEmpty()) {
					a = activity(e, 5, "system", "recommend", "system", 0, e.text);
					a.put("subData", o("recommended_contents", Arrays.asList(o("title", e.text, "resources", picks))));
					out.add(a);
				}
				break;
			case "verup":
				a = activity(e, 0, "system", "verup", "system", 0, "新版本 " + e.text + " 已发布");
				a.put("data", o("link", o("url", base + "/apk/" + versionCode + ".apk", "label", "更新")));
				out.add(a);
				break;
			default:
			}
		}
		return out;
	}

	/** Comments by others on my notebooks on that day, one row per notebook, latest first. */
	private List<Map<String, Object>> commentSummaries(User me, String day) {
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		final Map<Map<String, Object>, Integer> latestId = new HashMap<Map<String, Object>, Integer>();
		for (Notebook nb : notebooks.values()) {
			Comment last = null;
			Set<User> commenters = new LinkedHashSet<User>();
			for (Comment c : nb.comments) {
				if (nb.author == me && c.user != me && day(c.time).equals(day)) {
					last = c;
					commenters.add(c.user);
				}
			}
			if (last != null) {
				Map<String, Object> row = o("content", cover(nb), "commenter", o("id", last.user.id, "name", last.user.name,
						"thumb_url", avatar(last.user), "created_at", time(last.time), "comment", last.message),
						"other_commenter_count", commenters.size() - 1);
				latestId.put(row, last.id);
				rows.add(row);
			}
		}
		Collections.sort(rows, (a, b) -> latestId.get(b) - latestId.get(a));
		return rows;
	}

	/**
	 * The follows summed up by a key: "<userId>-<yyyy-MM-dd>" (whom that user followed that day) or
	 * "in-<userId>-<yyyy-MM-dd>" (who followed that user that day); newest first, still standing.
	 */
	private List<Map<String, Object>> relationships(User me, String key) {
		boolean in = key.startsWith("in-");
		String rest = in ? key.substring(3) : key;
		int dash = rest.indexOf('-');
		if (dash < 0) {
			throw new Err("summary_key 不正确");
		}
		User who = userById(rest.substring(0, dash));
		String day = rest.substring(dash + 1);
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		Set<User> seen = new LinkedHashSet<User>();
		for (int i = events.size() - 1; i >= 0; i--) {
			Event e = events.get(i);
			if (e.kind.equals("follow") && day(e.time).equals(day) && (in ? e.target : e.actor) == who
					&& e.actor.follows.contains(e.target.id)) {
				User other = in ? e.actor : e.target;
				if (seen.add(other)) {
					List<Notebook> pub = sorted(publicOf(other), "published_desc", me);
					Notebook nb = pub.isEmpty() ? null : pub.get(0);
					rows.add(o("user", user(other, me), "content", nb == null ? null : cover(nb), "message",
							e.actor.name + "关注了" + (e.target == me ? "你" : e.target.name)));
				}
			}
		}
		return rows;
	}

	// ---------- helpers ----------

	private String required(Req q, String key, String label) {
		if (!q.has(key)) {
			throw new Err(label + "不能为空").on(key);
		}
		return q.s(key);
	}

	/**
	 * offset is clamped into the list and per raised to at least 1: 25 rows with offset 20 and per
	 * 20 give rows 20 to 24. The result is a new list, not a view.
	 */
	private static List<Object> page(List<Object> list, Req q) {
		int from = Math.min(list.size(), Math.max(0, q.i("offset", 0)));
		return new ArrayList<Object>(list.subList(from, Math.min(list.size(), from + Math.max(1, q.i("per", 20)))));
	}

	/**
	 * Leading and trailing spaces are allowed; anything that is not a whole number in int range
	 * gives null.
	 */
	private static Integer parseId(String s) {
		try {
			return Integer.valueOf(s.trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/**
	 * Stores the bytes under a new id. With no type, or a generic binary type, bytes 1 and 2 being
	 * 'P' and 'N', as in the PNG signature, mean PNG, and anything else is taken as JPEG.
	 */
	private int store(Part f) {
		int id = ++seq;
		files.put(id, f.data);
		String type = f.type;
		if (type == null || type.startsWith("application/octet-stream")) {
			type = f.data.length > 3 && f.data[1] == 'P' && f.data[2] == 'N' ? "image/png" : "image/jpeg";
		}
		fileTypes.put(id, type);
		return id;
	}

	private String fileUrl(int id) {
		return base + "/files/" + id;
	}

	/**
	 * An ISO-style UTC timestamp such as "yyyy-MM-ddTHH:mm:ssZ", made with a new formatter each
	 * call.
	 */
	private static String time(long t) {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f.format(new Date(t));
	}

	/**
	 * The UTC date part, the first 10 characters of time(t), used as the day key of summaries.
	 */
	private static String day(long t) {
		return time(t).substring(0, 10);
	}
}
