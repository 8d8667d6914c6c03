package host;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;

/**
 * The host's class loader (stand-in): defines the stand-in host classes itself, child-first, so
 * that they shadow the framework classes of the same names in android-all; everything else
 * comes from its parent, the module's loader.
 */
final class HostClassLoader extends ClassLoader {
    HostClassLoader(ClassLoader parent) {
        super(parent);
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        synchronized (getClassLoadingLock(name)) {
            Class<?> c = findLoadedClass(name);
            if (c != null) {
                return c;
            }
            URL url = null;
            if (name.startsWith("com.miui.") || name.startsWith("miui.")
                    || name.startsWith("com.android.server.")) {
                try {
                    for (URL u : Collections.list(getParent().getResources(name.replace('.', '/') + ".class"))) {
                        url = "file".equals(u.getProtocol()) ? u : url;
                    }
                } catch (IOException e) {
                    throw new ClassNotFoundException(name, e);
                }
            }
            if (url == null) {
                return super.loadClass(name, resolve);
            }
            try (InputStream in = url.openStream()) {
                byte[] bytes = in.readAllBytes();
                return defineClass(name, bytes, 0, bytes.length);
            } catch (IOException e) {
                throw new ClassNotFoundException(name, e);
            }
        }
    }
}
