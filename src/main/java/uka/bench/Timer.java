package uka.bench;

/**
 * Times a loop in rounds, each twice as long as the last, until one lasts the minimum time.
 */
public class Timer
{
  /**
   * Set once from the constructor; 5 ms gives 5000000 ns.
   */
  long minNanos;
  long len;
  long cnt;
  long start;
  long time;

  public Timer(long minMillis)
  { minNanos = minMillis * 1000000; }

  /** Begins a measurement for messages of len bytes. */
  public void reset(long len)
  {
    this.len = len;
    cnt = 0;
    time = 0;
  }

  /** True until a round has lasted the minimum time. */
  public boolean again()
  { return time < minNanos; }

  /** Starts the clock and returns how many iterations the round is to run. */
  public long start()
  {
    // Rounds run 1, 2, 4, 8, … iterations, so only the round that reaches minNanos is timed by
    // eval.
    cnt = cnt == 0 ? 1 : 2 * cnt;
    start = System.nanoTime();
    return cnt;
  }

  public void stop()
  { time = System.nanoTime() - start; }

  /** Prints the label, the time of one iteration and the MB/s of len bytes an iteration. */
  public void eval(String label)
  {
    // Nanoseconds per iteration become microseconds, and bytes per microsecond equal MB/s: 4096
    // bytes in 2.00 us prints 2048.00 MB/s.
    double us = time / 1000.0 / cnt;
    System.out.println(label+": "+String.format("%.2f", us)+" us, "+String.format("%.2f", len / us)+" MB/s");
  }
}
