/*
 * Defines the registries a package can come from, each with an id, a display label and a
 * partialIsRange flag; page builds a package's project link from its name in that registry's
 * notation.
 */
package com.altatix.libraryupdates

/** A package registry an update can be checked against. */
enum class PackageEcosystem(val id: String, val label: String, val partialIsRange: Boolean) {
    MAVEN("maven", "Maven", false),
    GRADLE_PLUGIN("gradle-plugin", "Gradle Plugin Portal", false),
    NPM("npm", "npm", true),
    PYPI("pypi", "PyPI", false),
    CARGO("cargo", "crates.io", true),
    GO("go", "Go modules", false),
    PUB("pub", "pub.dev", true),
    GEM("gem", "RubyGems", true),
    COMPOSER("composer", "Packagist", true),
    NUGET("nuget", "NuGet", false),
    SWIFT("swift", "Swift packages", false);

    /** The project page a package's name links to. */
    fun page(name: String): String = when (this) {
        // The name is split at its first colon, so "org.x:core" becomes ".../artifact/org.x/core";
        // a name without a colon yields the whole name on both sides.
        MAVEN -> "https://central.sonatype.com/artifact/${name.substringBefore(':')}/${name.substringAfter(':')}"
        GRADLE_PLUGIN -> "https://plugins.gradle.org/plugin/$name"
        NPM -> "https://www.npmjs.com/package/$name"
        PYPI -> "https://pypi.org/project/$name/"
        CARGO -> "https://crates.io/crates/$name"
        GO -> "https://pkg.go.dev/$name"
        PUB -> "https://pub.dev/packages/$name"
        GEM -> "https://rubygems.org/gems/$name"
        COMPOSER -> "https://packagist.org/packages/$name"
        NUGET -> "https://www.nuget.org/packages/$name"
        SWIFT -> name.removeSuffix(".git")
    }
}
