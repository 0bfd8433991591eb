package com.obvito.lib.account;

import com.google.gson.annotations.SerializedName;

/**
 * Base of a user profile (see IESUser). Gender is stored as its int value, as the server sends it
 * in profile.gender; the SerializedName values let Gson read and write that int form.
 */
public abstract class ESUser implements IESUser {
    public enum Gender {
        @SerializedName("0")
        Unknown(0),
        @SerializedName("1")
        Male(1),
        @SerializedName("2")
        Female(2);

        private final int value;

        Gender(int value) {
            this.value = value;
        }

        public int value() {
            return value;
        }

        /**
         * An unknown value gives Unknown.
         */
        public static Gender valueOf(int value) {
            for (Gender gender : values()) {
                if (gender.value == value) {
                    return gender;
                }
            }
            return Unknown;
        }
    }
}
