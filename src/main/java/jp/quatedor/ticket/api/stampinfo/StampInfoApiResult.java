/*
 * Holds the stamp information response. Each @SerializedName field maps one top-level JSON array,
 * such as "app_stamps" or "app_stamp_coordinates", onto a list of model objects that a getter
 * exposes. Nothing in the class assigns these fields, so a key missing from the response leaves
 * its getter returning null.
 */
package jp.quatedor.ticket.api.stampinfo;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import jp.quatedor.ticket.api.BaseApiResult;
import jp.quatedor.ticket.model.StampCoordinates;
import jp.quatedor.ticket.model.StampGroupRelations;
import jp.quatedor.ticket.model.StampGroups;
import jp.quatedor.ticket.model.StampRelations;
import jp.quatedor.ticket.model.Stamps;

public class StampInfoApiResult extends BaseApiResult{

  /**
   * The name in the annotation must match the response key exactly, because the Java field name
   * differs from it.
   */
  @SerializedName("app_stamp_group_relations")
  private List<StampGroupRelations> mStampGroupRelations;
    public List<StampGroupRelations> getStampGroupRelations() {
        return mStampGroupRelations;
    }

    @SerializedName("app_stamp_groups")
    private List<StampGroups> mStampGroups;
    public List<StampGroups> getStampGroups() {
        return mStampGroups;
    }

    @SerializedName("app_stamp_coordinates")
    private List<StampCoordinates> mStampCoordinates;
    public List<StampCoordinates> getStampCoordinates() {
        return mStampCoordinates;
    }

    @SerializedName("app_stamp_relations")
    private List<StampRelations> mStampRelations;
    public List<StampRelations> getStampRelations() {
        return mStampRelations;
    }

    @SerializedName("app_stamps")
    private List<Stamps> mStamps;
    public List<Stamps> getStamps() {
        return mStamps;
    }
}
