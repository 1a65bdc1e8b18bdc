/*
 * Events.fire calls this with itself, before clearing its recorded objects.
 */
package melvotra.util;

public interface IEventObserver
{
    void update(Events events);
}
