// Stand-in for the host platform's API: a multi-reference field (a collection of rows holding "fbasedataid").
package kd.bos.entity.property;

public class MulBasedataProp extends CollectionProp {
}
