/*
 * Turns a font-family XML resource into one of two results: a provider-backed family, made of a
 * FontRequest and fetch settings, or a list of font files with their style attributes.
 * parseFontFamily walks the pull parser and reads attributes through Resources.obtainAttributes.
 * It passes the provider certificate resource to readCertificates, which decodes the Base64
 * strings with decodeCertificates. skipSubtree consumes elements that are not used, and every loop
 * here relies on it leaving the parser on the matching end tag.
 */
package app.font;

import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.Base64;
import android.util.TypedValue;
import android.util.Xml;

import androidx.core.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import androidx.core.provider.FontRequest;

public class FontFamilyParser {

    /**
     * A parsed font family.
     */
    public interface FontFamilyResult {
    }

    /**
     * A single font entry of a font family.
     */
    public static final class FontFile {
        /**
         * String form of the chosen font attribute's value; null when neither font attribute is
         * set.
         */
        public final String path;
        /**
         * 400 when neither weight attribute is set.
         */
        public int weight;
        /**
         * True only when the style attribute's integer value is 1.
         */
        public boolean italic;
        public String variationSettings;
        public int ttcIndex;
        public int resourceId;

        public FontFile(String path, int weight, boolean italic,
                 String variationSettings, int ttcIndex, int resourceId) {
            this.path = path;
            this.weight = weight;
            this.italic = italic;
            this.variationSettings = variationSettings;
            this.ttcIndex = ttcIndex;
            this.resourceId = resourceId;
        }
    }

    /**
     * A parsed font family with multiple font files.
     */
    public static final class FontFileFamily implements FontFamilyResult {
        public final FontFile[] files;

        public FontFileFamily(FontFile[] files) {
            this.files = files;
        }
    }

    /**
     * A parsed font family with a font provider.
     */
    public static final class ProviderFontFamily implements FontFamilyResult {
        public final FontRequest providerInfo;
        public final String systemFontFamily;
        /**
         * Defaults to 1 when the attribute is absent, and the timeout to 500.
         */
        public final int fetchStrategy;
        public final int fetchTimeout;

        public ProviderFontFamily(FontRequest info,
                           int strategy, int timeout, String systemFontFamily) {
            providerInfo = info;
            fetchStrategy = strategy;
            fetchTimeout = timeout;
            this.systemFontFamily = systemFontFamily;
        }
    }

