package app.versions

import java.io.StringReader
import javax.xml.parsers.DocumentBuilderFactory
import javax.xml.parsers.SAXParserFactory
import org.w3c.dom.Element
import org.w3c.dom.Node
import org.xml.sax.Attributes
import org.xml.sax.InputSource
import org.xml.sax.Locator
import org.xml.sax.helpers.DefaultHandler

/** Reads XML into DOM elements that remember the line each start tag was read on. */
object XmlHelper {
    private const val LINE = "line"

    /** The root element of [text], or null when it is not well-formed XML. */
    fun parseDocument(text: String): Element? = runCatching {
        val document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument()
        // SAX reports where each start tag is read, which DOM parsing does not keep.
        val handler = object : DefaultHandler() {
            private lateinit var locator: Locator
            private var current: Node = document

            override fun setDocumentLocator(locator: Locator) {
                this.locator = locator
            }

            override fun startElement(uri: String, localName: String, qName: String, attributes: Attributes) {
                val element = document.createElement(qName)
                for (i in 0 until attributes.length) element.setAttribute(attributes.getQName(i), attributes.getValue(i))
                element.setUserData(LINE, locator.lineNumber, null)
                current.appendChild(element)
                current = element
            }

            override fun endElement(uri: String, localName: String, qName: String) {
                current = current.parentNode
            }

            override fun characters(ch: CharArray, start: Int, length: Int) {
                current.appendChild(document.createTextNode(String(ch, start, length)))
            }
        }
        SAXParserFactory.newInstance().newSAXParser().parse(InputSource(StringReader(text)), handler)
        document.documentElement
    }.getOrNull()

    /** The child elements of [parent] named [name], in document order. */
    fun childElements(parent: Element, name: String): List<Element> {
        val nodes = parent.childNodes
        return (0 until nodes.length).mapNotNull { nodes.item(it) as? Element }.filter { it.tagName == name }
    }

    /** The trimmed text of the first child element named [name]; null when there is none or it is empty. */
    fun childText(parent: Element, name: String): String? =
        childElements(parent, name).firstOrNull()?.textContent?.trim()?.takeIf { it.isNotEmpty() }

    /** The 1-based line the parser reported for [element]'s start tag. */
    fun lineOf(element: Element): Int? = element.getUserData(LINE) as? Int
}
