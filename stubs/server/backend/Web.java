// Stand-in for the app's backend: uploads (/p/api_upload.asp, /api_receive_album.php, /api_receive_movie.php),
// the stored files and thumbnails (/files/...), the skin and placeholder images (/site_img/...) and the
// pages the app shows in WebViews (/p/apl_chat_view_image.asp, /p/apl_select_send_image[_confirm].asp).
package backend;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

import backend.Store.Message;
import backend.Store.Upload;
import backend.Store.User;

final class Web {

    /** A reply: status, content type, body. */
    static final class Reply {
        final int status;
        final String type;
        final byte[] body;

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        static Reply text(int status, String type, String body) {
            return new Reply(status, type + "; charset=UTF-8", body.getBytes(StandardCharsets.UTF_8));
        }
    }

    static final Reply NOT_FOUND = Reply.text(404, "text/plain", "404 Not Found");

    /** Names the app asks for under /site_img/appli/<design>/ and /site_img/appli_chat/<design>/android/. */
    private static final Set<String> CALL_IMAGES = new HashSet<>(Arrays.asList(
            "call_end", "call_answer", "call_speaker_on", "call_speaker_off", "target_camera_bg"));
    private static final Set<String> CHAT_IMAGES = new HashSet<>(Arrays.asList(
            "Background_Header", "Background_Footer", "Background_Body", "Btn_Back", "Btn_Option",
            "Btn_Send_Randomchat", "Btn_Call_ON", "Btn_Call_OFF", "Btn_Send", "Btn_SelectImage", "Btn_Back_Viewer",
            "Btn_Full_Screen", "Btn_Report", "ThumbnailDefaultImage", "Btn_Move_Left", "Btn_Move_Center",
            "Btn_Move_Right", "Background_Body_Randomchat", "Header_BulkChat", "Footer_BulkChat",
            "Background_Body_Bulkchat", "Btn_Back_BulkChat", "Btn_Send_BulkChat", "Btn_SelectImage_BulkChat",
            "Btn_BulkChat_MovePage_Left", "Btn_BulkChat_MovePage_Center", "Btn_BulkChat_MovePage_Right"));
    private static final int PAGE_SIZE = 10;

    private final Store store;
    private final Map<String, byte[]> pngs = new HashMap<>();

    Web(Store store) {
        this.store = store;
    }

    // ---- uploads ----

    /** POST /p/api_upload.asp: multipart "file" + Q, id, mode ("" profile | age_certify | album | movie). */
    Reply upload(String contentType, byte[] body) {
        Map<String, Object> parts = multipart(contentType, body);
        Map<String, Object> r = new LinkedHashMap<>();
        synchronized (store.lock) {
            User u = store.auth(text(parts.get("id")), text(parts.get("Q")));
            String mode = text(parts.get("mode"));
            byte[] file = parts.get("file") instanceof byte[] ? (byte[]) parts.get("file") : null;
            String kind = mode.isEmpty() ? "profile" : mode;
            if (u == null || file == null || !Arrays.asList("profile", "age_certify", "album", "movie").contains(kind)) {
                r.put("result", false);
                r.put("ErrCode", u == null ? 2 : 3);
            } else if (file.length > limit(kind)) {
                r.put("result", false);
                r.put("ErrCode", 1);
                r.put("Fuka", limit(kind));
            } else {
                store(u, kind, file);
                if ("age_certify".equals(kind)) u.certifyAge = 1;
                r.put("result", true);
                r.put("OpenFlg", u.uploadAuth == 0 ? 1 : 0);
                r.put("UploadAuthSetupFlag", u.uploadAuth);
            }
        }
        return Reply.text(200, "application/json", net.arnx.jsonic.JSON.encode(r));
    }

    /** POST /api_receive_album.php?id=&Q=&width= and /api_receive_movie.php?id=&Q= with part "f1". */
    Reply receive(String kind, Map<String, String> query, String contentType, byte[] body) {
        Map<String, Object> parts = multipart(contentType, body);
        synchronized (store.lock) {
            User u = store.auth(query.get("id"), query.get("Q"));
            byte[] file = parts.get("f1") instanceof byte[] ? (byte[]) parts.get("f1") : null;
            String answer;
            if (u == null) answer = "resultNG: auth error";
            else if (file == null || file.length == 0) answer = "resultNG: no file";
            else if (file.length > limit(kind)) answer = "resultNG: file size error";
            else answer = "resultOK:" + store(u, kind, file).id;
            return Reply.text(200, "text/plain", answer);
        }
    }

    private int limit(String kind) {
        return store.serverInt("movie".equals(kind) ? "movieMaxByteSize" : "imageMaxByteSize");
    }

    private Upload store(User u, String kind, byte[] file) {
        Upload up = new Upload();
        up.id = store.nextUpload++;
        up.owner = u.id;
        up.kind = kind;
        up.ext = "movie".equals(kind) ? "mp4" : "jpg";
        up.data = file;
        up.time = Store.now();
        up.open = u.uploadAuth == 0;
        up.thumb = "movie".equals(kind) ? png("movie_" + up.id, 160, 120) : thumbnail(file, u);
        store.uploads.put(up.id, up);
        return up;
    }

