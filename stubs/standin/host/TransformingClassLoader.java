// Stand-in host (not Fabric's code): defines the game stand-in, the Fabric/Brigadier/Mod Menu stand-ins and the mod through Mixin's transformer; all else comes from the parent.
package standin.host;

import java.io.IOException;
import java.io.InputStream;

/**
 * Defines classes under the listed prefixes itself, reading their bytes through the host's loader
 * and running them through Mixin's transformer first; other names go to the parent loader.
 */
public class TransformingClassLoader extends ClassLoader {
    private static final String[] OWN = {"net.minecraft.", "net.fabricmc.", "com.mojang.", "com.terraformersmc.", "punchy."};

    static {
        registerAsParallelCapable();
    }

    public TransformingClassLoader(ClassLoader parent) {
        super("punchy-standin", parent);
    }

    static boolean isOwn(String name) {
        for (String prefix : OWN) if (name.startsWith(prefix)) return true;
        return false;
    }

    static byte[] classBytes(String name) throws IOException {
        try (InputStream in = Main.class.getClassLoader().getResourceAsStream(name.replace('.', '/') + ".class")) {
            return in == null ? null : in.readAllBytes();
        }
    }

    boolean isLoaded(String name) {
        return findLoadedClass(name) != null;
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        if (!isOwn(name)) return super.loadClass(name, resolve);
        synchronized (getClassLoadingLock(name)) {
            Class<?> c = findLoadedClass(name);
            if (c == null) {
                byte[] bytes;
                try {
                    bytes = classBytes(name);
                } catch (IOException e) {
                    throw new ClassNotFoundException(name, e);
                }
                if (bytes == null) throw new ClassNotFoundException(name);
                bytes = StandInMixinService.transformer().transformClassBytes(name, name, bytes);
                c = defineClass(name, bytes, 0, bytes.length);
            }
            if (resolve) resolveClass(c);
            return c;
        }
    }
}
