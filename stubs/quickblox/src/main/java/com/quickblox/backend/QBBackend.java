// Stands in for the QuickBlox service itself: users, sessions, chat, content, pushes, privacy lists, calls and geodata, in memory in this JVM.
package com.quickblox.backend;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.quickblox.auth.session.QBSession;
import com.quickblox.auth.session.QBSessionManager;
import com.quickblox.auth.session.QBSettings;
import com.quickblox.chat.model.QBChatDialog;
import com.quickblox.chat.model.QBChatMessage;
import com.quickblox.chat.model.QBDialogType;
import com.quickblox.chat.model.QBPrivacyList;
import com.quickblox.chat.model.QBPrivacyListItem;
import com.quickblox.chat.request.QBDialogRequestBuilder;
import com.quickblox.chat.request.QBMessageGetBuilder;
import com.quickblox.content.model.QBFile;
import com.quickblox.core.RestMethod;
import com.quickblox.core.exception.QBResponseException;
import com.quickblox.core.request.QBPagedRequestBuilder;
import com.quickblox.core.request.QBRequestGetBuilder;
import com.quickblox.messages.model.QBEvent;
import com.quickblox.messages.model.QBSubscription;
import com.quickblox.messages.services.fcm.QBFcmPushListenerService;
import com.quickblox.users.model.QBUser;
import com.quickblox.videochat.webrtc.QBRTCSession;
import com.quickblox.videochat.webrtc.QBRTCTypes;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.URI;
import java.net.URLConnection;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The in-memory QuickBlox service. The SDK classes call it as their server; tests call it to act as
 * other people: {@link #signUp(String, String, String, String, String)} makes an account (as the app's
 * server does for its users) and {@link #logIn(String, String)} gives a {@link Client} that chats,
 * pushes and calls as that user. {@link #reset()} empties it.
 */
public final class QBBackend {
    public static final String CALL_NEW = "new";
    public static final String CALL_ACCEPT = "accept";
    public static final String CALL_REJECT = "reject";
    public static final String CALL_HANG_UP = "hangup";
    public static final String CALL_NOT_ANSWERED = "notanswered";
    public static final String CALL_CLOSED = "closed";
    /** How long a call rings before its unanswered opponents count as not answering. */
    public static final long ANSWER_TIME_MS = 60_000;

    /** A logged-in chat connection, given the messages sent to its user. */
    public interface Connection {
        void onMessage(String dialogId, QBChatMessage message, Integer senderId);

        void onSystemMessage(QBChatMessage message);
    }

    /** The device's call handler. */
    public interface CallSink {
        void onCallEvent(String event, QBRTCSession session, Integer userId, Map<String, String> userInfo);
    }

    private static final QBBackend INSTANCE = new QBBackend();

    public static QBBackend get() {
        return INSTANCE;
    }

    /** Runs on the main thread (at once where there is no Android main looper). */
    public static void post(Runnable r) {
        Looper main = null;
        try {
            main = Looper.getMainLooper();
        } catch (Throwable ignored) {
        }
        // With no Android main looper the runnable runs at once on the calling thread, inside any
        // backend lock the caller holds, so callbacks arrive before the calling method returns; a
        // real Handler post never runs the runnable inline.
        if (main == null) r.run();
        else new Handler(main).post(r);
    }

    private static void postDelayed(Runnable r, long millis) {
        Looper main = null;
        try {
            main = Looper.getMainLooper();
        } catch (Throwable ignored) {
        }
        // Off Android, with no main looper, the delayed runnable is silently dropped, so a call
        // nobody answers never gets its not-answered and closed events here, whereas a real call
        // is ended by its answer timeout.
        if (main != null) new Handler(main).postDelayed(r, millis);
    }

    @SuppressWarnings("unchecked")
    public static <T extends Serializable> T copy(T o) {
        if (o == null) return null;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
                out.writeObject(o);
            }
            try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
                return (T) in.readObject();
            }
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static final class Dialog {
        String id;
        QBDialogType type;
        String name;
        String photo;
        int owner;
        List<Integer> occupants = new ArrayList<>();
        Set<Integer> hiddenFor = new HashSet<>();
        Map<Integer, Integer> unread = new HashMap<>();
        String lastMessage;
        long lastSent;
        Integer lastUser;
        long created;
    }

    private static final class Privacy {
        Map<String, QBPrivacyList> lists = new LinkedHashMap<>();
        String active;
        String byDefault;
    }

    private Context context;
    private final List<Runnable> resetHooks = new CopyOnWriteArrayList<>();
    private long lastId;
    private int userSeq, fileSeq, subscriptionSeq, eventSeq;
    private final Map<Integer, QBUser> users = new LinkedHashMap<>();
    private Integer sessionUserId;
    private Connection device;
    private Integer deviceUserId;
    private final Map<Integer, Client> clients = new HashMap<>();
    private final Map<String, Dialog> dialogs = new LinkedHashMap<>();
    private final List<QBChatMessage> history = new ArrayList<>();
    private final Map<Integer, Privacy> privacy = new HashMap<>();
    private final Map<String, File> files = new HashMap<>();
    private final Map<QBSubscription, Integer> subscriptions = new LinkedHashMap<>();
    private final Map<String, Set<Integer>> callsEnded = new HashMap<>();
    private CallSink callSink;
    private final Geodata geodata = new Geodata();

    private QBBackend() {
    }

    public synchronized Context getContext() {
        return context;
    }

    public synchronized void setContext(Context context) {
        this.context = context;
    }

    /** Empties the service and the SDK's singletons, as on a fresh install with a fresh account base. */
    public void reset() {
        synchronized (this) {
            users.clear();
            sessionUserId = null;
            device = null;
            deviceUserId = null;
            clients.clear();
            dialogs.clear();
            history.clear();
            privacy.clear();
            files.clear();
            subscriptions.clear();
            callsEnded.clear();
            geodata.clear();
            userSeq = fileSeq = subscriptionSeq = eventSeq = 0;
        }
        for (Runnable r : resetHooks) r.run();
    }

    public void onReset(Runnable hook) {
        resetHooks.add(hook);
    }

    public synchronized String newId() {
        return String.format("%08x%016x", (int) (System.currentTimeMillis() / 1000), ++lastId);
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    // Users and sessions

    /** Makes an account; login unique, password of 8 characters or more. */
    public synchronized QBUser signUp(QBUser user) throws QBResponseException {
        if (user.getLogin() == null || user.getLogin().isEmpty()) throw new QBResponseException(422, "login can't be blank");
        if (user.getPassword() == null || user.getPassword().length() < 8) {
            throw new QBResponseException(422, "password is too short (minimum is 8 characters)");
        }
        if (findBy(u -> user.getLogin().equals(u.getLogin())) != null) {
            throw new QBResponseException(422, "login has already been taken");
        }
        QBUser stored = copy(user);
        stored.setId(++userSeq);
        users.put(stored.getId(), stored);
        return publicCopy(stored);
    }

    public QBUser signUp(String login, String password, String fullName, String externalId, String customData)
            throws QBResponseException {
        QBUser user = new QBUser(login, password);
        user.setFullName(fullName);
        user.setExternalId(externalId);
        user.setCustomData(customData);
        return signUp(user);
    }

    /** Another person logged into chat on their own device; see {@link Client}. */
    public synchronized Client logIn(String login, String password) throws QBResponseException {
        QBUser stored = authenticate(new QBUser(login, password));
        Client client = new Client(this, publicCopy(stored));
        clients.put(stored.getId(), client);
        return client;
    }

    synchronized void logOut(Client client) {
        clients.remove(client.user.getId(), client);
    }

    public synchronized QBSession createSession(QBUser user) throws QBResponseException {
        QBUser stored = user == null || (user.getId() == null && user.getLogin() == null) ? null : authenticate(user);
        sessionUserId = stored == null ? null : stored.getId();
        QBSession session = new QBSession(UUID.randomUUID().toString().replace("-", ""), sessionUserId,
                QBSettings.getInstance().getApplicationId());
        QBSessionManager.getInstance().sessionCreated(session, stored == null ? null : stored.getLogin());
        return session;
    }

    public synchronized QBUser signIn(QBUser user) throws QBResponseException {
        createSession(user);
        return publicCopy(users.get(sessionUserId));
    }

    public synchronized void deleteSession() {
        sessionUserId = null;
        QBSessionManager.getInstance().sessionDeleted();
    }

    /** The session's user, which REST calls act as. */
    public synchronized int sessionUser() throws QBResponseException {
        if (sessionUserId == null) throw new QBResponseException(401, "Required session does not exist");
        return sessionUserId;
    }

    public synchronized QBUser getUser(int id) throws QBResponseException {
        return found(users.get(id));
    }

    public synchronized QBUser getUserByLogin(String login) throws QBResponseException {
        return found(findBy(u -> u.getLogin().equals(login)));
    }

    public synchronized QBUser getUserByExternalId(String externalId) throws QBResponseException {
        return found(findBy(u -> externalId != null && externalId.equals(u.getExternalId())));
    }

    public synchronized ArrayList<QBUser> getUsersByIds(Collection<Integer> ids, QBPagedRequestBuilder page) {
        ArrayList<QBUser> all = new ArrayList<>();
        for (Integer id : new LinkedHashSet<>(ids)) if (users.containsKey(id)) all.add(publicCopy(users.get(id)));
        int perPage = page == null ? all.size() : page.getPerPage();
        int from = page == null ? 0 : Math.min(all.size(), (page.getPage() - 1) * perPage);
        return new ArrayList<>(all.subList(from, Math.min(all.size(), from + perPage)));
    }

    /** Updates the session user's own account with the fields set in the given user. */
    public synchronized QBUser updateUser(QBUser user) throws QBResponseException {
        int me = sessionUser();
        if (user.getId() != null && user.getId() != me) throw new QBResponseException(403, "You don't have appropriate permissions");
        QBUser stored = users.get(me);
        if (user.getLogin() != null && !user.getLogin().equals(stored.getLogin())) {
            if (findBy(u -> user.getLogin().equals(u.getLogin())) != null) {
                throw new QBResponseException(422, "login has already been taken");
            }
            stored.setLogin(user.getLogin());
        }
        if (user.getPassword() != null) stored.setPassword(user.getPassword());
        if (user.getFullName() != null) stored.setFullName(user.getFullName());
        if (user.getEmail() != null) stored.setEmail(user.getEmail());
        if (user.getPhone() != null) stored.setPhone(user.getPhone());
        if (user.getExternalId() != null) stored.setExternalId(user.getExternalId());
        if (user.getCustomData() != null) stored.setCustomData(user.getCustomData());
        return publicCopy(stored);
    }

    private interface UserTest {
        boolean matches(QBUser u);
    }

    private QBUser findBy(UserTest test) {
        for (QBUser u : users.values()) if (test.matches(u)) return u;
        return null;
    }

    private QBUser found(QBUser stored) throws QBResponseException {
        if (stored == null) throw new QBResponseException(404, "Entity you are looking for was not found");
        return publicCopy(stored);
    }

    private QBUser authenticate(QBUser user) throws QBResponseException {
        QBUser stored = user.getId() != null ? users.get(user.getId()) : findBy(u -> u.getLogin().equals(user.getLogin()));
        if (stored == null || user.getPassword() == null || !user.getPassword().equals(stored.getPassword())) {
            throw new QBResponseException(401, "Unauthorized");
        }
        return stored;
    }

    private static QBUser publicCopy(QBUser stored) {
        QBUser copy = copy(stored);
        copy.setPassword(null);
        return copy;
    }

    // Chat

    /** The device's chat login (QBChatService); the REST session becomes the user's too. */
    public synchronized QBUser chatLogin(QBUser user, Connection connection) throws QBResponseException {
        QBUser stored = user.getPassword() == null && sessionUserId != null && sessionUserId.equals(user.getId())
                ? users.get(sessionUserId) : authenticate(user);
        device = connection;
        deviceUserId = stored.getId();
        sessionUserId = stored.getId();
        return publicCopy(stored);
    }

    public synchronized void chatLogout(Connection connection) {
        if (device == connection) {
            device = null;
            deviceUserId = null;
        }
    }

    private Connection connectionOf(int userId) {
        if (deviceUserId != null && deviceUserId == userId) return device;
        return clients.get(userId);
    }

    private Dialog dialogFor(int user, String dialogId) throws QBResponseException {
        Dialog d = dialogId == null ? null : dialogs.get(dialogId);
        if (d == null) throw new QBResponseException(404, "Dialog not found");
        if (!d.occupants.contains(user)) throw new QBResponseException(403, "You are not an occupant of this dialog");
        return d;
    }

    private QBChatDialog view(Dialog d, int viewer) {
        QBChatDialog v = new QBChatDialog(d.id);
        v.setType(d.type);
        v.setUserId(d.owner);
        v.setOccupantsIds(d.occupants);
        v.setPhoto(d.photo);
        v.setName(d.name);
        v.setLastMessage(d.lastMessage);
        v.setLastMessageDateSent(d.lastSent);
        v.setLastMessageUserId(d.lastUser);
        v.setUnreadMessageCount(d.unread.getOrDefault(viewer, 0));
        if (d.type == QBDialogType.PRIVATE) {
            for (Integer o : d.occupants) {
                if (o == viewer) continue;
                v.setRecipientId(o);
                QBUser other = users.get(o);
                if (other != null) v.setName(other.getFullName() != null ? other.getFullName() : other.getLogin());
            }
        }
        return v;
    }

    public synchronized QBChatDialog getDialog(int user, String dialogId) throws QBResponseException {
        return view(dialogFor(user, dialogId), user);
    }

    /** The user's dialogs, most recently active first; the bundle (if any) gets "total_entries". */
    public synchronized ArrayList<QBChatDialog> getDialogs(int user, QBDialogType type, QBRequestGetBuilder page,
                                                           android.os.Bundle bundle) {
        List<Dialog> found = new ArrayList<>();
        for (Dialog d : dialogs.values()) {
            if (d.occupants.contains(user) && !d.hiddenFor.contains(user) && (type == null || d.type == type)) found.add(d);
        }
        Collections.reverse(found);
        found.sort(Comparator.comparingLong((Dialog d) -> Math.max(d.lastSent, d.created)).reversed());
        if (bundle != null) bundle.putInt("total_entries", found.size());
        int skip = page == null ? 0 : Math.min(page.getSkip(), found.size());
        int limit = page == null ? found.size() : page.getLimit();
        ArrayList<QBChatDialog> result = new ArrayList<>();
        for (Dialog d : found.subList(skip, Math.min(found.size(), skip + limit))) result.add(view(d, user));
        return result;
    }

    public synchronized QBChatDialog createDialog(int user, QBChatDialog request) throws QBResponseException {
        Set<Integer> occupants = new LinkedHashSet<>();
        occupants.add(user);
        occupants.addAll(request.getOccupants());
        QBDialogType type = request.getType() != null ? request.getType()
                : occupants.size() == 2 ? QBDialogType.PRIVATE : QBDialogType.GROUP;
        if (type == QBDialogType.PRIVATE) {
            if (occupants.size() != 2) throw new QBResponseException(422, "A private dialog has two occupants");
            for (Dialog d : dialogs.values()) {
                if (d.type == QBDialogType.PRIVATE && new HashSet<>(d.occupants).equals(occupants)) {
                    d.hiddenFor.remove(user);
                    return view(d, user);
                }
            }
        }
        Dialog d = new Dialog();
        d.id = newId();
        d.type = type;
        d.name = request.getName();
        d.photo = request.getPhoto();
        d.owner = user;
        d.occupants.addAll(occupants);
        d.created = now();
        dialogs.put(d.id, d);
        return view(d, user);
    }

    /** Renames, re-pictures and adds or removes occupants of a group dialog. */
    public synchronized QBChatDialog updateDialog(int user, QBChatDialog dialog, QBDialogRequestBuilder changes)
            throws QBResponseException {
        Dialog d = dialogFor(user, dialog.getDialogId());
        if (d.type == QBDialogType.PRIVATE) throw new QBResponseException(403, "A private dialog cannot be updated");
        if (dialog.getName() != null) d.name = dialog.getName();
        if (dialog.getPhoto() != null) d.photo = dialog.getPhoto();
        if (changes != null) {
            for (Object id : changes.getPushed("occupants_ids")) {
                int occupant = Integer.parseInt(id.toString());
                if (!d.occupants.contains(occupant)) d.occupants.add(occupant);
            }
            for (Object id : changes.getPulled("occupants_ids")) d.occupants.remove((Integer) Integer.parseInt(id.toString()));
        }
        return view(d, user);
    }

    /**
     * Deletes dialogs for the user: a private one is hidden from them until its next message, the user
     * leaves a group one; the owner's forced delete removes it with its history. Answers the ids deleted.
     */
    public synchronized ArrayList<String> deleteDialogs(int user, Collection<String> dialogIds, boolean force) {
        ArrayList<String> deleted = new ArrayList<>();
        for (String id : dialogIds) {
            Dialog d = dialogs.get(id);
            if (d == null || !d.occupants.contains(user)) continue;
            if (force && d.owner == user) {
                dialogs.remove(id);
                history.removeIf(m -> id.equals(m.getDialogId()));
            } else if (d.type == QBDialogType.PRIVATE) {
                d.hiddenFor.add(user);
            } else {
                d.occupants.remove((Integer) user);
            }
            deleted.add(id);
        }
        return deleted;
    }

    /** The dialog's saved messages, newest first unless sorted ascending; reading marks them read. */
    public synchronized ArrayList<QBChatMessage> getHistory(int user, String dialogId, QBRequestGetBuilder page)
            throws QBResponseException {
        Dialog d = dialogFor(user, dialogId);
        List<QBChatMessage> found = new ArrayList<>();
        for (QBChatMessage m : history) if (dialogId.equals(m.getDialogId())) found.add(m);
        boolean ascending = page.getSortField() != null && page.isSortAsc();
        if (!ascending) Collections.reverse(found);
        Comparator<QBChatMessage> byDate = Comparator.comparingLong(QBChatMessage::getDateSent);
        found.sort(ascending ? byDate : byDate.reversed());
        int skip = Math.min(page.getSkip(), found.size());
        ArrayList<QBChatMessage> result = new ArrayList<>();
        for (QBChatMessage m : found.subList(skip, Math.min(found.size(), skip + page.getLimit()))) result.add(copy(m));
        if (!(page instanceof QBMessageGetBuilder) || ((QBMessageGetBuilder) page).isMarkAsRead()) d.unread.put(user, 0);
        return result;
    }

    /**
     * Sends a message to a dialog. Saved ones ("save_to_history" = "1") go to its history. It reaches the
     * logged-in occupants but not users who block the sender; a private one is not echoed to its sender.
     */
    public synchronized void sendMessage(int sender, String dialogId, QBChatMessage message) throws QBResponseException {
        Dialog d = dialogFor(sender, dialogId);
        message.setId(newId());
        message.setDialogId(dialogId);
        message.setSenderId(sender);
        if (message.getDateSent() == 0) message.setDateSent(now());
        Integer recipient = null;
        if (d.type == QBDialogType.PRIVATE) {
            for (Integer o : d.occupants) if (o != sender) recipient = o;
            message.setRecipientId(recipient);
        }
        boolean blocked = recipient != null && blocked(sender, recipient);
        if (message.isSaveToHistory() && !blocked) {
            history.add(copy(message));
            d.lastMessage = message.getBody();
            d.lastSent = message.getDateSent();
            d.lastUser = sender;
            d.hiddenFor.clear();
            for (Integer o : d.occupants) if (o != sender) d.unread.merge(o, 1, Integer::sum);
        }
        for (Integer o : d.occupants) {
            if ((d.type == QBDialogType.PRIVATE && o == sender) || blocked(sender, o)) continue;
            Connection c = connectionOf(o);
            if (c != null) c.onMessage(dialogId, copy(message), sender);
        }
    }

    /** Sends a system message to its recipientId, unless that user blocks the sender. */
    public synchronized void sendSystemMessage(int sender, QBChatMessage message) throws QBResponseException {
        Integer recipient = message.getRecipientId();
        if (recipient == null) throw new QBResponseException(422, "recipient_id can't be blank");
        message.setId(newId());
        message.setSenderId(sender);
        if (message.getDateSent() == 0) message.setDateSent(now());
        if (blocked(sender, recipient)) return;
        Connection c = connectionOf(recipient);
        if (c != null) c.onSystemMessage(copy(message));
    }

    // Privacy lists

    private Privacy privacyOf(int user) {
        return privacy.computeIfAbsent(user, k -> new Privacy());
    }

    /** Whether the recipient's list in force denies the sender, or the sender's denies the recipient mutually. */
    private boolean blocked(int sender, int recipient) {
        return denies(recipient, sender, false) || denies(sender, recipient, true);
    }

    private boolean denies(int owner, int other, boolean mutualOnly) {
        Privacy p = privacy.get(owner);
        if (p == null) return false;
        QBPrivacyList list = p.lists.get(p.active != null ? p.active : p.byDefault != null ? p.byDefault : "");
        if (list == null || list.getItems() == null) return false;
        for (QBPrivacyListItem item : list.getItems()) {
            if (item.getType() == QBPrivacyListItem.Type.USER_ID && String.valueOf(other).equals(item.getValueForType())) {
                return !item.isAllow() && (!mutualOnly || item.isMutualBlock());
            }
        }
        return false;
    }

    private QBPrivacyList flagged(Privacy p, QBPrivacyList list) {
        QBPrivacyList copy = copy(list);
        copy.setActiveList(list.getName().equals(p.active));
        copy.setDefaultList(list.getName().equals(p.byDefault));
        return copy;
    }

    public synchronized List<QBPrivacyList> getPrivacyLists(int user) {
        Privacy p = privacyOf(user);
        List<QBPrivacyList> result = new ArrayList<>();
        for (QBPrivacyList list : p.lists.values()) result.add(flagged(p, list));
        return result;
    }

    public synchronized QBPrivacyList getPrivacyList(int user, String name) {
        Privacy p = privacyOf(user);
        QBPrivacyList list = p.lists.get(name);
        return list == null ? null : flagged(p, list);
    }

    public synchronized void setPrivacyList(int user, QBPrivacyList list) {
        Privacy p = privacyOf(user);
        QBPrivacyList stored = copy(list);
        stored.setItems(new ArrayList<>(list.getItems()));
        p.lists.put(list.getName(), stored);
        if (list.isActiveList()) p.active = list.getName();
        if (list.isDefaultList()) p.byDefault = list.getName();
    }

    public synchronized boolean deletePrivacyList(int user, String name) {
        Privacy p = privacyOf(user);
        if (p.lists.remove(name) == null) return false;
        if (name.equals(p.active)) p.active = null;
        if (name.equals(p.byDefault)) p.byDefault = null;
        return true;
    }

    /** Makes the named list the active (or default) one; null declines it. False when there is no such list. */
    public synchronized boolean choosePrivacyList(int user, String name, boolean active) {
        Privacy p = privacyOf(user);
        if (name != null && !p.lists.containsKey(name)) return false;
        if (active) p.active = name;
        else p.byDefault = name;
        return true;
    }

    // Content

    /** Keeps a copy of the file under a new uid; its URL is a file:// URL of that copy. */
    public synchronized QBFile upload(int user, File file, boolean isPublic) throws QBResponseException {
        byte[] bytes;
        String uid = UUID.randomUUID().toString().replace("-", "");
        File stored = new File(new File(contentDir(), uid), file.getName());
        try {
            bytes = Files.readAllBytes(file.toPath());
            Files.createDirectories(stored.getParentFile().toPath());
            Files.write(stored.toPath(), bytes);
        } catch (IOException e) {
            throw new QBResponseException(422, "Cannot upload " + file + ": " + e.getMessage());
        }
        files.put(uid, stored);
        return new QBFile(++fileSeq, uid, file.getName(), URLConnection.guessContentTypeFromName(file.getName()),
                bytes.length, isPublic);
    }

    public synchronized String contentUrl(String uid) {
        File stored = files.get(uid);
        return "file://" + (stored != null ? stored : new File(contentDir(), String.valueOf(uid))).getAbsolutePath();
    }

    private File contentDir() {
        return new File(context != null ? context.getCacheDir() : new File(System.getProperty("java.io.tmpdir")), "qb-content");
    }

    // Pushes

    /** Subscribes a device to the user's pushes (replacing that device's earlier subscription). */
    public synchronized ArrayList<QBSubscription> subscribe(int user, QBSubscription subscription) {
        subscriptions.entrySet().removeIf(e -> e.getValue() == user
                && String.valueOf(e.getKey().getDeviceUdid()).equals(String.valueOf(subscription.getDeviceUdid())));
        QBSubscription stored = copy(subscription);
        stored.setId(++subscriptionSeq);
        subscriptions.put(stored, user);
        return new ArrayList<>(Collections.singletonList(copy(stored)));
    }

    public synchronized ArrayList<QBSubscription> getSubscriptions(int user) {
        ArrayList<QBSubscription> result = new ArrayList<>();
        for (Map.Entry<QBSubscription, Integer> e : subscriptions.entrySet()) if (e.getValue() == user) result.add(copy(e.getKey()));
        return result;
    }

    public synchronized void unsubscribe(int user, int subscriptionId) throws QBResponseException {
        if (!subscriptions.entrySet().removeIf(e -> e.getValue() == user && e.getKey().getId() == subscriptionId)) {
            throw new QBResponseException(404, "Entity you are looking for was not found");
        }
    }

    /**
     * Sends the event's push to its users. Its data are the message's keys when the message is a JSON
     * object, else {"message": message}. The device's user, when subscribed, gets it in the app's push service.
     */
    public synchronized QBEvent createEvent(int sender, QBEvent event) throws QBResponseException {
        if (event.getUserIds() == null || event.getUserIds().isEmpty()) throw new QBResponseException(422, "user_ids can't be blank");
        QBEvent stored = copy(event);
        stored.setId(++eventSeq);
        Map<String, String> data = pushData(event.getMessage());
        for (Integer user : event.getUserIds()) {
            Client client = clients.get(user);
            if (client != null) client.pushes.add(new LinkedHashMap<>(data));
            if (user.equals(sessionUserId) && context != null && subscriptions.containsValue(user)) {
                Context app = context;
                post(() -> QBFcmPushListenerService.deliver(app, data));
            }
        }
        return copy(stored);
    }

    private static Map<String, String> pushData(String message) {
        Map<String, String> data = new LinkedHashMap<>();
        try {
            JsonElement json = new JsonParser().parse(message);
            if (json.isJsonObject()) {
                for (Map.Entry<String, JsonElement> e : ((JsonObject) json).entrySet()) {
                    JsonElement v = e.getValue();
                    data.put(e.getKey(), v.isJsonPrimitive() ? v.getAsString() : v.isJsonNull() ? null : v.toString());
                }
                return data;
            }
        } catch (RuntimeException ignored) {
        }
        data.put("message", message);
        return data;
    }

    // Calls

    public synchronized void setCallSink(CallSink sink) {
        callSink = sink;
    }

    /** Rings the session's opponents. */
    public synchronized void startCall(QBRTCSession session) {
        if (session.getCallerID() == null) throw new IllegalStateException("Chat is not logged in");
        callsEnded.put(session.getSessionID(), new HashSet<>());
        session.setState(QBRTCTypes.QBRTCSessionState.QB_RTC_SESSION_PENDING);
        for (Integer o : session.getOpponents()) callEvent(o, CALL_NEW, session, session.getCallerID(), session.getUserInfo());
        postDelayed(() -> unanswered(session), ANSWER_TIME_MS);
    }

    /** A call nobody accepted in time: the caller hears who did not answer, then it closes. */
    private synchronized void unanswered(QBRTCSession session) {
        Set<Integer> ended = callsEnded.get(session.getSessionID());
        if (ended == null || session.getState() != QBRTCTypes.QBRTCSessionState.QB_RTC_SESSION_PENDING) return;
        for (Integer o : session.getOpponents()) {
            if (ended.add(o)) callEvent(session.getCallerID(), CALL_NOT_ANSWERED, session, o, null);
        }
        close(session, session.getCallerID());
    }

    /**
     * One participant accepts, rejects or hangs up; the others are told. The call closes when the caller
     * leaves or every opponent has rejected or hung up.
     */
    public synchronized void answerCall(QBRTCSession session, int user, String event, Map<String, String> info) {
        Set<Integer> ended = callsEnded.get(session.getSessionID());
        if (ended == null) return;
        List<Integer> everyone = new ArrayList<>(session.getOpponents());
        everyone.add(0, session.getCallerID());
        for (Integer p : everyone) if (p != user) callEvent(p, event, session, user, info);
        if (CALL_ACCEPT.equals(event)) {
            session.setState(QBRTCTypes.QBRTCSessionState.QB_RTC_SESSION_CONNECTED);
            return;
        }
        ended.add(user);
        if (user == session.getCallerID() || ended.containsAll(session.getOpponents())) close(session, user);
    }

    private void close(QBRTCSession session, int by) {
        callsEnded.remove(session.getSessionID());
        session.setState(QBRTCTypes.QBRTCSessionState.QB_RTC_SESSION_CLOSED);
        callEvent(session.getCallerID(), CALL_CLOSED, session, by, null);
        for (Integer o : session.getOpponents()) callEvent(o, CALL_CLOSED, session, by, null);
    }

    private void callEvent(int to, String event, QBRTCSession session, Integer from, Map<String, String> info) {
        if (deviceUserId != null && deviceUserId == to && callSink != null) callSink.onCallEvent(event, session, from, info);
        Client client = clients.get(to);
        if (client != null) client.onCall(event, session, from);
    }

    // Geodata, the REST API under com.quickblox.location

    /** Answers a REST request to the geodata API with its JSON body, as the session's user. */
    public synchronized String rest(RestMethod method, String url, Map<String, Object> params) throws QBResponseException {
        String path = URI.create(url).getPath().replaceFirst("^/", "").replaceFirst("\\.json$", "");
        String[] parts = path.split("/");
        if (!"geodata".equals(parts[0])) throw new QBResponseException(404, "No route matches " + path);
        return geodata.handle(method, parts, params, sessionUser());
    }
}
