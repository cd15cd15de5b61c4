package app.versions

import com.altatix.client.advisories.DependencyAdvisoriesRequest
import com.altatix.client.advisories.DependencyAdvisoriesResponse
import com.altatix.client.advisories.ProjectAdvisoriesResponse

interface DependencyAdvisoriesClient {
    /**
     * The advisories of the packages the manifest in [request] declares, as its lockfile pins them.
     */
    suspend fun fetchDependencyAdvisories(request: DependencyAdvisoriesRequest): DependencyAdvisoriesResponse

    /**
     * The advisories of the packages every lockfile of the project pins.
     */
    suspend fun fetchProjectAdvisories(): ProjectAdvisoriesResponse
}
