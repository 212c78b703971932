package com.ralmefen.app.ui.util;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.joda.time.Interval;
import org.joda.time.LocalDate;
import org.joda.time.Period;

public class DateUtils {

    /**
     * Convierte un DNI ##-##-## en una fecha.<br/>
     * El dia, mes y year se extraen asumiendo estan en sus respectivas posiciones.<br/>
     * El a&ntilde;o se supone esta en dos digitos.<br/>
     * Ejemplo:<br/>
     * <code>dniToDate("741024")</code> devuelve la fecha '24 de Octubre de 1974'.<br/>
     * <code>dniToDate("51112")</code> devuelve la fecha 'null'.<br/>
     * <code>dniToDate("50505b")</code> devuelve la fecha 'null'.<br/><br/>
     * Si el a&ntilde;o es menor que los dos &uacute;ltimos d&iacute;gitos del a&ntilde;o actual,
     * se asume que es posterior a 2000; en otro caso, que es del siglo XX.
     *
     * @param dni El dni a convertir
     * @return una fecha dada por los seis primeros dígitos del dni,
     * o null si su formato es incorrecto.
     */
    @Deprecated
    public static Date dniToDate(String dni) {
        Date date = null;
        try {
            GregorianCalendar cal = new GregorianCalendar();
            cal.setTime(Calendar.getInstance().getTime());
            // Two-digit pivot. If the current year ends in 24, then "23" maps to 2023 and "24"
            // maps to 1924.
            int actual = cal.get(Calendar.YEAR) % 100;
            int year = Integer.valueOf(dni.substring(0, 2));
            year += year < actual ? 2000 : 1900;
            int month = Integer.valueOf(dni.substring(2, 4));
            int day = Integer.valueOf(dni.substring(4, 6));
            // Calendar cuenta los meses desde 0
            cal.set(year, month - 1, day);
            date = cal.getTime();
        } catch (Exception e) {
        }
        return date;
    }

    /**
     * Verifica si el año, mes y día de una cadena en formato yymmdd están en rangos válidos.
     *
     * @param date la fecha como String en formato yymmdd
     * @return true si la fecha es correcta, false en otro caso
     */
    @Deprecated
    public static boolean isDateValid(String date) {
        int years = Integer.valueOf(date.substring(0, 2));
        int month = Integer.valueOf(date.substring(2, 4));
        int day = Integer.valueOf(date.substring(4, 6));
        // Each field is checked against its own range only, independently of the others.
        return 0 <= years && years <= 99 && 1 <= month && month <= 12 && 1 <= day && day <= 31;
    }

    /**
     * Whole years from birthday to midnight today. A birthday after that instant makes Interval
     * throw IllegalArgumentException.
     */
    public static int ageOf(Date birthday) {
        Date now = LocalDate.now().toDate();
        Interval interval = new Interval(birthday.getTime(), now.getTime());
        Period period = interval.toPeriod();
        return period.getYears();
    }
}
