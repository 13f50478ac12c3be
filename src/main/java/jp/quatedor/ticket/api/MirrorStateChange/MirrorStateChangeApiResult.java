/*
 * Gson maps the mirror-state-change reply into this class: the JSON "list" array becomes
 * MirrorStateChangeResultBody entries, and each entry holds an order number, branch number, tkid
 * and mirror_status.
 */
package jp.quatedor.ticket.api.MirrorStateChange;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import jp.quatedor.ticket.api.BaseApiResult;

public class MirrorStateChangeApiResult extends BaseApiResult
{

	@SerializedName("list")
	private List<MirrorStateChangeResultBody> mList;

	/**
	 * Get status list
	 *
	 * @return status list
	 */

	public List<MirrorStateChangeResultBody> getList()
	{

		return mList;

	}

}
