/*
 * Builds the HTML pages and JSON replies for the app's web screens from the shared State, reading
 * each request's parameters and cookies from Exchange. A page's user is found by API session
 * cookie, then CAKEPHP cookie, then uuid, then tid, and page() also gives a known user a new
 * CAKEPHP web session when the cookie does not already map to that user. The distribution, trade,
 * SMS, device-change, sign-up and receive pages change User, TicketRec, Delivery and the signup
 * map directly, and link onward through the custom-scheme hook URLs the app intercepts. The
 * partner sign-in part stores issued authorization codes in State.authCodes, and image() answers
 * with a one-colour PNG encoded by hand.
 */
package standin.server;

import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import standin.server.Exchange.Reply;
import standin.server.State.Delivery;
import standin.server.State.Handover;
import standin.server.State.TicketRec;
import standin.server.State.User;

import static standin.server.Exchange.encode;
import static standin.server.Exchange.esc;

/**
 * The HTML side: the signed page APIs (distribution, trade, SMS, device change), the pages the
 * WebView screens load, the sign-up pages, the partner sign-in stand-in, and images.
 *
 * The hook URLs written into the pages must equal the strings of src/main/res/values/config.xml.
 */
final class Web {

    static final String HOOK_VERSION = "quatedorticket://support/version";
    static final String HOOK_STAMP_CHECK = "quatedorticket://support/stampcheck";
    static final String HOOK_LOGOUT = "quatedorticket://support/logout";
    static final String HOOK_SMS_COMPLETE = "quatedorticket://smsauth/complete";
    static final String HOOK_REGIST = "quatedorticket://regist";
    static final String HOOK_RECEPTION = "quatedorticket://reception/receive";
    static final String HOOK_GROUP_RECEPTION = "quatedorticket://grouptransfer/receive";
    static final String HOOK_REGIST_SUCCESS = "quatedorticket://registsuccess";
    static final String HOOK_REGISTED_NAME = "quatedorticket://registedname";
    static final String HOOK_DISTRIBUTE = "quatedorticket://distribute";
    static final String HOOK_TRADE = "quatedorticket://trade";
    static final String HOOK_GETPHONE1 = "quatedorticket://receive/getphone1/";
    static final String HOOK_GETPHONE2 = "quatedorticket://receive/getphone2/";
    static final String HOOK_PIA_LOGIN_SCHEME = "quatedorticket://piacloak/login";
    static final String HOOK_UPLOAD = "quatedorticket://upload?url=";

    static final String PIA_CLOAK_PAGE = "/appli/v2/pia_cloak/index.php";
    static final String PIA_CLOAK_LOGIN = "/appli/v2/pia_cloak/login.php";
    static final String TRADE_PAGE = "/appli/v2/trade/index.php";
    static final String SMS_PAGE = "/appli/v2/sms_auth/index.php";
    static final String RECEIVE_FORM = "/appli/v2/ticket_receive/form.php";
    static final String RECEIVE_COMPLETE = "/appli/v2/ticket_receive/complete.php";
    static final String UPLOAD_API = "/api/upload_image";
    static final String CLIENT_ID = "quatedorticket-app";

    private final State mState;
    private final Api mApi;
    private final String mBase;
    private final Random mRandom = new Random();

    Web(State state, Api api, String baseUrl) {
        mState = state;
        mApi = api;
        mBase = baseUrl;
    }

    // ------------------------------------------------------------------------ helpers

    private static String link(String id, String href, String text) {
        return "<p><a id=\"" + id + "\" href=\"" + esc(href) + "\">" + esc(text) + "</a></p>\n";
    }

    private static String para(String text) {
        return "<p>" + esc(text) + "</p>\n";
    }

    private static String hidden(String name, String value) {
        return "<input type=\"hidden\" name=\"" + esc(name) + "\" value=\"" + esc(value) + "\">";
    }

    /** Query value encoding that Uri.getQueryParameter and java.net.URI both read back. */
    private static String q(String s) {
        return encode(s).replace("+", "%20");
    }

