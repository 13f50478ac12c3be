/*
 * Stand-in for the app's server. This is NOT the real service: it is a small local replacement
 * written for development and tests. It keeps users, sessions, the catalogue, tickets and their
 * hand-overs as state, seeded from stubs/server/data/seed.json, and answers each call the app makes
 * from the request and that state. It also stands in for the
 * partner sign-in provider (authorization code flow). Request signatures are not checked.
 */
package standin.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.function.Function;

import standin.server.Exchange.Reply;

/**
 * The HTTP side: listens on localhost, routes each path to its handler and records every request.
 *
 * Tests call {@link #ensureStarted()} (idempotent, one server per JVM on port 18765),
 * {@link #reset()} to go back to the seed, and {@link #state()} to read what happened.
 * Run it alone with {@code java standin.server.StandInServer [port] [seed.json]}.
 */
public final class StandInServer {

    /** The port the app's resources name (res/values/config.xml). */
    public static final int DEFAULT_PORT = 18765;
    /** System property naming the seed file; default stubs/server/data/seed.json. */
    public static final String SEED_PROPERTY = "standin.seed";
    private static final String SEED_PATH = "stubs/server/data/seed.json";

    private static StandInServer sShared;

    private final HttpServer mServer;
    private final State mState;
    private final String mBaseUrl;
    private final Map<String, Function<Exchange, Reply>> mRoutes = new LinkedHashMap<>();
    private final Map<String, Function<Exchange, Reply>> mPrefixRoutes = new LinkedHashMap<>();

