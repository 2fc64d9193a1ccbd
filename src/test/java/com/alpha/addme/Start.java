/*
 * A runnable walkthrough rather than a check: nothing is asserted. A reader watches standard
 * output for the screen's class, its title and one line per row, giving each row's name and size
 * text.
 */
package com.alpha.addme;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start under Robolectric (see README): the stub server, the first seeded user signed
 * in, then the launcher activity; prints its title and the rows that it lists.
 */
@RunWith(RobolectricTestRunner.class)
public class Start extends LocalServer {

    @Test
    public void start() throws Exception {
        Activity screen = launch();
        final RecyclerView list = (RecyclerView) screen.findViewById(R.id.rvAccounts);
        // The wait's result is ignored, so if no row appears in time, only the title line is
        // printed.
        waitFor(() -> list.getChildCount() > 0);

        System.out.println("== " + screen.getClass().getSimpleName() + ": " + screen.getTitle() + " ==");
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Only rows currently laid out as children are printed, because a RecyclerView holds
            // views only for the rows on screen.
            System.out.println(((TextView) row.findViewById(R.id.name)).getText() + "  "
                    + ((TextView) row.findViewById(R.id.size)).getText());
        }
    }
}
