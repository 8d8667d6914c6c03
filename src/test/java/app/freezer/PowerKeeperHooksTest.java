package app.freezer;

import static org.junit.Assert.assertArrayEquals;

import com.github.f19f.milletts.utils.ConfigUtils;

import host.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PowerKeeperHooksTest {
    static final int USER = 10100;
    static final int OTHER = 10101;
    static final int SYSTEM = 10102;
    static final int IME = 10103;
    final Host host = new Host();

    @Before
    public void boot() throws Throwable {
        AppInfo.appInfoCache = null;
        AppInfo.pidToUid = null;
        AppInfo.activeUids = null;
        ConfigUtils.context = host.context;
        host.bootSystem();
        host.loadModule(Host.POWERKEEPER);
        host.installApp("com.example.user", USER, false, false, "com.example.user", ":push");
        host.installApp("com.example.other", OTHER, false, false, "com.example.other");
        host.installApp("com.example.system", SYSTEM, true, false, "com.example.system");
        host.installApp("com.example.ime", IME, false, true, "com.example.ime");
        host.startPowerKeeper();
        host.settle();
    }

    @Test
    public void foregroundSwitchThawsNewAppAndFreezesTheOneLeft() {
        host.foreground(USER);
        host.settle();
        host.foreground(OTHER);
        host.settle();
        assertArrayEquals(new int[] {USER}, host.frozen());
        host.foreground(USER);
        host.settle();
        assertArrayEquals(new int[] {OTHER}, host.frozen());
    }
}
