package app.versions;

import com.altatix.client.advisories.DependencyAdvisoriesRequest;
import com.altatix.client.advisories.DependencyAdvisoriesResponse;
import com.altatix.client.advisories.ProjectAdvisoriesResponse;

import kotlin.coroutines.Continuation;

public interface DependencyAdvisoriesClient {
   /**
    * Suspending call: the result is returned directly or delivered through the continuation.
    */
   Object fetchDependencyAdvisories(DependencyAdvisoriesRequest request, Continuation<? super DependencyAdvisoriesResponse> continuation);

   /**
    * Takes no input beyond the continuation.
    */
   Object fetchProjectAdvisories(Continuation<? super ProjectAdvisoriesResponse> continuation);
}
