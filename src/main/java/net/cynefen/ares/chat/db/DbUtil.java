/*
 * Prepares bound-argument lists for SQL IN clauses: devidedGroups cuts an argument array into
 * chunks of at most 900 strings, and makePlaceholders builds the matching "?" list for one chunk's
 * length.
 */
package net.cynefen.ares.chat.db;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DbUtil {

    // 每组 IN 参数的最大个数
    private final static int Sql_In_Arg_Group_Limit = 900;

    public static List<String[]> devidedGroups(String[] args){

        List<String[]> groups = new ArrayList<>();

        // Below 900 the input array itself is the only group, not a copy; an empty array gives one
        // empty group.
        if(args.length < Sql_In_Arg_Group_Limit){
            groups.add(args);
        }else{
            int begin = 0;
            int end = 0;
            int all = args.length;
            while (true){
                // With 2000 args, begin runs 0, 900, 1800, giving groups of 900, 900 and 200;
                // exactly 900 args gives one copied group.
                if(all - begin <= Sql_In_Arg_Group_Limit){
                    end = args.length;
                    String[] group = Arrays.copyOfRange(args,begin,end);
                    groups.add(group);
                    break;
                }else{
                    end = begin + Sql_In_Arg_Group_Limit;
                    String[] group = Arrays.copyOfRange(args,begin,end);
                    groups.add(group);
                }

                begin = end;
            }

        }

        return groups;

    }

    public static String makePlaceholders(int len) {
        // len 3 gives "?,?,?" in a builder sized to len*2-1 chars; len 0, as for an empty group,
        // throws.
        if (len < 1) {
            throw new RuntimeException("No placeholders");
        } else {
            StringBuilder sb = new StringBuilder(len * 2 - 1);
            sb.append("?");
            for (int i = 1; i < len; i++) {
                sb.append(",?");
            }
            return sb.toString();
        }
    }

}
