package app.util;

public class ResultCodeMap {
    // Case number for each ordinal; entries whose field is missing are skipped
    public static final int[] map = new int[androidx.activity.result.a_2.e().length];

    static {
        // A missing field leaves its entry at 0 instead of failing class initialization. If two
        // calls return the same index, the later k wins.
        try {
            map[n.g_2.a(1)] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            map[n.g_2.a(2)] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            map[n.g_2.a(3)] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            map[n.g_2.a(4)] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            map[n.g_2.a(5)] = 5;
        } catch (NoSuchFieldError e) {}
        try {
            map[n.g_2.a(6)] = 6;
        } catch (NoSuchFieldError e) {}
        try {
            map[n.g_2.a(7)] = 7;
        } catch (NoSuchFieldError e) {}
        try {
            map[n.g_2.a(8)] = 8;
        } catch (NoSuchFieldError e) {}
        try {
            map[n.g_2.a(9)] = 9;
        } catch (NoSuchFieldError e) {}
        try {
            map[n.g_2.a(10)] = 10;
        } catch (NoSuchFieldError e) {}
        try {
            map[n.g_2.a(11)] = 11;
        } catch (NoSuchFieldError e) {}
        try {
            map[n.g_2.a(12)] = 12;
        } catch (NoSuchFieldError e) {}
        try {
            map[n.g_2.a(13)] = 13;
        } catch (NoSuchFieldError e) {}
        try {
            map[n.g_2.a(14)] = 14;
        } catch (NoSuchFieldError e) {}
        try {
            map[n.g_2.a(15)] = 15;
        } catch (NoSuchFieldError e) {}
        try {
            map[n.g_2.a(16)] = 16;
        } catch (NoSuchFieldError e) {}
        try {
            map[n.g_2.a(17)] = 17;
        } catch (NoSuchFieldError e) {}
        try {
            map[n.g_2.a(18)] = 18;
        } catch (NoSuchFieldError e) {}
        try {
            map[n.g_2.a(19)] = 19;
        } catch (NoSuchFieldError e) {}
        try {
            map[n.g_2.a(20)] = 20;
        } catch (NoSuchFieldError e) {}
        try {
            map[n.g_2.a(21)] = 21;
        } catch (NoSuchFieldError e) {}
        try {
            map[n.g_2.a(22)] = 22;
        } catch (NoSuchFieldError e) {}
        try {
            map[n.g_2.a(23)] = 23;
        } catch (NoSuchFieldError e) {}
        try {
            map[n.g_2.a(24)] = 24;
        } catch (NoSuchFieldError e) {}
        try {
            map[n.g_2.a(25)] = 25;
        } catch (NoSuchFieldError e) {}
        try {
            map[n.g_2.a(26)] = 26;
        } catch (NoSuchFieldError e) {}
        try {
            map[n.g_2.a(27)] = 27;
        } catch (NoSuchFieldError e) {}
        try {
            map[n.g_2.a(28)] = 28;
        } catch (NoSuchFieldError e) {}
        try {
            map[n.g_2.a(29)] = 29;
        } catch (NoSuchFieldError e) {}
    }
}
