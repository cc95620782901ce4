package net.sytavio.bolt;

/**
 * Matches never overlap: searching "aaaa" for "aa" gives 2, not 3. An empty target gives 0.
 */
public class StringUtils {
    /**
     * Count occurrences of target in text
     *
     * @param text   - Text to search for occurrences
     * @param target - Target string to search for occurrences
     * @return - Number of occurrences of target
     */
    public static int countOccurrences(String text, String target) {
        int targetLength = target.length();
        int count = 0;

        if (targetLength > 0) {
            int i = text.indexOf(target);
            while (i != -1) {
                count++;
                i = text.indexOf(target, i + targetLength);
            }
        }
        return count;
    }
}
