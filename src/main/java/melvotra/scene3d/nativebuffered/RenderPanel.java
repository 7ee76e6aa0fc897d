/*
 * Native-backed panel whose create call names RenderPanel.
 */
package melvotra.scene3d.nativebuffered;

import melvotra.io.nativexfer.ANativeObject;

public class RenderPanel extends ANativeObject {

  @Override
  public Class resolveNativeClass() {
    return RenderPanel.class;
  }

}
