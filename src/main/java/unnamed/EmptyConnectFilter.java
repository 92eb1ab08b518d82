/*
 * Counts requests that matches() selects and refuses a CONNECT among them whose content length is
 * zero, passing every other request; flush() logs the two counts and clears them.
 */
package unnamed;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Empty Connect Filter.
 */
public class EmptyConnectFilter implements ProxyRequestFilter {
  
  
  private static final String FILTER_NAME = "HitByEmptyConnect";
  
  /**
   * Atomic counters, incremented in accept() and zeroed by logAndReset() after each report.
   */
  private final AtomicInteger emptyConnects = new AtomicInteger(0);
  private final AtomicInteger totalRequests = new AtomicInteger(0);

  public EmptyConnectFilter() {
    
  }

  public boolean matches(ProxyRequest req) {
    // Always returns false, so accept() lets every request through.
    return false;
  }

  @Override
  public boolean accept(ProxyRequest req) {
    if (matches(req)) {
      totalRequests.incrementAndGet();
      
      // The constant comes first, so a null method counts as non-CONNECT instead of throwing.
      if("CONNECT".equalsIgnoreCase(req.getRequestInfo().getMethod())){
        long size = req.getRequestInfo().getContentLength();
        
        if(size == 0) {
          emptyConnects.incrementAndGet();
          return false;
        }
        return true;
      }else {
        
        return true;
      }

    }
    return true;
  }

   @Override
  public void flush() {
    logAndReset();

  }

  @Override
  public void logAndReset() {
    if (AppLogger.getInstance().isInfoEnabled()) {
      StringBuilder sb = new StringBuilder();
      sb.append(String.format("%d empty connects from %d requests", emptyConnects.get(), totalRequests.get()));
      AppLogger.getInstance().info(FILTER_NAME, "flush", sb.toString());
    }

    // Counters are cleared even when info logging is off, so each report covers only the span
    // since the last reset.
    emptyConnects.set(0);
    totalRequests.set(0);
  }


}
