package melvotra.geometry.objs;

/** A planar face that can be given as a polygon. Implementations come from callers. */
public interface IPlanarFace extends IPrimitive
{
    IPolygon toPoly(double curveError);
}
