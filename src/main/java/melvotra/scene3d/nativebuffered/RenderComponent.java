/*
 * Hosts a natively rendered surface inside an AWT Canvas and forwards sizing, panel, property and
 * query calls to a RenderWindow helper. Render requests pass through an ARenderCounter to
 * forceRender, which runs one shared Painter on the event thread. The painter creates native
 * resources on first use, locks the native surface, calls the pluggable renderer and unlocks.
 * removeNotify frees those resources and resets the flags, so the next paint after re-adding
 * creates them again.
 */
package melvotra.scene3d.nativebuffered;

import java.awt.Canvas;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import melvotra.io.nativexfer.Native;
import melvotra.util.IPropertySet;

public class RenderComponent extends Canvas implements IConcreteRenderSurface {

  /**
   * d_nativeSurfaceCreated records that creation was attempted, and d_resourcesValid that it
   * succeeded. d_canRender is false before addNotify, after removeNotify and while a paint is
   * running.
   */
  private boolean d_nativeSurfaceCreated = false;
  private boolean d_canRender = false;
  private boolean d_resourcesValid = false;
  private BiConsumer<RenderWindow, Viewport> d_renderer;
  private final RenderWindow d_helperSurface;
  private final Painter d_painter;

  private final List<Consumer<RenderComponent>> d_resourceInitListeners;

  private native void lock(int key);

  private native void unlock(int key);

  private native boolean initResources(int key, int sharing);

  private native void freeResources(int key);

  /**
   * The native lock, unlock, free and init calls all go through Native.invokeAndWait, so the
   * caller blocks until each finishes. A missing sharing surface is sent as key 0.
   */
  private void lock() {
    Native.invokeAndWait(new Runnable() {
      @Override
      public void run() {
        lock(getKey());
      }
    });

  }

  private void unlock() {
    Native.invokeAndWait(new Runnable() {
      @Override
      public void run() {
        unlock(getKey());
      }
    });
  }

  private void freeResources() {
    Native.invokeAndWait(new Runnable() {
      @Override
      public void run() {
        freeResources(getKey());
      }
    });
  }

  private boolean initResources(IRenderSurface sharing) {
    return Native.invokeAndWait(new Callable<Boolean>() {
      @Override
      public Boolean call() {
        int sharingKey = (sharing != null) ? (sharing.getKey()) : (0);
        return initResources(getKey(), sharingKey);
      }
    });
  }

  public RenderComponent() {
    this(null);
  }

  public RenderComponent(IRenderSurface sharingContext) {
    d_helperSurface = new RenderWindow(sharingContext);
    // The method reference calls render(Viewport) on the helper window with the viewport given to
    // the renderer.
    d_renderer = ARenderSurface::render;
    d_painter = new Painter();
    setMinimumSize(new Dimension(0, 0));
    
    d_resourceInitListeners = new ArrayList<>();
  }
  
  /**
   * Listeners added after a successful init run at once. Earlier ones wait for initResources.
   */
  public void addResourceInitListener(Consumer<RenderComponent> listener) {
    if (d_resourcesValid) {
      listener.accept(this);
    } else {
      d_resourceInitListeners.add(listener);
    }
  }

  public void setRenderer(BiConsumer<RenderWindow, Viewport> renderer) {
    d_renderer = renderer;
  }

  public void setToDefaultRenderer() {
    d_renderer = ARenderSurface::render;
  }

  public RenderWindow getRenderSurface() {
    return d_helperSurface;
  }

  public boolean isInitialized() {
    return d_nativeSurfaceCreated;
  }

  public void setSharingSurface(IRenderSurface sharing) {
    // Sharing must be set before the native surface is created.
    assert !d_nativeSurfaceCreated;
    d_helperSurface.setSharingSurface(sharing);
  }

