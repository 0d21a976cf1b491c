/*
 * Lists user roles, each paired with the string saved in preferences; fromString maps a string
 * back to its role.
 */
package com.selvelor.esoftlink.android.utils.roles;

public enum Type {
    UNKNOWN(null),
    TDE("tde_user"),
    NON_TDE_FR("non_tde_user_fr"),
    HOME_SELLER_FR("home_seller_fr"),
    BELGIAN("belgian_user");

    String typeAsString;

    Type(String typeAsString) {
        this.typeAsString = typeAsString;
    }

    /**
     * Matching ignores case, so "TDE_USER" gives TDE, while "TDE" matches nothing and null skips
     * the loop, both returning UNKNOWN.
     */
    public static Type fromString(String typeAsString) {
        if (typeAsString != null) {
            for (Type type : Type.values()) {
                if (typeAsString.equalsIgnoreCase(type.typeAsString))
                    return type;
            }
        }
        return Type.UNKNOWN;

    }

}
