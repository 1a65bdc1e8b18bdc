package melvotra.geometry.objs.transform;

public interface ITransform
{
    /** The given transform, then this one: points go through other first. */
    ITransform concatenate(ITransform other);

    TransformInfo getInfo();
}
