/*
 * Averages frame time over all start/stop pairs; for example, 2 frames taking 0.04 s in total give
 * 50, and 0 before any stop.
 */
package melvotra.scene3d;

public class FPSTimer {

  private long d_frameStart;
  private long d_frames = 0;
  private long d_nanos = 0;

  public synchronized void start() {
    d_frameStart = System.nanoTime();
  }

  public synchronized void stop() {
    d_nanos += System.nanoTime() - d_frameStart;
    d_frames++;
  }

  public synchronized double getFPS() {
    return (d_frames == 0) ? (0) : (d_frames * 1e9 / d_nanos);
  }

}
