package unique.packagename;

/**
 * Automatically-generated file. Do not modify!
 */
public final class Manifest {
    public static final class permission {
        /**
         * Custom permission whose name is prefixed with the application package.
         */
        public static final String C2D_MESSAGE="unique.packagename.permission.C2D_MESSAGE";
    }
}
