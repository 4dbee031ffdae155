/*
 * Runs a license check and stores its outcome as this exception's message. run calls checkLicense,
 * which loads the named resource from the classpath or else from the temp directory, decodes the
 * body after a 256-byte header using header bytes as a rolling key, verifies a weighted checksum,
 * rejects files dated in the future under seven property-named paths, and enforces a 62-day window
 * from an issue time. Because message starts empty and only run replaces it, isEmpty reflects the
 * check only after run has finished.
 */
package barcode2;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.Date;
import java.util.StringTokenizer;

class LicenseChecker extends IllegalArgumentException implements Runnable {
    private String resourceName;
    private String message;
    private static final int headerLength = 256;
    private static final int keyStart = 97;
    private static final String separator = "|";

    /**
     * line1 names the resource and line3 becomes the superclass message, which run uses as the
     * prefix of any failure text.
     */
    LicenseChecker(String line1, String line2, String line3) {
        super(line3);
        this.message = "";
        this.resourceName = line1;
    }

    public void printStackTrace() {
        System.out.println(this.getMessage());
    }

    public void printStackTrace(PrintStream printStream) {
        printStream.println(this.getMessage());
    }

    public void printStackTrace(PrintWriter printWriter) {
        printWriter.println(this.getMessage());
    }

    boolean isEmpty() {
        return this.getMessage().length() == 0;
    }

    /**
     * Returns the stored check result rather than the constructor text, so all three
     * printStackTrace overloads print only that result.
     */
    public String getMessage() {
        return this.message;
    }

    public void run() {
        String result;

        try {
            int code = this.checkLicense();
            // A nonzero code appends it to the prefix, so code 30 gives the prefix followed by
            // "[error: 30]"; any exception, such as a parse failure, stores the prefix alone.
            result = code == 0 ? "" : super.getMessage() + "[error: " + code + "]";
        } catch (Exception exception) {
            result = super.getMessage();
        }
        this.message = result;
    }

    private final int checkLicense() {
        long now = new Date().getTime();
        long oneDay = 86400000L;

        /* If resource is not in classpath... */
        InputStream inputStream = this.getClass().getResourceAsStream("/" + this.resourceName);
        if (inputStream == null) {
            /* ... identify "temp" directory */
            String tempDir;
            String fileSep;
            try {
                tempDir = System.getProperty("java.io.tmpdir");
                fileSep = System.getProperty("file.separator");
            } catch (Exception e) {
                return 8;
            }

            // The separator is appended when missing so that joining the resource name yields a
            // path inside the directory.
            if (!tempDir.endsWith(fileSep)) {
                tempDir = tempDir + fileSep;
            }

            String licensePath = tempDir + this.resourceName;
            try {
                inputStream = new FileInputStream(new File(licensePath));
            } catch (FileNotFoundException fileNotFoundException) {
                System.out.println("See: http://www.vendor.example/bars/error10.html");
                return 10;
            }
        }
        byte[] bytes;
        int beg;
        int end;
        try {
            DataInputStream data = new DataInputStream(inputStream);
            bytes = new byte[data.available()];
            data.readFully(bytes);
            data.close();
            beg = keyStart;
            end = headerLength;
        } catch (IOException e) {
            return 20;
        }

        // Decode the body using the header bytes as a repeating key
        while (end < bytes.length) {
            // Each body byte is shifted down by its key byte minus 32, wrapping within the 94
            // characters from 32 upward. For example, key 65 and body 33 give 33-32-33 = -32, then
            // +94 = 62, then +32 = 94.
            int keyOffset = bytes[beg] - 32;
            int value = bytes[end] - 32 - keyOffset;
            if (value < 0) {
                value += 94;
            }
            value += 32;
            bytes[end] = (byte) value;
            ++beg;
            // The key cycles over header bytes 97 to 255, so it repeats every 159 body bytes.
            if (beg == headerLength) {
                beg = keyStart;
            }
            ++end;
        }
        String decoded = new String(bytes, headerLength, bytes.length - headerLength);
        // The checksum is the text after the last '|'; with no '|', lastIndexOf gives -1 and the
        // whole body is parsed.
        int checksumStart = decoded.lastIndexOf(separator.charAt(0)) + 1;
        long expectedChecksum = Long.parseLong(decoded.substring(checksumStart));
        long checksum = 0L;
        for (end = 0; end < headerLength; ++end) {
            // Weights cycle from 1 to 11, so byte 12 is weighted 2. The sum covers the header and
            // the decoded body up to and including the last separator.
            checksum += (long) ((end % 11 + 1) * bytes[end]);
        }
        for (end = 0; end < checksumStart; ++end) {
            checksum += (long) ((end % 11 + 1) * bytes[end + headerLength]);
        }
        if (expectedChecksum != checksum) {
            return 30;
        }
        StringTokenizer stringTokenizer = new StringTokenizer(decoded, separator);
        // The first token is read only to advance the tokenizer. The second names the property
        // that supplies the separator used to split the path lists below.
        System.getProperty(stringTokenizer.nextToken());
        String pathSeparator = System.getProperty(stringTokenizer.nextToken());
        end = 0;
        // Reject if files in the listed paths are dated in the future
        while (end < 7) {
            // Properties that are unset are skipped. At most 100 entries per directory are
            // checked, and one modified more than a day after now returns 40.
            String searchPath = System.getProperty(stringTokenizer.nextToken());
            if (searchPath != null) {
                StringTokenizer pathTokens = new StringTokenizer(searchPath, pathSeparator);
                while (pathTokens.hasMoreTokens()) {
                    String entry = pathTokens.nextToken();
                    File file = new File(entry);
                    if (file.isDirectory()) {
                        File[] files = file.listFiles();
                        int fileCount = files.length;
                        if (fileCount > 100) {
                            fileCount = 100;
                        }
                        for (int i = 0; i < fileCount; ++i) {
                            long modified = files[i].lastModified();
                            if (modified > now + oneDay) {
                                return 40;
                            }
                        }
                    }
                }
            }
            ++end;
        }
        String firstLine = stringTokenizer.nextToken();
        String expiryLabel = stringTokenizer.nextToken();
        String firstLineEnd = stringTokenizer.nextToken();
        long issued = Long.parseLong(stringTokenizer.nextToken());
        // Validity runs 62 days from issue, with one day of tolerance before the issue time. For
        // example, a clock two days before issue returns 50.
        long expiry = issued + oneDay * 62L;
        Date date = new Date(expiry);
        if (now < issued - oneDay || now > expiry) {
            return 50;
        }

        /* Messages */
        System.out.println(firstLine + firstLineEnd);
        System.out.println(expiryLabel + date);

        return 0;
    }
}
