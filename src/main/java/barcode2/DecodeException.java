/*
 * Checked exception usable only within this package; its message is passed to Exception, so
 * getMessage returns it.
 */
package barcode2;

class DecodeException extends Exception {
    DecodeException(String message) {
        super(message);
    }
}
