/*
 * Declares an empty class in the barcode2 package with no members.
 */
package barcode2;

class A3Closure
{
}
