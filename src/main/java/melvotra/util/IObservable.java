package melvotra.util;

public interface IObservable
{
    /** Registers the observer; with updateNow it is told at once too. */
    void addObserver(IObserver observer, boolean updateNow);
}
