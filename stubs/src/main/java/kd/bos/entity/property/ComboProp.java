// Stand-in for the host platform's API: a ComboProp field (default "").
package kd.bos.entity.property;

public class ComboProp extends FieldProp {

    @Override
    public Object getDefaultValue() {
        return "";
    }
}
