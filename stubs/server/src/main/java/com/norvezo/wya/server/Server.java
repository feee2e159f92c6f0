// Stands in for the app's own server: its REST API (api/v2/...), picture uploads and the home map's socket.io events.
package com.norvezo.wya.server;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * The app's server in memory: every answer is computed from what earlier calls stored. Start it with
 * {@link #start(int)} (0 = a free port) and point the app at {@link #baseUrl()} and {@link #socketUrl()}
 * (system properties api.baseurl and api.socketurl); {@link #main} runs it alone.
 */
public final class Server {
    private static final Gson GSON = new Gson();
    private static final int LIMIT = 10;
    private static final DateTimeFormatter SENT = DateTimeFormatter.ofPattern("MM-dd-yyyy");
    private static final DateTimeFormatter SHOWN = DateTimeFormatter.ofPattern("dd-MM-yyyy");
    private static final DateTimeFormatter ASKED = DateTimeFormatter.ofPattern("MM/dd/yyyy");
    private static final ThreadFactory DAEMON = r -> { Thread t = new Thread(r, "server"); t.setDaemon(true); return t; };

    /** Chat accounts, group dialogs and pushes. By default: local ids and no pushes. */
    public volatile ChatService chat = new ChatService() {
        private int next = 1000;
        public synchronized int signUp(String login, String fullName, String externalId) { return ++next; }
        public String createGroupDialog(String name, List<Integer> occupants) { return newId(); }
        public void push(int chatId, Map<String, String> data) { }
    };

    private final HttpServer http;
    private final SocketIOServer io;
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(DAEMON);
    private final Random random = new Random();
    private long seq;

    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, String> tokens = new HashMap<>();
    private final Map<String, Set<String>> friends = new HashMap<>(), blocks = new HashMap<>(), family = new HashMap<>();
    private final List<String[]> friendRequests = new ArrayList<>(); // id, from, to
    private final Set<String> familyRequests = new HashSet<>();       // "owner member"
    private final List<Invite> invites = new ArrayList<>();
    private final List<Event> events = new ArrayList<>();
    private final List<Group> groups = new ArrayList<>();
    private final List<Note> notes = new ArrayList<>();
    private final List<Post> posts = new ArrayList<>();
    private final List<Map<String, Object>> ads = new ArrayList<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private final Map<String, String> fileTypes = new HashMap<>(), uploads = new HashMap<>(); // key -> signature

    static final class User {
        String id, name, email, password, phone, image = "", familyName = "", code, qbLogin;
        int qbId;
        boolean verified, notification = true, familyMode;
        Double lat, lng;
    }

    static final class Invite {
        String id, from, to, status = "Pending"; // from watches to
        long expiresAt;
        final List<double[]> track = new ArrayList<>();
    }

    static final class Event {
        String id, creator, name, description, lat, lng, time, type;
        LocalDate from, to;
        long createdAt;
        final Map<String, Integer> members = new LinkedHashMap<>(); // 0 invited, 1 going, -1 declined
    }

    static final class Group {
        String id, name, image, admin, dialogId = "";
        final List<String> members = new ArrayList<>();
    }

    static final class Note {
        String id, to, type;
        long at;
        Map<String, Object> detail;
    }

    static class Comment {
        String id, by, text;
        long at;
        final Set<String> likes = new LinkedHashSet<>(), reports = new HashSet<>();
        final List<Comment> replies = new ArrayList<>();
    }

    static final class Post extends Comment {
        String contentUrl, sharedDescription = "";
        boolean shared;
        int shares;
    }

    static final class Fail extends RuntimeException {
        final int status;
        Fail(int status, String message) { super(message); this.status = status; }
    }

    private Server(int httpPort, int socketPort) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 0);
        http.createContext("/", this::handle);
        http.setExecutor(Executors.newCachedThreadPool(DAEMON));
        http.start();
        loadAds();
        Configuration config = new Configuration();
        config.setHostname("127.0.0.1");
        config.setPort(socketPort);
        config.setAuthorizationListener(data -> userOf(data.getSingleUrlParam("x-auth-token")) != null);
        io = new SocketIOServer(config);
        sockets();
        io.start();
    }

    /** Starts the server: REST on this port (0 = a free one), socket.io on a free port. */
    public static Server start(int port) throws IOException {
        return new Server(port, freePort());
    }

    /** Runs the server alone: REST on the given port (default 8080), socket.io on the next one. */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        Server server = new Server(port, port + 1);
        System.out.println("REST " + server.baseUrl() + "  socket.io " + server.socketUrl());
    }

    public String baseUrl() { return root() + "api/v2/"; }

    public String socketUrl() { return "http://127.0.0.1:" + io.getConfiguration().getPort() + "/"; }

    /** The code last sent by SMS to the user with this e-mail or phone number, or null. */
    public synchronized String verificationCode(String emailOrPhone) {
        User u = byEmailOrPhone(emailOrPhone);
        return u == null ? null : u.code;
    }

    /** Whether the socket with this session id has joined this user's room, so that what is sent to the user reaches it. */
    public boolean joined(String sessionId, String userId) {
        SocketIOClient c = sessionId == null ? null : io.getClient(UUID.fromString(sessionId));
        return c != null && c.getAllRooms().contains(userId);
    }

    public void stop() {
        io.stop();
        http.stop(0);
        timer.shutdownNow();
    }

    private String root() { return "http://127.0.0.1:" + http.getAddress().getPort() + "/"; }

    private static int freePort() throws IOException {
        try (ServerSocket s = new ServerSocket(0)) { return s.getLocalPort(); }
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange ex) throws IOException {
        int status = 200;
        Object out;
        try {
            String path = ex.getRequestURI().getPath(), method = ex.getRequestMethod();
            byte[] body = read(ex.getRequestBody());
            if (path.startsWith("/files/")) {
                file(ex, method, path.substring(7), query(ex.getRequestURI().getRawQuery()), body);
                return;
            }
            if (!path.startsWith("/api/v2/")) throw new Fail(404, "No such path");
            synchronized (this) {
                out = route(method + " " + path.substring(8), query(ex.getRequestURI().getRawQuery()), body,
                        ex.getRequestHeaders().getFirst("Content-Type"), ex.getRequestHeaders().getFirst("x-auth-token"));
            }
        } catch (Fail f) {
            status = f.status;
            out = m("error", f.getMessage());
        } catch (RuntimeException e) {
            status = 500;
            out = m("error", String.valueOf(e));
        }
        reply(ex, status, "application/json", GSON.toJson(out).getBytes(UTF_8));
    }

    /** Uploads: a PUT to a handed-out pre-signed URL stores the file, a GET serves it. */
    private void file(HttpExchange ex, String method, String key, Map<String, String> q, byte[] body) throws IOException {
        synchronized (this) {
            if (method.equals("PUT") && q.get("signature") != null && q.get("signature").equals(uploads.get(key))) {
                uploads.remove(key);
                files.put(key, body);
                String type = ex.getRequestHeaders().getFirst("Content-Type");
                fileTypes.put(key, type == null ? "application/octet-stream" : type);
                body = new byte[0];
            } else if (method.equals("GET") && files.containsKey(key)) {
                body = files.get(key);
            } else {
                reply(ex, method.equals("PUT") ? 403 : 404, "text/plain", "no such upload".getBytes(UTF_8));
                return;
            }
        }
        reply(ex, 200, fileTypes.get(key), body);
    }

    private static void reply(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(body); }
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static Map<String, String> query(String raw) throws UnsupportedEncodingException {
        Map<String, String> q = new HashMap<>();
        if (raw != null) for (String pair : raw.split("&")) {
            int i = pair.indexOf('=');
            if (i > 0) q.put(URLDecoder.decode(pair.substring(0, i), "UTF-8"), URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
        }
        return q;
    }

    // ---------------------------------------------------------------- REST

    private Object route(String route, Map<String, String> q, byte[] raw, String type, String token) {
        if (route.equals("POST socialMedia/createPost")) return createPost(me(token), multipart(raw, type));
        JsonObject b = raw.length == 0 ? new JsonObject() : new JsonParser().parse(new String(raw, UTF_8)).getAsJsonObject();
        switch (route) {
            case "POST user/login": return login(b);
            case "POST user/signUp": return signUp(b);
            case "POST user/forgetPassword": {
                User u = byEmailOrPhone(s(b, "email"));
                if (u == null || s(b, "email").isEmpty()) throw new Fail(404, "No account uses this e-mail");
                return m("message", "We sent password reset instructions to " + u.email);
            }
            case "GET user/profile-pic-aws-presinged-url": return uploadUrl("profile-pic");
            case "GET group/group-pic-aws-presinged-url": return uploadUrl("group-pic");
            case "GET user/getAds": return m("ads", ads);
        }
        User me = me(token);
        if (route.startsWith("GET event/getEventDetail/")) return eventDetail(me, route.substring(25));
        switch (route) {
            case "POST user/changePassword":
                if (!me.password.equals(s(b, "oldPassword"))) throw new Fail(400, "The old password is wrong");
                if (s(b, "newPassword").isEmpty()) throw new Fail(400, "Enter a new password");
                me.password = s(b, "newPassword");
                return m("message", "Your password was changed");
            case "POST user/verifyPhoneNumber":
                if (me.code == null || !me.code.equals(s(b, "otp"))) throw new Fail(400, "Wrong verification code");
                me.verified = true;
                me.code = null;
                return m("message", "Your phone number is verified");
            case "POST user/resendOtp":
                me.code = code();
                return m("message", "We sent a new code to " + me.phone);
            case "POST user/getOnBoardings": return onboarding(me, b);
            case "GET user/getProfile": return m("user", profile(me, q.get("_id") == null || q.get("_id").isEmpty() ? me : user(q.get("_id"))));
            case "POST user/updateProfile":
                if (b.has("name") && !s(b, "name").isEmpty()) me.name = s(b, "name");
                if (b.has("userImage")) me.image = s(b, "userImage");
                if (b.has("familyName")) me.familyName = s(b, "familyName");
                return m("message", "Your profile was updated");
            case "GET user/getQuickBloxDetail": return m("qbDetail", m("qbLogin", me.qbLogin, "qbId", String.valueOf(me.qbId)));
            case "GET user/getUserStatus": {
                User other = null;
                for (User u : users.values()) if (String.valueOf(u.qbId).equals(q.get("qbId"))) other = u;
                if (other == null) throw new Fail(404, "No such user");
                return m("status", m("_id", other.id, "isFriend", set(friends, me.id).contains(other.id),
                        "isBlockedByUser", set(blocks, me.id).contains(other.id), "isUserBlocked", set(blocks, other.id).contains(me.id)));
            }
            case "POST user/onOffNotification":
                me.notification = bool(b, "notification");
                return m("message", me.notification ? "Notifications are on" : "Notifications are off");
            case "GET user/getBlockedUsers": {
                List<Object> list = new ArrayList<>();
                for (String id : set(blocks, me.id)) list.add(member(users.get(id), false));
                return m("members", list);
            }
            case "GET user/getUsers": {
                List<User> found = strangers(me, "");
                return m("usersList", briefs(found), "paginationDetail", pagination(found.size(), Math.max(found.size(), 1), 1));
            }
            case "GET user/searchUser": {
                List<User> found = strangers(me, q.getOrDefault("q", ""));
                int page = num(q.get("page"));
                return m("usersList", briefs(page(found, page, LIMIT)), "paginationDetail", pagination(found.size(), LIMIT, page));
            }
            case "GET friend/getFriends": {
                List<User> list = new ArrayList<>();
                for (String id : set(friends, me.id)) if (matches(users.get(id), q.getOrDefault("q", ""))) list.add(users.get(id));
                list.sort(Comparator.comparing(u -> u.name.toLowerCase()));
                int page = num(q.get("page"));
                List<Object> out = new ArrayList<>();
                for (User u : page(list, page, LIMIT)) out.add(friend(u));
                return m("friends", out, "paginationDetail", pagination(list.size(), LIMIT, page));
            }
            case "GET friend/getFriendRequests": {
                List<Object> list = new ArrayList<>();
                for (String[] r : friendRequests) if (r[2].equals(me.id)) list.add(m("_id", r[0], "name", users.get(r[1]).name, "userImage", users.get(r[1]).image));
                int page = num(q.get("page"));
                return m("friendRequests", page(list, page, LIMIT), "paginationDetail", pagination(list.size(), LIMIT, page));
            }
            case "POST friend/addFriend": {
                int sent = 0;
                for (JsonElement id : array(b, "friends")) if (askFriend(me, user(id.getAsString()))) sent++;
                return m("message", sent == 1 ? "Friend request sent" : sent + " friend requests sent");
            }
            case "POST friend/addFriendWithEmailOrPhone": {
                if (!tokens.containsKey(s(b, "x_auth_token")) || !tokens.get(s(b, "x_auth_token")).equals(me.id)) throw new Fail(401, "The request carries no valid token");
                User other = byEmailOrPhone(s(b, "emailOrPhone"));
                if (other == null) throw new Fail(404, "Nobody uses this e-mail or phone number yet");
                if (other == me) throw new Fail(400, "That is you");
                if (set(friends, me.id).contains(other.id)) throw new Fail(400, other.name + " is already your friend");
                if (!askFriend(me, other)) throw new Fail(400, "A friend request is already waiting");
                return m("message", "Friend request sent to " + other.name);
            }
            case "POST friend/respondFriendRequest": {
                String[] r = null;
                for (String[] x : friendRequests) if (x[0].equals(s(b, "requestId")) && x[2].equals(me.id)) r = x;
                if (r == null) throw new Fail(404, "No such friend request");
                friendRequests.remove(r);
                User from = users.get(r[1]);
                if (!s(b, "status").equals("1")) return m("message", "Friend request declined");
                set(friends, me.id).add(from.id);
                set(friends, from.id).add(me.id);
                note(from, "acceptFriend", me, m("name", me.name, "message", "accepted your friend request", "image", me.image));
                return m("message", from.name + " is now your friend");
            }
            case "POST friend/blockOrUnblockFriend": {
                User other = user(s(b, "userId"));
                boolean block = s(b, "block").equals("true");
                if (block) set(blocks, me.id).add(other.id); else set(blocks, me.id).remove(other.id);
                return m("message", (block ? "You blocked " : "You unblocked ") + other.name);
            }
            case "POST friend/unfriend": {
                User other = user(s(b, "userId"));
                if (!set(friends, me.id).remove(other.id)) throw new Fail(400, other.name + " is not your friend");
                set(friends, other.id).remove(me.id);
                push(other, "unfriend", m("name", me.name, "message", "removed you from friends"), me.id);
                return m("message", other.name + " is no longer your friend");
            }
            case "POST family/addToFamily": {
                User other = user(s(b, "requestId"));
                if (other == me) throw new Fail(400, "That is you");
                if (set(family, me.id).contains(other.id)) throw new Fail(400, other.name + " is already in your family");
                if (!familyRequests.add(me.id + " " + other.id)) throw new Fail(400, "A family request is already waiting");
                note(other, "addFamily", me, m("id", me.id, "name", me.name, "message", "wants to add you to their family", "image", me.image, "isActive", true));
                return m("data", m("familyMode", me.familyMode), "message", "Family request sent to " + other.name);
            }
            case "POST family/removeFromFamily": {
                User other = user(s(b, "requestId"));
                boolean pending = familyRequests.remove(me.id + " " + other.id);
                if (pending) closeFamilyNote(other, me);
                if (!leaveFamily(me, other) && !pending) throw new Fail(400, other.name + " is not in your family");
                return m("data", m("familyMode", me.familyMode), "message", other.name + " was removed from your family");
            }
            case "POST family/leftFromFamilyOwners": {
                User owner = user(s(b, "requestId"));
                if (!leaveFamily(owner, me)) throw new Fail(400, "You are not in " + owner.name + "'s family");
                return m("message", "You left " + owner.name + "'s family");
            }
            case "POST family/respondToFamilyRequest": {
                User owner = user(s(b, "userId"));
                if (!familyRequests.remove(owner.id + " " + me.id)) throw new Fail(404, "No family request from " + owner.name);
                closeFamilyNote(me, owner);
                if (!bool(b, "accept")) return m("message", "Family request declined");
                set(family, owner.id).add(me.id);
                note(owner, "acceptFamily", me, m("id", me.id, "name", me.name, "message", "joined your family", "image", me.image));
                return m("message", "You joined " + owner.name + "'s family");
            }
            case "GET family/getMyFamilyMode":
                return m("data", m("familyMode", me.familyMode), "message", me.familyMode ? "Family mode is on" : "Family mode is off");
            case "POST family/updateMyFamilyMode":
                me.familyMode = bool(b, "familyMode");
                return m("data", m("familyMode", me.familyMode), "message", me.familyMode ? "Family mode is on" : "Family mode is off");
            case "GET invite/getInvites": {
                List<Object> observers = new ArrayList<>(), observees = new ArrayList<>();
                for (Invite i : active()) {
                    if (i.from.equals(me.id)) observees.add(observee(i, users.get(i.to), true));
                    if (i.to.equals(me.id)) observers.add(observee(i, users.get(i.from), false));
                }
                return m("allInvites", m("observers", observers, "observees", observees));
            }
            case "GET invite/getLocation": {
                List<Object> list = new ArrayList<>();
                for (Invite i : active()) if (i.from.equals(me.id)) list.add(m("userId", i.to, "remainingTime", remaining(i), "data", track(i)));
                return m("location", list);
            }
            case "POST invite/sendInvite": return sendInvite(me, user(s(b, "userId")));
            case "POST invite/respondInvite": return respondInvite(me, b);
            case "GET notification/getNotifications": {
                List<Object> list = new ArrayList<>();
                long now = System.currentTimeMillis();
                for (int i = notes.size() - 1; i >= 0; i--) {
                    Note n = notes.get(i);
                    if (n.to.equals(me.id)) list.add(m("_id", n.id, "type", n.type, "dateDiff", String.valueOf(now - n.at), n.type, n.detail));
                }
                int page = num(q.get("page"));
                return m("notifications", page(list, page, LIMIT), "paginationDetail", pagination(list.size(), LIMIT, page));
            }
            case "POST notification/deleteNotification": {
                if (!notes.removeIf(n -> n.to.equals(me.id) && n.id.equals(s(b, "notificationId")))) throw new Fail(404, "No such notification");
                return m("message", "Notification deleted");
            }
            case "GET event/getEvents": {
                List<Event> list = new ArrayList<>();
                for (Event e : events) if (e.creator.equals(me.id) || Integer.valueOf(1).equals(e.members.get(me.id))) list.add(e);
                return eventList(me, list, num(q.get("page")), q.get("limit") == null ? LIMIT : num(q.get("limit")));
            }
            case "GET event/getEventsByDate": {
                LocalDate from = date(q.get("fromdate"), ASKED, LocalDate.MIN), to = date(q.get("todate"), ASKED, LocalDate.MAX);
                List<Event> list = new ArrayList<>();
                for (Event e : events)
                    if ((e.creator.equals(me.id) || Integer.valueOf(1).equals(e.members.get(me.id))) && !e.from.isAfter(to) && !e.to.isBefore(from)) list.add(e);
                return eventList(me, list, num(q.get("page")), 100);
            }
            case "GET event/getEventInvitations": {
                List<Object> list = new ArrayList<>();
                for (int i = events.size() - 1; i >= 0; i--) {
                    Event e = events.get(i);
                    if (Integer.valueOf(0).equals(e.members.get(me.id))) list.add(m("_id", e.id, "name", e.name, "createdAt", iso(e.createdAt)));
                }
                int page = num(q.get("page")), limit = q.get("limit") == null ? LIMIT : num(q.get("limit"));
                return m("events", page(list, page, limit), "paginationDetail", pagination(list.size(), limit, page), "eventCount", String.valueOf(list.size()));
            }
            case "POST event/addEvent": {
                Event e = new Event();
                e.id = newId();
                e.creator = me.id;
                e.createdAt = System.currentTimeMillis();
                editEvent(me, e, b);
                events.add(e);
                return m("message", "Event " + e.name + " created");
            }
            case "POST event/editEvent": {
                Event e = event(s(b, "eventId"));
                if (!e.creator.equals(me.id)) throw new Fail(403, "Only the event's creator can change it");
                editEvent(me, e, b);
                return m("message", "Event " + e.name + " updated");
            }
            case "POST event/respondEventRequest": {
                Event e = event(s(b, "eventId"));
                if (!Integer.valueOf(0).equals(e.members.get(me.id))) throw new Fail(404, "No invitation to " + e.name);
                boolean going = s(b, "status").equals("1");
                e.members.put(me.id, going ? 1 : -1);
                return m("message", going ? "You are going to " + e.name : "You declined " + e.name);
            }
            case "POST event/removeEvent": {
                Event e = event(s(b, "eventId"));
                if (!e.creator.equals(me.id)) throw new Fail(403, "Only the event's creator can delete it");
                events.remove(e);
                return m("message", "Event " + e.name + " deleted");
            }
            case "GET group/getGroups": {
                List<Object> list = new ArrayList<>();
                for (Group g : groups)
                    if (g.members.contains(me.id) && g.name.toLowerCase().contains(q.getOrDefault("q", "").toLowerCase()))
                        list.add(m("_id", g.id, "name", g.name, "image", g.image, "isAdmin", g.admin.equals(me.id), "dialogId", g.dialogId));
                int page = num(q.get("page"));
                return m("groups", page(list, page, LIMIT), "paginationDetail", pagination(list.size(), LIMIT, page));
            }
            case "GET group/getGroupDetail": {
                Group g = group(q.get("groupid"), me);
                List<Object> members = new ArrayList<>();
                for (String id : g.members) members.add(member(users.get(id), id.equals(g.admin)));
                return m("groups", Collections.singletonList(m("_id", g.id, "name", g.name, "dialogId", g.dialogId, "image", g.image, "members", members)));
            }
            case "POST group/createGroup": {
                if (s(b, "name").trim().isEmpty()) throw new Fail(400, "Give the group a name");
                Group g = new Group();
                g.id = newId();
                g.name = s(b, "name").trim();
                g.image = s(b, "image");
                g.admin = me.id;
                g.members.add(me.id);
                addMembers(me, g, array(b, "participants"));
                List<Integer> occupants = new ArrayList<>();
                for (String id : g.members) occupants.add(users.get(id).qbId);
                g.dialogId = chat.createGroupDialog(g.name, occupants);
                groups.add(g);
                return m("message", "Group " + g.name + " created");
            }
            case "POST group/editGroup": {
                Group g = adminGroup(s(b, "groupId"), me);
                if (!s(b, "name").trim().isEmpty()) g.name = s(b, "name").trim();
                if (b.has("image")) g.image = s(b, "image");
                return m("message", "Group " + g.name + " updated");
            }
            case "POST group/addGroupMembers": {
                Group g = adminGroup(s(b, "groupId"), me);
                int added = addMembers(me, g, array(b, "participants"));
                return m("message", added == 1 ? "1 member added" : added + " members added");
            }
            case "POST group/removeGroupMembers": {
                Group g = group(s(b, "groupId"), me);
                String who = s(b, "participant");
                if (who.equals(g.admin)) throw new Fail(400, "The admin can't leave the group; delete it instead");
                if (!who.equals(me.id) && !g.admin.equals(me.id)) throw new Fail(403, "Only the group's admin can remove members");
                if (!g.members.remove(who)) throw new Fail(404, "Not a member of " + g.name);
                return m("message", who.equals(me.id) ? "You left " + g.name : users.get(who).name + " was removed from " + g.name);
            }
            case "POST group/deleteGroup": {
                Group g = adminGroup(s(b, "groupId"), me);
                groups.remove(g);
                return m("message", "Group " + g.name + " deleted");
            }
            case "POST group/updateDialogId": {
                Group g = group(s(b, "groupId"), me);
                g.dialogId = s(b, "dialogId");
                return m("message", "Dialog saved");
            }
            case "GET socialMedia/getPosts": {
                List<Object> list = new ArrayList<>();
                for (int i = posts.size() - 1; i >= 0; i--) {
                    Post p = posts.get(i);
                    if (p.by.equals(me.id) || set(friends, me.id).contains(p.by)) list.add(post(p, me));
                }
                int page = num(q.get("page"));
                return m("posts", page(list, page, LIMIT), "paginationDetail", pagination(list.size(), LIMIT, page));
            }
            case "POST socialMedia/deletePost": {
                Post p = post(s(b, "postId"));
                if (!p.by.equals(me.id)) throw new Fail(403, "Only the post's owner can delete it");
                posts.remove(p);
                return m("data", m(), "message", "Post deleted");
            }
            case "POST socialMedia/likeUnlikePost": {
                Post p = post(s(b, "postId"));
                if (bool(b, "action") && p.likes.add(me.id)) note(users.get(p.by), "like", me, postNote(p, me, "liked your post"));
                if (!bool(b, "action")) p.likes.remove(me.id);
                return m("data", p.likes.size(), "message", bool(b, "action") ? "You like this post" : "Like removed");
            }
            case "POST socialMedia/sharePost": {
                Post original = post(s(b, "postId"));
                Post p = newPost(me, original.text, original.contentUrl);
                p.shared = true;
                p.sharedDescription = s(b, "shareDescription");
                original.shares++;
                note(users.get(original.by), "postShared", me, postNote(original, me, "shared your post"));
                return m("data", m("likeCounts", 0, "_id", p.id), "message", "Post shared");
            }
            case "POST socialMedia/reportUnreportPost": {
                Post p = post(s(b, "postId"));
                return m("message", report(p, me, bool(b, "action"), "Post"));
            }
            case "GET socialMedia/getComments": {
                Post p = post(q.get("postId"));
                List<Object> list = new ArrayList<>();
                for (Comment c : p.replies) {
                    List<Object> replies = new ArrayList<>();
                    for (Comment r : c.replies) replies.add(comment(r, me, null));
                    list.add(comment(c, me, m("repliedComments", replies, "isPostOwner", p.by.equals(me.id))));
                }
                int page = num(q.get("page"));
                return m("comments", page(list, page, LIMIT), "paginationDetail", pagination(list.size(), LIMIT, page));
            }
            case "POST socialMedia/addComment": {
                Post p = post(s(b, "postId"));
                p.replies.add(newComment(me, s(b, "comment")));
                note(users.get(p.by), "comment", me, postNote(p, me, "commented on your post"));
                return m("message", "Comment added");
            }
            case "POST socialMedia/deleteComment": {
                Post p = post(s(b, "postId"));
                Comment c = child(p, s(b, "commentId"));
                if (!c.by.equals(me.id) && !p.by.equals(me.id)) throw new Fail(403, "You can delete only your own comments");
                p.replies.remove(c);
                return m("message", "Comment deleted");
            }
            case "POST socialMedia/replyComment": {
                Post p = post(s(b, "postId"));
                Comment c = child(p, s(b, "commentId")), r = newComment(me, s(b, "comment"));
                c.replies.add(r);
                note(users.get(c.by), "repliedComment", me, postNote(p, me, "replied to your comment"));
                return m("data", Collections.singletonList(comment(r, me, null)));
            }
            case "POST socialMedia/deleteRepliedComment": {
                Post p = post(s(b, "postId"));
                Comment c = child(p, s(b, "commentId")), r = child(c, s(b, "repliedCommentId"));
                if (!r.by.equals(me.id) && !p.by.equals(me.id)) throw new Fail(403, "You can delete only your own replies");
                c.replies.remove(r);
                return m("message", "Reply deleted");
            }
            case "POST socialMedia/likeUnlikeComment":
            case "POST socialMedia/likeUnlikeRepliedComment": {
                Post p = post(s(b, "postId"));
                boolean reply = route.endsWith("RepliedComment");
                Comment c = child(p, s(b, "commentId"));
                if (reply) c = child(c, s(b, "repliedCommentId"));
                if (bool(b, "action") && c.likes.add(me.id))
                    note(users.get(c.by), reply ? "likeRepliedComment" : "commentLike", me, postNote(p, me, reply ? "liked your reply" : "liked your comment"));
                if (!bool(b, "action")) c.likes.remove(me.id);
                return m("data", m("likeCounts", c.likes.size(), "_id", c.id), "message", bool(b, "action") ? "Liked" : "Like removed");
            }
            case "POST socialMedia/reportUnreportComment": {
                Post p = post(s(b, "postId"));
                return m("message", report(child(p, s(b, "commentId")), me, bool(b, "action"), "Comment"));
            }
            case "POST socialMedia/reportUnreportRepliedComment": {
                Post p = post(s(b, "postId"));
                return m("message", report(child(child(p, s(b, "commentId")), s(b, "repliedCommentId")), me, bool(b, "action"), "Reply"));
            }
        }
        throw new Fail(404, "No such endpoint: " + route);
    }

    private Object login(JsonObject b) {
        User u = byEmailOrPhone(s(b, "email"));
        if (u == null || s(b, "email").isEmpty()) throw new Fail(401, "No account uses this e-mail");
        if (!u.password.equals(s(b, "password"))) throw new Fail(401, "Wrong password");
        return m("token", newToken(u), "message", "Welcome back, " + u.name, "user", m("_id", u.id, "name", u.name, "email", u.email,
                "phoneNumber", u.phone, "qbId", String.valueOf(u.qbId), "qbLogin", u.qbLogin, "userImage", u.image, "isVerified", u.verified));
    }

    private Object signUp(JsonObject b) {
        if (s(b, "email").trim().isEmpty() || s(b, "password").isEmpty() || s(b, "name").trim().isEmpty())
            throw new Fail(400, "Name, e-mail and password are needed");
        if (byEmailOrPhone(s(b, "email").trim()) != null) throw new Fail(409, "This e-mail is already registered");
        User u = new User();
        u.id = newId();
        u.name = s(b, "name").trim();
        u.email = s(b, "email").trim();
        u.password = s(b, "password");
        u.phone = s(b, "phoneNumber");
        u.image = s(b, "userImage");
        u.code = code();
        u.qbLogin = "user_" + u.id;
        u.qbId = chat.signUp(u.qbLogin, u.name, u.id);
        users.put(u.id, u);
        return m("message", "Welcome, " + u.name + ". We sent a verification code to " + u.phone, "token", newToken(u),
                "_id", u.id, "name", u.name, "email", u.email, "userImage", u.image);
    }

    private Object onboarding(User me, JsonObject b) {
        List<Object> found = new ArrayList<>();
        for (User u : users.values()) {
            if (u == me || set(friends, me.id).contains(u.id)) continue;
            for (JsonElement n : array(b, "numbers")) if (samePhone(u.phone, n.getAsString())) {
                found.add(m("_id", u.id, "name", u.name, "phoneNumber", u.phone, "userImage", u.image));
                break;
            }
        }
        return m("message", found.size() + " of your contacts are here", "users", found,
                "paginationDetail", m("total", String.valueOf(found.size()), "limit", String.valueOf(found.size()), "pages", "1"));
    }

    private Map<String, Object> profile(User me, User u) {
        boolean owner = set(family, u.id).contains(me.id);
        int familyStatus = set(family, me.id).contains(u.id) ? 2 : familyRequests.contains(me.id + " " + u.id) ? 1 : 0;
        return m("_id", u.id, "name", u.name, "email", u.email, "phoneNumber", u.phone, "qbId", String.valueOf(u.qbId), "userImage", u.image,
                "notification", u.notification, "isBlockedByLoggedInUser", set(blocks, me.id).contains(u.id), "isOwner", owner,
                "isLoggedInUserBlocked", set(blocks, u.id).contains(me.id), "familyName", u.familyName,
                "isFriend", set(friends, me.id).contains(u.id), "familyStatus", familyStatus);
    }

    private boolean askFriend(User me, User other) {
        if (other == me || set(friends, me.id).contains(other.id)) return false;
        for (String[] r : friendRequests) if (r[1].equals(me.id) && r[2].equals(other.id) || r[1].equals(other.id) && r[2].equals(me.id)) return false;
        friendRequests.add(new String[]{newId(), me.id, other.id});
        note(other, "addFriend", me, m("name", me.name, "message", "sent you a friend request", "image", me.image));
        return true;
    }

    /** Users the viewer is not friends with and that neither blocked, whose name, e-mail or phone holds q. */
    private List<User> strangers(User me, String q) {
        List<User> list = new ArrayList<>();
        for (User u : users.values())
            if (u != me && !set(friends, me.id).contains(u.id) && !set(blocks, me.id).contains(u.id) && !set(blocks, u.id).contains(me.id) && matches(u, q))
                list.add(u);
        return list;
    }

    private static boolean matches(User u, String q) {
        String t = q.toLowerCase().trim();
        return u.name.toLowerCase().contains(t) || u.email.toLowerCase().contains(t) || (!digits(t).isEmpty() && digits(u.phone).contains(digits(t)));
    }

    private boolean leaveFamily(User owner, User member) {
        if (!set(family, owner.id).remove(member.id)) return false;
        send(owner.id, "removeFamilyMember", m("data", m("userId", member.id)));
        send(member.id, "removeFamilyMember", m("data", m("userId", owner.id)));
        return true;
    }

    private void closeFamilyNote(User member, User owner) {
        for (Note n : notes) if (n.to.equals(member.id) && n.type.equals("addFamily") && owner.id.equals(n.detail.get("id"))) n.detail.put("isActive", false);
    }

    // ---------------------------------------------------------------- invites and locations

    private Object sendInvite(User me, User other) {
        if (!set(friends, me.id).contains(other.id)) throw new Fail(400, "You can ask only your friends where they are");
        if (set(blocks, other.id).contains(me.id)) throw new Fail(403, other.name + " blocked you");
        Invite i = new Invite();
        i.id = newId();
        i.from = me.id;
        i.to = other.id;
        invites.add(i);
        note(other, "sendInvite", me, m("_id", i.id, "name", me.name, "message", "wants to know where you are", "image", me.image, "status", "Pending"));
        return m("message", "We asked " + other.name + " where they are");
    }

    private Object respondInvite(User me, JsonObject b) {
        Invite invite = null;
        for (Invite i : invites) if (i.id.equals(s(b, "inviteId")) && i.to.equals(me.id)) invite = i;
        if (invite == null || !invite.status.equals("Pending")) throw new Fail(404, "This invite is no longer open");
        boolean accept = s(b, "type").equals("1");
        int minutes = accept ? num(s(b, "duration")) : 0;
        if (accept && minutes <= 0) throw new Fail(400, "Choose for how long to share your location");
        invite.status = accept ? "Accepted" : "Rejected";
        for (Note n : notes) if (n.type.equals("sendInvite") && invite.id.equals(n.detail.get("_id"))) n.detail.put("status", invite.status);
        User observer = users.get(invite.from);
        if (!accept) return m("message", "You declined " + observer.name + "'s invite");
        invite.expiresAt = System.currentTimeMillis() + minutes * 60000L;
        if (me.lat != null) invite.track.add(new double[]{me.lat, me.lng});
        final Invite accepted = invite;
        timer.schedule(() -> expire(accepted), minutes * 60000L, TimeUnit.MILLISECONDS);
        note(observer, "acceptInvite", me, m("name", me.name, "message", "is sharing their location with you", "image", me.image));
        send(me.id, "currentObservers", m("data", m("observerCounts", observers(me.id))));
        return m("message", observer.name + " can see where you are for " + minutes + " minutes");
    }

    private synchronized void expire(Invite i) {
        if (!i.status.equals("Accepted")) return;
        i.status = "Expired";
        send(i.from, "disconnectSocket", m("data", m("observeeId", i.to)));
        send(i.to, "currentObservers", m("data", m("observerCounts", observers(i.to))));
    }

    private List<Invite> active() {
        List<Invite> list = new ArrayList<>();
        long now = System.currentTimeMillis();
        for (Invite i : invites) if (i.status.equals("Accepted") && i.expiresAt > now) list.add(i);
        return list;
    }

    private int observers(String userId) {
        int n = 0;
        for (Invite i : active()) if (i.to.equals(userId)) n++;
        return n;
    }

    private static int remaining(Invite i) {
        return (int) Math.max(0, (i.expiresAt - System.currentTimeMillis()) / 1000);
    }

    private static List<Object> track(Invite i) {
        List<Object> list = new ArrayList<>();
        for (double[] p : i.track) list.add(m("latitude", String.valueOf(p[0]), "longitude", String.valueOf(p[1])));
        return list;
    }

    /** The other user of an invite; their location only when the viewer is the one watching. */
    private Map<String, Object> observee(Invite i, User u, boolean watching) {
        Map<String, Object> o = m("_id", u.id, "name", u.name, "email", u.email, "userImage", u.image, "inviteId", i.id,
                "expires", iso(i.expiresAt), "qbId", String.valueOf(u.qbId), "remainingTime", remaining(i));
        if (watching) o.put("data", track(i));
        if (watching && u.lat != null) { o.put("latitude", String.valueOf(u.lat)); o.put("longitude", String.valueOf(u.lng)); }
        return o;
    }

    private void sockets() {
        io.addConnectListener(c -> {
            synchronized (this) {
                User u = userOf(c);
                c.joinRoom(u.id);
                c.sendEvent("currentObservers", m("data", m("observerCounts", observers(u.id))));
            }
        });
        io.addEventListener("getLocation", Object.class, (c, data, ack) -> {
            synchronized (this) {
                List<Object> list = new ArrayList<>();
                for (Invite i : active()) if (i.from.equals(userOf(c).id)) list.add(m("_id", i.id, "data", track(i), "remainingTime", remaining(i)));
                c.sendEvent("successGetLocation", list);
            }
        });
        io.addEventListener("saveLocation", Map.class, (c, data, ack) -> located(userOf(c), data, true));
        io.addEventListener("sendLocationToFamilyOwners", Map.class, (c, data, ack) -> located(userOf(c), data, false));
        io.addEventListener("closeInvites", Map.class, (c, data, ack) -> {
            synchronized (this) {
                User me = userOf(c);
                String other = String.valueOf(data.get("observerId"));
                for (Invite i : active()) if (i.from.equals(me.id) && i.to.equals(other)) {
                    i.status = "Closed";
                    send(other, "currentObservers", m("data", m("observerCounts", observers(other))));
                }
                c.sendEvent("closeInvites", m("observerId", other));
            }
        });
        io.addEventListener("locationRequestedByFamilyOwner", Map.class, (c, data, ack) -> {
            synchronized (this) {
                User owner = userOf(c), member = users.get(String.valueOf(data.get("userId")));
                if (member == null || !set(family, owner.id).contains(member.id)) return;
                send(member.id, "locationRequestedByFamilyOwner", m("data", m("ownerId", owner.id, "ownerName", owner.name)));
                if (member.familyMode && member.lat != null) send(owner.id, "receiveFamilyMemberLocation", familyLocation(member));
            }
        });
    }

    /** A user's new position: to those watching them (saveLocation) and, in family mode, to their family. */
    private synchronized void located(User u, Map<?, ?> data, boolean toObservers) {
        u.lat = ((Number) data.get("latitude")).doubleValue();
        u.lng = ((Number) data.get("longitude")).doubleValue();
        if (toObservers) for (Invite i : active()) if (i.to.equals(u.id)) {
            i.track.add(new double[]{u.lat, u.lng});
            send(i.from, "succesSaveLocation", m("data", m("userId", u.id, "latitude", u.lat, "longitude", u.lng,
                    "remainingTime", remaining(i), "userName", u.name, "userImage", u.image)));
        }
        if (!u.familyMode) return;
        Set<String> relatives = new HashSet<>(set(family, u.id));
        for (Map.Entry<String, Set<String>> f : family.entrySet()) if (f.getValue().contains(u.id)) relatives.add(f.getKey());
        for (String id : relatives) send(id, "receiveFamilyMemberLocation", familyLocation(u));
    }

    private static Map<String, Object> familyLocation(User u) {
        return m("data", m("userId", u.id, "userName", u.name, "userImage", u.image, "latitude", u.lat, "longitude", u.lng));
    }

    private void send(String userId, String event, Object data) {
        io.getRoomOperations(userId).sendEvent(event, data);
    }

    // ---------------------------------------------------------------- events, groups, posts

    private void editEvent(User me, Event e, JsonObject b) {
        if (s(b, "name").trim().isEmpty()) throw new Fail(400, "Give the event a name");
        LocalDate from = date(s(b, "fromDate"), SENT, null), to = date(s(b, "toDate"), SENT, from);
        if (from == null) throw new Fail(400, "Choose the event's date");
        if (to.isBefore(from)) throw new Fail(400, "The event ends before it starts");
        e.name = s(b, "name").trim();
        e.description = s(b, "description");
        e.lat = s(b, "lattitude");
        e.lng = s(b, "longitude");
        e.time = s(b, "time");
        e.type = s(b, "type").isEmpty() ? "single" : s(b, "type");
        e.from = from;
        e.to = to;
        Set<String> invited = new LinkedHashSet<>();
        for (JsonElement id : array(b, "members")) if (!id.getAsString().equals(me.id)) invited.add(user(id.getAsString()).id);
        e.members.keySet().retainAll(invited);
        for (String id : invited) if (!e.members.containsKey(id)) {
            e.members.put(id, 0);
            note(users.get(id), "event", me, m("name", e.name, "message", me.name + " invited you to"));
        }
    }

    private Object eventList(User me, List<Event> list, int page, int limit) {
        list.sort(Comparator.comparing((Event e) -> e.from).thenComparing(e -> e.createdAt));
        List<Object> out = new ArrayList<>();
        for (Event e : page(list, page, limit))
            out.add(m("_id", e.id, "name", e.name, "creator", e.creator, "fromDate", SHOWN.format(e.from), "toDate", SHOWN.format(e.to),
                    "lattitude", e.lat, "longitude", e.lng, "type", e.type, "description", e.description));
        int invitations = 0;
        for (Event e : events) if (Integer.valueOf(0).equals(e.members.get(me.id))) invitations++;
        return m("events", out, "paginationDetail", pagination(list.size(), limit, page), "eventCount", String.valueOf(invitations));
    }

    private Object eventDetail(User me, String id) {
        Event e = event(id);
        if (!e.creator.equals(me.id) && !e.members.containsKey(me.id)) throw new Fail(403, "You are not invited to this event");
        List<Object> members = new ArrayList<>();
        for (Map.Entry<String, Integer> x : e.members.entrySet()) if (x.getValue() >= 0) {
            User u = users.get(x.getKey());
            members.add(m("_id", u.id, "name", u.name, "userImage", u.image));
        }
        User creator = users.get(e.creator);
        return m("eventData", Collections.singletonList(m("name", e.name, "description", e.description, "fromDate", SHOWN.format(e.from),
                "toDate", SHOWN.format(e.to), "time", e.time, "lattitude", e.lat, "longitude", e.lng,
                "creatorDetail", m("_id", creator.id, "name", creator.name), "members", members)));
    }

    private int addMembers(User me, Group g, JsonArray ids) {
        int added = 0;
        for (JsonElement id : ids) {
            User u = user(id.getAsString());
            if (g.members.contains(u.id)) continue;
            g.members.add(u.id);
            added++;
            note(u, "group", me, m("name", me.name, "message", "added you to the group " + g.name, "image", g.image.isEmpty() ? me.image : g.image));
        }
        return added;
    }

    private Group group(String id, User me) {
        for (Group g : groups) if (g.id.equals(id)) {
            if (!g.members.contains(me.id)) throw new Fail(403, "You are not a member of " + g.name);
            return g;
        }
        throw new Fail(404, "No such group");
    }

    private Group adminGroup(String id, User me) {
        Group g = group(id, me);
        if (!g.admin.equals(me.id)) throw new Fail(403, "Only the group's admin can do this");
        return g;
    }

    private Event event(String id) {
        for (Event e : events) if (e.id.equals(id)) return e;
        throw new Fail(404, "No such event");
    }

    private Post post(String id) {
        for (Post p : posts) if (p.id.equals(id)) return p;
        throw new Fail(404, "No such post");
    }

    private static Comment child(Comment parent, String id) {
        for (Comment c : parent.replies) if (c.id.equals(id)) return c;
        throw new Fail(404, "No such comment");
    }

    private Object createPost(User me, Map<String, Object[]> parts) {
        Object[] file = parts.get("post");
        if (file == null || ((byte[]) file[1]).length == 0) throw new Fail(400, "Choose a picture to post");
        String key = "posts/" + newId();
        files.put(key, (byte[]) file[1]);
        fileTypes.put(key, (String) file[0]);
        Object[] text = parts.get("description");
        Post p = newPost(me, text == null ? "" : new String((byte[]) text[1], UTF_8), root() + "files/" + key);
        return m("data", m("_id", p.id, "description", p.text, "contentUrl", p.contentUrl, "thumbNail", p.contentUrl, "userId", me.id,
                "likeCount", 0, "commentCount", 0, "shareCount", 0, "isShared", false, "createdAt", iso(p.at), "updatedAt", iso(p.at)), "message", "Posted");
    }

    private Post newPost(User me, String text, String url) {
        Post p = new Post();
        p.id = newId();
        p.by = me.id;
        p.text = text;
        p.contentUrl = url;
        p.at = System.currentTimeMillis();
        posts.add(p);
        return p;
    }

    private Comment newComment(User me, String text) {
        if (text.trim().isEmpty()) throw new Fail(400, "Write something first");
        Comment c = new Comment();
        c.id = newId();
        c.by = me.id;
        c.text = text.trim();
        c.at = System.currentTimeMillis();
        return c;
    }

    private Map<String, Object> post(Post p, User me) {
        User u = users.get(p.by);
        return m("_id", p.id, "isLiked", p.likes.contains(me.id), "description", p.text, "sharedDescription", p.sharedDescription,
                "likeCount", p.likes.size(), "friendsCount", set(friends, u.id).size(), "userName", u.name, "userId", u.id,
                "commentCount", p.replies.size(), "shareCount", p.shares, "createdAt", iso(p.at), "contentUrl", p.contentUrl,
                "thumbNail", p.contentUrl, "userImage", u.image, "isOwner", u == me, "timeSpan", ago(p.at),
                "isReported", p.reports.contains(me.id), "isShared", p.shared, "updatedAt", iso(p.at));
    }

    private Map<String, Object> comment(Comment c, User me, Map<String, Object> more) {
        User u = users.get(c.by);
        Map<String, Object> o = m("_id", c.id, "createdAt", iso(c.at), "userImage", u.image, "isLiked", c.likes.contains(me.id),
                "comment", c.text, "likeCount", c.likes.size(), "timeSpan", ago(c.at), "commentedBy", u.id, "userName", u.name,
                "isReported", c.reports.contains(me.id));
        if (more != null) o.putAll(more); else { o.put("reports", new ArrayList<>()); o.put("likes", new ArrayList<>(c.likes)); }
        return o;
    }

    private Map<String, Object> postNote(Post p, User me, String message) {
        return m("postId", p.id, "name", me.name, "message", message, "postThumbnail", p.contentUrl, "image", me.image);
    }

    private static String report(Comment c, User me, boolean report, String what) {
        if (report) c.reports.add(me.id); else c.reports.remove(me.id);
        return report ? what + " reported" : "Report withdrawn";
    }

    // ---------------------------------------------------------------- notifications, users, helpers

    /** Stores a notification for a user (never for the actor) and pushes it if they take pushes. */
    private void note(User to, String type, User from, Map<String, Object> detail) {
        if (to == from) return;
        Note n = new Note();
        n.id = newId();
        n.to = to.id;
        n.type = type;
        n.at = System.currentTimeMillis();
        n.detail = detail;
        notes.add(n);
        push(to, type, detail, from.id);
    }

    private void push(User to, String type, Map<String, Object> detail, String fromId) {
        if (!to.notification) return;
        Map<String, String> data = new HashMap<>();
        data.put("notificationType", type);
        for (String[] k : new String[][]{{"name", "name"}, {"message", "message"}, {"image", "userImage"}, {"_id", "_id"},
                {"id", "userId"}, {"postId", "postId"}}) if (detail.get(k[0]) != null) data.put(k[1], String.valueOf(detail.get(k[0])));
        data.putIfAbsent("userId", fromId);
        chat.push(to.qbId, data);
    }

    private User me(String token) {
        User u = userOf(token);
        if (u == null) throw new Fail(401, token == null || token.isEmpty() ? "Please log in" : "Your session has ended; please log in again");
        return u;
    }

    private synchronized User userOf(String token) {
        return token == null ? null : users.get(tokens.get(token));
    }

    private User userOf(SocketIOClient c) {
        return userOf(c.getHandshakeData().getSingleUrlParam("x-auth-token"));
    }

    private User user(String id) {
        User u = id == null ? null : users.get(id);
        if (u == null) throw new Fail(404, "No such user");
        return u;
    }

    private User byEmailOrPhone(String s) {
        for (User u : users.values()) if (u.email.equalsIgnoreCase(s.trim()) || samePhone(u.phone, s)) return u;
        return null;
    }

    private static boolean samePhone(String a, String b) {
        String x = digits(a), y = digits(b);
        return Math.min(x.length(), y.length()) >= 6 && (x.endsWith(y) || y.endsWith(x));
    }

    private static String digits(String s) { return s == null ? "" : s.replaceAll("\\D", ""); }

    private String newToken(User u) {
        String t = UUID.randomUUID().toString();
        tokens.put(t, u.id);
        return t;
    }

    private String code() { return String.valueOf(1000 + random.nextInt(9000)); }

    private synchronized String newId() { return String.format("%024x", ++seq); }

    private Object uploadUrl(String folder) {
        String key = folder + "/" + newId(), signature = UUID.randomUUID().toString().replace("-", "");
        uploads.put(key, signature);
        String url = root() + "files/" + key;
        return m("preSignedUrl", url + "?signature=" + signature, "key", key, "url", url);
    }

    private static Set<String> set(Map<String, Set<String>> map, String id) {
        return map.computeIfAbsent(id, k -> new LinkedHashSet<>());
    }

    private List<Object> briefs(List<User> list) {
        List<Object> out = new ArrayList<>();
        for (User u : list) out.add(m("_id", u.id, "name", u.name, "userImage", u.image));
        return out;
    }

    private static Map<String, Object> friend(User u) {
        return m("_id", u.id, "name", u.name, "email", u.email, "phoneNumber", u.phone, "userImage", u.image,
                "qbId", String.valueOf(u.qbId), "qbLogin", u.qbLogin);
    }

    private static Map<String, Object> member(User u, boolean admin) {
        return m("_id", u.id, "name", u.name, "qbId", String.valueOf(u.qbId), "email", u.email, "userImage", u.image, "isAdmin", admin);
    }

    private static <T> List<T> page(List<T> list, int page, int limit) {
        limit = Math.max(limit, 1);
        int from = Math.min(list.size(), (Math.max(page, 1) - 1) * limit);
        return new ArrayList<>(list.subList(from, Math.min(list.size(), from + limit)));
    }

    private static Map<String, Object> pagination(int total, int limit, int page) {
        limit = Math.max(limit, 1);
        return m("total", total, "limit", limit, "page", Math.max(page, 1), "pages", (total + limit - 1) / limit);
    }

    private static LocalDate date(String s, DateTimeFormatter f, LocalDate otherwise) {
        try {
            return s == null || s.isEmpty() ? otherwise : LocalDate.parse(s, f);
        } catch (DateTimeParseException e) {
            throw new Fail(400, "Not a date: " + s);
        }
    }

    private static String iso(long time) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(time));
    }

    /** "now", "5 m", "3 h", "2 d", "1 w": the age buckets the app shows elsewhere. */
    private static String ago(long time) {
        long m = (System.currentTimeMillis() - time) / 60000;
        return m < 1 ? "now" : m < 60 ? m + " m" : m < 1440 ? m / 60 + " h" : m < 10080 ? m / 1440 + " d" : m / 10080 + " w";
    }

    private static int num(String s) {
        try {
            return s == null ? 1 : Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            throw new Fail(400, "Not a number: " + s);
        }
    }

    private static String s(JsonObject b, String key) {
        JsonElement e = b.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private static boolean bool(JsonObject b, String key) { return s(b, key).equals("true"); }

    private static JsonArray array(JsonObject b, String key) {
        JsonElement e = b.get(key);
        return e != null && e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
    }

    private static LinkedHashMap<String, Object> m(Object... kv) {
        LinkedHashMap<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) map.put((String) kv[i], kv[i + 1] == null ? "" : kv[i + 1]);
        return map;
    }

    /** The parts of a multipart/form-data body: name -> {content type, bytes}. */
    private static Map<String, Object[]> multipart(byte[] body, String type) {
        Map<String, Object[]> parts = new HashMap<>();
        if (type == null || !type.contains("boundary=")) return parts;
        String boundary = type.substring(type.indexOf("boundary=") + 9).replace("\"", "");
        for (String part : new String(body, ISO_8859_1).split("--" + boundary)) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0) continue;
            String head = part.substring(0, split), content = part.substring(split + 4);
            if (content.endsWith("\r\n")) content = content.substring(0, content.length() - 2);
            String name = null, contentType = "text/plain";
            for (String line : head.split("\r\n")) {
                if (line.toLowerCase().startsWith("content-disposition") && line.contains("name=\""))
                    name = line.substring(line.indexOf("name=\"") + 6, line.indexOf('"', line.indexOf("name=\"") + 6));
                if (line.toLowerCase().startsWith("content-type:")) contentType = line.substring(13).trim();
            }
            if (name != null) parts.put(name, new Object[]{contentType, content.getBytes(ISO_8859_1)});
        }
        return parts;
    }

    /** Reads the ads data file; pictures and videos it names are served from files/ads/. */
    private void loadAds() throws IOException {
        try (InputStream in = Server.class.getResourceAsStream("ads/ads.json")) {
            for (JsonElement e : new JsonParser().parse(new InputStreamReader(in, UTF_8)).getAsJsonArray()) {
                JsonObject ad = e.getAsJsonObject();
                Map<String, Object> map = m("_id", newId(), "name", s(ad, "name"), "type", s(ad, "type"), "duration", s(ad, "duration"),
                        "content", s(ad, "content"), "active", true, "sort", String.valueOf(ads.size() + 1));
                if (ad.has("file")) {
                    try (InputStream file = Server.class.getResourceAsStream("ads/" + s(ad, "file"))) {
                        files.put("ads/" + s(ad, "file"), read(file));
                    }
                    fileTypes.put("ads/" + s(ad, "file"), s(ad, "contentType"));
                    map.put("content", root() + "files/ads/" + s(ad, "file"));
                }
                ads.add(map);
            }
        }
    }
}
