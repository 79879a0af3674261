/*
 * Takes the project base directory and the target directory as its two arguments. On the first
 * run, while target/aars.done is absent, it unpacks each AAR: jars go into target/classes and res
 * files go into target/aar-res/<aar name>/res. fixResources then rewrites those copies and records
 * in renamed.txt the support file resources it gave a suffix. On later runs only the aapt step
 * repeats, and only when src/main changed outside java folders. pointSupportR then reads
 * renamed.txt back to patch the generated support R classes, so it depends on the first run having
 * completed.
 */
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.*;

/**
 * Build step (generate-sources): puts the classes of every AAR that copy-dependencies left in
 * target/aars on the class path (target/classes, first wins in sorted order), makes the AARs'
 * resources readable by Debian's aapt (v1), and runs aapt over the app's and the libraries'
 * resources into the R sources and target/resources.ap_ that Robolectric loads.
 */
public class Aars {
    /** Packages whose R class library or app code references. */
    static final String[] R_PACKAGES = {
        "android.support.compat", "android.support.coordinatorlayout", "android.support.v7.appcompat",
        "androidx.appcompat", "androidx.appcompat.resources", "androidx.cardview",
        "androidx.constraintlayout.widget", "androidx.coordinatorlayout", "androidx.core",
        "androidx.fragment", "androidx.lifecycle.runtime", "androidx.lifecycle.viewmodel",
        "androidx.recyclerview", "androidx.savedstate", "androidx.swiperefreshlayout",
        "androidx.transition", "androidx.viewpager2", "com.google.android.material", "com.qmuiteam.qmui",
        "com.zalrevio.libgaodemaptcrender", "com.zalrevio.libmysofttrtc", "com.zalrevio.library_medio",
        "com.zalrevio.media_browser"};
    /**
     * Appended to the base name of each clashing support file resource and to every reference to
     * it, so layout/abc_foo becomes layout/abc_foo_sup.
     */
    static final String SUPPORT_SUFFIX = "_sup";

