package miui.process;

import java.util.List;

/** Stand-in for MIUI's ProcessConfig (host class): what a kill request asks for. */
public class ProcessConfig {
    private final int mPolicy;
    private final String mKillingPackage;
    private final int mUid;
    private List<String> mWhiteList;

    public ProcessConfig(int policy) {
        this(policy, null, -1);
    }

    public ProcessConfig(int policy, String killingPackage, int uid) {
        mPolicy = policy;
        mKillingPackage = killingPackage;
        mUid = uid;
    }

    public int getPolicy() {
        return mPolicy;
    }

    public List<String> getWhiteList() {
        return mWhiteList;
    }

    public void setWhiteList(List<String> whiteList) {
        mWhiteList = whiteList;
    }

    public boolean isUidInvalid() {
        return mUid < 0;
    }

    public int getUid() {
        return mUid;
    }

    public String getKillingPackage() {
        return mKillingPackage;
    }
}
