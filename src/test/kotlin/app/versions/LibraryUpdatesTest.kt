/*
 * Checks library updates for each supported manifest format by running one manifest text through
 * the same chain the host builds: registry sources over a FakeRegistry, a CachedReleases wrapper
 * and DefaultLibraryUpdatesManager. Each case feeds canned registry bodies keyed by exact URL, so
 * every other URL answers 404. It then compares a one-line summary of each reported update.
 * Positions in the summaries are zero-based line and column. The end column is exclusive and the
 * span covers only the version text, without its operator or quotes. The Swift cases swap the
 * process runner for one that answers `git ls-remote` instead.
 */
package app.versions

import com.altatix.client.libraryupdates.LibraryUpdateResponse
import com.altatix.client.libraryupdates.LibraryUpdatesRequest
import com.altatix.libraryupdates.DefaultLibraryUpdatesManager
import com.altatix.libraryupdates.registry.CachedReleases
import com.altatix.process.ProcessSpec
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import kotlin.time.Duration

/** Library updates for each manifest format, through the chain the host joins. */
class LibraryUpdatesTest {
    /**
     * Builds new releases and a new manager on every call, so no cached answer carries over from
     * one case to the next.
     */
    private fun updates(file: String, text: String, answers: Map<String, String>): List<LibraryUpdateResponse> = runBlocking {
        val releases = CachedReleases(RegistrySourceFactory.createSources(FakeRegistry(answers), ProcessRunner()), CoroutineScope(SupervisorJob()))
        DefaultLibraryUpdatesManager(releases).fetchLibraryUpdates(LibraryUpdatesRequest(file, text)).updates
    }

    /** Each update as `site written->latest/compatible @fromLine:fromColumn-toLine:toColumn`. */
    private fun List<LibraryUpdateResponse>.described() =
        map { "${it.site} ${it.written}->${it.latest}/${it.compatible} @${it.fromLine}:${it.fromColumn}-${it.toLine}:${it.toColumn}" }

    /**
     * Lists the versions in the order given, wrapped in the minimal maven-metadata.xml nesting the
     * source reads.
     */
    private fun mavenMetadata(vararg versions: String) =
        "<metadata><versioning><versions>${versions.joinToString("") { "<version>$it</version>" }}</versions></versioning></metadata>"

    /**
     * Items are written in argument order, newest first, as a PyPI release RSS feed lists them.
     */
    private fun pypiFeed(vararg newestFirst: String) =
        "<rss><channel><title>x</title>${newestFirst.joinToString("") { "<item><title>$it</title></item>" }}</channel></rss>"

    /**
     * Writes one JSON object per line, as the crates.io sparse index does, and always appends one
     * more entry marked yanked so each case can show yanked releases are skipped.
     */
    private fun crateIndex(name: String, vararg versions: String, yanked: String = "") =
        (versions.map { """{"name":"$name","vers":"$it","yanked":false}""" } + """{"name":"$name","vers":"$yanked","yanked":true}""")
            .joinToString("\n")

    @Test
    fun packageJson() {
        // Characters of several UTF-8 bytes come first, so the positions rely on the byte to character mapping.
        val text = "{\n  \"description\": \"naïve 😀\",\n  \"dependencies\": {\n    \"left-pad\": \"^1.0.0\",\n    \"@scope/pkg\": \"~2.0.0\"\n  }\n}\n"
        // Scoped names are requested with the slash escaped as %2F. The `next` dist-tag holds a
        // pre-release that is never offered against a stable pin.
        val found = updates(
            "web/package.json", text,
            mapOf(
                "https://registry.npmjs.org/-/package/left-pad/dist-tags" to """{"latest":"1.3.0","next":"2.0.0-rc.1"}""",
                "https://registry.npmjs.org/-/package/@scope%2Fpkg/dist-tags" to """{"latest":"3.1.0"}""",
            ),
        )
        // For left-pad the line is `    "left-pad": "^1.0.0",`. The span starts after the opening
        // quote and the caret, at column 18, and ends at column 23, five characters later. The
        // compatible field is null because 1.3.0 is on the written major.
        assertEquals(listOf("left-pad 1.0.0->1.3.0/null @3:18-3:23", "@scope/pkg 2.0.0->3.1.0/null @4:20-4:25"), found.described())
    }

