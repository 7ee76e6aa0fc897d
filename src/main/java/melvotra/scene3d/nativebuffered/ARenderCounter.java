/*
 * Defers renders during pauses. Nested pauseRender calls raise a count, and render requests made
 * while it is above zero set one owed flag. The resume that brings the count back to zero does a
 * single full-viewport render if one was owed or forced.
 */
package melvotra.scene3d.nativebuffered;

abstract class ARenderCounter {

  private int d_pauseCount = 0;
  private boolean d_renderOwed = false;

  protected abstract void forceRender(Viewport vp);

  protected abstract Viewport getFullVP();

  public synchronized void pauseRender() {
    d_pauseCount++;
  }

  public synchronized void render() {
    render(getFullVP());
  }

  public synchronized void render(Viewport vp) {
    if (d_pauseCount > 0) {
      d_renderOwed = true;
    } else {
      forceRender(vp);
    }
  }

  public synchronized void resumeRender() {
    resumeRender(false);
  }

  public synchronized void resumeRender(boolean force) {
    // Resumes with no pause outstanding leave the count at zero.
    if (d_pauseCount > 0) {
      d_pauseCount--;
    }
    if (d_pauseCount == 0 && (d_renderOwed || force)) {
      d_renderOwed = false;
      // Renders the full viewport even if the owed request was for a smaller one.
      render();
    }
  }

}
