/*
 * Robolectric tests of the category list's edit dialog. A valid edit is saved to the preferences
 * file and updates the row text and AppSettings' cache. A field that is not a number keeps the
 * dialog open, shows a toast, and saves nothing.
 */
package com.norretro.ttlivetrack24v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class ActivityListTest extends AppTestCase {

    static String row(ListView lv, int i) {
        return ((TextView) lv.getChildAt(i).findViewById(R.id.date)).getText() + " | "
                + ((TextView) lv.getChildAt(i).findViewById(R.id.filename)).getText();
    }

    @Test
    public void editingACategorySavesItAndUpdatesItsRow() {
        ActivityList list = Robolectric.buildActivity(ActivityList.class).setup().get();
        idle();
        ListView lv = (ListView) list.findViewById(R.id.listView1);
        // The list shows 23 categories. Row 1 is category code "2", as the saved keys below show.
        assertEquals(23, lv.getAdapter().getCount());
        assertEquals("Flex wing FAI1 | MinV=25 kmh - AutoStop=true", row(lv, 1));

        lv.performItemClick(lv.getChildAt(1), 1, 1);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog shows the interval as a decimal, "2.0", even though it is stored as a whole
        // number.
        assertEquals("2.0", ((EditText) dialog.findViewById(R.id.editTextGpsLoggingThreadInterval)).getText().toString());
        ((EditText) dialog.findViewById(R.id.editTextmin_speed)).setText("22.6");
        ((EditText) dialog.findViewById(R.id.editTextGpsLoggingThreadInterval)).setText("5.9");
        ((EditText) dialog.findViewById(R.id.editTextvname)).setText("Trike One");
        ((CheckBox) dialog.findViewById(R.id.checkBoxbAutoStop)).setChecked(false);
        dialog.findViewById(R.id.dialogButtonOK).performClick();
        idle();

        assertFalse(dialog.isShowing());
        // The row shows min speed rounded to a whole number, so 22.6 becomes 23.
        assertEquals("Flex wing FAI1 | MinV=23 kmh - AutoStop=false", row(lv, 1));
        assertEquals("22.6", prefs().getString("2_min_speed", ""));
        // The typed 5.9 is saved as "5", whole, which is what AppSettings.GetActivitySettings
        // needs for Integer.valueOf.
        assertEquals("5", prefs().getString("2_GpsLoggingThreadInterval", ""));
        assertEquals("Trike One", prefs().getString("2_vname", ""));
        assertFalse(prefs().getBoolean("2_bAutoStop", true));
        // The edit also replaced the cached entry, so this returns the new name without reading
        // the file.
        assertEquals("Trike One", AppSettings.GetActivitySettings("2").vname);
    }

    @Test
    public void okWithAFieldThatIsNotANumberKeepsTheDialogAndSavesNothing() {
        ActivityList list = Robolectric.buildActivity(ActivityList.class).setup().get();
        idle();
        ListView lv = (ListView) list.findViewById(R.id.listView1);
        lv.performItemClick(lv.getChildAt(1), 1, 1);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editTextmin_speed)).setText("");
        ((EditText) dialog.findViewById(R.id.editTextvname)).setText("Trike One");
        dialog.findViewById(R.id.dialogButtonOK).performClick();
        idle();

        // An empty min speed keeps the dialog open instead of closing it.
        assertTrue(dialog.isShowing());
        assertEquals("Please enter numbers", ShadowToast.getTextOfLatestToast());
        // The valid vehicle name is not saved either, so a bad field blocks the whole save.
        assertFalse(prefs().contains("2_vname"));
        assertEquals("Flex wing FAI1 | MinV=25 kmh - AutoStop=true", row(lv, 1));
    }
}