    private static String supportHooks(boolean stampCheck) {
        return link("version", HOOK_VERSION, "バージョン情報")
                + (stampCheck ? link("stampcheck", HOOK_STAMP_CHECK, "スタンプチェック") : "")
                + link("logout", HOOK_LOGOUT, "ログアウト");
    }

    /** The user of a web page: session cookie, then web cookie, then uuid or tid parameter. */
    private User currentUser(Exchange ex) {
        String uuid = mState.apiSessions.get(ex.cookies.get("PHPSESSID"));
        if (uuid == null) {
            uuid = mState.webSessions.get(ex.cookies.get("CAKEPHP"));
        }
        if (uuid == null) {
            uuid = ex.param("uuid");
        }
        User u = mState.activeUser(uuid);
        if (u == null && !ex.param("tid").isEmpty()) {
            u = mState.userByTid(ex.param("tid"));
        }
        return u;
    }

    /** A page for a known user also gets the CAKEPHP web session (the upload's skey). */
    private Reply page(Exchange ex, User u, String title, String body) {
        Reply r = Reply.html(title, body);
        if (u != null && !u.uuid.equals(mState.webSessions.get(ex.cookies.get("CAKEPHP")))) {
            String sid = mState.newId("cake");
            mState.webSessions.put(sid, u.uuid);
            r.header("Set-Cookie", "CAKEPHP=" + sid + "; path=/");
        }
        return r;
    }

    private String concertTitle(TicketRec t) {
        JsonObject c = mState.concert(t.cid);
        return State.str(c, "title").isEmpty() ? "公演 " + t.cid : State.str(c, "title");
    }

    private String ticketLine(TicketRec t) {
        return concertTitle(t) + " / " + State.str(t.fields, "seat") + " (" + t.order_no + "-" + t.branch_no + ")";
    }

    /** The user's held tickets: the one of tkid, else every one of the order. */
    private List<TicketRec> heldTickets(User u, String orderNo, String tkid) {
        List<TicketRec> list = new ArrayList<>();
        for (TicketRec t : mState.visibleTickets(u)) {
            if (t.holder.equals(u.tguard_id) && (tkid.isEmpty() ? t.order_no.equals(orderNo) : t.tkid.equals(tkid))) {
                list.add(t);
            }
        }
        return list;
    }

    // ------------------------------------------------------------------------ distribution page

    /** Offers the ticket (tkid) or the order (group) and shows the share links with the offer. */
    Reply distributionPage(Exchange ex) {
        User u = mState.userByTid(ex.param("tid"));
        if (u == null || !u.logged_in) {
            return page(ex, null, "チケットの受け渡し", para("ログインしてください。"));
        }
        String tkid = ex.param("tkid");
        List<TicketRec> tickets = heldTickets(u, ex.param("order_no"), tkid);
        if (tickets.isEmpty()) {
            return page(ex, u, "チケットの受け渡し", para("受け渡しできるチケットがありません。"));
        }
        boolean group = tkid.isEmpty();
        Handover h = mApi.offer(u, tickets, group ? "group" : "single");
        if (h == null) {
            return page(ex, u, "チケットの受け渡し", para("このチケットは現在受け渡しできません。"));
        }
        String reception = (group ? HOOK_GROUP_RECEPTION : HOOK_RECEPTION) + "?session_id=" + h.session_id;
        String subject = concertTitle(tickets.get(0)) + " のチケット";
        String text = u.name + "さんからチケットが届いています。受け取りはこちら: " + reception;
        String first = tickets.get(0).tkid;
        StringBuilder body = new StringBuilder();
        for (TicketRec t : tickets) {
            body.append(para(ticketLine(t)));
        }
        body.append(para("受け取り期限: " + new Date(h.expires_at * 1000L)));
        body.append(link("mail", HOOK_DISTRIBUTE + "/mail?subject=" + q(subject) + "&text=" + q(text) + "&tkid=" + q(first), "メールで送る"));
        body.append(link("line", HOOK_DISTRIBUTE + "/line?text=" + q(text) + "&tkid=" + q(first), "メッセージアプリで送る"));
        body.append(link("qr", HOOK_DISTRIBUTE + "/qr?text=" + q(reception) + "&tkid=" + q(first), "QRコードで送る"));
        return page(ex, u, "チケットの受け渡し", body.toString());
    }

