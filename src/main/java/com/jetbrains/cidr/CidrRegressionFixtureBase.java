package com.jetbrains.cidr;

import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.util.ThrowableRunnable;

import java.io.File;
import java.io.IOException;

import org.jetbrains.annotations.NotNull;

/**
 * Measures the steps of regression runs as curves on charts. Each value is printed to standard output as a CI statistic
 * message keyed by its curve; the results of a run are published into a folder, under a name made from the curve.
 */
public abstract class CidrRegressionFixtureBase {
  @NotNull
  public static CurveOnChart curveOnChart(@NotNull String chart, @NotNull String curve) {
    return new CurveOnChart(chart, curve);
  }

  /** The folder that {@link #publish} copies results into. */
  @NotNull
  protected abstract File getDefaultPublishFolder();

  /**
   * Runs the runnable once and reports its time in milliseconds on the curve. With forceFullGCAndMeasureMemoryUsage the
   * garbage of earlier steps is collected first, and the memory in use afterwards is reported, in bytes, on the curve's
   * "Memory" twin.
   */
  public double testPerformance(boolean forceFullGCAndMeasureMemoryUsage,
                                @NotNull CurveOnChart curveOnChart,
                                @NotNull ThrowableRunnable<? extends Exception> runnable) throws Exception {
    // System.gc is only a request, made before the clock starts so that the collection is not
    // timed.
    if (forceFullGCAndMeasureMemoryUsage) System.gc();
    long start = System.nanoTime();
    runnable.run();
    // Nanoseconds to milliseconds: 2_500_000 ns gives 2.5; the message carries it rounded to 3,
    // the caller gets 2.5.
    double time = (System.nanoTime() - start) / 1_000_000.0;
    logTeamcityMessages(Pair.create(curveOnChart.toString(), Math.round(time)));
    if (forceFullGCAndMeasureMemoryUsage) {
      Runtime runtime = Runtime.getRuntime();
      // Heap in use after the step, garbage the step made included, as nothing is collected again
      // first.
      logTeamcityMessages(Pair.create(curveOnChart + " Memory", runtime.totalMemory() - runtime.freeMemory()));
    }
    return time;
  }

  /** Prints a CI statistic message for each pair of key and value. */
  @SafeVarargs
  public final void logTeamcityMessages(@NotNull Pair<String, ?>... statistics) {
    for (Pair<String, ?> each : statistics) {
      // Key and value are escaped, so a quote or bracket in them cannot end the message early.
      System.out.println("##teamcity[buildStatisticValue key='" + escape(each.first) + "' value='" + escape(String.valueOf(each.second)) + "']");
    }
  }

  private static String escape(String value) {
    // The bar is doubled first, else the bars added for the other characters would be doubled too:
    // it's [x] becomes it|'s |[x|].
    return value.replace("|", "||").replace("'", "|'").replace("[", "|[").replace("]", "|]")
      .replace("\n", "|n").replace("\r", "|r");
  }

  /** Copies the folder into the default publish folder under the name, in place of what an earlier run put there. */
  public void publish(@NotNull File dir, @NotNull String name) throws IOException {
    File target = new File(getDefaultPublishFolder(), name);
    // Deleted first, so files of an earlier run that this one no longer makes do not stay.
    FileUtil.delete(target);
    FileUtil.copyDir(dir, target);
  }

  /** A file name for the results of the curve. */
  @NotNull
  public String generateResultName(@NotNull CurveOnChart curveOnChart) {
    // Each run of other characters becomes one underscore: chart "Open project" and curve "Time
    // (ms)" give Open_project-Time_ms_.
    return (curveOnChart.chart + "-" + curveOnChart.curve).replaceAll("[^\\w.-]+", "_");
  }
}
