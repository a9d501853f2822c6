/*
 * Route entry whose natural order ranks more specific routes first, then the cheaper ones.
 */
package de.zentarel.ticonnector.sysconfig;

import lombok.AllArgsConstructor;
import org.jetbrains.annotations.NotNull;

@AllArgsConstructor
public class RouteInfo implements Comparable<RouteInfo> {
  public final String target;
  public final String source;
  public final short maskLength;
  public final short metric;

  // Longer masks sort first; equal masks are ordered by ascending metric.
  public int compareTo(@NotNull RouteInfo ri) {
    // For example, masks 24 and 16 give 16 - 24 = -8, so the /24 route sorts ahead; with equal
    // masks, metrics 5 and 10 give -5.
    if (ri.maskLength != maskLength)
      return ri.maskLength - this.maskLength;
    else
      return this.metric - ri.metric;
  }

  @Override
  public @NotNull String toString() {
    // Prints target, source and metric tab-separated; the mask length is left out.
    return String.format("%s\t%s\t%s", target, source, metric);
  }
}
