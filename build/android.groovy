// Runs in generate-sources (gmavenplus). 1) swap every resolved AAR for its classes.jar on all class paths,
// 2) compile app + library resources with Debian aapt (R.java for app and every library package),
// 3) tell Robolectric where the resource APK and manifest are (test_config.properties).
import org.apache.maven.artifact.handler.DefaultArtifactHandler
import java.util.zip.ZipFile
import java.util.jar.JarOutputStream

def target  = new File(project.build.directory)
def aarRoot = new File(target, 'aar')
def handler = new DefaultArtifactHandler('aar')
handler.addedToClasspath = true; handler.extension = 'aar'; handler.language = 'java'

def libs = []   // [pkg, dir] in dependency order
project.artifacts.findAll { it.type == 'aar' }.each { a ->
    def dir = new File(aarRoot, "${a.groupId}_${a.artifactId}_${a.version}")
    def done = new File(dir, '.unpacked')
    if (!done.exists() || done.lastModified() < a.file.lastModified() || done.lastModified() < new File(project.basedir, 'build/android.groovy').lastModified()) {
        dir.deleteDir(); dir.mkdirs()
        new ZipFile(a.file).withCloseable { z ->
            z.entries().each { e ->
                def n = e.name
                if (e.directory || !(n == 'classes.jar' || n == 'R.txt' || n == 'AndroidManifest.xml' ||
                        n.startsWith('res/') || n.startsWith('assets/') || n.startsWith('libs/'))) return
                def f = new File(dir, n); f.parentFile.mkdirs()
                f.withOutputStream { it << z.getInputStream(e) }
            }
        }
        // aapt v1 does not know some aapt2-era syntax used in AAR resources
        // framework-res.apk of Debian is API 29: drop resource variants for API 30+ (-v30 ... -v36)
        new File(dir, 'res').listFiles()?.each { d -> def v = (d.name =~ /-v(\d+)$/); if (v && (v[0][1] as int) > 29) d.deleteDir() }
        if (new File(dir, 'res').directory) new File(dir, 'res').eachFileRecurse { f ->
            if (!f.name.endsWith('.xml')) return
            def t = f.text, t2 = t
            if (f.parentFile.name.startsWith('values'))
                t2 = t2.replaceAll(/<id\s+name="([^"]+)"\s*\/>/, '<item name="$1" type="id"/>')
                       .replace('<attr name="android:lStar"/>', '')          // API 31 attr, unknown to API 29 framework
            else t2 = t2.replaceAll(/\s+android:lStar="[^"]*"/, '')
            if (t2 != t) f.text = t2
        }
        def cj = new File(dir, 'classes.jar')
        if (!cj.exists()) new JarOutputStream(new FileOutputStream(cj)).close()   // resource-only AAR
        done.text = a.id
    }
    a.file = new File(dir, 'classes.jar')       // Artifact objects are shared by all later mojos
    a.artifactHandler = handler                 // -> now counted in compile/test class paths
    def m = (new File(dir, 'AndroidManifest.xml').text =~ /package\s*=\s*"([^"]+)"/)
    libs << [pkg: m ? m[0][1] : null, dir: dir]
}
log.info("AAR classes.jar put on class path: ${libs.size()}")

// ---- sources: the files named in build/excluded-sources.txt stay out of the build ----
def srcMain = new File(project.basedir, 'src/main/java')
def excludedList = new File(project.basedir, 'build/excluded-sources.txt')
def excluded = excludedList.exists() ? excludedList.readLines()*.trim().findAll { it && !it.startsWith('#') } as Set : [] as Set
def filtered = new File(target, 'filtered-sources'); filtered.deleteDir(); filtered.mkdirs()
srcMain.eachFileRecurse { f ->
    if (!f.file) return
    def rel = srcMain.toPath().relativize(f.toPath()).toString()
    if (rel in excluded || f.name in excluded) return
    def out = new File(filtered, rel); out.parentFile.mkdirs()
    java.nio.file.Files.createSymbolicLink(out.toPath(), f.toPath().toAbsolutePath())
}
project.compileSourceRoots.remove(srcMain.path); project.compileSourceRoots.remove(srcMain.absolutePath)
project.addCompileSourceRoot(filtered.path)
project.addCompileSourceRoot(new File(project.basedir, 'stubs/webrtc').path)   // stand-in for org.webrtc
def stubServer = new File(project.basedir, 'stubs/server')      // the stand-in server, started by the tests
if (stubServer.directory) project.addTestCompileSourceRoot(stubServer.path)
log.info("sources: ${excluded.size()} files left out (build/excluded-sources.txt)")

// ---- resources: aapt (v1, Debian) ----
def appPkg   = project.properties['android.package']
def manifest = mergeManifests(new File(project.basedir, 'src/main/AndroidManifest.xml'),
        libs.collect { new File(it.dir, 'AndroidManifest.xml') }.findAll { it.exists() },
        new File(target, 'AndroidManifest.xml'), appPkg)
def gen      = new File(target, 'generated-sources/r'); gen.mkdirs()
def apk      = new File(target, 'resources.ap_')
def cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors',
           '-M', manifest.path, '-I', project.properties['aapt.framework'],
           '-F', apk.path, '-J', gen.path, '--custom-package', appPkg, '--output-text-symbols', target.path,
           '-S', new File(project.basedir, 'src/main/res').path]
