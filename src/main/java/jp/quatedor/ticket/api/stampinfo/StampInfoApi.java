/*
 * Builds a POST request for stamp information through the AbstractApi overrides. The constructor
 * stores a user id and a list of tkids. getParameters sends the id under "uuid" and the tkids
 * joined by commas under "tkids". parse hands the response text to StampInfoApiResult.fromJSON.
 */
package jp.quatedor.ticket.api.stampinfo;

import android.content.Context;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.quatedor.ticket.R;
import jp.quatedor.ticket.api.AbstractApi;
import jp.quatedor.ticket.api.CommonHttpClient;

/**
 * スタンプ情報取得API
 */
public final class StampInfoApi extends AbstractApi<StampInfoApiResult> {

    private static final String KEY_UUID = "uuid";
    private static final String KEY_TKIDS = "tkids";

    private String mUuid;
    private List<String> mTkids;

    /**
     * @param uuid   ユーザーID
     * @param tkids  tkid[]
     */
    public StampInfoApi(String uuid, List<String> tkids) {
        mUuid = uuid;
        mTkids = tkids;
    }

    @Override
    protected StampInfoApiResult parse(String s) {
        return StampInfoApiResult.fromJSON(s, StampInfoApiResult.class);
    }

    @Override
    protected CommonHttpClient.Method getMethod() {
        return CommonHttpClient.Method.POST;
    }

    @Override
    protected Map<String, Object> getParameters(Context context) {
        Map<String, Object> params = new HashMap<String, Object>();

        params.put(KEY_UUID, mUuid);

        // Starting from an empty string means a null or empty list still sends "tkids", with an
        // empty value.
        String tkidStr = "";
        if(mTkids != null){
            int length = mTkids.size();
            for(int i = 0; i < length; i++){

                // A comma goes after every element but the last, so ["a","b","c"] becomes "a,b,c"
                // and ["a"] becomes "a".
                if(i < length - 1){
                    tkidStr += mTkids.get(i) + ",";
                }else{
                    tkidStr += mTkids.get(i);
                }
            }
        }

        //パラメータ追加
        params.put(KEY_TKIDS, tkidStr);

        return params;
    }

    @Override
    protected int getApiNameStringId() {
        return R.string.api_stampinfo;
    }
}
