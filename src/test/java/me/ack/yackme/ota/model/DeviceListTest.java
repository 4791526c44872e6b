/*
 * Checks that DeviceList keeps its adapter as a list of distinct names. It starts empty even over
 * an adapter that already holds an entry, adds each name once by value, ignores null, finds and
 * removes by name, and clears.
 */
package me.ack.yackme.ota.model;

import android.widget.ArrayAdapter;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class DeviceListTest {

    @Test
    public void listsEachNameOnceAndRemovesByName() {
        ArrayAdapter<String> adapter = new ArrayAdapter<>(RuntimeEnvironment.getApplication(), android.R.layout.simple_list_item_1);
        adapter.add("stale");
        ListView view = new ListView(RuntimeEnvironment.getApplication());
        DeviceList list = new DeviceList(adapter, view);
        assertEquals(0, view.getCount());

        list.add("A");
        list.add("B");
        // A new String equal to A, but not the same object, must still count as a duplicate.
        list.add(new String("A"));
        list.add(null);
        // Two, not three, so the stale entry was dropped when the DeviceList was made.
        assertEquals(2, adapter.getCount());
        assertEquals("B", list.get(1));
        assertEquals("A", list.findDeviceWithName("A"));
        assertNull(list.findDeviceWithName("C"));

        list.remove("A");
        list.remove("C");
        assertEquals(1, adapter.getCount());
        list.clear();
        assertEquals(0, adapter.getCount());
    }
}
