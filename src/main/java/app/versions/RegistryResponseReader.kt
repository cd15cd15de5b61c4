package app.versions

import com.altatix.client.Json
import com.altatix.libraryupdates.registry.RegistryAnswer
import org.w3c.dom.Element
import tools.jackson.databind.JsonNode

/** Reads a registry's answer and inspects its JSON or XML body. */
object RegistryResponseReader {

    /** The body of a registry answer that carries one. */
    fun registryBody(answer: RegistryAnswer, name: String): String? = when {
        // `ok` is checked first. An unknown answer means no body, and any other status throws with
        // the registry name and status.
        answer.ok -> answer.body
        answer.unknown -> null
        else -> throw RegistryException("$name answered ${answer.status}")
    }

    /** Parses a JSON body. */
    fun parseJson(text: String): JsonNode = Json.mapper.readTree(text)

    /** Parses an XML body, failing with a [RegistryException]. */
    fun parseXml(text: String): Element =
        XmlHelper.parseDocument(text) ?: throw RegistryException("The answer is not XML")

    /** The trimmed, non-empty texts of the elements with the given tag. */
    fun textsByTag(element: Element, tag: String): List<String> {
        val nodes = element.getElementsByTagName(tag)
        // Null items and blank texts are skipped, and the results keep the order in which the tag
        // matches descendants.
        return (0 until nodes.length).mapNotNull { nodes.item(it)?.textContent?.trim()?.takeIf(String::isNotEmpty) }
    }
}
