/*
 * Background loader that fetches face-picture status, either for the whole account (no id) or for
 * one picture id. It saves the returned status and message in matching preferences and deletes the
 * local picture whenever the status is not 200.
 */
package jp.quatedor.ticket.loader;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

import jp.quatedor.ticket.api.facepicture.FacePictureApi;
import jp.quatedor.ticket.api.facepicture.FacePictureApiResult;
import jp.quatedor.ticket.file.FacePictureManager;
import jp.quatedor.ticket.util.FacePicturePreferenceHelper;
import jp.quatedor.ticket.util.PreferenceHelper;

public class FacePictureLoader extends AsyncTaskLoader<FacePictureApiResult> {

	/**
	 * Null when built with the one-argument constructor; that null selects account-wide storage
	 * further down.
	 */
	private String mFacePictureId;

	public FacePictureLoader(final Context context) {
		super(context);
	}

	public FacePictureLoader(final Context context, final String facePictureId) {
		super(context);
		mFacePictureId = facePictureId;
	}

	@Override
	protected void onStartLoading() {
		forceLoad();
	}

	@Override
	public FacePictureApiResult loadInBackground() {
		FacePictureApi api = new FacePictureApi(mFacePictureId);
		FacePictureApiResult result = api.request(getContext());
		if (result != null) {
			int status = result.getCode();
			// Codes -1 and 801 skip all saving and deleting, but the result is still returned.
			if ((status != -1) && (status != 801)) {
				// With no id, the status and message go to global preferences; otherwise they are
				// stored under that id.
				if (mFacePictureId == null) {
					PreferenceHelper.saveFacePictureStatus(getContext(), status);
					PreferenceHelper.saveFacePictureApiResultMessage(getContext(), result.getMessage());
				} else {
					FacePicturePreferenceHelper.saveFacePictureStatusById(getContext(), mFacePictureId, status);
					FacePicturePreferenceHelper.saveFacePictureApiResultMessageById(getContext(), mFacePictureId, result.getMessage());
				}
				// For example, status 404 for id "x" stores 404 and its message under "x", then
				// deletes picture "x"; with status 200 nothing is deleted.
				if (status != 200) {
					FacePictureManager.delete(getContext(), mFacePictureId);
				}
			}
		}
		return result;
	}
}
