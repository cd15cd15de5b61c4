package app.versions

import com.altatix.libraryupdates.registry.RegistryAnswer

/** A registry client over canned bodies by URL: any other URL is a 404. [posts] answers the POSTs. */
class FakeRegistry(
    private val answers: Map<String, String>,
    private val posts: (url: String, body: String) -> RegistryAnswer = { _, _ -> RegistryAnswer(404, "") },
) : RegistryClient {
    val asked: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())

    override suspend fun fetchGet(url: String, accept: String?): RegistryAnswer {
        asked += url
        return answers[url]?.let { RegistryAnswer(200, it) } ?: RegistryAnswer(404, "")
    }

    override suspend fun queryRegistry(url: String, body: String): RegistryAnswer {
        asked += url
        return posts(url, body)
    }
}
