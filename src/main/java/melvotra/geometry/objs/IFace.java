package melvotra.geometry.objs;

/** A face that can be given as a mesh of triangles. Implementations come from callers. */
public interface IFace extends IPrimitive
{
    Mesh triangulate(double faceError);
}
