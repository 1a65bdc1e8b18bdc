package melvotra.scene3d.geom;

/**
 * The props of a run of primitives, by primitive index; iterates over them in order.
 */
public interface IPropsSrc extends Iterable<IPrimProps>
{
    IPrimProps get(int ix);

    /** How many primitives from offset on, at most max, share the same props. */
    int getUniformCount(int offset, int max);

    /** The props of the count primitives from offset on. */
    IPropsSrc subset(int offset, int count);
}
