package melvotra.geometry.objs;

public class PolyUtil
{
    /** The number of vertices over all loops of the polygon. */
    public static int getNumVerts(IPolygon poly)
    {
        int count = 0;
        for (int loop = 0; loop < poly.getNumLoops(); loop++) {
            count += poly.getNumPoints(loop);
        }
        return count;
    }
} //- class
