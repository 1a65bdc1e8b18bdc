/*
 * Answers every index, subset and iteration with the one props object passed to the constructor.
 */
package melvotra.scene3d.geom;

import java.util.Iterator;

/**
 * The same props for every primitive; its iterator never ends.
 */
public class UniformProps implements IPropsSrc
{
    private final IPrimProps d_props;

    public UniformProps(IPrimProps props)
    {
        d_props = props;
    }

    @Override
    public IPrimProps get(int ix) { return d_props; }

    /**
     * Returns max for any offset, since no index can hold different props.
     */
    @Override
    public int getUniformCount(int offset, int max) { return max; }

    /**
     * Returns itself, because a subset would hold the same props.
     */
    @Override
    public IPropsSrc subset(int offset, int count) { return this; }

    @Override
    public Iterator<IPrimProps> iterator()
    {
        // Since hasNext is always true, a caller's loop must stop by its own count.
        return new Iterator<IPrimProps>()
        {
            @Override
            public boolean hasNext() { return true; }

            @Override
            public IPrimProps next() { return d_props; }
        };
    }
} //- class
