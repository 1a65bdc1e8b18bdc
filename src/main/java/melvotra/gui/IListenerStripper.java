package melvotra.gui;

/** Gives back the listeners that {@link guiUtil#stripListeners} took from a component. */
public interface IListenerStripper
{
    void restore();
}
