package com.jetbrains.cidr.execution.debugger

import com.intellij.execution.ExecutionException
import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.execution.process.OSProcessHandler
import com.intellij.execution.process.ProcessEvent
import com.intellij.execution.process.ProcessListener
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.Key
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.testFramework.DumbModeTestUtils
import com.intellij.xdebugger.XDebugSession
import com.intellij.xdebugger.XDebuggerManager
import com.intellij.xdebugger.breakpoints.XBreakpointType
import com.intellij.xdebugger.breakpoints.XLineBreakpoint
import com.intellij.xdebugger.frame.XValue
import com.intellij.xdebugger.frame.XValueNode
import com.intellij.xdebugger.frame.XValuePlace
import com.jetbrains.cidr.execution.TimeoutAssertionFailedError
import com.jetbrains.cidr.execution.debugger.breakpoints.CidrLineBreakpointType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import java.util.concurrent.BlockingQueue
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import javax.swing.Icon

/** Starts gdbserver and waits until it listens; its handler, destroyed with the parent, or null when it ends or does not get there in time. */
fun runGdbServer(commandLine: GeneralCommandLine, parent: Disposable): OSProcessHandler? {
  val handler = try {
    OSProcessHandler(commandLine)
  }
  catch (e: ExecutionException) {
    CidrDebuggerLog.LOG.warn("Cannot start gdbserver", e)
    return null
  }
  // Registered before anything can fail, so the process is destroyed with the parent even when
  // this returns null after a timeout.
  Disposer.register(parent) { handler.destroyProcess() }
  // The whole output so far is searched, not just the last chunk, so the marker is found even when
  // it arrives split across two events; StringBuffer because the text is appended on the handler's
  // reader thread and read here for the warning.
  val output = StringBuffer()
  val listening = CountDownLatch(1)
  handler.addProcessListener(object : ProcessListener {
    override fun onTextAvailable(event: ProcessEvent, outputType: Key<*>) {
      output.append(event.text)
      if (output.contains("Listening on port")) listening.countDown()
    }

    // An exit also releases the wait, so a gdbserver that dies early is noticed at once instead of
    // after the timeout.
    override fun processTerminated(event: ProcessEvent) = listening.countDown()
  })
  // Only after the listener is added, so no early output is lost.
  handler.startNotify()
  // A released latch alone is not enough: it is also released by termination, which the second
  // check tells apart.
  if (!listening.await(CidrDebuggingFixture.TIMEOUT.toLong(), TimeUnit.MILLISECONDS) || handler.isProcessTerminated) {
    CidrDebuggerLog.LOG.warn("gdbserver does not listen: $output")
    return null
  }
  return handler
}

/** Sets a line breakpoint at the line of the file, or removes the one there: the breakpoint set, or null when one was removed. */
fun toggleBreakpoint(project: Project, file: VirtualFile, line: Int): XLineBreakpoint<*>? {
  val manager = XDebuggerManager.getInstance(project).breakpointManager
  val existing = manager.findBreakpointAtLine(file, line)
  if (existing == null) {
    val type = XBreakpointType.EXTENSION_POINT_NAME.findExtension(CidrLineBreakpointType::class.java)
    return manager.addLineBreakpoint(type, file, line, type.createBreakpointProperties(file, line))
  }
  manager.removeBreakpoint(existing)
  return null
}

/** Disposes the child with the parent, on the event dispatch thread, as a view must be. */
fun disposeOnEdt(parent: Disposable, child: Disposable) {
  // invokeAndWait blocks the thread disposing the parent until the child is gone on the event
  // dispatch thread.
  Disposer.register(parent) { ApplicationManager.getApplication().invokeAndWait { Disposer.dispose(child) } }
}

/** Runs the block while the project is in dumb mode: its result. */
fun <T> runInDumbMode(project: Project, block: () -> T): T {
  val token = DumbModeTestUtils.startEternalDumbModeTask(project)
  try {
    return block()
  }
  finally {
    // In finally, so dumb mode ends even when the block throws; waiting for smart mode lets later
    // steps use the indexes.
    DumbModeTestUtils.endEternalDumbModeTaskAndWaitForSmartMode(project, token)
  }
}

/** The value text of the value, as the variables view shows it. */
fun XValue.computeValue(): String {
  val value = CompletableFuture<String>()
  computePresentation(object : XValueNode {
    override fun setPresentation(icon: Icon?, type: String?, text: String, hasChildren: Boolean) {
      // Only the first presentation counts; later calls to complete are ignored.
      value.complete(text)
    }
  }, XValuePlace.TREE)
  try {
    return value.get(CidrDebuggingFixture.EVAL_TIMEOUT.toLong(), TimeUnit.MILLISECONDS)
  }
  catch (e: TimeoutException) {
    throw TimeoutAssertionFailedError("Timeout (${CidrDebuggingFixture.EVAL_TIMEOUT} ms) while computing the value of $this")
  }
}

/** Runs the block in the scope and answers what it throws; fails when it ends without an error or does not end in time. */
@JvmName("runAndWaitForErrorIn")
fun CoroutineScope.runAndWaitForError(block: suspend CoroutineScope.() -> Unit): Throwable {
  // runCatching keeps the block's exception as the result, so the deferred does not fail and take
  // the scope with it.
  val run = async { runCatching { block() } }
  val timeout = CidrDebuggingFixture.TIMEOUT.toLong()
  // runBlocking blocks this thread for at most the timeout; a null here means the timeout passed.
  val result = runBlocking { withTimeoutOrNull(timeout) { run.await() } }
               ?: throw TimeoutAssertionFailedError("Timeout ($timeout ms) while waiting for an error")
  return result.exceptionOrNull() ?: throw AssertionError("Expected an error, but the block completed")
}

/**
 * The same, callable from Java as a plain function.
 */
fun runAndWaitForError(scope: CoroutineScope, block: suspend CoroutineScope.() -> Unit): Throwable = scope.runAndWaitForError(block)

/** Resumes the paused session and waits until it says it runs. */
fun resumeAndWaitForRun(session: XDebugSession, state: BlockingQueue<CidrDebuggingFixture.DebuggerState>) {
  session.resume()
  CidrDebuggingFixture.waitForEvent(state, CidrDebuggingFixture.DebuggerState.RESUMED)
}

/** Waits until the target of the debug process has started. */
fun waitForSessionToRun(debugProcess: CidrDebugProcess) {
  // Polls until the handler has a process.
  waitForNotNull { debugProcess.processHandler.process }
}

/** The function of the frame the paused session is at. */
fun getTopFrameFunctionName(session: XDebugSession): String =
  (session.currentStackFrame as? CidrStackFrame ?: throw AssertionError("Session $session has no current frame")).frame.function

/** Asks the computation until it answers a value, then answers it; fails when none comes in time. */
fun <T : Any> waitForNotNull(computation: () -> T?): T {
  val deadline = System.currentTimeMillis() + CidrDebuggingFixture.TIMEOUT
  while (System.currentTimeMillis() < deadline) {
    // The first non-null value ends the loop; a null keeps it polling every 10 ms.
    computation()?.let { return it }
    Thread.sleep(10)
  }
  throw TimeoutAssertionFailedError("Timeout (${CidrDebuggingFixture.TIMEOUT} ms) while waiting for a value")
}