    /**
     * Expects the parser to sit before the root element. Returns a ProviderFontFamily when
     * authority, package and query are all set, a FontFileFamily when at least one font child
     * exists, and null when there is none. Throws XmlPullParserException when the document has no
     * element or the root is not font-family.
     */
    public static FontFamilyResult parseFontFamily(XmlPullParser parser, Resources resources)
            throws XmlPullParserException, IOException {
        int type;
        // Passes over prolog events until the first element or the end of the document.
        while ((type = parser.next()) != XmlPullParser.START_TAG
                && type != XmlPullParser.END_DOCUMENT) {
            // Empty loop
        }

        if (type != XmlPullParser.START_TAG) {
            throw new XmlPullParserException("No start tag found");
        }

        // Throws unless the current event is a start tag named font-family; the null namespace
        // matches any namespace.
        parser.require(XmlPullParser.START_TAG, null, "font-family");
        if (parser.getName().equals("font-family")) {
            final TypedArray array = resources.obtainAttributes(
                    Xml.asAttributeSet(parser), R.styleable.FontFamily);
            final String authority = array.getString(R.styleable.FontFamily_fontProviderAuthority);
            final String providerPackage = array.getString(R.styleable.FontFamily_fontProviderPackage);
            final String query = array.getString(R.styleable.FontFamily_fontProviderQuery);
            final int certsId = array.getResourceId(R.styleable.FontFamily_fontProviderCerts, 0);
            final int strategy = array.getInteger(R.styleable.FontFamily_fontProviderFetchStrategy,
                    1);
            final int timeoutMs = array.getInteger(R.styleable.FontFamily_fontProviderFetchTimeout,
                    500);
            final String systemFontFamily = array.getString(
                    R.styleable.FontFamily_fontProviderSystemFontFamily);
            array.recycle();
            // The provider form needs all three strings. If any is missing, certs, strategy and
            // timeout are ignored and the children are read as font entries.
            if (authority != null && providerPackage != null && query != null) {
                // Children of a provider family are consumed unread, so the parser ends on
                // font-family's end tag.
                while (parser.next() != XmlPullParser.END_TAG) {
                    skipSubtree(parser);
                }
                final List<List<byte[]>> certs = readCertificates(resources, certsId);
                return new ProviderFontFamily(
                        new FontRequest(authority, providerPackage, query, certs),
                        strategy, timeoutMs, systemFontFamily);
            } else {
                final List<FontFile> fontFiles = new ArrayList<>();
                // Stops at font-family's own end tag, because each child's subtree is consumed in
                // full.
                while (parser.next() != XmlPullParser.END_TAG) {
                    if (parser.getEventType() != XmlPullParser.START_TAG) continue;
                    if (parser.getName().equals("font")) {
                        final TypedArray fontFileArray =
                                resources.obtainAttributes(
                                        Xml.asAttributeSet(parser), R.styleable.FontFamilyFont);
                        // Each attribute prefers the unprefixed index and falls back to the
                        // android: one only when the first has no value. For example, a font with
                        // only android:fontWeight="700" gets weight 700, and one with neither gets
                        // 400.
                        int weightId = R.styleable.FontFamilyFont_fontWeight;
                        if (!fontFileArray.hasValue(weightId)) {
                            weightId = R.styleable.FontFamilyFont_android_fontWeight;
                        }
                        final int weight = fontFileArray.getInt(weightId, 400);
                        int italicId = R.styleable.FontFamilyFont_fontStyle;
                        if (!fontFileArray.hasValue(italicId)) {
                            italicId = R.styleable.FontFamilyFont_android_fontStyle;
                        }
                        final boolean isItalic = 1
                                == fontFileArray.getInt(italicId, 0);
                        int ttcIndexId = R.styleable.FontFamilyFont_ttcIndex;
                        int variationSettingsId = R.styleable.FontFamilyFont_fontVariationSettings;
                        if (!fontFileArray.hasValue(ttcIndexId)) {
                            ttcIndexId = R.styleable.FontFamilyFont_android_ttcIndex;
                        }
                        if (!fontFileArray.hasValue(variationSettingsId)) {
                            variationSettingsId = R.styleable.FontFamilyFont_android_fontVariationSettings;
                        }
                        final String variationSettings = fontFileArray.getString(variationSettingsId);
                        final int ttcIndex = fontFileArray.getInt(ttcIndexId, 0);
                        int resourceId = R.styleable.FontFamilyFont_font;
                        if (!fontFileArray.hasValue(resourceId)) {
                            resourceId = R.styleable.FontFamilyFont_android_font;
                        }
                        // The resource id (0 if the value is not a reference) and the path come
                        // from the same chosen index.
                        final int resId = fontFileArray.getResourceId(resourceId, 0);
                        final String path = fontFileArray.getString(resourceId);
                        fontFileArray.recycle();
                        // Leaves the parser on this font element's end tag before the entry is
                        // added.
                        while (parser.next() != XmlPullParser.END_TAG) {
                            skipSubtree(parser);
                        }
                        fontFiles.add(
                                new FontFile(path, weight, isItalic, variationSettings, ttcIndex,
                                        resId));
                    } else {
                        skipSubtree(parser);
                    }
                }
                FontFileFamily res = null;
                if (!fontFiles.isEmpty()) {
                    res = new FontFileFamily(fontFiles.toArray(new FontFile[fontFiles.size()]));
                }
                return res;
            }
        } else {
            skipSubtree(parser);
            return null;
        }
    }

    /**
     * Id 0 or an empty array gives an empty list. If element 0 is a reference, each nonzero entry
     * names a string array that becomes one inner list, so two references give two lists.
     * Otherwise the resource itself is read as one string array and gives a single inner list.
     */
    public static List<List<byte[]>> readCertificates(Resources resources, int certificatesId) {
        if (certificatesId == 0) {
            return Collections.emptyList();
        }
        final TypedArray typedArray = resources.obtainTypedArray(certificatesId);
        try {
            if (typedArray.length() == 0) {
                return Collections.emptyList();
            }
            final List<List<byte[]>> result = new ArrayList<>();
            // Only element 0's type picks the form.
            if (typedArray.getType(0) == TypedValue.TYPE_REFERENCE) {
                for (int i = 0; i < typedArray.length(); i++) {
                    final int certId = typedArray.getResourceId(i, 0);
                    if (certId != 0) {
                        result.add(decodeCertificates(resources.getStringArray(certId)));
                    }
                }
            } else {
                result.add(decodeCertificates(resources.getStringArray(certificatesId)));
            }
            return result;
        } finally {
            // Released in finally so early returns and exceptions still free it.
            typedArray.recycle();
        }
    }

    /**
     * Expects a start tag as the current event, and counts depth until its matching end tag. For
     * <a><b/></a> starting at a: b's start gives 2, b's end 1, a's end 0, and it stops on a's end
     * tag.
     */
    public static void skipSubtree(XmlPullParser parser)
            throws XmlPullParserException, IOException {
        int depth = 1;
        while (depth > 0) {
            switch (parser.next()) {
                case XmlPullParser.END_TAG:
                    depth--;
                    break;
                case XmlPullParser.START_TAG:
                    depth++;
                    break;
            }
        }
    }

    /**
     * Decodes each string with Base64.DEFAULT, in input order; a malformed string makes
     * Base64.decode throw IllegalArgumentException.
     */
    public static List<byte[]> decodeCertificates(String[] certificates) {
        final List<byte[]> result = new ArrayList<>();
        for (final String certificate : certificates) {
            result.add(Base64.decode(certificate, Base64.DEFAULT));
        }
        return result;
    }
}
