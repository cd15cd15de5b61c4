/*
 * Orders version sites by ascending start offset; equal starts compare as ties.
 */
package app.versions

import com.altatix.libraryupdates.VersionSite

internal class SiteComparator : Comparator<VersionSite> {
    override fun compare(a: VersionSite, b: VersionSite) = a.start.compareTo(b.start)
}
