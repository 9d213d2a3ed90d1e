// Build helper that Maven runs as `java tools/AndroidDeps.java ...` (JDK single-file launch).
//   unpack <aarDir> <workDir> <classesDir>: extracts every AAR and explodes its jars into classesDir.
//   aapt <aarWorkDir> <srcMain> <outDir> <genDir>: links src/main/res and every AAR's res/ with Debian's
//       aapt against framework-res.apk into outDir/resources.ap_, writing each library's R.java into
//       genDir; the app's own R is checked against the hand-written R.java, which alone is compiled.
//       aapt v1 rejects <id name=".."/> and android: attributes newer than its framework inside a
//       declare-styleable: the unpacked copies are rewritten, and a dropped S_android_X is aliased to S_X.
//   tls <dir> <host>: a key and self-signed certificate for host (server.p12) and a trust store for it.
//   update <srcMain> <dir> <version>: the app's manifest and resources, as that version, packaged and signed
//       with the JDK's jarsigner (key in signing.p12), and latest.json naming it with its SHA-256.
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;

public class AndroidDeps {
    static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";

    public static void main(String[] a) throws Exception {
        // Arguments are positional; too few throw ArrayIndexOutOfBoundsException, and an unknown
        // subcommand throws with its name.
        switch (a[0]) {
            case "unpack" -> unpack(Path.of(a[1]), Path.of(a[2]), Path.of(a[3]));
            case "aapt" -> aapt(Path.of(a[1]), Path.of(a[2]), Path.of(a[3]), Path.of(a[4]));
            case "tls" -> tls(Path.of(a[1]), a[2]);
            case "update" -> update(Path.of(a[1]), Path.of(a[2]), a[3]);
            default -> throw new IllegalArgumentException(a[0]);
        }
    }

    static void unpack(Path aarDir, Path workDir, Path classesDir) throws IOException {
        if (!Files.isDirectory(aarDir)) return;
        for (Path aar : list(aarDir)) {
            // E.g. core-1.0.aar unpacks into workDir/core-1.0, which holds the marker once done.
            Path out = workDir.resolve(aar.getFileName().toString().replaceFirst("\\.aar$", "")), marker = out.resolve(".unpacked");
            // Skipped while the marker is at least as new as the AAR; the marker is written last,
            // so an interrupted unpack is redone.
            if (Files.exists(marker) && Files.getLastModifiedTime(marker).compareTo(Files.getLastModifiedTime(aar)) >= 0) continue;
            // Keeps only the jars, R.txt, res/ and the manifest, the parts that the class
            // explosion and the aapt step read.
            extract(new FileInputStream(aar.toFile()), out, e -> e.endsWith(".jar") || e.equals("R.txt") || e.startsWith("res/") || e.equals("AndroidManifest.xml"));
            List<Path> jars = new ArrayList<>();
            if (Files.exists(out.resolve("classes.jar"))) jars.add(out.resolve("classes.jar"));
            if (Files.isDirectory(out.resolve("libs"))) jars.addAll(list(out.resolve("libs")));
            // All jars explode into one directory in sorted AAR order, a later same-named entry
            // replacing an earlier one; MANIFEST.MF is left out so no jar's manifest replaces
            // another's.
            for (Path jar : jars) extract(new FileInputStream(jar.toFile()), classesDir, e -> !e.equals("META-INF/MANIFEST.MF"));
            Files.writeString(marker, "");
        }
    }

    static void tls(Path dir, String host) throws Exception {
        Path server = dir.resolve("server.p12"), trust = dir.resolve("truststore.p12"), cert = dir.resolve("server.cer");
        // An existing trust store counts as done, so the key is generated once per directory.
        if (Files.exists(trust)) return;
        Files.createDirectories(dir);
        String keytool = jdkTool("keytool");
        // The SAN entry names host, so hostname checks against the certificate match that host.
        run(List.of(keytool, "-genkeypair", "-alias", "server", "-keyalg", "RSA", "-validity", "3650", "-dname", "CN=" + host,
                "-ext", "SAN=dns:" + host, "-keystore", server.toString(), "-storepass", "changeit"));
        run(List.of(keytool, "-exportcert", "-rfc", "-alias", "server", "-keystore", server.toString(), "-storepass", "changeit", "-file", cert.toString()));
        run(List.of(keytool, "-importcert", "-noprompt", "-alias", host, "-file", cert.toString(), "-keystore", trust.toString(), "-storepass", "changeit"));
    }

