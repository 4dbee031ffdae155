package barcode2;

class ReedSolomonDecoder {
   /**
    * Per-layout tables indexed by layout: data codewords per block, error correction codewords per
    * block and number of interleaved blocks; all three must stay the same length and in the same
    * order.
    */
   private final static int[] dataPerBlock = {
      3, 5,  8, 12, 18, 22, 30, 36, 44, 62, 86, 114, 144, 174, 102, 140, 92, 114, 144,
      174, 136, 175, 163, 156, 5, 10, 16, 22, 32, 49};

   final static int[] ecPerBlock = {
      5, 7, 10, 12, 14, 18, 20, 24, 28, 36, 42, 48, 56, 68, 42, 56, 36, 48, 56, 68, 56, 68, 62, 62,
      7, 11, 14, 18, 24, 28};

   final static int[] blockCounts = {
      1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 2, 2, 4, 4, 4, 4, 6, 6, 8, 10,
      1, 1, 1, 1, 1, 1};

   
   private int[] expTable;
   private int[] logTable;

   // primitive polynomial of the Galois field, selected by the symbology
   private int primitive;

   private final int maxLogIndex, fieldOrder, fieldSize;
   private final int maxErrors;
   // power of the first generator root: alpha^1 for Data Matrix, alpha^0 for QR
   private int firstRoot = 1;

	
   /**
    * The symbology selects the field: Data Matrix and QR give 256-element fields with different
    * primitive polynomials, any other value gives a 64-element field with at most 4 errors per block.
    */
   ReedSolomonDecoder(int symbology) {
      if (symbology == BarCode.DATAMATRIX) {
         primitive = 301;
         maxLogIndex = 254;
         fieldOrder = 255;
         fieldSize = 256;
         maxErrors = 37;
      } else if (symbology == BarCode.QR) {
         primitive = 285;
         firstRoot = 0;
         maxLogIndex = 254; 
         fieldOrder = 255; 
         fieldSize = 256; 
         maxErrors = 37;
      }  else {
         primitive = 67;
         maxLogIndex = 62; 
         fieldOrder = 63; 
         fieldSize = 64; 
         maxErrors = 4;
      }

      codeLength = fieldSize;
      expTable = new int[fieldOrder];
      logTable = new int[fieldSize];

      // Log of zero is undefined; the zero fill only keeps logTable[0] defined, and callers test
      // for zero before using it.
      for (int i=0; i<fieldSize; i++) {
         logTable[i] = 0;
      }
      int exp = 1;
      // Walks the powers of the generator; when a shift carries past the field range it is reduced
      // by the primitive polynomial, so expTable holds fieldOrder distinct nonzero values.
      for (int i=0; i<fieldOrder; i++) {
         expTable[i] = exp;
         logTable[exp] = i;
         exp = exp << 1;
         if (exp > fieldOrder) {
            exp = exp ^ primitive;
         }
      }

      syndromes = new int[codeLength];
      delta = new int[codeLength];		
      alpha = new int[codeLength];
      // Elimination matrix stored row-major with rows maxErrors wide; the extra columns leave room
      // for the right-hand side past the last coefficient.
      matrix = new int[maxErrors * (maxErrors + 10)];
      errorVals = new int[maxErrors];
      errorLocs = new int[maxErrors];
   }

   /**
    * Validate block and correct any errors found
    *
    * @param codeword  An integer array of block data
    * @param layout Index of the block layout in the size tables
    * @return The number of errors found, or -1 if block failed
    *         validation and could not be repaired.
    */
   int decodeWord(int[] codeword, int layout) {
      return correctErrors(codeword, layout);
   }


   /**
    * Multiply two field elements using the exp/log tables
    *
    * @param  a First number to multiply
    * @param  b Second number to multiply
    * @return   The product of a * b
    */
   private int multiply(int a, int b) {

      if (a == 0 || b == 0) {
         return 0;
      }

      // Adding logs multiplies; a sum past maxLogIndex wraps by fieldOrder, e.g. 200 + 100 = 300
      // becomes 45 in the 255-order field.
      int sum = logTable[a] + logTable[b];

      if (sum > maxLogIndex) {
         sum -= (fieldOrder);
      }

      return expTable[sum];
   }
	
   /**
    * Divide two field elements using the exp/log tables
    *
    * @param  a Number to divide
    * @param  b Number to divide by
    * @return  The quotient of a / b
    */
   private int divide(int a, int b) {
      int sum;

      // check for division by 0
      if (b == 0) {
         return 0;
      }

      // numerator of 0 returns 0
      if (a == 0) {
         return 0;
      }
      // Subtracting logs divides; a negative difference wraps up by fieldOrder, e.g. 10 - 50 = -40
      // becomes 215.
      sum = logTable[a] - logTable[b];

      // outside of our possible range - shift to positive end
      if (sum < 0) {
         sum += fieldOrder;
      }

      if (sum > maxLogIndex) {
         sum -= fieldOrder;
      }
		
      return expTable[sum];
   }


   private final int codeLength;	
	
   // logarithms of the codewords, advanced while computing the syndromes
   private int[] delta;

