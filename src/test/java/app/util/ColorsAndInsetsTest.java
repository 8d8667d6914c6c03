/*
 * Checks the colour helpers in CompositeColors and the equality, hashing and component-wise max of
 * InsetsCompat.
 */
package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ColorsAndInsetsTest {
    @Test
    public void compositeOverBlendsByAlpha() {
        // 0x80FF0000 over 0x800000FF gives alpha 128 + 128·127/255 ≈ 192, red 255·128/192 = 170
        // and blue 128·127/192 ≈ 84. An opaque top colour hides the bottom entirely, and two fully
        // transparent colours give 0.
        assertEquals(Color.argb(192, 170, 0, 84),
                CompositeColors.compositeOver(0x80FF0000, 0x800000FF));
        assertEquals(0xFF00FF00, CompositeColors.compositeOver(0xFF00FF00, 0xFF0000FF));
        assertEquals(0, CompositeColors.compositeOver(0, 0));
    }

    @Test
    public void withAlphaReplacesTopByteAndRejectsOutOfRange() {
        assertEquals(0x80112233, CompositeColors.withAlpha(0xFF112233, 0x80));
        // Alpha must lie in 0..255; the values just outside that range on either side throw.
        assertThrows(IllegalArgumentException.class, () -> CompositeColors.withAlpha(0, 256));
        assertThrows(IllegalArgumentException.class, () -> CompositeColors.withAlpha(0, -1));
    }

    @Test
    public void insetsMaxOfAndEquals() {
        // Each component takes the larger value: the first is 10 against 4, the second 0 against
        // 8.
        assertEquals(new InsetsCompat(10, 8, 5, 0),
                InsetsCompat.max(InsetsCompat.of(10, 0, 5, 0), InsetsCompat.of(4, 8, 5, 0)));
        // When the result is all zeros, max returns the EMPTY instance itself.
        assertSame(InsetsCompat.EMPTY, InsetsCompat.max(InsetsCompat.EMPTY, InsetsCompat.of(0, 0, 0, 0)));
        // A zero inset built separately is a different object, yet it equals EMPTY and has the
        // same hash.
        InsetsCompat zero = new InsetsCompat(0, 0, 0, 0);
        assertNotSame(InsetsCompat.EMPTY, zero);
        assertEquals(InsetsCompat.EMPTY, zero);
        assertEquals(InsetsCompat.EMPTY.hashCode(), zero.hashCode());
        assertNotEquals(InsetsCompat.of(1, 2, 3, 4), InsetsCompat.of(1, 2, 3, 5));
        assertNotEquals(InsetsCompat.EMPTY, null);
    }
}
