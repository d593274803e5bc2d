package net.cynefen.ares.mail.model;

import java.io.Serializable;

/**
 * 邮箱人员地址类
 */
public class MailAddressBean implements MailAddress, Serializable {

    private String mName;

    private String mAddress;

    /**
     * 构造函数
     * @param name 人员姓名
     * @param address 人员地址
     */
    public MailAddressBean(String name, String address) {
        mName = name;
        mAddress = address;
    }

    @Override
    public String getName() {
        return mName;
    }

    @Override
    public String getAddress() {
        return mAddress;
    }

    @Override
    public String toString() {
        return mName + "<" + mAddress + ">";
    }

    @Override
    public boolean equals(Object arg) {
        // Equality uses only the address, so names are ignored; other types and null are
        // never equal.
        if (!(arg instanceof MailAddressBean)) {
            return false;
        }
        MailAddressBean address = (MailAddressBean) arg;
        return mAddress.equals(address.getAddress());
    }

    @Override
    public int hashCode() {
        // Uses the address only to stay consistent with equals; a null address throws.
        return mAddress.hashCode();
    }
}
