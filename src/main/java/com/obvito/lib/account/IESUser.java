/*
 * Read-only view of a user's gender, nickname and portrait URL.
 */
package com.obvito.lib.account;

public interface IESUser {
    ESUser.Gender getGender();
    String getNickName();
    String getPortraitUrl();
}
