// Stand-in for the app's backend: GET /app_gateway.php?filename=...&mode=... . Each mode answers from the stored
// data and the request; an unknown id/Q pair is refused (result false, or the mode's failure fields).
package backend;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import backend.Store.Message;
import backend.Store.Purchase;
import backend.Store.User;

final class Gateway {

    /** getAppActivitySettings keys, in the order getChatSettingsTask reads them, then the bulk task's own keys. */
    static final List<String> SETTING_KEYS = Arrays.asList(
            "KakinMode", "KakinTime", "KakinType", "KakinPoint", "KakinRandomPoint", "KakinStringPoint",
            "KakinSendChatImagePoint", "KakinViewChatImagePoint", "KakinSendChatMoviePoint", "KakinViewChatMoviePoint",
            "myUserName", "RegExp_Kakin", "Color_Background_Header", "Color_Font_Header", "Color_Background_Body",
            "Color_Background_Footer", "Color_Chat_UserName", "Color_Chat_Msg", "Color_Chat_Date",
            "Size_Chat_UserName", "Size_Chat_Body", "Size_Chat_Date", "ImgSize_Chat_Height", "ImgSize_Chat_Width",
            "TargetUser_Friend", "TargetUser_Block", "TargetUser_VoiceSetting", "TargetUser_VideoSetting",
            "TargetUser_Comment", "TargetUser_ProfileData", "Chat_Delete_Mode", "ThumbnailImageMaxWidth",
            "ThumbnailImageMaxHeight", "UploadImageWidth", "PriorTiming", "ChatMaxLength", "isSettleContinue",
            "UseSameSexControl", "ChatMovePage_Left", "ChatMovePage_Center", "ChatMovePage_Right", "ChatOption_View",
            "ChatImageCertify", "ImageDuplicationConsumption", "MovieDuplicationConsumption", "MovieMaxByteSize",
            "isOutputAppDebugLog", "Sum_Settle_Count", "LastModify", "ChatLimitLength", "ChatLimitCount",
            "RandomChatLimitCount",
            "Color_BG_BulkChat_Header", "Color_Font_BulkChat_Header", "Color_BG_BulkChat_Body",
            "Color_BG_BulkChat_Footer", "Color_BulkChat_UserName", "Color_BulkChat_Msg", "Size_BulkChat_UserName",
            "Size_BulkChat_Body", "ImgSize_BulkChat_Height", "ImgSize_BulkChat_Width", "BulkChat_MovePage_Left",
            "BulkChatMovePage_Center", "BulkChatMovePage_Right");

    /** Keys computed per request rather than taken from the user's settings. */
    static final Set<String> COMPUTED = new HashSet<>(Arrays.asList("myUserName", "TargetUser_Friend", "TargetUser_Block",
            "TargetUser_VoiceSetting", "TargetUser_VideoSetting", "TargetUser_Comment", "TargetUser_ProfileData",
            "MovieMaxByteSize", "Sum_Settle_Count", "LastModify"));

    private static final Set<String> GATEWAY = new HashSet<>(Arrays.asList("getAppActivitySettings", "updateAccess",
            "readchat", "getTargetUserAppNameInChat", "getReceiverAppName", "GetCallerInformation", "getProfPath",
            "GetChangeChatState", "deletechathistory", "addfriend", "removefriend", "blocked", "unblocked",
            "reportdanger", "addReviewPoint", "VoiceCallTimeLimit", "VideoCallTimeLimit", "ProvideVoiceToken",
            "setdevicetoken", "restoreChatHistory", "setAppDebugLog", "setAppSettleDebugLog"));
    private static final Set<String> ALT = new HashSet<>(Arrays.asList("init", "gcminfo", "getMovieMaxByteSize",
            "getPermissionDescription"));

    private final Store store;

    Gateway(Store store) {
        this.store = store;
    }

