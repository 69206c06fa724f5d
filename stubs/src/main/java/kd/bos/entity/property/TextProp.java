// Stand-in for the host platform's API: a TextProp field (default "").
package kd.bos.entity.property;

public class TextProp extends FieldProp {

    @Override
    public Object getDefaultValue() {
        return "";
    }
}
