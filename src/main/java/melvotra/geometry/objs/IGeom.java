package melvotra.geometry.objs;

import java.util.Collection;

import melvotra.geometry.objs.transform.TransformInfo;

/**
 * A piece of geometry. Primitive kinds for {@link #getNumPrims(int)}: 1 points, 2 lines, 4 faces (7 = all).
 */
public interface IGeom
{
    /** This geometry in the coordinates the transform leads to. */
    IGeom transform(TransformInfo ti, int flags);

    /** The number of primitives of the kinds in the mask. */
    int getNumPrims(int mask);

    boolean canExplode();

    /** Adds the parts of this geometry to the collection and returns it. */
    <C extends Collection<? super IGeom>> C explode(C parts);
}
