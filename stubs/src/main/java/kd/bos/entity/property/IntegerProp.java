// Stand-in for the host platform's API: an integer field (default 0).
package kd.bos.entity.property;

public class IntegerProp extends FieldProp {

    @Override
    public Object getDefaultValue() {
        return 0;
    }
}
