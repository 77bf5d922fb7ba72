/*
 * Plain public-field record of an employee: identity, names, key dates, token fields, picture URL,
 * job, unit and area, plus audit fields. created_by, updated_by and updated_at are explicitly
 * null. Other reference fields default to null and the ints to 0.
 */
package com.seltario.amsf.models.api;

public class EmployeeOwner {
    public String created_by = null;
    public String reg_id;
    public String employee_code;
    public String first_name;
    public String middle_name;
    public String last_name;
    public String birth_date;
    public String hire_date;
    public String terminate_date;
    public String gender;
    public String sign_up_date;
    public String trx_date;
    public String token_challenge;
    public String token_assign_date;
    public String profile_picture_url;
    public int job_id;
    public String job_desc;
    public int unit_id;
    public String unit_desc;
    public int area_id;
    public String created_at;
    public String updated_by = null;
    public String updated_at = null;
}