    // ------------------------------------------------------------------------ trade page

    Reply tradePage(Exchange ex) {
        User u = mState.userByTid(ex.param("tid"));
        if (u == null || !u.logged_in) {
            return page(ex, null, "リセール", para("ログインしてください。"));
        }
        String tkid = ex.param("tkid");
        List<TicketRec> tickets = heldTickets(u, ex.param("order_no"), tkid);
        if (tickets.isEmpty()) {
            return page(ex, u, "リセール", para("出品できるチケットがありません。")
                    + link("close", HOOK_TRADE + "/close", "閉じる"));
        }
        String first = tickets.get(0).tkid;
        String action = ex.param("action");
        if (action.equals("exhibit") || action.equals("cancel")) {
            boolean exhibit = action.equals("exhibit");
            int changed = 0;
            for (TicketRec t : tickets) {
                if (!exhibit || (t.consumption_status == 0 && mState.pendingHandover(t.tkid) == null)) {
                    t.is_trading = exhibit ? 1 : 0;
                    t.is_trade_selected = exhibit ? 1 : 0;
                    changed++;
                }
            }
            String message = changed == 0 ? "出品できませんでした。" : exhibit ? "出品しました。" : "出品を取り消しました。";
            return page(ex, u, "リセール", para(message)
                    + link("done", HOOK_TRADE + "/complete?tkid=" + q(first) + "&cancelled=" + (exhibit ? "0" : "1"), "チケット画面へ戻る"));
        }
        String self = mBase + TRADE_PAGE + "?tid=" + q(u.tguard_id) + "&order_no=" + q(ex.param("order_no"))
                + "&tkid=" + q(tkid);
        StringBuilder body = new StringBuilder();
        for (TicketRec t : tickets) {
            body.append(para(ticketLine(t) + (t.is_trading != 0 ? " 出品中" : "")));
        }
        body.append(link("exhibit", self + "&action=exhibit", "出品する"));
        body.append(link("cancel", self + "&action=cancel", "出品を取り消す"));
        body.append(link("close", HOOK_TRADE + "/close?tkid=" + q(first), "閉じる"));
        return page(ex, u, "リセール", body.toString());
    }

    // ------------------------------------------------------------------------ SMS page

    Reply smsPage(Exchange ex) {
        User u = mState.userByTid(ex.param("tid"));
        if (u == null) {
            return page(ex, null, "SMS認証", para("ユーザーが見つかりません。"));
        }
        String sent = mState.smsCodes.get(u.tguard_id);
        if (ex.param("action").equals("verify")) {
            if (sent != null && sent.equals(ex.param("code"))) {
                u.sms_verified = true;
                mState.smsCodes.remove(u.tguard_id);
                return page(ex, u, "SMS認証", para("認証が完了しました。")
                        + link("complete", HOOK_SMS_COMPLETE, "ログインへ進む"));
            }
            return page(ex, u, "SMS認証", para("認証コードが正しくありません。") + smsForm(u));
        }
        String code = String.format("%06d", mRandom.nextInt(1000000));
        mState.smsCodes.put(u.tguard_id, code);
        return page(ex, u, "SMS認証", para(u.phone_number + " に認証コードを送信しました。") + smsForm(u)
                + link("stampcheck", HOOK_STAMP_CHECK, "スタンプチェック"));
    }

    private String smsForm(User u) {
        return "<form id=\"verify\" method=\"get\" action=\"" + esc(mBase + SMS_PAGE) + "\">"
                + hidden("action", "verify") + hidden("tid", u.tguard_id)
                + "<input type=\"text\" name=\"code\"><input type=\"submit\" value=\"認証する\"></form>\n";
    }

    // ------------------------------------------------------------------------ device change

