/*
 * Holds UploadItem snapshots that are read once from a queue cursor and binds them to one of two
 * row layouts. After construction the list, not the cursor, is the only source of data.
 * UploadActivity reads items by position and changes or removes them by database id, and each
 * change is followed by the matching RecyclerView notify call so that the affected rows bind
 * again. showFull picks the layout and decides whether the state date is filled in. Each
 * ViewHolder gets the same flag and looks up the view ids of its layout.
 */
package de.ixderia.nextcloudshare;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

class UploadRecyclerViewAdapter extends RecyclerView.Adapter<UploadRecyclerViewAdapter.ViewHolder> {
    private static final String TAG = "UploadRVAdapter";

    /**
     * A copy of one queue row plus display strings derived from it. Only stateCode and its label
     * change later, through setState.
     */
    public static class UploadItem {
        protected int id;
        protected String name;
        protected String dest;
        protected Uri uri;
        protected int size;
        protected int stateCode;
        protected long stateDate;
        protected String state;
        protected String sizeStr;
        protected String mime;
        protected Context context;

        /**
         * Reads columns by name from the current cursor row. Any exception thrown here makes the
         * adapter constructor skip that row.
         */
        UploadItem(Cursor cursor, Context context) {
            this.context = context;
            this.id        = cursor.getInt(cursor.getColumnIndex("_id"));
            this.name      = cursor.getString(cursor.getColumnIndex("name"));
            this.uri       = Uri.parse(cursor.getString(cursor.getColumnIndex("uri")));
            this.dest      = cursor.getString(cursor.getColumnIndex("dest"));
            this.size      = cursor.getInt(cursor.getColumnIndex("size"));
            // Formats the size with the grouping separator of the default locale; for example,
            // 1234567 becomes "1,234,567" in an English locale.
            this.sizeStr   = String.format(Locale.getDefault(), "%,d", size);
            this.stateCode  = cursor.getInt(cursor.getColumnIndex("state"));
            // stateCode2Name needs context, which is set on the first line, and stateCode, which
            // is set just above.
            stateCode2Name();
            this.stateDate       = cursor.getLong(cursor.getColumnIndex("state_date"));
            // mime is not read from the cursor, so getMIME returns "unknown" for every item.
            this.mime = "unknown";
        }

        /**
         * Turns the state code into a localized label; any code other than the four known ones
         * gets the label for unknown.
         */
        private void stateCode2Name() {
            switch (stateCode) {
                case ShareItemQueueDB.SIQSTATE_ADDED:
                    state = context.getString(R.string.upl_waiting);
                    break;
                case ShareItemQueueDB.SIQSTATE_ACTIVE:
                    state = context.getString(R.string.upl_uploading);
                    break;
                case ShareItemQueueDB.SIQSTATE_FAILED:
                    state = context.getString(R.string.upl_retry_waiting);
                    break;
                case ShareItemQueueDB.SIQSTATE_DONE:
                    state = context.getString(R.string.upl_done);
                    break;
                default:
                    state = context.getString(R.string.unknown);
            }
        }

        public void setState(int stateCode) {
            this.stateCode = stateCode;
            stateCode2Name();
        }

        public String getName() {
            return name;
        }

        public int getSize() {
            return size;
        }

        public String getSizeStr() {
            return sizeStr;
        }

        public Uri getUri() {
            return uri;
        }

        public String getDest() {
            return dest;
        }

        public int getStateCode() {
            return stateCode;
        }

        public String getState() {
            return state;
        }

        public int getId() {
            return id;
        }

        public long getStateDate() {
            return stateDate;
        }

        public String getMIME() {
            return mime;
        }
    }

    boolean showFull;
    private List <UploadItem> mData;
    private LayoutInflater mInflater;
    Format dateFormatter;

    // data is passed into the constructor
    UploadRecyclerViewAdapter(Context context, Cursor data, boolean showFull) {
        this.mInflater = LayoutInflater.from(context);
        this.showFull = showFull;
        this.dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");

        // Walks the cursor with moveToFirst followed by count calls to moveToNext. A row whose
        // UploadItem constructor throws is logged and skipped, so list positions can differ from
        // cursor positions. The capacity of 10 is only a starting size.
        int count = data.getCount();
        int i;
        data.moveToFirst();
        mData = new ArrayList<>(10);
        for (i=0; i < count; ++ i) {
            try {
                mData.add(new UploadItem(data, context));
            } catch (Exception e) {
                // Skip broken entries
                Log.e(TAG, e.getMessage());
            }
            data.moveToNext();
        }
    }

