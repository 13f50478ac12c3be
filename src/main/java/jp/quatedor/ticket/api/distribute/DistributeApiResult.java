/*
 * Maps a distribution reply whose fields sit under a nested body object; each getter returns null
 * when that object is absent from the JSON.
 */
package jp.quatedor.ticket.api.distribute;

import com.google.gson.annotations.SerializedName;

import jp.quatedor.ticket.api.BaseApiResult;

/**
 * 配信を実行して返ってきたJSONをマップするクラス
 * 成功したらsessionIDとshareMessageが返る
 *
 */
public class DistributeApiResult extends BaseApiResult {

	/**
	 * Filled only by Gson through the SerializedName keys; nothing here writes its fields.
	 */
	private class Body {

		@SerializedName("message")    // JSONのキー名
		String mMessage;  // 処理した結果に関するメッセージ

		@SerializedName("sessionId")
		String mSessionID;  // sessionID

		@SerializedName("tkid")
		String mTicketId;

	}

	@SerializedName("body")    // JSONのキー名
	private Body mBody;

	public String getShareMessage() {
		if (mBody == null) return null;
		return mBody.mMessage;
	}

	public String getTicketId() {
		if (mBody == null) return null;
		return mBody.mTicketId;
	}

	public String getSessionId() {
		if (mBody == null) return null;
		return mBody.mSessionID;
	}

	public boolean isLoggdOut() {
		// Code 804 from the server is read as the user being logged out.
		return getCode() == 804;
	}

}
