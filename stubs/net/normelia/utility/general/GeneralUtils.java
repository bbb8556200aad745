// Stand-in for the maker's net.normelia.utility library, which can't be had (see README).
package net.normelia.utility.general;

import java.util.Collection;

public class GeneralUtils {

    // The Implementation-Version of the jar's manifest that the named package was loaded from
    public static String getPackageVersion(String packageName) {
        Package pkg = ClassLoader.getSystemClassLoader().getDefinedPackage(packageName);
        return pkg == null ? null : pkg.getImplementationVersion();
    }

    public static boolean isNull(Object object) {
        return object == null;
    }

    public static boolean isNullOrEmpty(String value) {
        return value == null || value.isEmpty();
    }

    public static boolean isNullOrEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    public static boolean isNullOrEmpty(Object object) {
        return object == null;
    }
}
