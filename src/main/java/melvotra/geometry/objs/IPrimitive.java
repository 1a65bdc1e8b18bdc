package melvotra.geometry.objs;

import java.util.Collection;

/**
 * A geometry that is a single primitive, or a mesh of them: it does not explode into parts.
 */
public interface IPrimitive extends IGeom
{
    @Override
    default boolean canExplode()
    {
        return false;
    }

    @Override
    default <C extends Collection<? super IGeom>> C explode(C parts)
    {
        parts.add(this);
        return parts;
    }
}