    /** The answer object, or null for a filename/mode pair the server does not have (404). */
    Map<String, Object> answer(Map<String, String> p) {
        String file = p.get("filename"), mode = p.get("mode");
        boolean known = "api_gateway".equals(file) ? GATEWAY.contains(mode)
                : "api_alt_gateway".equals(file) ? ALT.contains(mode)
                : "api_settle_common".equals(file) && "wallet_update".equals(mode);
        if (!known) return null;
        synchronized (store.lock) {
            Map<String, Object> r = new LinkedHashMap<>();
            if ("getMovieMaxByteSize".equals(mode)) {
                r.put("result", true);
                r.put("MovieMaxByteSize", store.serverInt("movieMaxByteSize"));
                return r;
            }
            if ("getPermissionDescription".equals(mode)) {
                r.put("description", Store.str(store.server.get("permissionDescription")));
                return r;
            }
            if ("gcminfo".equals(mode)) {
                User u = store.user(p.get("id"));
                if (u != null) u.gcmInfo = Store.str(p.get("info"));
                r.put("result", u != null);
                return r;
            }
            User u = store.auth(p.get("id"), p.get("Q"));
            if (u == null) return refused(mode);
            switch (mode) {
                case "init": return init(u, p);
                case "getAppActivitySettings": return settings(u, p);
                case "updateAccess":
                    u.lastAccess = Store.str(p.get("access"));
                    r.put("result", true);
                    return r;
                case "readchat": {
                    int n = 0;
                    for (Message m : store.messages.values()) {
                        if (m.to == u.id && String.valueOf(m.from).equals(p.get("targetid")) && !m.read) {
                            m.read = true;
                            n++;
                        }
                    }
                    r.put("result", true);
                    r.put("count", n);
                    return r;
                }
                case "getTargetUserAppNameInChat":
                case "getReceiverAppName": {
                    User t = store.user(p.get("targetId"));
                    if (t == null) return refused(mode);
                    r.put("AppName", t.appName);
                    return r;
                }
                case "GetCallerInformation": {
                    // A caller's voice identity is their user id.
                    User t = store.user(Store.str(p.get("Identity")).replace("client:", ""));
                    if (t == null) return refused(mode);
                    r.put("ID", String.valueOf(t.id));
                    r.put("UserName", t.name);
                    return r;
                }
                case "getProfPath": {
                    User t = store.user(p.get("targetId"));
                    Map<String, Object> data = new LinkedHashMap<>();
                    data.put("myPath", store.profileUrl(u, true, Store.num(p.get("TargetProfImageNumber"))));
                    data.put("targetPath", t == null ? Backend.BASE + "/site_img/prof_noimage.png"
                            : store.profileUrl(t, t.id == u.id, t.id == u.id ? Store.num(p.get("TargetProfImageNumber")) : 0));
                    r.put("data", data);
                    return r;
                }
                case "GetChangeChatState": return changeChatState(u, p.get("FreeUserID"));
                case "deletechathistory": {
                    User t = store.user(p.get("tid"));
                    if (t != null) {
                        for (Message m : store.messages.values()) {
                            if (m.party(u.id) && m.party(t.id)) m.hiddenFor.add(u.id);
                        }
                    }
                    r.put("result", t != null);
                    return r;
                }
                case "addfriend":
                case "removefriend":
                case "blocked":
                case "unblocked": {
                    User t = store.user(p.get("uid"));
                    boolean ok = t != null && t.id != u.id;
                    if (ok) {
                        Set<Integer> set = mode.endsWith("friend") ? u.friends : u.blocks;
                        if (mode.startsWith("add") || mode.equals("blocked")) set.add(t.id);
                        else set.remove(t.id);
                    }
                    r.put("result", ok);
                    return r;
                }
                case "reportdanger": {
                    User t = store.user(p.get("tid"));
                    if (t != null) {
                        Map<String, Object> report = new LinkedHashMap<>();
                        report.put("from", u.id);
                        report.put("target", t.id);
                        report.put("page", p.get("page"));
                        report.put("contents", p.get("DangerContents"));
                        report.put("time", Store.now());
                        store.reports.add(report);
                    }
                    r.put("result", t != null);
                    return r;
                }
                case "addReviewPoint": {
                    Object[] alert = store.reviewAlerts.get(Store.num(p.get("ReviewAlertID")));
                    boolean ok = alert != null && alert[0].equals(u.id) && Boolean.FALSE.equals(alert[1]);
                    if (ok) {
                        alert[1] = Boolean.TRUE;
                        u.points += store.serverInt("reviewPoint");
                    }
                    r.put("result", ok);
                    r.put("retry", false);
                    return r;
                }
                case "VoiceCallTimeLimit":
                case "VideoCallTimeLimit": return callLimit(u, p, mode.startsWith("Voice"));
                case "ProvideVoiceToken":
                    r.put("VoiceToken", store.voiceToken(u));
                    return r;
                case "setdevicetoken":
                    u.deviceToken = Store.str(p.get("devicetoken"));
                    r.put("result", true);
                    return r;
                case "restoreChatHistory": return restore(u);
                case "setAppDebugLog":
                case "setAppSettleDebugLog": {
                    Map<String, Object> log = new LinkedHashMap<>(p);
                    log.remove("Q");
                    log.put("time", Store.now());
                    store.logs.add(log);
                    r.put("result", true);
                    return r;
                }
                case "wallet_update": return walletUpdate(u, p);
                default: return null;
            }
        }
    }