    Reply deviceChangePage(Exchange ex, boolean loginLimit) {
        User u = mState.userByTid(ex.param("tid"));
        String title = loginLimit ? "機種変更の本人確認" : "電話番号変更の本人確認";
        if (u == null) {
            return page(ex, null, title, para("ユーザーが見つかりません。"));
        }
        if (ex.param("action").equals("confirm")) {
            if (loginLimit) {
                u.login_limit = false;
            } else {
                u.number_change_limit = false;
            }
            return page(ex, u, title, para("本人確認が完了しました。もう一度ログインしてください。")
                    + link("complete", HOOK_SMS_COMPLETE, "閉じる"));
        }
        String path = loginLimit ? "/appli/v2/device/login_limit.php" : "/appli/v2/device/number_change_limit.php";
        return page(ex, u, title, para((loginLimit ? "機種変更" : "電話番号の変更") + "の回数が上限に達しています。")
                + "<form id=\"confirm\" method=\"get\" action=\"" + esc(mBase + path) + "\">"
                + hidden("action", "confirm") + hidden("tid", u.tguard_id)
                + "<input type=\"submit\" value=\"本人確認をする\"></form>\n");
    }

    // ------------------------------------------------------------------------ WebView screens

    Reply information(Exchange ex) {
        User u = currentUser(ex);
        StringBuilder body = new StringBuilder();
        String info = mState.data.settings.information;
        body.append(para(info.isEmpty() ? "お知らせはありません。" : info));
        for (JsonObject item : mState.data.feed) {
            if (State.str(item, "category").equals("1")) {
                body.append(link("info" + State.str(item, "id"), State.str(item, "link"), State.str(item, "title")));
            }
        }
        return page(ex, u, "お知らせ", body.toString());
    }

    Reply notes(Exchange ex) {
        return page(ex, currentUser(ex), "ご利用上の注意",
                para("チケットは公演当日まで大切に保管してください。") + supportHooks(true));
    }

    Reply userInfo(Exchange ex) {
        User u = currentUser(ex);
        if (u == null) {
            return page(ex, null, "会員情報", para("ログインしていません。") + supportHooks(true));
        }
        String upload = HOOK_UPLOAD + encode(mBase + UPLOAD_API + "?kind=face&tid=" + u.tguard_id);
        return page(ex, u, "会員情報", para("お名前: " + u.name) + para("会員ID: " + u.emtg_id)
                + para("電話番号: " + u.phone_number)
                + link("upload", upload, "顔写真を登録する") + supportHooks(true));
    }

    Reply support(Exchange ex) {
        User u = currentUser(ex);
        return page(ex, u, "設定", para(u == null ? "ログインしていません。" : u.name + " さん")
                + supportHooks(true));
    }

    Reply piaCloak(Exchange ex) {
        User u = currentUser(ex);
        StringBuilder body = new StringBuilder();
        if (u == null) {
            body.append(para("ログインしていません。"));
        } else if (u.partner_linked) {
            body.append(para(ex.param("linked").equals("1") ? "連携しました。" : "連携済みです。"));
        } else {
            body.append(para("提携サービスのIDと連携していません。"));
            body.append(link("login", mBase + PIA_CLOAK_LOGIN, "連携する"));
            body.append(link("login_scheme", HOOK_PIA_LOGIN_SCHEME, "アプリで連携する"));
        }
        body.append(supportHooks(false));
        return page(ex, u, "提携サービス連携", body.toString());
    }

    /** Only reached when not intercepted by the app: points at the sign-in provider. */
    Reply piaCloakLogin(Exchange ex) {
        return page(ex, currentUser(ex), "提携サービス連携",
                link("authorize", mBase + "/partner/oauth/authorize?client_id=" + CLIENT_ID
                        + "&response_type=code&redirect_uri=" + q("quatedorticket.auth:/oauth2redirect"), "サインイン"));
    }

    Reply qrTicket(Exchange ex) {
        User u = currentUser(ex);
        TicketRec t = mState.ticketRec(ex.param("tkid"));
        if (u == null) {
            return page(ex, null, "QRチケット", para("ログインしていません。"));
        }
        if (t == null || !mState.visibleTickets(u).contains(t)) {
            return page(ex, u, "QRチケット", para("チケットが見つかりません。"));
        }
        return page(ex, u, "QRチケット", para(ticketLine(t))
                + "<p id=\"qr\">" + esc(State.str(t.fields, "qr_data")) + "</p>\n"
                + para(t.consumption_status == 0 ? "未使用" : "使用済み"));
    }

