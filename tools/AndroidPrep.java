/*
 * AndroidPrep: the Android part of the Maven build, as one single-file Java program
 * (run with `java tools/AndroidPrep.java ...`; JDK 11+ compiles it on the fly, no dependencies).
 *
 * Why it exists: Maven knows nothing about AARs (maven-dependency-plugin cannot even unpack one:
 * "No such archiver: 'aar'"), and Debian's aapt (v1, Android 10) links only against Debian's
 * framework-res.apk (API 29), while current AndroidX/Material resources are written for aapt2
 * and API 31+. This program
 *   1. unpacks every AAR named in the class-path files written by `dependency:build-classpath`
 *      (includeTypes=aar): classes.jar and libs/*.jar go into target/classes (or test-classes),
 *      res/ and assets/ into the work dir (resource dirs qualified -vNN above the framework's
 *      API level are left out: they reference framework resources aapt cannot see);
 *   2. rewrites the AAR resources into a form aapt v1 accepts (fixResDir and friends below):
 *      <macro> expansion, <aapt:attr> inline resources extracted to files, <id> tags, fraction
 *      <dimen>s, format="" on framework attrs in styleables, forward @id/ references;
 *   3. builds a small "android" supplement package (aapt -x) holding the public framework attrs
 *      that API 29 lacks (ids from android.R$attr of the android-all jar), so that aapt can link
 *      styleables such as androidx.core's ColorStateListItem (android:lStar);
 *   4. runs aapt once for the app package (R.java + resources APK), then writes R.java for every
 *      --extra-packages package (all symbols) and every AAR package (only the symbols in its R.txt,
 *      like AGP's non-transitive R; aapt's own --extra-packages output would be 2.4 MB per package);
 *   5. writes com/android/tools/test_config.properties, which Robolectric reads from the test class
 *      path to find the resources APK, the manifest and the package.
 * Steps 2-4 are skipped while their inputs (AAR list, app res/assets/manifest, framework) are unchanged.
 *
 * Arguments (all --name value):
 *   --aars FILE           class-path file of the main AARs (':'-separated, in Maven's order)
 *   --test-aars FILE      same for test-only AARs (classes only)      [optional]
 *   --check-classpath F   compile class-path file: warn about jars that hold no classes [optional]
 *   --excludes FILE --source-root DIR   warn about lines of the exclusion list that name no file [optional]
 *   --classes DIR         where main AAR classes go (target/classes)
 *   --test-classes DIR    where test AAR classes go (target/test-classes)
 *   --work DIR            scratch dir (target/android)
 *   --manifest FILE       the app's AndroidManifest.xml
 *   --res DIR             the app's res dir (may repeat; missing dirs are skipped)
 *   --assets DIR          the app's assets dir                          [optional]
 *   --framework FILE      framework-res.apk for aapt -I
 *   --android-jar FILE    android-all jar (for android.R$attr ids)
 *   --extra-packages P    colon-separated packages that get an R class besides the manifest's
 *   --r-out DIR           where R.java files go
 *   --apk FILE            resources APK to write
 *   --test-config FILE    test_config.properties to write
 *   --bindings-src DIR    sources whose imports name the view bindings to write (pkg.databinding.XxxBinding) [optional]
 *   --bindings-out DIR    where the generated view bindings go (a Java class per imported binding whose layout
 *                         res/layout/xxx.xml exists and that has no source file of its own)
 *   --aapt PATH           aapt binary (default: aapt)
 */

import java.io.*;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.*;

public class AndroidPrep {
    static final String AAPT_NS = "http://schemas.android.com/aapt";
    static Map<String, List<String>> opts = new LinkedHashMap<>();