    /** The failure answer of a mode: every field it reads, set to "no". */
    private static Map<String, Object> refused(String mode) {
        Map<String, Object> r = new LinkedHashMap<>();
        if (mode.endsWith("CallTimeLimit")) {
            r.put("Result", false);
            r.put("Message", "認証に失敗しました");
            r.put("RedirectTo", "");
        } else if ("restoreChatHistory".equals(mode)) {
            r.put("Result", false);
        } else if ("wallet_update".equals(mode)) {
            r.put("isFirstSettle", false);
            r.put("Result", false);
            r.put("ErrorCode", 4);
        } else {
            r.put("result", false);
        }
        return r;
    }

    private Map<String, Object> init(User u, Map<String, String> p) {
        Map<String, Object> d = new LinkedHashMap<>();
        String min = Store.str(store.server.get("minAppVersion"));
        boolean update = !min.isEmpty() && compareVersions(Store.str(p.get("appver")), min) < 0;
        d.put("AppOperating", Boolean.TRUE.equals(store.server.get("appOperating")));
        d.put("IsMaintenance", Boolean.TRUE.equals(store.server.get("maintenance")));
        d.put("needUpDate", update);
        d.put("DLUrl", Backend.BASE + "/p/download.asp");
        d.put("certify_age", u.certifyAge);
        d.put("CreditContinueRedirect", false);
        d.put("usertype", u.usertype);
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("data", d);
        return r;
    }

