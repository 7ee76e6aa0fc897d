/*
 * Declares Prop, a typed property key paired with a default value.
 */
package melvotra.util;

public interface IPropertySet {

  public static class Prop<T> {
    public Prop(Object key, T defaultValue) {
      this.key = key;
      this.defaultValue = defaultValue;
    }

    public final Object key;
    public final T defaultValue;
  }

}
