/*
 * Anything carrying material attributes, which callers read through getAttributes.
 */
package melvotra.scene3d.geom;

public interface IMaterial
{
    IMatAttrs getAttributes();
}
