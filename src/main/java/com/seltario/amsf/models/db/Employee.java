/*
 * A plain holder for one employee row. The dates are kept as strings, and unit and job each carry
 * an int ID together with a description. Nothing in this class checks that an ID and its
 * description agree.
 */
package com.seltario.amsf.models.db;

public class Employee {
    public String EmployeeCode;
    public String FirstName;
    public String MiddleName;
    public String LastName;
    public String BirthDate;
    public String HireDate;
    public String TerminateDate;
    public String Gender;
    public int AreaID;
    public int UnitID;
    public String UnitDescr;
    public int JobID;
    public String JobDescr;
    public String RecordStatus;
    public long SyncKey;
    public String CreatedBy;
    public String CreatedAt;
    public String UpdatedBy;
    public String UpdatedAt;
}
