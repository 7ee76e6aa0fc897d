/*
 * Reads a width and then a height int from Native's reply buffer.
 */
package melvotra.scene3d.nativebuffered;

import java.awt.Dimension;

import melvotra.io.nativexfer.Native;

class nb3dUtil {

  static Dimension readDimension() {
    // Java evaluates arguments left to right, so the first int becomes the width.
    return new Dimension(Native.manager.readInt(), Native.manager.readInt());
  }

}