libs.each { l -> def r = new File(l.dir, 'res'); if (r.directory) cmd += ['-S', r.path] }
def extra = libs.findAll { it.pkg && it.pkg != appPkg && new File(it.dir, 'R.txt').length() > 0 }*.pkg.unique()
def skip = (project.properties['android.skipRPackages'] ?: '').tokenize(', ')
extra -= skip
if (extra) cmd += ['--extra-packages', extra.join(':')]
def p = cmd.execute(); def out = new StringBuffer(); p.waitForProcessOutput(out, out)
if (p.exitValue() != 0) { log.error(out.toString()); throw new RuntimeException('aapt failed') }
if (out) log.warn(out.toString().readLines().take(20).join('\n'))
completeLibraryR(gen, libs.findAll { it.pkg in extra })
if (project.properties['android.generateAppR'] == 'false')          // the app keeps its own R.java in src/
    ['R.java', 'Manifest.java'].each { new File(gen, appPkg.replace('.', '/') + '/' + it).delete() }
project.addCompileSourceRoot(gen.path)
log.info("aapt: ${apk} (${apk.length()} bytes), R for ${extra.size() + 1} packages")

// ---- Robolectric (binary resources mode) ----
def cfg = new File(target, 'test-classes/com/android/tools/test_config.properties'); cfg.parentFile.mkdirs()
cfg.text = """android_merged_manifest=${manifest.path}
android_resource_apk=${apk.path}
android_custom_package=${appPkg}
"""

// ---------------------------------------------------------------------------------------------
// Minimal manifest merger: app manifest + <application> children / permissions of every AAR.
def mergeManifests(File appManifest, List<File> libManifests, File out, String appPkg) {
    def ANDROID = 'http://schemas.android.com/apk/res/android', TOOLS = 'http://schemas.android.com/tools'
    def dbf = javax.xml.parsers.DocumentBuilderFactory.newInstance(); dbf.namespaceAware = true
    def doc = dbf.newDocumentBuilder().parse(appManifest)
    def root = doc.documentElement
    def app = root.getElementsByTagName('application').item(0)
    appPkg = root.getAttribute('package')              // the application id: the manifest's package
    def kids = { el -> (0..<el.childNodes.length).collect { el.childNodes.item(it) }.findAll { it.nodeType == 1 } }
    def key = { el -> el.tagName + '|' + el.getAttributeNS(ANDROID, 'name') }
    def clean
    clean = { el ->
        if (el.nodeType != 1) return
        (0..<el.attributes.length).collect { el.attributes.item(it) }.each { a ->
            if (a.namespaceURI == TOOLS || a.name.startsWith('xmlns:tools')) el.removeAttributeNode(a)
            else a.value = a.value.replace('${applicationId}', appPkg)
        }
        kids(el).each { c -> if (c.getAttributeNS(TOOLS, 'node') == 'remove') el.removeChild(c) else clean(c) }
    }
    libManifests.each { f ->
        def lib = dbf.newDocumentBuilder().parse(f).documentElement
        kids(lib).each { top ->
            if (top.tagName in ['uses-permission', 'permission', 'uses-feature']) {
                if (!kids(root).any { key(it) == key(top) }) root.insertBefore(doc.importNode(top, true).with { clean(it); it }, app)
            } else if (top.tagName == 'application') {
                kids(top).each { c ->
                    if (c.getAttributeNS(TOOLS, 'node') == 'remove') return
                    def mine = kids(app).find { key(it) == key(c) }
                    if (mine == null) { def n = doc.importNode(c, true); clean(n); app.appendChild(n) }
                    else kids(c).each { cc -> if (!kids(mine).any { key(it) == key(cc) }) { def n = doc.importNode(cc, true); clean(n); mine.appendChild(n) } }
                }
            }
        }
    }
    clean(root)
    def tf = javax.xml.transform.TransformerFactory.newInstance().newTransformer()
    tf.setOutputProperty(javax.xml.transform.OutputKeys.INDENT, 'yes')
    tf.transform(new javax.xml.transform.dom.DOMSource(doc), new javax.xml.transform.stream.StreamResult(out))
    return out
}

// Add to every generated library R class the symbols its R.txt declares but aapt did not produce
// (e.g. resources dropped because the API-29 framework lacks them), so library code never hits NoSuchFieldError.
def completeLibraryR(File gen, List libs) {
    libs.groupBy { it.pkg }.each { pkg, ls ->
        def rf = new File(gen, pkg.replace('.', '/') + '/R.java'); if (!rf.exists()) return
        def src = rf.text, have = [:].withDefault { [] as Set }, cur = null
        src.eachLine { line ->
            def c = (line =~ /public static final class (\w+) \{/); if (c) { cur = c[0][1]; return }
            def f = (line =~ /public static final int(?:\[\])? (\w+)\s*=/); if (f && cur) have[cur] << f[0][1]
        }
        def add = [:].withDefault { [] }
        ls.each { l -> def rt = new File(l.dir, 'R.txt'); if (rt.exists()) rt.eachLine { ln ->
            def m = (ln =~ /^(int(?:\[\])?) (\w+) (\w+) (.*)$/); if (!m) return
            def (all, kind, type, name, value) = m[0]
            if (have[type].contains(name)) return
            have[type] << name
            add[type] << "        public static ${kind} ${name} = ${kind == 'int[]' ? value.replace('{', '{').trim() : value};"
        } }
        if (!add) return
        add.each { type, lines ->
            def open = "    public static final class ${type} {"
            if (src.contains(open)) src = src.replace(open, open + '\n' + lines.join('\n'))
            else { def i = src.lastIndexOf('}'); src = src.substring(0, i) + "${open}\n${lines.join('\n')}\n    }\n}\n" }
        }
        rf.text = src
    }
}
