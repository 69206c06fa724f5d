/*
 * Date helpers that parse text with a pattern and give today's date at midnight.
 */
package kd.tmc.fbp.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.exception.KDBizException;

public class DateUtils {

    /**
     * 当天日期（不含时分秒）
     */
    public static Date getCurrentDate() {
        // Formatting and then parsing drops the time of day, giving midnight in the default time
        // zone.
        return stringToDate(new SimpleDateFormat("yyyy-MM-dd").format(new Date()), "yyyy-MM-dd");
    }

    public static Date stringToDate(String text, String pattern) {
        try {
            return new SimpleDateFormat(pattern).parse(text);
        } catch (ParseException e) {
            // A parse failure surfaces as a business exception carrying the parse message.
            throw new KDBizException(e.getMessage());
        }
    }
}
