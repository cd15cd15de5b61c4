package app.versions

import tools.jackson.databind.JsonNode

object JsonLists {
    /** Maps the elements of a JSON array; anything but an array gives an empty list. */
    fun <T> mapArray(node: JsonNode, transform: (JsonNode) -> T): List<T> =
        if (node.isArray) node.iterator().asSequence().map(transform).toList() else emptyList()
}
