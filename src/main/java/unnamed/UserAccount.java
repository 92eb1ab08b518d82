/*
 * Lombok's @Value makes name and role private final fields with getters, a constructor, equals and
 * hashCode.
 */
package unnamed;

import lombok.Value;

/**
 * A user of the web UI and the role it has.
 */
@Value
public class UserAccount {
    String name;
    String role;
}
