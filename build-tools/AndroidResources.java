/*
 * Android resource step of the Maven build (no Gradle, no Android SDK).
 *
 * Run by exec-maven-plugin in generate-sources as a single-file Java program
 * (java build-tools/AndroidResources.java key=value ...). Needs only the JDK and
 * Debian's `aapt` + `android-framework-res` packages.
 *
 *  1. explodes every AAR Maven resolved (lists written by dependency:build-classpath);
 *     puts the classes.jar (+ libs/*.jar) of compile/runtime AARs into target/classes and
 *     of test-only AARs into target/test-classes, so javac, kotlinc and surefire all see them;
 *  2. copies each AAR's res/ and rewrites the aapt2-only <id name=".."/> form for aapt 1;
 *  3. derives res/values/public.xml from the hand-written R.java, so aapt gives the app's
 *     resources exactly the ids that R.java holds (and declares the ids as <item type="id">);
 *  4. when the resources use android: attributes newer than framework-res (API 29, e.g.
 *     android:lStar), builds a tiny extra "android" package that declares them with their real
 *     ids (read from android-all's android.R$attr) and gives it to aapt as a second -I;
 *  5. runs aapt package -> target/android/resources.ap_ (+ R.txt of the merged table);
 *  6. checks every id in the hand-written R.java against aapt's table (fails on a mismatch);
 *  7. writes an R.java for every library package (fields from the library's R.txt, values from
 *     the merged table) to target/generated-sources/android-r;
 *  8. writes com/android/tools/test_config.properties for Robolectric into target/test-classes,
 *     and robolectric-deps.properties pointing Robolectric at the android-all jar Maven resolved.
 */

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Holds the parsed arguments, the output directory and the verbose flag that every step shares;
 * run() performs the steps in a fixed order, because later steps read what earlier ones wrote
 * under out (exploded AARs, public-res, the manifest, resources.ap_ and R.txt).
 */
public class AndroidResources {

    /**
     * Keys come from main in command-line order; a key given twice keeps its last value, because
     * put replaces the earlier one.
     */
    private final Map<String, String> args;
    private final Path out;        // target/android
    private final boolean verbose;

    /**
     * path("buildDir") already throws BuildFailure when the argument is missing, so a missing
     * buildDir is reported by main's handler like every later failure.
     */
    AndroidResources(Map<String, String> args) {
        this.args = args;
        this.out = path("buildDir").resolve("android");
        this.verbose = Boolean.parseBoolean(args.getOrDefault("verbose", "false"));
    }

    /**
     * Each argument is split at its first '=', so "a=b=c" gives key "a" and value "b=c". An
     * argument without '=' throws IllegalArgumentException, which is not caught here. Only
     * BuildFailure becomes a one-line message and exit code 1.
     */
    public static void main(String[] argv) throws Exception {
        Map<String, String> a = new LinkedHashMap<>();
        for (String s : argv) {
            int eq = s.indexOf('=');
            if (eq < 0) throw new IllegalArgumentException("expected key=value, got " + s);
            a.put(s.substring(0, eq), s.substring(eq + 1));
        }
        try {
            new AndroidResources(a).run();
        } catch (BuildFailure e) {
            System.err.println("[android-resources] ERROR: " + e.getMessage());
            System.exit(1);
        }
    }

    /**
     * Unchecked, so the static helpers can throw it without declaring it. main prints only its
     * message, so each message has to say what went wrong on its own.
     */
    static final class BuildFailure extends RuntimeException {
        BuildFailure(String m) { super(m); }
    }

    /**
     * A value still starting with "${" is an unexpanded Maven property, so an unset property
     * counts as missing instead of being used as a literal path.
     */
    private String arg(String key) {
        String v = args.get(key);
        if (v == null || v.isEmpty() || v.startsWith("${")) throw new BuildFailure("missing argument " + key + "=");
        return v;
    }

    /**
     * Absolute and normalized, so the startsWith and relativize calls later compare paths of the
     * same form.
     */
    private Path path(String key) {
        return Paths.get(arg(key)).toAbsolutePath().normalize();
    }

    private void log(String m) {
        if (verbose) System.out.println("[android-resources] " + m);
    }

    // ------------------------------------------------------------------------------------------

