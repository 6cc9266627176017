/*
 * Binds each FavoriteItem to the saved_item layout. It formats latitude and longitude through
 * string resources and the saved time in milliseconds as a date. A tap on a row hands that row's
 * item to the ItemClickListener given at construction. The views are looked up on every bind and
 * not cached in the holder. The list is held by reference and not copied.
 */
package com.dravatro.flygpspro;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dravatro.flygpspro.database.FavoriteItem;

import java.util.Date;
import java.util.List;

/**
 * Lists saved favourites or history entries: name, coordinates and when they were saved.
 */
public class SavedItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private List<FavoriteItem> items;
    private Context context;
    private ItemClickListener listener;

    public SavedItemAdapter(Context context, List<FavoriteItem> items, ItemClickListener listener) {
        this.context = context;
        this.items = items;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        // An empty list gives zero rows. The hosting screen then shows its own empty message.
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The item is captured as final, so the listener set below reports the item of the current
        // bind, even in a recycled row.
        final FavoriteItem item = items.get(position);
        ((TextView) holder.itemView.findViewById(R.id.tvAddress)).setText(item.name);
        ((TextView) holder.itemView.findViewById(R.id.tvLat)).setText(context.getString(R.string.lat_body, item.latitude));
        ((TextView) holder.itemView.findViewById(R.id.tvLng)).setText(context.getString(R.string.lng_body, item.longitude));
        ((TextView) holder.itemView.findViewById(R.id.tvTime)).setText(
                LocationUtils.formatDate(context, new Date(item.time), "yyyy-MM-dd HH:mm"));

        // The listener is replaced on every bind, so a recycled row never keeps its previous
        // item's listener.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onItemClick(item);
            }
        });
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(context).inflate(R.layout.saved_item, parent, false);
        // An empty anonymous subclass, because RecyclerView.ViewHolder is abstract.
        return new RecyclerView.ViewHolder(v) {
        };
    }

    /**
     * Implemented by SaveActivity to return the tapped place.
     */
    public interface ItemClickListener {
        void onItemClick(FavoriteItem item);
    }
}
