/*
 * Launches the launcher activity on a Device, requires a non-empty playlist, and prints a text
 * picture of the screen. It shows the action-bar title, each row's title and mark, then the
 * player's track title, current and total time, and whether play or pause is visible. Only the row
 * count is asserted; the rest is output to read.
 */
package com.solbezo.childrensongs;

import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: launches the app's launcher activity on the device helper, waits for the playlist,
 * and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void launch() {
        Audio29999 activity = new Device().launch();
        ListAdapter rows = activity.getListAdapter();
        // A null adapter or zero rows means no playlist reached the list.
        assertTrue("no playlist arrived", rows != null && rows.getCount() > 0);

        StringBuilder screen = new StringBuilder("\n== " + activity.getSupportActionBar().getTitle() + " ==\n");
        for (int i = 0; i < rows.getCount(); i++) {
            View row = rows.getView(i, null, activity.getListView());
            // Rows print numbered from 1, each built fresh by the adapter.
            screen.append(String.format("%d. %s  %s%n", i + 1, text(row, R.id.row_title), text(row, R.id.row_mark)));
        }
        // Only the play button is checked: any state other than VISIBLE prints pause.
        screen.append("Player: \"").append(text(activity.getWindow().getDecorView(), R.id.track_title))
                .append("\" ").append(text(activity.getWindow().getDecorView(), R.id.time_current))
                .append(" / ").append(text(activity.getWindow().getDecorView(), R.id.time_total))
                .append(", showing ")
                .append(activity.findViewById(R.id.play).getVisibility() == View.VISIBLE ? "play" : "pause")
                .append('\n');
        System.out.println(screen);
    }

    private static CharSequence text(View parent, int id) {
        return ((TextView)parent.findViewById(id)).getText();
    }
}
