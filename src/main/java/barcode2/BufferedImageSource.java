package barcode2;

import java.awt.image.BufferedImage;
import java.awt.image.ComponentSampleModel;
import java.awt.image.MultiPixelPackedSampleModel;
import java.awt.image.SampleModel;
import java.awt.image.SinglePixelPackedSampleModel;
import java.awt.image.WritableRaster;

/**
 * Base of the sources that read a BufferedImage's live data buffer directly. offset is the index
 * of pixel (0,0) in the data buffer and stride the scanline stride, both in buffer elements.
 */
abstract class BufferedImageSource implements PixelSource {
	/**
	 * offset is the buffer index of pixel (0,0), so pixel (x,y) sits at offset + y * stride + x
	 * times the pixel stride.
	 */
	protected final int width, height, offsetX, offsetY, stride, offset;

	BufferedImageSource(BufferedImage image) {
		WritableRaster raster = image.getRaster();
		SampleModel model = raster.getSampleModel();
		int pixelStride = 1;
		width = image.getWidth();
		height = image.getHeight();
		offsetX = raster.getSampleModelTranslateX();
		offsetY = raster.getSampleModelTranslateY();
		// Only component sample models interleave samples; both packed models keep a pixel stride
		// of 1.
		if (model instanceof ComponentSampleModel) {
			stride = ((ComponentSampleModel)model).getScanlineStride();
			pixelStride = ((ComponentSampleModel)model).getPixelStride();
		} else if (model instanceof SinglePixelPackedSampleModel) {
			stride = ((SinglePixelPackedSampleModel)model).getScanlineStride();
		} else {
			// Any sample model other than these three fails this cast with a ClassCastException.
			stride = ((MultiPixelPackedSampleModel)model).getScanlineStride();
		}
		// The sample model translation is the raster origin's shift inside the buffer; subtracting
		// it scaled by stride and pixel stride gives the index of the raster's own (0,0).
		offset = raster.getDataBuffer().getOffset() - offsetY * stride - offsetX * pixelStride;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}
}
