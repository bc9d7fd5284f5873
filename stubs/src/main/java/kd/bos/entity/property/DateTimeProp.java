// Stand-in for the application platform: date and time field.
package kd.bos.entity.property;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class DateTimeProp extends DynamicProperty {
    public DateTimeProp() {
    }

    public DateTimeProp(String name) {
        super(name);
    }

    /** Dates as Date, epoch millis, "yyyy-MM-dd[ HH:mm:ss]", "today", "today+N" or "today-N" (days). */
    @Override
    public Object convert(Object raw) {
        if (raw == null || raw instanceof Date) {
            return raw;
        }
        if (raw instanceof Number) {
            return new Date(((Number) raw).longValue());
        }
        String s = raw.toString().trim();
        if (s.isEmpty()) {
            return null;
        }
        if (s.startsWith("today")) {
            int days = s.length() > 5 ? Integer.parseInt(s.substring(s.charAt(5) == '+' ? 6 : 5).trim()) : 0;
            return Date.from(LocalDate.now().plusDays(days).atStartOfDay(ZoneId.systemDefault()).toInstant());
        }
        try {
            return new SimpleDateFormat(s.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(s);
        } catch (ParseException e) {
            throw new IllegalArgumentException("bad date " + s);
        }
    }

    @Override
    public Class<?> getPropertyType() {
        return Date.class;
    }
}
