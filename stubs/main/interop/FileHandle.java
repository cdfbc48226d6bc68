// Stand-in for interop.FileHandle (an entry of an opened .btr package of the gomobile-bound interop
// library). The interop stand-in never opens a package, so no instance of it exists.
package interop;

public interface FileHandle {
    byte[] readToEnd() throws Exception;

    byte[] read(long max) throws Exception;

    void close() throws Exception;
}
