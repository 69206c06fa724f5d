// Stand-in for the host platform's API: a CurrencyProp reference field.
package kd.bos.entity.property;

public class CurrencyProp extends BasedataProp {
}
