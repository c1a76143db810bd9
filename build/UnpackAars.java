/*
 * Build helper: puts the AARs of a resolved class path on a plain JVM class path. For each pair of
 * arguments (a file holding a class path, written by dependency:build-classpath, and a folder),
 * every AAR's classes.jar and libs/*.jar are unpacked into the folder, and an R class for the AAR's
 * package is made from its R.txt and compiled into it. Ids are unique by type and name across
 * packages, as in an app; styleable entries keep their values.
 * Run: java build/UnpackAars.java CLASSPATH_FILE FOLDER [CLASSPATH_FILE FOLDER ...]
 */
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import javax.tools.ToolProvider;

public class UnpackAars {
    private static final Map<String, Integer> ids = new HashMap<>();

    public static void main(String[] args) throws Exception {
        for (int i = 0; i + 1 < args.length; i += 2) {
            unpack(Path.of(args[i]), Path.of(args[i + 1]));
        }
    }

    private static void unpack(Path classpathFile, Path out) throws Exception {
        Path sources = Files.createDirectories(out.resolveSibling(out.getFileName() + "-r"));
        List<String> javac = new ArrayList<>(List.of("-nowarn", "-d", out.toString()));
        for (String entry : Files.readString(classpathFile).trim().split(File.pathSeparator)) {
            if (!entry.endsWith(".aar")) continue;
            String rTxt = "", manifest = "";
            try (ZipFile aar = new ZipFile(entry)) {
                for (ZipEntry e : Collections.list(aar.entries())) {
                    String name = e.getName();
                    if (name.equals("classes.jar") || name.startsWith("libs/") && name.endsWith(".jar")) {
                        unjar(aar.getInputStream(e), out);
                    } else if (name.equals("R.txt")) {
                        rTxt = new String(aar.getInputStream(e).readAllBytes());
                    } else if (name.equals("AndroidManifest.xml")) {
                        manifest = new String(aar.getInputStream(e).readAllBytes());
                    }
                }
            }
            Matcher pkg = Pattern.compile("package=\"([^\"]+)\"").matcher(manifest);
            if (rTxt.isBlank() || !pkg.find()) continue;
            Path r = sources.resolve(pkg.group(1).replace('.', '/') + "/R.java");
            Files.createDirectories(r.getParent());
            Files.writeString(r, rClass(pkg.group(1), rTxt));
            javac.add(r.toString());
        }
        if (ToolProvider.getSystemJavaCompiler().run(null, null, null, javac.toArray(new String[0])) != 0) {
            throw new IllegalStateException("R classes did not compile");
        }
    }

    // Lines of R.txt read "int TYPE NAME VALUE" or "int[] styleable NAME { VALUES }".
    private static String rClass(String pkg, String rTxt) {
        Map<String, StringBuilder> types = new TreeMap<>();
        for (String line : rTxt.split("\n")) {
            String[] part = line.trim().split(" ", 4);
            if (part.length < 4) continue;
            String value = part[0].equals("int") && !part[1].equals("styleable")
                ? String.valueOf(ids.computeIfAbsent(part[1] + "/" + part[2], k -> 0x7f010000 + ids.size()))
                : part[3];
            types.computeIfAbsent(part[1], t -> new StringBuilder())
                .append("    public static ").append(part[0]).append(' ').append(part[2])
                .append(" = ").append(value).append(";\n");
        }
        StringBuilder java = new StringBuilder("package " + pkg + ";\npublic final class R {\n");
        types.forEach((type, fields) -> java.append("  public static final class ").append(type)
            .append(" {\n").append(fields).append("  }\n"));
        return java.append("}\n").toString();
    }

    private static void unjar(InputStream jar, Path out) throws Exception {
        ZipInputStream zip = new ZipInputStream(jar);
        for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
            Path target = out.resolve(e.getName()).normalize();
            if (e.isDirectory() || !target.startsWith(out)) continue;
            Files.createDirectories(target.getParent());
            Files.copy(zip, target, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