    static void update(Path srcMain, Path dir, String version) throws Exception {
        Path apk = dir.resolve("evnotia-tv-" + version + ".apk"), key = dir.resolve("signing.p12"), manifest = dir.resolve("AndroidManifest.xml");
        Files.createDirectories(dir);
        Files.deleteIfExists(apk);
        // Both android:versionCode and android:versionName get the version, but only where their
        // value is all digits: versionCode="3" becomes "7", while versionName="1.0" is left as it
        // is.
        Files.writeString(manifest, Files.readString(srcMain.resolve("AndroidManifest.xml")).replaceAll("(android:version(Code|Name))=\"\\d+\"", "$1=\"" + version + "\""));
        // The package holds just the manifest and the app's own resources, without library
        // resources or code.
        run(List.of("aapt", "package", "-f", "-M", manifest.toString(),
                "-S", srcMain.resolve("res").toString(), "-I", FRAMEWORK, "-F", apk.toString()));
        // The release key is created once and reused, so every later version carries the same
        // signer.
        if (!Files.exists(key))
            run(List.of(jdkTool("keytool"), "-genkeypair", "-alias", "release", "-keyalg", "RSA", "-validity", "3650",
                    "-dname", "CN=EvnoTia TV", "-keystore", key.toString(), "-storepass", "changeit"));
        // jarsigner writes a JAR (v1) signature, which is the kind HostPackageManager reads back.
        run(List.of(jdkTool("jarsigner"), "-keystore", key.toString(), "-storepass", "changeit", apk.toString(), "release"));
        String sha = HexFormat.of().formatHex(java.security.MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(apk)));
        // The version goes in unquoted, as a JSON number; apk_path puts the file name under
        // /updates/tv/, e.g. /updates/tv/evnotia-tv-7.apk.
        Files.writeString(dir.resolve("latest.json"), "{\"version_code\":" + version + ",\"apk_path\":\"/updates/tv/" + apk.getFileName() + "\",\"sha256\":\"" + sha + "\"}\n");
    }

    static void aapt(Path aarWork, Path srcMain, Path outDir, Path genDir) throws Exception {
        Path manifest = srcMain.resolve("AndroidManifest.xml"), handR = srcMain.resolve("java/ru/evnotia/tv/R.java");
        Set<String> fwAttrs = new HashSet<>();
        // Every attribute name the framework defines, taken from aapt's resource dump.
        Matcher fm = Pattern.compile("android:attr/(\\w+)").matcher(run(List.of("aapt", "dump", "resources", FRAMEWORK)));
        while (fm.find()) fwAttrs.add(fm.group(1));
        // Styleable name to the android: attributes removed from it, filled by fixValues for the
        // aliases added after linking.
        Map<String, List<String>> dropped = new TreeMap<>();
        // -m with -J writes R.java files under genDir, the app's in ru.evnotia.tv;
        // --auto-add-overlay lets library res directories add resources the app's res lacks rather
        // than fail.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay", "--custom-package", "ru.evnotia.tv",
                "-M", manifest.toString(), "-I", FRAMEWORK, "-F", outDir.resolve("resources.ap_").toString(), "-J", genDir.toString(),
                "-S", srcMain.resolve("res").toString()));
        List<String> packages = new ArrayList<>();
        for (Path lib : list(aarWork)) {
            Path res = lib.resolve("res");
            if (Files.isDirectory(res)) {
                try (var s = Files.walk(res)) {
                    // Only XML files directly inside a values* folder, such as values or
                    // values-v21, are rewritten; an untouched copy of each changed one goes under
                    // the library's res.orig.
                    for (Path v : s.filter(p -> p.getParent().getFileName().toString().startsWith("values") && p.toString().endsWith(".xml")).toList())
                        fixValues(v, lib.resolve("res.orig").resolve(res.relativize(v)), fwAttrs, dropped);
                }
                cmd.addAll(List.of("-S", res.toString()));
            }
            Path rtxt = lib.resolve("R.txt");
            // A package is only read for libraries with a non-empty R.txt; the others get no R
            // class of their own.
            String pkg = Files.exists(rtxt) && Files.size(rtxt) > 0 ? manifestPackage(lib.resolve("AndroidManifest.xml")) : null;
            if (pkg != null && !packages.contains(pkg)) packages.add(pkg);
        }
        // --extra-packages makes aapt write the same R under each library's package as well.
        cmd.addAll(List.of("--extra-packages", String.join(":", packages)));
        // Clearing genDir first keeps R.java files of libraries no longer present from staying
        // behind.
        deleteTree(genDir);
        Files.createDirectories(genDir);
        Files.createDirectories(outDir);
        System.out.print(run(cmd));
        Files.copy(manifest, outDir.resolve("AndroidManifest.xml"), StandardCopyOption.REPLACE_EXISTING);
        try (var s = Files.walk(genDir)) {
            // E.g. with Foo's android:x dropped and this R holding Foo_x=3, Foo_android_x=3 goes
            // right after the line opening class styleable; without a Foo_x field no alias is
            // written.
            for (Path r : s.filter(p -> p.getFileName().toString().equals("R.java")).toList()) {
                String src = Files.readString(r);
                StringBuilder extra = new StringBuilder();
                for (var e : dropped.entrySet())
                    for (String attr : e.getValue()) {
                        Matcher t = Pattern.compile("\\s" + e.getKey() + "_" + attr + "\\s*=\\s*(\\w+);").matcher(src);
                        if (t.find()) extra.append("public static final int ").append(e.getKey()).append("_android_").append(attr).append("=").append(t.group(1)).append(";\n");
                    }
                int i = src.indexOf('\n', src.indexOf("public static final class styleable {")) + 1;
                if (extra.length() > 0 && i > 0) Files.writeString(r, src.substring(0, i) + extra + src.substring(i));
            }
        }
        Path appR = genDir.resolve("ru/evnotia/tv/R.java");
        Map<String, Long> gen = rFields(Files.readString(appR)), hand = rFields(Files.readString(handR));
        // Each hand-written field must match aapt's value; one that aapt lacks compares with null
        // and fails, while extra generated fields are ignored.
        for (var e : hand.entrySet())
            if (!e.getValue().equals(gen.get(e.getKey())))
                throw new IllegalStateException("R." + e.getKey() + " is " + e.getValue() + " but aapt gave " + gen.get(e.getKey()));
        Files.delete(appR);
    }

    static void fixValues(Path file, Path orig, Set<String> fwAttrs, Map<String, List<String>> dropped) throws IOException {
        // Reading the untouched copy when one exists makes a rerun see the android: attributes
        // again, so dropped is filled on every run and the aliases are not lost.
        String src = Files.readString(Files.exists(orig) ? orig : file);
        String out = src.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
        Matcher m = Pattern.compile("(?s)<declare-styleable name=\"([^\"]+)\">(.*?)</declare-styleable>").matcher(out);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            // Only the self-closing form with nothing but the name matches; a reference carrying
            // format or other attributes stays as it is.
            Matcher a = Pattern.compile("\\s*<attr name=\"android:(\\w+)\"\\s*/>").matcher(m.group(2));
            StringBuilder body = new StringBuilder();
            while (a.find()) {
                boolean known = fwAttrs.contains(a.group(1));
                // A name the framework lacks is removed from the body and recorded under its
                // styleable, e.g. Foo's android:x gives dropped {Foo=[x]}.
                if (!known) dropped.computeIfAbsent(m.group(1), k -> new ArrayList<>()).add(a.group(1));
                a.appendReplacement(body, known ? Matcher.quoteReplacement(a.group()) : "");
            }
            a.appendTail(body);
            m.appendReplacement(sb, Matcher.quoteReplacement("<declare-styleable name=\"" + m.group(1) + "\">" + body + "</declare-styleable>"));
        }
        m.appendTail(sb);
        // The file is written only when the result differs from the source, and the original is
        // copied aside the first time, before that write.
        if (!sb.toString().equals(src)) {
            if (!Files.exists(orig)) { Files.createDirectories(orig.getParent()); Files.copy(file, orig); }
            Files.writeString(file, sb.toString());
        }
    }

    /**
     * Keys are class.field from the line-by-line scan, e.g. int main=0x7f030001 under class layout
     * gives layout.main=2130903041; int[] fields don't match and are left out.
     */
    static Map<String, Long> rFields(String src) {
        Map<String, Long> out = new TreeMap<>();
        String type = null;
        Pattern cls = Pattern.compile("static final class (\\w+)"), field = Pattern.compile("static (?:final )?int (\\w+)\\s*=\\s*(0x[0-9a-fA-F]+|\\d+);");
        for (String line : src.split("\n")) {
            Matcher c = cls.matcher(line), f = field.matcher(line);
            if (c.find()) type = c.group(1);
            if (type != null && f.find()) out.put(type + "." + f.group(1), Long.decode(f.group(2)));
        }
        return out;
    }

    static String manifestPackage(Path manifest) throws IOException {
        // The first package attribute in the file; none gives null, and that library then adds no
        // package.
        Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(manifest));
        return m.find() ? m.group(1) : null;
    }

    static List<Path> list(Path dir) throws IOException {
        if (!Files.isDirectory(dir)) return List.of();
        // Sorted so callers get a stable order; a missing directory gives an empty list.
        try (var s = Files.list(dir)) { return s.sorted().toList(); }
    }

    static void deleteTree(Path p) throws IOException {
        if (Files.exists(p)) try (var s = Files.walk(p)) { for (Path f : s.sorted(Comparator.reverseOrder()).toList()) Files.delete(f); }
    }

    static String jdkTool(String name) {
        return Path.of(System.getProperty("java.home"), "bin", name).toString();
    }

    static String run(List<String> cmd) throws Exception {
        Process pr = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        // Output, with stderr merged in, is read to the end before waiting, so a full pipe can't
        // stall the tool; a nonzero exit throws with the command and its output.
        String out = new String(pr.getInputStream().readAllBytes());
        if (pr.waitFor() != 0) throw new IllegalStateException(String.join(" ", cmd) + " failed:\n" + out);
        return out;
    }

    static void extract(InputStream in, Path dest, java.util.function.Predicate<String> filter) throws IOException {
        try (ZipInputStream zip = new ZipInputStream(new BufferedInputStream(in))) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                // Entries whose normalized path lands outside dest, such as ../x, are skipped
                // along with directories and filtered names.
                Path target = dest.resolve(e.getName()).normalize();
                if (e.isDirectory() || !filter.test(e.getName()) || !target.startsWith(dest)) continue;
                Files.createDirectories(target.getParent());
                Files.copy(zip, target, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }
}