    public StandInServer(int port, Path seedFile) throws IOException {
        mState = new State(seedFile);
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mBaseUrl = "http://localhost:" + mServer.getAddress().getPort();
        mServer.setExecutor(Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "stand-in-server");
            t.setDaemon(true);
            return t;
        }));
        mServer.createContext("/", this::handle);
        addRoutes(new Api(mState));
    }

    /** Starts the shared server on {@link #DEFAULT_PORT} once per JVM and returns it. */
    public static synchronized StandInServer ensureStarted() {
        if (sShared == null) {
            try {
                StandInServer server = new StandInServer(DEFAULT_PORT, findSeed());
                // The server's dispatcher thread takes the daemon flag of the thread that starts
                // it: started from a daemon thread, it does not keep a test JVM alive.
                Thread starter = new Thread(server::start, "stand-in-server-start");
                starter.setDaemon(true);
                starter.start();
                starter.join();
                sShared = server;
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IllegalStateException(e);
            } catch (IOException e) {
                throw new IllegalStateException("stand-in server could not start on port " + DEFAULT_PORT
                        + " (is another one running?)", e);
            }
        }
        return sShared;
    }

    /** The seed file: the system property, else stubs/server/data/seed.json here or above. */
    public static Path findSeed() {
        String property = System.getProperty(SEED_PROPERTY);
        if (property != null && !property.isEmpty()) {
            return Paths.get(property);
        }
        Path dir = Paths.get("").toAbsolutePath();
        while (dir != null) {
            Path candidate = dir.resolve(SEED_PATH);
            if (Files.isRegularFile(candidate)) {
                return candidate;
            }
            dir = dir.getParent();
        }
        throw new IllegalStateException("seed file " + SEED_PATH + " not found; set -D" + SEED_PROPERTY);
    }

    public void start() {
        mServer.start();
    }

    public void stop() {
        mServer.stop(0);
    }

    /** http://localhost:PORT */
    public String baseUrl() {
        return mBaseUrl;
    }

    public State state() {
        return mState;
    }

    /** Back to the seed: forgets every change, session and log. */
    public void reset() {
        try {
            mState.reset();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        Path seed = args.length > 1 ? Paths.get(args[1]) : findSeed();
        StandInServer server = new StandInServer(port, seed);
        server.start();
        System.out.println("stand-in server on " + server.baseUrl() + " (seed " + seed + ")");
    }

    // ------------------------------------------------------------------------ routing

    private void addRoutes(Api api) {
        Web web = new Web(mState, api, mBaseUrl);
        // JSON calls
        mRoutes.put("/api/login", api::login);
        mRoutes.put("/api/new_login", ex -> api.newLogin(ex, mBaseUrl));
        mRoutes.put("/api/login_check", api::loginCheck);
        mRoutes.put("/api/logout", api::logout);
        mRoutes.put("/api/mirror/active", ex -> api.mirror(ex, true));
        mRoutes.put("/api/mirror/grayout", ex -> api.mirror(ex, false));
        mRoutes.put("/api/contents", api::contents);
        mRoutes.put("/api/distribution/cancel", api::cancelDistribution);
        mRoutes.put("/api/distribution/distribute", api::distribute);
        mRoutes.put("/api/distribution/transfer", api::distribute);
        mRoutes.put("/api/distribution/receive", ex -> api.receive(ex, false));
        mRoutes.put("/api/distribution/receive_group", ex -> api.receive(ex, true));
        mRoutes.put("/api/distribution/return", api::returnDistribution);
        mRoutes.put("/api/feed", api::feed);
        mRoutes.put("/api/send_logs", api::sendLogs);
        mRoutes.put("/api/model_check", api::modelCheck);
        mRoutes.put("/api/ticket/return", api::returnTicket);
        mRoutes.put("/api/share/cancel", api::shareCancel);
        mRoutes.put("/api/stampinfo", api::stampInfo);
        mRoutes.put("/api/trade/exhibition_approval", ex -> api.exhibition(ex, true));
        mRoutes.put("/api/trade/exhibition_approval_cancel", ex -> api.exhibition(ex, false));
        mRoutes.put("/api/vaccine_certificate", api::vaccineCertificate);
        mRoutes.put("/api/face_picture", api::facePicture);
        mRoutes.put(Web.UPLOAD_API, api::uploadImage);
        mRoutes.put("/api/version_check", api::versionCheck);
        // signed HTML page calls
        mRoutes.put("/appli/v2/distribution/index.php", web::distributionPage);
        mRoutes.put(Web.TRADE_PAGE, web::tradePage);
        mRoutes.put(Web.SMS_PAGE, web::smsPage);
        mRoutes.put("/appli/v2/device/login_limit.php", ex -> web.deviceChangePage(ex, true));
        mRoutes.put("/appli/v2/device/number_change_limit.php", ex -> web.deviceChangePage(ex, false));
        // pages of the WebView screens
        mRoutes.put("/appli/v2/information.php", web::information);
        mRoutes.put("/appli/v2/notes.php", web::notes);
        mRoutes.put("/appli/v2/user_info.php", web::userInfo);
        mRoutes.put("/appli/v2/support.php", web::support);
        mRoutes.put(Web.PIA_CLOAK_PAGE, web::piaCloak);
        mRoutes.put(Web.PIA_CLOAK_LOGIN, web::piaCloakLogin);
        mRoutes.put("/appli/v2/qr_ticket.php", web::qrTicket);
        mRoutes.put("/appli/v2/input_name.php", web::inputName);
        mRoutes.put("/appli/v2/fc_auth.php", web::fcAuth);
        mRoutes.put("/appli/v2/privilege/memorial_collection_lc_list.php", web::memorialCollection);
        mRoutes.put("/appli/v2/trade/status.php", web::tradeStatus);
        mRoutes.put("/appli/v2/regist/input_mail.php", web::inputMail);
        mRoutes.put("/appli/v2/regist/send_mail.php", web::sendMail);
        mRoutes.put("/appli/v2/regist/input_password.php", web::inputPassword);
        mRoutes.put("/appli/v2/regist/complete.php", web::registComplete);
        mRoutes.put("/appli/v2/ticket_receive/index.php", web::receiveIndex);
        mRoutes.put("/appli/v2/ticket_receive/getphone1.php", web::getPhone1);
        mRoutes.put("/appli/v2/ticket_receive/getphone2.php", web::getPhone2);
        mRoutes.put(Web.RECEIVE_FORM, web::receiveForm);
        mRoutes.put(Web.RECEIVE_COMPLETE, web::receiveComplete);
        mRoutes.put("/appli/v2/mytickets.php", web::myTickets);
        // partner sign-in stand-in
        mRoutes.put("/partner/oauth/authorize", web::authorize);
        mRoutes.put("/partner/oauth/token", web::token);
        // information pages, images, movies
        mPrefixRoutes.put("/site/", web::infoPage);
        mPrefixRoutes.put("/partner/", web::infoPage);
        mPrefixRoutes.put("/pages/", web::infoPage);
        mPrefixRoutes.put("/images/", web::image);
        mPrefixRoutes.put("/movies/", web::movie);
    }

    private Function<Exchange, Reply> route(String path) {
        Function<Exchange, Reply> handler = mRoutes.get(path);
        if (handler == null) {
            for (Map.Entry<String, Function<Exchange, Reply>> e : mPrefixRoutes.entrySet()) {
                if (path.startsWith(e.getKey())) {
                    return e.getValue();
                }
            }
        }
        return handler;
    }

    private void handle(HttpExchange http) throws IOException {
        Reply reply;
        try {
            Exchange ex = Exchange.read(http);
            synchronized (mState) {
                mState.record(recorded(ex));
                Function<Exchange, Reply> handler = route(ex.path);
                if (handler != null) {
                    reply = handler.apply(ex);
                } else if (ex.path.startsWith("/api/")) {
                    reply = Api.fail(Api.PARAMETER_ERROR, "unknown api " + ex.path).status(404);
                } else {
                    reply = Reply.html("Not Found", "<p>" + Exchange.esc(ex.path) + "</p>").status(404);
                }
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply = Api.fail(Api.ERROR, "stand-in server error: " + e).status(500);
        }
        reply.send(http);
    }

    private static State.Recorded recorded(Exchange ex) {
        State.Recorded r = new State.Recorded();
        r.method = ex.method;
        r.path = ex.path;
        r.params = new LinkedHashMap<>(ex.params);
        r.headers = new LinkedHashMap<>(ex.headers);
        r.files = new LinkedHashSet<>(ex.files.keySet());
        return r;
    }
}
