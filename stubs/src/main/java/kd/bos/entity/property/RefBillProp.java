// Stand-in for the host platform's API: a reference to another bill (held as that object).
package kd.bos.entity.property;

public class RefBillProp extends FieldProp {
}
