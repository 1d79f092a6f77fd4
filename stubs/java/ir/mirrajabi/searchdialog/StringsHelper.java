// Stand-in for the search dialog library (served by no registry here): only what the app calls.
package ir.mirrajabi.searchdialog;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

public class StringsHelper {
    /** Colours the characters of text that form its longest common subsequence with query, ignoring case. */
    public static CharSequence highlightLCS(String text, String query, int color) {
        String a = text.toLowerCase(), b = query.toLowerCase();
        int[][] len = new int[a.length() + 1][b.length() + 1];
        for (int i = a.length() - 1; i >= 0; i--)
            for (int j = b.length() - 1; j >= 0; j--)
                len[i][j] = a.charAt(i) == b.charAt(j) ? len[i + 1][j + 1] + 1 : Math.max(len[i + 1][j], len[i][j + 1]);
        SpannableString result = new SpannableString(text);
        for (int i = 0, j = 0; i < a.length() && j < b.length(); ) {
            if (a.charAt(i) == b.charAt(j)) {
                result.setSpan(new ForegroundColorSpan(color), i, i + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                i++;
                j++;
            } else if (len[i + 1][j] >= len[i][j + 1]) {
                i++;
            } else {
                j++;
            }
        }
        return result;
    }
}
