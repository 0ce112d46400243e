/*
 * A bean that fastjson serializes through its getters to send one address-book entry to a page, so
 * property names come from the getters: getNickName gives "nickName". Every field may be null, and
 * with fastjson's default settings null fields are left out of the JSON rather than written as
 * null. Nothing here checks or normalizes values; whoever fills the bean decides the birthday's
 * format and which phone and email keys exist.
 */
package com.peldelia.emp.client.core.nativeAbility;

import java.util.Map;

/**
 * One contact as the page gets it (fastjson writes it through its getters); phone and email map
 * phone0, phone1, ... and email0, email1, ... to the values.
 */
public class Contact {

    private String firstName;
    private String lastName;
    private String companyName;
    private String departmentName;
    private String jobTitle;
    private String note;
    private String nickName;
    /**
     * Kept as whatever string the filler sets; no date parsing happens here.
     */
    private String birthday;
    /**
     * The map is stored as given, not copied, so changes made to it later show up in the next
     * serialization.
     */
    private Map<String, String> phone;
    /**
     * Stored like phone: the same map object, with keys email0, email1 and so on.
     */
    private Map<String, String> email;

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getCompanyName() {
        return companyName;
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    public String getDepartmentName() {
        return departmentName;
    }

    public void setDepartmentName(String departmentName) {
        this.departmentName = departmentName;
    }

    public String getJobTitle() {
        return jobTitle;
    }

    public void setJobTitle(String jobTitle) {
        this.jobTitle = jobTitle;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public String getBirthday() {
        return birthday;
    }

    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    public Map<String, String> getPhone() {
        return phone;
    }

    public void setPhone(Map<String, String> phone) {
        this.phone = phone;
    }

    public Map<String, String> getEmail() {
        return email;
    }

    public void setEmail(Map<String, String> email) {
        this.email = email;
    }
}
