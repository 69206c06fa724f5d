// Stand-in for the host platform's API: a BigIntProp field (default 0L).
package kd.bos.entity.property;

public class BigIntProp extends FieldProp {

    @Override
    public Object getDefaultValue() {
        return 0L;
    }
}
