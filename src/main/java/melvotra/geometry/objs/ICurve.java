package melvotra.geometry.objs;

/** A curve that can be given as a mesh of line segments. Implementations come from callers. */
public interface ICurve extends IPrimitive
{
    Mesh getSegments(double curveError);
}
