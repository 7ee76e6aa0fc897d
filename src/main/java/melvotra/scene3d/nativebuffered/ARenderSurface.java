/*
 * Implements IRenderSurface as a proxy for a native object: sizing, layout, property and query
 * calls go through Native.manager as a Methods constant with their arguments, and results are read
 * back from it. Render, pause and resume requests go to an anonymous ARenderCounter. That counter
 * calls back into the subclass's forceRender and uses the current native size as the full
 * viewport. Subclasses supply forceRender, and the FPS timer is kept here for them.
 */
package melvotra.scene3d.nativebuffered;

import java.awt.Dimension;
import java.util.function.Supplier;

import melvotra.io.nativexfer.ANativeObject;
import melvotra.io.nativexfer.Native;
import melvotra.scene3d.FPSTimer;
import melvotra.util.IPropertySet;

public abstract class ARenderSurface extends ANativeObject implements IRenderSurface {

  private FPSTimer d_fpsTimer = new FPSTimer();
  private Thread d_animatingThread = null;

  private ARenderCounter d_renderCounter = new ARenderCounter() {
    @Override
    protected void forceRender(Viewport vp) {
      ARenderSurface.this.forceRender(vp);
    }

    @Override
    protected Viewport getFullVP() {
      return new Viewport(0, 0, ARenderSurface.this.getWidth(), ARenderSurface.this.getHeight());
    }
  };

  /**
   * Creating a new surface also sends a fresh RenderPanel to the native side as its root. The
   * protected constructor wraps an existing native object by key and address and does not do this.
   */
  public ARenderSurface() {
    setRootPanel(new RenderPanel());
  }

  protected ARenderSurface(Integer key, long address) {
    super(key, address);
  }

  @Override
  public Class resolveNativeClass() {
    return ARenderSurface.class;
  }

  private enum Methods {
    updateLayout, setRootPanel, getRootPanel, setSize, getSize, setProp, getOpenGLInfo,
    getAdapter, testCapabilities
  }

  private void exec(Methods op, Object... args) {
    Native.manager.execMethod(ARenderSurface.class, this, op, args);
  }

  @Override
  public void setRootPanel(RenderPanel panel) {
    exec(Methods.setRootPanel, panel);
  }

  @Override
  public RenderPanel getRootPanel() {
    return Native.manager.execGet(ARenderSurface.class, this, Methods.getRootPanel,
        RenderPanel.class);
  }

  @Override
  public void updateLayout() {
    exec(Methods.updateLayout);
  }

  @Override
  public void setSize(int w, int h) {
    exec(Methods.setSize, w, h);
  }

  /**
   * getWidth and getHeight each make their own native getSize call, so reading both costs two
   * round trips.
   */
  @Override
  public int getWidth() {
    return getSize().width;
  }

  @Override
  public int getHeight() {
    return getSize().height;
  }

  public Dimension getSize() {
    return Native.manager.exec(ARenderSurface.class, this, Methods.getSize, nb3dUtil::readDimension);
  }

  public FPSTimer getFPSTimer() {
    return d_fpsTimer;
  }

  @Override
  public void pauseRender() {
    d_renderCounter.pauseRender();
  }

  protected abstract void forceRender(Viewport rect);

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
  public <T> void setProp(IPropertySet.Prop<T> prop, T value) {
    if (!(prop.key instanceof Integer)) {
      return;
    }

    Object v = value;
    if (prop == PROP_COMPRESS_SIZE4) {
      v = ((YesNoAuto) value).ordinal();
    }

    exec(Methods.setProp, prop.key, v);
  }

  @Override
  public OpenGLInfo getOpenGLInfo() {
    // The write buffer is locked before the request and unlocked only after the last reply field
    // is read, so the request and its reads stay one sequence. The reply order is vendor,
    // renderer, GL version, GLSL version, then build. Each version is a string, three ints and a
    // vendor string, read by the same supplier twice.
    Native.manager.lockWriteBuffer();
    Native.manager.execMethod(ARenderSurface.class, this, Methods.getOpenGLInfo);
    Native.manager.flush();

    String vendor = Native.manager.readString();
    String renderer = Native.manager.readString();
    Supplier<VersionInfo> readVersionInfo = () -> {
      String versionStr = Native.manager.readString();
      int major = Native.manager.readInt();
      int minor = Native.manager.readInt();
      int release = Native.manager.readInt();
      String vendorVer = Native.manager.readString();
      return new VersionInfo(versionStr, new Version(major, minor, release), vendorVer);
    };
    VersionInfo version = readVersionInfo.get();
    VersionInfo glslVersion = readVersionInfo.get();
    int build = Native.manager.readInt();
    OpenGLInfo info = new OpenGLInfo(vendor, renderer, version, glslVersion, build);

    Native.manager.unlockWriteBuffer();
    return info;
  }

  @Override
  public Adapter getAdapter() {
    // The native side returns an ordinal: 0 is AMD, 1 NVIDIA, 2 INTEL, 3 UNKNOWN.
    int index =
        Native.manager.execGet(ARenderSurface.class, this, Methods.getAdapter, Integer.class);
    return Adapter.values()[index];
  }

  @Override
  public int testRenderCapabilities(int mask) {
    return Native.manager.execGet(ARenderSurface.class, this, Methods.testCapabilities,
        Integer.class, mask);
  }

}