    @Test
    fun cargoToml() {
        // Covers both dependency forms, the bare string and the inline table with a `version` key.
        // The [package] version is not a dependency and is not reported.
        val text = "[package]\nname = \"x\"\nversion = \"0.1.0\"\n\n[dependencies]\nserde = \"1.0\"\ntokio = { version = \"1.2.0\", features = [\"full\"] }\n"
        // Crate index paths follow the sparse-index layout of the first two letters, then the next
        // two, then the name.
        val found = updates(
            "Cargo.toml", text,
            mapOf(
                "https://index.crates.io/se/rd/serde" to crateIndex("serde", "1.0.0", "1.0.200", yanked = "1.1.0"),
                "https://index.crates.io/to/ki/tokio" to crateIndex("tokio", "1.2.0", "1.40.0", yanked = "1.41.0"),
            ),
        )
        // serde "1.0" already covers 1.0.200, and the yanked versions are never offered.
        assertEquals(listOf("tokio 1.2.0->1.40.0/null @6:21-6:26"), found.described())
    }

    @Test
    fun pyprojectToml() {
        // Mixes PEP 621 strings with a Poetry table. The `flask>=1,<2` range and the `python`
        // constraint yield no update.
        val text = "[project]\nname = \"x\"\ndependencies = [\"requests==2.0.0\", \"flask>=1,<2\"]\n\n" +
            "[tool.poetry.dependencies]\npython = \"^3.10\"\nhttpx = { version = \"^0.20.0\" }\n"
        // The requests feed also carries 3.0.0b1, a pre-release that is passed over in favour of
        // 2.32.0.
        val found = updates(
            "pyproject.toml", text,
            mapOf(
                "https://pypi.org/rss/project/requests/releases.xml" to pypiFeed("2.32.0", "2.31.0", "3.0.0b1"),
                "https://pypi.org/rss/project/flask/releases.xml" to pypiFeed("3.0.0"),
                "https://pypi.org/rss/project/httpx/releases.xml" to pypiFeed("0.27.0"),
            ),
        )
        // The httpx span, from 22 to 28, covers `0.20.0` inside `{ version = "^0.20.0" }`, again
        // without the caret.
        assertEquals(listOf("requests 2.0.0->2.32.0/null @2:27-2:32", "httpx 0.20.0->0.27.0/null @6:22-6:28"), found.described())
    }

    @Test
    fun versionCatalog() {
        // The guava version lives in [versions] and is referenced by `version.ref`. The junit
        // version is the third part of a `group:artifact:version` string.
        val text = "[versions]\nguava = \"31.0-jre\"\n\n[libraries]\n" +
            "guava = { module = \"com.google.guava:guava\", version.ref = \"guava\" }\n" +
            "junit = \"junit:junit:4.12\"\n"
        // The guava metadata offers a newer android build and a release candidate, and neither of
        // them is chosen.
        val found = updates(
            "gradle/libs.versions.toml", text,
            mapOf(
                "https://repo1.maven.org/maven2/com/google/guava/guava/maven-metadata.xml" to
                    mavenMetadata("31.0-jre", "33.0-jre", "33.0-android", "34.0-rc1-jre"),
                "https://repo1.maven.org/maven2/junit/junit/maven-metadata.xml" to mavenMetadata("4.12", "4.13.2"),
            ),
        )
        assertEquals(listOf("guava 31.0-jre->33.0-jre/null @1:9-1:17", "junit:junit 4.12->4.13.2/null @5:21-5:25"), found.described())
    }

    @Test
    fun goMod() {
        // The second requirement carries an `// indirect` marker, and despite its newer v0.2.0 it
        // produces no update.
        val text = "module example.com/x\n\ngo 1.21\n\nrequire (\n\tgithub.com/Azure/sdk v1.2.0\n\tgithub.com/c/d v0.1.0 // indirect\n)\n"
        // Uppercase letters in module paths are escaped in proxy URLs as `!` plus the lowercase
        // letter, so Azure becomes !azure.
        val found = updates(
            "go.mod", text,
            mapOf(
                "https://proxy.golang.org/github.com/!azure/sdk/@v/list" to "v1.2.0\nv1.4.1\nv2.0.0\n",
                "https://proxy.golang.org/github.com/c/d/@v/list" to "v0.1.0\nv0.2.0\n",
            ),
        )
        // v2.0.0 is skipped because Go upgrades stay on the written major. The span from 22 to 28
        // starts after the tab and the 20-character module path and includes the leading `v`.
        assertEquals(listOf("github.com/Azure/sdk v1.2.0->v1.4.1/null @5:22-5:28"), found.described())
    }

