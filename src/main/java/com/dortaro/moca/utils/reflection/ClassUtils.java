package com.dortaro.moca.utils.reflection;

/**
 * Class-path probes.
 */
public final class ClassUtils {

    private ClassUtils() {
    }

    /**
     * True when the class can be loaded; never throws.
     */
    public static boolean existsClass(String className) {
        try {
            Class.forName(className, false, ClassUtils.class.getClassLoader());
            return true;
        } catch (Throwable t) {
            return false;
        }
    }
}
