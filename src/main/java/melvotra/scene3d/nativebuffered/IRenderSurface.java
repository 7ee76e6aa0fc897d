/*
 * Declares what a render surface offers: sizing, a root panel and layout, render scheduling with
 * pause and resume, and property setting. It also covers driver queries that report OpenGL and
 * adapter details and test capability bits.
 */
package melvotra.scene3d.nativebuffered;

import melvotra.util.IPropertySet;
import melvotra.util.Keyable;

public interface IRenderSurface extends Keyable {

  void setSize(int w, int h);

  int getWidth();

  int getHeight();

  void setRootPanel(RenderPanel panel);

  RenderPanel getRootPanel();

  void updateLayout();

  void repaint();

  void pauseRender();

  void render();

  void render(Viewport vp);

  void resumeRender();

  void resumeRender(boolean force);

  /**
   * Capability values are distinct powers of two, so they combine by OR into a mask for
   * testRenderCapabilities. ALL_CAPS is 31, with all five bits set.
   */
  public static final int CAP_FAST_DEPTH_READS = 1;
  public static final int CAP_FAST_COLOR_READS = 2;
  public static final int CAP_FAST_VERTEX_BUFFERS = 4;
  public static final int CAP_FAST_SHADERS = 8;
  public static final int CAP_CONTEXT_SHARING = 16;
  public static final int ALL_CAPS = CAP_FAST_DEPTH_READS | CAP_FAST_COLOR_READS
                                      | CAP_FAST_VERTEX_BUFFERS | CAP_FAST_SHADERS
                                      | CAP_CONTEXT_SHARING;

  public enum YesNoAuto {
    NO, YES, AUTO;
  }

  /**
   * Defaults to AUTO. ARenderSurface sends the value as its YesNoAuto ordinal.
   */
  public static final IPropertySet.Prop<YesNoAuto> PROP_COMPRESS_SIZE4 =
      new IPropertySet.Prop<>(633075, YesNoAuto.AUTO);

  <T> void setProp(IPropertySet.Prop<T> prop, T value);

  public static class OpenGLInfo {
    /**
     * Placeholder info: empty strings, default versions and build -1.
     */
    public OpenGLInfo() {
      this("", "", new VersionInfo(), new VersionInfo(), -1);
    }

    public OpenGLInfo(String vendor, String renderer, VersionInfo version, VersionInfo glslVersion,
        int build) {
      this.vendor = vendor;
      this.renderer = renderer;
      this.version = version;
      this.glslVersion = glslVersion;
      this.build = build;
    }

    public final String vendor;
    public final String renderer;

    public final VersionInfo version;
    public final VersionInfo glslVersion;
    public final int build;
  }

  public static class Version {
    /**
     * Defaults to version 1.1.0.
     */
    public Version() {
      this(1, 1, 0);
    }

    public Version(int major, int minor, int release) {
      this.major = major;
      this.minor = minor;
      this.release = release;
    }

    public final int major, minor, release;
  }

  public static class VersionInfo {
    public VersionInfo() {
      this("", new Version(), "");
    }

    public VersionInfo(String versionStr, Version version, String vendorVer) {
      this.versionStr = versionStr;
      this.version = version;
      this.vendorVer = vendorVer;
    }

    public final String versionStr;
    public final Version version;
    public final String vendorVer;
  }

  OpenGLInfo getOpenGLInfo();

  /**
   * Joins vendor and renderer with one space, so each call makes a full getOpenGLInfo query.
   */
  default String getRenderID() {
    OpenGLInfo info = getOpenGLInfo();
    return info.vendor + " " + info.renderer;
  }

  /**
   * Declaration order is the ordinal ARenderSurface.getAdapter reads from native code, so
   * reordering changes how native values map.
   */
  public enum Adapter {
    AMD, NVIDIA, INTEL, UNKNOWN;
  }

  Adapter getAdapter();

  int testRenderCapabilities(int mask);

}
