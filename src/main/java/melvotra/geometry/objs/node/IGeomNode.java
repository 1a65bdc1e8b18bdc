package melvotra.geometry.objs.node;

import melvotra.geometry.objs.IGeom;
import melvotra.geometry.objs.transform.ITransform;
import melvotra.util.IPropertySet;

/**
 * A node of a geometry tree: its geometry and elements in its own coordinates, placed in its parent's by its local
 * transform. Implemented by callers.
 */
public interface IGeomNode
{
    ITransform getLocalTransform();

    IGeom getLocalGeom();

    /** The node's elements ({@link melvotra.geometry.objs.elem.Elements}). */
    IPropertySet getLocalElements();

    Iterable<? extends IGeomNode> getChildren();
}
