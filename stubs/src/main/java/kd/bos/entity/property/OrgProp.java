// Stand-in for the host platform's API: a OrgProp reference field.
package kd.bos.entity.property;

public class OrgProp extends BasedataProp {
}
