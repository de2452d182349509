/*
 * Orders table rows, each a list of cell values, by the value at one column index for sorting
 * report results. Nulls sort first; priority fields sort by a supplied rank map. Link fields are
 * unwrapped with AIO_UNLINK, date fields are parsed with the field's pattern, and everything else
 * compares as strings. A dir of -1 reverses every result.
 */
package com.pelroza.reports.service;

import com.pelroza.reports.helper.DateUtils;
import com.pelroza.reports.helper.Fielder;
import com.pelroza.reports.model.Field;

import java.text.ParseException;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class FieldValueComparator<T> implements Comparator<List<Object>> 
{
    Field field;
    int index;
    /**
     * 1 for ascending, -1 for descending; every return value is multiplied by it.
     */
    int dir = 1;
    boolean priority = false;
    /**
     * Maps a priority's string value to its rank; only consulted when the field is a priority
     * field.
     */
    private Map<String, Integer> priorities;
    
    static Logger logger = Logger.getLogger(ReportingService.class);
    
    /**
     * Defaults to the first column, ascending.
     */
    public FieldValueComparator(Field field, Map<String, Integer>  priorities) 
    {
        this(field,0, 1, priorities);
    }
    
    public FieldValueComparator(Field field, int index, int dir, Map<String, Integer> priorities) 
    {
        this.field = field;
        this.index = index;
        this.dir = dir;
        if (Fielder.isPriority(field))
            priority = true;
        
        this.priorities = priorities;
    }
    
    public int compare(List<Object> l1, List<Object> l2) 
    {
        
        
        try
        {
            if (l1.get(index) == null)
            {
                if (l2.get(index) == null)
                    return dir * 0;
                else return dir * -1;
            }
            else
            {
                if (l2.get(index) == null)
                   return dir * 1;
            }

            
            String val1 = l1.get(index).toString();
            String val2 = l2.get(index).toString();

            if (priority)
            {
                // Unranked values sort before ranked ones, and two unranked values fall back to
                // string order. With ranks {High=1, Low=3}, High vs Low gives -1 ascending, and an
                // unknown value sorts before High.
                Integer i1 = (priorities.get(val1));
                Integer i2 = (priorities.get(val2));

                if (i1 == null && i2 ==null)
                    return dir * val1.compareTo(val2);
                
                if (i1 == null && i2 !=null)
                    return dir * -1;
                
                if (i1 != null && i2 ==null)
                    return dir * 1;
                
                return dir * i1.compareTo(i2) ;
            }
            else
            {
                if (field.isLink())
                {
                    val1 = H2Functions.AIO_UNLINK(val1);
                    val2 = H2Functions.AIO_UNLINK(val2);
                }

                if (field.isDate())
                {
                    
                    Date d1 = null;
                    Date d2 = null;
                    
                    // A value that fails to parse leaves its date null instead of aborting the
                    // comparison.
                    try
                    {
                        d1=DateUtils.toDate(val1, field.getPattern());
                    }
                    catch (ParseException | NumberFormatException e) 
                    {
                        
                    }
                    
                    try
                    {
                        d2=DateUtils.toDate(val2, field.getPattern());
                    }
                    catch (ParseException | NumberFormatException e) 
                    {
                        
                    }
                    
                    // Unparseable dates sort before parsed ones; two unparseable values compare as
                    // strings.
                    if (d1 == null && d2 ==null)
                        return dir * val1.compareTo(val2);
                    
                    if (d1 == null && d2 !=null)
                        return dir * -1;
                    
                    if (d1 != null && d2 ==null)
                        return dir * 1;
                    
                    return dir * d1.compareTo(d2) ;
                }
                else 
                    return dir * val1.compareTo(val2);
            }
                
        }
        catch (Exception e)
        {
            logger.error("marker1:"+e.getMessage(), e);
            logger.error("val1:"+l1+", val2:"+l2+", "+field.getId()+", "+field.getId()+", "+field.getName()+", "+field.getType()+", "+field.getPattern());
            // Any other failure falls back to comparing the whole rows' string forms, so the sort
            // can still finish.
            return dir * l1.toString().compareTo(l2.toString());
        }
        
    }
    
}
