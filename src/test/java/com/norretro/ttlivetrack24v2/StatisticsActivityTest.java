/*
 * Tests that StatisticsActivity groups .inf track files into one row per year and activity, and
 * that tapping a row opens FlightList for that activity. Each file holds a start time, an end time
 * and a value; the activity id is the number before the last part of the file name. A row shows
 * the track count, the summed duration and, depending on the activity, a summed distance or the
 * highest height.
 */
package com.norretro.ttlivetrack24v2;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StatisticsActivityTest extends AppTestCase {

    @Test
    public void summarisesTracksPerYearAndActivityAndOpensThem() throws Exception {
        write(new File(files, "2016_07_14_1030_1_0.inf"), "103000\n113500\n1850.0");
        write(new File(files, "2016_08_01_0900_1_0.inf"), "090000\n093000\n2100.0");
        write(new File(files, "2016_08_02_0900_16385_0.inf"), "090000\n092000\n1500.0");
        write(new File(files, "2016_08_03_0900_16385_0.inf"), "090000\n091000\n1000.0");
        // Same activity as two of the 2016 files but from 2015, so it must form its own row.
        write(new File(files, "2015_08_03_0900_16385_0.inf"), "090000\n091000\n700.0");
        StatisticsActivity stats = Robolectric.buildActivity(StatisticsActivity.class).setup().get();
        idle();
        ListView lv = (ListView) stats.findViewById(R.id.listView1);

        assertEquals(3, lv.getAdapter().getCount());
        String[] rows = new String[3];
        for (int i = 0; i < 3; i++)
            rows[i] = ((TextView) lv.getChildAt(i).findViewById(R.id.date)).getText() + " | "
                    + ((TextView) lv.getChildAt(i).findViewById(R.id.filename)).getText();
        // Activity 16385 in 2016: 20 + 10 minutes is 00:30, and 1500 + 1000 gives 2.5 km.
        assertEquals("2016 Tracks: 2 | (00:30) Dist: 2.5 km", rows[0]);
        // Activity 1 in 2016: 65 + 30 minutes is 01:35, and MaxH is the larger of 1850 and 2100.
        assertEquals("2016 Tracks: 2 | (01:35) MaxH: 2100 m", rows[1]);
        assertEquals("2015 Tracks: 1 | (00:10) Dist: 0.7 km", rows[2]);

        // Row 1 is activity 1, so FlightList gets ActivityID "1".
        lv.performItemClick(lv.getChildAt(1), 1, 1);
        Intent open = shadowOf(stats).getNextStartedActivity();
        assertEquals(FlightList.class.getName(), open.getComponent().getClassName());
        assertEquals("1", open.getStringExtra("ActivityID"));
    }
}
