/*
 * Stands in for DexFile under Robolectric, so that code listing the app's classes through it gets
 * the class names found in the class path's folders. Opening and closing do nothing. entries walks
 * every file-protocol root of the class loader and turns each .class file's path into a dotted
 * class name.
 */
package net.cynefen;

import dalvik.system.DexFile;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Vector;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The host's part of ARouter.init: on a device ARouter finds the route tables that
 * arouter-compiler made by listing the classes of the app's dex files. Under Robolectric the app's
 * classes are the class path's folders, so a dex file lists the classes found there.
 */
@Implements(DexFile.class)
public class ShadowClassPathDexFile {

    @Implementation
    protected void __constructor__(String fileName) {
    }

    @Implementation
    protected Enumeration<String> entries() throws IOException {
        Vector<String> names = new Vector<>();
        // getResources with an empty name yields the class path's roots. Roots that are not plain
        // folders, such as jars, are skipped, and a class present under two roots is listed twice.
        for (URL root : Collections.list(getClass().getClassLoader().getResources(""))) {
            if ("file".equals(root.getProtocol())) {
                add(new File(root.getPath()), "", names);
            }
        }
        return names.elements();
    }

    @Implementation
    protected void close() {
    }

    /**
     * Builds names depth first: root/net/cynefen/Foo.class becomes net.cynefen.Foo, and nested
     * classes keep their $ names. A folder that cannot be listed gives null and is passed over.
     */
    private static void add(File folder, String prefix, Vector<String> names) {
        File[] files = folder.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            String name = files[i].getName();
            if (files[i].isDirectory()) {
                add(files[i], prefix + name + ".", names);
            } else if (name.endsWith(".class")) {
                names.add(prefix + name.substring(0, name.length() - ".class".length()));
            }
        }
    }
}