    Reply inputName(Exchange ex) {
        User u = mState.activeUser(ex.param("uuid"));
        if (u == null) {
            u = mState.userByTid(ex.param("tid"));
        }
        if (u == null) {
            return page(ex, null, "お名前の登録", para("ログインしていません。")
                    + link("later", HOOK_REGISTED_NAME + "?result=0", "閉じる"));
        }
        String name = ex.param("name").trim();
        if (!name.isEmpty()) {
            u.name = name;
            u.is_kana_fullname_ok = true;
            return page(ex, u, "お名前の登録", para("登録しました。")
                    + link("done", HOOK_REGISTED_NAME + "?result=1", "閉じる"));
        }
        return page(ex, u, "お名前の登録", para("チケットに表示するお名前を登録してください。")
                + "<form id=\"name\" method=\"get\" action=\"" + esc(mBase + "/appli/v2/input_name.php") + "\">"
                + hidden("uuid", u.uuid) + hidden("tid", u.tguard_id)
                + "<input type=\"text\" name=\"name\"><input type=\"submit\" value=\"登録する\"></form>\n"
                + link("later", HOOK_REGISTED_NAME + "?result=0", "あとで"));
    }

    Reply fcAuth(Exchange ex) {
        User u = mState.userByTid(ex.param("tid"));
        Handover h = mState.handoverRec(ex.param("s"));
        if (u == null || h == null || !h.kind.equals("group") || !h.status.equals("pending")) {
            return page(ex, u, "ファンクラブ会員認証", para("認証できる受け渡しがありません。"));
        }
        mState.fcAuthorized.add(u.tguard_id + "|" + h.session_id);
        return page(ex, u, "ファンクラブ会員認証", para("会員認証が完了しました。")
                + link("receive", HOOK_GROUP_RECEPTION + "?session_id=" + h.session_id, "チケットを受け取る"));
    }

    Reply memorialCollection(Exchange ex) {
        User u = currentUser(ex);
        StringBuilder body = new StringBuilder();
        if (u != null) {
            for (TicketRec t : mState.visibleTickets(u)) {
                String url = State.str(mState.concert(t.cid), "privilege_url_lc");
                if (!url.isEmpty()) {
                    body.append(link("lc" + t.tkid, url, concertTitle(t)));
                }
            }
        }
        return page(ex, u, "メモリアルコレクション", body.length() == 0 ? para("コレクションはありません。") : body.toString());
    }

    Reply tradeStatus(Exchange ex) {
        User u = currentUser(ex);
        StringBuilder body = new StringBuilder();
        if (u != null) {
            for (TicketRec t : mState.visibleTickets(u)) {
                if (t.is_trading != 0) {
                    body.append(para(ticketLine(t) + " 出品中"));
                }
            }
        }
        return page(ex, u, "リセール状況", body.length() == 0 ? para("出品中のチケットはありません。") : body.toString());
    }

    // ------------------------------------------------------------------------ sign-up pages

    Reply inputMail(Exchange ex) {
        StringBuilder form = new StringBuilder("<form id=\"mail\" method=\"get\" action=\""
                + esc(mBase + "/appli/v2/regist/send_mail.php") + "\">");
        for (Map.Entry<String, String> e : ex.params.entrySet()) {
            form.append(hidden(e.getKey(), e.getValue()));
        }
        form.append("<input type=\"email\" name=\"mail\"><input type=\"submit\" value=\"送信\"></form>\n");
        return page(ex, null, "会員登録", para("メールアドレスを入力してください。") + form);
    }