    private static int compareVersions(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int c = Integer.compare(i < x.length ? Store.num(x[i]) : 0, i < y.length ? Store.num(y[i]) : 0);
            if (c != 0) return c;
        }
        return 0;
    }

    private Map<String, Object> settings(User u, Map<String, String> p) {
        // targetid is one id (chat) or "id1, id2, ..." (bulk, SendMode=BulkChat).
        List<User> targets = new ArrayList<>();
        for (String t : Store.str(p.get("targetid")).split(",")) {
            User tu = store.user(t);
            if (tu != null) targets.add(tu);
        }
        User one = targets.size() == 1 ? targets.get(0) : null;
        boolean allFriends = !targets.isEmpty(), anyBlocked = false;
        for (User t : targets) {
            allFriends &= u.friends.contains(t.id);
            anyBlocked |= u.blocks.contains(t.id);
        }
        int settled = 0;
        for (Purchase pu : store.purchases.values()) if (pu.userId == u.id) settled++;
        Map<String, Object> d = new LinkedHashMap<>();
        for (String key : SETTING_KEYS) {
            switch (key) {
                case "myUserName": d.put(key, u.name); break;
                case "TargetUser_Friend": d.put(key, allFriends ? 1 : 0); break;
                case "TargetUser_Block": d.put(key, anyBlocked ? 1 : 0); break;
                case "TargetUser_VoiceSetting": d.put(key, one == null ? 0 : one.voice); break;
                case "TargetUser_VideoSetting": d.put(key, one == null ? 0 : one.video); break;
                case "TargetUser_Comment": d.put(key, one == null ? "" : one.comment); break;
                case "TargetUser_ProfileData": d.put(key, one == null ? "" : one.profileData); break;
                case "MovieMaxByteSize": d.put(key, store.serverInt("movieMaxByteSize")); break;
                case "Sum_Settle_Count": d.put(key, settled); break;
                case "LastModify": d.put(key, u.lastModify); break;
                default: d.put(key, u.settings.get(key));
            }
        }
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("data", d);
        return r;
    }

    /** A partner that signed up again under a new id: the old ids, the new id, and the asking user's id. */
    private Map<String, Object> changeChatState(User u, String freeUserId) {
        List<Object> data = new ArrayList<>();
        int free = Store.num(freeUserId);
        for (User t : store.users.values()) {
            if (!t.formerIds.isEmpty() && (t.id == free || t.formerIds.contains(free))) {
                Map<String, Object> e = new LinkedHashMap<>();
                StringBuilder before = new StringBuilder();
                for (Integer f : t.formerIds) before.append(before.length() == 0 ? "" : ",").append(f);
                e.put("BeforeUserID", before.toString());
                e.put("AfterUserID", String.valueOf(t.id));
                e.put("TargetUserID", String.valueOf(u.id));
                data.add(e);
            }
        }
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("data", data);
        return r;
    }

    private Map<String, Object> callLimit(User u, Map<String, String> p, boolean voice) {
        User t = store.user(p.get("TargetUserId"));
        int cost = u.free() ? 0 : u.setting(voice ? "VoiceCallPoint" : "VideoCallPoint");
        String message = "", redirect = "";
        if (t == null || t.id == u.id) {
            message = "通話相手が見つかりません";
        } else if (t.blocks.contains(u.id) || u.blocks.contains(t.id)) {
            message = "この相手とは通話できません";
        } else if ((voice ? t.voice : t.video) == 0) {
            message = voice ? "相手は音声通話を受け付けていません" : "相手はビデオ通話を受け付けていません";
        } else if (cost > 0 && u.points < cost) {
            message = "ポイントが不足しています。ポイントを購入しますか？";
            redirect = "apl_settle_menu";
        }
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("Result", message.isEmpty());
        r.put("Message", message);
        r.put("RedirectTo", redirect);
        r.put("TimeLimit", cost > 0 ? u.points / cost * 60 : -1);
        return r;
    }

    private Map<String, Object> restore(User u) {
        List<Object> rows = new ArrayList<>();
        for (Message m : store.messages.values()) {
            if (!m.party(u.id) || m.deleted || m.hiddenFor.contains(u.id)) continue;
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("ChatID", m.id);
            row.put("FromID", m.from);
            row.put("ToID", m.to);
            row.put("content", m.body);
            row.put("AlbumID", m.albumId);
            row.put("MovieID", m.movieId);
            boolean paid = store.paidViews.contains(u.id + ":" + m.id);
            row.put("IsConsumeAlbumPoint", m.albumId > 0 && paid);
            row.put("IsConsumeMoviePoint", m.movieId > 0 && paid);
            row.put("Date", m.time);
            row.put("FilePath", store.thumbUrl(m));
            rows.add(row);
        }
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("Result", true);
        r.put("ChatData", rows);
        return r;
    }

    /**
     * Confirms a Play purchase: a new order is recorded and its points credited (the number after the product
     * id's last "_"); isFirstSettle is true for the user's first order. A known order is not applied again
     * (Result false, ErrorCode 3); a bad signature or missing order/token fails (ErrorCode 4, not consumed).
     */
    private Map<String, Object> walletUpdate(User u, Map<String, String> p) {
        String orderId = Store.str(p.get("OrderId")), token = Store.str(p.get("Token")), product = Store.str(p.get("ProductID"));
        Map<String, Object> r = new LinkedHashMap<>();
        boolean first = false, ok = false;
        int error;
        if (!"1".equals(p.get("ValidSignature")) || orderId.isEmpty() || token.isEmpty() || product.isEmpty()) {
            error = 4;
        } else if (store.purchases.containsKey(orderId)) {
            error = 3;
        } else {
            first = true;
            for (Purchase pu : store.purchases.values()) if (pu.userId == u.id) first = false;
            Purchase pu = new Purchase();
            pu.orderId = orderId;
            pu.userId = u.id;
            pu.productId = product;
            pu.token = token;
            pu.logId = Store.num(p.get("LogId"));
            pu.autoRenewing = "true".equals(p.get("AutoRenewing"));
            pu.points = Store.num(product.substring(product.lastIndexOf('_') + 1));
            pu.time = Store.now();
            store.purchases.put(orderId, pu);
            u.points += pu.points;
            ok = true;
            error = 0;
        }
        r.put("isFirstSettle", first);
        r.put("Result", ok);
        r.put("ErrorCode", error);
        return r;
    }
}
