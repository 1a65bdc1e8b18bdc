package melvotra.util;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Reports added and removed objects to its observers: a caller records them with {@link #added} and
 * {@link #removed}, then {@link #fire}s.
 */
public class Events
{
    private final List<IEventObserver> d_observers = new ArrayList<>();
    private final List<Object> d_added = new ArrayList<>();
    private final List<Object> d_removed = new ArrayList<>();

    public void addObserver(IEventObserver observer)
    {
        d_observers.add(observer);
    }

    public void added(Object obj)
    {
        d_added.add(obj);
    }

    public void removed(Object obj)
    {
        d_removed.add(obj);
    }

    /** Tells the observers what was recorded, then forgets it. */
    public void fire()
    {
        for (IEventObserver observer : new ArrayList<>(d_observers)) {
            observer.update(this);
        }
        d_added.clear();
        d_removed.clear();
    }

    public <T> IEventRecord<T> getEvents(Class<T> type)
    {
        List<T> added = d_added.stream().filter(type::isInstance).map(type::cast).collect(Collectors.toList());
        List<T> removed = d_removed.stream().filter(type::isInstance).map(type::cast).collect(Collectors.toList());
        return new IEventRecord<T>()
        {
            @Override
            public List<T> getAddedObjs() { return added; }

            @Override
            public List<T> getRemovedObjs() { return removed; }
        };
    }
} //- class
