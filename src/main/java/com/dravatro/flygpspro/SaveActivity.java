/*
 * Opens with the rows FavoritesDao returns for the given type. If there are none, the tvTitle view
 * is reused as the empty message. Tapping a row sets RESULT_OK with that item and closes the
 * screen.
 */
package com.dravatro.flygpspro;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.dravatro.flygpspro.database.FavoriteItem;
import com.dravatro.flygpspro.database.FavoritesDao;

import java.util.ArrayList;

/**
 * Lists the saved places of the "data_type" extra (1 favourites, 0 history), newest first. A
 * picked row goes back to the caller as "data_item_info".
 */
public class SaveActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search_result_layout);
        // A missing extra defaults to 1, which shows favourites.
        int type = getIntent().getIntExtra("data_type", 1);
        setTitle(type == 1 ? R.string.favorites : R.string.history);

        RecyclerView list = findViewById(R.id.recyclerView);
        TextView emptyTV = findViewById(R.id.tvTitle);
        emptyTV.setText(R.string.nothing_saved);

        // Loaded once in onCreate, so the list does not follow later changes to the saved places.
        ArrayList<FavoriteItem> items = FavoritesDao.getInstance().getFavoritesByType(this, type);
        emptyTV.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(new SavedItemAdapter(this, items, new SavedItemAdapter.ItemClickListener() {
            @Override
            public void onItemClick(FavoriteItem item) {
                // setResult comes before finish so that the caller receives the picked item.
                setResult(RESULT_OK, new Intent().putExtra("data_item_info", item));
                finish();
            }
        }));
    }
}
