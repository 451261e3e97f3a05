// Build step: Maven puts no AAR on a class path, so this puts each AAR's classes.jar entries
// into the given class folder (main AARs into the main one, test-only AARs into the test one)
// and its res/ beside the AAR, where aapt reads it.
// Arguments: the AAR folder (main/ and test/ below it), the main and the test class folders.
import java.io.*;
import java.nio.file.*;
import java.util.stream.*;
import java.util.zip.*;

public class UnpackAars {
    public static void main(String[] args) throws IOException {
        Path aars = Paths.get(args[0]);
        for (String scope : new String[] {"main", "test"}) {
            Path root = aars.resolve(scope);
            if (!Files.isDirectory(root)) continue;
            Path classes = Paths.get(scope.equals("main") ? args[1] : args[2]);
            try (Stream<Path> files = Files.walk(root)) {
                for (Path aar : files.filter(p -> p.toString().endsWith(".aar")).collect(Collectors.toList())) {
                    if (scope.equals("test") && Files.exists(aars.resolve("main").resolve(root.relativize(aar)))) continue;
                    unpack(aar, classes, aar.getParent());
                }
            }
        }
    }

    static void unpack(Path aar, Path classes, Path dir) throws IOException {
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(aar))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                if (e.getName().equals("classes.jar")) {
                    ZipInputStream jar = new ZipInputStream(in);
                    for (ZipEntry c; (c = jar.getNextEntry()) != null; ) {
                        if (!c.isDirectory() && c.getName().endsWith(".class")) copy(jar, classes.resolve(c.getName()));
                    }
                } else if (e.getName().startsWith("res/") && !e.isDirectory()) {
                    copy(in, dir.resolve(e.getName()));
                }
            }
        }
    }

    static void copy(InputStream in, Path to) throws IOException {
        Files.createDirectories(to.getParent());
        Files.copy(in, to, StandardCopyOption.REPLACE_EXISTING);
    }
}
