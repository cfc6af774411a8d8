/*
 * Backs the folder list in SelectDirActivity with a list of strings, and each row is a plain
 * TextView made in code. setData refills that list in place, putting the up entry first by
 * default, and redraws every row. Clicks are turned into adapter positions through the
 * RecyclerView passed to setRecyclerView and handed to the context as RVItemSelect.
 */
package de.ixderia.nextcloudshare;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class SelectDirRecyclerViewAdapter
        extends RecyclerView.Adapter<SelectDirRecyclerViewAdapter.ViewHolder>
        implements View.OnClickListener{

    private static final String TAG = "SelectDirRVAdapter";

    /**
     * This is the same list the constructor received; setData clears it and refills it.
     */
    private List<String> mData;
    private LayoutInflater mInflater;
    private Context mContext;

    SelectDirRecyclerViewAdapter(Context context, List<String> data) {
        mContext = context;
        this.mInflater = LayoutInflater.from(context);
        this.mData = data;
        mRecyclerView = null;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // All rows share the adapter as their click listener, and onClick finds which row was
        // tapped.
        TextView view = new TextView(mContext);
        // to enable onClick
        view.setOnClickListener(this);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        holder.tvDirItemName.setText(mData.get(position));
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvDirItemName;

        ViewHolder(View itemView) {
            super(itemView);
            tvDirItemName = (TextView) itemView;
        }
    }

    public String getItem(int id) {
        return mData.get(id);
    }

    void setData(ArrayList<String> newData) {
    	// By default the list starts with the up entry.
    	setData(newData, true);
	}

    void setData(ArrayList<String> newData, boolean up) {
        Log.d(TAG, "setData() called with: newData = [" + newData + "], showUp = [" + up + "]");
        // The list is emptied before newData is copied in, so newData must be a different list
        // object.
        mData.clear();
        if (up) {
            mData.add(mContext.getString(R.string.up_folder));
            // Inserting at index 1 keeps the up entry at position 0, which RVItemSelect relies on.
            mData.addAll(1, newData);
        } else {
            mData.addAll(0, newData);
        }
        // Every row is rebound, since the whole list may have changed.
        SelectDirRecyclerViewAdapter.this.notifyDataSetChanged();

    }

    @Override
    public void onClick(View view) {
        // Clicks before setRecyclerView has been called, or while the list is rebound, are ignored,
        // since the position can't be resolved.
        if (mRecyclerView == null) return;
        int adapterPos = mRecyclerView.getChildAdapterPosition(view);
        if (adapterPos == RecyclerView.NO_POSITION) return;
        ((onRVItemSelect)mContext).RVItemSelect(adapterPos);
    }

    private RecyclerView mRecyclerView;

    public void setRecyclerView(RecyclerView mRecyclerView) {
        this.mRecyclerView = mRecyclerView;
    }

    interface onRVItemSelect {
        void RVItemSelect (int adapterPos);
    }
}
