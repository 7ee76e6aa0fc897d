/*
 * A render surface driven through native calls on this object's key. forceRender sends the
 * viewport and flushes at once, getZValue reads one float reply, and repaint goes through render()
 * instead.
 */
package melvotra.scene3d.nativebuffered;

import melvotra.io.nativexfer.Native;

public class RenderWindow extends ARenderSurface implements IConcreteRenderSurface {

  private IRenderSurface d_sharingSurface;

  public RenderWindow(IRenderSurface sharingSurface) {
    d_sharingSurface = sharingSurface;
  }

  private enum Methods {
    render, getZValue
  }

  public IRenderSurface getSharingSurface() {
    return d_sharingSurface;
  }

  public void setSharingSurface(IRenderSurface sharing) {
    d_sharingSurface = sharing;
  }

  @Override
  protected void forceRender(Viewport vp) {
    // The flush runs the render now rather than leaving it queued in the batch; the viewport goes
    // as four ints.
    Native.manager.execMethod(RenderWindow.class, this, Methods.render, vp.x, vp.y, vp.w, vp.h);
    Native.manager.flush();
  }

  @Override
  public float getZValue(int x, int y) {
    // execGet holds the buffer across write, flush and read, so the float read belongs to this
    // call.
    return Native.manager.execGet(RenderWindow.class, this, Methods.getZValue, Float.class, x, y);
  }

  @Override
  public void repaint() {
    render();
  }

}
