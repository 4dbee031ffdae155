/*
 * Holds an integer column and row position, measures distance to another position by converting
 * both to PointD, and prints itself as (column,row).
 */
package barcode2;

class Point2 {
   int column;
   int row;
   
   Point2() {}
   
   Point2(int column, int row) {
      this.column = column;
      this.row = row;
   }

   double distanceTo(Point2 other) {
      return (new PointD(this.column, this.row)).distanceTo
      (new PointD(other.column, other.row));
   }

   @Override
   public String toString() {
      return "(" + column + "," + row + ")";
   }
}
