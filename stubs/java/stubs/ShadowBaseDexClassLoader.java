/*
 * Stand-in for Android's runtime (ART) loading code from an APK: Robolectric's DexClassLoader
 * finds no class on the JVM, so here it loads plain class files from the jar at its dex path.
 */
package stubs;

import dalvik.system.BaseDexClassLoader;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

@Implements(BaseDexClassLoader.class)
public class ShadowBaseDexClassLoader {
    @RealObject private BaseDexClassLoader realLoader;
    private ClassLoader jarLoader;

    @Implementation
    protected Class<?> findClass(String name) throws ClassNotFoundException {
        if (jarLoader == null) {
            List<String> paths = ReflectionHelpers.callInstanceMethod(
                    ReflectionHelpers.getField(realLoader, "pathList"), "getDexPaths");
            URL[] urls = new URL[paths.size()];
            try {
                for (int i = 0; i < urls.length; i++) {
                    urls[i] = new File(paths.get(i)).toURI().toURL();
                }
            } catch (MalformedURLException e) {
                throw new ClassNotFoundException(name, e);
            }
            jarLoader = new URLClassLoader(urls, realLoader.getParent());
        }
        return jarLoader.loadClass(name);
    }
}
