package com.jetbrains.cidr;

import org.jetbrains.annotations.NotNull;

/** A curve on a chart of measurements; its values are reported to CI under {@link #toString()}. */
public final class CurveOnChart {
  @NotNull public final String chart;
  @NotNull public final String curve;

  public CurveOnChart(@NotNull String chart, @NotNull String curve) {
    this.chart = chart;
    this.curve = curve;
  }

  @Override
  public String toString() {
    // For chart "Memory" and curve "Heap" this gives "Memory: Heap".
    return chart + ": " + curve;
  }
}
