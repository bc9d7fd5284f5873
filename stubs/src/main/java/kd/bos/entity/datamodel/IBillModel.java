// Stand-in for the application platform: the data model of a bill form.
package kd.bos.entity.datamodel;

public interface IBillModel extends IDataModel {
}
