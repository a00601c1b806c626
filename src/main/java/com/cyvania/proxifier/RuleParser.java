/*
 * Static helpers that turn whitespace-separated application text into a sorted, duplicate-free
 * set, and match simple '*' patterns against such a set.
 */
package com.cyvania.proxifier;

import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Pattern;

public class RuleParser {

    static TreeSet<String> parseApplicationsText(String applicationsText) {
        // A leading space makes split return an empty first token, which the check below drops;
        // repeated names collapse into one entry in the TreeSet.
        String[] split = applicationsText.split("\\s+");
        TreeSet<String> applications = new TreeSet<>();
        for (String item: split) {
            String app = item.trim();
            if (!app.contentEquals("")) {
                applications.add(app);
            }
        }
        return applications;
    }

    static Boolean isApplicationsWildcard(String applicationsText){
        return applicationsText.contains("*");
    }

    static Integer countWildcardMatch(String wildcard, Set<String> applications){
        Integer count = 0;
        // Dots are escaped and each '*' becomes '.*'. Because find() matches anywhere in the name,
        // "com.*" (com\..*) also matches "org.com.app". The count equals the size of
        // getWildcardMatch's result.
        Pattern pattern = Pattern.compile(wildcard.replace(".","\\.").replace("*", ".*"));
        for(String item : applications) {
            if(pattern.matcher(item).find()){
                count++;
            }
        }
        return count;
    }

    static Set<String> getWildcardMatch(String wildcard, Set<String> applications){
        TreeSet<String> result = new TreeSet<>();
        Pattern pattern = Pattern.compile(wildcard.replace(".","\\.").replace("*", ".*"));
        for(String item : applications) {
            if(pattern.matcher(item).find()){
                result.add(item);
            }
        }
        return result;
    }
}
