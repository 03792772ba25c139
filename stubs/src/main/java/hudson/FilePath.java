/* Stand-in for the Jenkins core API, which Maven Central does not serve: only what the plugin calls. */
package hudson;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;

import org.apache.tools.ant.DirectoryScanner;

/** A file or folder; here always on the local machine. */
public final class FilePath {
    private final File file;

    public FilePath(File file) {
        this.file = file;
    }

    public String getRemote() {
        return file.getPath();
    }

    public String getName() {
        return file.getName();
    }

    /** A relative path is taken under this folder, an absolute one as it is. */
    public FilePath child(String relOrAbsolute) {
        return new FilePath(file.toPath().resolve(relOrAbsolute).toFile());
    }

    public boolean isDirectory() throws IOException, InterruptedException {
        return file.isDirectory();
    }

    public InputStream read() throws IOException, InterruptedException {
        return Files.newInputStream(file.toPath());
    }

    /**
     * The files under this folder that match the comma-separated Ant patterns, with Ant's default
     * excludes; null excludes means none.
     */
    public FilePath[] list(String includes, String excludes) throws IOException, InterruptedException {
        DirectoryScanner scanner = new DirectoryScanner();
        scanner.setBasedir(file);
        scanner.setIncludes(patterns(includes));
        scanner.setExcludes(excludes == null ? null : patterns(excludes));
        scanner.addDefaultExcludes();
        scanner.scan();
        return Arrays.stream(scanner.getIncludedFiles()).map(this::child).toArray(FilePath[]::new);
    }

    private static String[] patterns(String list) {
        return Arrays.stream(list.split(",")).map(String::trim).filter(p -> !p.isEmpty()).toArray(String[]::new);
    }
}
