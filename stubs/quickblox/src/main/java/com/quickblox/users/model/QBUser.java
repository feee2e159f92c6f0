// Stands in for the QuickBlox SDK (users): a chat account; two users are equal when their ids are.
package com.quickblox.users.model;

import java.io.Serializable;
import java.util.Objects;

/**
 * Keeps only a few of the SDK user's fields; the SDK's QBUser also carries others, such as
 * website, tags and timestamps.
 */
public class QBUser implements Serializable {
    private Integer id;
    private String login;
    private String password;
    private String fullName;
    private String email;
    private String phone;
    private String externalId;
    private String customData;

    public QBUser() {
    }

    public QBUser(String login, String password) {
        this.login = login;
        this.password = password;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getLogin() {
        return login;
    }

    public void setLogin(String login) {
        this.login = login;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getExternalId() {
        return externalId;
    }

    public void setExternalId(String externalId) {
        this.externalId = externalId;
    }

    public String getCustomData() {
        return customData;
    }

    public void setCustomData(String customData) {
        this.customData = customData;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof QBUser && id != null && id.equals(((QBUser) o).id);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(id);
    }

    @Override
    public String toString() {
        return "QBUser{id=" + id + ", login='" + login + "', fullName='" + fullName + "', externalId='" + externalId
                + "', customData='" + customData + "'}";
    }
}
