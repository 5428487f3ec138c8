/*
 * Tests DownloadAdapter on its own, outside the app's screens. One finished record is bound into a
 * RecyclerView inside a bare activity, and the row's texts and button state are asserted. Taps on
 * the icon, the button and the close view are then traced through the two listeners into a call
 * log. The static size formatter and the decimal division helper are checked separately.
 */
package com.telvafen.dabaoapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.telvafen.dabaoapp.ui.view.DownloadProgressButton;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import app.download.ui.DownloadAdapter;
import app.downloader.AppInfoBean;

public class DownloadAdapterTest extends PortalTest {

    @Test
    public void rowsPassTheirActionsOnAndADeleteIsTracked() throws Exception {
        AppInfoBean record = new AppInfoBean();
        record.appId = "7";
        record.name = "Mahjong.apk";
        // 1572864 bytes is exactly 1.5 × 1024 × 1024, which is why the row shows 1.50MB on both
        // sides of the slash.
        record.size = 1572864;
        record.iconUrl = ICON_URL;
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A mutable copy, because the second half of the test clears it to make the row leave the
        // list.
        List<AppInfoBean> records = new ArrayList<>(List.of(record));
        DownloadAdapter adapter = new DownloadAdapter(activity, records);
        List<String> calls = new ArrayList<>();
        adapter.setOnItemClickListener(appId -> calls.add("item " + appId));
        adapter.setOnProcessBtnListener(new DownloadAdapter.OnProcessBtnListener() {
            @Override
            public void onProcessClicked(int position) {
                calls.add("process " + position);
            }

            @Override
            public void onDeleteItem(int position) {
                calls.add("delete " + position);
            }
        });
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(adapter);
        activity.setContentView(list);
        // Idling lets the RecyclerView lay out, so getChildAt(0) returns the bound row instead of
        // null.
        shadowOf(Looper.getMainLooper()).idle();

        View row = list.getChildAt(0);
        // The shown name drops the .apk suffix of record.name.
        assertEquals("Mahjong", ((TextView) row.findViewById(R.id.download_name)).getText().toString());
        assertEquals("1.50MB/1.50MB", ((TextView) row.findViewById(R.id.progress_tv)).getText().toString());
        assertEquals("下载完成", ((TextView) row.findViewById(R.id.download_status)).getText().toString());
        assertEquals(2, ((DownloadProgressButton) row.findViewById(R.id.download_btn)).getState());
        row.findViewById(R.id.download_icon).performClick();
        row.findViewById(R.id.download_btn).performClick();
        row.findViewById(R.id.download_close).performClick();
        // The close tap only opens a confirmation dialog. onDeleteItem fires only after its
        // positive button is pressed, which is why the log gets "delete 0" here.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive).performClick();
        assertEquals(List.of("item 7", "process 0", "delete 0"), calls);
        // The icon tap also reports a click to the portal, with the record's appId sent as gameid.
        // The wait polls the requests the portal received until one matches.
        awaitRequest("/collect/mobilegames/click", p -> "120".equals(p.get("clickType")) && "7".equals(p.get("gameid")));

        // a row that leaves the list while its dialog is open is not deleted again
        row.findViewById(R.id.download_close).performClick();
        // The backing list is emptied and the removal announced while the second dialog is still
        // open. Confirming afterwards must not reach onDeleteItem, so the log keeps exactly three
        // entries.
        records.clear();
        adapter.notifyItemRemoved(0);
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive).performClick();
        assertEquals(List.of("item 7", "process 0", "delete 0"), calls);
    }

    @Test
    public void fileSizesAndDivisions() {
        // 1024 still prints as bytes and 1025 switches to KB, so the unit changes only above 1024.
        // 2 × 1024³ prints as 2.00GB.
        assertEquals("1024.00B", DownloadAdapter.formatFileSize(1024));
        assertEquals("1.00KB", DownloadAdapter.formatFileSize(1025));
        assertEquals("1.50MB", DownloadAdapter.formatFileSize(1572864));
        assertEquals("2.00GB", DownloadAdapter.formatFileSize(2L * 1024 * 1024 * 1024));
        // 1.125 / 1 at scale 2 gives 1.12, so the rounding does not round a trailing 5 up. A
        // negative scale throws IllegalArgumentException.
        assertEquals("1.12", DownloadAdapter.divideToString("1.125", "1", 2));
        assertThrows(IllegalArgumentException.class, () -> DownloadAdapter.divideToString("1", "1", -1));
    }
}
