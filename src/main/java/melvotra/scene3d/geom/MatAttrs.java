/*
 * Material attributes held as property/value pairs; each apply method builds a new MatAttrs from
 * the current pairs plus one more, leaving this one as it was. applyTexture, applyColor,
 * applyValue and applyRedirect pick the property for a channel, and all of them go through apply.
 * On serialization the pairs are stored by their properties' keys and turned back into properties
 * when read.
 */
package melvotra.scene3d.geom;

import java.awt.Color;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import melvotra.util.PropertySet;

/**
 * Immutable material attributes; each apply method returns a new MatAttrs.
 */
public class MatAttrs extends PropertySet implements IMatAttrs, Serializable
{
    private static final long serialVersionUID = 1L;

    public MatAttrs(Object... propValuePairs)
    {
        super(propValuePairs);
    }

    public MatAttrs(List<Object> propValuePairs)
    {
        super(propValuePairs);
    }

    public <T> MatAttrs apply(MatProp<T> prop, T val)
    {
        // Copies the current pairs, then appends the new one after them, so the result holds every
        // existing pair plus this one.
        List<Object> pairs = new ArrayList<>();
        for (Map.Entry<Prop<?>,Object> entry : d_values.entrySet()) {
            pairs.add(entry.getKey());
            pairs.add(entry.getValue());
        }
        pairs.add(prop);
        pairs.add(val);
        return new MatAttrs(pairs);
    }

    public MatAttrs applyTexture(MatChannel chnl, Texture tex)
    {
        MatProp<Texture> prop = null;
        switch (chnl)
        {
            case AMBIENT  : prop = AMBIENT_TEXTURE; break;
            case BUMP     : prop = BUMP; break;
            case DIFFUSE  : prop = DIFFUSE_TEXTURE; break;
            case EMISSIVE : prop = EMISSIVE_TEXTURE; break;
            case NORMAL   : prop = NORMAL; break;
            case OPACITY  : prop = OPACITY_TEXTURE; break;
            case REFLECTION : prop = REFLECTION_TEXTURE; break;
            case SPECULAR : prop = SPECULAR_TEXTURE; break;
            case SHININESS : prop = SHININESS_TEXTURE; break;
            case METALLIC : prop = METALLIC_TEXTURE; break;
            case ROUGHNESS : prop = ROUGHNESS_TEXTURE; break;
            case GLOSSINESS : prop = GLOSSINESS_TEXTURE; break;
            case AMBIENT_OCCLUSION : prop = AMBIENT_OCCLUSION_TEXTURE; break;
            case PARALLAX : prop = PARALLAX_TEXTURE; break;
        }
        return apply(prop, tex);
    }

    public MatAttrs applyColor(MatChannel chnl, Color color)
    {
        // Channels with no colour property, such as shininess, fall to default and return this
        // object unchanged.
        MatProp<Color> prop = null;
        switch (chnl)
        {
            case AMBIENT  : prop = AMBIENT_COLOR; break;
            case DIFFUSE  : prop = DIFFUSE_COLOR; break;
            case EMISSIVE : prop = EMISSIVE_COLOR; break;
            case OPACITY  : prop = OPACITY_COLOR; break;
            case REFLECTION : prop = REFLECTION_COLOR; break;
            case SPECULAR : prop = SPECULAR_COLOR; break;
            case METALLIC : prop = METALLIC_COLOR; break;
            case ROUGHNESS : prop = ROUGHNESS_COLOR; break;
            case GLOSSINESS : prop = GLOSSINESS_COLOR; break;
            case AMBIENT_OCCLUSION : prop = AMBIENT_OCCLUSION_COLOR; break;
            default: return this;
        }
        return apply(prop, color);
    }

    public MatAttrs applyRedirect(MatChannel chnl, MatChannel redirect)
    {
        // Returns this unchanged when IMatAttrs.canRedirect rejects the channel.
        return IMatAttrs.canRedirect(chnl) ? apply(AMBIENT_REDIRECT, redirect) : this;
    }

    /** Stores the value as the grey level of the channel's colour, and shininess as itself. */
    public MatAttrs applyValue(MatChannel chnl, double value)
    {
        switch (chnl)
        {
            case SHININESS: return apply(SHININESS, value);
            case OPACITY:
            case METALLIC:
            case ROUGHNESS:
            case GLOSSINESS:
            case AMBIENT_OCCLUSION:
                // Maps 0..1 to 0..255: 0.5 gives round(127.5) = 128, so grey 128, 128, 128. A
                // result outside 0..255, as from 1.5, makes the Color constructor throw
                // IllegalArgumentException.
                int grey = (int) Math.round(value * 255);
                return applyColor(chnl, new Color(grey, grey, grey));
            // Channels other than those listed come back unchanged.
            default: return this;
        }
    }

    public MatAttrs applyWorkflow(Workflow workflow)
    {
        return apply(WORKFLOW, workflow);
    }

    //-------------------------------
    //- serialize support: the properties travel by their keys

    private Object writeReplace()
    {
        // Writes each property's key in place of the property object, so serialization stores a
        // Stored holding keys and values.
        List<Object> pairs = new ArrayList<>();
        for (Map.Entry<Prop<?>,Object> entry : d_values.entrySet()) {
            pairs.add(entry.getKey().key);
            pairs.add(entry.getValue());
        }
        return new Stored(pairs);
    }

    private static class Stored implements Serializable
    {
        private static final long serialVersionUID = 1L;
        private final ArrayList<Object> d_keyValuePairs;

        Stored(List<Object> keyValuePairs)
        {
            // Copied into an ArrayList, which is Serializable, whatever List was passed.
            d_keyValuePairs = new ArrayList<>(keyValuePairs);
        }

        private Object readResolve()
        {
            List<Object> pairs = new ArrayList<>();
            // Walks the pairs two at a time and looks up each key among ALL; a key with no
            // matching property is dropped together with its value.
            for (int i = 0; i < d_keyValuePairs.size(); i += 2) {
                for (MatProp<?> prop : ALL) {
                    if (prop.key.equals(d_keyValuePairs.get(i))) {
                        pairs.add(prop);
                        pairs.add(d_keyValuePairs.get(i + 1));
                    }
                }
            }
            // The result is a fresh MatAttrs, so the reader of the stream gets a MatAttrs rather
            // than a Stored.
            return new MatAttrs(pairs);
        }
    } //- class
} //- class
