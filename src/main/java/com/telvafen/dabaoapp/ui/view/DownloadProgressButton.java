/*
 * Holds one state index that picks both the label and the background colour from two parallel
 * arrays. The showX methods set that index, and setProgress switches to the downloading look with
 * a percent label.
 */
package com.telvafen.dabaoapp.ui.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.Button;

/** The download rows' action button: each state has its own word and colour. */
public class DownloadProgressButton extends Button {

    private static final int IDLE = 0, DOWNLOADING = 1, DOWNLOADED = 2, FAILED = 3, PAUSED = 4,
            STARTED = 5, RESUMED = 6, FINISHED = 7, INSTALLED = 8;
    /**
     * LABELS and COLORS are indexed by the constants above, so both must keep nine entries in the
     * same order.
     */
    private static final String[] LABELS = {"下载", "下载中", "安装", "重试", "继续", "等待中", "恢复中", "更新", "打开"};
    private static final String[] COLORS = {"#1976D2", "#E65100", "#2E7D32", "#C62828", "#616161",
            "#0277BD", "#6A1B9A", "#00695C", "#33691E"};

    private int state;

    public DownloadProgressButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Zero minimums and padding let the layout decide the button's size.
        setMinWidth(0);
        setMinHeight(0);
        setPadding(0, 0, 0, 0);
        setTextColor(Color.WHITE);
        // Starts idle, so getState returns IDLE before any other call.
        showIdle();
    }

    private void show(int state) {
        this.state = state;
        setText(LABELS[state]);
        setBackgroundColor(Color.parseColor(COLORS[state]));
    }

    public int getState() {
        return state;
    }

    public void showIdle() {
        show(IDLE);
    }

    public void showStarted() {
        show(STARTED);
    }

    public void showDownloading() {
        show(DOWNLOADING);
    }

    public void showResumed() {
        show(RESUMED);
    }

    public void showPaused() {
        show(PAUSED);
    }

    public void showFailed() {
        show(FAILED);
    }

    public void showDownloaded() {
        show(DOWNLOADED);
    }

    public void showFinished() {
        show(FINISHED);
    }

    public void showInstalled() {
        show(INSTALLED);
    }

    /** Shows the percent done; a paused button keeps its look. */
    public void setProgress(float progress) {
        // Progress that arrives after a pause cannot overwrite the paused label.
        if (state == PAUSED) {
            return;
        }
        show(DOWNLOADING);
        // The value is taken as a percent and truncated: 42.9 shows as 42%.
        setText((int) progress + "%");
    }
}
