/*
 * Supplies the integer key that Native writes to identify an object.
 */
package melvotra.util;

public interface Keyable {

  Integer getKey();

}
