/*
 * Holds ENABLED, a compile-time boolean constant set to true.
 */
package barcode2;

/** Configuration constants. */
final class ConfigFlags {

   static final boolean ENABLED = true;

   public ConfigFlags() {}
}