    public static void main(String[] a) throws Exception {
        Path base = Paths.get(a[0]), target = Paths.get(a[1]);
        Path aars = target.resolve("aars"), classes = target.resolve("classes"), libRes = target.resolve("aar-res");
        List<Path> files;
        // Files.list throws if target/aars does not exist; sorting by path fixes the unpack order
        // that decides which copy of a duplicated class survives.
        try (Stream<Path> s = Files.list(aars)) {
            files = s.filter(p -> p.toString().endsWith(".aar")).sorted().collect(Collectors.toList());
        }
        Path stamp = target.resolve("aars.done");
        // Unpacking and fixing happen once, and the stamp is written only after fixResources
        // succeeds, so a failed run redoes everything; AARs added later are not picked up while
        // the stamp exists.
        if (!Files.exists(stamp)) {
            Files.createDirectories(classes);
            for (Path aar : files) {
                // The AAR file name without its extension becomes the library folder under
                // aar-res, and isSupport judges libraries by that folder name.
                String name = aar.getFileName().toString().replace(".aar", "");
                try (ZipFile zip = new ZipFile(aar.toFile())) {
                    for (ZipEntry e : Collections.list(zip.entries())) {
                        String n = e.getName();
                        if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                            unjar(zip.getInputStream(e), classes);
                        } else if (n.startsWith("res/") && !e.isDirectory()) {
                            Path out = libRes.resolve(name).resolve(n);
                            Files.createDirectories(out.getParent());
                            Files.copy(zip.getInputStream(e), out, StandardCopyOption.REPLACE_EXISTING);
                        }
                    }
                }
            }
            fixResources(libRes);
            Files.write(stamp, new byte[0]);
        }
        List<Path> resDirs = new ArrayList<>();
        // With several -S folders aapt lets the leftmost match win, so app resources override
        // library ones, and androidx and material override the support library.
        resDirs.add(base.resolve("src/main/res"));
        resDirs.addAll(orderedLibDirs(libRes).stream().map(d -> d.resolve("res")).collect(Collectors.toList()));
        Path apk = target.resolve("resources.ap_"), rgen = target.resolve("generated-sources/r");
        // The APK is reused when it is newer than every file and folder under src/main outside
        // java paths; changed AARs alone do not trigger a rebuild.
        if (Files.exists(apk) && newest(base.resolve("src/main")) < Files.getLastModifiedTime(apk).toMillis()) {
            return;
        }
        // Old R sources are cleared so that packages no longer generated do not linger.
        deleteTree(rgen);
        Files.createDirectories(rgen);
        // -m creates package folders under -J, and --extra-packages writes one more R class for
        // each listed package, joined with colons as aapt expects.
        List<String> cmd = new ArrayList<>(Arrays.asList("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", base.resolve("src/main/AndroidManifest.xml").toString(),
                "-I", "/usr/share/android-framework-res/framework-res.apk",
                "-J", rgen.toString(), "-F", apk.toString(),
                "--extra-packages", String.join(":", R_PACKAGES)));
        Path assets = base.resolve("src/main/assets");
        if (Files.isDirectory(assets)) {
            cmd.add("-A");
            cmd.add(assets.toString());
        }
        for (Path d : resDirs) {
            cmd.add("-S");
            cmd.add(d.toString());
        }
        // inheritIO sends aapt's messages into the build log.
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        if (p.waitFor() != 0) {
            // The APK is deleted on failure so the next run cannot see a fresh APK and skip aapt.
            Files.deleteIfExists(apk);
            throw new IllegalStateException("aapt failed");
        }
        // Runs after aapt because it edits the R.java files aapt just wrote.
        pointSupportR(rgen, libRes);
    }

    /** App res first, then androidx, material and QMUI, then the support library. */
    static List<Path> orderedLibDirs(Path libRes) throws IOException {
        // With no aar-res folder there are no libraries, only app resources.
        if (!Files.isDirectory(libRes)) {
            return new ArrayList<>();
        }
        try (Stream<Path> s = Files.list(libRes)) {
            // Boolean ordering puts false first, so non-support libraries come before
            // com.android.support ones, each group sorted by path; folders without res are
            // dropped.
            return s.filter(d -> Files.isDirectory(d.resolve("res")))
                    .sorted(Comparator.comparing((Path d) -> isSupport(d)).thenComparing(Path::toString))
                    .collect(Collectors.toList());
        }
    }

    static boolean isSupport(Path dir) {
        return dir.getFileName().toString().startsWith("com.android.support.");
    }

    /**
     * defined holds attr names defined by libraries already processed; renamed is a sorted set, so
     * renamed.txt comes out in a stable order.
     */
    static void fixResources(Path libRes) throws Exception {
        Set<String> defined = new HashSet<>();
        Set<String> nonSupportFiles = new HashSet<>();
        Set<String> renamed = new TreeSet<>();
        // Because non-support folders sort first, nonSupportFiles is complete before any support
        // folder checks it.
        for (Path dir : orderedLibDirs(libRes)) {
            Path res = dir.resolve("res");
            Set<String> here = new HashSet<>();
            List<Path> all;
            try (Stream<Path> s = Files.walk(res)) {
                all = s.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
            }
            for (Path f : all) {
                // The folder name still has its qualifiers, e.g. values-v21 or layout-land.
                String type = f.getParent().getFileName().toString();
                String fname = f.getFileName().toString();
                if (type.startsWith("values")) {
                    fixValues(f, defined, here);
                } else if (fname.endsWith(".xml")) {
                    String text = new String(Files.readAllBytes(f), "UTF-8");
                    // Turns id references into declarations, so an id used before its definition
                    // is created rather than left unresolved.
                    String fixed = text.replace("\"@id/", "\"@+id/");
                    if (text.contains("aapt:attr")) {
                        // aapt v1 cannot read inline resources: the drawable becomes a plain one.
                        fixed = "<shape xmlns:android=\"http://schemas.android.com/apk/res/android\"/>";
                    }
                    if (!fixed.equals(text)) {
                        Files.write(f, fixed.getBytes("UTF-8"));
                    }
                }
                if (!type.startsWith("values")) {
                    // Drops the qualifiers and everything from the first dot:
                    // drawable-hdpi/ic.9.png gives drawable/ic.
                    String key = type.split("-")[0] + "/" + fname.replaceAll("\\..*$", "");
                    if (!isSupport(dir)) {
                        nonSupportFiles.add(key);
                    } else if (nonSupportFiles.contains(key)) {
                        renamed.add(key);
                    }
                }
            }
            // Names are merged only after the whole library is processed, so a library never
            // strips its own attrs defined in two of its files.
            defined.addAll(here);
        }
        // Support file resources that androidx ships under the same name get their own names, so
        // that each family inflates its own copies.
        for (Path dir : orderedLibDirs(libRes)) {
            if (!isSupport(dir)) {
                continue;
            }
            List<Path> all;
            try (Stream<Path> s = Files.walk(dir.resolve("res"))) {
                all = s.filter(Files::isRegularFile).collect(Collectors.toList());
            }
            for (Path f : all) {
                String type = f.getParent().getFileName().toString().split("-")[0];
                String fname = f.getFileName().toString();
                if (fname.endsWith(".xml")) {
                    String text = new String(Files.readAllBytes(f), "UTF-8");
                    String fixed = text;
                    for (String key : renamed) {
                        // The lookahead stops a key from matching a longer name: @layout/abc_foo
                        // is rewritten but @layout/abc_foo_bar is not. Values files are rewritten
                        // too, so their references follow the rename.
                        fixed = fixed.replaceAll("@" + Pattern.quote(key) + "(?![A-Za-z0-9_.])",
                                "@" + key + SUPPORT_SUFFIX);
                    }
                    if (!fixed.equals(text)) {
                        Files.write(f, fixed.getBytes("UTF-8"));
                    }
                }
                // Splitting at the first dot keeps multi-part extensions: ic.9.png becomes
                // ic_sup.9.png.
                int dot = fname.indexOf('.');
                String key = type + "/" + (dot < 0 ? fname : fname.substring(0, dot));
                if (!type.equals("values") && renamed.contains(key)) {
                    String ext = dot < 0 ? "" : fname.substring(dot);
                    Files.move(f, f.resolveSibling(fname.substring(0, dot < 0 ? fname.length() : dot)
                            + SUPPORT_SUFFIX + ext));
                }
            }
        }
        // Written even when empty, since pointSupportR always reads it.
        Files.write(libRes.resolve("renamed.txt"), renamed);
    }

    static void fixValues(Path f, Set<String> defined, Set<String> here) throws Exception {
        String text = new String(Files.readAllBytes(f), "UTF-8");
        // Turns <id name="x"> elements into the equivalent <item type="id">, keeping the
        // whitespace after the tag name.
        text = text.replaceAll("<id(\\s)", "<item type=\"id\"$1").replace("</id>", "</item>");
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        Document doc = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(text.getBytes("UTF-8")));
        Element root = doc.getDocumentElement();
        // children returns a snapshot, so removing elements inside the loop does not disturb it.
        for (Element el : children(root)) {
            if (el.getTagName().equals("attr")) {
                String name = el.getAttribute("name");
                // Framework attrs are left alone because they are declared in framework-res.
                if (name.startsWith("android:")) {
                    continue;
                }
                // A top-level attr already defined by an earlier library is dropped entirely; only
                // one with a format or child values counts as a new definition.
                if (defined.contains(name)) {
                    root.removeChild(el);
                } else if (isDefinition(el)) {
                    here.add(name);
                }
            } else if (el.getTagName().equals("declare-styleable")) {
                // Inside a styleable, a repeated name is removed. A name defined elsewhere is
                // stripped of format and children, so it becomes a bare reference to the existing
                // attr instead of a redefinition.
                Set<String> seen = new HashSet<>();
                for (Element at : children(el)) {
                    String name = at.getAttribute("name");
                    if (!seen.add(name)) {
                        el.removeChild(at);
                    } else {
                        if (name.startsWith("android:") || defined.contains(name)) {
                            at.removeAttribute("format");
                            while (at.getFirstChild() != null) {
                                at.removeChild(at.getFirstChild());
                            }
                        } else if (isDefinition(at)) {
                            here.add(name);
                        }
                    }
                }
            }
        }
        // The DOM is serialized back over the same file with the default identity transformer.
        try (OutputStream out = Files.newOutputStream(f)) {
            TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(out));
        }
    }

    /**
     * A format or enum or flag children mean the attr defines something rather than only
     * referencing an existing one.
     */
    static boolean isDefinition(Element attr) {
        return attr.hasAttribute("format") || !children(attr).isEmpty();
    }

    /**
     * Only element nodes are kept, so text and comments are skipped. The returned list is separate
     * from the DOM, so callers may remove nodes while iterating it.
     */
    static List<Element> children(Element e) {
        List<Element> list = new ArrayList<>();
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                list.add((Element) n);
            }
        }
        return list;
    }

    /** The support R classes answer the renamed support copies under the original names. */
    static void pointSupportR(Path rgen, Path libRes) throws IOException {
        List<String> renamed = Files.readAllLines(libRes.resolve("renamed.txt"));
        for (String pkg : R_PACKAGES) {
            // Of the listed packages, only android.support.compat, coordinatorlayout and
            // v7.appcompat pass this test.
            if (!pkg.startsWith("android.support.")) {
                continue;
            }
            Path r = rgen.resolve(pkg.replace('.', '/')).resolve("R.java");
            String text = new String(Files.readAllBytes(r), "UTF-8");
            for (String key : renamed) {
                String[] tn = key.split("/");
                // Matches a nested class such as layout up to its first closing brace, relying on
                // aapt's one-line field format.
                Matcher cls = Pattern.compile("public static final class " + tn[0] + " \\{([^}]*)\\}").matcher(text);
                if (!cls.find()) {
                    continue;
                }
                String body = cls.group(1);
                // For key layout/abc_foo it looks for a line like int abc_foo_sup=0x7f0b0012; and
                // gives abc_foo the same value, so support code asking for R.layout.abc_foo gets
                // the renamed copy.
                Matcher sup = Pattern.compile("int " + tn[1] + SUPPORT_SUFFIX + "=(0x[0-9a-f]+);").matcher(body);
                if (sup.find()) {
                    body = body.replaceFirst("int " + tn[1] + "=0x[0-9a-f]+;", "int " + tn[1] + "=" + sup.group(1) + ";");
                    // The changed body is spliced back using the match positions in the current
                    // text.
                    text = text.substring(0, cls.start(1)) + body + text.substring(cls.end(1));
                }
            }
            // The file is written for every support package, changed or not; a missing R.java
            // throws.
            Files.write(r, text.getBytes("UTF-8"));
        }
    }

    static void unjar(InputStream in, Path classes) throws IOException {
        ZipInputStream zin = new ZipInputStream(in);
        for (ZipEntry e; (e = zin.getNextEntry()) != null; ) {
            Path out = classes.resolve(e.getName());
            // Existing files are skipped, so the first AAR in sorted order wins for a duplicated
            // class; META-INF entries are not copied.
            if (e.isDirectory() || Files.exists(out) || e.getName().startsWith("META-INF/")) {
                continue;
            }
            Files.createDirectories(out.getParent());
            // Copies only the current entry's bytes, because ZipInputStream ends each entry's data
            // at the entry boundary.
            Files.copy(zin, out);
        }
    }

    static long newest(Path dir) throws IOException {
        try (Stream<Path> s = Files.walk(dir)) {
            // Folder timestamps also count, so adding or removing a file changes the result; an
            // empty walk gives 0.
            return s.filter(p -> !p.toString().contains("/java/")).mapToLong(p -> p.toFile().lastModified()).max().orElse(0);
        }
    }

    static void deleteTree(Path dir) throws IOException {
        if (Files.exists(dir)) {
            try (Stream<Path> s = Files.walk(dir)) {
                // Reverse order puts children before their parent folders, so each folder is empty
                // by the time it is deleted.
                for (Path p : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) {
                    Files.delete(p);
                }
            }
        }
    }
}
