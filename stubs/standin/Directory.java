/*
 * Stand-in data for the organisation directory that the app's account JSON API and contacts
 * services serve: domains, their departments (a tree) and the mail server's users placed in them,
 * read from the data file directory.txt beside this class.
 */
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class Directory {

    public static final class Domain {
        public final String name;
        public final String description;

        Domain(String name, String description) {
            this.name = name;
            this.description = description;
        }
    }

    public static final class Group {
        public final int id;
        public final int parentId;
        public final String domain;
        public final String name;

        Group(int id, int parentId, String domain, String name) {
            this.id = id;
            this.parentId = parentId;
            this.domain = domain;
            this.name = name;
        }
    }

    public static final class Member {
        public final MailUsers.User user;
        public final int groupId;
        public final String role;

        Member(MailUsers.User user, int groupId, String role) {
            this.user = user;
            this.groupId = groupId;
            this.role = role;
        }

        public String account() {
            return user.address.substring(0, user.address.indexOf('@'));
        }

        public String domain() {
            return user.address.substring(user.address.indexOf('@') + 1);
        }
    }

    private final List<Domain> domains = new ArrayList<>();
    private final Map<Integer, Group> groups = new LinkedHashMap<>();
    private final List<Member> members = new ArrayList<>();

    /** Reads directory.txt; each member must be a user of the mail server. */
    static Directory load(MailUsers users) throws IOException {
        InputStream in = Directory.class.getResourceAsStream("directory.txt");
        if (in == null) {
            throw new IOException("standin/directory.txt is not on the class path");
        }
        Directory directory = new Directory();
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                String[] parts = line.split("\\s+", 5);
                if (parts[0].equals("domain") && parts.length >= 3) {
                    directory.domains.add(new Domain(parts[1], line.split("\\s+", 3)[2]));
                } else if (parts[0].equals("group") && parts.length == 5) {
                    int id = Integer.parseInt(parts[1]);
                    directory.groups.put(id, new Group(id, Integer.parseInt(parts[2]), parts[3], parts[4]));
                } else if (parts[0].equals("member") && parts.length >= 4 && users.find(parts[1]) != null) {
                    directory.members.add(new Member(users.find(parts[1]), Integer.parseInt(parts[2]),
                            line.split("\\s+", 4)[3]));
                } else {
                    throw new IOException("directory.txt: unreadable line \"" + line + "\"");
                }
            }
        } finally {
            reader.close();
        }
        return directory;
    }

    public List<Domain> domains() {
        return Collections.unmodifiableList(domains);
    }

    public Domain domain(String name) {
        for (Domain domain : domains) {
            if (domain.name.equalsIgnoreCase(name)) {
                return domain;
            }
        }
        return null;
    }

    public Group group(int id) {
        return groups.get(id);
    }

    /** The departments under parentId (0: the top ones), of the domain when it isn't null. */
    public List<Group> children(int parentId, String domain) {
        List<Group> children = new ArrayList<>();
        for (Group group : groups.values()) {
            if (group.parentId == parentId && (domain == null || group.domain.equalsIgnoreCase(domain))) {
                children.add(group);
            }
        }
        return children;
    }

    public List<Group> allGroups() {
        return new ArrayList<>(groups.values());
    }

    /** The users placed directly in the department. */
    public List<Member> members(int groupId) {
        List<Member> found = new ArrayList<>();
        for (Member member : members) {
            if (member.groupId == groupId) {
                found.add(member);
            }
        }
        return found;
    }

    public List<Member> allMembers() {
        return Collections.unmodifiableList(members);
    }

    public Member member(String address) {
        for (Member member : members) {
            if (member.user.address.equals(address == null ? null : address.trim().toLowerCase(Locale.ROOT))) {
                return member;
            }
        }
        return null;
    }

    /** The department names from the top down to the member's own, e.g. [Engineering, Mobile]. */
    public List<String> path(Member member) {
        List<String> names = new ArrayList<>();
        for (Group group = groups.get(member.groupId); group != null; group = groups.get(group.parentId)) {
            names.add(0, group.name);
        }
        return names;
    }

    /** Whether the member is in the department or one below it. */
    public boolean isUnder(Member member, int groupId) {
        for (Group group = groups.get(member.groupId); group != null; group = groups.get(group.parentId)) {
            if (group.id == groupId) {
                return true;
            }
        }
        return false;
    }
}
