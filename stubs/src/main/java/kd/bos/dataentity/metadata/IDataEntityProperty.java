/*
 * Stands in for the host platform's data entity property: a named property of an entity.
 */
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {

    String getName();

    boolean isEnableNull();
}
