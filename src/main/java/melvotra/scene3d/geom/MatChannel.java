package melvotra.scene3d.geom;

/**
 * The channels of a material; nativeId is the channel's number in geometry streams.
 */
public enum MatChannel
{
    AMBIENT(0),
    BUMP(1),
    DIFFUSE(2),
    EMISSIVE(3),
    NORMAL(4),
    OPACITY(5),
    REFLECTION(6),
    SPECULAR(7),
    SHININESS(8),
    METALLIC(9),
    ROUGHNESS(10),
    GLOSSINESS(11),
    AMBIENT_OCCLUSION(12),
    PARALLAX(13);

    public final int nativeId;

    private MatChannel(int nativeId)
    {
        this.nativeId = nativeId;
    }
}
