package unnamed;

/** How alike two strings are: 1 minus their edit distance over the longer length (case ignored). */
public class StringSimilarity {

	public static double similarity(String a, String b) {
		if (a == null || b == null) {
			return 0;
		}
		String s = a.trim().toLowerCase(), t = b.trim().toLowerCase();
		int longer = Math.max(s.length(), t.length());
		if (longer == 0) {
			return 1;
		}
		int[] prev = new int[t.length() + 1], cur = new int[t.length() + 1];
		for (int j = 0; j <= t.length(); j++) {
			prev[j] = j;
		}
		for (int i = 1; i <= s.length(); i++) {
			cur[0] = i;
			for (int j = 1; j <= t.length(); j++) {
				int cost = s.charAt(i - 1) == t.charAt(j - 1) ? 0 : 1;
				cur[j] = Math.min(Math.min(cur[j - 1] + 1, prev[j] + 1), prev[j - 1] + cost);
			}
			int[] swap = prev;
			prev = cur;
			cur = swap;
		}
		return (longer - prev[t.length()]) / (double) longer;
	}
}
