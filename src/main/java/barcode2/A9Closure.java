/*
 * Declares a package-private class that has no fields or methods.
 */
package barcode2;

class A9Closure {

}
