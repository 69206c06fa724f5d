// Stand-in for the host platform's API: a AmountProp field (default 0).
package kd.bos.entity.property;

import java.math.BigDecimal;

public class AmountProp extends FieldProp {

    @Override
    public Object getDefaultValue() {
        return BigDecimal.ZERO;
    }
}
