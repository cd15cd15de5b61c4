/*
 * Runtime exception carrying only a message for registry failures.
 */
package app.versions

internal class RegistryException(
    message: String,
) : RuntimeException(message)
