package miui.process;

/** Stand-in for MIUI's ForegroundInfo (host class): the app now in front and the one before. */
public class ForegroundInfo {
    public int mForegroundUid;
    public int mLastForegroundUid;

    public ForegroundInfo(int foregroundUid, int lastForegroundUid) {
        mForegroundUid = foregroundUid;
        mLastForegroundUid = lastForegroundUid;
    }
}
