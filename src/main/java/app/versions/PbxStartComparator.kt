/*
 * Orders version sites by ascending start offset, putting project results in file order.
 */
package app.versions

import com.altatix.libraryupdates.VersionSite

/** Sites in file order. */
class PbxStartComparator : Comparator<VersionSite> {
    override fun compare(a: VersionSite, b: VersionSite) = compareValues(a.start, b.start)
}
