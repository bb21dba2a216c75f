/*
 * Shows a list of measurement records that grows in pages. Each row shows its start time, a label
 * for the measurement type, and a TrendView drawn from one fixed sample array. Only the first
 * count records are exposed, count starting at 3, and the last exposed slot gets the footer view
 * type. Once setFootViewText has been called, binding the footer posts a delayed task that adds
 * three to count and redraws, so the list grows three rows at a time up to data.size(). Taps are
 * passed to an optional OnItemClickListener along with the row's position.
 */
package com.obvifen.ui.adapter;

import android.content.Context;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obvifen.R;
import com.obvifen.model.EcgDataModel;
import com.obvifen.ui.component.TrendView;

import java.util.List;

public class RecyclerAdapter extends RecyclerView.Adapter<RecyclerAdapter.ViewHolder> {

    private Context mContext;
    /**
     * When this is null, rows are bound without any click handler.
     */
    public OnItemClickListener mOnItemClickListener;
    private final int NORMAL_TYPE = 0;
    private final int FOOT_TYPE = 1;
    /**
     * Sets how many rows are exposed; each footer load adds three to it and nothing ever lowers
     * it.
     */
    private int count = 3;
    /**
     * The footer text and the delayed loading only take effect after setFootViewText has set this
     * to true.
     */
    private Boolean isFootView = false;
    private String footViewText= "";
    List<EcgDataModel> data;

    /**
     * Every normal row draws this same array, and the record's own data is never passed to the
     * TrendView.
     */
    int[] trendDatas =new int[]{-10,-10,-10,-10,-10,-10,-11,-11,-11,-10,-10,-10,-10,-10,
            -8,0,4,9,11,12,11,6,1,-4,-9,-11,-11,-11,-11,-11,-11,-11,-11,-12,
            -23,-36,9,88,153,131,50,-27,-38,-16,-11,-11,-11,-11,-11,-10,-9,
            -9,-8,-7,-5,-4,-2,0,0,2,4,7,9,12,18,23,29,33,32,30,29,25,16,3,-3,-8,
            -11,-11,-11,-10,-11,-11,-10,-11,-10,-10,-11,-10,-11,-10,-10,-10,
            -10,-11,-10,-10,-10,-10,-11,-11,-10,-10,-10,-11,-11,-10,-11,-10,
            -7,0,5,9,12,11,9,6,1,-5,-10,-11,-10,-11,-11,-11,-12,-11,-11,-12,
            -25,-35,17,97,155,123,40,-32,-35,-15,-11,-12,-11,-11,-11,-10,-10,
            -9,-8,-7,-6,-4,-2,0,0,2,4,8,10,13,17,23,29,33,32,30,27,25,15,3,-4,
            -9,-11,-11,-11,-11,-10,-11,-11,-11,-11,-11,-10,-11,-10,-11,-11,
            -10,-10,-10,-11,-11,-10,-10,-10,-11,-11,-10,-10,-10,-11,-11,-10,
            -10,-6,0,5,9,11,12,9,6,0,-6,-10,-11,-11,-11,-11,-11,-11,-11,-11,
            -13,-29,-32,26,106,158,115,30,-37,-32,-13,-11,-12,-12,-11,-11,-10,
            -10,-9,-8,-7,-5,-4,-2,0,0,3,5,7,10,13,19,24,29,33,32,30,28,23,13,1,
            -4,-9,-11,-11,-11,-11,-11,-11,-11,-11,-11,-11,-11,-10,-10,-10,-11,
            -11,-10,-11,-10,-11,-11,-10,-10,-10,-11,-11,-10,-11,-10,-11,-11,
            -10,-6,0,6,10,12,11,9,5,0,-6,-10,-11,-12,-12,-11,-11,-11,-12,-12,
            -13,-31,-28,35,116,158,107,20,-40,-30,-14,-11,-11,-12,-10,-11,-10,
            -9,-9,-8,-6,-5,-4,-2,0,0,3,6,8,10,14,19,25,30,33,32,29,28,24,13,0,
            -5,-9,-11,-11,-11,-11,-10,-11,-11,-10,-10,-10,-11,-11,-11,-11,-11,
            -11,-11,-10,-10,-10,-10,-10,-10,-11,-11,-11,-10,-10,-10,-10,-10,
            -8,0,4,9,11,12,11,6,1,-4,-9,-11,-11,-11,-11,-11,-11,-11,-11,-12,
            -23,-36,9,88,153,131,50,-27,-38,-16,-11,-11,-11,-11,-11,-10,-9,
            -9,-8,-7,-5,-4,-2,0,0,2,4,7,9,12,18,23,29,33,32,30,29,25,16,3,-3,-8,
            -11,-11,-11,-10,-11,-11,-10,-11,-10,-10,-11,-10,-11,-10,-10,-10,
            -10,-11,-10,-10,-10,-10,-11,-11,-10,-10,-10,-11,-11,-10,-11,-10,
            -7,0,5,9,12,11,9,6,1,-5,-10,-11,-10,-11,-11,-11,-12,-11,-11,-12,
            -25,-35,17,97,155,123,40,-32,-35,-15,-11,-12,-11,-11,-11,-10,-10,
            -9,-8,-7,-6,-4,-2,0,0,2,4,8,10,13,17,23,29,33,32,30,27,25,15,3,-4,
            -9,-11,-11,-11,-11,-10,-11,-11,-11,-11,-11,-10,-11,-10,-11,-11,
            -10,-10,-10,-11,-11,-10,-10,-10,-11,-11,-10,-10,-10,-11,-11,-10,
            -10,-6,0,5,9,11,12,9,6,0,-6,-10,-11,-11,-11,-11,-11,-11,-11,-11,
            -13,-29,-32,26,106,158,115,30,-37,-32,-13,-11,-12,-12,-11,-11,-10,
            -10,-9,-8,-7,-5,-4,-2,0,0,3,5,7,10,13,19,24,29,33,32,30,28,23,13,1,
            -4,-9,-11,-11,-11,-11,-11,-11,-11,-11,-11,-11,-11,-10,-10,-10,-11,
            -11,-10,-11,-10,-11,-11,-10,-10,-10,-11,-11,-10,-11,-10,-11,-11,
            -10,-6,0,6,10,12,11,9,5,0,-6,-10,-11,-12,-12,-11,-11,-11,-12,-12,
            -13,-31,-28,35,116,158,107,20,-40,-30,-14,-11,-11,-12,-10,-11,-10,
            -9,-9,-8,-6,-5,-4,-2,0,0,3,6,8,10,14,19,25,30,33,32,29,28,24,13,0,
            -5,-9,-11,-11,-11,-11,-10,-11,-11,-10,-10,-10,-11,-11,-11,-11,-11,
            -11,-11};

