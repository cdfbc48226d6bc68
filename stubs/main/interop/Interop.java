// Stand-in for the interop library (a gomobile-bound native package reader that PackageLoader uses
// to open .btr filter packages). It replaces the native reader with one that opens no package: the
// packages are password-protected and no decoder is written here, so both calls throw.
package interop;

public abstract class Interop {
    private Interop() {
    }

    public static PackageHandle newPackageFromFile(String path, String password) throws Exception {
        throw new Exception("interop stand-in: cannot open package " + path);
    }

    public static PackageHandle newPackageFromAsset(String path, String password) throws Exception {
        throw new Exception("interop stand-in: cannot open package " + path);
    }
}