    Reply sendMail(Exchange ex) {
        String mail = ex.param("mail").trim();
        if (mail.isEmpty() || !mail.contains("@")) {
            return page(ex, null, "会員登録", para("メールアドレスが正しくありません。"));
        }
        if (mState.userByLoginId(mail) != null) {
            return page(ex, null, "会員登録", para("このメールアドレスは登録済みです。"));
        }
        String token = mState.newId("reg");
        mState.signups.put(token, mail);
        String session = ex.param("session_id");
        String mailLink = HOOK_REGIST + "?token=" + token + (session.isEmpty() ? "" : "&session_id=" + q(session));
        return page(ex, null, "会員登録", para(mail + " にメールを送信しました。メールのリンクから登録を続けてください。")
                + link("mail_link", mailLink, "メールのリンク"));
    }

    Reply inputPassword(Exchange ex) {
        String token = ex.param("token");
        if (!mState.signups.containsKey(token)) {
            return page(ex, null, "会員登録", para("このリンクは無効です。"));
        }
        return page(ex, null, "会員登録", para(mState.signups.get(token) + " で登録します。")
                + "<form id=\"password\" method=\"get\" action=\"" + esc(mBase + "/appli/v2/regist/complete.php") + "\">"
                + hidden("token", token) + hidden("session_id", ex.param("session_id"))
                + "<input type=\"text\" name=\"name\"><input type=\"password\" name=\"password\">"
                + "<input type=\"submit\" value=\"登録する\"></form>\n");
    }

    Reply registComplete(Exchange ex) {
        String token = ex.param("token");
        String mail = mState.signups.get(token);
        String password = ex.param("password");
        if (mail == null || password.isEmpty()) {
            return page(ex, null, "会員登録", para(mail == null ? "このリンクは無効です。" : "パスワードを入力してください。"));
        }
        mState.signups.remove(token);
        int n = mState.data.users.size() + 1;
        User u = new User();
        u.login_id = mail;
        u.password = password;
        u.uuid = mState.newId("uuid-new-");
        u.tguard_id = String.format("T9%03d", n);
        u.emtg_id = String.format("E9%03d", n);
        u.name = ex.param("name").trim();
        u.is_kana_fullname_ok = !u.name.isEmpty();
        u.logged_in = false;
        mState.data.users.add(u);
        String session = ex.param("session_id");
        String success = HOOK_REGIST_SUCCESS + "?emtg_id=" + q(u.emtg_id) + "&password=" + q(password)
                + (session.isEmpty() ? "" : "&session_id=" + q(session));
        return page(ex, null, "会員登録", para("登録が完了しました。会員ID: " + u.emtg_id)
                + link("success", success, "ログインする"));
    }

    // ------------------------------------------------------------------------ web ticket receive

    Reply receiveIndex(Exchange ex) {
        User u = currentUser(ex);
        if (u == null) {
            return page(ex, null, "チケットを受け取る", para("ログインしていません。"));
        }
        return page(ex, u, "チケットを受け取る", para("受け取り方法を選んでください。")
                + link("getphone1", HOOK_GETPHONE1 + u.uuid + "/emtg/0", "電話番号で受け取る"));
    }

    Reply getPhone1(Exchange ex) {
        User u = currentUser(ex);
        if (u == null) {
            return page(ex, null, "チケットを受け取る", para("ログインしていません。"));
        }
        String phone = ex.param("phone_number").isEmpty() ? u.phone_number : ex.param("phone_number");
        int waiting = 0;
        for (Delivery d : mState.data.deliveries) {
            if (d.received_by.isEmpty() && d.phone_number.equals(phone)) {
                waiting++;
            }
        }
        String prefix = HOOK_GETPHONE2 + u.uuid + "/" + (ex.param("type").isEmpty() ? "emtg" : ex.param("type")) + "/";
        return page(ex, u, "チケットを受け取る", para(phone + " 宛の受け取り待ち: " + waiting + "件")
                + "<form id=\"codes\" onsubmit=\"location.href='" + esc(prefix)
                + "'+encodeURIComponent(this.code.value)+'/'+encodeURIComponent(this.pin.value);return false;\">"
                + "<input type=\"text\" name=\"code\"><input type=\"text\" name=\"pin\">"
                + "<input type=\"submit\" value=\"受け取る\"></form>\n");
    }