   // syndromes of the current block
   private int[] syndromes;

   // augmented matrix for the Gaussian elimination, rows are maxErrors wide
   private int[] matrix;

   private int[] alpha;

   /**
    * A cache of the errors encountered while correcting
    */
   private int[] errorVals;

   /**
    * A Cache of error locations
    */
   private int[] errorLocs;

   // number of codewords in the current block
   private int blockLength;

   /**
    * Each of the interleaved blocks is corrected in turn; codeword k of block i is at index i + k *
    * blocks. Returns the total errors corrected or -1 at the first block that cannot be
    * repaired.
    */
   private int correctErrors(int[] codeWords, int layout) {
      int base = dataPerBlock[layout];
      int ecWords = ecPerBlock[layout];
      int blocks = blockCounts[layout];

      int errors = 0;
      int dataCount = base;
		
      for (int i=0; i<blocks; i++) {
         // From the ninth block on, blocks hold one codeword fewer.
         if (i==8) {
            dataCount -= 1;
         }

         blockLength = (dataCount + ecWords);

         // find the syndromes for these codeword blocks
         int offset = i;
         // ecWords/2 unknowns, so ecWords syndromes are needed; the first eliminate finds how many
         // errors are present from the rank.
         computeSyndromes(codeWords, blockLength, ecWords/2, blocks, offset);

         // now find the error locations
         int numErrors = eliminate(ecWords/2);
         if (numErrors > 0) {
            // A zero leading pivot after reduction leaves the system without a usable solution.
            if (matrix[0] == 0) {
               // Can't be corrected
               return -1;
            }

            computeErrorValues(numErrors);

            // The first solve gives the locator coefficients; their roots give positions, then a
            // second solve against those positions gives the error magnitudes.
            int located = findErrorLocations(numErrors);
            if (located == 0) {
               // This error can't be corrected
               return -1;
            }
            computeErrorMatrix(numErrors);
            int entries = eliminate(numErrors);
            if (entries != numErrors) {
               // This error can't be corrected
               return -1;
            }
            computeErrorValues(numErrors);
            for (int j=0; j<numErrors; j++) {
               // Locations count back from the end of the block; a location of 0 stands for
               // fieldOrder, the position that wrapped in findErrorLocations.
               offset = i + ((blockLength - (errorLocs[j] != 0 ? errorLocs[j] : fieldOrder)) * blocks);
               codeWords[offset] = (codeWords[offset] ^ errorVals[j]);
            }
         }
         errors += numErrors;
      }
      return errors;
   }

   /**
    * Same procedure as correctErrors for a single non-interleaved block described directly by
    * dataWords and ecWords.
    */
   int decodeBlock(int[] codeWords, int dataWords, int ecWords) {
      int i, numErrors, offset;
      int blocks = 1;
		
      int errors = 0;
      int dataCount = dataWords;
		
      for (i=0; i<blocks; i++) {
         if (i==8) {
            dataCount -= 1;
         }

         blockLength = (dataCount + ecWords);

         // find the syndromes for these codeword blocks
         offset = i;
         computeSyndromes(codeWords, blockLength, ecWords/2, blocks, offset);

         // now find the error locations
         numErrors = eliminate(ecWords/2);

         if (numErrors > 0) {
            if (matrix[0] == 0) {
               // Can't be corrected
               return -1;
            }

            computeErrorValues(numErrors);

            int located = findErrorLocations(numErrors);
            if (located == 0) {
               // This error can't be corrected
               return -1;
            }
            computeErrorMatrix(numErrors);
            int entries = eliminate(numErrors);
            if (entries != numErrors) {
               // This error can't be corrected
               return -1;
            }

            // get the corrected error values
            computeErrorValues(numErrors);

            for (int j=0; j<numErrors; j++) {
               offset = i + ((blockLength - (errorLocs[j] != 0 ? errorLocs[j] : fieldOrder)) * blocks);
               codeWords[offset] = (codeWords[offset] ^ errorVals[j]);
            }

         }
         errors += numErrors;		
      }
      return errors;
   }


