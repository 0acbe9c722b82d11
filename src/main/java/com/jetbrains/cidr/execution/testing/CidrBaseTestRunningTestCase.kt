/*
 * Test runs get a CLion test data fixture and run off the dispatch thread, and a static helper
 * checks test-location navigation caching. The helper bumps the test info version and expects the
 * first navigation to resolve a location exactly once. It then repeats navigation until one pass
 * happens with a stable modification count, and expects that pass to resolve nothing new.
 */
package com.jetbrains.cidr.execution.testing

import com.jetbrains.cidr.CidrCodeInsightFixture
import com.jetbrains.cidr.CidrProjectFixture
import com.jetbrains.cidr.CidrTestDataFixture
import com.jetbrains.cidr.execution.CidrExecutionFixture
import com.jetbrains.cidr.execution.CidrTestFixtureDelegate
import com.jetbrains.cidr.execution.debugger.CidrDebuggingFixture
import junit.framework.TestCase

abstract class CidrBaseTestRunningTestCase<PROJECT_FIXTURE : CidrProjectFixture<*>, EXECUTION_FIXTURE : CidrExecutionFixture<PROJECT_FIXTURE>, DEBUGGING_FIXTURE : CidrDebuggingFixture<EXECUTION_FIXTURE>, CODE_INSIGHT_FIXTURE : CidrCodeInsightFixture, DELEGATE : CidrTestFixtureDelegate<PROJECT_FIXTURE, EXECUTION_FIXTURE, DEBUGGING_FIXTURE, CODE_INSIGHT_FIXTURE>>
constructor(delegate: DELEGATE) : CidrBaseTestCase<PROJECT_FIXTURE, EXECUTION_FIXTURE, DEBUGGING_FIXTURE, CODE_INSIGHT_FIXTURE, DELEGATE>(delegate) {

    /**
     * Returning false makes the base test case run each test outside the dispatch thread.
     */
    protected override fun runInDispatchThread(): Boolean {
        return false
    }

    override fun createTestDataFixture(): CidrTestDataFixture =
        myDelegate.createTestDataFixture(CidrTestDataFixture.getCLionTestData())

    companion object {
        // Returns true only when updater.modificationCount is equal before and after the action,
        // so any test list change during the action yields false.
        private fun noVFSUpdate(updater: CidrTestListUpdater,
                                action: () -> Unit): Boolean {
            val modBefore = updater.modificationCount
            action()
            return modBefore == updater.modificationCount
        }

        @JvmStatic
        protected fun assertNavigationCacheBehavior(updater: CidrTestListUpdater, navigateAndAssert: Runnable) {
            updater.incTestInfoVersion()
            // Expected count is relative, e.g. 4 before the navigation must become 5 after it.
            var resolveCountBefore = updater.locationResolveCount
            navigateAndAssert.run()
            TestCase.assertEquals("First navigation should trigger one location resolve",
                                  resolveCountBefore + 1, updater.locationResolveCount)

            // repeat until a navigation happens without a concurrent modification of the test list
            do {
                // Re-read on every try, so resolves from a discarded pass that saw a modification
                // don't affect the final equality check.
                resolveCountBefore = updater.locationResolveCount
            } while (!noVFSUpdate(updater) { navigateAndAssert.run() })
            TestCase.assertEquals("Second navigation should hit the location cache when the modification tracker is stable",
                                  resolveCountBefore, updater.locationResolveCount)
        }
    }
}
