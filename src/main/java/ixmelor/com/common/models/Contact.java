package ixmelor.com.common.models;

import java.io.Serializable;

/**
 * A phone contact offered as the receiver of a share.
 */
public class Contact implements Serializable {

    private String name;
    private String mobile;

    public Contact(String name, String mobile) {
        this.name = name;
        this.mobile = mobile;
    }

    public String getName() {
        return name;
    }

    public String getMobile() {
        return mobile;
    }
}
