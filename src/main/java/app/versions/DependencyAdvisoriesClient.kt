package app.versions

import com.altatix.client.advisories.DependencyAdvisoriesRequest
import com.altatix.client.advisories.DependencyAdvisoriesResponse
import com.altatix.client.advisories.ProjectAdvisoriesResponse

interface DependencyAdvisoriesClient {
    /**
     * Suspending call: the result is returned directly or delivered through the continuation.
     */
    suspend fun fetchDependencyAdvisories(request: DependencyAdvisoriesRequest): DependencyAdvisoriesResponse

    /**
     * Takes no input beyond the continuation.
     */
    suspend fun fetchProjectAdvisories(): ProjectAdvisoriesResponse
}
