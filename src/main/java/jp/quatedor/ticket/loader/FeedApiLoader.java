/*
 * Background loader that fetches one page of the feed for an artist, starting at a given offset.
 */
package jp.quatedor.ticket.loader;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

import jp.quatedor.ticket.api.feed.FeedApi;
import jp.quatedor.ticket.api.feed.FeedApiResult;

public class FeedApiLoader extends AsyncTaskLoader<FeedApiResult> {

	private String mArtistId;
	private int mOffset;

	public FeedApiLoader(final Context context, String artistId, int offset) {
		super(context);

		mArtistId = artistId;
		mOffset = offset;
	}

	@Override
	protected void onStartLoading() {
		// Always reloads on start, so each start sends a fresh page request.
		forceLoad();
	}

	@Override
	public FeedApiResult loadInBackground() {
		// The offset is passed through unchanged; the caller chooses it for each page.
		return new FeedApi(mArtistId, mOffset).request(getContext());
	}
}
