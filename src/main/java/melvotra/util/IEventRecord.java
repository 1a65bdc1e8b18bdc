package melvotra.util;

import java.util.List;

/** The objects of one type that an {@link Events} reports added and removed. */
public interface IEventRecord<T>
{
    List<T> getAddedObjs();

    List<T> getRemovedObjs();
}
