/*
 * Shows a web page in a WebView and watches the links the user follows in it: one link opens the
 * version screen, one logs the user out, and two start an OAuth login in a browser through
 * AppAuth. For logout, the user confirms in a dialog, and then LogoutApiLoader runs on loader id 0
 * with the activity as its callbacks. When that succeeds, the stored login is dropped and the
 * screen closes. For login, the authorization response comes back through onActivityResult and its
 * values are copied into fields. A confirmation dialog then starts NewLoginApiLoader (id 101),
 * which reads those fields when it is created. So the fields must be filled before that loader is
 * restarted.
 */
package jp.quatedor.ticket.activity.web;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.RadioButton;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.ixvabex.bootstrap.utils.SystemInfo;

import jp.quatedor.ticket.R;
import jp.quatedor.ticket.TicketApplication;
import jp.quatedor.ticket.activity.VersionActivity;
import jp.quatedor.ticket.api.login.NewLoginApiResult;
import jp.quatedor.ticket.api.logout.LogoutApiResult;
import jp.quatedor.ticket.loader.LogoutApiLoader;
import jp.quatedor.ticket.loader.NewLoginApiLoader;
import jp.quatedor.ticket.util.Analytics;

import net.openid.appauth.AppAuthConfiguration;
import net.openid.appauth.AuthorizationRequest;
import net.openid.appauth.AuthorizationResponse;
import net.openid.appauth.AuthorizationService;
import net.openid.appauth.AuthorizationServiceConfiguration;
import net.openid.appauth.ResponseTypeValues;
import net.openid.appauth.browser.AnyBrowserMatcher;
import net.openid.appauth.browser.BrowserMatcher;
import net.openid.appauth.connectivity.DefaultConnectionBuilder;

public class PiaCloakActivity extends AbstractBaseWebActivity implements LoaderManager.LoaderCallbacks<LogoutApiResult> {
    /**
     * Each of these URLs is matched with equals in shouldOverrideUrlLoading, so a link must be
     * exactly equal to one of them. For example, the logout URL with "?x=1" added does not match
     * and falls through to the superclass.
     */
    private static final String URL_VERSION = TicketApplication.getStringResource(R.string.url_fook_support_version_info);
    private static final String URL_LOGOUT = TicketApplication.getStringResource(R.string.url_fook_support_logout);
    private static final String URL_PIA_CLOAK_LOGIN = TicketApplication.getStringResource(R.string.web_url_pia_cloak_login);
    private static final String URL_PIA_CLOAK_LOGIN_SCHEME = TicketApplication.getStringResource(R.string.web_url_pia_cloak_login_scheme);
    /**
     * Login loader id. The logout loader uses the literal id 0, so the two requests never replace
     * each other.
     */
    private static final int LOADER_ID_NEW_LOGIN = 101;
    /**
     * Request code given to startActivityForResult for the browser login; onActivityResult handles
     * only this code.
     */
    private static final int RC_AUTH = 100;
    /**
     * Values from the last authorization response, read by NewLoginApiLoader when it is created.
     * All of them are set to null when the response cannot be read.
     */
    private String mAuthorizationCode;
    private String mCodeVerifier;
    private String mRedirectUri;
    private String mNonce;
    private String mState;
    private boolean mUsePendingIntents;

    /**
     * Lets AppAuth open the login page in any installed browser.
     */
    private BrowserMatcher mBrowserMatcher = AnyBrowserMatcher.INSTANCE;
    private AuthorizationService mAuthService;

    @Override
    protected void onDestroy() {
        // Releases the AppAuth service created in startAuthorization, if one exists.
        if (mAuthService != null) {
            mAuthService.dispose();
            mAuthService = null;
        }
        super.onDestroy();
    }


    @Override
    protected void onStart() {
        super.onStart();
        Analytics.sendScreen(this, Analytics.Screen.LOGIN);
        ((RadioButton) findViewById(R.id.btnSettings)).setChecked(true);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Discards the logout loader (id 0) when the screen pauses. The login loader (101) is not
        // touched here.
        getSupportLoaderManager().destroyLoader(0);
    }