    void run() throws Exception {
        // Needed by the manifest, the library filter, and both properties files.
        String appPackage = arg("package");
        Path classesDir = path("classesDir");
        Path testClassesDir = path("testClassesDir");
        Path rSourcesDir = path("rSourcesDir");
        Path appRes = path("res");
        Path appAssets = path("assets");

        // Output from a previous run, such as an AAR no longer resolved or an old library R class,
        // would otherwise stay and be used. out is recreated right after because deleting removes
        // it.
        deleteRecursively(out);
        deleteRecursively(rSourcesDir);
        Files.createDirectories(out);

        // mainAars holds the compile/runtime AARs and allAars adds the test-scoped ones. removeAll
        // compares with Path.equals, so a file counts as main only if both lists spell its path
        // the same way.
        List<Path> mainAars = readClasspathFile(path("mainAars"));
        List<Path> allAars = readClasspathFile(path("allAars"));
        List<Path> testAars = new ArrayList<>(allAars);
        testAars.removeAll(mainAars);

        // 1. explode AARs, put their classes on the class paths
        List<Path> mainDirs = new ArrayList<>();
        // Every jar unpacks with REPLACE_EXISTING, so when two AARs contain the same class file,
        // the AAR later in Maven's order wins.
        for (Path aar : mainAars) {
            Path dir = explode(aar);
            mainDirs.add(dir);
            unpackClasses(dir, classesDir);
        }
        // Test-only AARs are not added to mainDirs, so their res/, assets and R.txt take no part
        // in the resource build.
        for (Path aar : testAars) {
            unpackClasses(explode(aar), testClassesDir);
        }
        log(mainAars.size() + " AARs on the main class path, " + testAars.size() + " test-only AARs");

        // 2. library res/ (first -S wins in aapt 1: app first, then AARs in Maven's order)
        List<Path> resDirs = new ArrayList<>();
        // Keyed by package and sorted. Several AARs declaring the same package add their R.txt
        // files to one list and end up in one merged R class.
        Map<String, List<Path>> libraryRTxt = new TreeMap<>();
        for (Path dir : mainDirs) {
            Path res = dir.resolve("res");
            // An AAR whose res/ has no files is skipped, so aapt never gets an empty -S directory.
            if (hasFiles(res)) {
                // The copy is named after the exploded directory, which explode names after the
                // AAR file.
                Path fixed = out.resolve("aar-res").resolve(dir.getFileName());
                copyResFixingForAapt1(res, fixed);
                resDirs.add(fixed);
            }
            String pkg = manifestPackage(dir.resolve("AndroidManifest.xml"));
            Path rTxt = dir.resolve("R.txt");
            // The app's own package is skipped because its R is hand-written. AARs with no
            // manifest package, or with a missing or empty R.txt, get no R class.
            if (pkg != null && !pkg.equals(appPackage) && Files.isRegularFile(rTxt) && Files.size(rTxt) > 0) {
                libraryRTxt.computeIfAbsent(pkg, k -> new ArrayList<>()).add(rTxt);
            }
        }

        // 3. public.xml from the hand-written R.java
        Path handR = path("rJava");
        // only the resources the app defines are pinned (an R.java field no code uses needs no resource)
        List<RField> handFields = definedOnly(parseHandWrittenR(handR), appRes);
        // public-res holds only values/public.xml and later becomes the first -S directory.
        Path publicRes = out.resolve("public-res");
        // The app comes first, so writePublicXml's putIfAbsent prefers the app's spelling of a
        // name over a library's.
        List<Path> nameSources = new ArrayList<>();
        nameSources.add(appRes);
        nameSources.addAll(resDirs);
        writePublicXml(handFields, nameSources, publicRes.resolve("values").resolve("public.xml"));

        // 4. manifest (package= added when the manifest has none, as with Gradle's namespace)
        Path manifest = out.resolve("AndroidManifest.xml");
        // Writes the manifest that aapt and Robolectric use, with the package inserted or checked
        // against the build's package.
        writeManifest(path("manifest"), manifest, appPackage);

        // assets: AARs' first, the app's last (the app's win)
        Path assets = out.resolve("assets");
        // copyTree overwrites existing files. For example, if an AAR and the app both have x.txt,
        // the app's copy, written last, remains.
        Files.createDirectories(assets);
        for (Path dir : mainDirs) {
            if (hasFiles(dir.resolve("assets"))) copyTree(dir.resolve("assets"), assets);
        }
        if (hasFiles(appAssets)) copyTree(appAssets, assets);

        // 5. framework attributes newer than framework-res.apk
        String aapt = args.getOrDefault("aapt", "aapt");
        // Checked up front, so a machine without the package gets an install hint instead of an
        // aapt error.
        Path frameworkRes = path("frameworkRes");
        if (!Files.isRegularFile(frameworkRes)) {
            throw new BuildFailure(frameworkRes + " not found: apt-get install -y aapt android-framework-res");
        }
        // public-res comes first, then the app's res (only if it has files), then the AARs in
        // Maven's order. buildFrameworkExtra scans exactly the directories that aapt will compile.
        List<Path> srcRes = new ArrayList<>();
        srcRes.add(publicRes);
        if (hasFiles(appRes)) srcRes.add(appRes);
        srcRes.addAll(resDirs);
        // Null when no android: attribute is missing from framework-res, or none of the missing
        // ones exists in android-all; then only one -I is passed.
        Path frameworkExtra = buildFrameworkExtra(aapt, frameworkRes, srcRes);

        // 6. aapt package
        Path apk = out.resolve("resources.ap_");
        // -m with -J makes aapt write an R.java under package directories here. The table this
        // step uses is the R.txt written to out by --output-text-symbols.
        Path rAppDir = out.resolve("r-app");
        Files.createDirectories(rAppDir);
        // --auto-add-overlay lets a resource defined only in a later -S directory be added rather
        // than rejected.
        List<String> cmd = new ArrayList<>(List.of(aapt, "package", "-f", "-m", "--auto-add-overlay",
                "-M", manifest.toString()));
        for (Path s : srcRes) { cmd.add("-S"); cmd.add(s.toString()); }
        cmd.add("-I"); cmd.add(frameworkRes.toString());
        if (frameworkExtra != null) { cmd.add("-I"); cmd.add(frameworkExtra.toString()); }
        cmd.addAll(List.of("-A", assets.toString(), "-F", apk.toString(),
                "-J", rAppDir.toString(), "--output-text-symbols", out.toString()));
        // Throws BuildFailure with aapt's filtered output on a non-zero exit, so no later step
        // sees a missing or partial resources.ap_.
        exec(cmd);
        // aapt 1 stores an asset named *.gz unzipped and without the suffix; the app opens it by its own name
        // (as Gradle packages it): put such assets into the package as they are
        try (java.nio.file.FileSystem zip = java.nio.file.FileSystems.newFileSystem(apk);
             Stream<Path> files = Files.walk(assets)) {
            for (Path f : (Iterable<Path>) files.filter(p -> p.toString().endsWith(".gz"))::iterator) {
                // For example, assets/data/words.txt.gz is stored at assets/data/words.txt.gz in
                // the package, replacing any entry already there.
                Files.copy(f, zip.getPath("assets", assets.relativize(f).toString()), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        // Keys are "type/name", and values are normalized exactly as parseHandWrittenR and
        // normalizeArray produce them, so the two can be compared as strings.
        Map<String, String> table = readRTxt(out.resolve("R.txt"));

        // 7. the hand-written R must match aapt's ids
        checkHandWrittenR(handR, handFields, table);

        // 8. library R classes
        for (Map.Entry<String, List<Path>> e : libraryRTxt.entrySet()) {
            // Runs once per package in sorted order, with all of that package's R.txt files.
            writeLibraryR(e.getKey(), e.getValue(), table, rSourcesDir);
        }
        log("R classes for " + libraryRTxt.size() + " library packages");

        // 9. Robolectric's test_config.properties
        Path cfg = testClassesDir.resolve("com/android/tools/test_config.properties");
        // Written into test-classes so Robolectric finds the file as a class-path resource.
        Files.createDirectories(cfg.getParent());
        // slash turns Windows backslashes into '/', because a properties file reads a backslash as
        // an escape.
        String text = "# written by build-tools/AndroidResources.java\n"
                + "android_merged_manifest=" + slash(manifest) + "\n"
                + "android_merged_assets=" + slash(assets) + "\n"
                + "android_resource_apk=" + slash(apk) + "\n"
                + "android_custom_package=" + appPackage + "\n";
        Files.writeString(cfg, text);
        log("wrote " + cfg);

        // 10. let Robolectric take android-all from where Maven put it (no download of its own,
        //     works with any -Dmaven.repo.local); other android-all versions fall back to its resolver
        Path androidAll = path("androidAll");
        // A file named "android-all-<v>.jar" gives "<v>". A name without that prefix or suffix
        // keeps those parts unchanged.
        String version = androidAll.getFileName().toString().replaceFirst("^android-all-", "").replaceFirst("\\.jar$", "");
        // The colons in the key are escaped because ':' would otherwise end the key of a
        // properties line.
        Files.writeString(testClassesDir.resolve("robolectric-deps.properties"),
                "# written by build-tools/AndroidResources.java\n"
                + "org.robolectric\\:android-all\\:" + version + "=" + slash(androidAll) + "\n");
    }

    // ---- AARs -------------------------------------------------------------------------------

    private static List<Path> readClasspathFile(Path file) throws IOException {
        // The list is one line joined with the platform path separator. An empty file gives an
        // empty list, and blank pieces are dropped.
        String s = Files.readString(file).trim();
        List<Path> result = new ArrayList<>();
        if (s.isEmpty()) return result;
        for (String p : s.split(Pattern.quote(java.io.File.pathSeparator))) {
            if (!p.isBlank()) result.add(Paths.get(p.trim()));
        }
        return result;
    }

    private Path explode(Path aar) throws IOException {
        String name = aar.getFileName().toString().replaceFirst("\\.aar$", "");
        Path dir = out.resolve("aar").resolve(name);
        try (InputStream in = Files.newInputStream(aar)) {
            unzip(in, dir, n -> true);
        }
        return dir;
    }

    private static void unpackClasses(Path aarDir, Path target) throws IOException {
        List<Path> jars = new ArrayList<>();
        if (Files.isRegularFile(aarDir.resolve("classes.jar"))) jars.add(aarDir.resolve("classes.jar"));
        Path libs = aarDir.resolve("libs");
        if (Files.isDirectory(libs)) {
            try (Stream<Path> s = Files.list(libs)) {
                s.filter(p -> p.toString().endsWith(".jar")).sorted().forEach(jars::add);
            }
        }
        for (Path jar : jars) {
            try (InputStream in = Files.newInputStream(jar)) {
                unzip(in, target, n -> !n.startsWith("META-INF/MANIFEST.MF") && !n.endsWith("module-info.class"));
            }
        }
    }

    /**
     * A functional interface, so unzip can take a lambda over the entry name.
     */
    interface NameFilter { boolean accept(String name); }

    /**
     * An entry whose normalized path leaves dir, such as "../x", fails with IOException before
     * anything is written. Parent directories are created per file because a zip need not contain
     * directory entries. Files.copy reads only the current entry from the stream.
     */
    private static void unzip(InputStream raw, Path dir, NameFilter filter) throws IOException {
        Files.createDirectories(dir);
        try (ZipInputStream zip = new ZipInputStream(raw)) {
            ZipEntry e;
            while ((e = zip.getNextEntry()) != null) {
                String n = e.getName();
                if (!filter.accept(n)) continue;
                // Normalized before the check so that "a/../../x" is caught as well.
                Path target = dir.resolve(n).normalize();
                if (!target.startsWith(dir)) throw new IOException("bad zip entry " + n);
                if (e.isDirectory()) {
                    Files.createDirectories(target);
                } else {
                    Files.createDirectories(target.getParent());
                    Files.copy(zip, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    /**
     * Finds the package attribute of the first <manifest> tag, even across line breaks. Returns
     * null when the file is missing or the tag has no package.
     */
    private static String manifestPackage(Path manifest) throws IOException {
        if (!Files.isRegularFile(manifest)) return null;
        Matcher m = Pattern.compile("<manifest\\b[^>]*?\\bpackage\\s*=\\s*\"([^\"]+)\"", Pattern.DOTALL)
                .matcher(Files.readString(manifest));
        return m.find() ? m.group(1) : null;
    }

    // aapt 2 accepts <id name="x"/>; aapt 1 wants <item type="id" name="x"/>
    private static final Pattern ID_TAG = Pattern.compile("<id\\s+name=\"([^\"]+)\"\\s*(/>|>\\s*</id>)");

    /**
     * Only .xml files directly inside a values* directory are rewritten. For example, <id
     * name="a"/> and <id name="a"></id> both become <item type="id" name="a"/>. An <id> with other
     * attributes does not match and is kept as it is.
     */
    private static void copyResFixingForAapt1(Path res, Path target) throws IOException {
        copyTree(res, target);
        try (Stream<Path> s = Files.walk(target)) {
            // Files.walk also returns the copy's root, whose parent exists, so getParent() never
            // returns null here.
            for (Path p : s.filter(p -> p.getParent().getFileName().toString().startsWith("values")
                    && p.toString().endsWith(".xml")).collect(Collectors.toList())) {
                String xml = Files.readString(p);
                String fixed = ID_TAG.matcher(xml).replaceAll("<item type=\"id\" name=\"$1\"/>");
                // Unchanged files are not rewritten.
                if (!fixed.equals(xml)) Files.writeString(p, fixed);
            }
        }
    }

    // ---- hand-written R -> public.xml ---------------------------------------------------------

    record RField(String type, String name, String value) {}

    /**
     * Matches each "class X". The source between two matches is taken as the body of the first of
     * them.
     */
    private static final Pattern R_CLASS = Pattern.compile("\\bclass\\s+(\\w+)");
    /**
     * Takes a decimal or hex literal, with or without final; an expression or a constant name as
     * the value is not matched.
     */
    private static final Pattern R_INT = Pattern.compile(
            "public\\s+static\\s+(?:final\\s+)?int\\s+(\\w+)\\s*=\\s*(0x[0-9a-fA-F]+|\\d+)\\s*;");
    /**
     * Takes both "= { ... }" and "= new int[] { ... }", even across lines.
     */
    private static final Pattern R_ARRAY = Pattern.compile(
            "public\\s+static\\s+(?:final\\s+)?int\\s*\\[\\]\\s*(\\w+)\\s*=\\s*(?:new\\s+int\\s*\\[\\]\\s*)?\\{([^}]*)\\}\\s*;",
            Pattern.DOTALL);

    /**
     * Comments are removed first, so commented-out fields are not read. The first class found is R
     * itself, and each later class's body runs up to the next class keyword. Arrays are matched
     * before ints; R_INT cannot match an array, because "int[]" has no word right after "int".
     * Finding no field at all fails the build.
     */
    private static List<RField> parseHandWrittenR(Path rJava) throws IOException {
        String src = Files.readString(rJava).replaceAll("(?s)/\\*.*?\\*/", "").replaceAll("//[^\n]*", "");
        List<RField> fields = new ArrayList<>();
        // split into the nested classes: "class type { ... }"
        Matcher c = R_CLASS.matcher(src);
        List<int[]> starts = new ArrayList<>();
        List<String> names = new ArrayList<>();
        while (c.find()) { starts.add(new int[] {c.start(), c.end()}); names.add(c.group(1)); }
        for (int i = 1; i < names.size(); i++) {     // names.get(0) is R itself
            String body = src.substring(starts.get(i)[1], i + 1 < names.size() ? starts.get(i + 1)[0] : src.length());
            String type = names.get(i);
            Matcher a = R_ARRAY.matcher(body);
            while (a.find()) fields.add(new RField(type, a.group(1), normalizeArray(a.group(2))));
            Matcher f = R_INT.matcher(body);
            while (f.find()) fields.add(new RField(type, f.group(1), f.group(2)));
        }
        if (fields.isEmpty()) throw new BuildFailure("no fields found in " + rJava);
        return fields;
    }

    /**
     * Hex items are reformatted to eight lower-case digits: "0x7F01000A" becomes "0x7f01000a" and
     * "0x101" becomes "0x00000101". Decimal items stay as written, and empty items (a trailing
     * comma) are dropped. The "{ a, b }" shape matches readRTxt's, so the two compare as strings.
     */
    private static String normalizeArray(String body) {
        List<String> items = new ArrayList<>();
        for (String s : body.split(",")) {
            s = s.trim();
            if (s.isEmpty()) continue;
            items.add(s.startsWith("0x") ? String.format("0x%08x", Long.decode(s)) : s);
        }
        return "{ " + String.join(", ", items) + " }";
    }

    /** ids are declared by public.xml itself; every other type is kept only when src/main/res defines it. */
    private static List<RField> definedOnly(List<RField> fields, Path res) throws IOException {
        // Holds entries like "layout/main" or "string/app_name", the same "type/name" shape used
        // for R fields.
        Set<String> defined = new TreeSet<>();
        if (Files.isDirectory(res)) {
            // Takes the tag and the first name="..." of each element that has attributes.
            Pattern valueName = Pattern.compile("<(\\w[\\w-]*)\\s[^>]*?\\bname=\"([^\"]+)\"");
            try (Stream<Path> s = Files.walk(res)) {
                for (Path p : s.filter(Files::isRegularFile).collect(Collectors.toList())) {
                    // Qualifiers and extensions are cut: "drawable-hdpi/icon.9.png" gives
                    // "drawable/icon", and "values-night" counts as "values".
                    String dir = p.getParent().getFileName().toString().replaceAll("-.*", "");
                    String file = p.getFileName().toString().replaceAll("\\..*", "");
                    // Outside values, each file is one resource named after the file.
                    if (!dir.equals("values")) { defined.add(dir + "/" + file); continue; }
                    Matcher m = valueName.matcher(Files.readString(p));
                    while (m.find()) {
                        // <item> gets an empty type, so "/name" matches no R field. Array tags map
                        // to "array" and declare-styleable to "styleable", as in R. Dots become
                        // '_' as in R field names.
                        String tag = m.group(1), type = tag.equals("item") ? "" : tag.replace("string-array", "array")
                                .replace("integer-array", "array").replace("declare-styleable", "styleable");
                        defined.add(type + "/" + m.group(2).replace('.', '_'));
                    }
                }
            }
        }
        List<RField> kept = new ArrayList<>();
        for (RField f : fields) {
            // For example, if <declare-styleable name="MyView"> exists, the fields MyView and
            // MyView_color are both kept. All ids are kept because public.xml declares them.
            if (f.type().equals("id") || defined.contains(f.type() + "/" + f.name())
                    || f.type().equals("styleable") && defined.stream().anyMatch(d -> d.startsWith("styleable/")
                            && f.name().startsWith(d.substring("styleable/".length()) + "_"))) kept.add(f);
        }
        return kept;
    }

    /**
     * realNames maps an R-style name back to its real name, for example "Theme_App" back to
     * "Theme.App", so the public entry names a resource aapt knows.
     */
    private static void writePublicXml(List<RField> fields, List<Path> resDirs, Path target) throws IOException {
        // R field names turn '.' into '_': find the real names (styles mostly) in the values,
        // the app's first, then the libraries' (for an R.java that also lists library resources)
        Map<String, String> realNames = new TreeMap<>();
        // The lookahead skips <public> tags, so existing public declarations add no names.
        Pattern nameAttr = Pattern.compile("<(?!public)[\\w-]+\\s[^>]*?\\bname=\"([^\"]+)\"");
        for (Path res : resDirs) {
            if (!Files.isDirectory(res)) continue;
            try (Stream<Path> s = Files.walk(res)) {
                for (Path p : s.filter(p -> p.toString().endsWith(".xml")
                        && p.getParent().getFileName().toString().startsWith("values")).collect(Collectors.toList())) {
                    Matcher m = nameAttr.matcher(Files.readString(p));
                    while (m.find()) realNames.putIfAbsent(m.group(1).replace('.', '_').replace(':', '_'), m.group(1));
                }
            }
        }
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
                + "<!-- generated from the hand-written R.java by build-tools/AndroidResources.java -->\n<resources>\n");
        for (RField f : fields) {
            // Styleable arrays and indexes have no resource ids that could be pinned.
            if (f.type().equals("styleable")) continue;     // arrays and indexes: checked after aapt ran
            String name = realNames.getOrDefault(f.name(), f.name());
            // Declaring the id as an item makes it exist even if no layout creates it with @+id.
            if (f.type().equals("id")) sb.append("    <item type=\"id\" name=\"").append(name).append("\" />\n");
            // Long.decode accepts both forms: "0x7f010000" and "2130771968" both print as
            // 0x7f010000.
            sb.append(String.format("    <public type=\"%s\" name=\"%s\" id=\"0x%08x\" />%n",
                    f.type(), name, Long.decode(f.value())));
        }
        sb.append("</resources>\n");
        Files.createDirectories(target.getParent());
        Files.writeString(target, sb.toString());
    }

    /**
     * Builds the expected value in the form R.txt uses. Arrays stay "{ ... }". Styleable ints are
     * indexes, which R.txt writes in decimal, so 0x1 becomes "1". Everything else becomes
     * eight-digit hex. All mismatches are collected and reported together in one BuildFailure.
     */
    private static void checkHandWrittenR(Path rJava, List<RField> fields, Map<String, String> table) {
        List<String> problems = new ArrayList<>();
        for (RField f : fields) {
            String actual = table.get(f.type() + "/" + f.name());
            String expected = f.value().startsWith("{") ? f.value()
                    : f.type().equals("styleable") ? String.valueOf(Long.decode(f.value()))
                    : String.format("0x%08x", Long.decode(f.value()));
            if (actual == null) {
                problems.add(f.type() + "." + f.name() + " is not a resource of the app");
            } else if (!actual.equals(expected)) {
                problems.add(f.type() + "." + f.name() + " is " + expected + " in R.java but " + actual + " in aapt's table");
            }
        }
        if (!problems.isEmpty()) {
            throw new BuildFailure(rJava + " does not match the resources:\n  " + String.join("\n  ", problems));
        }
    }

    // ---- manifest ------------------------------------------------------------------------------

    private static void writeManifest(Path source, Path target, String appPackage) throws IOException {
        // ${applicationId} is replaced first, so a manifest that uses it for package= is compared
        // with its final value.
        String xml = Files.readString(source).replace("${applicationId}", appPackage);
        if (manifestPackageOf(xml) == null) {
            // Inserts the attribute right after the tag name, so the rest of the tag stays as it
            // is.
            xml = xml.replaceFirst("<manifest\\b", "<manifest package=\"" + appPackage + "\"");
        } else if (!manifestPackageOf(xml).equals(appPackage)) {
            throw new BuildFailure(source + " has package=\"" + manifestPackageOf(xml) + "\", the build says " + appPackage);
        }
        Files.writeString(target, xml);
    }

    /**
     * Uses the same pattern as manifestPackage, applied to text already in memory.
     */
    private static String manifestPackageOf(String xml) {
        Matcher m = Pattern.compile("<manifest\\b[^>]*?\\bpackage\\s*=\\s*\"([^\"]+)\"", Pattern.DOTALL).matcher(xml);
        return m.find() ? m.group(1) : null;
    }

    // ---- framework attributes newer than framework-res.apk ------------------------------------

    private static final Pattern ANDROID_ATTR_USE = Pattern.compile(
            "name=\"android:(\\w+)\"|\\sandroid:(\\w+)\\s*=|\\?(?:\\*?android:attr/|android:)(\\w+)");

    /**
     * Collects every android: attribute the resources use. ANDROID_ATTR_USE catches
     * name="android:x" in style items, android:x= as an XML attribute, and the ?android:x,
     * ?android:attr/x and ?*android:attr/x references. Attributes that framework-res.apk already
     * has are removed from that set. The remaining ones that android.R$attr in android-all has are
     * declared in a small package named "android". It returns that package, or null when nothing
     * is left to declare.
     */
    private Path buildFrameworkExtra(String aapt, Path frameworkRes, List<Path> resDirs) throws Exception {
        Set<String> used = new TreeSet<>();
        for (Path dir : resDirs) {
            try (Stream<Path> s = Files.walk(dir)) {
                for (Path p : s.filter(p -> p.toString().endsWith(".xml")).collect(Collectors.toList())) {
                    Matcher m = ANDROID_ATTR_USE.matcher(Files.readString(p));
                    while (m.find()) {
                        // Only one of the three groups is set per match.
                        for (int g = 1; g <= 3; g++) if (m.group(g) != null) used.add(m.group(g));
                    }
                }
            }
        }
        Set<String> known = new LinkedHashSet<>();
        // Only attr entries in the 0x0101xxxx range are read from aapt's dump.
        Matcher m = Pattern.compile("spec resource 0x0101[0-9a-f]{4} android:attr/(\\w+)")
                .matcher(execOutput(List.of(aapt, "dump", "resources", frameworkRes.toString())));
        while (m.find()) known.add(m.group(1));
        // An empty set means the dump output did not have the expected format. Going on would
        // treat every used attribute as new.
        if (known.isEmpty()) throw new BuildFailure("could not read the attributes of " + frameworkRes);
        used.removeAll(known);
        if (used.isEmpty()) return null;

        Map<String, Integer> ids = new TreeMap<>();
        Path androidAll = path("androidAll");
        // The null parent stops the loader from finding android.R on the build's own class path
        // first.
        try (URLClassLoader loader = new URLClassLoader(new URL[] {androidAll.toUri().toURL()}, null)) {
            Class<?> attr = Class.forName("android.R$attr", false, loader);
            for (String name : used) {
                try {
                    // getInt(null) reads the static field, which holds the attribute's real id.
                    ids.put(name, attr.getField(name).getInt(null));
                } catch (NoSuchFieldException e) {
                    log("android:" + name + " is in neither framework-res nor android-all; left to aapt");
                }
            }
        }
        if (ids.isEmpty()) return null;
        log("declaring newer framework attributes for aapt: " + ids.keySet());
        Path dir = out.resolve("framework-extra");
        Files.createDirectories(dir.resolve("res/values"));
        // The package is named "android", so its attrs resolve as android:attr/... when the app is
        // compiled against it.
        Files.writeString(dir.resolve("AndroidManifest.xml"),
                "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"android\" />\n");
        StringBuilder sb = new StringBuilder("<resources>\n");
        for (Map.Entry<String, Integer> e : ids.entrySet()) {
            // The broad format accepts any value a style or layout may give the attribute.
            sb.append("    <attr name=\"").append(e.getKey())
              .append("\" format=\"reference|string|integer|boolean|color|float|dimension|fraction\" />\n");
            // The public entry pins the attribute to the id from android-all instead of the next
            // free id.
            sb.append(String.format("    <public type=\"attr\" name=\"%s\" id=\"0x%08x\" />%n", e.getKey(), e.getValue()));
        }
        sb.append("</resources>\n");
        Files.writeString(dir.resolve("res/values/attrs.xml"), sb.toString());
        Path apk = out.resolve("framework-extra.apk");
        // -x asks aapt for non-application (framework) resource ids, matching the 0x01 package of
        // the pinned ids.
        exec(List.of(aapt, "package", "-f", "-x", "-M", dir.resolve("AndroidManifest.xml").toString(),
                "-S", dir.resolve("res").toString(), "-F", apk.toString()));
        return apk;
    }

    // ---- R.txt / library R classes ---------------------------------------------------------------

    private static final Pattern RTXT_LINE = Pattern.compile("^int(\\[\\])?\\s+(\\w+)\\s+(\\w+)\\s+(.*)$");

    /** "type/name" -> value ("0x7f010000", "{ 0x.., 0x.. }" or a styleable index). */
    private static Map<String, String> readRTxt(Path file) throws IOException {
        // Keeps the file's order. A key that appears twice keeps its last value.
        Map<String, String> map = new LinkedHashMap<>();
        for (String line : Files.readAllLines(file)) {
            // The groups are the optional [], the type, the name and the value. "int[] styleable
            // MyView { 0x7f010000 }" gives "styleable/MyView" and "{ 0x7f010000 }". "int styleable
            // MyView_color 0" keeps "0" in decimal.
            Matcher m = RTXT_LINE.matcher(line.trim());
            // Lines of any other form, including blank ones, are skipped.
            if (!m.matches()) continue;
            String value = m.group(4).trim();
            if (m.group(1) != null) value = normalizeArray(value.replaceAll("^\\{|}$", ""));
            else if (value.startsWith("0x")) value = String.format("0x%08x", Long.decode(value));
            map.put(m.group(2) + "/" + m.group(3), value);
        }
        return map;
    }

    /**
     * Field names come from the library's own R.txt files, and values from the merged table, so
     * library code sees the ids aapt actually gave. Sorted maps order types and fields and
     * collapse names repeated across R.txt files. A field becomes int[] when its value starts with
     * "{".
     */
    private void writeLibraryR(String pkg, List<Path> rTxts, Map<String, String> table, Path srcDir)
            throws IOException {
        Map<String, Map<String, String>> byType = new TreeMap<>();
        List<String> missing = new ArrayList<>();
        for (Path rTxt : rTxts) {
            for (String key : readRTxt(rTxt).keySet()) {
                String value = table.get(key);
                if (value == null) { missing.add(key); continue; }
                String[] tn = key.split("/", 2);
                byType.computeIfAbsent(tn[0], k -> new TreeMap<>()).put(tn[1], value);
            }
        }
        // An AAR's R.txt also lists what its own dependencies had when it was built; symbols that the
        // versions resolved here no longer have are left out (as AGP does): no code that runs uses them.
        if (!missing.isEmpty()) log(pkg + ": " + missing.size() + " symbols not in the merged table, skipped");
        StringBuilder sb = new StringBuilder("/* generated by build-tools/AndroidResources.java */\npackage ")
                .append(pkg).append(";\n\npublic final class R {\n    private R() {}\n");
        for (Map.Entry<String, Map<String, String>> t : byType.entrySet()) {
            sb.append("\n    public static final class ").append(t.getKey()).append(" {\n        private ")
              .append(t.getKey()).append("() {}\n");
            for (Map.Entry<String, String> f : t.getValue().entrySet()) {
                boolean array = f.getValue().startsWith("{");
                sb.append("        public static final int").append(array ? "[] " : " ").append(f.getKey())
                  .append(" = ").append(f.getValue()).append(";\n");
            }
            sb.append("    }\n");
        }
        sb.append("}\n");
        // For example, package a.b writes srcDir/a/b/R.java.
        Path file = srcDir.resolve(pkg.replace('.', '/')).resolve("R.java");
        Files.createDirectories(file.getParent());
        Files.writeString(file, sb.toString());
    }

    // ---- processes and files ---------------------------------------------------------------------

    private static final Pattern KNOWN_NOISE = Pattern.compile(
            ".*(ResTable_typeSpec entry count inconsistent|is beyond type entryCount).*");

    /**
     * stderr is merged into stdout and read fully before waitFor, so the process cannot block on a
     * full pipe. Lines matching KNOWN_NOISE are dropped only from what is shown. A non-zero exit
     * fails with the command's first two words, for example "aapt package".
     */
    private void exec(List<String> cmd) throws Exception {
        log(String.join(" ", cmd));
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String output = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        int rc = p.waitFor();
        String shown = output.lines().filter(l -> !KNOWN_NOISE.matcher(l).matches())
                .collect(Collectors.joining("\n"));
        if (rc != 0) throw new BuildFailure(cmd.get(0) + " " + cmd.get(1) + " failed (" + rc + "):\n" + shown);
        if (verbose && !shown.isBlank()) System.out.println(shown);
    }

    /**
     * stderr is discarded and stdout is returned whole. A non-zero exit fails with the full
     * command line.
     */
    private static String execOutput(List<String> cmd) throws Exception {
        Process p = new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.DISCARD).start();
        String output = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) throw new BuildFailure(String.join(" ", cmd) + " failed");
        return output;
    }

    /**
     * A directory holding only empty subdirectories counts as empty.
     */
    private static boolean hasFiles(Path dir) throws IOException {
        if (!Files.isDirectory(dir)) return false;
        try (Stream<Path> s = Files.walk(dir)) {
            return s.anyMatch(Files::isRegularFile);
        }
    }

    /**
     * Files.walk returns a directory before its contents, so each target directory exists before
     * its files are copied. Existing files are overwritten. IOException is wrapped because the
     * forEach lambda cannot throw checked exceptions.
     */
    private static void copyTree(Path from, Path to) throws IOException {
        try (Stream<Path> s = Files.walk(from)) {
            s.forEach(p -> {
                try {
                    Path t = to.resolve(from.relativize(p).toString());
                    if (Files.isDirectory(p)) Files.createDirectories(t);
                    else Files.copy(p, t, StandardCopyOption.REPLACE_EXISTING);
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            });
        }
    }

    /**
     * Reverse order puts "a/b" before "a", so each directory is emptied before it is deleted.
     */
    private static void deleteRecursively(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (Stream<Path> s = Files.walk(dir)) {
            for (Path p : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(p);
        }
    }

    /**
     * Used wherever a path goes into a properties file, where a backslash would be read as an
     * escape.
     */
    private static String slash(Path p) {
        return p.toString().replace('\\', '/');
    }
}
