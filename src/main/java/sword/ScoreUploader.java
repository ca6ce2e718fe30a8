/*
 * Sends a score to an HTTP ranking service as a query of service id, score and a three-character
 * check value, then turns the XML-like reply into status and the two lines of messages. Transport
 * problems come back in-band: fetch returns "Connect" when opening or reading fails, and an
 * IOException escaping fetch from its close calls makes submitScore use "Get". submitScore resets
 * status and rank on every call, so callers read the outcome from these static fields afterwards.
 */
package sword;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public class ScoreUploader {
    public static String status = "";
    public static String[] messages = {"", ""};
    private static int rank = 0;
    public static String serviceIdText = "";
    // the ranking server, which the JAD attribute Game-ScoreURL may point elsewhere
    static String baseUrl = "http://java.emome.net/ota/UpdateScore?";

    private static boolean handleResponse(String response) {
        boolean parsed = false;

        // Drops everything through the XML declaration's "?>"; without one, indexOf gives -1 and
        // only the first character is dropped.
        response = response.substring(response.indexOf("?>") + 2);
        String resultStr = extractTag(response, "result");

        if (resultStr != "") {
            if (resultStr.equals("success")) {
                String rankText = extractTag(response, "rank");
                try {
                    rank = Integer.parseInt(rankText);
                    parsed = true;
                } catch (Exception ex) {}
            } else if (resultStr.equals("fail")) {
                messages[0] = extractTag(response, "message");
                messages[1] = "";
                parsed = true;
            }
        }
        return parsed;
    }

    /**
     * Uses the first opening and the first closing tag; if either is missing, the result is "".
     */
    private static String extractTag(String xml, String tag) {
        String opening = "<" + tag + ">";
        String closing = "</" + tag + ">";
        String content = "";
        int start = xml.indexOf(opening);
        int end = xml.indexOf(closing);
        if (start >= 0 && end >= 0) {
            content = xml.substring(start + opening.length(), end).trim();
        }
        return content;
    }

    /**
     * Keeps the last three characters of the decimal hash sum, so 123456 gives "456".
     */
    private static String makeChecksum(String serviceId, String score) {
        String mac = Integer.toString(serviceId.hashCode() + score.hashCode());
        return mac.substring(mac.length() - 3);
    }

    static String fetch(String baseUrl, String query) throws IOException {
        HttpConnection conn = null;
        DataInputStream in = null;
        String body = "";
        String url = baseUrl + query;
        try {
            conn = (HttpConnection) Connector.open(url, Connector.READ_WRITE, true);
            in = conn.openDataInputStream();
            // readUTF expects a two-byte length prefix followed by modified UTF-8, so the body
            // must arrive in that form.
            body = in.readUTF();
        } catch (Exception ex) {
            body += "Connect";
        } finally {
            if (in != null) {
                in.close();
            }
            if (conn != null) {
                conn.close();
            }
        }
        return body;
    }

    public static boolean submitScore(int serviceId, int score) {
        // Preset to the failure text, so every branch except the positive-rank one leaves it in
        // place.
        status = "上傳錯誤";
        rank = 0;
        serviceIdText = serviceId + "";

        String query = "serviceId=" + serviceIdText +
                       "&score=" + Integer.toString(score) +
                       "&mac=" + makeChecksum(serviceIdText, Integer.toString(score));
        String response = "";
        try {
            response = fetch(baseUrl, query);
        } catch (IOException ex) {
            response += "Get";
        }

        if (response.equals("")) {
            messages[0] = "回應空白錯誤";
            messages[1] = "請稍後再做嘗試!";
        } else if (response.equals("Get")) {
            messages[0] = "取得訊息錯誤";
            messages[1] = "請稍後再做嘗試!";
        } else if (response.equals("Connect")) {
            messages[0] = "連線發生錯誤";
            messages[1] = "請稍後再做嘗試!";
        } else if (!handleResponse(response)) {
            messages[0] = "回傳資料錯誤";
            messages[1] = "請稍後再做嘗試!";
        } else if (rank != 0) {
            if (rank < 0) {
                messages[0] = "您的成績未能";
                messages[1] = "進入排行榜.";
            } else {
                status = "上傳成功";
                messages[0] = "您的成績排行為";
                messages[1] = "第 " + rank + " 名";
                return true;
            }
        }
        return false;
    }
}
