// Stand-in for com.ayz4sci.androidfactory (not served by any registry here): only the members this app calls.
package com.ayz4sci.androidfactory;

import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Follows one DownloadManager download: polls its row every 500 ms, shows the progress, and reports
 * success, failure (with the reason) or cancel (the row is gone) once.
 */
public class DownloadProgressView extends LinearLayout {
    private static final long POLL_MS = 500;

    public interface DownloadStatusListener {
        void downloadFailed(int reason);

        void downloadSuccessful();

        void downloadCancelled();
    }

    private final ProgressBar progressBar;
    private final TextView progressText;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public DownloadProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setMax(100);
        progressText = new TextView(context);
        addView(progressBar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        addView(progressText, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    public void show(final long downloadId, final DownloadStatusListener listener) {
        final DownloadManager manager = (DownloadManager) getContext().getSystemService(Context.DOWNLOAD_SERVICE);
        handler.post(new Runnable() {
            @Override
            public void run() {
                Cursor c = manager.query(new DownloadManager.Query().setFilterById(downloadId));
                try {
                    if (c == null || !c.moveToFirst()) {
                        listener.downloadCancelled();
                        return;
                    }
                    int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
                    long done = column(c, DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR);
                    long total = column(c, DownloadManager.COLUMN_TOTAL_SIZE_BYTES);
                    if (status == DownloadManager.STATUS_SUCCESSFUL) {
                        setProgress(100);
                        listener.downloadSuccessful();
                    } else if (status == DownloadManager.STATUS_FAILED) {
                        listener.downloadFailed(c.getInt(c.getColumnIndex(DownloadManager.COLUMN_REASON)));
                    } else {
                        setProgress(total > 0 ? (int) (done * 100 / total) : 0);
                        handler.postDelayed(this, POLL_MS);
                    }
                } finally {
                    if (c != null) {
                        c.close();
                    }
                }
            }
        });
    }

    /** A column the cursor lacks reads as 0. */
    private static long column(Cursor c, String name) {
        int index = c.getColumnIndex(name);
        return index < 0 ? 0 : c.getLong(index);
    }

    private void setProgress(int percent) {
        progressBar.setProgress(percent);
        progressText.setText(percent + "%");
    }
}
