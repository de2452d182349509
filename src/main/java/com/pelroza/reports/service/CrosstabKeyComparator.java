/*
 * Orders crosstab keys field by field, using the field list in which position i describes value i
 * of each key. A date field is compared as a date, and any other field is compared as a string.
 * The first nonzero result decides the order.
 */
package com.pelroza.reports.service;

import com.pelroza.reports.helper.DateUtils;
import com.pelroza.reports.model.CrosstabKey;
import com.pelroza.reports.model.Field;

import java.text.ParseException;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class CrosstabKeyComparator<T> implements Comparator<CrosstabKey> {

    /**
     * Position i of this list describes value i of both keys being compared.
     */
    List<Field> fields;

    public CrosstabKeyComparator(List<Field> fields) {
        this.fields = fields;
    }

    @Override
    public int compare(CrosstabKey k1, CrosstabKey k2) {
        int result = 0;
        for (int i = 0; i < this.fields.size(); i++) {
            Field field = fields.get(i);
            String val1 = k1.getValue(i);
            String val2 = k2.getValue(i);
            // A date field is compared as a date; later fields are compared only when the dates
            // are equal.
            if (field.isDate()) {
                Date d1 = null, d2 = null;
                // An unparseable value becomes a null date instead of failing the sort.
                try {
                    d1 = DateUtils.toDate(val1, field.getPattern());
                } catch (ParseException | NumberFormatException e) {
                    //do nothing
                }
                try {
                    d2 = DateUtils.toDate(val2, field.getPattern());
                } catch (ParseException | NumberFormatException e) {
                    //do nothing
                }
                // Two unparseable values fall back to string order, and a parseable date ranks
                // after an unparseable one; for example, a valid date against "N/A" gives 1.
                if (d1 == null && d2 == null) {
                    result = val1.compareTo(val2);
                } else if (d1 == null && d2 != null) {
                    result = -1;//d2>d1
                } else if (d1 != null && d2 == null) {
                    result = 1;//d1>d2
                } else {
                    result = d1.compareTo(d2);
                }
            } else {
                // String compareTo is case-sensitive and lexicographic, so "10" sorts before "9".
                result = val1.compareTo(val2);
            }
            if (result != 0) {
                break;
            }
        }
        // The result is zero when every field matches, which includes an empty field list.
        return result;
    }

}
