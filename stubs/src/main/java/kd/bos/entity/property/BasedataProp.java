// Stand-in for the host platform's API: a reference to a row of another entity (held as that object).
package kd.bos.entity.property;

public class BasedataProp extends FieldProp {
}
