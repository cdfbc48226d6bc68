// Stand-in for interop.PackageHandle (an opened .btr package of the gomobile-bound interop library).
// The interop stand-in never opens a package, so no instance of it exists.
package interop;

public interface PackageHandle {
    FileHandle getFileHandle(String path) throws Exception;
}
