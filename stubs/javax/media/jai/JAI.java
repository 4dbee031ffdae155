// Stand-in for JAI's JAI operation registry: only the "scale" operation, done with AffineTransformOp.
package javax.media.jai;

import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.awt.image.renderable.ParameterBlock;

public final class JAI {
    private JAI() {
    }

    /**
     * Runs "scale" on source 0 with parameters x scale, y scale, x translate, y translate,
     * always by nearest neighbour. The hints are not used.
     */
    public static RenderedImage create(String operation, ParameterBlock pb, Object hints) {
        if (!"scale".equalsIgnoreCase(operation)) {
            throw new IllegalArgumentException(operation);
        }
        AffineTransform t = new AffineTransform(pb.getFloatParameter(0), 0, 0, pb.getFloatParameter(1),
                pb.getFloatParameter(2), pb.getFloatParameter(3));
        // Unlike JAI, the interpolation parameter is ignored, and non-BufferedImage sources throw
        // ClassCastException.
        return new AffineTransformOp(t, AffineTransformOp.TYPE_NEAREST_NEIGHBOR)
                .filter((BufferedImage) pb.getRenderedSource(0), null);
    }
}
