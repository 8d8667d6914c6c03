package host;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;

import de.robv.android.xposed.XposedBridge;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

/**
 * The host's class loader (stand-in): defines the stand-in host classes itself, child-first, so
 * that they shadow the framework classes of the same names in android-all; everything else
 * comes from its parent, the module's loader.
 */
final class HostClassLoader extends ClassLoader {
    private final String label;
    private final boolean compactFirmware;

    /** On compact firmware, ProcessManagerService has no killOnce (ProcessCleanerBase kills). */
    HostClassLoader(ClassLoader parent, String label, boolean compactFirmware) {
        super(parent);
        this.label = label;
        this.compactFirmware = compactFirmware;
    }

    /**
     * Runs the hooks on ClassLoader.loadClass, as every class loader of the phone does; boot
     * classes resolve without it there.
     */
    @Override
    public Class<?> loadClass(String name) throws ClassNotFoundException {
        if (name.startsWith("java.")) {
            return super.loadClass(name);
        }
        return XposedBridge.runHooked(this, new Object[] {name}, a -> super.loadClass((String) a[0]));
    }

    @Override
    public String toString() {
        return label;
    }

    private static byte[] withoutKillOnce(byte[] bytes) {
        ClassWriter writer = new ClassWriter(0);
        new ClassReader(bytes).accept(new ClassVisitor(Opcodes.ASM9, writer) {
            @Override
            public MethodVisitor visitMethod(int access, String name, String descriptor,
                                             String signature, String[] exceptions) {
                return name.equals("killOnce") ? null
                        : super.visitMethod(access, name, descriptor, signature, exceptions);
            }
        }, 0);
        return writer.toByteArray();
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        synchronized (getClassLoadingLock(name)) {
            Class<?> c = findLoadedClass(name);
            if (c != null) {
                return c;
            }
            URL url = null;
            // Only names under these prefixes are defined here, and only when the parent finds a
            // plain file: copy; the last such copy wins, and jar entries are skipped. Android's
            // own class loaders instead ask their parent first and define a class themselves only
            // when the parent fails.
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
                if (compactFirmware && name.equals("com.android.server.am.ProcessManagerService")) {
                    bytes = withoutKillOnce(bytes);
                }
                return defineClass(name, bytes, 0, bytes.length);
            } catch (IOException e) {
                throw new ClassNotFoundException(name, e);
            }
        }
    }
}
