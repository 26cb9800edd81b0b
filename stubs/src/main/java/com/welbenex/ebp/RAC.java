package com.welbenex.ebp;

import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

/**
 * Stand-in for the security product (RAC) behind EBP.OurRAC. Its rules file has the lines
 * group.USER=G1,G2 (the user's groups) and permit.CLASS.action=USER,G1 (who may do the action).
 */
public class RAC {
    private final Properties rules = new Properties();

    public RAC(String rulesFile) throws IOException {
        try (Reader reader = new FileReader(rulesFile)) {
            rules.load(reader);
        }
    }

    /**
     * @return the user's groups, comma separated, or "" when the user has none
     */
    public String getGroups(String user) {
        return rules.getProperty("group." + user, "");
    }

    /**
     * @return true when the user or one of the groups is permitted the action on the resource
     */
    public boolean Authorize(String user, String groups, int level, String resource, String action) {
        List<String> permitted = Arrays.asList(rules.getProperty("permit." + resource + "." + action, "").split(","));
        return permitted.contains(user) || (groups != null && Arrays.stream(groups.split(",")).anyMatch(permitted::contains));
    }
}
