/*
 * Configures how C/C++ symbol tables are built, loaded and saved for a test project fixture, and
 * waits for that building to finish. The symbol kind is either set explicitly or taken as the
 * highest kind asked for by the fixture's dependent fixtures, and it is cached once known.
 * setShouldBuildTablesInTests hands that kind and the load/save flags to FileSymbolTablesCache,
 * while preSetUp and preTearDown clear the setting. beforeInitializing stores the kind in a
 * companion field that every instance shares. shouldReinitialize then compares against that stored
 * kind, so asking for a higher kind than the last run forces reinitialization.
 */
package com.jetbrains.cidr

import com.intellij.openapi.application.runWriteAction
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiFile
import com.intellij.testFramework.IndexingTestUtil
import com.jetbrains.cidr.lang.modulemap.AllowedModules
import com.jetbrains.cidr.lang.search.scopes.OCSearchScope
import com.jetbrains.cidr.lang.symbols.symtable.FileSymbolTablesCache
import com.jetbrains.cidr.lang.symbols.symtable.building.OCBuildingActivityExecutionService
import com.jetbrains.cidr.lang.symbols.symtable.building.OCBuildingActivityProgressIndicator
import com.jetbrains.cidr.lang.symbols.symtable.building.OCSymbolTablesBuildingActivity
import com.jetbrains.cidr.lang.workspace.OCGeneratedSourcesFilter
import java.util.concurrent.TimeUnit

class OCSymbolsProjectFixtureCustomizer(private val fixture: CidrProjectFixture<*>) : CidrProjectFixtureCustomizer {

    /**
     * Both flags default to true and change only through setupSerialization;
     * setShouldBuildTablesInTests reads them when it builds SymbolsProperties.
     */
    private var isLoadSymbols = true
    private var isSaveSymbols = true
    /**
     * Null means the kind has not been computed yet; the getter below fills it in lazily, and
     * setBuildSymbolTables overwrites it directly.
     */
    private var _buildSymbolTables: FileSymbolTablesCache.SymbolsProperties.SymbolsKind? = null

    private val buildSymbolTables: FileSymbolTablesCache.SymbolsProperties.SymbolsKind
        get() {
            // Once the field is non-null it is returned without scanning again, so an explicit
            // setBuildSymbolTables value takes precedence over whatever the dependent fixtures ask
            // for.
            if (_buildSymbolTables == null) {
                var result = FileSymbolTablesCache.SymbolsProperties.SymbolsKind.NO_SYMBOLS
                // Keeps the maximum by enum declaration order and skips entries that are not
                // CidrProjectDependentFixture. With no such entries the result stays NO_SYMBOLS.
                // If one fixture asks for NO_SYMBOLS and another asks for a kind declared later,
                // the later kind wins.
                for (each in fixture.dependentFixture) when (each) {
                    is CidrProjectDependentFixture -> {
                        val kind = each.shouldBuildSymbolTables()
                        if (result < kind) result = kind
                    }
                }
                _buildSymbolTables = result
            }
            return _buildSymbolTables!!
        }

    fun setBuildSymbolTables(buildSymbolTables: FileSymbolTablesCache.SymbolsProperties.SymbolsKind) {
        _buildSymbolTables = buildSymbolTables
    }

    fun setupSerialization(loadSymbols: Boolean, saveSymbols: Boolean) {
        isLoadSymbols = loadSymbols
        isSaveSymbols = saveSymbols
    }

    override fun preSetUp() {
        FileSymbolTablesCache.setShouldBuildTablesInTests(null)
    }

    override fun preTearDown() {
        FileSymbolTablesCache.setShouldBuildTablesInTests(null)
    }

