package melvotra.gui;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.util.Locale;

import org.jscience.physics.units.Unit;

import melvotra.gui.format.AFormat;
import melvotra.units.IUnitSrc;
import melvotra.units.UnitDouble;
import melvotra.util.DoubleVR;

/**
 * Makes value fields.
 */
public class ValueFields
{
    /** A field for a value of any size, shown in the unit source's unit. */
    public static ValueField<UnitDouble> udFld(IUnitSrc unitSrc)
    {
        return new ValueField<>(new UnitDoubleFormat(unitSrc), v -> true);
    }

    /** A field for a value in the range (in the native unit), shown in the unit source's unit. */
    public static ValueField<UnitDouble> udFld(double defVal, DoubleVR range, Unit nativeUnit, IUnitSrc unitSrc)
    {
        ValueField<UnitDouble> fld = new ValueField<>(new UnitDoubleFormat(unitSrc),
                v -> range.contains(v.getValue(nativeUnit)));
        fld.setValue(new UnitDouble(defVal, nativeUnit));
        return fld;
    }

    /** Formats values as numbers in the unit source's unit. */
    private static class UnitDoubleFormat extends AFormat<UnitDouble>
    {
        private static final long serialVersionUID = 1L;
        private final IUnitSrc d_unitSrc;

        UnitDoubleFormat(IUnitSrc unitSrc)
        {
            d_unitSrc = unitSrc;
        }

        @Override
        protected String toString(UnitDouble obj)
        {
            return new DecimalFormat("0.######", DecimalFormatSymbols.getInstance(Locale.ROOT))
                    .format(obj.getValue(d_unitSrc.getUnit()));
        }

        @Override
        protected UnitDouble parse(String text) throws ParseException
        {
            try {
                return new UnitDouble(Double.parseDouble(text), d_unitSrc.getUnit());
            } catch (NumberFormatException e) {
                throw new ParseException(text, 0);
            }
        }
    } //- class
} //- class
