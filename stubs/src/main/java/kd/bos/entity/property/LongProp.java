// Stand-in for the host platform's API: a LongProp field (default 0L).
package kd.bos.entity.property;

public class LongProp extends FieldProp {

    @Override
    public Object getDefaultValue() {
        return 0L;
    }
}
