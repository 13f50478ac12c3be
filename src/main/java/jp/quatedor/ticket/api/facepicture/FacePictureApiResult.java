/*
 * Face picture result whose status is either parsed from the server's JSON or built locally by the
 * as-factories. The factories set only a code: 200 for success, 801 for an unexpected failure and
 * -1 for connection failure.
 */
package jp.quatedor.ticket.api.facepicture;

import jp.quatedor.ticket.api.BaseApiResult;

/**
 * 顔写真を取得してマップするためのクラス
 *
 */
public final class FacePictureApiResult extends BaseApiResult {

	// statusCode定数
	public static final int STATUS_CODE_FACE_CHECK = 855;   // 確認待ち
	public static final int STATUS_CODE_FACE_NG = 853;      // 顔写真NG
	/**
	 * -1 is set on the client side only, outside the server's 851 to 857 face codes.
	 */
	public static final int STATUS_CODE_FACE_CONNECTION_FAILD = -1; // 独自：取得失敗
	public static final int STATUS_CODE_FACE_REQUIRE_CARD = 854;    // 証明書の提出が必要
	public static final int STATUS_CODE_FACE_UNKNOWN = 0;           // 不明
	public static final int STATUS_CODE_FACE_NOT_REGISTERED = 851;  // 未登録
	public static final int STATUS_CODE_FACE_UNDER_CONCERNING = 852; // 顔写真審査中
	public static final int STATUS_CODE_FACE_WAIT = 856;            // 待機
	public static final int STATUS_CODE_FACE_REQUIRE_ID = 857;      // IDの提出が必要

	/**
	 * コンストラクタ（インスタンスを取得する「as◯◯」メソッドでのみ使用）
	 *
	 * @param statusCode ステータスコード
	 */
	private FacePictureApiResult(int statusCode) {
		// Locally built results pass null as the second argument, so only the code tells them
		// apart.
		super(statusCode, null);
	}

	/**
	 * 成功したことを表すインスタンスを取得
	 *
	 * @return 成功したことを表すインスタンスの参照
	 */
	public static FacePictureApiResult asSucceeded() {
		return new FacePictureApiResult(200);
	}

	/**
	 * 予期せぬ失敗を表すインスタンスを取得
	 * @return 予期せぬ失敗を表すインスタンスの参照
	 */
	public static FacePictureApiResult asUnexpectedFailed() {
		return new FacePictureApiResult(801);
	}

	/**
	 * 接続が失敗したことを表すインスタンスを取得
	 *
	 * @return 接続が失敗したことを表すインスタンスの参照
	 */
	public static FacePictureApiResult asConnectionFailed() {
		return new FacePictureApiResult(STATUS_CODE_FACE_CONNECTION_FAILD);
	}

}
