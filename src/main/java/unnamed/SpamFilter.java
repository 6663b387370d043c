/*
 * Flags text that contains any listed fragment, checking by plain substring search. The content
 * passed in must be non-null.
 */
package unnamed;

public class SpamFilter {
    
    /**
     * Matching is case-sensitive, and the space-padded entries match only where spaces flank the
     * word.
     */
    private static String[] spamWords = {
        "http","https","www","href","<script>"," sex "," gay ","porn","fuck","dating","pussy","girls"," adult "
        ,"webcam","masturbation","masturbate","girlfriend"," dick "," naked ","viagra","cialis","dollars","games","toys",
        "poker","casino"
    };
    
    public static boolean containsSpamWord(String content){
        for (String spamWord : spamWords) {
            if(content.contains(spamWord)){
                return true;
            }
        }
        return false;
    }
    
}
