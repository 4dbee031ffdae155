// Stand-in for JAI's TIFF decoding options; none are used, so it holds nothing.
package com.sun.media.jai.codec;

public class TIFFDecodeParam {
}
