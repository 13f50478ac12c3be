/*
 * Wraps the concert_group_list array from JSON. It has no record or item ID of its own, so -1 and
 * null are passed up.
 */
package jp.quatedor.ticket.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * コンサートグループリストモデル
 */
public final class ConcertGroups extends AbstractModel {

    @SerializedName("concert_group_list")
    private List<ConcertGroup> mConcertGroupList;

    public ConcertGroups() {
        super(-1L, null);
    }

    public List<ConcertGroup> getConcertGroupList() {
        return mConcertGroupList;
    }

}