    /** A JPEG scaled into the owner's ThumbnailImageMaxWidth/Height; the file itself if it is no image ImageIO reads. */
    private static byte[] thumbnail(byte[] file, User u) {
        try {
            BufferedImage src = ImageIO.read(new ByteArrayInputStream(file));
            if (src == null) return file;
            double f = Math.min(1.0, Math.min(u.setting("ThumbnailImageMaxWidth") / (double) src.getWidth(),
                    u.setting("ThumbnailImageMaxHeight") / (double) src.getHeight()));
            int w = Math.max(1, (int) (src.getWidth() * f)), h = Math.max(1, (int) (src.getHeight() * f));
            BufferedImage dst = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = dst.createGraphics();
            g.drawImage(src, 0, 0, w, h, null);
            g.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(dst, "jpg", out);
            return out.toByteArray();
        } catch (IOException | RuntimeException e) {
            return file;
        }
    }

    // ---- files and images ----

    /** GET /files/<id>.<ext>, /files/<id>_t.<ext> (thumbnail), /files/view/<token>.jpg (a viewer's copy). */
    Reply file(String path) {
        synchronized (store.lock) {
            String name = path.substring("/files/".length());
            if (name.startsWith("view/")) {
                Object[] v = store.viewThumbs.get(name);
                return v == null ? NOT_FOUND : new Reply(200, name.endsWith(".png") ? "image/png" : "image/jpeg", (byte[]) v[1]);
            }
            int dot = name.indexOf('.');
            if (dot < 0) return NOT_FOUND;
            boolean thumb = name.substring(0, dot).endsWith("_t");
            Upload up = store.uploads.get(Store.num(name.substring(0, dot - (thumb ? 2 : 0))));
            if (up == null || !name.equals(Store.fileUrl(up, thumb).substring((Backend.BASE + "/files/").length()))) return NOT_FOUND;
            String type = name.endsWith(".png") ? "image/png" : name.endsWith(".mp4") ? "video/mp4" : "image/jpeg";
            return new Reply(200, type, thumb ? up.thumb : up.data);
        }
    }

    /** GET /site_img/...: a plain placeholder PNG for each name the app asks for; 404 for any other. */
    Reply siteImage(String path) {
        String[] s = path.split("/");   // "", "site_img", kind, design, [android], name.png
        boolean ok;
        if (s.length == 3) ok = "prof_noimage.png".equals(s[2]);
        else if (s.length == 5 && "appli".equals(s[2])) ok = isDesign(s[3]) && CALL_IMAGES.contains(stem(s[4]));
        else if (s.length == 6 && "appli_chat".equals(s[2]) && "android".equals(s[4])) ok = isDesign(s[3]) && CHAT_IMAGES.contains(stem(s[5]));
        else ok = false;
        if (!ok) return NOT_FOUND;
        String name = stem(s[s.length - 1]);
        boolean button = name.startsWith("Btn_") || name.startsWith("call_");
        return new Reply(200, "image/png", png(name, button ? 48 : 32, button ? 48 : 32));
    }

    private static boolean isDesign(String s) { return s.matches("\\d+"); }

    private static String stem(String file) { return file.endsWith(".png") ? file.substring(0, file.length() - 4) : ""; }

