package inform.agent.scripts;

import inform.adt.InformException;
import inform.agent.db.types.ValueCaster;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;

/**
 * Script class Decimal (registered with defineClass on first use of the name): an exact decimal
 * number for money-like calculations, e.g. new Decimal("0.1").add(0.2).toString() gives "0.3".
 * Operations return new objects; in numeric context the object is its double value.
 */
public class Decimal extends ScriptableObject
{
	private BigDecimal value = BigDecimal.ZERO;

	public Decimal()
	{
	}

	/**
	 * new Decimal(value): a number, a text ("12.50", a comma may stand for the point) or another
	 * Decimal; no value gives 0.
	 */
	public void jsConstructor(Object value)
	{
		// new Decimal() passes undefined, which gives 0.
		this.value = toBigDecimal(value);
	}

	@Override
	public String getClassName()
	{
		return "Decimal";
	}

	public Object jsFunction_add(Object other)
	{
		return create(value.add(toBigDecimal(other)));
	}

	public Object jsFunction_subtract(Object other)
	{
		return create(value.subtract(toBigDecimal(other)));
	}

	public Object jsFunction_multiply(Object other)
	{
		return create(value.multiply(toBigDecimal(other)));
	}

	/**
	 * The quotient rounded half up to scale digits after the point; without a scale an exact
	 * quotient, or 34 significant digits when it does not terminate.
	 */
	public Object jsFunction_divide(Object other, Object scale)
	{
		BigDecimal divisor = toBigDecimal(other);
		if (divisor.signum() == 0)
			throw new InformException("Деление на ноль");
		if (scale == null || scale == Undefined.instance)
			return create(value.divide(divisor, MathContext.DECIMAL128));
		// A fractional scale is cut: 2.7 acts as 2, so 2 divided by 3 gives 0.67.
		return create(value.divide(divisor, (int)Context.toNumber(scale), RoundingMode.HALF_UP));
	}

	/** Rounded half up to digits after the point (a negative count rounds before the point). */
	public Object jsFunction_round(int digits)
	{
		// round(-1) of 125 gives 1.3E+2; toString prints it as "130".
		return create(value.setScale(digits, RoundingMode.HALF_UP));
	}

	/** -1, 0 or 1 as this number is less than, equal to or greater than the other. */
	public int jsFunction_compareTo(Object other)
	{
		// Scale is ignored: 2.0 compared with 2.00 gives 0.
		return value.compareTo(toBigDecimal(other));
	}

	public String jsFunction_toString()
	{
		return value.toPlainString();
	}

	@Override
	public Object getDefaultValue(Class<?> typeHint)
	{
		if (typeHint == String.class)
			return value.toPlainString();
		// In numeric context the value may lose digits beyond what a double can hold.
		return Double.valueOf(value.doubleValue());
	}

	private Decimal create(BigDecimal v)
	{
		// The new object first gets 0 from its constructor, and the value is set right after.
		// Decimal must already be defined in the parent scope.
		Decimal result = (Decimal)Context.getCurrentContext().newObject(getParentScope(), "Decimal");
		result.value = v;
		return result;
	}

	private static BigDecimal toBigDecimal(Object v)
	{
		if (v instanceof Decimal)
			return ((Decimal)v).value;
		if (v == null || v == Undefined.instance)
			return BigDecimal.ZERO;
		if (v instanceof CharSequence)
		{
			// "1,5" becomes 1.5. A thousands comma does not work: "1,000.5" turns into "1.000.5"
			// and throws.
			String s = v.toString().trim().replace(',', '.');
			// Empty or blank text gives 0 rather than an error.
			if (s.isEmpty())
				return BigDecimal.ZERO;
			try
			{
				return new BigDecimal(s);
			}
			catch (NumberFormatException e)
			{
				throw new InformException("Значение \"" + v + "\" не может быть преобразовано в число");
			}
		}
		// Integers and longs are taken exactly, without going through a double.
		if (v instanceof Integer || v instanceof Long)
			return BigDecimal.valueOf(((Number)v).longValue());
		double d = ValueCaster.toDouble(v);
		if (Double.isNaN(d) || Double.isInfinite(d))
			throw new InformException("Значение " + d + " не может быть преобразовано в число");
		// valueOf goes through the shortest decimal text of the double, so 0.1 stays 0.1
		return BigDecimal.valueOf(d);
	}
}
