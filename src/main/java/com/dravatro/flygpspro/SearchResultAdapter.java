/*
 * Shows geocoder Address results in a RecyclerView, one row per address with a title and its
 * coordinates, and reports the tapped Address to a ResultClickListener. The list is held by
 * reference, so the caller owns it and must notify the adapter after changing it.
 */
package com.dravatro.flygpspro;

import android.content.Context;
import android.location.Address;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

public class SearchResultAdapter  extends RecyclerView.Adapter<RecyclerView.ViewHolder>{
    private List<Address> addresses;
    private Context context;
    private ResultClickListener listener;

    public SearchResultAdapter(Context context, List<Address> addresses, ResultClickListener listener){
        this.context = context;
        this.addresses = addresses;
        this.listener = listener;
    }
    @Override
    public int getItemCount() {
        return addresses.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        TextView addressView = holder.itemView.findViewById(R.id.tvAddress);
        TextView latView = holder.itemView.findViewById(R.id.tvLat);
        TextView lngView = holder.itemView.findViewById(R.id.tvLng);

        final Address address = addresses.get(position);
        // The title is the feature name plus locality and country when each is non-empty; for
        // example, feature "Pier 3", locality "Harbour" and no country give "Pier 3, Harbour".
        String text = "" + address.getFeatureName();
        if (!TextUtils.isEmpty(address.getLocality()))
            text += ", " + address.getLocality();
        if (!TextUtils.isEmpty(address.getCountryName()))
            text += ", " + address.getCountryName();
        addressView.setText(text);

        latView.setText(context.getString(R.string.lat_body,address.getLatitude()));
        lngView.setText(context.getString(R.string.lng_body,address.getLongitude()));

        // The listener is set again on each bind, so a recycled row reports the address it now
        // shows. With a null listener, taps do nothing.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null){
                    listener.onResultClick(address);
                }
            }
        });

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Every row uses the same layout; viewType is not consulted.
        View v = LayoutInflater.from(context).inflate(R.layout.search_result_item,null);
        return new SearchResultViewHolder(v);
    }

    public interface ResultClickListener{
        void onResultClick(Address address);
    }

    public class SearchResultViewHolder extends RecyclerView.ViewHolder {

        public SearchResultViewHolder(View itemView) {
            super(itemView);
        }
    }
}
