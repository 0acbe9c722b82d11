/*
 * Abstract debugger test base that stops at a breakpoint at the start of main. It then asks the
 * disassembly data provider to load memory that cannot be read, and checks that this fails with a
 * data-load exception and records no driver command errors.
 */
package com.jetbrains.cidr.execution.debugger

import com.intellij.testFramework.UsefulTestCase
import com.jetbrains.cidr.CidrProjectFixture
import com.jetbrains.cidr.execution.CidrExecutionFixture
import com.jetbrains.cidr.execution.debugger.memory.Address
import com.jetbrains.cidr.execution.debugger.memory.AddressRange
import com.jetbrains.cidr.execution.debugger.memory.CidrMemoryData
import org.junit.Test

abstract class CidrDebuggingDisasmTest<
  PROJECT_FIXTURE: CidrProjectFixture<*>,
  EXECUTION_FIXTURE: CidrExecutionFixture<PROJECT_FIXTURE>,
  DEBUGGING_FIXTURE: CidrDebuggingFixture<EXECUTION_FIXTURE>
  >: CidrDebuggingWithDebugProjectTestCase<PROJECT_FIXTURE, EXECUTION_FIXTURE, DEBUGGING_FIXTURE> {
  constructor(
    backend: DebuggerDriverKind,
    targetName: String,
    fixtureProjectFileRelativePath: String
  )
    : super(backend, targetName, fixtureProjectFileRelativePath)

  override fun setUp() {
    super.setUp()
    // Resolve must be finished before the test places breakpoints through the project markup.
    waitForResolve()
  }

  @Test
  fun testReadInaccessibleRegion() {
    val file = myProjectMarkup.FILE_MAIN
    toggleBreakpoint(project, file, myProjectMarkup.LINE_MAIN_BEGINNING)

    startDebugSessionAndWaitForPause()
    val driverScope = debugProcess.coroutineScope
    // The load runs on the debug process's coroutine scope, and the error it raises is returned to
    // the test for checking.
    val error = runAndWaitForError(driverScope) {
      val address = Address.MIN_VALUE
      // The range starts at Address.MIN_VALUE and goes up to 127; the test expects it to be
      // unreadable.
      val range = AddressRange(Address.MIN_VALUE, Address.fromUnsignedLong(127))
      debugProcess.memory.disasmDoc.dataProvider.loadData(address, range)
    }
    UsefulTestCase.assertInstanceOf(error, CidrMemoryData.DataLoadException::class.java)
    // The failure must surface only as the exception, not as a recorded command error.
    assertEmpty(debugProcess.commandErrors)
  }
}