  @Override
  public Cursor getCursor() {
    Container parent = getParent();
    if (parent != null) {
      Cursor cursor = parent.getCursor();
      if (cursor.equals(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR))) {
        return cursor;
      }
    }
    return super.getCursor();
  }

  public boolean initResources() {
    if (!d_nativeSurfaceCreated) {
      IRenderSurface sharing = d_helperSurface.getSharingSurface();
      // If the surface to share with is a RenderComponent not yet created, the link is reversed.
      // That component is told to share with this one, and this one is created without sharing.
      if (sharing instanceof RenderComponent) {
        RenderComponent comp = (RenderComponent) sharing;
        if (!comp.isInitialized()) {
          comp.setSharingSurface(this);
          sharing = null;
        }
      }
      d_resourcesValid = initResources(sharing);
      // Marked created even when init fails, so a failed init is not retried until removeNotify
      // clears the flag. Listeners run only on success and are cleared, so each runs once.
      d_nativeSurfaceCreated = true;
      if (d_resourcesValid) {
        for (Consumer<RenderComponent> lisn : d_resourceInitListeners) {
          lisn.accept(this);
        }
        d_resourceInitListeners.clear();
      }
    }
    return d_resourcesValid;
  }

  @Override
  public float getZValue(final int x, final int y) {
    return d_helperSurface.getZValue(x, y);
  }

  @Override
  public void setSize(int width, int height) {
    // setSize and setBounds both keep the helper window's size equal to the canvas size.
    super.setSize(width, height);
    d_helperSurface.setSize(width, height);
  }

  @Override
  public void setBounds(int x, int y, int width, int height) {
    super.setBounds(x, y, width, height);
    d_helperSurface.setSize(width, height);
  }

  @Override
  public void setRootPanel(RenderPanel panel) {
    d_helperSurface.setRootPanel(panel);
  }

  @Override
  public RenderPanel getRootPanel() {
    return d_helperSurface.getRootPanel();
  }

  @Override
  public void updateLayout() {
    d_helperSurface.updateLayout();
  }

  @Override
  public <T> void setProp(IPropertySet.Prop<T> prop, T value) {
    d_helperSurface.setProp(prop, value);
  }

  @Override
  public void addNotify() {
    super.addNotify();
    d_canRender = true;
    setVisible(false);
    setVisible(true);
  }

  @Override
  public void removeNotify() {
    // Painting is disabled and pending native commands are flushed before the resources are freed.
    d_canRender = false;
    Native.manager.flush();
    freeResources();
    d_nativeSurfaceCreated = false;
    d_resourcesValid = false;
    super.removeNotify();
  }

  public void redraw() {
    render();
  }

  @Override
  public void update(Graphics g) {
    paint(g);
  }

  @Override
  public void repaint() {
    super.repaint();
  }

  @Override
  public void paint(Graphics gfx) {
    // Every AWT paint requests the whole canvas as the viewport.
    render(new Viewport(0, 0, getWidth(), getHeight()));
  }

  /**
   * The viewport is stored in the single shared painter. Off the event thread the painter is
   * queued, so a later call can replace the viewport before the queued run reads it.
   */
  protected synchronized void forceRender(Viewport rect) {
    d_painter.d_clippingVP = rect;

    if (EventQueue.isDispatchThread()) {
      d_painter.run();
    } else {
      try {
        EventQueue.invokeLater(d_painter);
      } catch (Exception ex) {
        System.err.println("Render thread interrupted.");
      }
    }
  }

  private class Painter implements Runnable {

    private volatile Viewport d_clippingVP;

    @Override
    public void run() {
      // Returns at once before addNotify or when a run is already in progress. The flag is set
      // back only after the renderer returns.
      if (!d_canRender) {
        return;
      }
      d_canRender = false;

      // Pending native commands are flushed before resources are created and the surface is
      // locked. The FPS timer brackets the locked render.
      Native.manager.flush();
      initResources();

      d_helperSurface.getFPSTimer().start();

      lock();

      d_renderer.accept(d_helperSurface, d_clippingVP);

      unlock();

      d_helperSurface.getFPSTimer().stop();
      d_canRender = true;

    }

  }

  private final Viewport rectToVp(Rectangle rect) {
    if (rect == null) {
      return new Viewport(0, 0, getWidth(), getHeight());
    } else {
      int w = rect.width, h = rect.height, x = rect.x;
      int y = getHeight() - (rect.y + rect.height) - 1;
      return new Viewport(x, y, w, h);
    }
  }

  @Override
  public Integer getKey() {
    return d_helperSurface.getKey();
  }

  /**
   * Works like the counter in ARenderSurface, but forceRender goes to this canvas's painter and
   * the full viewport is the canvas size.
   */
  private final ARenderCounter d_renderCounter = new ARenderCounter() {
    @Override
    protected void forceRender(Viewport vp) {
      RenderComponent.this.forceRender(vp);
    }

    @Override
    protected Viewport getFullVP() {
      return new Viewport(0, 0, RenderComponent.this.getWidth(), RenderComponent.this.getHeight());
    }
  };

  @Override
  public void pauseRender() {
    d_renderCounter.pauseRender();
  }

  @Override
  public void render() {
    d_renderCounter.render();
  }

  @Override
  public void render(Viewport rect) {
    d_renderCounter.render(rect);
  }

  @Override
  public void resumeRender() {
    d_renderCounter.resumeRender();
  }

  @Override
  public void resumeRender(boolean force) {
    d_renderCounter.resumeRender(force);
  }

  @Override
  public OpenGLInfo getOpenGLInfo() {
    return d_helperSurface.getOpenGLInfo();
  }

  @Override
  public Adapter getAdapter() {
    return d_helperSurface.getAdapter();
  }

  @Override
  public int testRenderCapabilities(int mask) {
    return d_helperSurface.testRenderCapabilities(mask);
  }

}