    Reply getPhone2(Exchange ex) {
        User u = currentUser(ex);
        if (u == null) {
            return page(ex, null, "チケットを受け取る", para("ログインしていません。"));
        }
        String phone = ex.param("phone_number");
        for (Delivery d : mState.data.deliveries) {
            if (d.received_by.isEmpty() && d.activation_code.equals(ex.param("activation_code"))
                    && d.pin.equals(ex.param("password")) && (phone.isEmpty() || phone.equals(d.phone_number))) {
                return deliver(u, d);
            }
        }
        return page(ex, u, "チケットを受け取る", para("受け取りコードまたは暗証番号が正しくありません。")
                + link("getphone1", HOOK_GETPHONE1 + u.uuid + "/emtg/0", "やり直す"));
    }

    /** Receive by display number: first a confirm form, then the tickets move. */
    Reply receiveForm(Exchange ex) {
        User u = currentUser(ex);
        if (u == null) {
            return page(ex, null, "チケットを受け取る", para("ログインしていません。"));
        }
        Delivery found = null;
        for (Delivery d : mState.data.deliveries) {
            if (d.disp_no.equals(ex.param("orderno"))) {
                found = d;
            }
        }
        if (found == null) {
            return page(ex, u, "チケットを受け取る", para("受付番号が見つかりません。"));
        }
        if (!found.received_by.isEmpty()) {
            return page(ex, u, "チケットを受け取る", para("このチケットは受け取り済みです。")
                    + link("mytickets", mBase + "/appli/v2/mytickets.php?_mytk_=1", "マイチケットへ"));
        }
        if (ex.param("confirm").equals("1")) {
            return deliver(u, found);
        }
        return page(ex, u, "チケットを受け取る", para("受付番号 " + found.disp_no + " のチケット " + found.tkids.size() + " 枚を受け取ります。")
                + "<form id=\"confirm\" method=\"post\" action=\"" + esc(mBase + RECEIVE_FORM) + "\">"
                + hidden("uuid", u.uuid) + hidden("tid", u.tguard_id) + hidden("type", ex.param("type"))
                + hidden("orderno", found.disp_no) + hidden("confirm", "1")
                + "<input type=\"submit\" value=\"受け取る\"></form>\n");
    }

    private Reply deliver(User u, Delivery d) {
        for (String tkid : d.tkids) {
            TicketRec t = mState.ticketRec(tkid);
            if (t != null) {
                t.holder = u.tguard_id;
                t.applicant = u.tguard_id;
                t.viewed = false;
            }
        }
        d.received_by = u.tguard_id;
        return Reply.redirect(303, mBase + RECEIVE_COMPLETE + "?count=" + d.tkids.size());
    }

    Reply receiveComplete(Exchange ex) {
        return page(ex, currentUser(ex), "受け取り完了", para(ex.param("count") + " 枚のチケットを受け取りました。")
                + link("mytickets", mBase + "/appli/v2/mytickets.php?_mytk_=1", "マイチケットへ"));
    }

    Reply myTickets(Exchange ex) {
        User u = currentUser(ex);
        StringBuilder body = new StringBuilder();
        if (u != null) {
            for (TicketRec t : mState.visibleTickets(u)) {
                body.append(para(ticketLine(t)));
            }
        }
        return page(ex, u, "マイチケット", body.length() == 0 ? para("チケットはありません。") : body.toString());
    }

    // ------------------------------------------------------------------------ partner sign-in

    /** Authorization endpoint: issues a code and sends it to the redirect URI with the same state. */
    Reply authorize(Exchange ex) {
        String redirect = ex.param("redirect_uri");
        if (!ex.param("client_id").equals(CLIENT_ID) || !ex.param("response_type").equals("code") || redirect.isEmpty()) {
            return Reply.html("サインイン", para("リクエストが正しくありません。")).status(400);
        }
        // A code is issued at once, with no sign-in or consent step for the user, whereas an OAuth
        // 2.0 authorization server authenticates the resource owner before it redirects back with
        // a code.
        String code = mState.newId("code");
        JsonObject issued = new JsonObject();
        issued.addProperty("client_id", CLIENT_ID);
        issued.addProperty("redirect_uri", redirect);
        issued.addProperty("state", ex.param("state"));
        issued.addProperty("nonce", ex.param("nonce"));
        issued.addProperty("code_challenge", ex.param("code_challenge"));
        issued.addProperty("used", false);
        mState.authCodes.put(code, issued);
        String state = ex.param("state");
        return Reply.redirect(302, redirect + (redirect.contains("?") ? "&" : "?") + "code=" + q(code)
                + (state.isEmpty() ? "" : "&state=" + q(state)));
    }

