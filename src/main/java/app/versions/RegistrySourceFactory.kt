package app.versions

/** Builds the built-in registry sources. */
object RegistrySourceFactory {
    /** Creates all registry sources using the supplied HTTP client and process runner. */
    fun createSources(
        client: HttpGetClient,
        process: ProcessRunner,
    ): List<EcosystemReleaseSource> =
        listOf(
            RepoRegistry.maven(client),
            RepoRegistry.gradlePlugins(client),
            NpmRegistry(client),
            PypiRegistry(client), // PyPI
            CargoRegistry(client),
            GoProxyReleaseSource(client),
            PubRegistry(client), // pub.dev (Dart/Flutter)
            RubyGemsRegistry(client), // RubyGems
            ComposerRegistry(client), // Packagist (PHP)
            NugetRegistry(client),
            GitTagsReleaseSource(process),
        )
}
