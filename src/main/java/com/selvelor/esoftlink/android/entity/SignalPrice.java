/*
 * Plain value holder for one price signal: an id, a price, an int type code and three optional
 * Joda timestamps, with value equality across all six fields.
 */
package com.selvelor.esoftlink.android.entity;

public class SignalPrice
{
    public int id;

    public float price;

    public int type;

    public org.joda.time.DateTime startDate;

    public org.joda.time.DateTime endDate;

    public org.joda.time.DateTime alert;

    /**
     * Six named signal kinds. The type field holds a plain int rather than one of these constants.
     */
    public enum Type
    {
        ANNOUNCEMENT_LOW,
        ANNOUNCEMENT_HIGH,
        TARIFF_LOW,
        TARIFF_HIGH,
        TODAY_TARIFF_LOW,
        TODAY_TARIFF_HIGH,
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }
        if ((o == null) || (getClass() != o.getClass()))
        {
            return false;
        }

        SignalPrice that = (SignalPrice) o;

        if (id != that.id)
        {
            return false;
        }
        // Float.compare treats NaN as equal to NaN and treats 0.0f as different from -0.0f, unlike
        // ==.
        if (Float.compare(that.price, price) != 0)
        {
            return false;
        }
        if (type != that.type)
        {
            return false;
        }
        // Null-safe comparison: two nulls match, but a null and a non-null do not.
        if (startDate != null ? !startDate.equals(that.startDate) : that.startDate != null)
        {
            return false;
        }
        if (endDate != null ? !endDate.equals(that.endDate) : that.endDate != null)
        {
            return false;
        }
        return !(alert != null ? !alert.equals(that.alert) : that.alert != null);

    }

    @Override
    public int hashCode()
    {
        int result = id;
        // 0.0f and -0.0f compare equal under !=, so both hash as 0. Any other value, NaN included,
        // uses its canonical bits, which keeps the hashes of equal objects equal.
        result = 31 * result + (price != +0.0f ? Float.floatToIntBits(price) : 0);
        result = 31 * result + type;
        result = 31 * result + (startDate != null ? startDate.hashCode() : 0);
        result = 31 * result + (endDate != null ? endDate.hashCode() : 0);
        result = 31 * result + (alert != null ? alert.hashCode() : 0);
        return result;
    }

    @Override
    public String toString()
    {
        return "SignalPrice{"
                + "id=" + id
                + ", price=" + price
                + ", type=" + type
                + ", startDate=" + startDate
                + ", endDate=" + endDate
                + ", alert=" + alert
                + '}';
    }
}
