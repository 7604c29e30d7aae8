/*
 * Prepares Android inputs before compiling. It reads the main and test AAR lists and unpacks each
 * AAR once under build/aars, then copies the jars inside into classes or test-classes. Next it
 * runs aapt over the app's res plus every non-empty res folder of the main AARs, asks for an extra
 * R class in each AAR package that ships an R.txt, and writes resources.ap_. Last it writes
 * test_config.properties naming the manifest and that file. The order matters: aapt needs the
 * unpacked res folders, and the config points at the file aapt writes.
 */
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.zip.*;

/**
 * Build step run by Maven (exec, generate-sources): puts the classes of every AAR on the class paths,
 * generates R with Debian's aapt from the app's and the AARs' resources, and writes the test config
 * Robolectric reads in binary resource mode.
 * Arguments: project base dir, build dir. Reads build/aar-main.txt and build/aar-test.txt (dependency:build-classpath).
 */
public class AndroidPrep {
    static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";
    /**
     * AAR packages equal to this are left out of --extra-packages, so aapt generates no R class in
     * that package.
     */
    static final String OWN_R_PACKAGE = "cn.velvirio.sc_network"; // the first commit holds this R

    public static void main(String[] args) throws Exception {
        Path base = Paths.get(args[0]).toAbsolutePath();
        Path target = Paths.get(args[1]).toAbsolutePath();
        List<Path> mainAars = readList(target.resolve("aar-main.txt"));
        List<Path> testAars = new ArrayList<>(readList(target.resolve("aar-test.txt")));
        // Test AARs that are also on the main list are dropped, so their classes land only in
        // classes. removeAll matches by Path equality, so one file spelled two different ways
        // stays on both lists.
        testAars.removeAll(mainAars);

        Path exploded = target.resolve("aars");
        List<Path> resDirs = new ArrayList<>();
        Set<String> packages = new LinkedHashSet<>();
        for (Path aar : mainAars) {
            Path dir = explode(aar, exploded);
            copyClasses(dir, target.resolve("classes"));
            Path res = dir.resolve("res");
            // A res folder that holds only empty subfolders is skipped.
            if (Files.isDirectory(res) && hasFiles(res)) resDirs.add(res);
            Path rtxt = dir.resolve("R.txt");
            // Only AARs with a non-empty R.txt get an R class. The LinkedHashSet drops duplicate
            // packages and keeps them in AAR order.
            if (Files.exists(rtxt) && Files.size(rtxt) > 0) {
                String pkg = manifestPackage(dir.resolve("AndroidManifest.xml"));
                if (pkg != null && !pkg.equals(OWN_R_PACKAGE)) packages.add(pkg);
            }
        }
        for (Path aar : testAars) {
            copyClasses(explode(aar, exploded), target.resolve("test-classes"));
        }

        Path gen = target.resolve("generated-sources/aapt");
        Files.createDirectories(gen);
        Path apk = target.resolve("android/resources.ap_");
        Files.createDirectories(apk.getParent());
        Path manifest = base.resolve("src/main/AndroidManifest.xml");
        // -m makes aapt write R into one folder per package under -J. --auto-add-overlay lets
        // later -S folders add resources the app lacks. The app's own res is passed first.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "--no-version-vectors", "--min-sdk-version", "21", "--target-sdk-version", "29",
                "-M", manifest.toString(), "-I", FRAMEWORK, "-S", base.resolve("src/main/res").toString()));
        for (Path r : resDirs) { cmd.add("-S"); cmd.add(r.toString()); }
        if (Files.isDirectory(base.resolve("src/main/assets"))) {
            cmd.add("-A"); cmd.add(base.resolve("src/main/assets").toString());
        }
        // Packages are joined with ':', so two AARs give a value such as 'a.b:c.d'.
        if (!packages.isEmpty()) { cmd.add("--extra-packages"); cmd.add(String.join(":", packages)); }
        cmd.addAll(List.of("-J", gen.toString(), "-F", apk.toString()));
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        // aapt's messages already reached the console through inheritIO; a non-zero exit stops the
        // build.
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed");

        Path config = target.resolve("generated-test-resources/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Files.writeString(config, "android_merged_manifest=" + manifest + "\n"
                + "android_resource_apk=" + apk + "\n"
                + "android_custom_package=cn.velvirio.esubao\n");
    }

    /**
     * A missing file or blank entries give an empty list; on Linux 'x.aar:y.aar' yields two paths.
     */
    static List<Path> readList(Path file) throws IOException {
        List<Path> out = new ArrayList<>();
        if (!Files.exists(file)) return out;
        for (String s : Files.readString(file).trim().split(File.pathSeparator)) {
            if (!s.isBlank()) out.add(Paths.get(s.trim()));
        }
        return out;
    }

    static Path explode(Path aar, Path root) throws IOException {
        String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
        Path dir = root.resolve(name);
        Path stamp = dir.resolve(".done");
        // The .done marker is written only after unzip returns, so a run cut short unpacks again.
        // Two AARs with the same file name share one folder.
        if (Files.exists(stamp)) return dir;
        unzip(aar, dir);
        Files.writeString(stamp, "");
        return dir;
    }

    static void copyClasses(Path aarDir, Path out) throws IOException {
        List<Path> jars = new ArrayList<>();
        if (Files.exists(aarDir.resolve("classes.jar"))) jars.add(aarDir.resolve("classes.jar"));
        Path libs = aarDir.resolve("libs");
        if (Files.isDirectory(libs)) {
            try (DirectoryStream<Path> ds = Files.newDirectoryStream(libs, "*.jar")) { ds.forEach(jars::add); }
        }
        // All jars unpack into one folder, so a later jar overwrites files of the same name.
        for (Path jar : jars) unzip(jar, out);
    }

    static void unzip(Path zip, Path out) throws IOException {
        try (ZipInputStream in = new ZipInputStream(new BufferedInputStream(Files.newInputStream(zip)))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                Path dest = out.resolve(e.getName()).normalize();
                // Entries whose normalized path leaves out, such as ../x, are skipped, and so is
                // every META-INF entry.
                if (!dest.startsWith(out) || e.getName().startsWith("META-INF/")) continue;
                if (e.isDirectory()) { Files.createDirectories(dest); continue; }
                Files.createDirectories(dest.getParent());
                Files.copy(in, dest, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    static boolean hasFiles(Path dir) throws IOException {
        try (var s = Files.walk(dir)) { return s.anyMatch(Files::isRegularFile); }
    }

    static String manifestPackage(Path manifest) throws IOException {
        if (!Files.exists(manifest)) return null;
        // This is a text match, not an XML parse: the first package="..." wins, and null means
        // there is no manifest or no match.
        var m = java.util.regex.Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(manifest));
        return m.find() ? m.group(1) : null;
    }
}
