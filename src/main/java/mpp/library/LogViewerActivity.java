package mpp.library;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * Shows the UserLog records, newest first, and follows new records while it is shown.
 */
public class LogViewerActivity extends Activity implements UserLog.LogWatcher {
    private ArrayAdapter<UserLog.LogRecord> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        ListView list = new ListView(this);
        list.setAdapter(adapter);
        setContentView(list);
    }

    @Override
    protected void onResume() {
        super.onResume();
        UserLog.setLogWatcher(this);
        refresh();
    }

    @Override
    protected void onPause() {
        UserLog.setLogWatcher(null);
        super.onPause();
    }

    private void refresh() {
        adapter.clear();
        adapter.addAll(UserLog.getLogRecords());
    }

    // The watcher calls come on the writing thread, so the list is redrawn on the UI thread.
    @Override
    public void logRecordAdded(UserLog.LogRecord logRecord) {
        runOnUiThread(this::refresh);
    }

    @Override
    public void recordsRemoved(int idx, int count) {
        runOnUiThread(this::refresh);
    }
}
