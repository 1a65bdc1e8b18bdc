/*
 * Holds the identity transform, built from the 4x4 unit matrix.
 */
package melvotra.geometry.objs.transform;

import javax.vecmath.Matrix4d;

public class TransformUtil
{
    public static final ITransform IDENTITY = new Transform(new Matrix4d(1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1));
} //- class