    @Test
    fun requirementsTxt() {
        // The comment line and the `>=1,<2` range are ignored, and only the `==` pin is reported.
        val text = "# pinned\nrequests==2.0.0\nflask>=1,<2\n"
        val found = updates(
            "requirements-dev.txt", text,
            mapOf(
                "https://pypi.org/rss/project/requests/releases.xml" to pypiFeed("2.32.0"),
                "https://pypi.org/rss/project/flask/releases.xml" to pypiFeed("3.0.0"),
            ),
        )
        // `requests==` is ten characters, so the version starts at column 10.
        assertEquals(listOf("requests 2.0.0->2.32.0/null @1:10-1:15"), found.described())
    }

    /** Like [updates], with [runner] answering the git commands instead of running git. */
    private fun updates(file: String, text: String, runner: ProcessRunner): List<LibraryUpdateResponse> = runBlocking {
        // Every registry URL answers 404 here, so only the git runner can supply versions.
        val releases = CachedReleases(RegistrySourceFactory.createSources(FakeRegistry(emptyMap()), runner), CoroutineScope(SupervisorJob()))
        DefaultLibraryUpdatesManager(releases).fetchLibraryUpdates(LibraryUpdatesRequest(file, text)).updates
    }

    /** Answers `git ls-remote --tags --refs <url>` as git prints it; any other command fails. */
    private fun gitTags(url: String, vararg tags: String) = object : ProcessRunner() {
        // Only an exact argument list matches. Each output line is a 40-character hash-like
        // column, a tab and `refs/tags/<tag>`, the shape `ls-remote --refs` prints.
        override suspend fun execute(spec: ProcessSpec, timeout: Duration) =
            if (spec.args == listOf("git", "ls-remote", "--tags", "--refs", url)) {
                // The hex string of the tag's hashCode stands in for the commit hash, padded on
                // the left to 40 characters.
                Result(true, tags.joinToString("") { "${it.hashCode().toString(16).padStart(40, '0')}\trefs/tags/$it\n" })
            } else {
                Result(false, "")
            }
    }

    @Test
    fun composerJson() {
        // The Packagist answer uses the minified form, where later entries leave out `name` and
        // inherit it from the first entry.
        val text = "{\n  \"require\": {\n    \"php\": \">=8.1\",\n    \"monolog/monolog\": \"^2.0.0\"\n  }\n}\n"
        // The newest release, 3.5.0, is a major jump, so the newest release on major 2, 2.9.2, is
        // also reported as compatible.
        val found = updates(
            "composer.json", text,
            mapOf(
                "https://repo.packagist.org/p2/monolog/monolog.json" to
                    """{"packages":{"monolog/monolog":[{"name":"monolog/monolog","version":"3.5.0"},{"version":"2.9.2"},{"version":"2.0.0"}]},"minified":"composer/2.0"}""",
            ),
        )
        // "php" is a platform requirement, not a Packagist package.
        assertEquals(listOf("monolog/monolog 2.0.0->3.5.0/2.9.2 @3:25-3:30"), found.described())
    }