    public RecyclerAdapter(Context context, List<EcgDataModel> data){
        this.mContext = context;
        this.data = data;
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener){
        this.mOnItemClickListener = onItemClickListener;

    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.heart_trend_item_layout,null);
        View footView = LayoutInflater.from(mContext).inflate(R.layout.foot_view,null);
        // The footer holder looks up only tv_foot and the normal holder only the row views, so the
        // fields for the other type stay null.
        if(viewType==FOOT_TYPE) {
            return new ViewHolder(footView,FOOT_TYPE);
        } else {
            return new ViewHolder(view,NORMAL_TYPE);
        }
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder,int position) {
        if(mOnItemClickListener!=null){
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read when the tap happens rather than at bind time, so it
                    // matches the row's current place in the layout.
                    int layoutPosition=holder.getLayoutPosition();
                    mOnItemClickListener.onItemClick(holder.itemView,layoutPosition);
                }
            });
        }
        // If isFootView is still false, a footer slot falls through both branches and is left as
        // inflated, with no loading started.
        if (isFootView && getItemViewType(position) == FOOT_TYPE) {
            holder.tvFootView.setText(footViewText);
            // Load three more items after a short delay
            new Handler().postDelayed(new Runnable(){
                @Override
                public void run() {
                    // For example, with 10 records count goes from 3 to 6, so positions 0 to 4
                    // become normal rows and position 5 becomes the new footer.
                    count = count + 3;
                    notifyDataSetChanged();
                }
            }, 2000);
        } else if (getItemViewType(position) == NORMAL_TYPE) {
            // The position indexes data directly, so the record at count-1 stays hidden behind the
            // footer until count grows past it.
            holder.dateTime.setText(data.get(position).timebegin);
            // Types 1, 2 and 3 each get a label, and any other value leaves the text as the layout
            // or an earlier binding left it.
            if (data.get(position).type.shortValue() == 1){
                holder.type.setText(R.string.realtime_measurement_title);
            } else if (data.get(position).type.shortValue() == 2){
                holder.type.setText(R.string.fast_measurement);
            } else if (data.get(position).type.shortValue() == 3){
                holder.type.setText(R.string.offline_measuremwnt);
            }
            holder.trendview.upData(trendDatas);
        }
    }

    @Override
    public int getItemCount() {
        // Returns the smaller of data.size() and count. For example, 10 records with count 3 give
        // 3, and 2 records give 2.
        return data.size()<count? data.size():count;
    }

    @Override
    public int getItemViewType(int position) {
        // The footer is the slot at index count-1, for example 2 when count is 3. When data.size()
        // is below count, that index is past the end, so no footer appears and every row is
        // normal. When data.size() equals count, the last record's slot is taken by the footer.
        return position== 0+count - 1 ? FOOT_TYPE : NORMAL_TYPE;
    }
    public class ViewHolder extends RecyclerView.ViewHolder{
        public TextView tvFootView;
        public TextView dateTime, type;
        public TrendView trendview;
        public RelativeLayout viewHolder;
        public ViewHolder(View itemView,int viewType) {
            super(itemView);
            if(viewType==NORMAL_TYPE) {
                dateTime = (TextView)itemView.findViewById(R.id.date_time);
                type = (TextView)itemView.findViewById(R.id.type);
                trendview = (TrendView)itemView.findViewById(R.id.trendview);
                viewHolder = (RelativeLayout)itemView;
            } else if(viewType==FOOT_TYPE) {
               this.tvFootView = (TextView) itemView.findViewById(R.id.tv_foot);
            }
        }

    }

    /**
     * Nothing is redrawn here, so the new text and the loading behaviour only appear the next time
     * the footer is bound.
     */
    public void setFootViewText(String footViewText) {
        this.isFootView=true;
        this.footViewText=footViewText;
    }
    /**
     * Receives the tapped row view and its layout position at the moment of the tap.
     */
    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }
}
