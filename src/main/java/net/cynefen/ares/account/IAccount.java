/*
 * Declares the getters and setters for email, password, uuid, nickname and avatar that an account
 * type must provide.
 */
package net.cynefen.ares.account;

public interface IAccount {

    String getEmail();

    String getPassword();

    String getUuid();

    String getNickName();

    String getAvatar();

    void setEmail(String email);

    void setPassword(String password);

    void setUuid(String uuid);

    void setNickName(String nickName);

    void setAvatar(String avatar);

}
