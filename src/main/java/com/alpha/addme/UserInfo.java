/*
 * Holds one user's uid, name, status, country and gender as strings, and turns the gender into a
 * label and a default avatar drawable.
 */
package com.alpha.addme;

/**
* Wrapper class for UserInfo data.
* 
*/
public class UserInfo {

    String uid, name, status, country, gender;

    public UserInfo() {
    }

    public UserInfo(String country, String gender, String name, String status, String uid) {
        this.country = country;
        this.gender = gender;
        this.name = name;
        this.status = status;
        this.uid = uid;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }
    
    /**
     * Only the exact string "M" counts as male; any other value, such as "m" or "F", is treated as
     * female, and a null gender throws a NullPointerException.
     */
    boolean isMale() {
    	return getGender().equals("M");
    }

    public void setStatus(String status) {
        this.status = status;
    }
    
    public String getGenderLabel() {
		if (isMale())
			return "Male";

		return "Female";
	}

    public void setName(String name) {
        this.name = name;
    }

    public String getStatus() {
        return status;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getName() {
        return name;
    }

    public String getUid() {
        return uid;
    }
    
    public int getAvatarResId() {

        // Uses the same isMale test, so a null gender also throws here.
        return (isMale())
                ? R.drawable.empty_avatar_male
                : R.drawable.empty_avatar_female;
    }

	@Override
	public String toString() {
		// This text is what ApiDatabase writes to its log for each user it reads.
		return "Account id " + uid + " , " + name + " , " + status;
	}
}