    public static void main(String[] args) throws Exception {
        for (int i = 0; i + 1 < args.length; i += 2) {
            if (!args[i].startsWith("--")) throw new IllegalArgumentException("bad argument " + args[i]);
            opts.computeIfAbsent(args[i].substring(2), k -> new ArrayList<>()).add(args[i + 1]);
        }
        long t0 = System.currentTimeMillis();
        Path work = Paths.get(one("work"));
        Files.createDirectories(work);
        String aapt = opts.containsKey("aapt") ? one("aapt") : "aapt";

        List<Path> mainAars = readClasspathFile(one("aars"));
        List<Path> testAars = opts.containsKey("test-aars") ? readClasspathFile(one("test-aars")) : List.of();

        // 0. warn about jars without classes (Kotlin-multiplatform roots such as androidx.annotation:annotation 1.6+)
        if (opts.containsKey("check-classpath")) checkClasspath(one("check-classpath"));

        // warn about exclusion-list lines that name no file (e.g. written with a src/main/java/ prefix)
        if (opts.containsKey("excludes")) checkExcludes(Paths.get(one("excludes")), Paths.get(one("source-root")));

        // 1. classes
        extractClasses(mainAars, Paths.get(one("classes")), work.resolve("main-classes.list"));
        if (opts.containsKey("test-classes"))
            extractClasses(testAars, Paths.get(one("test-classes")), work.resolve("test-classes.list"));

        // 2. resources: up to date?
        Path framework = Paths.get(one("framework"));
        Path apk = Paths.get(one("apk"));
        Path rOut = Paths.get(one("r-out"));
        Path manifest = Paths.get(one("manifest"));
        List<Path> appRes = new ArrayList<>();
        for (String r : opts.getOrDefault("res", List.of())) if (Files.isDirectory(Paths.get(r))) appRes.add(Paths.get(r));
        Path appAssets = opts.containsKey("assets") && Files.isDirectory(Paths.get(one("assets"))) ? Paths.get(one("assets")) : null;
        String stamp = inputsStamp(mainAars, appRes, appAssets, manifest, framework);
        Path stampFile = work.resolve("resources.stamp");
        if (Files.exists(apk) && Files.isDirectory(rOut) && Files.exists(stampFile)
                && Files.readString(stampFile).equals(stamp)) {
            System.out.println("[AndroidPrep] resources up to date");
        } else {
            Files.deleteIfExists(stampFile);
            buildResources(work, aapt, mainAars, appRes, appAssets, manifest, framework, apk, rOut);
            Files.writeString(stampFile, stamp);
        }

        // 5. Robolectric build-system properties
        if (opts.containsKey("test-config")) {
            Path cfg = Paths.get(one("test-config"));
            Files.createDirectories(cfg.getParent());
            String pkg = manifestPackage(Files.readString(manifest));
            Files.writeString(cfg,
                    "android_resource_apk=" + apk.toAbsolutePath() + "\n"
                    + "android_merged_manifest=" + manifest.toAbsolutePath() + "\n"
                    + "android_custom_package=" + pkg + "\n");
        }
        // 6. view bindings (every run: they follow the sources' imports as well as the layouts)
        if (opts.containsKey("bindings-out"))
            writeBindings(Paths.get(one("bindings-src")), Paths.get(one("bindings-out")), appRes,
                    manifestPackage(Files.readString(manifest)));

        System.out.println("[AndroidPrep] done in " + (System.currentTimeMillis() - t0) + " ms");
    }

    static String one(String k) {
        List<String> v = opts.get(k);
        if (v == null || v.isEmpty()) throw new IllegalArgumentException("missing --" + k);
        return v.get(v.size() - 1);
    }

    static List<Path> readClasspathFile(String file) throws IOException {
        String s = Files.readString(Paths.get(file)).trim();
        if (s.isEmpty()) return List.of();
        List<Path> out = new ArrayList<>();
        for (String p : s.split(File.pathSeparator)) if (p.endsWith(".aar")) out.add(Paths.get(p));
        return out;
    }

    // ---------------------------------------------------------------- classes
    static void checkExcludes(Path list, Path root) throws IOException {
        if (!Files.exists(list)) return;
        for (String line : Files.readAllLines(list)) {
            String l = line.trim();
            if (l.isEmpty() || l.startsWith("#") || l.contains("*") || l.contains("?")) continue;
            if (!Files.exists(root.resolve(l)))
                System.out.println("[AndroidPrep] WARNING: " + list.getFileName() + ": '" + l + "' names no file under " + root
                        + " (paths are relative to it)");
        }
    }

    static void checkClasspath(String file) throws IOException {
        String[] cp = Files.readString(Paths.get(file)).trim().split(File.pathSeparator);
        Set<String> names = Arrays.stream(cp).map(x -> Paths.get(x).getFileName().toString()).collect(Collectors.toSet());
        for (String p : cp) {
            if (!p.endsWith(".jar") || !Files.isRegularFile(Paths.get(p))) continue;
            boolean classes = false, kmp = false, other = false;
            try (ZipFile zf = new ZipFile(p)) {
                for (ZipEntry e : Collections.list(zf.entries())) {
                    if (e.getName().endsWith(".class")) { classes = true; break; }
                    if (e.getName().equals("META-INF/kotlin-project-structure-metadata.json")) kmp = true;
                    else if (!e.isDirectory() && !e.getName().startsWith("META-INF/")) other = true; // e.g. native libs
                }
            }
            // artifactId from .../artifactId/version/artifactId-version.jar; fine if its -jvm/-android twin is present
            Path jp = Paths.get(p);
            String aid = jp.getParent() != null && jp.getParent().getParent() != null
                    ? jp.getParent().getParent().getFileName().toString() : "";
            boolean twin = names.stream().anyMatch(n -> n.startsWith(aid + "-jvm-") || n.startsWith(aid + "-android-"));
            if (!classes && (kmp || !other) && !twin)
                System.out.println("[AndroidPrep] WARNING: " + Paths.get(p).getFileName() + " has no classes"
                        + (kmp ? " (Kotlin multiplatform root: depend on its -jvm or -android artifact instead)" : ""));
        }
    }

