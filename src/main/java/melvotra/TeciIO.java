package melvotra;

import melvotra.scene3d.geom.IMatAttrs;
import melvotra.scene3d.geom.MatAttrs;

/**
 * Upgrades of the stored forms.
 */
public class TeciIO
{
    /**
     * Upgrades a material stored before {@link IMatAttrs.XmlVersion#V001}. Its normal maps were read Y-down
     * (DirectX), before the option flag that says so existed: new materials carry the flag, old files cannot, so
     * it is set here.
     */
    public static MatAttrs resolvePre16MatAttrs(MatAttrs attrs)
    {
        return attrs.apply(IMatAttrs.OPTIONS, attrs.getOptions() | IMatAttrs.OPT_USE_DX_NORMALS);
    }
} //- class
