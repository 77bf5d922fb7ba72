/*
 * Plain holder for a sender's name, job description, unit description and profile picture. It is
 * filled either field by field or all at once by the four-argument constructor.
 */
package com.seltario.amsf.models.api;

public class Sender {
    public String EmployeeName;
    public String JobDesc;
    public String UnitDesc;
    public String ProfilePicture;

    public Sender() {

    }

    public Sender(String EmployeeName, String JobDesc, String UnitDesc, String ProfilePicture) {
        this.EmployeeName = EmployeeName;
        this.JobDesc = JobDesc;
        this.UnitDesc = UnitDesc;
        this.ProfilePicture = ProfilePicture;
    }
}