    /** Unzips classes.jar and libs/*.jar of each AAR into dest; removes what a previous run put there if the AAR set changed. */
    static void extractClasses(List<Path> aars, Path dest, Path listFile) throws IOException {
        String key = aars.stream().map(Path::toString).collect(Collectors.joining("\n"));
        Path keyFile = Paths.get(listFile + ".key");
        if (Files.exists(keyFile) && Files.readString(keyFile).equals(key) && Files.exists(listFile)) {
            boolean complete = true; // something (mvn clean of a sub-dir, Kotlin IC) may have deleted files since
            for (String f : Files.readAllLines(listFile)) if (!f.isEmpty() && !Files.exists(dest.resolve(f))) { complete = false; break; }
            if (complete) return;
        }
        if (Files.exists(listFile)) { // AAR set changed: remove files extracted last time
            for (String f : Files.readAllLines(listFile)) if (!f.isEmpty()) Files.deleteIfExists(dest.resolve(f));
        }
        Files.createDirectories(dest);
        List<String> written = new ArrayList<>();
        for (Path aar : aars) {
            try (ZipFile zf = new ZipFile(aar.toFile())) {
                for (ZipEntry e : Collections.list(zf.entries())) {
                    String n = e.getName();
                    if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                        try (ZipInputStream in = new ZipInputStream(zf.getInputStream(e))) {
                            for (ZipEntry c; (c = in.getNextEntry()) != null; ) {
                                String cn = c.getName();
                                if (c.isDirectory() || cn.equals("META-INF/MANIFEST.MF") || cn.endsWith("module-info.class")
                                        || cn.startsWith("META-INF/versions/")) continue;
                                Path out = dest.resolve(cn).normalize();
                                if (!out.startsWith(dest)) continue;
                                Files.createDirectories(out.getParent());
                                Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
                                written.add(cn);
                            }
                        }
                    }
                }
            }
        }
        Files.write(listFile, written);
        Files.writeString(keyFile, key);
        System.out.println("[AndroidPrep] " + aars.size() + " AARs -> " + written.size() + " class-path files in " + dest);
    }

    // ---------------------------------------------------------------- resources
    static String inputsStamp(List<Path> aars, List<Path> res, Path assets, Path manifest, Path framework) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (Path a : aars) sb.append(a).append('\n');
        List<Path> trees = new ArrayList<>(res);
        if (assets != null) trees.add(assets);
        trees.add(manifest);
        trees.add(framework);
        for (Path t : trees) {
            if (!Files.exists(t)) continue;
            try (Stream<Path> s = Files.walk(t)) {
                for (Path p : s.filter(Files::isRegularFile).sorted().collect(Collectors.toList()))
                    sb.append(p).append(' ').append(Files.size(p)).append(' ').append(Files.getLastModifiedTime(p).toMillis()).append('\n');
            }
        }
        sb.append(String.join(" ", opts.getOrDefault("extra-packages", List.of()))).append('\n');
        return Integer.toHexString(sb.toString().hashCode()) + ":" + sb.length();
    }

    static void buildResources(Path work, String aapt, List<Path> aars, List<Path> appRes, Path appAssets,
                               Path manifest, Path framework, Path apk, Path rOut) throws Exception {
        int fwApi = frameworkApi(aapt, framework);
        Set<String> fwAttrs = frameworkAttrs(aapt, framework);

        Path aarRoot = work.resolve("aar");
        deleteTree(aarRoot);
        List<Path> aarResDirs = new ArrayList<>();
        List<Path> aarAssetDirs = new ArrayList<>();
        Map<String, Path> aarPackages = new LinkedHashMap<>(); // package -> unpacked dir (for R.txt)
        List<String> dropped = new ArrayList<>();
        int idx = 0;
        for (Path aar : aars) {
            String name = String.format("%03d-%s", idx++, aar.getFileName().toString().replaceAll("\\.aar$", ""));
            Path dir = aarRoot.resolve(name);
            try (ZipFile zf = new ZipFile(aar.toFile())) {
                for (ZipEntry e : Collections.list(zf.entries())) {
                    String n = e.getName();
                    if (e.isDirectory()) continue;
                    if (n.equals("AndroidManifest.xml")) {
                        String pkg = manifestPackage(new String(zf.getInputStream(e).readAllBytes(), StandardCharsets.UTF_8));
                        if (pkg != null) aarPackages.putIfAbsent(pkg, dir);
                        continue;
                    }
                    if (!(n.startsWith("res/") || n.startsWith("assets/") || n.equals("R.txt"))) continue;
                    if (n.startsWith("res/")) {
                        String[] parts = n.split("/");
                        if (parts.length < 3) continue;
                        int v = versionQualifier(parts[1]);
                        if (v > fwApi) { dropped.add(name + "/res/" + parts[1]); continue; }
                    }
                    Path out = dir.resolve(n).normalize();
                    if (!out.startsWith(dir)) continue;
                    Files.createDirectories(out.getParent());
                    try (InputStream in = zf.getInputStream(e)) { Files.copy(in, out); }
                }
            }
            if (Files.isDirectory(dir.resolve("res"))) aarResDirs.add(dir.resolve("res"));
            if (Files.isDirectory(dir.resolve("assets"))) aarAssetDirs.add(dir.resolve("assets"));
        }
        List<String> droppedDirs = dropped.stream().map(s -> s.substring(s.indexOf("/res/") + 5)).distinct().sorted().collect(Collectors.toList());
        if (!droppedDirs.isEmpty())
            System.out.println("[AndroidPrep] dropped AAR resource dirs newer than API " + fwApi + ": " + droppedDirs);

        // rewrite AAR resources for aapt v1
        Map<String, String> macros = new HashMap<>();
        for (Path r : aarResDirs) collectMacros(r, macros);
        int[] counts = new int[5];
        for (Path r : aarResDirs) fixResDir(r, macros, counts);
        System.out.println("[AndroidPrep] aapt v1 fixes: macros expanded=" + macros.size() + " refs=" + counts[0]
                + ", android attr formats removed=" + counts[1] + ", duplicate styleable attrs removed=" + counts[2]
                + ", inline <aapt:attr> extracted=" + counts[3] + ", files with @id/ made @+id/=" + counts[4]);

        // supplement package with framework attrs newer than the framework-res.apk
        Path supplement = buildFrameworkSupplement(work, aapt, fwAttrs);

        // aapt
        String extra = String.join(":", opts.getOrDefault("extra-packages", List.of()));
        List<String> extraPkgs = new ArrayList<>();
        for (String p : extra.split(":")) if (!p.isBlank()) extraPkgs.add(p.trim());
        String appPkg = manifestPackage(Files.readString(manifest));

        deleteTree(rOut);
        Files.createDirectories(rOut);
        Path rRaw = work.resolve("r-aapt");
        deleteTree(rRaw);
        Files.createDirectories(rRaw);
        Files.createDirectories(apk.toAbsolutePath().getParent());
        List<String> cmd = new ArrayList<>(List.of(aapt, "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
                "-M", manifest.toString(), "-I", framework.toString()));
        if (supplement != null) { cmd.add("-I"); cmd.add(supplement.toString()); }
        cmd.addAll(List.of("-J", rRaw.toString(), "-F", apk.toString()));
        for (Path r : appRes) { cmd.add("-S"); cmd.add(r.toString()); }
        for (Path r : aarResDirs) { cmd.add("-S"); cmd.add(r.toString()); }
        if (appAssets != null) { cmd.add("-A"); cmd.add(appAssets.toString()); }
        for (Path a : aarAssetDirs) { cmd.add("-A"); cmd.add(a.toString()); }
        Files.writeString(work.resolve("aapt-command.txt"), String.join(" \\\n  ", cmd) + "\n");
        run(cmd, "aapt package");
        System.out.println("[AndroidPrep] aapt: " + (appRes.size() + aarResDirs.size()) + " res dirs -> " + apk + " ("
                + Files.size(apk) / 1024 + " KiB); command in " + work.resolve("aapt-command.txt"));

        // R classes: the app package and --extra-packages get every symbol; each AAR package only the
        // symbols its R.txt lists (what its classes can reference), like AGP's non-transitive R
        Map<String, Map<String, String>> table = parseRJava(rRaw.resolve(appPkg.replace('.', '/')).resolve("R.java"));
        writeR(rOut, appPkg, table, null);
        for (String p : extraPkgs) writeR(rOut, p, table, null);
        int missing = 0, libs = 0;
        Set<String> done = new HashSet<>(extraPkgs);
        done.add(appPkg);
        for (Map.Entry<String, Path> e : aarPackages.entrySet()) {
            if (!done.add(e.getKey())) continue;
            Path rtxt = e.getValue().resolve("R.txt");
            missing += writeR(rOut, e.getKey(), table, Files.exists(rtxt) ? Files.readAllLines(rtxt) : null);
            libs++;
        }
        System.out.println("[AndroidPrep] R classes: " + (1 + extraPkgs.size()) + " full + " + libs + " library packages"
                + (missing > 0 ? "; " + missing + " library symbols absent from the linked table (resources only in dropped"
                + " -vNN dirs) set to 0" : ""));
    }

    static int versionQualifier(String dirName) {
        Matcher m = Pattern.compile("-v(\\d+)$").matcher(dirName);
        return m.find() ? Integer.parseInt(m.group(1)) : 0;
    }

    static String manifestPackage(String xml) {
        Matcher m = Pattern.compile("<manifest\\b[^>]*?\\spackage\\s*=\\s*\"([^\"]+)\"", Pattern.DOTALL).matcher(xml);
        return m.find() ? m.group(1) : null;
    }

    /** API level of the framework-res.apk (from its platformBuildVersionCode / sdkVersion). */
    static int frameworkApi(String aapt, Path framework) throws Exception {
        String out = runCapture(List.of(aapt, "dump", "badging", framework.toString()));
        Matcher m = Pattern.compile("sdkVersion:'(\\d+)'").matcher(out);
        if (m.find()) return Integer.parseInt(m.group(1));
        m = Pattern.compile("versionCode='(\\d+)'").matcher(out);
        if (m.find()) return Integer.parseInt(m.group(1));
        throw new IllegalStateException("cannot read API level of " + framework);
    }

    static Set<String> frameworkAttrs(String aapt, Path framework) throws Exception {
        String out = runCapture(List.of(aapt, "dump", "resources", framework.toString()));
        Set<String> names = new HashSet<>();
        Matcher m = Pattern.compile("spec resource 0x0101[0-9a-f]{4} android:attr/([A-Za-z0-9_.]+)").matcher(out);
        while (m.find()) names.add(m.group(1));
        if (names.isEmpty()) throw new IllegalStateException("no attrs found in " + framework);
        return names;
    }

    // ---- fixes ---------------------------------------------------------------------------
    static final Pattern MACRO = Pattern.compile("<macro\\s+name=\"([^\"]+)\"\\s*>(.*?)</macro>", Pattern.DOTALL);
    static final Pattern ID_TAG = Pattern.compile("<id\\s+(name=\"[^\"]+\")\\s*(?:/>|>\\s*</id>)");
    static final Pattern FRACTION_DIMEN = Pattern.compile("<dimen\\s+name=\"([^\"]+)\"\\s*>\\s*([-0-9.]+%p?)\\s*</dimen>");
    static final Pattern MACRO_REF = Pattern.compile("@macro/([A-Za-z0-9_.]+)");
    static final Pattern ANDROID_ATTR_DECL = Pattern.compile("<attr\\b[^>]*\\bname=\"android:[^\"]+\"[^>]*>");
    static final Pattern FORMAT = Pattern.compile("\\s+format=\"[^\"]*\"");
    static final Pattern STYLEABLE = Pattern.compile("(<declare-styleable\\b[^>]*>)(.*?)(</declare-styleable>)", Pattern.DOTALL);
    static final Pattern SIMPLE_ATTR = Pattern.compile("[ \\t]*<attr\\b[^>]*\\bname=\"([^\"]+)\"[^>]*/>[ \\t]*\\r?\\n?");

    /** aapt2 <macro> resources (Material 1.9+): aapt v1 does not know them. */
    static void collectMacros(Path res, Map<String, String> macros) throws IOException {
        for (Path f : xmlFiles(res, true)) {
            String s = Files.readString(f);
            if (!s.contains("<macro")) continue;
            Matcher m = MACRO.matcher(s);
            while (m.find()) macros.put(m.group(1), m.group(2).trim());
        }
    }

    static void fixResDir(Path res, Map<String, String> macros, int[] counts) throws Exception {
        for (Path f : xmlFiles(res, false)) {
            String s = Files.readString(f);
            String o = s;
            boolean values = f.getParent().getFileName().toString().startsWith("values");
            if (values && s.contains("<macro")) s = MACRO.matcher(s).replaceAll("");
            if (s.contains("@macro/")) s = expandMacros(s, macros, counts);
            if (values && s.contains("declare-styleable")) s = fixStyleables(s, counts);
            if (values && s.contains("<id ")) s = ID_TAG.matcher(s).replaceAll("<item type=\"id\" $1/>");
            // aapt2 takes a fraction (30%) in <dimen>; aapt v1 wants an <item> with format="fraction"
            if (values && (s.contains("%</dimen>") || s.contains("%p</dimen>")))
                s = FRACTION_DIMEN.matcher(s).replaceAll("<item name=\"$1\" type=\"dimen\" format=\"fraction\">$2</item>");
            // aapt v1 assigns ids while it reads files: a forward @id/x (declared later as @+id/x) fails
            if (!values && s.contains("\"@id/")) { s = s.replace("\"@id/", "\"@+id/"); counts[4]++; }
            if (!values && s.contains(AAPT_NS)) {
                if (!s.equals(o)) Files.writeString(f, s);
                counts[3] += extractInlineAaptAttrs(f);
                continue;
            }
            if (!s.equals(o)) Files.writeString(f, s);
        }
    }

    static String expandMacros(String s, Map<String, String> macros, int[] counts) {
        for (int round = 0; round < 10 && s.contains("@macro/"); round++) {
            Matcher m = MACRO_REF.matcher(s);
            StringBuilder sb = new StringBuilder();
            while (m.find()) {
                String v = macros.get(m.group(1));
                if (v == null) throw new IllegalStateException("unknown macro @macro/" + m.group(1));
                counts[0]++;
                m.appendReplacement(sb, Matcher.quoteReplacement(v));
            }
            m.appendTail(sb);
            s = sb.toString();
        }
        return s;
    }

    /** aapt v1 rejects format="" on framework attrs and the same attr twice in one styleable (aapt2 allows both). */
    static String fixStyleables(String s, int[] counts) {
        Matcher m = STYLEABLE.matcher(s);
        StringBuilder out = new StringBuilder();
        while (m.find()) {
            String body = m.group(2);
            Matcher a = ANDROID_ATTR_DECL.matcher(body);
            StringBuilder b1 = new StringBuilder();
            while (a.find()) {
                String decl = a.group();
                String fixed = FORMAT.matcher(decl).replaceAll("");
                if (!fixed.equals(decl)) counts[1]++;
                a.appendReplacement(b1, Matcher.quoteReplacement(fixed));
            }
            a.appendTail(b1);
            body = b1.toString();
            Set<String> seen = new HashSet<>();
            Matcher d = SIMPLE_ATTR.matcher(body);
            StringBuilder b2 = new StringBuilder();
            while (d.find()) {
                if (!seen.add(d.group(1))) { counts[2]++; d.appendReplacement(b2, ""); }
                else d.appendReplacement(b2, Matcher.quoteReplacement(d.group()));
            }
            d.appendTail(b2);
            m.appendReplacement(out, Matcher.quoteReplacement(m.group(1) + b2 + m.group(3)));
        }
        m.appendTail(out);
        return out.toString();
    }

    /**
     * aapt2's inline resources: <aapt:attr name="android:X"><child/></aapt:attr> inside an element becomes
     * a separate file (same resource type as the enclosing file) referenced by android:X="@type/name".
     */
    static int extractInlineAaptAttrs(Path file) throws Exception {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        Document doc = dbf.newDocumentBuilder().parse(file.toFile());
        Element root = doc.getDocumentElement();
        String dirName = file.getParent().getFileName().toString();
        String type = dirName.contains("-") ? dirName.substring(0, dirName.indexOf('-')) : dirName;
        String base = file.getFileName().toString().replaceAll("\\.xml$", "");
        int n = 0;
        while (true) {
            NodeList list = doc.getElementsByTagNameNS(AAPT_NS, "attr");
            if (list.getLength() == 0) break;
            Element aattr = (Element) list.item(0);
            Element parent = (Element) aattr.getParentNode();
            String attrName = aattr.getAttribute("name");
            Element child = null;
            for (Node c = aattr.getFirstChild(); c != null; c = c.getNextSibling())
                if (c instanceof Element) { child = (Element) c; break; }
            parent.removeChild(aattr);
            if (child == null) continue;
            String resName = base + "__" + n++;
            Document nd = dbf.newDocumentBuilder().newDocument();
            Element nr = (Element) nd.importNode(child, true);
            nd.appendChild(nr);
            NamedNodeMap rootAttrs = root.getAttributes();
            for (int i = 0; i < rootAttrs.getLength(); i++) {
                Attr at = (Attr) rootAttrs.item(i);
                if (at.getName().startsWith("xmlns:") && !AAPT_NS.equals(at.getValue()) && !nr.hasAttribute(at.getName()))
                    nr.setAttributeNS("http://www.w3.org/2000/xmlns/", at.getName(), at.getValue());
            }
            writeXml(nd, file.resolveSibling(resName + ".xml"));
            String prefix = attrName.contains(":") ? attrName.substring(0, attrName.indexOf(':')) : null;
            String local = attrName.contains(":") ? attrName.substring(attrName.indexOf(':') + 1) : attrName;
            String nsUri = prefix == null ? null : root.lookupNamespaceURI(prefix);
            parent.setAttributeNS(nsUri, attrName, "@" + type + "/" + resName);
            if (nsUri == null && prefix == null) parent.setAttribute(local, "@" + type + "/" + resName);
        }
        // drop the now unused xmlns:aapt declaration
        NamedNodeMap ra = root.getAttributes();
        for (int i = ra.getLength() - 1; i >= 0; i--) {
            Attr at = (Attr) ra.item(i);
            if (at.getName().startsWith("xmlns:") && AAPT_NS.equals(at.getValue())) root.removeAttributeNode(at);
        }
        writeXml(doc, file);
        // extracted files may themselves contain aapt:attr
        int more = 0;
        for (int i = 0; i < n; i++) {
            Path f = file.resolveSibling(base + "__" + i + ".xml");
            if (Files.readString(f).contains(AAPT_NS)) more += extractInlineAaptAttrs(f);
        }
        return n + more;
    }

    static void writeXml(Document d, Path f) throws Exception {
        Transformer t = TransformerFactory.newInstance().newTransformer();
        t.setOutputProperty(OutputKeys.ENCODING, "utf-8");
        try (OutputStream os = Files.newOutputStream(f)) { t.transform(new DOMSource(d), new StreamResult(os)); }
    }

    static List<Path> xmlFiles(Path res, boolean valuesOnly) throws IOException {
        try (Stream<Path> s = Files.walk(res)) {
            return s.filter(p -> p.toString().endsWith(".xml") && Files.isRegularFile(p))
                    .filter(p -> !valuesOnly || p.getParent().getFileName().toString().startsWith("values"))
                    .sorted().collect(Collectors.toList());
        }
    }

    // ---- R classes ------------------------------------------------------------------------
    /** type -> (name -> value), value is "0x7f01..." or "{ 0x..., ... }" for int[]; comments dropped. */
    static Map<String, Map<String, String>> parseRJava(Path rJava) throws IOException {
        String s = Files.readString(rJava).replaceAll("(?s)/\\*.*?\\*/", "");
        Map<String, Map<String, String>> t = new LinkedHashMap<>();
        Matcher cls = Pattern.compile("public static final class (\\w+) \\{(.*?)\\n    \\}", Pattern.DOTALL).matcher(s);
        Pattern field = Pattern.compile("public static final int(\\[\\])? (\\w+)\\s*=\\s*(\\{.*?\\}|[^;]+);", Pattern.DOTALL);
        while (cls.find()) {
            Map<String, String> m = t.computeIfAbsent(cls.group(1), k -> new LinkedHashMap<>());
            Matcher f = field.matcher(cls.group(2));
            while (f.find()) m.put(f.group(2), f.group(3).replaceAll("\\s+", " ").trim());
        }
        if (t.isEmpty()) throw new IllegalStateException("could not parse " + rJava);
        return t;
    }

    /** Writes R.java for pkg; with rTxt only those symbols (missing ones as 0 / empty). Returns missing count. */
    static int writeR(Path rOut, String pkg, Map<String, Map<String, String>> table, List<String> rTxt) throws IOException {
        Map<String, Map<String, String>> pick;
        int missing = 0;
        if (rTxt == null) {
            pick = table;
        } else {
            pick = new TreeMap<>();
            for (String line : rTxt) {
                String[] w = line.trim().split("\\s+");
                if (w.length < 3) continue;
                boolean array = w[0].equals("int[]");
                String v = table.getOrDefault(w[1], Map.of()).get(w[2]);
                if (v == null) { missing++; v = array ? "{ }" : "0"; }
                pick.computeIfAbsent(w[1], k -> new TreeMap<>()).put(w[2], v);
            }
        }
        StringBuilder sb = new StringBuilder("/* Generated by tools/AndroidPrep.java from aapt's R.java. */\npackage ")
                .append(pkg).append(";\n\npublic final class R {\n    private R() {}\n");
        for (Map.Entry<String, Map<String, String>> type : pick.entrySet()) {
            sb.append("    public static final class ").append(type.getKey()).append(" {\n        private ")
              .append(type.getKey()).append("() {}\n");
            for (Map.Entry<String, String> f : type.getValue().entrySet()) {
                boolean array = f.getValue().startsWith("{");
                sb.append("        public static final int").append(array ? "[] " : " ").append(f.getKey())
                  .append(" = ").append(f.getValue()).append(";\n");
            }
            sb.append("    }\n");
        }
        sb.append("}\n");
        Path out = rOut.resolve(pkg.replace('.', '/')).resolve("R.java");
        Files.createDirectories(out.getParent());
        Files.writeString(out, sb);
        return missing;
    }

    // ---- framework supplement -----------------------------------------------------------
    /** A tiny package "android" (built with aapt -x) holding public attrs that are newer than framework-res.apk. */
    static Path buildFrameworkSupplement(Path work, String aapt, Set<String> fwAttrs) throws Exception {
        if (!opts.containsKey("android-jar")) return null;
        Map<String, Integer> newer = new TreeMap<>();
        int fwMax = 0;
        try (URLClassLoader cl = new URLClassLoader(new URL[]{Paths.get(one("android-jar")).toUri().toURL()}, null)) {
            Class<?> attr = Class.forName("android.R$attr", false, cl);
            for (Field f : attr.getFields()) {
                if (!Modifier.isStatic(f.getModifiers()) || f.getType() != int.class) continue;
                int id = f.getInt(null);
                if (fwAttrs.contains(f.getName())) fwMax = Math.max(fwMax, id);
                else newer.put(f.getName(), id);
            }
        }
        final int max = fwMax;
        // only the regular attr type (0x01 01 xxxx): newer SDKs also have 'staged' attrs under other type ids,
        // and nothing may collide with the framework's own entries
        newer.values().removeIf(id -> ((id >> 16) & 0xff) != 0x01 || id <= max);
        if (newer.isEmpty()) return null;
        Path dir = work.resolve("framework-supplement");
        deleteTree(dir);
        Files.createDirectories(dir.resolve("res/values"));
        Files.writeString(dir.resolve("AndroidManifest.xml"),
                "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"android\"/>\n");
        StringBuilder attrs = new StringBuilder("<resources>\n");
        StringBuilder pub = new StringBuilder("<resources>\n");
        for (Map.Entry<String, Integer> e : newer.entrySet()) {
            attrs.append("  <attr name=\"").append(e.getKey())
                 .append("\" format=\"reference|string|integer|boolean|color|float|dimension|fraction\"/>\n");
            pub.append("  <public type=\"attr\" name=\"").append(e.getKey()).append("\" id=\"0x")
               .append(Integer.toHexString(e.getValue())).append("\"/>\n");
        }
        Files.writeString(dir.resolve("res/values/attrs.xml"), attrs.append("</resources>\n"));
        Files.writeString(dir.resolve("res/values/public.xml"), pub.append("</resources>\n"));
        Path apk = dir.resolve("framework-supplement.apk");
        run(List.of(aapt, "package", "-f", "-x", "-M", dir.resolve("AndroidManifest.xml").toString(),
                "-S", dir.resolve("res").toString(), "-F", apk.toString()), "aapt (framework supplement)");
        System.out.println("[AndroidPrep] framework supplement: " + newer.size() + " attrs newer than framework-res.apk");
        return apk;
    }

    // ---- view bindings --------------------------------------------------------------------
    static final Pattern BINDING_IMPORT = Pattern.compile("^import\\s+([\\w.]+\\.databinding)\\.(\\w+)Binding\\b", Pattern.MULTILINE);
    static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";
    static final String TOOLS_NS = "http://schemas.android.com/tools";

    /**
     * Like the Android plugin's view binding: for layout xxx_yyy.xml a class XxxYyyBinding with the root and one
     * field per view whose id the layout declares (@+id/), in the order of the ids' names, a public constructor
     * taking them in that order, inflate() and bind(). A view marked tools:viewBindingIgnore="true" gets no field.
     */
    static void writeBindings(Path src, Path out, List<Path> res, String rPkg) throws Exception {
        deleteTree(out);
        Map<String, String> wanted = new TreeMap<>(); // pkg.XxxBinding -> layout name
        try (Stream<Path> s = Files.walk(src)) {
            for (Path f : s.filter(p -> p.toString().endsWith(".kt") || p.toString().endsWith(".java")).collect(Collectors.toList())) {
                Matcher m = BINDING_IMPORT.matcher(Files.readString(f));
                while (m.find()) wanted.put(m.group(1) + "." + m.group(2) + "Binding",
                        m.group(2).replaceAll("([a-z0-9])([A-Z])", "$1_$2").toLowerCase(Locale.ROOT));
            }
        }
        int n = 0;
        for (Map.Entry<String, String> e : wanted.entrySet()) {
            String fqn = e.getKey(), pkg = fqn.substring(0, fqn.lastIndexOf('.')), name = fqn.substring(pkg.length() + 1);
            String rel = fqn.replace('.', '/');
            if (Files.exists(src.resolve(rel + ".java")) || Files.exists(src.resolve(rel + ".kt"))) continue; // hand-written
            Path layout = null;
            for (Path r : res) if (Files.exists(r.resolve("layout/" + e.getValue() + ".xml"))) layout = r.resolve("layout/" + e.getValue() + ".xml");
            if (layout == null) { System.out.println("[AndroidPrep] WARNING: no layout " + e.getValue() + ".xml for " + fqn); continue; }
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setNamespaceAware(true);
            Element root = dbf.newDocumentBuilder().parse(layout.toFile()).getDocumentElement();
            Map<String, String> fields = new TreeMap<>(); // id -> view class
            NodeList all = root.getElementsByTagName("*");
            for (int i = 0; i < all.getLength(); i++) {
                Element v = (Element) all.item(i);
                String id = v.getAttributeNS(ANDROID_NS, "id");
                if (!id.startsWith("@+id/") || "true".equals(v.getAttributeNS(TOOLS_NS, "viewBindingIgnore"))) continue;
                fields.put(id.substring(5), viewClass(v.getTagName()));
            }
            String rootType = viewClass(root.getTagName()), rootId = root.getAttributeNS(ANDROID_NS, "id");
            if (rootId.startsWith("@+id/")) fields.put(rootId.substring(5), rootType); // the root's own field: the root
            StringBuilder b = new StringBuilder("/* Generated by tools/AndroidPrep.java from res/layout/" + e.getValue() + ".xml. */\n")
                    .append("package ").append(pkg).append(";\n\nimport android.view.LayoutInflater;\nimport android.view.View;\n")
                    .append("import android.view.ViewGroup;\nimport androidx.viewbinding.ViewBinding;\nimport androidx.viewbinding.ViewBindings;\n")
                    .append("import ").append(rPkg).append(".R;\n\npublic final class ").append(name).append(" implements ViewBinding {\n")
                    .append("    private final ").append(rootType).append(" bindingRoot;\n");
            for (Map.Entry<String, String> f : fields.entrySet())
                b.append("    public final ").append(f.getValue()).append(' ').append(fieldName(f.getKey())).append(";\n");
            StringBuilder params = new StringBuilder(rootType + " bindingRoot"), args = new StringBuilder("(" + rootType + ") rootView");
            for (Map.Entry<String, String> f : fields.entrySet()) {
                params.append(", ").append(f.getValue()).append(' ').append(fieldName(f.getKey()));
                args.append(rootId.equals("@+id/" + f.getKey()) ? ", (" + rootType + ") rootView" : ", view(rootView, R.id." + f.getKey() + ")");
            }
            b.append("\n    public ").append(name).append("(").append(params).append(") {\n        this.bindingRoot = bindingRoot;\n");
            for (String f : fields.keySet()) b.append("        this.").append(fieldName(f)).append(" = ").append(fieldName(f)).append(";\n");
            b.append("    }\n\n    @Override\n    public ").append(rootType).append(" getRoot() {\n        return bindingRoot;\n    }\n\n")
             .append("    public static ").append(name).append(" inflate(LayoutInflater inflater) {\n        return inflate(inflater, null, false);\n    }\n\n")
             .append("    public static ").append(name).append(" inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {\n")
             .append("        View root = inflater.inflate(R.layout.").append(e.getValue()).append(", parent, false);\n")
             .append("        if (attachToParent) parent.addView(root);\n        return bind(root);\n    }\n\n")
             .append("    public static ").append(name).append(" bind(View rootView) {\n        return new ").append(name).append("(").append(args).append(");\n    }\n\n")
             .append("    private static <T extends View> T view(View rootView, int id) {\n        T view = ViewBindings.findChildViewById(rootView, id);\n")
             .append("        if (view == null) throw new NullPointerException(\"Missing required view with ID: \" + rootView.getResources().getResourceName(id));\n")
             .append("        return view;\n    }\n}\n");
            Path f = out.resolve(rel + ".java");
            Files.createDirectories(f.getParent());
            Files.writeString(f, b);
            n++;
        }
        System.out.println("[AndroidPrep] view bindings: " + n + " written to " + out);
    }

    /** The binding field name of a view id: snake_case ids become camelCase, as the Android plugin names them. */
    private static String fieldName(String id) {
        Matcher m = Pattern.compile("_+([A-Za-z0-9])").matcher(id);
        StringBuilder sb = new StringBuilder();
        while (m.find()) m.appendReplacement(sb, m.group(1).toUpperCase(Locale.ROOT));
        m.appendTail(sb);
        return sb.toString();
    }

    static String viewClass(String tag) {
        if (tag.contains(".")) return tag;
        switch (tag) {
            case "View": case "ViewStub": case "SurfaceView": case "TextureView": case "include": return "android.view.View";
            case "WebView": return "android.webkit.WebView";
            default: return "android.widget." + tag;
        }
    }

    // ---- helpers ------------------------------------------------------------------------
    static void run(List<String> cmd, String what) throws Exception {
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        int rc = p.waitFor();
        // aapt prints harmless ResTable warnings about the two "android" packages; keep the rest
        String shown = Arrays.stream(out.split("\n"))
                .filter(l -> !l.contains("ResTable_typeSpec entry count inconsistent") && !l.isBlank())
                .collect(Collectors.joining("\n"));
        if (!shown.isEmpty()) System.out.println(shown);
        if (rc != 0) throw new IllegalStateException(what + " failed with exit code " + rc);
    }

    static String runCapture(List<String> cmd) throws Exception {
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) throw new IllegalStateException(String.join(" ", cmd) + " failed:\n" + out);
        return out;
    }

    static void deleteTree(Path p) throws IOException {
        if (!Files.exists(p)) return;
        try (Stream<Path> s = Files.walk(p)) {
            for (Path x : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(x);
        }
    }
}
