package com.altatix.libraryupdates

/** A package on one ecosystem's registry. The ecosystem names the registry and the notation, so [name] is a Maven`group:artifact`, a bare npm name, and so on. */
data class PackageId(val ecosystem: PackageEcosystem, val name: String) {

    /** The name prefixed with the ecosystem's id. */
    override fun toString(): String = "${ecosystem.id}:$name"
}
