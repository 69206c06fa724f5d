/*
 * Checks the day-count basis options that IntcalMethodChgHelper.getBasisComboItem offers for an
 * interest method and a bill status, comparing each result as one string.
 */
package kd.tmc.fbp.formplugin.common.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;

class IntcalMethodChgHelperTest {

    /**
     * Joins each item as "value caption" with commas, so an empty list becomes the empty string
     * that the unknown and null cases expect.
     */
    private static String bases(String method, String status) {
        return IntcalMethodChgHelper.getBasisComboItem(method, status).stream().map(i -> i.getValue() + " " + i.getCaption())
                .collect(Collectors.joining(","));
    }

    @Test
    void f4OffersTheBasesOfEachInterestMethod() {
        assertEquals("1 Actual/360,2 Actual/365", bases("totalcallint", "A"));
        assertEquals("1 Actual/360,2 Actual/365", bases("compcallint", "B"));
        // Under status A, periodcallint offers only the six 30/360 variants, values 3 to 8, while
        // onecallint skips exactly those six.
        assertEquals("3 30/360 SIA,4 30/360 BMA,5 30/360 ISDA,6 30E/360,7 30E/360 ICMA,8 30/360 DEP", bases("periodcallint", "A"));
        assertEquals("1 Actual/360,2 Actual/365,9 Actual/Actual,10 Actual/Actual ICMA,11 Actual/360 ICMA,12 Actual/365 ICMA,"
                + "13 Actual/365 ISDA,14 BUS/252,15 Actual/365 Japanese", bases("onecallint", "A"));
    }

    @Test
    void unknownMethodGetsNoneAndAnAuditedBillEveryBasisInOrder() {
        assertEquals("", bases("unknown", "A"));
        assertEquals("", bases(null, null));
        // Status C ignores the method: all values 1 to 15 come back in ascending order, even for
        // periodcallint.
        assertEquals(IntStream.rangeClosed(1, 15).mapToObj(String::valueOf).collect(Collectors.toList()),
                IntcalMethodChgHelper.getBasisComboItem("periodcallint", "C").stream().map(i -> i.getValue()).collect(Collectors.toList()));
    }
}
