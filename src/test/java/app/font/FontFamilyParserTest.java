/*
 * Checks FontFamilyParser against XML and array resources under Robolectric: a provider font
 * family, a flat certificate array, a family of font files, an empty family and a wrong root
 * element. Each family test goes through parse, which hands the resource's XML parser and the
 * Resources to parseFontFamily.
 */
package app.font;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;


import com.github.f19f.milletts.R;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xmlpull.v1.XmlPullParserException;

@RunWith(RobolectricTestRunner.class)
public class FontFamilyParserTest {
    private final Resources res = RuntimeEnvironment.getApplication().getResources();

    private FontFamilyParser.FontFamilyResult parse(int id) throws Exception {
        return FontFamilyParser.parseFontFamily(res.getXml(id), res);
    }

    @Test
    public void providerFamilyCarriesRequestAndCertificates() throws Exception {
        FontFamilyParser.ProviderFontFamily family =
                (FontFamilyParser.ProviderFontFamily) parse(R.xml.font_provider);
        // Authority, query, fetch strategy and timeout all come from the provider family's
        // attributes.
        assertEquals("com.example.fonts", family.providerInfo.getProviderAuthority());
        assertEquals("name=Test", family.providerInfo.getQuery());
        assertEquals(1, family.fetchStrategy);
        assertEquals(1000, family.fetchTimeout);
        List<List<byte[]>> certs = family.providerInfo.getCertificates();
        // Two certificate sets are expected from the provider family, while the flat array in the
        // next test yields a single set.
        assertEquals(2, certs.size());
        assertArrayEquals(new byte[] {1, 2}, certs.get(0).get(0));
        assertArrayEquals(new byte[] {5, 6}, certs.get(1).get(1));
    }

    @Test
    public void flatCertificateArrayIsOneSet() {
        List<List<byte[]>> certs = FontFamilyParser.readCertificates(res, R.array.cert_b);
        assertEquals(1, certs.size());
        assertArrayEquals(new byte[] {3, 4}, certs.get(0).get(0));
        assertArrayEquals(new byte[] {5, 6}, certs.get(0).get(1));
        // Resource id 0 means no certificates and yields an empty list rather than an exception.
        assertTrue(FontFamilyParser.readCertificates(res, 0).isEmpty());
    }

    @Test
    public void filesFamilyPrefersAppValues() throws Exception {
        FontFamilyParser.FontFile[] files =
                ((FontFamilyParser.FontFileFamily) parse(R.xml.font_files)).files;
        assertEquals(2, files.length);
        // The first file's weight, italic flag and ttc index are the app-namespace values; the
        // second file checks a plain weight.
        assertEquals(700, files[0].weight);
        assertTrue(files[0].italic);
        assertEquals(2, files[0].ttcIndex);
        assertEquals(R.xml.font_empty, files[0].resourceId);
        // path is the resource's file path inside the package.
        assertEquals("res/xml/font_empty.xml", files[0].path);
        assertEquals(400, files[1].weight);
        assertEquals(R.xml.font_empty, files[1].resourceId);
    }

    @Test
    public void emptyFamilyIsNullAndOtherRootThrows() throws Exception {
        // An empty family parses to null, while a different root element throws
        // XmlPullParserException.
        assertNull(parse(R.xml.font_empty));
        try {
            parse(R.xml.font_other_root);
            // Reaching this line means parse returned normally, so the test fails.
            throw new AssertionError("no exception");
        } catch (XmlPullParserException expected) {
        }
    }
}
