/*
 * Stand-in for the mail server's user directory: the users of the stand-in GreenMail, read from
 * the data file users.txt (one user a line: "address password Display Name"). The stand-in HTTP
 * services check the app's mail logins and serve mail settings for these users' domains.
 */
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public final class MailUsers {

    /** One mail account of the stand-in mail server. */
    public static final class User {
        public final String address;
        public final String password;
        public final String displayName;

        User(String address, String password, String displayName) {
            this.address = address;
            this.password = password;
            this.displayName = displayName;
        }
    }

    private final List<User> users;
    private final Set<String> domains;

    private MailUsers(List<User> users) {
        this.users = Collections.unmodifiableList(users);
        Set<String> served = new LinkedHashSet<>();
        for (User user : users) {
            served.add(domainOf(user.address));
        }
        this.domains = Collections.unmodifiableSet(served);
    }

    /** Reads users.txt from the class path, next to this class. */
    public static MailUsers load() throws IOException {
        InputStream in = MailUsers.class.getResourceAsStream("users.txt");
        if (in == null) {
            throw new IOException("standin/users.txt is not on the class path");
        }
        try {
            return read(in);
        } finally {
            in.close();
        }
    }

    static MailUsers read(InputStream in) throws IOException {
        List<User> users = new ArrayList<>();
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        String line;
        int number = 0;
        while ((line = reader.readLine()) != null) {
            number++;
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] parts = line.split("\\s+", 3);
            if (parts.length < 2 || parts[0].indexOf('@') <= 0) {
                throw new IOException("users.txt line " + number + ": expected \"address password Display Name\"");
            }
            String address = parts[0].toLowerCase(Locale.ROOT);
            String name = parts.length > 2 ? parts[2] : address.substring(0, address.indexOf('@'));
            users.add(new User(address, parts[1], name));
        }
        return new MailUsers(users);
    }

    public List<User> all() {
        return users;
    }

    /** The user with this address (any case), or null. */
    public User find(String address) {
        if (address == null) {
            return null;
        }
        String wanted = address.trim().toLowerCase(Locale.ROOT);
        for (User user : users) {
            if (user.address.equals(wanted)) {
                return user;
            }
        }
        return null;
    }

    /** Whether the mail server serves this address's domain. */
    public boolean servesDomainOf(String address) {
        return address != null && address.indexOf('@') > 0 && domains.contains(domainOf(address));
    }

    static String domainOf(String address) {
        return address.substring(address.lastIndexOf('@') + 1).trim().toLowerCase(Locale.ROOT);
    }
}
