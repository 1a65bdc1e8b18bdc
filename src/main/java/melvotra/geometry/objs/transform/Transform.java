/*
 * Wraps a copy of a 4x4 matrix; concatenate multiplies it on the right by the other's matrix, so
 * points pass through the other first.
 */
package melvotra.geometry.objs.transform;

import javax.vecmath.Matrix4d;

/**
 * A transform by a 4x4 matrix.
 */
public class Transform implements ITransform
{
    private final Matrix4d d_matrix;

    public Transform(Matrix4d matrix)
    {
        d_matrix = new Matrix4d(matrix);
    }

    @Override
    public ITransform concatenate(ITransform other)
    {
        Matrix4d m = new Matrix4d(d_matrix);
        m.mul(other.getInfo().matrix);
        return new Transform(m);
    }

    @Override
    public TransformInfo getInfo()
    {
        return new TransformInfo(this, d_matrix);
    }
} //- class
