/*
 * Stand-in for ART's dex loading (dalvik.system.BaseDexClassLoader, behind DexClassLoader): the JVM
 * host has no dex, so a plugin APK here carries JVM .class files, and findClass hands the lookup to
 * a URLClassLoader over the same APK.
 */
package stubs.robolectric;

import dalvik.system.BaseDexClassLoader;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(BaseDexClassLoader.class)
public class ShadowBaseDexClassLoader {

    private URLClassLoader jvmLoader;

    @Implementation
    protected void __constructor__(String dexPath, File optimizedDirectory, String librarySearchPath,
                                   ClassLoader parent) {
        String[] paths = dexPath.split(File.pathSeparator);
        URL[] urls = new URL[paths.length];
        try {
            for (int i = 0; i < paths.length; i++) {
                urls[i] = new File(paths[i]).toURI().toURL();
            }
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException(dexPath, e);
        }
        jvmLoader = new URLClassLoader(urls, parent);
    }

    @Implementation
    protected Class<?> findClass(String name) throws ClassNotFoundException {
        return jvmLoader.loadClass(name);
    }
}