    @Test
    fun pomXml() {
        // The junit version comes from a property, while the androidx version is written inline.
        val text = """
            <project xmlns="http://maven.apache.org/POM/4.0.0">
              <properties>
                <junit.version>5.9.0</junit.version>
              </properties>
              <dependencies>
                <dependency>
                  <groupId>org.junit.jupiter</groupId>
                  <artifactId>junit-jupiter</artifactId>
                  <version>${'$'}{junit.version}</version>
                </dependency>
                <dependency>
                  <groupId>androidx.core</groupId>
                  <artifactId>core</artifactId>
                  <version>1.0.0</version>
                </dependency>
              </dependencies>
            </project>
        """.trimIndent()
        // Central answers 404 for androidx.core, and the Google repository URL supplies its
        // metadata.
        val found = updates(
            "pom.xml", text,
            mapOf(
                "https://repo1.maven.org/maven2/org/junit/jupiter/junit-jupiter/maven-metadata.xml" to
                    mavenMetadata("5.9.0", "5.11.4", "6.0.0"),
                // Not on Central: found on Google's repository.
                "https://dl.google.com/android/maven2/androidx/core/core/maven-metadata.xml" to mavenMetadata("1.0.0", "1.13.1"),
            ),
        )
        assertEquals(
            listOf("junit.version 5.9.0->6.0.0/5.11.4 @2:19-2:24", "androidx.core:core 1.0.0->1.13.1/null @13:15-13:20"),
            found.described(),
        )
    }

    /**
     * Shared by both Gradle scripts. Plugin ids resolve through the plugin portal's marker
     * artifact, `<id>.gradle.plugin`. okhttp's 5.0.0-alpha.14 is a pre-release and is never
     * chosen.
     */
    private val gradleAnswers = mapOf(
        "https://repo1.maven.org/maven2/com/squareup/okhttp3/okhttp/maven-metadata.xml" to
            mavenMetadata("4.9.0", "4.12.0", "5.0.0-alpha.14"),
        "https://plugins.gradle.org/m2/com/diffplug/spotless/com.diffplug.spotless.gradle.plugin/maven-metadata.xml" to
            mavenMetadata("6.0.0", "6.25.0", "7.0.2"),
    )

    @Test
    fun buildGradleKts() {
        val text = "plugins {\n    id(\"com.diffplug.spotless\") version \"6.0.0\"\n}\n\n" +
            "dependencies {\n    implementation(\"com.squareup.okhttp3:okhttp:4.9.0\")\n}\n"
        assertEquals(
            listOf("com.diffplug.spotless 6.0.0->7.0.2/6.25.0 @1:41-1:46", "com.squareup.okhttp3:okhttp 4.9.0->4.12.0/null @5:48-5:53"),
            updates("app/build.gradle.kts", text, gradleAnswers).described(),
        )
    }

    /**
     * The Groovy form has no parentheses, and single quotes are one character shorter before the
     * version, so the plugin span starts at column 40 instead of 41.
     */
    @Test
    fun buildGradle() {
        val text = "plugins {\n    id 'com.diffplug.spotless' version '6.0.0'\n}\n\n" +
            "dependencies {\n    implementation 'com.squareup.okhttp3:okhttp:4.9.0'\n}\n"
        assertEquals(
            listOf("com.diffplug.spotless 6.0.0->7.0.2/6.25.0 @1:40-1:45", "com.squareup.okhttp3:okhttp 4.9.0->4.12.0/null @5:48-5:53"),
            updates("app/build.gradle", text, gradleAnswers).described(),
        )
    }

    /**
     * rails uses `~>` with three parts and puma uses `>=` with two. The source line produces no
     * update.
     */
    @Test
    fun gemfile() {
        // The rubygems answer includes 8.0.0.rc1, flagged as a prerelease, and it is not offered.
        val text = "source \"https://rubygems.org\"\n\ngem \"rails\", \"~> 7.0.0\"\ngem \"puma\", \">= 5.0\"\n"
        val found = updates(
            "Gemfile", text,
            mapOf(
                "https://rubygems.org/api/v1/versions/rails.json" to
                    """[{"number":"8.0.1","prerelease":false},{"number":"8.0.0.rc1","prerelease":true},{"number":"7.2.2","prerelease":false},{"number":"7.0.0","prerelease":false}]""",
                "https://rubygems.org/api/v1/versions/puma.json" to
                    """[{"number":"6.4.3","prerelease":false},{"number":"5.6.9","prerelease":false},{"number":"5.0.0","prerelease":false}]""",
            ),
        )
        // A two-part version is a range, so the suggestions keep two parts.
        assertEquals(listOf("rails 7.0.0->8.0.1/7.2.2 @2:17-2:22", "puma 5.0->6.4/5.6 @3:16-3:19"), found.described())
    }

