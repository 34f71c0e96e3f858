/*
 * Wraps a single JSON scalar (a Boolean, a Number or a String) in one Object field and answers
 * type checks and conversions from it. Numeric conversions read a Number directly and parse a
 * String otherwise, while getAsNumber wraps strings in LazilyParsedNumber. equals and hashCode
 * treat the whole-number types as one family compared by long value, so Integer 5 and Long 5 are
 * equal.
 */
package app.json;

import app.json.internal.LazilyParsedNumber;
import app.json.internal.Preconditions;

import java.math.BigInteger;

public final class JsonPrimitive extends JsonElement {

    private final Object value;

    public JsonPrimitive(Boolean bool) {
        this.value = Preconditions.checkNotNull(bool);
    }

    public JsonPrimitive(Number number) {
        this.value = Preconditions.checkNotNull(number);
    }

    public JsonPrimitive(String str) {
        this.value = Preconditions.checkNotNull(str);
    }

    // True when the value is a whole-number type
    private static boolean isIntegral(JsonPrimitive jsonPrimitive) {
        Object obj = jsonPrimitive.value;
        if (obj instanceof Number) {
            Number number = (Number) obj;
            // BigInteger, Long, Integer, Short and Byte count as integral; any other Number, such
            // as Double or Float, does not.
            if ((number instanceof BigInteger) || (number instanceof Long) || (number instanceof Integer) || (number instanceof Short) || (number instanceof Byte)) {
                return true;
            }
        }
        return false;
    }

    public boolean isNumber() {
        return this.value instanceof Number;
    }

    public boolean isString() {
        return this.value instanceof String;
    }

    public boolean isBoolean() {
        return this.value instanceof Boolean;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || JsonPrimitive.class != obj.getClass()) {
            return false;
        }
        JsonPrimitive jsonPrimitive = (JsonPrimitive) obj;
        boolean z = true;
        Object obj2 = this.value;
        if (obj2 == null) {
            if (jsonPrimitive.value != null) {
                z = false;
            }
            return z;
        } else if (isIntegral(this) && isIntegral(jsonPrimitive)) {
            // When both sides are integral, Short 7 and Long 7 both give 7L, so they are equal
            // despite their different boxed classes.
            return getAsNumber().longValue() == jsonPrimitive.getAsNumber().longValue();
        } else {
            Object obj3 = this.value;
            // If either side is not a Number, Object.equals decides, so the string "5" never
            // equals the number 5.
            if (!(obj3 instanceof Number) || !(jsonPrimitive.value instanceof Number)) {
                return obj3.equals(jsonPrimitive.value);
            }
            double doubleValue = getAsNumber().doubleValue();
            double doubleValue2 = jsonPrimitive.getAsNumber().doubleValue();
            // Mixed or floating numbers compare as doubles, so Integer 2 and Double 2.0 both give
            // 2.0 and are equal; two NaN values are also treated as equal, unlike with the ==
            // operator.
            if (doubleValue == doubleValue2) {
                z = z;
            } else {
                if (Double.isNaN(doubleValue) && Double.isNaN(doubleValue2)) {
                    z = z;
                } else {
                    z = false;
                }
            }
            return z;
        }
    }

    @Override
    public int hashCode() {
        long doubleToLongBits;
        if (this.value == null) {
            return 31;
        }
        // Integral values hash from their long value and other numbers from the bit pattern of
        // their double, and the result folds the high and low 32 bits together with XOR; for
        // example, 5 gives 5 ^ 0 = 5.
        if (isIntegral(this)) {
            doubleToLongBits = getAsNumber().longValue();
        } else {
            Object obj = this.value;
            if (!(obj instanceof Number)) {
                return obj.hashCode();
            }
            doubleToLongBits = Double.doubleToLongBits(getAsNumber().doubleValue());
        }
        return (int) (doubleToLongBits ^ (doubleToLongBits >>> 32));
    }

    @Override
    public String getAsString() {
        if (isNumber()) {
            return getAsNumber().toString();
        }
        if (isBoolean()) {
            return ((Boolean) this.value).toString();
        }
        return (String) this.value;
    }

    public double getAsDouble() {
        // A non-number value goes through getAsString and Double.parseDouble, which throws
        // NumberFormatException on text such as "abc"; getAsInt and getAsLong follow the same
        // pattern.
        return isNumber() ? getAsNumber().doubleValue() : Double.parseDouble(getAsString());
    }

    public boolean getAsBoolean() {
        if (isBoolean()) {
            return ((Boolean) this.value).booleanValue();
        }
        // Boolean.parseBoolean is true only for "true", ignoring case, so "1" or "yes" yields
        // false.
        return Boolean.parseBoolean(getAsString());
    }

    public int getAsInt() {
        return isNumber() ? getAsNumber().intValue() : Integer.parseInt(getAsString());
    }

    public long getAsLong() {
        return isNumber() ? getAsNumber().longValue() : Long.parseLong(getAsString());
    }

    public Number getAsNumber() {
        Object obj = this.value;
        // A String value is wrapped in LazilyParsedNumber, and this method itself does no parsing.
        return obj instanceof String ? new LazilyParsedNumber((String) this.value) : (Number) obj;
    }
}