   /**
    * Build an array of syndromes of this dimension for this
    * block and copy them into the elimination matrix
    */
   private void computeSyndromes(int[] codeWords, int blockLength, int unknowns, int stride, int offset) {
      // get logs

      int j, q;

      for (j = 0; j<blockLength; j++) {
         // fieldOrder marks a zero codeword, which has no logarithm and adds nothing to any
         // syndrome.
         q = (codeWords[(offset + (stride * j))] == 0 ? fieldOrder : logTable[(codeWords[(offset + (stride * j))])]);
         if (q != fieldOrder) {
            q += (blockLength - j) * firstRoot;
            q = (q > maxLogIndex ? q - fieldOrder : q);
         }
         delta[j] = q;
      }

      for (j = 0; j<(unknowns * 2); j++) {
         syndromes[j] = 0;

         // calculate syndrome
         for (int k = 0; k < blockLength; k++) {
            // if it's not 'undefined'
            if (delta[k] != fieldOrder) {
               // Each pass adds the current power term, then raises it by the codeword's position
               // weight, so successive syndromes use successive powers.
               syndromes[j] = syndromes[j] ^ expTable[ delta[k] ];
               delta[k] += blockLength - k;
               delta[k] = ((delta[k] > maxLogIndex) ? delta[k]-fieldOrder : delta[k]);
            }
         }
      }

      int m;
      // Copies overlapping windows of the syndromes into the matrix rows, a Hankel system whose
      // last column is the right-hand side.
      for (m = 0, j=0; m<(maxErrors * unknowns); m += maxErrors, j++) {
         int k;
         for (k=0; k<=unknowns; k++) {
            matrix[m + k] = syndromes[j + k];
         }
      }
   }

	
   /**
    * Solves a set of linear equations using gaussian elimination on the
    * matrix array; returns the rank found.
    * size = number of equations
    */
   private int eliminate(int size) {
      int j, k, p, t, i;
      int r = 0;
      int col = 0;

      while (col < size) {
         pivot: {
            // A zero pivot is replaced by swapping in a lower row with a nonzero entry in this
            // column.
            if (matrix[col + (r * maxErrors)] == 0) {
               for (p=r+1; p<size; p++) {
                  if (matrix[col + (p * maxErrors)] != 0) {
                     //swap rows
                     for (k=col; k<=size; k++) {
                        t = matrix[(k + (p * maxErrors))];
                        matrix[(k + (p * maxErrors))] = matrix[(k + (r * maxErrors))];
                        matrix[(k + (r * maxErrors))] = t;
                     }
                     break;
                  }
               }
               // No row has a nonzero entry, so the column is skipped and r is held back, making
               // the returned value the rank.
               if (p == size) {// no nonzero coefficient in this column
                  r--;
                  break pivot;
               }
            }
		
            for (j=r+1; j < size; j++) {
               if (matrix[col + (j * maxErrors)] != 0) {
                  i = divide(matrix[col + (j * maxErrors)], matrix[col + (r * maxErrors)]);
                  matrix[col + (j * maxErrors)] = 0;
                  for (k = col+1; k<=size; k++) {
                     matrix[ k + (j * maxErrors) ] = matrix[ k + (j * maxErrors) ] ^ multiply(i, matrix[ k + (r * maxErrors) ]);
                  }
               }
            }
         }
         col++;
         r++;
      }
      return r;
   }

	
   /**
    * Back substitution: compute the error values from the
    * reduced matrix
    */
   private void computeErrorValues(int size) {
      int i, y, t;

      // Solves the upper-triangular system from the bottom row up, using values already found for
      // later unknowns.
      for (y = size - 1; y >= 0; y--) {
         t = matrix[(size + (y*maxErrors))];
         for (i = size - 1; i>y; i--) {
            t = t ^ multiply( errorVals[i], matrix[ i + ( maxErrors * y ) ] );
         }
         errorVals[y] = divide(t, matrix[y + (y*maxErrors)]);
      }
   }
    
   // Chien's search algorithm to compute the roots of an error locator polynomial

   private int findErrorLocations(int size) {
      int t = 0;
      final int[] v = new int[maxErrors];
        
      // Locator coefficients are kept as logs in reverse order so each trial point only needs a
      // log subtraction.
      for (int j = 0; j<size; j++) {
         v[j] = logTable[errorVals[(size - 1) - j]];
      }

      int eps, j, i;

      // Tests each position; stepping every coefficient down by its degree evaluates the locator
      // at the next power.
      for (i=1; i<=blockLength; i++) {
         eps = 1;

         for (j=0; j<size; j++) {
            v[j] -= (j+1);
            // prevent flipping around below zero
            if (v[j] < 0) {
               v[j] = v[j] + fieldOrder;
            }
            // a zero coefficient has no logarithm and adds nothing
            if (errorVals[(size - 1) - j] != 0) eps = eps ^ expTable[v[j]];
         }
         if (eps == 0) {
            // this position is a root
            errorLocs[t] = (i < fieldOrder ? i : 0);
            t++;
            if (t >= size) {
               break;
            }
         }
      }
      // 1 only when as many roots were found as errors expected; fewer means the block cannot be
      // corrected.
      return (t >= size ? 1 : 0);
   }

   /**
    * Builds a Vandermonde-style system: row r holds each location raised to power r + firstRoot, with
    * syndrome r as the right-hand side.
    */
   private void computeErrorMatrix(int size) {
      int j, row, col;
      int[] work = new int[maxErrors];
      int[] work2 = new int[maxErrors];

      for (col=0; col<size; col++) {
         work2[col] = errorLocs[col];
         work[col] = errorLocs[col] * firstRoot;
      }
		
      for (row=0; row<size; row++) {
         for (col=0; col<size; col++) {
            j = work[col];
            matrix[((maxErrors * row) + col)] = expTable[j];

            // Adding the base log again raises the power by one, wrapped into the field.
            if ((j += work2[col]) > maxLogIndex) {
               j -= fieldOrder;
            }
            work[col] = j;
         }
         matrix[((maxErrors * row) + col)] = syndromes[row];
      }
   }
	
}
