/*
 * Adds reading a depth value at a pixel to IRenderSurface.
 */
package melvotra.scene3d.nativebuffered;

public interface IConcreteRenderSurface extends IRenderSurface {

  float getZValue(int x, int y);

}