    // inflates the row layout from xml when needed
    @Override
    @NonNull
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view;
        if (showFull) {
            view = mInflater.inflate(R.layout.activity_upload_list_full_item, parent, false);
        }
        else {
            view = mInflater.inflate(R.layout.activity_upload_list_item, parent, false);
        }

        return new ViewHolder(view, showFull);
    }

    // binds the data to the TextView in each row
    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        UploadItem item = mData.get(position);

        // The index column shows the 0-based list position, not the database id, which is why a
        // removal also rebinds the rows below it.
        holder.tvUploadItemIdx.setText(String.valueOf(position));
        holder.tvUploadItemName.setText(item.getName());
        holder.tvUploadItemSize.setText(item.getSizeStr());
        holder.tvUploadItemState.setText(item.getState());

        if (showFull) {
            // state_date is taken as milliseconds since the epoch.
            Date date = new Date();
            date.setTime(item.getStateDate());
            holder.tvUploadItemStateDate.setText(dateFormatter.format(date));
        }
    }

    // total number of rows
    @Override
    public int getItemCount() {
        return mData.size();
    }

    // stores and recycles views as they are scrolled off screen
    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvUploadItemIdx;
        TextView tvUploadItemName;
        TextView tvUploadItemSize;
        TextView tvUploadItemState;
        /**
         * Found only in the full layout and stays null in the short one; onBindViewHolder reads it
         * only when showFull is true.
         */
        TextView tvUploadItemStateDate;

        boolean showFull;

        ViewHolder(View itemView, boolean showFull) {
            super(itemView);

            this.showFull = showFull;
            if (showFull) {
                tvUploadItemIdx           = itemView.findViewById(R.id.tvReviewItemIdx);
                tvUploadItemName          = itemView.findViewById(R.id.tvReviewItemName);
                tvUploadItemSize          = itemView.findViewById(R.id.tvReviewItemSize);
                tvUploadItemState         = itemView.findViewById(R.id.tvReviewItemState);
                tvUploadItemStateDate     = itemView.findViewById(R.id.tvReviewItemStateDate);
            }
            else {
                tvUploadItemIdx         = itemView.findViewById(R.id.tvUploadItemIdx);
                tvUploadItemName        = itemView.findViewById(R.id.tvUploadItemName);
                tvUploadItemSize        = itemView.findViewById(R.id.tvUploadItemSize);
                tvUploadItemState       = itemView.findViewById(R.id.tvUploadItemState);
            }
        }
    }

    /**
     * Throws IndexOutOfBoundsException for a position outside the list; UploadActivity checks
     * getItemCount before calling it.
     */
    public UploadItem getItemAtPos(int itemPos) {
        return mData.get(itemPos);
    }

    public void removeItemAtPos(int itemPos) {
        mData.remove(itemPos);
        notifyItemRemoved(itemPos);
        // The rows below move up, so their shown index is bound again.
        notifyItemRangeChanged(itemPos, mData.size() - itemPos);
    }

    /**
     * Linear search by database id. It returns -1 when the id is absent, and the methods below
     * then return null or do nothing.
     */
    public int positionFromId(int itemId) {
        int pos = 0;
        for (UploadItem item: mData) {
            if (item.getId() == itemId) {
                return pos;
            }
            pos++;
        }

        return -1;
    }

    public UploadItem getItemById(int itemId) {
        int pos = positionFromId(itemId);
        if (pos != -1) {
            return mData.get(pos);
        }

        return null;
    }

    public void removeItemById(int itemId) {
        int pos = positionFromId(itemId);
        if (pos != -1) {
            removeItemAtPos(pos);
        }
    }

    /**
     * Changes only the label held in memory; the database is written separately by
     * UploadActivity.uploadTaskResult.
     */
    public void updateItemById (int itemId, int itemState) {
        int pos = positionFromId(itemId);
        if (pos != -1) {
            mData.get(pos).setState(itemState);
            notifyItemChanged(pos);
        }
    }
}
