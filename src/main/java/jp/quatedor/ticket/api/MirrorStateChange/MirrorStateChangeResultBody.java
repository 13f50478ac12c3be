package jp.quatedor.ticket.api.MirrorStateChange;

import com.google.gson.annotations.SerializedName;

/**
 * One entry of the "list" array; fields are filled by JSON name, not Java name.
 */
public class MirrorStateChangeResultBody
{

	@SerializedName("order_no")
	private String mOrderNo;

	@SerializedName("branch_no")
	private int mBranchNo;

	@SerializedName("tkid")
	private String mTkId;

	@SerializedName("mirror_status")
	private int mMirrorStatus;

	/**
	 * Get ticket id
	 *
	 * @return tkid
	 */
	public String getTkId()
	{
		return mTkId;
	}

	/**
	 * Get Branch no
	 *
	 * @return branch no
	 */
	
	public int getBranhNo()
	{
		return mBranchNo;
	}

	/**
	 * Get order number
	 *
	 * @return order number
	 */

	public String getOrderNo()
	{
		return mOrderNo;
	}

	/**
	 * Raw status integer as sent; nothing here maps it to meanings.
	 */
	public int getMirrorStatus()
	{
		return mMirrorStatus;
	}
}
