/*
 * Shows each shared item's name and size text as one row of a RecyclerView. The adapter keeps the
 * caller's list itself rather than a copy, so getItemList hands back that same list. Changes made
 * through it appear after notifyDataSetChanged, and clearItems empties it for every holder.
 * SharedItem keeps a numeric size and a display string, and each constructor fills both in its own
 * way.
 */
package de.ixderia.nextcloudshare;

import android.content.Context;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;
import java.util.Locale;

public class ShareRecyclerViewAdapter extends RecyclerView.Adapter<ShareRecyclerViewAdapter.ViewHolder> {


    private static final String TAG = "ShareRVAdapter";

    /**
     * Looks up the two TextViews once per inflated row, so binding does not search the view tree
     * again.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        TextView tvShareItemName;
        TextView tvShareItemSize;

        ViewHolder(View itemView) {
            super(itemView);
            tvShareItemName = itemView.findViewById(R.id.tvShareItemName);
            tvShareItemSize = itemView.findViewById(R.id.tvShareItemSize);
        }

    }

    public static class SharedItem {

        protected String name;
        protected int size;
        protected String sizeStr;
        protected Uri uri;

        SharedItem(String name, int size, Uri uri) {
            this.name = name;
            this.size = size;
            // The number is formatted with the device locale's grouping. For example, 1234567
            // shows as "1,234,567" with English grouping.
            this.sizeStr = String.format(Locale.getDefault(), "%,d", this.size);
            this.uri = uri;
        }

        SharedItem(String name, String size, Uri uri) {
            this.name = name;
            this.sizeStr = size;
            try {
                // A size string that is not a plain integer, such as "unknown" or "1,234", gives
                // size 0 while the text is still shown unchanged.
                this.size = Integer.parseInt(this.sizeStr);
            } catch (NumberFormatException nfe) {
                this.size = 0;
            }
            this.uri = uri;
        }

        /**
         * Both forms are given and stored as they are. This lets an unknown size show text while
         * counting as 0.
         */
        SharedItem(String name, String size, int sizeInt, Uri uri) {
            this.name = name;
            this.size = sizeInt;
            this.sizeStr = size;
            this.uri = uri;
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

    }


    private List<SharedItem> mData;
    private LayoutInflater mInflater;

    ShareRecyclerViewAdapter(Context context, List<SharedItem> data) {
        this.mInflater = LayoutInflater.from(context);
        // The list is kept by reference, so the caller and the adapter always see the same items.
        this.mData = data;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.activity_share_list_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        SharedItem item = mData.get(position);
        holder.tvShareItemName.setText(item.getName());
        holder.tvShareItemSize.setText(item.getSizeStr());
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    public void clearItems() {
        // This empties the caller's list too, because mData is that list.
        mData.clear();
        notifyDataSetChanged();
    }

    public List<SharedItem> getItemList() {
        return this.mData;
    }

}
