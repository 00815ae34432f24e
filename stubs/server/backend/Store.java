// Stand-in for the app's backend: the data it keeps (users, settings, points, friends/blocks, messages,
// uploads, purchases, device tokens) and the rules that decide each answer. One lock guards everything.
package backend;

import java.io.InputStream;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import net.arnx.jsonic.JSON;

final class Store {

    static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm:ss");
    private static final SecureRandom RANDOM = new SecureRandom();

    static final class User {
        int id, sex, points, certifyAge, voice, video, uploadAuth, sentTotal;
        String q, name, appName, usertype, comment, profileData;
        String lastModify, deviceToken = "", voiceToken, lastAccess = "", gcmInfo = "";
        List<Integer> formerIds = new ArrayList<>();
        Map<String, Object> settings = new LinkedHashMap<>();
        Map<String, Object> notify = new LinkedHashMap<>();
        Set<Integer> friends = new LinkedHashSet<>(), blocks = new LinkedHashSet<>();
        Set<Integer> pendingDeletes = new LinkedHashSet<>();   // deleted by the partner, not yet confirmed by this user

        int setting(String key) { Object v = settings.get(key); return v instanceof Number ? ((Number) v).intValue() : 0; }
        boolean operator() { return "operator".equals(usertype); }
        /** A paid action is free for operators, settle-continue members and KakinMode 0. */
        boolean free() { return operator() || Boolean.TRUE.equals(settings.get("isSettleContinue")) || setting("KakinMode") == 0; }
    }

    static final class Message {
        int id, from, to, albumId, movieId, mode, deviceChatId;
        String body, time;
        boolean delivered, read, deleted;
        Set<Integer> hiddenFor = new LinkedHashSet<>();   // deletechathistory
        boolean party(int user) { return from == user || to == user; }
    }

    static final class Upload {
        int id, owner;
        String kind, ext, time;   // kind: profile | age_certify | album | movie
        byte[] data, thumb;
        boolean open;
    }

    static final class Purchase {
        String orderId, productId, token, time;
        int userId, logId, points;
        boolean autoRenewing;
    }

    final Object lock = new Object();
    Map<String, Object> server;
    Map<String, Object> defaultSettings;
    Map<Integer, User> users;
    Map<Integer, Message> messages;
    Map<Integer, Upload> uploads;
    Map<String, Purchase> purchases;
    Map<String, Object[]> viewThumbs;              // token -> {owner, bytes}
    Map<Integer, Object[]> reviewAlerts;           // id -> {user, rewarded}
    Set<String> paidViews;                         // "viewer:messageId"
    List<Map<String, Object>> reports, logs;
    int nextMessage, nextUpload, nextAlert;

