/*
 * Checks that BundleUtils turns an Intent into a PersistableBundle and back. Action, data, type,
 * component, package, categories and flags survive. So do extras of int, long, double, String and
 * boolean type, their arrays and a nested PersistableBundle.
 */
package com.amazon.sync.framework.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.PersistableBundle;

import com.amazon.sync.AppTest;

import org.junit.Test;

public class BundleUtilsTest extends AppTest {

    @Test
    public void intentSurvivesTheRoundTripButForExtrasOfOtherTypes() {
        final PersistableBundle nested = new PersistableBundle();
        nested.putString("inner", "i");
        final Intent intent = new Intent("com.example.ACTION")
                .setDataAndType(Uri.parse("content://com.example/items/1"), "text/plain")
                .setComponent(new ComponentName("com.example", "com.example.Receiver"))
                .setPackage("com.example")
                .addCategory("one").addCategory("two")
                .setFlags(Intent.FLAG_RECEIVER_FOREGROUND)
                .putExtra("int", 1).putExtra("ints", new int[] {1, 2})
                .putExtra("long", 2L).putExtra("longs", new long[] {3L})
                .putExtra("double", 0.5).putExtra("doubles", new double[] {1.5})
                .putExtra("string", "s").putExtra("strings", new String[] {"a", "b"})
                .putExtra("boolean", true).putExtra("booleans", new boolean[] {true, false})
                .putExtra("float", 1.5f)
                .putExtra("nested", nested)
                .putExtra("null", (String) null);

        final Intent copy = BundleUtils.buildIntent(BundleUtils.buildPersistableBundle(intent));

        // filterEquals compares action, data, type, package, component and categories but not
        // flags or extras, hence the checks that follow.
        assertTrue(intent.filterEquals(copy));
        assertEquals(intent.getFlags(), copy.getFlags());
        assertEquals(1, copy.getIntExtra("int", 0));
        assertArrayEquals(new int[] {1, 2}, copy.getIntArrayExtra("ints"));
        assertEquals(2L, copy.getLongExtra("long", 0));
        assertArrayEquals(new long[] {3L}, copy.getLongArrayExtra("longs"));
        assertEquals(0.5, copy.getDoubleExtra("double", 0), 0);
        assertArrayEquals(new double[] {1.5}, copy.getDoubleArrayExtra("doubles"), 0);
        assertEquals("s", copy.getStringExtra("string"));
        assertArrayEquals(new String[] {"a", "b"}, copy.getStringArrayExtra("strings"));
        assertTrue(copy.getBooleanExtra("boolean", false));
        assertArrayEquals(new boolean[] {true, false}, copy.getBooleanArrayExtra("booleans"));
        // The nested bundle comes back as one PersistableBundle value under its own key. Its keys
        // are not merged into the top level, as the false hasExtra("inner") shows.
        assertEquals("i", ((PersistableBundle) copy.getExtras().get("nested")).getString("inner"));
        assertFalse(copy.hasExtra("inner"));
        // The float extra and the null String extra are not carried through the round trip, so
        // their keys are absent rather than holding a value.
        assertFalse(copy.hasExtra("float"));
        assertFalse(copy.hasExtra("null"));
    }
}
