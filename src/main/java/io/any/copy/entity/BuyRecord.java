/*
 * Maps the Parse cloud class BuyRecord onto a typed ParseObject subclass. It supplies column-name
 * constants for queries and one getter that reads the user pointer stored under the user key.
 */
package io.any.copy.entity;

import com.parse.ParseClassName;
import com.parse.ParseObject;
import com.parse.ParseUser;

@ParseClassName("BuyRecord")
public class BuyRecord extends ParseObject {
    public static final String OBJECT_ID = "objectId";
    public static final String CREATED_AT = "createdAt";
    public static final String UPDATED_AT = "updatedAt";

    public static final String USER = "user";
    public static final String OPTION = "option";
    public static final String STATUS = "status";
    public static final String MONEY = "money";

    public ParseUser getParseUser() {
        return getParseUser(USER);
    }

}
