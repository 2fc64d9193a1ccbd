/*
 * Plain data holder for one account row: an id, a display name, an account identifier, an integer
 * status and an owner id, plus an in-memory selected flag. With the no-argument constructor,
 * fields start at status 1, owner "0" and not selected, and the rest stay null until set.
 */
package com.alpha.addme;

public class Account {
    public Account(String id, String name, String accountId, int status, String ownerId) {
        this.id = id;
        this.name = name;
        this.accountId = accountId;
        this.status = status;
        this.ownerId = ownerId;
    }

    public Account(){}

    public void setStatus(int status) {
        this.status = status;
    }

    public int getStatus() {
        return status;
    }

    public String getOwnerId() {
        return ownerId;
    }

    public void setOwnerId(String ownerId) {
        this.ownerId = ownerId;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }


    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isSelected() {
        return selected;
    }

    String id,name,accountId;
    /**
     * The list adapter draws status 1 with the visible icon and any other value with the invisible
     * one.
     */
    int status = 1;
    String ownerId = "0";

    boolean selected = false;

    @Override
    public String toString(){
        return "Account id " + this.id + " , " + this.name + " , " + this.accountId;
    }
}
