/*
 * Abstract memory-view tests that any debugger backend and fixture set can reuse, run against a
 * debug project. Each test sets a breakpoint from the project markup, starts a session that stops
 * there, then calls the hexdump data provider of the debug process. The two failure tests run the
 * call in the process's coroutine scope and expect a DataLoadException, while the debugger's own
 * command-error list stays empty. The success test reads `start` and `size` from the paused frame
 * and checks that the loaded blocks cover that whole range.
 */
package com.jetbrains.cidr.execution.debugger

import com.intellij.openapi.progress.runBlockingCancellable
import com.intellij.testFramework.assertInstanceOf
import com.jetbrains.cidr.CidrProjectFixture
import com.jetbrains.cidr.execution.CidrExecutionFixture
import com.jetbrains.cidr.execution.debugger.memory.Address
import com.jetbrains.cidr.execution.debugger.memory.AddressRange
import com.jetbrains.cidr.execution.debugger.memory.CidrMemoryData
import org.junit.Test

abstract class CidrDebuggingHexdumpTest<
  PROJECT_FIXTURE : CidrProjectFixture<*>,
  EXECUTION_FIXTURE : CidrExecutionFixture<PROJECT_FIXTURE>,
  DEBUGGING_FIXTURE : CidrDebuggingFixture<EXECUTION_FIXTURE>
  >(
  backend: DebuggerDriverKind,
  targetName: String,
  fixtureProjectFileRelativePath: String,
) : CidrDebuggingWithDebugProjectTestCase<PROJECT_FIXTURE, EXECUTION_FIXTURE, DEBUGGING_FIXTURE>(
  backend,
  targetName,
  fixtureProjectFileRelativePath
) {
  override fun setUp() {
    super.setUp()
    // Called after super.setUp so the fixtures exist before the tests place breakpoints in the
    // project files.
    waitForResolve()
  }

  @Test
  fun testReadInaccessibleRegion() {
    val file = myProjectMarkup.FILE_MAIN
    toggleBreakpoint(project, file, myProjectMarkup.LINE_MAIN_BEGINNING)
    startDebugSessionAndWaitForPause()

    val error = debugProcess.coroutineScope.runAndWaitForError {
      // Requests the range from Address.MIN_VALUE through 127, low addresses the test expects to
      // be unreadable.
      debugProcess.memory.hexdumpDoc.dataProvider.loadData(Address.MIN_VALUE, AddressRange(Address.MIN_VALUE, Address.fromUnsignedLong(127)))
    }
    assertInstanceOf<CidrMemoryData.DataLoadException>(error)
    // The failure must arrive only as the thrown exception, not also as a recorded debugger
    // command error.
    assertEmpty(debugProcess.commandErrors)
  }

  @Test
  fun testWriteInaccessibleRegion() {
    val file = myProjectMarkup.FILE_MAIN
    toggleBreakpoint(project, file, myProjectMarkup.LINE_MAIN_BEGINNING)
    startDebugSessionAndWaitForPause()

    val error = debugProcess.coroutineScope.runAndWaitForError {
      // Even a one-byte write failure is expected to surface as the same DataLoadException type.
      debugProcess.memory.hexdumpDoc.dataProvider.storeData(Address.fromUnsignedLong(0), byteArrayOf(1))
    }
    assertInstanceOf<CidrMemoryData.DataLoadException>(error)
    assertEmpty(debugProcess.commandErrors)
  }

  @Test
  fun testLoadAccessibleMemory() {
    val file = myProjectMarkup.FILE_MAIN

    toggleBreakpoint(project, file, myProjectMarkup.LINE_TEST_MEMORY)
    startDebugSessionAndWaitForPause("test_memory")

    val startAddressEvaluateResult = myDebuggingFixture.evaluate("start").first
    val startAddressCalculatedValue = startAddressEvaluateResult.computeValue()
    val sizeEvaluateResult = myDebuggingFixture.evaluate("size").first
    val sizeCalculatedValue = sizeEvaluateResult.computeValue()

    val startAddress = Address.fromUnsignedLong(startAddressCalculatedValue.toLong())
    val size = sizeCalculatedValue.toLong()
    // The range end is inclusive, hence the minus one: start 0x1000 with size 16 gives
    // 0x1000..0x100F.
    val addressRangeOfMemory = AddressRange(startAddress, startAddress.plus(size) - 1)

    val receivedBlocks = runBlockingCancellable { debugProcess.memory.hexdumpDoc.dataProvider.loadData(startAddress, addressRangeOfMemory) }

    // The provider may split the range into several blocks, so only their summed sizes are
    // compared.
    val receivedBlocksSize = receivedBlocks.fold(0L) { acc, block -> acc + block.range.size }
    assertEquals(addressRangeOfMemory.size, receivedBlocksSize)
  }
}
