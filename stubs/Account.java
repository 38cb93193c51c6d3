import java.util.ArrayList;
import java.util.List;

/** A registered account and its roles, in creation order. */
final class Account {
    final int id;
    final String name;
    final String password;
    boolean quick;         // made by one-click registration (157)
    final List<RoleData> roles = new ArrayList<RoleData>();

    Account(int id, String name, String password) {
        this.id = id;
        this.name = name;
        this.password = password;
    }
}