    /** Token endpoint (the app never calls it): exchanges an issued code. */
    Reply token(Exchange ex) {
        // Only the code's presence and the grant_type are checked here: the stored "used" flag is
        // never read or set, and redirect_uri and any PKCE code_verifier are ignored, whereas an
        // OAuth 2.0 token endpoint refuses a reused code, a redirect_uri that differs from the
        // authorization request and a verifier that does not match the stored code_challenge.
        JsonObject issued = mState.authCodes.get(ex.param("code"));
        if (issued == null || !ex.param("grant_type").equals("authorization_code")) {
            JsonObject o = Api.envelope(false, Api.PARAMETER_ERROR, "invalid_grant");
            o.addProperty("error", "invalid_grant");
            return Reply.json(o).status(400);
        }
        JsonObject o = Api.envelope(true, Api.OK, "");
        o.addProperty("access_token", "at-" + ex.param("code"));
        o.addProperty("token_type", "Bearer");
        o.addProperty("expires_in", 3600);
        return Reply.json(o);
    }

    // ------------------------------------------------------------------------ other pages, images

    /** Information pages of the service and of the catalogue (FAQ, guide, detail pages, ...). */
    Reply infoPage(Exchange ex) {
        StringBuilder body = new StringBuilder(para(ex.path));
        for (Map.Entry<String, String> e : ex.params.entrySet()) {
            body.append(para(e.getKey() + ": " + e.getValue()));
        }
        return page(ex, currentUser(ex), "ご案内", body.toString());
    }

    /** A small generated PNG; its colour follows the file name. */
    Reply image(Exchange ex) {
        if (!ex.path.endsWith(".png")) {
            return Reply.html("Not Found", para(ex.path)).status(404);
        }
        return Reply.bytes("image/png", png(32, 32, ex.path.hashCode()));
    }

    Reply movie(Exchange ex) {
        // The body is plain UTF-8 text, not an MP4 container, even though the reply is labelled
        // video/mp4, so a player that tries to decode it will fail.
        return Reply.bytes("video/mp4", ("stand-in movie " + ex.path).getBytes(StandardCharsets.UTF_8));
    }

    /** Encodes a one-colour RGB PNG. */
    static byte[] png(int width, int height, int rgb) {
        try {
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            for (int y = 0; y < height; y++) {
                raw.write(0);
                for (int x = 0; x < width; x++) {
                    raw.write((rgb >> 16) & 0xff);
                    raw.write((rgb >> 8) & 0xff);
                    raw.write(rgb & 0xff);
                }
            }
            ByteArrayOutputStream zipped = new ByteArrayOutputStream();
            try (DeflaterOutputStream z = new DeflaterOutputStream(zipped)) {
                z.write(raw.toByteArray());
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
            ByteArrayOutputStream header = new ByteArrayOutputStream();
            writeInt(header, width);
            writeInt(header, height);
            header.write(new byte[] {8, 2, 0, 0, 0});
            chunk(out, "IHDR", header.toByteArray());
            chunk(out, "IDAT", zipped.toByteArray());
            chunk(out, "IEND", new byte[0]);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        writeInt(out, data.length);
        byte[] name = type.getBytes(StandardCharsets.US_ASCII);
        out.write(name);
        out.write(data);
        CRC32 crc = new CRC32();
        crc.update(name);
        crc.update(data);
        writeInt(out, (int) crc.getValue());
    }

    private static void writeInt(ByteArrayOutputStream out, int v) {
        out.write((v >>> 24) & 0xff);
        out.write((v >>> 16) & 0xff);
        out.write((v >>> 8) & 0xff);
        out.write(v & 0xff);
    }
}