    @Override
    protected boolean shouldOverrideUrlLoading(WebView webView, String url) {
        // Returning true keeps the WebView from loading these URLs itself. Both login URLs start
        // the same flow.
        if (URL_VERSION.equals(url)) {
            startActivity(new Intent(this, VersionActivity.class), ActivityMode.PUSHED);
            return true;
        } else if (URL_LOGOUT.equals(url)) {
            showConfirm(R.string.dialog_message_logout_confirm,
                    R.string.dialog_button_ok, R.string.dialog_button_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                // Connectivity is checked only after the user confirms, so an
                                // offline user sees an alert instead of a request that would fail.
                                if (!SystemInfo.isConnectInternet(PiaCloakActivity.this)) {
                                    showAlert(R.string.alert_message_logout_offline, null);
                                } else {
                                    // restartLoader replaces any earlier logout loader with id 0,
                                    // so each confirmation starts a new request.
                                    getSupportLoaderManager().restartLoader(0, null, PiaCloakActivity.this);
                                }
                            }
                        }
                    });
            return true;
        } else if (URL_PIA_CLOAK_LOGIN.equals(url)) {
            startAuthorization();
            return true;
        } else if (URL_PIA_CLOAK_LOGIN_SCHEME.equals(url)) {
            startAuthorization();
            return true;
        }
        return super.shouldOverrideUrlLoading(webView, url);
    }

    @Override
    protected boolean isCheckLogin() {
        return true;
    }

    @Override
    protected boolean isLeftMenuEnable() {
        return false;
    }

    @Override
    protected boolean isFabShow() {
        return false;
    }

    @Override
    public Loader<LogoutApiResult> onCreateLoader(int id, Bundle args) {
        // Shows the overlay when a request starts. Every branch of onLoadFinished and
        // onLoaderReset hides it again.
        setProgressOverlayVisible(true);
        return new LogoutApiLoader(this);
    }

    @Override
    public void onLoadFinished(Loader<LogoutApiResult> loader, LogoutApiResult result) {
        // A null result is shown as a timeout. needRetry shows the server's message and keeps the
        // user logged in. Any other result clears the login data and closes the screen.
        if (result == null) {
            setProgressOverlayVisible(false);
            showAlert(R.string.alert_message_logout_timeout, null);
        } else if (result.needRetry()) {
            setProgressOverlayVisible(false);
            showAlert(result.getMessage(), null);
        } else {
            dropLoginInformation();
            setProgressOverlayVisible(false);
            finish();
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Turns off the closing transition animation.
        overridePendingTransition(0, 0);
    }

    @Override
    public void onLoaderReset(Loader<LogoutApiResult> loader) {
        setProgressOverlayVisible(false);
    }

    @Override
    void onInitialLoad() {
        load(R.string.api_pia_cloak);
    }

    /**
     * Kept as a separate callbacks object because the activity already implements LoaderCallbacks
     * for LogoutApiResult, and Java does not let a class implement the same generic interface
     * twice with different type arguments.
     */
    private LoaderManager.LoaderCallbacks<NewLoginApiResult> mNewLoginLoaderCallbacks = new LoaderManager.LoaderCallbacks<NewLoginApiResult>() {
        @Override
        public Loader<NewLoginApiResult> onCreateLoader(int id, Bundle args) {
            setProgressOverlayVisible(true);
            // Reads the response fields at creation time, so AuthorizationResult must have set
            // them before the loader is restarted.
            return new NewLoginApiLoader(PiaCloakActivity.this, mAuthorizationCode, mCodeVerifier, mRedirectUri, mNonce, mState);
        }

        @Override
        public void onLoadFinished(Loader<NewLoginApiResult> loader, NewLoginApiResult result) {
            try {
                if (result == null) {
                    showAlert(R.string.alert_message_login_timeout, null);
                } else if (result.getCode() == 200) {
                    final String refreshUrl = result.getRefreshUrl();
                    if (refreshUrl != null && refreshUrl.length() > 0) {
                        load(refreshUrl, false);
                    } else {
                        mWebView.reload();
                    }
                } else {
                    showAlert(result.getMessage(), null);
                }
            } finally {
                // In finally, so the overlay is hidden even if one of the branches throws.
                setProgressOverlayVisible(false);
            }
        }

        @Override
        public void onLoaderReset(Loader<NewLoginApiResult> loader) {
            setProgressOverlayVisible(false);
        }
    };

    private void startAuthorization() {
        String strAuth = getString(R.string.AUTH_AUTHORIZATION_ENDPOINT);
        String strToken = getString(R.string.AUTH_TOKEN_ENDPOINT);
        Uri uriAuth = Uri.parse(strAuth);
        Uri uriToken = Uri.parse(strToken);

        AuthorizationServiceConfiguration config = new AuthorizationServiceConfiguration(
                uriAuth,
                uriToken);

        String codeId = getString(R.string.AUTH_CLIENT_ID);

        String str_redirect = getString(R.string.AUTH_REDIRECT_URI);
        Uri redirect = Uri.parse(str_redirect);

        // Asks for an authorization code. AppAuth's builder creates the state and the PKCE code
        // verifier by default, and they come back later on response.request.
        AuthorizationRequest.Builder authRequestBuilder = new AuthorizationRequest.Builder(
                config,
                codeId,
                ResponseTypeValues.CODE,
                redirect);

        authRequestBuilder.setScope(getString(R.string.AUTH_SCOPE));

        AuthorizationRequest request = authRequestBuilder.build();

        mUsePendingIntents = false;

        // Disposes the old service before making a new one, so only one is held at a time. If
        // opening the browser intent fails for any reason, the user gets an alert instead of a
        // crash.
        try {
            if (mAuthService != null) {
                mAuthService.dispose();
            }
            mAuthService = createAuthorizationService();
            startActivityForResult(mAuthService.getAuthorizationRequestIntent(request), RC_AUTH);
        } catch (Exception e) {
            showAlert(R.string.alert_message_login_browser_error, null);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Other request codes are left to the superclass. Only RC_AUTH continues to the login
        // handling.
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == RC_AUTH) {
            AuthorizationResult(requestCode, resultCode, data);
        }
    }

    private void AuthorizationResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == RC_AUTH) {
            // A cancelled browser login is ignored: no fields change and no dialog appears.
            if ((resultCode != RESULT_CANCELED)) {
                final AuthorizationResponse response = AuthorizationResponse.fromIntent(data);

                try {
                    // When AuthorizationResponse.fromIntent finds no response, it returns null,
                    // and reading from it throws here; the catch below handles that.
                    final String authorizationCode = response.authorizationCode;
                    final String codeVerifier = response.request.codeVerifier;
                    final String redirectUri = response.request.redirectUri.toString();
                    final String nonce = response.request.nonce;
                    final String state = response.request.state;

                    mAuthorizationCode = authorizationCode;
                    mCodeVerifier = codeVerifier;
                    mRedirectUri = redirectUri;
                    mNonce = nonce;
                    mState = state;
                } catch (Exception exception) {
                    // No usable response (e.g. an authorization error): clear the stored values
                    mAuthorizationCode = null;
                    mCodeVerifier = null;
                    mRedirectUri = null;
                    mNonce = null;
                    mState = null;
                    return;
                }
                // Reached only when every value was read, so the dialog never starts a login with
                // values left over from an earlier response.
                onNewLogin();
            }
        }
    }

    public void onNewLogin() {
        showDialog(R.string.confirm_title_must_read, getString(R.string.confirm_message_must_read),
                R.string.confirm_button_register2, R.string.dialog_button_cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            if (!SystemInfo.isConnectInternet(PiaCloakActivity.this)) {
                                showAlert(R.string.alert_message_login_offline, null);
                            } else {
                                // restartLoader discards any earlier loader 101, so the request
                                // uses the fields as they are now.
                                getSupportLoaderManager().restartLoader(LOADER_ID_NEW_LOGIN, null, mNewLoginLoaderCallbacks);
                            }
                        }
                    }
                });
    }

    /**
     * Builds a new AppAuth service that accepts any browser and uses the library's default HTTP
     * connection builder.
     */
    private AuthorizationService createAuthorizationService() {

        AppAuthConfiguration.Builder appAuthConfigurationBuilder = new AppAuthConfiguration.Builder();

        appAuthConfigurationBuilder.setBrowserMatcher(mBrowserMatcher);
        appAuthConfigurationBuilder.setConnectionBuilder(DefaultConnectionBuilder.INSTANCE);

        return new AuthorizationService(
                this,
                appAuthConfigurationBuilder.build());
    }
}
