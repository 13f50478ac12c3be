/*
 * Feeds a RecyclerView at most one slide view, inflated once and cached in mViewHolder. viewItems
 * switches the count between 0 and 1 without notifying, so the caller must notify the
 * RecyclerView. Binding sets nothing, so the view shows only its inflated layout.
 */
package jp.quatedor.ticket.activity.gatepass;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import jp.quatedor.ticket.R;

class GatepassSliderAdapter extends RecyclerView.Adapter<GatepassSliderAdapter.ViewHolder>{

  private boolean isShow;
  private ViewHolder mViewHolder;
  private LayoutInflater mInflater;
  private Context mContext;

  class ViewHolder extends RecyclerView.ViewHolder {
    public ViewHolder(View itemView) {
      super(itemView);
    }
  }

  public GatepassSliderAdapter (Context context) {
    this.mInflater = LayoutInflater.from(context);
    mContext = context;
  }

  @Override
  public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    // Every request returns the first holder, which was inflated against the parent of the first
    // call.
    if(mViewHolder == null) {
      mViewHolder = new ViewHolder(mInflater.inflate(R.layout.include_gatepass_slideview, parent, false));
    }
    return mViewHolder;
  }

  @Override
  public int getItemCount() {
    if(isShow){
      return 1;
    }else{
      return 0;
    }
  }

  @Override
  public void onBindViewHolder(ViewHolder holder, int position) {

  }

  public void viewItems(boolean flag){
    this.isShow = flag;
  }
}
