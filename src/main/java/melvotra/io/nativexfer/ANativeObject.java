/*
 * Base for Java objects with a native twin: each takes a fresh key and is registered with
 * Native.manager so replies that carry keys map back to it; the public constructor also queues a
 * create call naming the concrete class.
 */
package melvotra.io.nativexfer;

import melvotra.util.Keyable;

public abstract class ANativeObject implements Keyable {

  private final Integer d_key;
  private final long d_address;

  private enum Methods {
    create
  }

  public ANativeObject() {
    this(Native.manager.nextKey(), 0);
    Native.manager.execMethod(ANativeObject.class, this, Methods.create,
        resolveNativeClass().getSimpleName());
  }

  protected ANativeObject(Integer key, long address) {
    d_key = key;
    d_address = address;
    Native.manager.register(this);
  }

  /**
   * Its simple name is the type string sent with create.
   */
  public abstract Class resolveNativeClass();

  @Override
  public Integer getKey() {
    return d_key;
  }

}
