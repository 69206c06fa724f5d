// Stand-in for the host platform's API: a simple (valued) property.
package kd.bos.dataentity.metadata;

public interface ISimpleProperty extends IDataEntityProperty {
}
