/*
 * Callback of an IObservable, given the source and an argument.
 */
package melvotra.util;

public interface IObserver
{
    void update(IObservable source, Object arg);
}