    override fun waitForSymbols(project: Project) {
        // When table building is off, this returns at once and also skips the index wait below.
        if (!FileSymbolTablesCache.shouldBuildTables()) return
        val symbolTablesBuildingActivity = OCSymbolTablesBuildingActivity.getInstance(project)
        // Waits until the building activity no longer reports isBuilding, with a ten-minute limit.
        // The second lambda builds the failure text from the CPU count, the building-pool thread
        // count and the path of a published thread dump.
        waitForEvent(
            { !symbolTablesBuildingActivity.isBuilding },
            {
                val cpuCount = Runtime.getRuntime().availableProcessors()
                val symbolBuildingThreadCount = OCBuildingActivityExecutionService.getInstance().threadCount
                val threadDumpPath = CidrTestUtils.publishThreadDump("waitForSymbols-timeout")
                buildString {
                    append("Aborting. waiting shouldn't take so much time.").append('\n')
                    append("cpuCount: $cpuCount").append('\n')
                    append("Thread count in building pool: $symbolBuildingThreadCount").append('\n')
                    append("Thread dump: $threadDumpPath")
                }
            },
            TimeUnit.MINUTES.toMillis(10)
        )

        // Indexes are awaited only after symbol building has stopped.
        IndexingTestUtil.waitUntilIndexesAreReady(project)
    }

    override fun assertScopeExt(message: StringBuilder, mask: Int, files: List<VirtualFile>) {
        // The generated-sources scope is built on top of the project sources scope.
        val sourcesScope = OCSearchScope.getProjectSourcesScope(project)
        val generatedSourcesScope = OCGeneratedSourcesFilter.GeneratedSourcesScope(project, sourcesScope)
        // mask bit 0x4: content sources, bit 0x10: content generated sources
        message.append(CidrProjectFixture.assertScope(sourcesScope, "content sources", mask and 4 != 0, files))
        // For example, mask 0x14 passes true for both checks, while mask 0x4 passes true only for
        // content sources.
        message.append(CidrProjectFixture.assertScope(generatedSourcesScope, "content generated sources", mask and 0x10 != 0, files))
    }

    /**
     * Methods that take a project parameter use that parameter, which shadows this property.
     */
    private val project: Project get() = fixture.project

    override fun setShouldBuildTablesInTests() {
        FileSymbolTablesCache.setShouldBuildTablesInTests(
            FileSymbolTablesCache.SymbolsProperties(buildSymbolTables, isLoadSymbols, isSaveSymbols)
        )
    }

    override fun rebuildSymbolsIfNeeded(project: Project) {
        if (AllowedModules.isRebuildRequired()) {
            OCSymbolTablesBuildingActivity.getInstance(project).rebuildSymbols()
            IndexingTestUtil.waitUntilIndexesAreReady(project)
        }
    }

    override fun resetSymbols(project: Project, psiFile: PsiFile, hasMacro: Boolean) {
        runWriteAction {
            // The change notification must run inside a write action. ensurePendingFilesProcessed
            // runs afterwards, outside it, so the work queued by the notification is done before
            // this method returns.
            FileSymbolTablesCache.getInstance(project).handleOutOfCodeBlockChange(psiFile, true)
        }
        FileSymbolTablesCache.getInstance(project).ensurePendingFilesProcessed()
    }

    override fun logStats(logger: Logger) {
        OCBuildingActivityProgressIndicator.logStats(logger)
    }

    /**
     * Appended to a fixture description, so it begins with a comma, as in ", NO_SYMBOLS".
     */
    override fun getDescription(): String = ", $buildSymbolTables"

    override fun beforeInitializing() {
        prevBuildSymbolTables = buildSymbolTables
    }

    override fun shouldReinitialize(): Boolean {
        // Requires beforeInitializing to have run first, because the stored kind starts out null.
        // Only a strictly higher kind triggers reinitialization, so an equal or lower kind reuses
        // the existing state.
        return prevBuildSymbolTables!! < buildSymbolTables
    }

    companion object {
        /**
         * Kept in the companion so the kind recorded by one fixture instance is visible to the
         * next one.
         */
        @Volatile
        private var prevBuildSymbolTables: FileSymbolTablesCache.SymbolsProperties.SymbolsKind? = null
    }
}