    /** A solid PNG whose colour comes from the name. */
    private byte[] png(String name, int w, int h) {
        synchronized (pngs) {
            return pngs.computeIfAbsent(name + w + "x" + h, k -> {
                BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
                Graphics2D g = img.createGraphics();
                g.setColor(new Color(0x404040 | (name.hashCode() & 0xBFBFBF)));
                g.fillRect(0, 0, w, h);
                g.dispose();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                try {
                    ImageIO.write(img, "png", out);
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
                return out.toByteArray();
            });
        }
    }

    // ---- pages ----

    /** /p/apl_chat_view_image.asp?chatID=&id=&Q=&isReload= : the image or movie of a chat its sender or recipient may see. */
    Reply viewImagePage(Map<String, String> q) {
        synchronized (store.lock) {
            User u = store.auth(q.get("id"), q.get("Q"));
            if (u == null) return page(403, "認証に失敗しました", "");
            Message m = store.messages.get(Store.num(q.get("chatID")));
            // A first load (isReload=false) charges the viewer's view points once; a reload never charges.
            String code = "true".equals(q.get("isReload")) && m != null && !m.deleted && m.party(u.id)
                    && store.paidViews.contains(u.id + ":" + m.id) ? "0" : store.view(u, m, m != null && m.movieId > 0, true);
            if (!"0".equals(code)) {
                boolean points = code.endsWith("09");
                return page(points ? 200 : 403, points ? "ポイントが不足しています" : "この画像は表示できません", "");
            }
            Upload up = store.uploads.get(m.albumId > 0 ? m.albumId : m.movieId);
            if (up == null) return page(404, "ファイルがありません", "");
            String url = Store.fileUrl(up, false);
            boolean consumed = store.paidViews.contains(u.id + ":" + m.id);
            String media = m.movieId > 0
                    ? "<video src=\"" + url + "\" controls style=\"max-width:100%\"></video>"
                    : "<img src=\"" + url + "\" style=\"max-width:100%\">";
            String script = "<script>\n"
                    + "function ReturnConsumePointInfo() {" + (consumed ? " location.href = 'app://view_image?ConsumePoint=true';" : "") + " }\n"
                    + "function ReturnMovieURL() {" + (m.movieId > 0 ? " location.href = 'app://view_image?MovieURL=" + url + "';" : "") + " }\n"
                    + "</script>";
            return page(200, media, script);
        }
    }

    /**
     * /p/apl_select_send_image.asp and ..._confirm.asp ?Q=&ID=&fileType=album|movie&listNum=n&SendID= : the user's
     * albums (Send links) or movies (View links; the confirm page offers Send for SendID).
     */
    Reply selectPage(boolean confirm, Map<String, String> q) {
        synchronized (store.lock) {
            User u = store.auth(q.get("ID"), q.get("Q"));
            if (u == null) return page(403, "認証に失敗しました", "");
            String kind = "movie".equals(q.get("fileType")) ? "movie" : "album";
            int listNum = Math.max(1, Store.num(q.get("listNum")));
            StringBuilder b = new StringBuilder();
            if (confirm) {
                Upload up = store.owned(u, Store.num(q.get("SendID")), kind);
                if (up == null) return page(404, "ファイルがありません", "");
                b.append("<p><img src=\"").append(Store.fileUrl(up, true)).append("\"></p>\n")
                        .append("<p><a href=\"app://select_image?Mode=Send&amp;SendID=").append(up.id).append("\">送信する</a></p>\n");
            }
            List<Upload> list = new ArrayList<>();
            for (Upload up : store.uploads.values()) if (up.owner == u.id && kind.equals(up.kind)) list.add(up);
            if (list.isEmpty()) b.append("<p>").append("movie".equals(kind) ? "動画" : "画像").append("がありません</p>\n");
            b.append("<ul>\n");
            for (int i = (listNum - 1) * PAGE_SIZE; i < Math.min(list.size(), listNum * PAGE_SIZE); i++) {
                Upload up = list.get(i);
                String href = "movie".equals(kind)
                        ? "app://select_image?Mode=View&listNum=" + listNum + "&MovieID=" + up.id + "&MovieURL=" + enc(Store.fileUrl(up, false))
                        : "app://select_image?Mode=Send&SendID=" + up.id;
                b.append("<li><a href=\"").append(href.replace("&", "&amp;")).append("\"><img src=\"")
                        .append(Store.fileUrl(up, true)).append("\"></a></li>\n");
            }
            b.append("</ul>\n");
            String self = Backend.BASE + "/p/apl_select_send_image.asp?Q=" + enc(u.q) + "&amp;ID=" + u.id + "&amp;fileType=" + kind + "&amp;SendID=&amp;listNum=";
            if (listNum > 1) b.append("<a href=\"").append(self).append(listNum - 1).append("\">前へ</a>\n");
            if (list.size() > listNum * PAGE_SIZE) b.append("<a href=\"").append(self).append(listNum + 1).append("\">次へ</a>\n");
            return page(200, b.toString(), "");
        }
    }

    private static Reply page(int status, String body, String head) {
        return Reply.text(status, "text/html", "<!DOCTYPE html>\n<html><head><meta charset=\"UTF-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width\">\n" + head + "</head>\n<body>\n" + body + "\n</body></html>\n");
    }

    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    // ---- multipart ----

    /** Parts of a multipart/form-data body: name -> String, or byte[] for a part with a filename. */
    static Map<String, Object> multipart(String contentType, byte[] body) {
        Map<String, Object> parts = new HashMap<>();
        int at = contentType == null ? -1 : contentType.indexOf("boundary=");
        if (at < 0) return parts;
        String boundary = contentType.substring(at + 9).split(";")[0].trim().replace("\"", "");
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = indexOf(body, delim, start);
            if (headersEnd < 0 || next < 0) break;
            String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
            int dataEnd = next - 2;   // the CRLF before the delimiter
            byte[] data = Arrays.copyOfRange(body, headersEnd + 4, Math.max(headersEnd + 4, dataEnd));
            String name = attribute(headers, "name");
            if (name != null) parts.put(name, attribute(headers, "filename") != null ? data : new String(data, StandardCharsets.UTF_8));
            pos = next;
        }
        return parts;
    }

    private static String attribute(String headers, String key) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("[; ]" + key + "=\"([^\"]*)\"").matcher(headers);
        return m.find() ? m.group(1) : null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) if (data[i + j] != pattern[j]) continue outer;
            return i;
        }
        return -1;
    }

    private static String text(Object o) {
        return o instanceof String ? (String) o : "";
    }
}
