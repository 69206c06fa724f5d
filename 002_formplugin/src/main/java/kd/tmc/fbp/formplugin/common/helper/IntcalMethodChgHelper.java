/*
 * Builds the day-count basis options offered for an interest calculation method, as combo items
 * made from BasisEnum values. Three static lists are filled once in the static block. They hold
 * the bases allowed for compound or total, one-off and periodic interest calculation.
 * getBasisComboItem picks one list by method and converts it to items, except for an audited bill,
 * which is offered every basis.
 */
package kd.tmc.fbp.formplugin.common.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.field.ComboItem;
import kd.tmc.fbp.common.enums.BasisEnum;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.enums.IntCalMethodEnum;

public class IntcalMethodChgHelper {
    /**
     * Capacity 16 is only an initial size; the three lists are filled once below and only read
     * afterwards.
     */
    private static final List<BasisEnum> compOrTotalcallint = new ArrayList<>(16);
    private static final List<BasisEnum> onecallint = new ArrayList<>(16);
    private static final List<BasisEnum> periodcallint = new ArrayList<>(16);

    static {
        compOrTotalcallint.add(BasisEnum.Actual_360);
        compOrTotalcallint.add(BasisEnum.Actual_365);

        periodcallint.add(BasisEnum.SIA_30_360);
        periodcallint.add(BasisEnum.BMA_30_360);
        periodcallint.add(BasisEnum.ISDA_30_360);
        periodcallint.add(BasisEnum.European_30_360);
        periodcallint.add(BasisEnum.ICMA_30_360);
        periodcallint.add(BasisEnum.DEP_30_360);

        onecallint.add(BasisEnum.Actual_360);
        onecallint.add(BasisEnum.Actual_365);
        onecallint.add(BasisEnum.Actual_actual);
        onecallint.add(BasisEnum.ICMA_Actual_actual);
        onecallint.add(BasisEnum.ICMA_Actual_360);
        onecallint.add(BasisEnum.ICMA_Actual_365);
        onecallint.add(BasisEnum.ISDA_Actual_365);
        onecallint.add(BasisEnum.BUS_252);
        onecallint.add(BasisEnum.Japanese_Actual_365);
    }

    public static List<ComboItem> getBasisComboItem(String intcalMethod, String status) {
        // Status is checked before method, so an audited bill gets every BasisEnum value, in
        // declaration order, whatever its method.
        if (BillStatusEnum.AUDIT.getValue().equals(status)) {
            return Arrays.stream(BasisEnum.values()).map(basis -> createComboItem(basis)).collect(Collectors.toList());
        } else if (IntCalMethodEnum.isTotalcallint(intcalMethod)
                || IntCalMethodEnum.isCompcallint(intcalMethod)) {
            return getComboItems(compOrTotalcallint);
        } else if (IntCalMethodEnum.isOnecallint(intcalMethod)) {
            return getComboItems(onecallint);
        } else if (IntCalMethodEnum.isPeriodcallint(intcalMethod)) {
            return getComboItems(periodcallint);
        } else {
            // A method that matches none of the checks gets an immutable empty list, so callers
            // must not add to the result.
            return Collections.emptyList();
        }
    }

    /**
     * Produces one item per list entry, in the same order, with duplicates kept.
     */
    public static List<ComboItem> getComboItems(List<BasisEnum> basiss) {
        List<ComboItem> comboItems = new ArrayList<>(16);

        for (BasisEnum basis : basiss) {
            comboItems.add(createComboItem(basis));
        }

        return comboItems;
    }

    public static ComboItem createComboItem(BasisEnum basisEnum) {
        ComboItem comboItem = new ComboItem();
        comboItem.setValue(basisEnum.getValue());
        comboItem.setCaption(new LocaleString(basisEnum.getName()));
        return comboItem;
    }
}
