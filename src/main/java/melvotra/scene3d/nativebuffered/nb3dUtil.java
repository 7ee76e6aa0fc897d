package melvotra.scene3d.nativebuffered;

import java.awt.Dimension;

import melvotra.io.nativexfer.Native;

class nb3dUtil {

  static Dimension readDimension() {
    int width = Native.manager.readInt();
    return new Dimension(width, Native.manager.readInt());
  }

}
