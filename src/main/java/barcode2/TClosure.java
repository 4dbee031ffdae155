/*
 * Declares an empty package-private class with no fields or methods.
 */
package barcode2;

class TClosure {}
