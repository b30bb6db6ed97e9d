/*
 * Shows the saved history newest first, lets the user delete all of it, and hands the chosen
 * entry's video URL back to the activity that opened this screen. The list loaded from ImageHelper
 * is sorted here and then passed to HistoryAdapter as the same instance. Deleting and refreshing
 * therefore work on that one shared list.
 */
package com.welmevio.thumbnailyoutub.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.welmevio.thumbnailyoutub.ImageHelper;
import com.welmevio.thumbnailyoutub.R;
import com.welmevio.thumbnailyoutub.adapters.HistoryAdapter;
import com.welmevio.thumbnailyoutub.history.HistoryEntry;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class HistoryActivity extends AppCompatActivity
        implements HistoryAdapter.HistoryClickListener {

    private HistoryAdapter adapter;
    /**
     * The same list object the adapter holds, so it must be changed in place and followed by a
     * notify call.
     */
    private List<HistoryEntry> entries;
    private View emptyView, rootView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        emptyView = findViewById(R.id.history_view_empty);
        rootView = findViewById(R.id.history_root_view);
        entries = ImageHelper.loadHistory(HistoryActivity.this);
        // Sorts in descending order of timestamp: an entry stamped 2000 comes before one stamped
        // 1000, and equal stamps compare as 0.
        Collections.sort(entries, new Comparator<HistoryEntry>() {
            @Override
            public int compare(HistoryEntry o1, HistoryEntry o2) {
                return compareByDateDesc(o1, o2);
            }

            public int compareByDateDesc(HistoryEntry entry1, HistoryEntry entry2) {
                if (entry1.getTimestamp() < entry2.getTimestamp()) {
                    return 1;
                }
                if (entry1.getTimestamp() > entry2.getTimestamp()) {
                    return -1;
                }
                return 0;
            }
        });

        RecyclerView entriesList = findViewById(R.id.rv_history);
        entriesList.setHasFixedSize(true);
        adapter = new HistoryAdapter(this, entries);
        entriesList.setAdapter(adapter);
        entriesList.setLayoutManager(new LinearLayoutManager(HistoryActivity.this, LinearLayoutManager.VERTICAL, false));

        // The empty view is only ever made visible here and after deleting; this class never hides
        // it again.
        if (entries.size() == 0) {
            showEmptyView();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_history, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.history_delete_all){
            // The database is cleared first; clearing the shared list and notifying then empties
            // the screen without reloading.
            ImageHelper.clearHistory(HistoryActivity.this);
            entries.clear();
            adapter.notifyDataSetChanged();
            showEmptyView();
            Snackbar.make(rootView,
                    R.string.deleted,
                    Snackbar.LENGTH_SHORT)
                    .show();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onEntryClicked(HistoryEntry entry) {
        // The URL goes back under the video_url_key string as the result, so it reaches the caller
        // only if this activity was started for a result.
        Intent intent = new Intent(HistoryActivity.this, MainActivity.class);
        intent.putExtra(getString(R.string.video_url_key), entry.getVideoUrl());
        setResult(RESULT_OK, intent);
        finish();
    }

    private void showEmptyView(){
        emptyView.setVisibility(View.VISIBLE);
    }
}
