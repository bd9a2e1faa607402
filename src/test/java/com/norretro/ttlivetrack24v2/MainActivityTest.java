/*
 * Tests MainActivity's settings form and buttons. Values typed and saved are read back through
 * AppSettings' static getters and shown again by a new MainActivity, and each button starts its
 * own screen.
 */
package com.norretro.ttlivetrack24v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MainActivityTest extends AppTestCase {

    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    @Test
    public void savedSettingsAreServedByAppSettingsAndShownAgain() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        type(main, R.id.editTextuser, "pilot");
        type(main, R.id.editTextpassword, "secret");
        ((CheckBox) main.findViewById(R.id.checkBoxbNotifyLiveFriend)).setChecked(false);
        ((CheckBox) main.findViewById(R.id.checkBoxnotificationSound)).setChecked(false);
        type(main, R.id.editTextxcontestUser, "xcuser");
        type(main, R.id.editTextxcontestPassword, "xcpass");
        type(main, R.id.editTextxc_glider_catg, "B");
        type(main, R.id.editTextxcglobeUser, "globeuser");
        type(main, R.id.editTextxcglobePassword, "globepass");
        // Save stores every field; the AppSettings checks below read them back.
        main.findViewById(R.id.buttonSave).performClick();

        assertEquals("pilot", AppSettings.getuser());
        assertEquals("secret", AppSettings.getpassword());
        assertFalse(AppSettings.getbNotifyLiveFriend());
        assertFalse(AppSettings.getnotificationSound());
        assertEquals("xcuser", AppSettings.getxcontestUser());
        assertEquals("xcpass", AppSettings.getxcontestPassword());
        assertEquals("B", AppSettings.getxc_glider_catg());
        assertEquals("globeuser", AppSettings.getxcglobeUser());
        assertEquals("globepass", AppSettings.getxcglobePassword());

        // A second instance loads the saved values, so they outlive the first activity.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("xcuser", ((EditText) again.findViewById(R.id.editTextxcontestUser)).getText().toString());
        assertFalse(((CheckBox) again.findViewById(R.id.checkBoxbNotifyLiveFriend)).isChecked());
    }

    @Test
    public void eachButtonOpensItsScreen() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Parallel arrays: buttons[i] must start screens[i], so both lists must keep the same
        // order.
        int[] buttons = {R.id.buttonActivities, R.id.buttonTracks, R.id.buttonStatistics, R.id.buttonRadar};
        Class<?>[] screens = {ActivityList.class, FlightList.class, StatisticsActivity.class, RadarActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            main.findViewById(buttons[i]).performClick();
            // getNextStartedActivity removes the oldest started intent, so each click is matched
            // to its own start.
            assertEquals(screens[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }
    }
}
