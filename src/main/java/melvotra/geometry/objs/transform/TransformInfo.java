package melvotra.geometry.objs.transform;

import javax.vecmath.Matrix3d;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/**
 * What geometry and normals need to transform themselves.
 */
public class TransformInfo
{
    public final ITransform xform;
    public final Matrix4d matrix;
    /** Whether the transform mirrors, turning the orientation of faces around. */
    public final boolean mirrors;
    private final Matrix3d d_normalMatrix;

    public TransformInfo(ITransform xform, Matrix4d matrix)
    {
        this.xform = xform;
        this.matrix = new Matrix4d(matrix);
        d_normalMatrix = new Matrix3d();
        matrix.getRotationScale(d_normalMatrix);
        mirrors = d_normalMatrix.determinant() < 0;
        d_normalMatrix.invert();
        d_normalMatrix.transpose();
    }

    public Point3d transform(Point3d p)
    {
        Point3d result = new Point3d();
        matrix.transform(p, result);
        return result;
    }

    public Point3d[] transform(Point3d[] points)
    {
        Point3d[] result = new Point3d[points.length];
        for (int i = 0; i < points.length; i++) {
            result[i] = transform(points[i]);
        }
        return result;
    }

    /** The normal in the transformed coordinates, of unit length. */
    public Vector3d transformNormal(Vector3d n)
    {
        Vector3d result = new Vector3d();
        d_normalMatrix.transform(n, result);
        result.normalize();
        return result;
    }
} //- class
