/*
 * Picks a PixelSource implementation from the image's sample model.
 */
package barcode2;

import java.awt.image.MultiPixelPackedSampleModel;
import java.awt.image.RenderedImage;
import java.awt.image.SampleModel;

class SourceFactory
{
	PixelSource createSource(RenderedImage image)
	{
		PixelSource source=null;
		SampleModel sampleModel=image.getSampleModel();
		// Packed sample models with at most 8 bits per pixel get a PackedPixelReader; every other
		// model falls back to RenderedImageReader.
		if (sampleModel instanceof MultiPixelPackedSampleModel
		&& ((MultiPixelPackedSampleModel)sampleModel).getPixelBitStride()<=8
		) source=new PackedPixelReader(image);
		else source=new RenderedImageReader(image);
		return source;
	}
}
