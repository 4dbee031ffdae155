// Stand-in for JAI's nearest-neighbour interpolation marker; JAI.create always scales this way.
package javax.media.jai;

public class InterpolationNearest {
}
