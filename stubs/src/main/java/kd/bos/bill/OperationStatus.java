// Stand-in for the application platform: status a bill form is opened in.
package kd.bos.bill;

public enum OperationStatus {
    /**
     * Only VIEW is defined here; the platform's enum also has ADDNEW and EDIT.
     */
    VIEW
}