    /**
     * The flutter entry is an SDK map, not a version, and gives no update.
     */
    @Test
    fun pubspecYaml() {
        // The version 1.3.0 is marked retracted, so 1.2.2, the value in the `latest` field, is the
        // newest offered. 0.13.6 is the newest release on the written major.
        val text = "name: app\ndependencies:\n  flutter:\n    sdk: flutter\n  http: ^0.13.0\n"
        val found = updates(
            "pubspec.yaml", text,
            mapOf(
                "https://pub.dev/api/packages/http" to
                    """{"name":"http","latest":{"version":"1.2.2"},"versions":[{"version":"0.13.0"},{"version":"0.13.6"},""" +
                    """{"version":"1.2.2"},{"version":"1.3.0","retracted":true}]}""",
            ),
        )
        // `  http: ^` is nine characters, so the version spans columns 9 to 15.
        assertEquals(listOf("http 0.13.0->1.2.2/0.13.6 @4:9-4:15"), found.described())
    }

    /**
     * NuGet's flat container is keyed by the lowercased package id.
     */
    @Test
    fun csproj() {
        // 13.0.4-beta1 is a pre-release and is skipped, leaving 13.0.3 as newest and 12.0.3 as the
        // compatible choice on major 12.
        val text = "<Project Sdk=\"Microsoft.NET.Sdk\">\n  <ItemGroup>\n" +
            "    <PackageReference Include=\"Newtonsoft.Json\" Version=\"12.0.1\" />\n  </ItemGroup>\n</Project>\n"
        val found = updates(
            "src/App.csproj", text,
            mapOf(
                "https://api.nuget.org/v3-flatcontainer/newtonsoft.json/index.json" to
                    """{"versions":["12.0.1","12.0.3","13.0.1","13.0.3","13.0.4-beta1"]}""",
            ),
        )
        assertEquals(listOf("Newtonsoft.Json 12.0.1->13.0.3/12.0.3 @2:57-2:63"), found.described())
    }

    /**
     * The package is named after the last path segment of the repository URL, with `.git` removed.
     * Versions come from the repository's tags.
     */
    @Test
    fun packageSwift() {
        val text = "// swift-tools-version:5.9\nimport PackageDescription\n\nlet package = Package(\n    name: \"App\",\n" +
            "    dependencies: [\n        .package(url: \"https://github.com/apple/swift-nio.git\", from: \"2.0.0\"),\n    ]\n)\n"
        // 1.14.4 is older than the pinned 2.0.0 and is never offered.
        val runner = gitTags("https://github.com/apple/swift-nio.git", "1.14.4", "2.0.0", "2.65.0")
        assertEquals(listOf("swift-nio 2.0.0->2.65.0/null @6:71-6:76"), updates("Package.swift", text, runner).described())
    }

    /**
     * The Xcode project stores the requirement as an unquoted `minimumVersion` inside an
     * XCRemoteSwiftPackageReference, and the repository URL is read from the same object.
     */
    @Test
    fun projectPbxproj() {
        val text = listOf(
            "// !${'$'}*UTF8*${'$'}!",
            "{",
            "\tobjects = {",
            "\t\t8A1B2C3D2A00000100000001 /* XCRemoteSwiftPackageReference \"swift-nio\" */ = {",
            "\t\t\tisa = XCRemoteSwiftPackageReference;",
            "\t\t\trepositoryURL = \"https://github.com/apple/swift-nio.git\";",
            "\t\t\trequirement = {",
            "\t\t\t\tkind = upToNextMajorVersion;",
            "\t\t\t\tminimumVersion = 2.0.0;",
            "\t\t\t};",
            "\t\t};",
            "\t};",
            "\trootObject = 8A1B2C3D2A00000100000000;",
            "}",
        ).joinToString("\n")
        // Versions for this case also come from the repository's tags, as in the Package.swift
        // case.
        val runner = gitTags("https://github.com/apple/swift-nio.git", "1.14.4", "2.0.0", "2.65.0")
        assertEquals(listOf("swift-nio 2.0.0->2.65.0/null @8:21-8:26"), updates("App.xcodeproj/project.pbxproj", text, runner).described())
    }
}