    /** Back to the seed file's data. */
    void reset() {
        Map<String, Object> seed;
        try (InputStream in = Store.class.getResourceAsStream("seed.json")) {
            if (in == null) throw new IllegalStateException("backend/seed.json is not on the class path");
            seed = JSON.decode(in);
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        synchronized (lock) {
            server = map(seed.get("server"));
            defaultSettings = map(seed.get("defaultSettings"));
            users = new LinkedHashMap<>();
            String now = now();
            for (Object o : (List<?>) seed.get("users")) {
                Map<String, Object> s = map(o);
                User u = new User();
                u.id = num(s.get("id"));
                u.q = str(s.get("Q"));
                u.name = str(s.get("name"));
                u.sex = num(s.get("sex"));
                u.appName = str(s.get("appName"));
                u.usertype = str(s.get("usertype"));
                u.points = num(s.get("points"));
                u.certifyAge = num(s.get("certifyAge"));
                u.voice = num(s.get("voice"));
                u.video = num(s.get("video"));
                u.uploadAuth = num(s.get("uploadAuth"));
                u.comment = str(s.get("comment"));
                u.profileData = str(s.get("profileData"));
                if (s.get("formerIds") != null) for (Object f : (List<?>) s.get("formerIds")) u.formerIds.add(num(f));
                u.settings.putAll(defaultSettings);
                u.settings.putAll(map(s.get("settings")));
                u.notify.putAll(map(seed.get("defaultNotify")));
                u.lastModify = now;
                for (String key : Gateway.SETTING_KEYS) {
                    if (!Gateway.COMPUTED.contains(key) && !u.settings.containsKey(key)) {
                        throw new IllegalStateException("seed.json: user " + u.id + " lacks setting " + key);
                    }
                }
                users.put(u.id, u);
            }
            messages = new LinkedHashMap<>();
            uploads = new LinkedHashMap<>();
            purchases = new LinkedHashMap<>();
            viewThumbs = new HashMap<>();
            reviewAlerts = new HashMap<>();
            paidViews = new LinkedHashSet<>();
            reports = new ArrayList<>();
            logs = new ArrayList<>();
            nextMessage = 101;
            nextUpload = 501;
            nextAlert = 1;
        }
    }

    // ---- look-ups ----

    /** The user whose id and Q both match, else null (an unknown Q is refused everywhere). */
    User auth(String id, String q) {
        User u = user(id);
        return u != null && q != null && q.equals(u.q) ? u : null;
    }

    User user(String id) {
        try {
            return id == null ? null : users.get(Integer.parseInt(id.trim()));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    int serverInt(String key) { return num(server.get(key)); }

    String profileUrl(User u, boolean self, int number) {
        List<Upload> list = new ArrayList<>();
        for (Upload up : uploads.values()) {
            if (up.owner == u.id && "profile".equals(up.kind) && (self || up.open)) list.add(up);
        }
        Upload pick = null;
        if (number == 0 && !list.isEmpty()) pick = list.get(list.size() - 1);
        else if (number > 0 && number <= list.size()) pick = list.get(number - 1);
        return pick != null ? fileUrl(pick, false) : Backend.BASE + "/site_img/prof_noimage.png";
    }

    static String fileUrl(Upload up, boolean thumb) {
        return Backend.BASE + "/files/" + up.id + (thumb ? "_t." + ("movie".equals(up.kind) ? "png" : "jpg") : "." + up.ext);
    }

    String thumbUrl(Message m) {
        Upload up = uploads.get(m.albumId > 0 ? m.albumId : m.movieId);
        return up == null ? "" : fileUrl(up, true);
    }

    /** An album or movie the user owns, of the wanted kind. */
    Upload owned(User u, int id, String kind) {
        Upload up = uploads.get(id);
        return up != null && up.owner == u.id && kind.equals(up.kind) ? up : null;
    }

    String voiceToken(User u) {
        if (u.voiceToken == null) u.voiceToken = randomHex(16);
        return u.voiceToken;
    }

    // ---- chat rules ----

    /**
     * Decides a send. Returns "0" and stores the message (in m) when it may go; otherwise the error code the app
     * knows: base+8 charge confirm, base+9 not enough points, 713 length, base+14 count, base+15 same-sex control,
     * 716 random-chat count (base 700 text, 1700 image, 1900 movie); 401 auth, 702 no such recipient,
     * 703 blocked by the recipient, 717 no random partner, base+1 no such album/movie of the sender.
     */
    String send(User from, Message m, boolean forced, int targetSex) {
        int base = m.albumId > 0 ? 1700 : m.movieId > 0 ? 1900 : 700;
        if (m.mode == 1) {
            User partner = randomPartner(from, targetSex);
            if (partner == null) return "717";
            m.to = partner.id;
            int limit = from.setting("RandomChatLimitCount");
            if (limit > 0 && sentToday(from, true) >= limit) return "716";
        }
        User to = users.get(m.to);
        if (to == null || to.id == from.id) return "702";
        if (to.blocks.contains(from.id)) return "703";
        if (m.albumId > 0 && owned(from, m.albumId, "album") == null) return String.valueOf(base + 1);
        if (m.movieId > 0 && owned(from, m.movieId, "movie") == null) return String.valueOf(base + 1);
        if (from.setting("UseSameSexControl") == 1 && from.sex == to.sex && !from.operator()) return String.valueOf(base + 15);
        int maxLength = from.setting("ChatLimitLength");
        if (base == 700 && maxLength > 0 && m.body.codePointCount(0, m.body.length()) > maxLength) return "713";
        int maxCount = from.setting("ChatLimitCount");
        if (maxCount > 0 && sentToday(from, false) >= maxCount) return String.valueOf(base + 14);
        int cost = 0;
        if (!from.free()) {
            if (base == 1700) cost = from.setting("KakinSendChatImagePoint");
            else if (base == 1900) cost = from.setting("KakinSendChatMoviePoint");
            else {
                cost = from.setting(m.mode == 1 ? "KakinRandomPoint" : "KakinPoint");
                String regex = (String) from.settings.get("RegExp_Kakin");
                if (from.setting("KakinType") == 1 && regex != null && !regex.isEmpty()
                        && Pattern.compile(regex).matcher(m.body).find()) {
                    cost += from.setting("KakinStringPoint");
                }
            }
        }
        if (cost > 0) {
            if (from.points < cost) return String.valueOf(base + 9);
            if (!forced) return String.valueOf(base + 8);
            from.points -= cost;
        }
        m.id = nextMessage++;
        m.from = from.id;
        m.time = now();
        messages.put(m.id, m);
        from.sentTotal++;
        return "0";
    }

    /** The earlier copy of a resent message (same sender, recipient, device row and attachment), else null. */
    Message sameSend(int from, int to, int deviceChatId, int albumId, int movieId) {
        if (deviceChatId <= 0) return null;
        for (Message m : messages.values()) {
            if (m.from == from && m.to == to && m.deviceChatId == deviceChatId && m.albumId == albumId && m.movieId == movieId) return m;
        }
        return null;
    }

    /** A review alert id once the user's sends reach their ReviewAlertCount, else "0". */
    String reviewAlert(User u) {
        int after = u.setting("ReviewAlertCount");
        if (after <= 0 || u.sentTotal != after) return "0";
        int id = nextAlert++;
        reviewAlerts.put(id, new Object[]{u.id, Boolean.FALSE});
        return String.valueOf(id);
    }

    private int sentToday(User u, boolean random) {
        String today = now().substring(0, 10);
        int n = 0;
        for (Message m : messages.values()) {
            if (m.from == u.id && m.time.startsWith(today) && (!random || m.mode == 1)) n++;
        }
        return n;
    }

    private User randomPartner(User from, int targetSex) {
        List<User> candidates = new ArrayList<>();
        for (User u : users.values()) {
            if (u.id != from.id && !u.operator() && !"stop".equals(u.usertype) && (targetSex == 0 || u.sex == targetSex)
                    && !u.blocks.contains(from.id) && !from.blocks.contains(u.id)) {
                candidates.add(u);
            }
        }
        return candidates.isEmpty() ? null : candidates.get(RANDOM.nextInt(candidates.size()));
    }

    /**
     * Decides whether viewer may see the album (or movie) of m: "0" (charged now or earlier, or free), or
     * base+8 confirm / base+9 not enough points (base 1500 image, 2000 movie), base+10 deleted or unknown,
     * base+11 not the sender's or recipient's, or no such attachment.
     */
    String view(User viewer, Message m, boolean movie, boolean forced) {
        int base = movie ? 2000 : 1500;
        if (m == null || m.deleted) return String.valueOf(base + 10);
        if (!m.party(viewer.id) || (movie ? m.movieId <= 0 : m.albumId <= 0)) return String.valueOf(base + 11);
        if (m.to != viewer.id || viewer.free() || paidViews.contains(viewer.id + ":" + m.id)) return "0";
        int cost = viewer.setting(base == 2000 ? "KakinViewChatMoviePoint" : "KakinViewChatImagePoint");
        if (cost <= 0) return "0";
        if (viewer.points < cost) return String.valueOf(base + 9);
        if (!forced) return String.valueOf(base + 8);
        viewer.points -= cost;
        paidViews.add(viewer.id + ":" + m.id);
        return "0";
    }

    /** Deletes the user's messages by id; returns the ids now gone for them and queues the partner's notice. */
    List<Integer> delete(User u, List<Integer> ids, Map<Integer, Integer> noticeTo) {
        List<Integer> gone = new ArrayList<>();
        for (Integer id : ids) {
            Message m = messages.get(id);
            if (m == null || m.deleted) {
                if (m == null || m.party(u.id)) gone.add(id);
                continue;
            }
            if (!m.party(u.id)) continue;
            m.deleted = true;
            int other = m.from == u.id ? m.to : m.from;
            User o = users.get(other);
            if (o != null) {
                o.pendingDeletes.add(m.id);
                noticeTo.put(m.id, other);
            }
            gone.add(id);
        }
        return gone;
    }

    // ---- helpers ----

    static String now() { return LocalDateTime.now().format(TIME); }

    static String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> map(Object o) {
        return o instanceof Map ? (Map<String, Object>) o : new LinkedHashMap<>();
    }

    static int num(Object o) {
        if (o instanceof Number) return ((Number) o).intValue();
        try {
            return o == null ? 0 : Integer.parseInt(o.toString().trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    static String str(Object o) { return o == null ? "" : o.toString(); }
}
