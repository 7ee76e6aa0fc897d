/*
 * Immutable rectangle with origin x, y and size w, h, handed to renders.
 */
package melvotra.scene3d.nativebuffered;

public class Viewport {

  public Viewport(int x, int y, int w, int h) {
    this.x = x;
    this.y = y;
    this.w = w;
    this.h = h;
  }

  public final int x, y, w, h;

}
