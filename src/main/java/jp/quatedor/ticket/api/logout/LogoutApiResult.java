/*
 * Logout reply whose needRetry is true only when the code is 801.
 */
package jp.quatedor.ticket.api.logout;

import jp.quatedor.ticket.api.BaseApiResult;

public class LogoutApiResult extends BaseApiResult {

    @Override
    public boolean needRetry() {
        return getCode() == 801;
    }
}
