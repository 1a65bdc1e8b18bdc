package melvotra.util;

import java.util.HashSet;

/**
 * An object that can compare itself to another whose parts may refer back to it; the pairs already being compared
 * count as equal.
 */
public interface ICyclicSurrogate
{
    boolean cyclicEquals(Object obj, HashSet<UnorderedPair<Object,Object>> comparedSet);
} //- interface
