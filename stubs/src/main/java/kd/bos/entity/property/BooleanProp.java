// Stand-in for the host platform's API: a boolean field (default false).
package kd.bos.entity.property;

public class BooleanProp extends FieldProp {

    @Override
    public Object getDefaultValue() {
        return Boolean.FALSE;
    }
}
