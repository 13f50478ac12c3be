/*
 * Refreshes the stored background image file for one ticket on a background thread through
 * TicketImageManager and produces no value.
 */
package jp.quatedor.ticket.loader;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

import jp.quatedor.ticket.file.TicketImageManager;
import jp.quatedor.ticket.model.Ticket;

/**
 * チケット背景画像ファイルの強制更新ローダー
 */
public class TicketBgUpdateLoader extends AsyncTaskLoader<Void> {

    private Ticket mTicket;

    public TicketBgUpdateLoader(Context context, Ticket ticket) {
        super(context);

        mTicket = ticket;
    }

    @Override
    protected void onStartLoading() {
        forceLoad();
    }

    @Override
    public Void loadInBackground() {

        TicketImageManager.update(getContext(), mTicket);
        // This is a Void loader, so null is the only result; callers learn only that the update
        // finished.
        return null;
    }

}
